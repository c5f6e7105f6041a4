package oracle.spatial.georaster.sql;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class SdoGeorPKG {
   private Connection m_connection;

   public void mergeLayers(SdoGeoRaster geoRaster, String stackingOption, SdoGeoRaster taggedRaster, double[] thresholds) throws Exception {
      // The block is built in two halves because the validation procedure text has to sit in the
      // declare section, ahead of "begin". The statements that call it go after "begin".
      String mergeStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String mergeStmt2 = "begin\n";
      mergeStmt1 = mergeStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      // The flags passed for gr and gr1 differ only in the last argument. The raster that is
      // written back gets true, and the read-only input gets false.
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster, "gr", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, taggedRaster, "gr1", false, true);
      // This call has two placeholders, so stacking option and thresholds are binds 1 and 2, and
      // the error text out parameter becomes bind 3. Adding or removing a placeholder here shifts
      // every index below.
      mergeStmt2 = mergeStmt2 + "   sdo_geor.mergeLayers(gr1,gr,?,?);\n";
      // Writes gr1 back after the merge. It must come after the sdo_geor call so that the stored
      // row reflects the merged result.
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, taggedRaster, "gr1");
      // The exception handler text supplies the final placeholder, the one registered as the out
      // parameter below. It must stay the last fragment before "end;".
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mergeStmt2 = mergeStmt2 + "end;";
      // Both halves are joined in order. Swapping them would put the procedure declaration after
      // "begin".
      CallableStatement mergeCstmt = this.m_connection.prepareCall(mergeStmt1 + mergeStmt2);
      // Holds the error that escapes the try block, so that a failure in close() is attached to it
      // as suppressed instead of replacing it.
      Throwable primaryError = null;

      try {
         if (stackingOption != null) {
            mergeCstmt.setString(1, stackingOption);
         } else {
            // Type code 12 is java.sql.Types.VARCHAR. A null argument is still bound so that every
            // placeholder has a value.
            mergeCstmt.setNull(1, 12);
         }

         if (thresholds != null) {
            // Thresholds go over as an MDSYS.SDO_NUMBER_ARRAY collection. The descriptor is looked
            // up on this connection each time an array is bound.
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, thresholds);
            mergeCstmt.setArray(2, threArray);
         } else {
            // Type code 2003 is java.sql.Types.ARRAY. The SQL type name is needed so that a typed
            // null collection can be bound.
            mergeCstmt.setNull(2, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mergeCstmt.registerOutParameter(3, 12);
         mergeCstmt.execute();
         String excpMsg = mergeCstmt.getString(3);
         // The block reports failure through text, not through a raised SQL error. Both a SQL NULL
         // and the literal string "null" count as success. Any other value, including an empty
         // string, is thrown as the message of a plain Exception.
         if (excpMsg != null && !excpMsg.equals("null")) {
            // The statement is closed here and then closed again in finally. JDBC defines close()
            // on a closed statement as having no effect.
            mergeCstmt.close();
            throw new Exception(excpMsg);
         }

         mergeCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         // Rethrows the original error unchanged. This catch exists only so that finally knows
         // whether close() failures must be suppressed.
         throw error;
      } finally {
         if (mergeCstmt != null) {
            if (primaryError != null) {
               try {
                  mergeCstmt.close();
               } catch (Throwable closeError) {
                  // A failure to close must not hide the error that is already propagating, so it
                  // is recorded as suppressed on that error.
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mergeCstmt.close();
            }
         }

      }
   }

   /**
    * Same pattern as the single-source mergeLayers, with two source rasters gr and gr2, each with
    * its own layer selection, merged into gr1.
    */
   public void mergeLayers(SdoGeoRaster geoRaster1, String layerNum1, SdoGeoRaster geoRaster2, String layerNum2, String stackingOption, SdoGeoRaster taggedRaster, double[] thresholds) throws Exception {
      String mergeStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  gr2 sdo_georaster;\n";
      String mergeStmt2 = "begin\n";
      mergeStmt1 = mergeStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster1, "gr", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster2, "gr2", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, taggedRaster, "gr1", false, true);
      // Four input placeholders: layerNum1, layerNum2, stacking option and thresholds, in that
      // order. That makes the error text out parameter bind 5.
      mergeStmt2 = mergeStmt2 + "   sdo_geor.mergeLayers(gr,?,gr2,?,?,gr1,?);\n";
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, taggedRaster, "gr1");
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mergeStmt2 = mergeStmt2 + "end;";
      CallableStatement mergeCstmt = this.m_connection.prepareCall(mergeStmt1 + mergeStmt2);
      Throwable primaryError = null;

      try {
         if (layerNum1 != null) {
            mergeCstmt.setString(1, layerNum1);
         } else {
            mergeCstmt.setNull(1, 12);
         }

         if (layerNum2 != null) {
            mergeCstmt.setString(2, layerNum2);
         } else {
            mergeCstmt.setNull(2, 12);
         }

         if (stackingOption != null) {
            mergeCstmt.setString(3, stackingOption);
         } else {
            mergeCstmt.setNull(3, 12);
         }

         if (thresholds != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, thresholds);
            mergeCstmt.setArray(4, threArray);
         } else {
            mergeCstmt.setNull(4, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mergeCstmt.registerOutParameter(5, 12);
         mergeCstmt.execute();
         String excpMsg = mergeCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            mergeCstmt.close();
            throw new Exception(excpMsg);
         }

         mergeCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (mergeCstmt != null) {
            if (primaryError != null) {
               try {
                  mergeCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mergeCstmt.close();
            }
         }

      }
   }

   /**
    * Mosaics into the given raster. Only this raster is validated, and it is validated with the
    * write-back flag set.
    */
   public void mosaic(String layerNum, String blocksize, SdoGeoRaster geoRaster, String resampling, double[] background) throws Exception {
      String mosaicStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String mosaicStmt2 = "begin\n";
      mosaicStmt1 = mosaicStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster, "gr", false, true);
      // Four input placeholders, bound in order as layerNum, blocksize, resampling and background.
      // The error text out parameter is therefore bind 5.
      mosaicStmt2 = mosaicStmt2 + "   sdo_geor.mosaic(?,?,gr,?,?);\n";
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, geoRaster, "gr1");
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mosaicStmt2 = mosaicStmt2 + "end;";
      CallableStatement mosaicCstmt = this.m_connection.prepareCall(mosaicStmt1 + mosaicStmt2);
      Throwable primaryError = null;

      try {
         if (layerNum != null) {
            mosaicCstmt.setString(1, layerNum);
         } else {
            mosaicCstmt.setNull(1, 12);
         }

         if (blocksize != null) {
            mosaicCstmt.setString(2, blocksize);
         } else {
            mosaicCstmt.setNull(2, 12);
         }

         if (resampling != null) {
            mosaicCstmt.setString(3, resampling);
         } else {
            mosaicCstmt.setNull(3, 12);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            mosaicCstmt.setArray(4, threArray);
         } else {
            mosaicCstmt.setNull(4, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mosaicCstmt.registerOutParameter(5, 12);
         mosaicCstmt.execute();
         String excpMsg = mosaicCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            mosaicCstmt.close();
            throw new Exception(excpMsg);
         }

         mosaicCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (mosaicCstmt != null) {
            if (primaryError != null) {
               try {
                  mosaicCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mosaicCstmt.close();
            }
         }

      }
   }

   /**
    * Copies srcRaster, scaled to width and height, into descRaster. Width and height are passed
    * through as strings, and null is bound as SQL NULL.
    */
   public void scaleCopy(SdoGeoRaster srcRaster, String width, String height, String resampling, SdoGeoRaster descRaster, double[] background) throws Exception {
      String scaleCopyStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String scaleCopyStmt2 = "begin\n";
      scaleCopyStmt1 = scaleCopyStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, descRaster, "gr1", false, true);
      // Four input placeholders: width, height, resampling and background. The error text out
      // parameter is bind 5.
      scaleCopyStmt2 = scaleCopyStmt2 + "   sdo_geor.scaleCopy(gr,?,?,?,gr1,?);\n";
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, descRaster, "gr1");
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      scaleCopyStmt2 = scaleCopyStmt2 + "end;";
      CallableStatement scaleCopyCstmt = this.m_connection.prepareCall(scaleCopyStmt1 + scaleCopyStmt2);
      Throwable primaryError = null;

      try {
         if (width != null) {
            scaleCopyCstmt.setString(1, width);
         } else {
            scaleCopyCstmt.setNull(1, 12);
         }

         if (height != null) {
            scaleCopyCstmt.setString(2, height);
         } else {
            scaleCopyCstmt.setNull(2, 12);
         }

         if (resampling != null) {
            scaleCopyCstmt.setString(3, resampling);
         } else {
            scaleCopyCstmt.setNull(3, 12);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            scaleCopyCstmt.setArray(4, threArray);
         } else {
            scaleCopyCstmt.setNull(4, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         scaleCopyCstmt.registerOutParameter(5, 12);
         scaleCopyCstmt.execute();
         String excpMsg = scaleCopyCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            scaleCopyCstmt.close();
            throw new Exception(excpMsg);
         }

         scaleCopyCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (scaleCopyCstmt != null) {
            if (primaryError != null) {
               try {
                  scaleCopyCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               scaleCopyCstmt.close();
            }
         }

      }
   }

   /**
    * Overload with a layer selection and an int argument. leastBand is always bound, since a
    * primitive int cannot be null.
    */
   public void scaleCopy(SdoGeoRaster srcRaster, String layerNum, int leastBand, String width, String height, SdoGeoRaster descRaster, double[] background) throws Exception {
      String scaleCopyStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String scaleCopyStmt2 = "begin\n";
      scaleCopyStmt1 = scaleCopyStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, descRaster, "gr1", false, true);
      // Five input placeholders, so the error text out parameter is bind 6.
      scaleCopyStmt2 = scaleCopyStmt2 + "   sdo_geor.scaleCopy(gr,?,?,?,?,gr1,?);\n";
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, descRaster, "gr1");
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      scaleCopyStmt2 = scaleCopyStmt2 + "end;";
      CallableStatement scaleCopyCstmt = this.m_connection.prepareCall(scaleCopyStmt1 + scaleCopyStmt2);
      Throwable primaryError = null;

      try {
         // Bind 1 receives leastBand and bind 2 receives layerNum. This order follows the setter
         // calls, not the parameter order of this method.
         scaleCopyCstmt.setInt(1, leastBand);
         if (layerNum != null) {
            scaleCopyCstmt.setString(2, layerNum);
         } else {
            scaleCopyCstmt.setNull(2, 12);
         }

         if (width != null) {
            scaleCopyCstmt.setString(3, width);
         } else {
            scaleCopyCstmt.setNull(3, 12);
         }

         if (height != null) {
            scaleCopyCstmt.setString(4, height);
         } else {
            scaleCopyCstmt.setNull(4, 12);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            scaleCopyCstmt.setArray(5, threArray);
         } else {
            scaleCopyCstmt.setNull(5, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         scaleCopyCstmt.registerOutParameter(6, 12);
         scaleCopyCstmt.execute();
         String excpMsg = scaleCopyCstmt.getString(6);
         if (excpMsg != null && !excpMsg.equals("null")) {
            scaleCopyCstmt.close();
            throw new Exception(excpMsg);
         }

         scaleCopyCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (scaleCopyCstmt != null) {
            if (primaryError != null) {
               try {
                  scaleCopyCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               scaleCopyCstmt.close();
            }
         }

      }
   }

   /**
    * In this method the destination raster is gr and the source raster is gr1. That is the reverse
    * of the naming in the other methods, and the write-back below therefore uses gr.
    */
   public void updateRaster(SdoGeoRaster dstRaster, int dstLayer, String dstWindow, long[] bands, SdoGeoRaster srcRaster, int srcLayer, String srcWindow, boolean adjustSRID, double[] threshold) throws Exception {
      String updateRasterStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String updateRasterStmt2 = "begin\n";
      updateRasterStmt1 = updateRasterStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr1", false, false);
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr", false, true);
      // Seven input placeholders: dstLayer, dstWindow, bands, srcLayer, srcWindow, adjustSRID and
      // threshold. The error text out parameter is bind 8.
      updateRasterStmt2 = updateRasterStmt2 + "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
      // Only the destination raster is written back; the source raster is only read.
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr");
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      updateRasterStmt2 = updateRasterStmt2 + "end;";
      CallableStatement updateRasterCstmt = this.m_connection.prepareCall(updateRasterStmt1 + updateRasterStmt2);
      Throwable primaryError = null;

      try {
         updateRasterCstmt.setInt(1, dstLayer);
         if (dstWindow != null) {
            updateRasterCstmt.setString(2, dstWindow);
         } else {
            updateRasterCstmt.setNull(2, 12);
         }

         if (bands != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            // Band numbers are sent as long values in an SDO_NUMBER_ARRAY. A null array binds a
            // typed SQL NULL instead.
            ARRAY bandsArray = new ARRAY(arrayDesc, this.m_connection, bands);
            updateRasterCstmt.setArray(3, bandsArray);
         } else {
            updateRasterCstmt.setNull(3, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         updateRasterCstmt.setInt(4, srcLayer);
         if (srcWindow != null) {
            updateRasterCstmt.setString(5, srcWindow);
         } else {
            updateRasterCstmt.setNull(5, 12);
         }

         // The flag is sent as the strings "True" or "False", not as a SQL boolean, so it is never
         // null.
         if (adjustSRID) {
            updateRasterCstmt.setString(6, "True");
         } else {
            updateRasterCstmt.setString(6, "False");
         }

         if (threshold != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, threshold);
            updateRasterCstmt.setArray(7, threArray);
         } else {
            updateRasterCstmt.setNull(7, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         updateRasterCstmt.registerOutParameter(8, 12);
         updateRasterCstmt.execute();
         String excpMsg = updateRasterCstmt.getString(8);
         if (excpMsg != null && !excpMsg.equals("null")) {
            updateRasterCstmt.close();
            throw new Exception(excpMsg);
         }

         updateRasterCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (updateRasterCstmt != null) {
            if (primaryError != null) {
               try {
                  updateRasterCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               updateRasterCstmt.close();
            }
         }

      }
   }

   /**
    * Same as the bands overload, except that bind 3 is a geometry instead of a band array.
    */
   public void updateRaster(SdoGeoRaster dstRaster, int dstLayer, String dstWindow, JGeometry mbr, SdoGeoRaster srcRaster, int srcLayer, String srcWindow, boolean adjustSRID, double[] threshold) throws Exception {
      String updateRasterStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String updateRasterStmt2 = "begin\n";
      updateRasterStmt1 = updateRasterStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr1", false, false);
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr", false, true);
      updateRasterStmt2 = updateRasterStmt2 + "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr");
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      updateRasterStmt2 = updateRasterStmt2 + "end;";
      CallableStatement updateRasterCstmt = this.m_connection.prepareCall(updateRasterStmt1 + updateRasterStmt2);
      Throwable primaryError = null;

      try {
         updateRasterCstmt.setInt(1, dstLayer);
         if (dstWindow != null) {
            updateRasterCstmt.setString(2, dstWindow);
         } else {
            updateRasterCstmt.setNull(2, 12);
         }

         if (mbr != null) {
            // JGeometry.storeJS converts the geometry into a database object on this connection so
            // it can be bound with setObject.
            updateRasterCstmt.setObject(3, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            // Type code 2002 is java.sql.Types.STRUCT. The SQL type name lets a null geometry be
            // bound as a typed SDO_GEOMETRY.
            updateRasterCstmt.setNull(3, 2002, "MDSYS.SDO_GEOMETRY");
         }

         updateRasterCstmt.setInt(4, srcLayer);
         if (srcWindow != null) {
            updateRasterCstmt.setString(5, srcWindow);
         } else {
            updateRasterCstmt.setNull(5, 12);
         }

         if (adjustSRID) {
            updateRasterCstmt.setString(6, "True");
         } else {
            updateRasterCstmt.setString(6, "False");
         }

         if (threshold != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, threshold);
            updateRasterCstmt.setArray(7, threArray);
         } else {
            updateRasterCstmt.setNull(7, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         updateRasterCstmt.registerOutParameter(8, 12);
         updateRasterCstmt.execute();
         String excpMsg = updateRasterCstmt.getString(8);
         if (excpMsg != null && !excpMsg.equals("null")) {
            updateRasterCstmt.close();
            throw new Exception(excpMsg);
         }

         updateRasterCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (updateRasterCstmt != null) {
            if (primaryError != null) {
               try {
                  updateRasterCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               updateRasterCstmt.close();
            }
         }

      }
   }

   /**
    * Convenience overload that leaves nodata unset. nodata is bound as SQL NULL.
    */
   public void subset(SdoGeoRaster srcRaster, JGeometry mbr, String model, String cropArea, SdoGeoRaster descRaster, double[] dim) throws Exception {
      this.subset(srcRaster, mbr, model, cropArea, descRaster, dim, null);
   }

   public void subset(SdoGeoRaster srcRaster, JGeometry mbr, String model, String cropArea, SdoGeoRaster descRaster, double[] dim, String nodata) throws Exception {
      String subsetStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String subsetStmt2 = "begin\n";
      subsetStmt1 = subsetStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, descRaster, "gr1", false, true);
      // Five input placeholders: mbr, model, cropArea, dim and nodata. The error text out
      // parameter is bind 6.
      subsetStmt2 = subsetStmt2 + "   sdo_geor.subset(gr,?,?,?,gr1,?,?);\n";
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, descRaster, "gr1");
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      subsetStmt2 = subsetStmt2 + "end;";
      CallableStatement subsetCstmt = this.m_connection.prepareCall(subsetStmt1 + subsetStmt2);
      Throwable primaryError = null;

      try {
         if (mbr != null) {
            subsetCstmt.setObject(1, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            subsetCstmt.setNull(1, 2002, "MDSYS.SDO_GEOMETRY");
         }

         if (model != null) {
            subsetCstmt.setString(2, model);
         } else {
            subsetCstmt.setNull(2, 12);
         }

         if (cropArea != null) {
            subsetCstmt.setString(3, cropArea);
         } else {
            subsetCstmt.setNull(3, 12);
         }

         if (dim != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            // The dim values are sent as an SDO_NUMBER_ARRAY. Null binds a typed NULL collection.
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, dim);
            subsetCstmt.setArray(4, threArray);
         } else {
            subsetCstmt.setNull(4, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         if (nodata != null) {
            subsetCstmt.setString(5, nodata);
         } else {
            subsetCstmt.setNull(5, 12);
         }

         // the last bind variable returns the error text of the PL/SQL block
         subsetCstmt.registerOutParameter(6, 12);
         subsetCstmt.execute();
         String excpMsg = subsetCstmt.getString(6);
         if (excpMsg != null && !excpMsg.equals("null")) {
            subsetCstmt.close();
            throw new Exception(excpMsg);
         }

         subsetCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (subsetCstmt != null) {
            if (primaryError != null) {
               try {
                  subsetCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               subsetCstmt.close();
            }
         }

      }
   }

   /**
    * Convenience overload with a layer number that leaves nodata unset. nodata is bound as SQL
    * NULL.
    */
   public void subset(SdoGeoRaster srcRaster, int layerNum, JGeometry mbr, String model, String cropArea, SdoGeoRaster descRaster, double[] dim) throws Exception {
      this.subset(srcRaster, layerNum, mbr, model, cropArea, descRaster, dim, null);
   }

   public void subset(SdoGeoRaster srcRaster, int layerNum, JGeometry mbr, String model, String cropArea, SdoGeoRaster descRaster, double[] dim, String nodata) throws Exception {
      String subsetStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String subsetStmt2 = "begin\n";
      subsetStmt1 = subsetStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, descRaster, "gr1", false, true);
      // Six input placeholders, starting with the always-bound layerNum, so the error text out
      // parameter is bind 7.
      subsetStmt2 = subsetStmt2 + "   sdo_geor.subset(gr,?,?,?,?,gr1,?,?);\n";
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, descRaster, "gr1");
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      subsetStmt2 = subsetStmt2 + "end;";
      CallableStatement subsetCstmt = this.m_connection.prepareCall(subsetStmt1 + subsetStmt2);
      Throwable primaryError = null;

      try {
         // layerNum is a primitive int and is always bound as a number. It has no null case.
         subsetCstmt.setInt(1, layerNum);
         if (mbr != null) {
            subsetCstmt.setObject(2, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            subsetCstmt.setNull(2, 2002, "MDSYS.SDO_GEOMETRY");
         }

         if (model != null) {
            subsetCstmt.setString(3, model);
         } else {
            subsetCstmt.setNull(3, 12);
         }

         if (cropArea != null) {
            subsetCstmt.setString(4, cropArea);
         } else {
            subsetCstmt.setNull(4, 12);
         }

         if (dim != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, dim);
            subsetCstmt.setArray(5, threArray);
         } else {
            subsetCstmt.setNull(5, 2003, "MDSYS.SDO_NUMBER_ARRAY");
         }

         if (nodata != null) {
            subsetCstmt.setString(6, nodata);
         } else {
            subsetCstmt.setNull(6, 12);
         }

         // the last bind variable returns the error text of the PL/SQL block
         subsetCstmt.registerOutParameter(7, 12);
         subsetCstmt.execute();
         String excpMsg = subsetCstmt.getString(7);
         if (excpMsg != null && !excpMsg.equals("null")) {
            subsetCstmt.close();
            throw new Exception(excpMsg);
         }

         subsetCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (subsetCstmt != null) {
            if (primaryError != null) {
               try {
                  subsetCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               subsetCstmt.close();
            }
         }

      }
   }
}

package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Wraps calls into the SDO_GEOR package. Every method builds an anonymous PL/SQL block around the
 * bound connection, runs it, and turns the error text the block reports into a Java exception.
 */
public class SdoGeorPKG {
    private Connection m_connection;

    /**
     * One ground control point. The fields are copied straight into an SQL constructor by
     * getGCPString.
     */
    public class SdoGeorGCP {
        public String pointID;
        public String description;
        public int pointType;
        public int cellDimension;
        public double[] cellCoordinates;
        public int modelDimension;
        public double[] modelCoordinates;
        public double[] accuracy;
        public int status;
    }

    /**
     * Georeferencing input that is written into the PL/SQL text as an SDO_GEOR_GCPGEOREFTYPE
     * constructor. numberGCP is sent as given and is not checked against gcps.length.
     */
    public class SdoGeorGCPRefType {
        public String FFMethodType;
        public int numberGCP;
        public SdoGeorGCP[] gcps;
        public double[] solutionAccuracy;
    }
    /**
     * The GCP array is inlined into the SQL text, so its position splits the bind markers. Markers
     * 2 and 3 come before it, and 4 to 7 follow it. Marker 1 is the returned array and 8 is the
     * error text.
     */
    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     String fullMethod,
                                     int ffTransformationOrder,
                                     SdoGeorGCP[] gcps, Boolean interpolateGCPs,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid, 
                                     String LTSResampleMethod) throws Exception{
      
        // This must be built before the block string, because it becomes part of the SQL text
        // rather than a bound value.
        String GCPStrArr = this.getGCPString(gcps);
        // A null interpolateGCPs counts as true. Only an explicit FALSE sends "false".
        String interpGCPs = "true";
        if (interpolateGCPs != null && !interpolateGCPs) {
            interpGCPs = "false";
        }
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr,?,?," + GCPStrArr + ",?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        
        try{
            // 2003 is java.sql.Types.ARRAY. The type name must match the SQL collection that
            // sdo_geor.georeference returns.
            cstmt.registerOutParameter(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");
            if (fullMethod != null)
                cstmt.setString(2, fullMethod);
            else {
                // 12 is Types.VARCHAR. Binding a typed NULL lets the database choose its default
                // method.
                cstmt.setNull(2, 12);
            }
            cstmt.setInt(3, ffTransformationOrder);
            cstmt.setString(4, interpGCPs);
            if (minimumPyramid != null)
                cstmt.setInt(5, minimumPyramid.intValue());
            else {
                // 4 is Types.INTEGER. A null pyramid bound reaches PL/SQL as NULL instead of 0.
                cstmt.setNull(5, 4);
            }
            if (maximumPyramid != null)
                cstmt.setInt(6, maximumPyramid.intValue());
            else {
                cstmt.setNull(6, 4);
            }
            if (LTSResampleMethod != null)
                cstmt.setString(7, LTSResampleMethod);
            else {
                cstmt.setNull(7, 12);
            }
            // the PL/SQL block reports its error message through the last out parameter
            cstmt.registerOutParameter(8, 12);
            cstmt.execute();
            String exStr = cstmt.getString(8);
            // The block may report "no error" either as SQL NULL or as the literal text "null".
            // Both are treated as success.
            if ((exStr != null) && (!exStr.equals("null"))) {
                // The statement is closed before throwing. The finally block closes it again,
                // which JDBC defines as having no effect on a closed statement.
                cstmt.close();
                throw new Exception(exStr);
            }
            BigDecimal[] bds = null;

            // A NULL collection from the database gives a null return value instead of an empty
            // array.
            if (cstmt.getArray(1) != null) {
                bds = (BigDecimal[])(BigDecimal[])cstmt.getArray(1).getArray();
            }
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          // The failure is recorded so that an error thrown by close in finally is attached as
          // suppressed. Without this it would replace the original error.
          primaryError = t; throw t;
        }
        finally
        {
          // On success close is called plainly, so a close failure is thrown. After a failure it
          // is added to the primary error.
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }
    }
    
    /**
     * The whole GCP georeference type is inlined as SQL text. That leaves only five bind markers
     * after the result: interpolation, minimum pyramid, maximum pyramid, resample method and error
     * text.
     */
    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     SdoGeorGCPRefType geoRefType, 
                                     Boolean interpolateGCPs,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid,
                                     String LTSResampleMethod)
    throws Exception{
        // With no georeference type, the SQL keyword null is inlined as the argument.
        String geoRefTypeStr = "null";
        String solAccStr;
        if (geoRefType != null) {
            // quotes are doubled so the method type stays a single SQL literal
            String ffMethodType = geoRefType.FFMethodType == null
                    ? null : geoRefType.FFMethodType.replace("'", "''");
            // The constructor text is built in pieces. Its closing parenthesis is added only after
            // the solution accuracy part, so these two steps must stay in order.
            geoRefTypeStr = 
                "SDO_GEOR_GCPGEOREFTYPE(" + 
                "'" + ffMethodType + "'," + 
                geoRefType.numberGCP + "," + 
                this.getGCPString(geoRefType.gcps) + ",";
            // A null or empty accuracy array becomes SQL NULL, never an empty collection.
            solAccStr = "null";
            if ((geoRefType.solutionAccuracy != null) && (geoRefType.solutionAccuracy.length > 0)) {
                // For example {0.5, 1.25} gives "SDO_NUMBER_ARRAY(0.5,1.25)". Values are written
                // with Double.toString, so very small or large numbers appear in E notation.
                solAccStr = "SDO_NUMBER_ARRAY(";
                for (int i = 0; i < geoRefType.solutionAccuracy.length; i++) {
                    solAccStr+=geoRefType.solutionAccuracy[i];
                    // A comma goes between elements only, never after the last.
                    if (i < geoRefType.solutionAccuracy.length - 1) {
                        solAccStr+=",";
                    }
                }
                solAccStr+=")";
            }
            // For example this gives "SDO_GEOR_GCPGEOREFTYPE('m',3,<gcps>,null)", where m is the
            // method type.
            geoRefTypeStr+=solAccStr + ")";
        }
        String interpGCPs = "true";
        if (interpolateGCPs != null && !interpolateGCPs) {
            interpGCPs="false";
        }
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr," + geoRefTypeStr + ",?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        try {
            cstmt.registerOutParameter(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");
            // Marker 2 here is the interpolation flag, not a method name, because the georeference
            // type took its place as inlined text.
            cstmt.setString(2, interpGCPs);
            if (minimumPyramid != null)
                cstmt.setInt(3, minimumPyramid.intValue());
            else {
                cstmt.setNull(3, 4);
            }
            if (maximumPyramid != null)
                cstmt.setInt(4, maximumPyramid.intValue());
            else {
                cstmt.setNull(4, 4);
            }
            
            if (LTSResampleMethod != null)
                cstmt.setString(5, LTSResampleMethod);
            else {
                cstmt.setNull(5, 12);
            }
            // The error text is marker 6 in this overload, because the block has only six markers
            // in total.
            cstmt.registerOutParameter(6, 12);
            cstmt.execute();
            String exStr = cstmt.getString(6);
            if ((exStr != null) && (!exStr.equals("null"))) {
                cstmt.close();
                throw new Exception(exStr);
            }
            BigDecimal[] bds = null;

            if (cstmt.getArray(1) != null) {
                bds = (BigDecimal[])(BigDecimal[])cstmt.getArray(1).getArray();
            }
            
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          primaryError = t; throw t;
        }
        finally
        {
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }

        
    }
    
    /**
     * Georeferences from RPC text. All inputs are bound, so the marker order simply follows the
     * argument order.
     */
    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     String RPCTxtStr,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid,
                                     String LTSResampleMethod)
    throws Exception{
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr,?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        try{
            cstmt.registerOutParameter(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");
            if (RPCTxtStr != null)
                cstmt.setString(2, RPCTxtStr);
            else {
                // A null RPC text is bound as VARCHAR NULL and is not rejected in Java.
                cstmt.setNull(2, 12);
            }

            if (minimumPyramid != null)
                cstmt.setInt(3, minimumPyramid.intValue());
            else {
                cstmt.setNull(3, 4);
            }
            if (maximumPyramid != null)
                cstmt.setInt(4, maximumPyramid.intValue());
            else {
                cstmt.setNull(4, 4);
            }
            
            if (LTSResampleMethod != null)
                cstmt.setString(5, LTSResampleMethod);
            else {
                cstmt.setNull(5, 12);
            }
            cstmt.registerOutParameter(6, 12);
            cstmt.execute();
            String exStr = cstmt.getString(6);
            if ((exStr != null) && (!exStr.equals("null"))) {
                cstmt.close();
                throw new Exception(exStr);
            }
            
            BigDecimal[] bds = null;

            if (cstmt.getArray(1) != null) {
                bds = (BigDecimal[])(BigDecimal[])cstmt.getArray(1).getArray();
            }
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          primaryError = t; throw t;
        }
        finally
        {
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }


    }
    /**
     * Reprojects into an existing target raster. gr is validated as source and gr1 as target, and
     * only gr1 is written back by the update statement.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          String outputCoordinateSystem,
                          String referenceSystem,
                          int pyramidLevel, SdoGeoRaster targetRaster, double[] solAcc)
      throws Exception
    {
      String WHERE_CLAUSE = "";
      String opStr = 
        "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" + 
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
        "   sdo_geor.reproject(gr,?,?,?,gr1,?);\n" + 
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") + 
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        if (outputCoordinateSystem != null)
          cstmt.setString(1, outputCoordinateSystem);
        else {
          cstmt.setNull(1, 12);
        }

        if (referenceSystem != null)
          cstmt.setString(2, referenceSystem);
        else {
          cstmt.setNull(2, 12);
        }
        // The pyramid level is a primitive int, so there is no NULL path; 0 is sent as-is.
        cstmt.setInt(3, pyramidLevel);

        if (solAcc != null)
          cstmt.setArray(4, new ARRAY( ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solAcc));
        else
          cstmt.setNull(4, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        // With four input markers, the error text is marker 5.
        cstmt.registerOutParameter(5, 12);
        cstmt.execute();
        String exStr = cstmt.getString(5);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Same target-raster reprojection, with a crop style and an optional window geometry.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, JGeometry predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          SdoGeoRaster targetRaster, double[] solutionAccuracy)
      throws Exception
    {
      String WHERE_CLAUSE = "";
      String opStr = 
              "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" +
              SdoGeorAggrPKG.getValidateProcStr() +
              "begin\n" + 
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
              "   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n" +
              SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
              SdoGeorAggrPKG.getExceptionStmtStr() +  
              "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setObject(2, JGeometry.storeJS(predefinedWindow, m_connection));
        else
          cstmt.setNull(2, 2002, "MDSYS.SDO_GEOMETRY");
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, 12);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, 12);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, 12);
        }
        cstmt.setInt(6, pyramidLevel);

        if (solutionAccuracy != null)
          cstmt.setArray(7, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(7, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(8, 12);
        cstmt.execute();
        String exStr = cstmt.getString(8);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }
        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Same as the geometry-window overload, but the window is passed as a number array.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, double[] predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          SdoGeoRaster targetRaster, double[] solutionAccuracy)
      throws Exception
    {
      String WHERE_CLAUSE = "";
      String opStr = 
              "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" +
              SdoGeorAggrPKG.getValidateProcStr() +
              "begin\n" + 
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
              "   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n" +
              SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
              SdoGeorAggrPKG.getExceptionStmtStr() +
              "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        // The window array is sent with the same SDO_NUMBER_ARRAY type used for accuracies.
        if (predefinedWindow != null)
          cstmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, predefinedWindow));
        else {
          cstmt.setNull(2, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, 12);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, 12);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, 12);
        }
        cstmt.setInt(6, pyramidLevel);

        if (solutionAccuracy != null)
          cstmt.setArray(7, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(7, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(8, 12);
        cstmt.execute();
        String exStr = cstmt.getString(8);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }
        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Reprojects into a temporary blob instead of a raster. oWin receives four numbers that are
     * copied into windowCoordinates.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, JGeometry predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel, Blob imageSnippet,
                          JGeometry windowGeometry, double[] windowCoordinates,
                          double[] solutionAccuracy)
      throws Exception
    {
      String WHERE_CLAUSE = "";

      // the result goes to a temporary blob, the output window to oWin
      String opStr = "declare\n" + 
                     "  gr sdo_georaster;\n" + 
                     "  lb blob;\n" + 
                     "  oWin sdo_number_array;\n" +
                     SdoGeorAggrPKG.getValidateProcStr() +
                     "begin\n" +
                     SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
                     "dbms_lob.createtemporary(lb,true);\n" + 
                     "   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n" + 
                     "?:=lb;\n" + 
        "?:=oWin(1);\n" + 
        "?:=oWin(2);\n" + 
        "?:=oWin(3);\n" + 
        "?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +        
        "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setObject(2, JGeometry.storeJS(predefinedWindow, m_connection));
        else
          cstmt.setNull(2, 2002, "MDSYS.SDO_GEOMETRY");
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, 12);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, 12);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, 12);
        }
        cstmt.setInt(6, pyramidLevel);
        // Marker 7 is an output geometry lying between the bound inputs. It must be registered,
        // not set.
        cstmt.registerOutParameter(7, 2002, "MDSYS.SDO_GEOMETRY");
        if (solutionAccuracy != null)
          cstmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(8, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // 2004 is Types.BLOB, for the temporary blob assigned after the call.
        cstmt.registerOutParameter(9, 2004);
        // Markers 10 to 13 are the four oWin numbers. 2 is Types.NUMERIC.
        cstmt.registerOutParameter(10, 2);
        cstmt.registerOutParameter(11, 2);
        cstmt.registerOutParameter(12, 2);
        cstmt.registerOutParameter(13, 2);

        // The error text comes after the blob and the four window numbers, so it is marker 14.
        cstmt.registerOutParameter(14, 12);
        cstmt.execute();
        String exStr = cstmt.getString(14);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));

        cstmt.getBlob(9);

        // windowCoordinates needs room for at least four values. getLong drops any fraction, so
        // for example 12.7 is stored as 12.0.
        if (windowCoordinates != null) {
          windowCoordinates[0] = cstmt.getLong(10);
          windowCoordinates[1] = cstmt.getLong(11);
          windowCoordinates[2] = cstmt.getLong(12);
          windowCoordinates[3] = cstmt.getLong(13);
        }

        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * This is the array-window variant that returns the temporary blob holding the reprojected
     * image.
     */
    public Blob reproject(SdoGeoRaster srcRaster,
                          int cropStyle, double[] predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          JGeometry windowGeometry, double[] windowCoordinates,
                          double[] solutionAccuracy)
      throws Exception
    {
      String WHERE_CLAUSE = "";

      // the result goes to a temporary blob, the output window to oWin
      String opStr = "declare\n" + 
                     "  gr sdo_georaster;\n" + 
                     "  lb blob;\n" + 
                     "  oWin sdo_number_array;\n" +
                     SdoGeorAggrPKG.getValidateProcStr() +
                     "begin\n" +
                     SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +  
                     "dbms_lob.createtemporary(lb,true);\n" + 
                     "   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n" + 
                     "?:=lb;\n" + 
        "?:=oWin(1);\n" + 
        "?:=oWin(2);\n" + 
        "?:=oWin(3);\n" + 
        "?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, predefinedWindow));
        else {
          cstmt.setNull(2, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, 12);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, 12);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, 12);
        }
        cstmt.setInt(6, pyramidLevel);
        cstmt.registerOutParameter(7, 2002, "MDSYS.SDO_GEOMETRY");
        if (solutionAccuracy != null)
          cstmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(8, 2003, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(9, 2004);

        cstmt.registerOutParameter(10, 2);
        cstmt.registerOutParameter(11, 2);
        cstmt.registerOutParameter(12, 2);
        cstmt.registerOutParameter(13, 2);
        cstmt.registerOutParameter(14, 12);
        cstmt.execute();
        String exStr = cstmt.getString(14);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));

        // The blob is read before close, because out values cannot be read from a closed
        // statement.
        Blob result =cstmt.getBlob(9);

        if (windowCoordinates != null) {
          windowCoordinates[0] = cstmt.getLong(10);
          windowCoordinates[1] = cstmt.getLong(11);
          windowCoordinates[2] = cstmt.getLong(12);
          windowCoordinates[3] = cstmt.getLong(13);
        }

        cstmt.close();

        return result;
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }
}

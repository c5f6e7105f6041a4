package oracle.spatial.georaster.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Each public method builds one anonymous PL/SQL block that loads its SdoGeoRaster arguments into
 * local sdo_georaster variables, makes one sdo_geor call on them and turns any error text the
 * block reports into a Java Exception. The methods share no state except m_connection, so each
 * call prepares and closes its own statement.
 */
public class SdoGeorPKG {
  private Connection m_connection;

/*
** 
** All functions in this class are wrappers of sdo_geor PL/SQL functions
** with the same name.
** 
*/


//
// METHODS
//

  /**
   *  Creates a subset of a GeoRaster object and stores it in the output
   *  GeoRaster object.
   *
   *  @param inputObject input GeoRaster object.
   *  @param subsets number array describing the subset window, or null.
   *  @param rows layer numbers string, or null.
   *  @param cols parameter string, or null.
   *  @param subsetObject output SdoGeoRaster object where the subset GeoRaster 
   *         object will be stored.
   *  @param mbr number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.subset
  public void subset(SdoGeoRaster inputObject, long[] subsets, String rows, 
                     String cols, SdoGeoRaster subsetObject, double[] mbr) 
                     throws Exception {
    // Parameter indexes follow the order of the '?' marks in this text. The call binds four
    // values, and the next index (5) is read back as error text, so adding or removing a
    // placeholder in the call shifts that index. The input is validated with the last flag false
    // and the output with it true, and only gr1 gets the update block.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,subsetObject,"gr1",false,true)+
    "   sdo_geor.subset(gr,?,?,?,gr1,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,subsetObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    // The statement is closed on every path. It is closed explicitly before a throw and again in
    // finally, which is harmless because JDBC defines close on an already closed statement as a
    // no-op.
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      // A null array is bound as a typed SQL NULL of MDSYS.SDO_NUMBER_ARRAY. The type name must
      // match the one used when the array is present, or the driver cannot bind the NULL to the
      // collection parameter.
      if (subsets!=null) {
        cstmt.setArray(1,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsets));
      } else cstmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (rows!=null) cstmt.setString(2,rows);
      else cstmt.setNull(2,Types.VARCHAR);
      if (cols!=null) cstmt.setString(3,cols);
      else cstmt.setNull(3,Types.VARCHAR);
      if (mbr!=null) {
        cstmt.setArray(4,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,mbr));
      } else cstmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      // This index is the first one after the bound arguments. It carries the error message
      // written by the exception part of the block.
      cstmt.registerOutParameter(5,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(5);
      // Both a SQL NULL and the literal text "null" count as success. Any other text is taken as
      // an error message and thrown unchanged.
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Creates a subset of a GeoRaster object and stores it in the output
   *  GeoRaster object.
   *
   *  @param inputObject input GeoRaster object.
   *  @param image integer passed as the first argument after the input object.
   *  @param subsets number array describing the subset window, or null.
   *  @param rows layer numbers string, or null.
   *  @param cols parameter string, or null.
   *  @param subsetObject output SdoGeoRaster object where the subset GeoRaster 
   *         object will be stored.
   *  @param mbr number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.subset
  public void subset(SdoGeoRaster inputObject, int image, long[] subsets, 
                     String rows, String cols, SdoGeoRaster subsetObject, 
                     double[] mbr) throws Exception {
    // This overload sends image as the first argument after gr, so every later index is one higher
    // than in the other subset. The error text comes back at index 6.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,subsetObject,"gr1",false,true)+
    "   sdo_geor.subset(gr,?,?,?,?,gr1,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,subsetObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      // The int is always bound, with no null option, unlike the other arguments of this call.
      cstmt.setInt(1,image);
      if (subsets!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsets));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (rows!=null) cstmt.setString(3,rows);
      else cstmt.setNull(3,Types.VARCHAR);
      if (cols!=null) cstmt.setString(4,cols);
      else cstmt.setNull(4,Types.VARCHAR);
      if (mbr!=null) {
        cstmt.setArray(5,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,mbr));
      } else cstmt.setNull(5,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      // There are five bound values before this one, so the error message is read from index 6.
      cstmt.registerOutParameter(6,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(6);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Assigns georeference information to a GeoRaster object.
   *
   *  @param georaster GeoRaster object to be georeferenced.
   *  @param epsgCode first integer argument.
   *  @param userSrid second integer argument.
   *  @param georefCoord number array of cell coordinates, or null.
   *  @param modelCoord number array of model coordinates, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.georeference
  public void georeference(SdoGeoRaster georaster, int epsgCode, int userSrid, 
                           double[] georefCoord, double[] modelCoord) 
                           throws Exception {
   // Only one object is involved, and it is both validated with the last flag true and updated
   // after the call. This means the georeferencing result is written back into the same georaster.
   String sql="declare\n"+
   "  gr sdo_georaster;\n"+
   SdoGeorAggrPKG.getValidateProcStr()+
   "begin\n"+
   SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
   "   sdo_geor.georeference(gr,?,?,?,?);\n"+
   SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
   SdoGeorAggrPKG.getExceptionStmtStr()+
   "end;";
   CallableStatement cstmt=m_connection.prepareCall(sql);
   Throwable exception=null;
    try {
      // Both integers are always bound. Only the two coordinate arrays may be sent as SQL NULL.
      cstmt.setInt(1,epsgCode);
      cstmt.setInt(2,userSrid);
      if (georefCoord!=null) {
        cstmt.setArray(3,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,georefCoord));
      } else cstmt.setNull(3,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (modelCoord!=null) {
        cstmt.setArray(4,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,modelCoord));
      } else cstmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      // There are four bound values, so the error text is read from index 5.
      cstmt.registerOutParameter(5,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(5);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Extracts the bitmap mask of a GeoRaster object into another GeoRaster 
   *  object.
   *
   *  @param inputObject GeoRaster object to be processed.
   *  @param bandNumber integer passed as the first argument.
   *  @param blockNumber string passed as the second argument, or null.
   *  @param bitmaskObject output GeoRaster object receiving the mask.
   *
   *  @exception Exception exception
   */
//sdo_geor.getBitmapMask
  public void getBitmapMask(SdoGeoRaster inputObject, int bandNumber, 
                            String blockNumber, SdoGeoRaster bitmaskObject)
                            throws Exception {
    // The output object gr1 is the fourth argument of the call, after the two bound values. Only
    // gr1 is passed to the update block.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,bitmaskObject,"gr1",false,true)+
    "   sdo_geor.getBitmapMask(gr,?,?,gr1);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,bitmaskObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setInt(1,bandNumber);
      // A null string is sent as a VARCHAR NULL rather than being left unbound. Leaving any
      // placeholder unbound makes execute fail.
      if (blockNumber!=null) cstmt.setString(2,blockNumber);
      else cstmt.setNull(2,Types.VARCHAR);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Sets the bitmap mask of a GeoRaster object from another GeoRaster 
   *  object.
   *
   *  @param inputObject GeoRaster object to be updated.
   *  @param bandNumber integer passed as the first argument.
   *  @param bitmaskObject GeoRaster object holding the mask.
   *  @param mask integer passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.setBitmapMask
  public void setBitmapMask(SdoGeoRaster inputObject, int bandNumber, 
                            SdoGeoRaster bitmaskObject, Integer mask)
                            throws Exception {
    // The variable roles are swapped compared with the other methods. bitmaskObject is loaded into
    // gr as the read-only source, while inputObject goes into gr1, is validated with the last flag
    // true and is the object written back after the call.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,bitmaskObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr1",false,true)+
    "   sdo_geor.setBitmapMask(gr1,?,gr,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,inputObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setInt(1,bandNumber);
      // A null Integer becomes SQL NULL. If it were unboxed instead, a null would throw
      // NullPointerException before the call.
      if (mask!=null) cstmt.setInt(2,mask);
      else cstmt.setNull(2,Types.INTEGER);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Removes pyramids generated for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *
   *  @exception Exception exception
   */
//sdo_geor.deletePyramid
  public void deletePyramid(SdoGeoRaster georaster) throws Exception {
    // There are no input binds here, so the only placeholder is the error text at index 1.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.deletePyramid(gr);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(1);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates pyramids for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param resampling parameter string, or null.
   *  @param subsampling number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.generatePyramid
  public void generatePyramid(SdoGeoRaster georaster, String resampling, 
                              double[] subsampling) throws Exception {
    // Either argument may be null and is then sent as a typed SQL NULL. The error text follows at
    // index 3.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.generatePyramid(gr,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      if (resampling!=null) cstmt.setString(1,resampling);
      else cstmt.setNull(1,Types.VARCHAR);
      if (subsampling!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsampling));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates block MBRs for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateBlockMBR
  public void generateBlockMBR(SdoGeoRaster georaster) throws Exception {
    // Unlike the other methods that modify an object, no getUpdateStmtStr block is appended here,
    // even though the object is validated with the last flag true.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.generateBlockMBR(gr);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(1);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Gathers statistics about the GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param bandNumber sampling factor, passed as "samplingFactor=n".
   *  @param bandNumbers number array describing the window, or null.
   *  @param bandBased passed as 'TRUE' or 'FALSE'.
   *  @param blocks layer numbers string, or null.
   *  @param fullWindows passed as 'TRUE' or 'FALSE'.
   *  @param pre2012 number array passed as the sixth argument, or null.
   *  @param allWindows passed as 'TRUE' or 'FALSE'.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateStatistics
  public void generateStatistics(SdoGeoRaster georaster, int bandNumber, 
                                 long[] bandNumbers, boolean bandBased, 
                                 String blocks, boolean fullWindows, 
                                 double[] pre2012, boolean allWindows) 
                                 throws Exception {
    // The function result is assigned to ret and never returned to Java. Only the error text at
    // index 8 is checked.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  ret varchar2(32);\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   ret:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      // The int is sent as a parameter string rather than a number. For example, bandNumber 4 is
      // sent as "samplingFactor=4".
      cstmt.setString(1,"samplingFactor="+bandNumber);
      if (bandNumbers!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bandNumbers));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      // The booleans are sent as the strings 'TRUE' and 'FALSE', not as SQL booleans.
      if (bandBased) cstmt.setString(3,"TRUE");
      else cstmt.setString(3,"FALSE");
      if (blocks!=null) cstmt.setString(4,blocks);
      else cstmt.setNull(4,Types.VARCHAR);
      if (fullWindows) cstmt.setString(5,"TRUE");
      else cstmt.setString(5,"FALSE");
      if (pre2012!=null) {
        cstmt.setArray(6,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,pre2012));
      } else cstmt.setNull(6,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (allWindows) cstmt.setString(7,"TRUE");
      else cstmt.setString(7,"FALSE");
      // There are seven bound values, so the error text is read from index 8.
      cstmt.registerOutParameter(8,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(8);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Gathers statistics about the GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param bandNumber sampling factor, passed as "samplingFactor=n".
   *  @param geometry window geometry, or null.
   *  @param bandBased passed as 'TRUE' or 'FALSE'.
   *  @param blocks layer numbers string, or null.
   *  @param fullWindows passed as 'TRUE' or 'FALSE'.
   *  @param pre2012 number array passed as the sixth argument, or null.
   *  @param allWindows passed as 'TRUE' or 'FALSE'.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateStatistics
  public void generateStatistics(SdoGeoRaster georaster, int bandNumber, 
                                 JGeometry geometry, boolean bandBased, 
                                 String blocks, boolean fullWindows, 
                                 double[] pre2012, boolean allWindows) 
                                 throws Exception {
    // This block has the same text as the array overload. Only the type bound at index 2 differs.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  ret varchar2(32);\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   ret:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setString(1,"samplingFactor="+bandNumber);
      // A null geometry is bound as a typed NULL of MDSYS.SDO_GEOMETRY so that the STRUCT
      // parameter still has a SQL type.
      if (geometry!=null) {
        cstmt.setObject(2,JGeometry.storeJS(geometry,m_connection));
      } else cstmt.setNull(2,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
      if (bandBased) cstmt.setString(3,"TRUE");
      else cstmt.setString(3,"FALSE");
      if (blocks!=null) cstmt.setString(4,blocks);
      else cstmt.setNull(4,Types.VARCHAR);
      if (fullWindows) cstmt.setString(5,"TRUE");
      else cstmt.setString(5,"FALSE");
      if (pre2012!=null) {
        cstmt.setArray(6,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,pre2012));
      } else cstmt.setNull(6,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (allWindows) cstmt.setString(7,"TRUE");
      else cstmt.setString(7,"FALSE");
      cstmt.registerOutParameter(8,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(8);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Calculates compression ratio.
   *    
   *  @param georaster GeoRaster object.
   *
   *  @return Calculated ratio as a double.
   *
   *  @exception Exception exception
   */
//sdo_geor.calcCompressionRatio
  public double calcCompressionRatio(SdoGeoRaster georaster) 
                                     throws Exception {
    // The object is validated with the last flag false and no update block is appended, so this
    // call only reads it. Index 1 is the function result and index 2 is the error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,false)+
    "   ?:=sdo_geor.calcCompressionRatio(gr);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.DOUBLE);
      cstmt.registerOutParameter(2,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(2);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      // The result is read only after the error check has passed. If the function returns SQL
      // NULL, getDouble yields 0.0.
      double ret=cstmt.getDouble(1);
      cstmt.close();
      return ret;
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates a spatial extent (footprint) information for the GeoRaster 
   *  object.
   *  
   *  @param georaster GeoRaster object.
   *  @param threshold double value passed as the second argument, or null.
   *
   *  @return Resulting spatial extent as JGeometry object.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateSpatialExtent
  public JGeometry generateSpatialExtent(SdoGeoRaster georaster, 
                                         Double threshold) throws Exception {
    // Index 1 is the returned geometry, index 2 is the threshold and index 3 is the error text.
    // The object is only read, never updated.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,false)+
    "   ?:=sdo_geor.generateSpatialExtent(gr,?);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
      // A null threshold is sent as SQL NULL instead of being unboxed, which would throw
      // NullPointerException.
      if (threshold!=null) cstmt.setDouble(2,(double)threshold);
      else cstmt.setNull(2,Types.DOUBLE);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      // The returned STRUCT is converted with JGeoRaster.getOracleSTRUCTJS before JGeometry.loadJS
      // reads it. This conversion happens only after the error check has passed.
      Object jgeom=cstmt.getObject(1);
      JGeometry geom=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(jgeom));
      cstmt.close();
      return geom;
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }

}

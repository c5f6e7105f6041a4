package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Provides raster interfaces.
 */
public class SdoGeorPKG
{
  /**
   * Set before any call; every statement is prepared on this connection and spatial values are
   * converted with it.
   */
  private Connection m_connection;

  /**
   * Block offset written by either getRasterBlockLocator2 overload and overwritten on each call,
   * so read it right after the call it belongs to.
   */
  public long offset;

  /**
   * Rectifies a GeoRaster object.
   * 
   * @param georaster            SdoGeoRaster
   * @param pyramidLevel         Integer
   * @param elevationParam       String
   * @param demGeoraster         SdoGeoRaster
   * @param demPyramidLevel      Integer
   * @param outSrid              Integer
   * @param cropArea             JGeometry
   * @param polygonClip          boolean
   * @param rectifyParam         String
   * @param resolutions          double[]
   * @param resolutionUnit       String
   * @param referencePoint       JGeometry
   * @param storageParam         String
   * @param parallelParam        String
   * @param rasterBlob           Blob
   * @param outGeometry          JGeometry[]
   * @param outResolutions       BigDecimal[]
   * @param gcps                 double[]
   * @exception Exception        If there is an error
   */
  public void rectify(
    SdoGeoRaster georaster, Integer pyramidLevel, String elevationParam,
    SdoGeoRaster demGeoraster, Integer demPyramidLevel, Integer outSrid,
    JGeometry cropArea, boolean polygonClip, String rectifyParam,
    double[] resolutions, String resolutionUnit,
    JGeometry referencePoint, String storageParam, String parallelParam,
    Blob rasterBlob, JGeometry[] outGeometry, BigDecimal[] outResolutions,
    double[] gcps)  throws Exception
  {
    // Bind indexes follow the order of the '?' marks in this text. The call and the LOB return use
    // 1 to 16, and the exception block adds one more placeholder, so the error text is at 17.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  dem sdo_georaster;\n" +
      "  lb blob;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "dbms_lob.createtemporary(lb,true);\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, demGeoraster, "dem", true, false) +        
      "   sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,lb,?,?,?);\n" +
      "   ?:=lb;\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // Each method builds its own anonymous block and closes the statement before returning or
    // throwing.
    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      // An Integer argument is bound as NULL when absent, so the database routine receives NULL
      // instead of a default number.
      if (pyramidLevel != null)
        cs.setLong(1, pyramidLevel.intValue());
      else
        cs.setNull(1, Types.INTEGER);
      if (elevationParam != null)
        cs.setString(2, elevationParam);
      else
        cs.setNull(2, Types.VARCHAR);
      if (demPyramidLevel != null)
        cs.setLong(3, demPyramidLevel.intValue());
      else
        cs.setNull(3, Types.INTEGER);
      if (outSrid != null)
        cs.setLong(4, outSrid.intValue());
      else
        cs.setNull(4, Types.INTEGER);
      // A geometry is converted with the same connection. A missing one is bound as a typed NULL
      // of MDSYS.SDO_GEOMETRY, because a STRUCT null needs its SQL type name.
      if (cropArea != null)
        cs.setObject(5, JGeometry.storeJS(cropArea, m_connection));
      else
        cs.setNull(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Flags travel as the strings "True" or "False", never as SQL booleans.
      if (polygonClip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (rectifyParam != null)
        cs.setString(7, rectifyParam);
      else
        cs.setNull(7, Types.VARCHAR);
      // A Java double[] becomes an MDSYS.SDO_NUMBER_ARRAY. A null array is bound as a typed NULL
      // of that array type.
      if (resolutions != null)
        cs.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          resolutions));
      else
        cs.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (resolutionUnit != null)
        cs.setString(9, resolutionUnit);
      else
        cs.setNull(9, Types.VARCHAR);
      if (referencePoint != null)
        cs.setObject(10, JGeometry.storeJS(referencePoint, m_connection));
      else
        cs.setNull(10, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (storageParam != null)
        cs.setString(11, storageParam);
      else
        cs.setNull(11, Types.VARCHAR);
      if (parallelParam != null)
        cs.setString(12, parallelParam);
      else
        cs.setNull(12, Types.VARCHAR);
      // Indexes 13 and 14 are output parameters of rectify and must be registered before execute.
      cs.registerOutParameter(13, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cs.registerOutParameter(14, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (gcps != null)
        cs.setArray(15, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          gcps));
      else
        cs.setNull(15, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(16, java.sql.Types.BLOB);
      cs.registerOutParameter(17, java.sql.Types.VARCHAR);
      // For example, with pyramidLevel null and polygonClip true, index 1 is NULL and index 6 is
      // "True".
      cs.execute();
      // The exception block reports failure through this parameter. Either null or the literal
      // text "null" means success.
      String errmsg = cs.getString(17);
      if (errmsg != null && !errmsg.equals("null"))
      {
        // The statement is closed and cleared before the throw, so the finally block does not
        // close it a second time.
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      cs.getBlob(16);
      // Only the first slot of outGeometry is filled, so the caller must pass an array of length
      // at least 1.
      outGeometry[0] = JGeometry.loadJS(JGeoRaster.
        getOracleSTRUCTJS(cs.getObject(13)));
      java.math.BigDecimal[] outResolutions1 =
        (java.math.BigDecimal[]) cs.getArray(14).getArray();
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Mask a GeoRaster with a grid.
   *
   * @param georaster1 SdoGeoRaster
   * @param georIndex1 String
   * @param georaster2 SdoGeoRaster
   * @param georIndex2 String
   * @param georaster SdoGeoRaster 
   * @param minval double
   * @param maxval double
   * @param values double[]
   * @exception Exception If there is an error
   */
  public void mask(
    SdoGeoRaster georaster1, String georIndex1,
    SdoGeoRaster georaster2, String georIndex2,
    SdoGeoRaster georaster, double minval, double maxval,
    double[] values)
    throws Exception
  {
    // gr1 is validated with a different flag than the inputs and is written back by the update
    // statement after mask. Keep the update after the call so the masked result is what gets
    // stored.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  mask sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster2, "mask", true, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr1", false, true) +
      "   sdo_geor.mask(gr,?,mask,?,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      if (georIndex1 != null)
        cs.setString(1, georIndex1);
      else
        cs.setNull(1, java.sql.Types.VARCHAR);
      if (georIndex2 != null)
        cs.setString(2, georIndex2);
      else
        cs.setNull(2, java.sql.Types.VARCHAR);
      // minval and maxval are primitives, so they are always bound and never NULL.
      cs.setDouble(3, minval);
      cs.setDouble(4, maxval);
      if (values != null)
        cs.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor(
         "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
         values));
      else
        cs.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // Index 6 is the placeholder from the exception block. It follows the five visible marks.
      cs.registerOutParameter(6, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(6);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Get the min pixel value and max pixel value of the raster or band.
   *
   * @param georaster SdoGeoRaster
   * @param dim int
   * @exception Exception If there is an error
   * @return double[]
   */
  public double[] getRasterRange(SdoGeoRaster georaster, int dim)
    throws Exception
  {
    double[] range = null;
    String sql =
      "declare\n" +
      "  range sdo_number_array;\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   range:=sdo_geor.getRasterRange(gr,?);\n" +
      "   ?:=range(1);\n" +
      "   ?:=range(2);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try 
    {
      // dim is bound as given, and the database routine interprets it.
      cs.setInt(1, dim);
      cs.registerOutParameter(2, Types.DOUBLE);
      cs.registerOutParameter(3, Types.DOUBLE);
      cs.registerOutParameter(4, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(4);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // The array is created only after a successful call. On an error, an exception is thrown
      // instead of returning null.
      range = new double[2];
      range[0] = cs.getDouble(2);
      range[1] = cs.getDouble(3);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return range;
  }
  
  /**
   * Get a GeoRaster block.
   * 
   * @param georaster SdoGeoRaster
   * @param layer long
   * @param level long
   * @param layerBlockNo long
   * @param levelBlockNo long
   * @param clip boolean
   * @param bgBlank boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator(SdoGeoRaster georaster, 
    long layer, long level,                     
    long layerBlockNo, long levelBlockNo, 
    boolean clip, boolean bgBlank)
    throws Exception
  {
    Blob blob = null;
    
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      // Bind order must match the parameter order of sdo_geor.getRasterBlockLocator for this
      // signature.
      cs.setLong(1, layer);
      cs.setLong(2, level);
      cs.setLong(3, layerBlockNo);
      cs.setLong(4, levelBlockNo);
      cs.registerOutParameter(5, java.sql.Types.BLOB);
      if (clip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (bgBlank)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");       
      cs.registerOutParameter(8, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(8);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      blob = cs.getBlob(5);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }

  /**
   * Get a GeoRaster block and store its offset.
   * 
   * @param georaster SdoGeoRaster
   * @param layer long
   * @param level long
   * @param layerBlockNo long
   * @param levelBlockNo long
   * @param clip boolean
   * @param bgBlank boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator2(SdoGeoRaster georaster, 
    long layer, long level,                     
    long layerBlockNo, long levelBlockNo, 
    boolean clip, boolean bgBlank)
    throws Exception
  {
    Blob blob = null;
    
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.setLong(1, layer);
      cs.setLong(2, level);
      cs.setLong(3, layerBlockNo);
      cs.setLong(4, levelBlockNo);
      cs.registerOutParameter(5, java.sql.Types.INTEGER);         
      cs.registerOutParameter(6, java.sql.Types.BLOB);
      if (clip)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");
      if (bgBlank)
        cs.setString(8, "True");
      else
        cs.setString(8, "False");       
      cs.registerOutParameter(9, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(9);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // The INTEGER output is read as int and widened into the long field offset.
      offset = cs.getInt(5);
      blob = cs.getBlob(6);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }
    
    
  /**
   * Get a GeoRaster block for an area of interest and store its offset.
   * 
   * @param georaster SdoGeoRaster
   * @param dim long
   * @param aoi JGeometry
   * @param pyramidLevel long
   * @param clip boolean
   * @param nullClip boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator2(SdoGeoRaster georaster, 
    long dim, JGeometry aoi,                     
    long pyramidLevel, boolean clip, boolean nullClip)
    throws Exception
  {
    Blob blob = null;
    
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";
    
    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.setLong(1, dim);
      // A missing area is bound as a typed NULL geometry.
      if (aoi != null)
        cs.setObject(2, JGeometry.storeJS(aoi, m_connection));
      else
        cs.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cs.setLong(3, pyramidLevel);
      cs.registerOutParameter(4, java.sql.Types.INTEGER);
      cs.registerOutParameter(5, java.sql.Types.BLOB);
      if (clip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (nullClip)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");      
      cs.registerOutParameter(8, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(8);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // This overwrites the same offset field as the block-number overload.
      offset = cs.getInt(4);
      blob = cs.getBlob(5);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }

  /**
   * Generate spatial resolutions. 
   * 
   * @param georaster SdoGeoRaster
   * @param sampleFactor long
   * @param dim Integer
   * @param unit String
   * @exception Exception If there is an error
   * @return BigDecimal[]
   */  
  public BigDecimal[] generateSpatialResolutions(SdoGeoRaster georaster,
    long sampleFactor, Integer dim, String unit)
    throws Exception
  {
    BigDecimal[] resolutions = null;
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   ?:=sdo_geor.generateSpatialResolutions(gr,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.setLong(2, sampleFactor);
      // dim and unit are optional and are sent as NULL when absent. sampleFactor is always bound.
      if (dim != null)
        cs.setInt(3, dim.intValue());
      else
        cs.setNull(3, Types.INTEGER);
      if (unit != null)
        cs.setString(4, unit);
      else
        cs.setNull(4, Types.VARCHAR);
      cs.registerOutParameter(5, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(5); 
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // The function may return a NULL array, in which case this method returns null.
      if (cs.getArray(1) != null)
        resolutions = (java.math.BigDecimal[]) cs.getArray(1).getArray();
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return resolutions;
  }

  /**
   * Generate spatial resolutions. 
   * 
   * @param georaster SdoGeoRaster
   * @exception Exception If there is an error
   * @return BigDecimal[]
   */
  public BigDecimal[] generateSpatialResolutions(SdoGeoRaster georaster)
    throws Exception
  {
    BigDecimal[] resolutions = null;
    String sql = 
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true) +
      "   sdo_geor.generateSpatialResolutions(gr,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(2, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(2);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // A NULL array yields a null return value rather than an empty array.
      if (cs.getArray(1) != null)
        resolutions = (java.math.BigDecimal[]) cs.getArray(1).getArray(); 
    } 
    finally
    {
      if (cs != null) cs.close();
    }
    return resolutions;
  }

  /**
   * Changes the raster data formats.
   * 
   * @param georaster SdoGeoRaster
   * @param formatcode String
   * @param georaster1 SdoGeoRaster
   * @param values double[]
   * @exception Exception If there is an error
   */
  public void changeFormatCopy(SdoGeoRaster georaster,
    String formatcode, SdoGeoRaster georaster1, double[] values)
    throws Exception
  {
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr1", false, true) +
      "   sdo_geor.changeFormatCopy(gr,?,gr1,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster1, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      // A null format code is passed as NULL and left to the database routine to handle.
      if (formatcode != null)
        cs.setString(1, formatcode);
      else
        cs.setNull(1, Types.VARCHAR);      
      if (values != null)
        cs.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          values));
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // Two visible marks precede this, so the error text is at 3.
      cs.registerOutParameter(3, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(3);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Copies a GeoRaster.
   * 
   * @param georaster1 SdoGeoRaster
   * @param georaster SdoGeoRaster
   * @exception Exception If there is an error
   */
  public void copy(SdoGeoRaster georaster1, SdoGeoRaster georaster)
    throws Exception
  {
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +       
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr", false, false) +             
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr1", false, true) +
      "   sdo_geor.copy(gr,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      // sdo_geor.copy takes no bind values, so the error text from the exception block is the only
      // placeholder, at 1.
      cs.registerOutParameter(1, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(1);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }
       
}

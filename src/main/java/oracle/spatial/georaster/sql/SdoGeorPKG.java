package oracle.spatial.georaster.sql;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

// This class provides java mapping for functions and procedures defined in the
// PL/SQL SDO_GEOR package (Oracle Spatial GeoRaster).
// It can be used to invoke these functions and procedures from java applications.
public class SdoGeorPKG
{
  /**
   * All calls run on this connection; it is neither opened nor closed here, so the caller owns its
   * lifetime.
   */
  private Connection m_connection;
  /**
   * offset is public and not read by any method shown here.
   */
  public long offset;

  /**
   * Stores the connection used by every call; nothing is checked, so a null connection only fails
   * when a method prepares its statement.
   */
  public SdoGeorPKG( Connection connection)
  {
    m_connection=connection;
  }

  public void setConnection(Connection connection)
  {
    m_connection=connection;
  }
  public Connection getConnection()
  {
    return m_connection;
  }

  /**
   * Convenience form that runs without a parallel clause by passing 0 as the degree.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long high,
                                      int  sample,
                                      long[] bands,
                                      String statName,
                                      boolean exclude
                                     )
      throws Exception
  {
    return generateStatisticsMax(geoRaster,
                                 high,
                                 sample,
                                 bands,
                                 statName,
                                 exclude,
                                 0);
  } // generateStatisticsMax

  /**
   * Runs sdo_geor.generateStatisticsMax on the validated raster restricted to the given bands;
   * returns the maximum, or throws Exception with the database message when the block reports an
   * error.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      long[] bands,
                                      String statName,
                                      boolean exclude,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    // Only a degree above one produces a parallel clause, e.g. 4 gives "parallel=4"; 0, 1 or a
    // negative value sends NULL so the database runs serially.
    if (parallel>1)
      pStmt="parallel="+parallel;

    // The anonymous block declares gr, fills it through the validate procedure text from
    // SdoGeorAggrPKG, then assigns the function result; the six "?" inside the call map to binds 2
    // through 7.
    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
      {
      // Placeholder 1 is the function result in "?:=", so the bind indexes of the real arguments
      // start at 2 and must follow the order of the "?" marks in the statement text.
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, high);

      // The sampling factor travels as a keyword string, e.g. sample 4 gives "samplingFactor=4";
      // it is always sent, even when sample is zero or negative.
      pstmt.setString(3, "samplingFactor="+sample);

      // A null band list is bound as a typed NULL of MDSYS.SDO_NUMBER_ARRAY so the database still
      // resolves the collection type; otherwise the long values are wrapped in that array type.
      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      // The flag is passed as the text "True" or "False", not a SQL boolean, because that is the
      // form the PL/SQL argument takes here.
      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (pStmt!=null)
        pstmt.setString(7, pStmt);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      // Out parameter 8 is the error text filled by the statement from getExceptionStmtStr; it
      // must be the bind after all inputs.
      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      // The procedure text from getExceptionStmtStr reports failure through the trailing VARCHAR
      // out parameter instead of raising; null or the literal text "null" both mean success, any
      // other text is rethrown as the exception message.
      str=pstmt.getString(8);
       if (str!=null && !str.equals("null"))
      {
       pstmt.close();
       throw new Exception(str);
      }
      // Read the result only after the error check, so a failed call never returns a meaningless
      // 0.0 taken from an unset out parameter.
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  } // generateStatisticsMax

  /**
   * Convenience form for an area of interest that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata
                                     )
     throws Exception
  {

    return generateStatisticsMax( geoRaster,
                                  high,
                                  sample,
                                  aoi,
                                  statName,
                                  exclude,
                                  useNodata,
                                  0);

  } // generateStatisticsMax

  /**
   * Same as the band form, but the area is limited by a geometry and nodata handling is passed as
   * an extra argument.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    // This form also declares win, and the call takes seven arguments, so binds 2 through 8 are
    // inputs and 9 is the error out parameter.
    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false)+
        "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, high);

     pstmt.setString(3, "samplingFactor="+sample);

     // A null area of interest is bound as a typed NULL of MDSYS.SDO_GEOMETRY; otherwise the
     // JGeometry is converted to a database object with storeJS on this connection.
     if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     // useNodata is sent as the text "True" or "False", like the exclude flag.
     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (pStmt!=null)
       pstmt.setString(8, pStmt);
     else
        pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      // Parameter 9 is the error text from the exception handler; null or the string "null" means
      // the call succeeded, anything else becomes the exception message.
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMax

  /**
   * Convenience form that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long high,
                                      int  sample,
                                      long[] bands,
                                      String statName,
                                      boolean exclude
                                     )
    throws Exception
  {
    return generateStatisticsMin( geoRaster,
                                  high,
                                  sample,
                                  bands,
                                  statName,
                                  exclude,
                                  0);
  } // generateStatisticsMin

  /**
   * Same bind layout as generateStatisticsMax with bands, calling generateStatisticsMin instead.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      long[] bands,
                                      String statName,
                                      boolean exclude,
                                      int parallel
                                     ) throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, high);

      pstmt.setString(3, "samplingFactor="+sample);

      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (pStmt!=null)
        pstmt.setString(7, pStmt);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      str=pstmt.getString(8);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMin

  /**
   * Convenience form for an area of interest that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata
                                     )
    throws Exception
  {
    return generateStatisticsMin( geoRaster,
                                  high,
                                  sample,
                                  aoi,
                                  statName,
                                  exclude,
                                  useNodata,
                                  0);
  } // generateStatisticsMin

  /**
   * Same bind layout as generateStatisticsMax with a geometry, calling generateStatisticsMin; bind
   * 9 carries the error text.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long high,
                                      int sample,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false)+
        "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, high);

     pstmt.setString(3, "samplingFactor="+sample);

     if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if(pStmt!=null)
       pstmt.setString(8, pStmt);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMin

  /**
   * Convenience form that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long high,
                                       int  sample,
                                       long[] bands,
                                       String statName,
                                       boolean exclude
                                      )
    throws Exception
  {
    return generateStatisticsMean( geoRaster,
                                   high,
                                   sample,
                                   bands,
                                   statName,
                                   exclude,
                                   0);

  } // generateStatisticsMean

  /**
   * Same bind layout as the other band forms, calling generateStatisticsMean.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       long[] bands,
                                       String statName,
                                       boolean exclude,
                                       int parallel
                                      ) throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, high);

      pstmt.setString(3, "samplingFactor="+sample);

      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (pStmt!=null)
        pstmt.setString(7, pStmt);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      str=pstmt.getString(8);
     if (str!=null && !str.equals("null"))
      {
       pstmt.close();
       throw new Exception(str);
      }
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  } // generateStatisticsMean

  /**
   * Convenience form for an area of interest that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata
                                      )
    throws Exception
  {
    return generateStatisticsMean( geoRaster,
                                   high,
                                   sample,
                                   aoi,
                                   statName,
                                   exclude,
                                   useNodata,
                                   0);

  } // generateStatisticsMean

  /**
   * Same bind layout as the other geometry forms, calling generateStatisticsMean.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata,
                                       int parallel
                                      )
      throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                           geoRaster,
                                           "gr",
                                           false,
                                           false)+
        "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, high);

     pstmt.setString(3, "samplingFactor="+sample);

      if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (pStmt!=null)
       pstmt.setString(8, pStmt);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMean

  /**
   * Convenience form that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long high,
                                       int  sample,
                                       long[] bands,
                                       String statName,
                                       boolean exclude
                                      )
    throws Exception
  {
          return generateStatisticsMedian( geoRaster,
                                           high,
                                           sample,
                                           bands,
                                           statName,
                                           exclude,
                                           0);
  }

  /**
   * Same bind layout as the other band forms, calling generateStatisticsMedian.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       long[] bands,
                                       String statName,
                                       boolean exclude,
                                       int parallel
                                      ) throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, high);

      pstmt.setString(3, "samplingFactor="+sample);

      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (pStmt!=null)
        pstmt.setString(7, pStmt);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      str=pstmt.getString(8);
     if (str!=null && !str.equals("null"))
      {
       pstmt.close();
       throw new Exception(str);
      }
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  }

  /**
   * Convenience form for an area of interest that runs serially by passing 0 as the degree.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata
                                      )
    throws Exception
  {
   return generateStatisticsMedian( geoRaster,
                                    high,
                                    sample,
                                    aoi,
                                    statName,
                                    exclude,
                                    useNodata,
                                    0);

  } // generateStatisticsMedian

  /**
   * Same bind layout as the other geometry forms, calling generateStatisticsMedian.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long high,
                                       int sample,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata,
                                       int parallel
                                      ) 
    throws Exception
  {
    double ov;
    String str;
    String pStmt=null;

    if (parallel>1)
      pStmt="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                              geoRaster,
                                              "gr",
                                              false,
                                              false)+
        "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, high);

     pstmt.setString(3, "samplingFactor="+sample);

      if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (pStmt!=null)
       pstmt.setString(8, pStmt);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMedian

  /**
   * Convenience form that passes 0 as the degree, so no parallel clause is sent.
   */
  public double generateStatisticsMode(SdoGeoRaster geoRaster,
                                        long high,
                                        int  sample,
                                        long[] bands,
                                        String statName,
                                        boolean exclude
                                      )
    throws Exception
  {
    return generateStatisticsMode(geoRaster,
                                  high,
                                  sample,
                                  bands,
                                  statName,
                                  exclude,
                                  0);
  } // generateStatisticsMode
} // End of SdoGeorPKG class

package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

// Runs SDO_GEOR operations through callable statements, and builds GCP collection text
// from the GCP data types declared below.
public class SdoGeorPKG
{

  private Connection m_connection = null;

  /**
   * One ground control point, rendered by getGCPString as an SDO_GEOR_GCP constructor in this
   * field order: pointID, description, pointType, cellDimension, cellCoordinates, modelDimension,
   * modelCoordinates, accuracy, status. A null or empty coordinate or accuracy array becomes the
   * SQL literal null.
   */
  public class SdoGeorGCP
  {
    public String   pointID;
    public String   description;
    public int      pointType;
    public int      cellDimension;
    public double[] cellCoordinates;
    public int      modelDimension;
    public double[] modelCoordinates;
    public double[] accuracy;
    public int      status;

    public SdoGeorGCP()
    {
    }
  }

  /**
   * Groups GCPs with a method type, a count and solution accuracy values. Nothing shown here reads
   * numberGCP, so it is not checked against gcps.length.
   */
  public class SdoGeorGCPRefType
  {

    public String     FFMethodType;
    public int        numberGCP;
    public SdoGeorGCP gcps[];
    public double     solutionAccuracy[];

    public SdoGeorGCPRefType()
    {
    }
  }

  /**
   * Decompresses the input raster into the output raster, limited by an optional window given as a
   * number array. The bind order 1..4 must match the four placeholders in the
   * sdo_geor.decompressJP2 call. Placeholder 5 is the error text set by the exception block.
   */
  public void decompressJP2( SdoGeoRaster input_georaster_obj,
                             Integer rasterId,
                             BigDecimal[] windowCoordinates,
                             String resolutionLevel,
                             String srid,
                             SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    // The block validates gr and gr1, runs the operation, then writes gr1 back through the update
    // statement. Reordering these pieces would run the operation before the objects are loaded.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      // A null argument is bound as SQL NULL so the PL/SQL side applies its own default, not zero.
      if(rasterId != null)
        myCallStmt.setInt(1, rasterId.intValue());
      else
        myCallStmt.setNull(1, Types.INTEGER);

      if(windowCoordinates != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, windowCoordinates));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(resolutionLevel != null)
        myCallStmt.setString(3, resolutionLevel);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      if(srid != null)
        myCallStmt.setString(4, srid);
      else
        myCallStmt.setNull(4, Types.VARCHAR);

      // The exception block reports failure through this out parameter rather than by raising, so
      // execute() can succeed on a failed operation.
      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      // Both Java null and the literal text "null" mean success, because the PL/SQL side may
      // return the word null as text.
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * Same as the window overload, except the clip area is an SDO_GEOMETRY; a null geometry is bound
   * as a typed NULL struct.
   */
  public void decompressJP2( SdoGeoRaster input_georaster_obj,
                             Integer rasterId,
                             JGeometry geometry,
                             String resolutionLevel,
                             String srid,
                             SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(rasterId != null)
        myCallStmt.setInt(1, rasterId.intValue());
      else
        myCallStmt.setNull(1, Types.INTEGER);

      if(geometry != null)
        myCallStmt.setObject(2,JGeometry.storeJS(geometry, m_connection));
      else
        myCallStmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(resolutionLevel != null)
        myCallStmt.setString(3, resolutionLevel);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      if(srid != null)
        myCallStmt.setString(4, srid);
      else
        myCallStmt.setNull(4, Types.VARCHAR);

      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * The fxs string is passed as is, or as NULL, to sdo_geor.compressJP2. Placeholder 2 is the
   * error text.
   */
  public void compressJP2( SdoGeoRaster input_georaster_obj,
                           String fxs,
                           SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.compressJP2(gr,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(fxs != null)
        myCallStmt.setString(1, fxs);
      else
        myCallStmt.setNull(1, Types.VARCHAR);

      myCallStmt.registerOutParameter(2, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(2);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * Returns the area-weighted mean of the raster under the geometry. The function result takes
   * placeholder 1, so inputs start at 2 and the error text is at 5. The raster is only read, so no
   * update statement is appended.
   */
  public double generateAreaWeightedMean( SdoGeoRaster input_georaster_obj,
                                          JGeometry geometry,
                                          Integer rasterId,
                                          boolean returnProportionalValue )
    throws Exception
  {

    String errMsg="";

    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      "   ?:=sdo_geor.generateAreaWeightedMean(gr,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      myCallStmt.registerOutParameter(1, Types.DOUBLE);

      if(geometry != null)
        myCallStmt.setObject(2, JGeometry.storeJS(geometry, m_connection));
      else
        myCallStmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(rasterId != null)
        myCallStmt.setInt(3, rasterId.intValue());
      else
        myCallStmt.setNull(3, Types.INTEGER);

      // The flag is sent as the text "true" or "false", not as a SQL boolean.
      if(returnProportionalValue == true)
        myCallStmt.setString(4, "true");
      else
        myCallStmt.setString(4, "false");
      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      // Read only after the error check; on failure the result slot is not meaningful.
      double val=myCallStmt.getDouble(1);
      myCallStmt.close();
      return val;
    }
  }

  /**
   * Warps the input raster into the output raster. Placeholders 1..8 come before gr1, and 9..10
   * plus the error slot come after it; keep the bind indexes in step with that order.
   */
  public void warp(SdoGeoRaster input_georaster_obj,
                   Integer warpType,
                   Integer forwardOrInverse,
                   JGeometry pointCollection,
                   BigDecimal[] warpParams,
                   String warpParamsURL,
                   String interpolation,
                   String reprocContext,
                   String outSRID,
                   SdoGeoRaster output_georaster_obj,
                   double[] georefinfo,
                   int parallel)
    throws Exception
  {

    // Parallelism is requested only for values above 1. Zero, one or a negative value leaves the
    // config NULL, so the server runs serially.
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.warp(gr,?,?,?,?,?,?,?,?,gr1,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      // Integer values are nulled as DECIMAL here, where other calls use INTEGER; both reach the
      // server as a NUMBER NULL.
      if(warpType != null)
        myCallStmt.setInt(1, warpType.intValue());
      else
        myCallStmt.setNull(1, Types.DECIMAL);

      if(forwardOrInverse != null)
        myCallStmt.setInt(2, forwardOrInverse.intValue());
      else
        myCallStmt.setNull(2, Types.DECIMAL);

      if(pointCollection != null)
        myCallStmt.setObject(3, JGeometry.storeJS(pointCollection, m_connection));
      else
        myCallStmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(warpParams != null)
        myCallStmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, warpParams));
      else
        myCallStmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(warpParamsURL != null)
        myCallStmt.setString(5, warpParamsURL);
      else
        myCallStmt.setNull(5, Types.VARCHAR);

      if(interpolation != null)
        myCallStmt.setString(6, interpolation);
      else
        myCallStmt.setNull(6, Types.VARCHAR);

      if(reprocContext != null)
        myCallStmt.setString(7, reprocContext);
      else
        myCallStmt.setNull(7, Types.VARCHAR);

      if(outSRID != null)
        myCallStmt.setString(8, outSRID);
      else
        myCallStmt.setNull(8, Types.VARCHAR);

      if(georefinfo != null)
        myCallStmt.setArray(9, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, georefinfo));
      else
        myCallStmt.setNull(9, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(10, configStr);
      else
        myCallStmt.setNull(10, Types.VARCHAR);

      myCallStmt.registerOutParameter(11, Types.VARCHAR);
      myCallStmt.execute();

      String errMsg = myCallStmt.getString(11);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * gr is the source and gr0 a second output. Only gr1, the pyramid, gets an update statement, so
   * changes to gr0 are not written back by this block.
   */
  public void generateBitmapPyramid(SdoGeoRaster input_georaster_obj,
                                    SdoGeoRaster output_georaster_obj,
                                    SdoGeoRaster output_georaster_pyramid,
                                    String algorithm_name,
                                    double algorithm_parameters[],
                                    int parallel)
    throws Exception
  {
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    String errMsg="";

    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  gr0 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr0",false,true) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_pyramid,"gr1",false,true) +
      "   sdo_geor.generateBitmapPyramid(gr,gr0,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_pyramid,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(algorithm_name != null)
        myCallStmt.setString(1, algorithm_name);
      else
        myCallStmt.setNull(1, Types.VARCHAR);

      if(algorithm_parameters != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, algorithm_parameters));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(3, configStr);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      myCallStmt.registerOutParameter(4, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(4);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * gr1 is the input and gr2 the output. Placeholders 1..7 precede gr2, and outgrids, config and
   * the error slot follow it.
   */
  public void affineTransform( SdoGeoRaster inRaster,
                               BigDecimal[] ptsSRC,
                               double[]     ptsDST,
                               BigDecimal[] dim,
                               Double       backgroundColor,
                               double[]     diffs,
                               Integer      qualityFactor,
                               String       reprocContext,
                               SdoGeoRaster outRaster,
                               double []    outgrids,
                               int          parallel )
    throws Exception
  {
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    String myCallStmtStr =
      "declare\n" +
      "  gr1 sdo_georaster;\n" +
      "  gr2 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,inRaster,"gr1",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,outRaster,"gr2",false,true) +
      "   sdo_geor.affineTransform(gr1, ?, ?, ?, ?, ?, ?, ?, gr2, ?, ?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,outRaster,"gr2") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(ptsSRC != null)
        myCallStmt.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, ptsSRC));
      else
        myCallStmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(ptsDST != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, ptsDST));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(dim != null)
        myCallStmt.setArray(3, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, dim));
      else
        myCallStmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // Background colour is nulled as BINARY_DOUBLE to match the parameter's type.
      if(backgroundColor != null)
        myCallStmt.setDouble(4, backgroundColor.doubleValue());
      else
        myCallStmt.setNull(4, OracleTypes.BINARY_DOUBLE);

      if(diffs != null)
        myCallStmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, diffs));
      else
        myCallStmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(qualityFactor != null)
        myCallStmt.setInt(6, qualityFactor.intValue());
      else
        myCallStmt.setNull(6, Types.INTEGER);

      if(reprocContext != null)
        myCallStmt.setString(7, reprocContext);
      else
        myCallStmt.setNull(7, Types.VARCHAR);

      if(outgrids != null)
        myCallStmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, outgrids));
      else
        myCallStmt.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(9, configStr);
      else
        myCallStmt.setNull(9, Types.VARCHAR);

      myCallStmt.registerOutParameter(10, Types.VARCHAR);
      myCallStmt.execute();

      String errMsg = myCallStmt.getString(10);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * Builds SQL constructor text for a GCP collection, for splicing into a statement. A null or
   * empty array yields "null". For example, one point "A" with cellCoordinates {1.0,2.0} and
   * nothing else set yields
   * SDO_GEOR_GCP_COLLECTION(SDO_GEOR_GCP('A','',0,0,SDO_NUMBER_ARRAY(1.0,2.0),0,null,null,0)).
   */
  private String getGCPString(SdoGeorGCP[] gcp_collection)
  {
    String gcpstring="null";

    if(gcp_collection!=null && gcp_collection.length>0)
    {
      gcpstring="SDO_GEOR_GCP_COLLECTION(";
      for(int i=0;i<gcp_collection.length;i++)
      {
        // single quotes are doubled so the text stays inside its SQL literal
        gcpstring+="SDO_GEOR_GCP('"+ String.valueOf(gcp_collection[i].pointID).replace("'", "''")+"','"+ (gcp_collection[i].description==null ? "" : gcp_collection[i].description.replace("'", "''")) +"',"+ gcp_collection[i].pointType+","+gcp_collection[i].cellDimension+",";
        String cell_coord="null";
        if(gcp_collection[i].cellCoordinates!=null && gcp_collection[i].cellCoordinates.length>0)
        {
          cell_coord="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].cellCoordinates.length;ii++)
          {
            // Doubles are appended with Java's toString form, so values such as 1.0E10 or NaN
            // appear in the SQL exactly as written.
            cell_coord+=gcp_collection[i].cellCoordinates[ii];
            // The comma goes between elements only, with none after the last one.
            if(ii<gcp_collection[i].cellCoordinates.length-1)
              cell_coord+=",";
          }
          cell_coord+=")";
        }
        gcpstring+=cell_coord+","+gcp_collection[i].modelDimension+",";
        String model_coord="null";
        if(gcp_collection[i].modelCoordinates!=null && gcp_collection[i].modelCoordinates.length>0)
        {
          model_coord="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].modelCoordinates.length;ii++)
          {
            model_coord+=gcp_collection[i].modelCoordinates[ii];
            if(ii<gcp_collection[i].modelCoordinates.length-1)
              model_coord+=",";
          }
          model_coord+=")";
        }
        gcpstring+=model_coord+",";
        String accuracy_arr="null";
        if(gcp_collection[i].accuracy!=null && gcp_collection[i].accuracy.length>0)
        {
          accuracy_arr="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].accuracy.length;ii++)
          {
            accuracy_arr+=gcp_collection[i].accuracy[ii];
            if(ii<gcp_collection[i].accuracy.length-1)
              accuracy_arr+=",";
          }
          accuracy_arr+=")";
        }
        gcpstring+=accuracy_arr+","+gcp_collection[i].status + ")";
        // GCP entries are separated the same way, with no trailing comma.
        if(i<gcp_collection.length-1)
          gcpstring+=",";
      }
      gcpstring+=")";

    }
    return gcpstring;
  }

}

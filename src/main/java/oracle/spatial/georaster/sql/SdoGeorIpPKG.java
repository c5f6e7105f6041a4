package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**SdoGeorIpPKG describes a set of image processing (IP) operations available on OracleSpatial/GeoRaster.*/
public class SdoGeorIpPKG {
  /**
   * Every operation prepares its block on this connection and passes it to SdoGeorAggrPKG, to the
   * array descriptors and to JGeometry.storeJS. The field is read again at each call. Nothing in
   * this class checks it for null or closes it.
   */
  private Connection m_connection;

  /** Creates a new instance of SdoGeorIpPKG */
  public SdoGeorIpPKG(Connection connection) {
    super();
    // The connection is stored as given. It is not opened, checked or closed here, so its lifetime
    // stays with the caller.
    m_connection = connection;
  }

  /**Sets a specified connection.*/
  public void setConnection(Connection connection)  {
    // The new connection is used from the next operation onward, for preparing the block and
    // building arrays and geometries.
    m_connection = connection;
  }

  /**Gets the current connection.*/
  public Connection getConnection()  {
    return m_connection;
  }

  /**
   * Produces a GeoRaster resulting from the in-place Dodge operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input raster for dodge operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param vector
   * Optional vector of numbers (1 or 3 bands only) for the source raster (for example deghosting
   * intensity/color.
   * @param samplingFactor
   * Sampling factor, passed to the procedure as "samplingFactor=N".
   * @param strVector
   * Optional vector of numbers (1 or 3 bands only) to be adjusted for uniform appearance of the source and
   * destination raster.
   * @param mask
   * Optional sample values for each band within source raster, to be masked out from the processing.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'. 
   * @param ipPvt
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column), as an output raster for dodge operation and typically is produced by 
   *   a call to SDO_GEOR.ginit(); If ipPvt has same spatial, cellEncoding and spatialExtent properties as ip, 
   *   then the operation operates in place; otherwise operation creates a new origin and writes the result
   *   raster to ipPvt.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void dodge(oracle.spatial.georaster.sql.SdoGeoRaster ip, double[] vector,
      int samplingFactor, double[] strVector, double[] mask, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipPvt, int parallelDegree) throws Exception {
    // Only a degree above 1 is sent, as "parallel=N": a degree of 4 gives "parallel=4". A degree
    // of 0, 1 or any negative value binds SQL NULL at slot 6.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The block is built in a fixed order: declarations, the shared validation procedure,
    // validation of ip into gr and of ipPvt into gr1, the dodge call, the update fragment for
    // ipPvt, and then the exception fragment. Validation has to come before the call so that gr
    // and gr1 hold the rasters when dodge runs. The update fragment comes after the call so it
    // sees gr1 as dodge left it. The bind indices below assume the six ? marks in the call are the
    // first six in the text and the status is the seventh.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipPvt, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.dodge(gr,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipPvt, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // Slot 1 takes vector as an MDSYS.SDO_NUMBER_ARRAY. A null reference binds a NULL of that
    // named type, which the driver needs to bind a NULL of a user-defined collection. An empty
    // Java array is sent as an empty collection, not as NULL.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (vector != null)
        stmt.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // samplingFactor is an int, so it is always sent and always wrapped: 2 becomes
      // "samplingFactor=2" and 0 becomes "samplingFactor=0". No range is checked on this side.
      stmt.setString(2, "samplingFactor=" + samplingFactor);
      // strVector goes to slot 3 and follows the same rule: null is a typed NULL, and an empty
      // array is an empty collection.
      if (strVector != null)
        stmt.setArray(3, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, strVector));
      else stmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // mask goes to slot 4. Its length is not compared with the band count here.
      if (mask != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, mask));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // mterParams is sent verbatim. The "sampleSize=M samplePercent=N" form is neither parsed nor
      // checked here.
      if (mterParams != null) stmt.setString(5, mterParams);
      else stmt.setNull(5, Types.VARCHAR);
      if (sParallel != null) stmt.setString(6, sParallel);
      else stmt.setNull(6, Types.VARCHAR);
      // The status at slot 7 is the only value read back; this method returns nothing about the
      // result raster.
      stmt.registerOutParameter(7, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      String status = stmt.getString(7);
      // A status of SQL NULL or the four-letter text null counts as success. Any other text is
      // treated as an error message and rethrown as a plain Exception, so callers cannot tell
      // kinds of failure apart by exception type.
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Dodge operation between two input rasters
   * (brightness and the base image), and stores it in the specified result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as dodge brightness
   * raster input, typically produced by a call to SDO_GEOR.ginit().
   * @param vector
   * Optional vector of numbers (1 or 3 bands only) for the source raster (for example deghosting
   * intensity/color).
   * @param samplingFactor
   * Sampling factor, passed to the procedure as "samplingFactor=N".
   * @param disodge
   * GeoRaster object to be inserted into an existing RDT row, as dodge disodge raster input,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   * @param ipPvt
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column), as an output raster for dodge operation and typically is produced by 
   *   a call to SDO_GEOR.ginit(); If ipPvt has same spatial, cellEncoding and spatialExtent properties as ip, 
   *   then the operation operates in place; otherwise operation creates a new origin and writes the result
   *   raster to ipPvt.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void dodge(oracle.spatial.georaster.sql.SdoGeoRaster ip, double[] vector,
      int samplingFactor, oracle.spatial.georaster.sql.SdoGeoRaster disodge, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipPvt, int parallelDegree) throws Exception {
    // Same rule as the in-place overload: the parallel text is built only for a degree above 1,
    // and here it goes to slot 4.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // Three rasters are validated before the call, in this order: ip into gr, disodge into gr0,
    // and ipPvt into gr1. Only ipPvt, the output, is validated with the last flag true and is
    // followed by the update fragment. gr0 appears in the text rather than as a bind, so the slots
    // are 1 vector, 2 sampling factor, 3 mterParams, 4 parallel and 5 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr0 sdo_georaster;\n"
        + "  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, disodge, "gr0", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipPvt, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.dodge(gr,?,?,gr0,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipPvt, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // Compared with the other dodge overload there is no strVector or mask, so every slot after 2
    // is two lower: mterParams is 3 instead of 5, and the status is 5 instead of 7.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (vector != null)
        stmt.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // Always sent, never NULL: 7 becomes "samplingFactor=7".
      stmt.setString(2, "samplingFactor=" + samplingFactor);
      if (mterParams != null) stmt.setString(3, mterParams);
      else stmt.setNull(3, Types.VARCHAR);
      if (sParallel != null) stmt.setString(4, sParallel);
      else stmt.setNull(4, Types.VARCHAR);
      stmt.registerOutParameter(5, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 5 here, matching the shorter call text.
      String status = stmt.getString(5);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Equalize operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for equalize operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param vector
   * Optional vector to be used as desired histogram for the output image;
   * the size of vector translates to NUM_BINS value for the output image.
   * In this case, NUM_BINS (if specified) is ignored.
   * @param useLutStd
   *   Optional switch to use (Yes) or not use (No) 
   *   pre-calculated LUT standard histograms table for generating the desired histogram. 
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N")
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipEqu
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column), as an output raster for equalize operation and typically is produced by 
   *   a call to SDO_GEOR.ginit(); If ipEqu has same spatial, cellEncoding and spatialExtent properties as ip, 
   *   then the operation operates in place; otherwise operation creates a new origin and writes the result
   *   raster to ipEqu.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void equalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipEqu, int parallelDegree)
      throws Exception {
    // The parallel option goes to slot 5 in both equalize overloads that write to an output
    // raster.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is equalize(gr,?,?,?,?,gr1,?). The slots are 1 averageMean, 2 vector, 3
    // useLutStd, 4 mterParams, 5 parallel and 6 status; validation of ip and ipEqu comes first,
    // and the update for ipEqu comes after the call.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipEqu, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.equalize(gr,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipEqu, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // averageMean is an Integer so that null can be sent as a NULL INTEGER. A non-null value is
    // unboxed and bound with setInt.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // BigDecimal elements are sent as NUMBER without passing through double, so their decimal
      // digits are kept within NUMBER precision.
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // useLutStd is passed as text. The Yes and No values are not checked here.
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status comes from slot 6, the first ? after the five in the call.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Equalize operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for equalize operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param roi
   *   Optional region of interest (ROI) geometry.
   * @param startBand
   *   Optional band to be processed.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br> 
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipEqu
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column), as an output raster for equalize operation and typically is produced by 
   *   a call to SDO_GEOR.ginit(); If ipEqu has same spatial, cellEncoding and spatialExtent properties as ip, 
   *   then the operation operates in place; otherwise operation creates a new origin and writes the result
   *   raster to ipEqu.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void equalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipEqu, int parallelDegree)
      throws Exception {
    // The degree is handled as in the other overloads and binds to slot 5.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the vector overload. Only the types bound at slots 2 and 3
    // differ: a geometry and a band string instead of a number array and the LUT switch.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipEqu, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.equalize(gr,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipEqu, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // This overload and the vector overload differ only in the type of the third parameter. A bare
    // null in that position therefore will not compile, and callers must cast it to JGeometry or
    // BigDecimal[].
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // roi is converted with JGeometry.storeJS on the same connection. When roi is absent, the
      // NULL is typed MDSYS.SDO_GEOMETRY, so slot 2 keeps the geometry type even with no value.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // startBand is passed as given, with no parsing or range check.
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 6, and on success nothing else is read.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Equalize operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for equalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param vector
   * Optional vector to be used as desired histogram for the output image;
   * the size of vector translates to NUM_BINS value for the output image.
   * In this case, NUM_BINS (if specified) is ignored.
   * @param useLutStd
   *   Optional switch to use (Yes) or not use (No) 
   *   pre-calculated LUT standard histograms table for generating the desired histogram.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void equalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, String mterParams, Blob[] blobout, oracle.spatial
      .geometry.JGeometry[] inworldfile, double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // This overload returns the result instead of writing it to an output raster, so only ip is
    // validated. The block first creates a cached temporary LOB with dbms_lob.createtemporary, so
    // lb is a valid locator before equalize writes into it. Bind indices follow the order of the ?
    // marks in the finished text: 1 averageMean, 2 vector, 3 useLutStd, 4 mterParams, 5 the
    // argument after lb (an SDO_GEOMETRY out value), 6 lb, 7 to 10 oWin(1) to oWin(4), and 11 the
    // status. The names owin and oWin refer to the same variable, because unquoted PL/SQL
    // identifiers ignore case.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.equalize(gr,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // The Blob read back from slot 6 refers to a temporary LOB, and a temporary LOB lasts for the
    // database session by default. It can be read only while this connection's session is open.
    // The statement itself is closed by try-with-resources on every path.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      // Slot 5 sits among the arguments in the call text but is registered only as an out value.
      // It is typed MDSYS.SDO_GEOMETRY, and its result later fills inworldfile[0].
      stmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(6, Types.BLOB);
      // Slots 7 to 10 receive oWin(1) to oWin(4). PL/SQL collections count from 1 and Java arrays
      // from 0, so oWin(1) ends up in outwindow[0]. If oWin comes back unset or with fewer than
      // four elements, reading it raises an error inside the block.
      stmt.registerOutParameter(7, Types.NUMERIC);
      stmt.registerOutParameter(8, Types.NUMERIC);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      String status = stmt.getString(11);
      // On failure the method throws before it writes to blobout, inworldfile or outwindow, so
      // those keep whatever the caller put in them.
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // blobout and inworldfile must be non-null arrays with at least one element. If either is
      // not, the failure happens after the operation has already run in the database.
      blobout[0] = stmt.getBlob(6);
      // The out value goes through JGeoRaster.getOracleSTRUCTJS before JGeometry.loadJS turns it
      // into a JGeometry.
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(5)));
      // outwindow is optional, but when it is given it needs at least four elements. getLong
      // returns 0 for an SQL NULL, so a missing value reads as 0, and any fractional part is
      // dropped before the value is widened back to double.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(7);
        outwindow[1] = stmt.getLong(8);
        outwindow[2] = stmt.getLong(9);
        outwindow[3] = stmt.getLong(10);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Equalize operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for equalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param startBand
   *   Optional Band to be processed.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'
   * @param roi
   *   Optional ROI geometry.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void equalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, String mterParams, Blob[] blobout,
      oracle.spatial.geometry.JGeometry[] inworldfile, double[] outwindow) throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout matches the vector Blob overload: 1 averageMean, 2 roi, 3 startBand, 4
    // mterParams, 5 geometry out, 6 lb, 7 to 10 oWin(1) to oWin(4), and 11 status. The temporary
    // LOB is created before validation and the call.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.equalize(gr,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector Blob overload, which has the same number
    // of parameters, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // Absent roi is sent as a NULL typed MDSYS.SDO_GEOMETRY, so the database still sees a
      // geometry at slot 2.
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      // As in the vector form, slot 5 is registered only as an out value; its geometry fills
      // inworldfile[0] after a successful run.
      stmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(6, Types.BLOB);
      stmt.registerOutParameter(7, Types.NUMERIC);
      stmt.registerOutParameter(8, Types.NUMERIC);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      String status = stmt.getString(11);
      // A failure status throws before any output array is written.
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // The Blob refers to the session's temporary LOB, so it should be read before this
      // connection's session ends.
      blobout[0] = stmt.getBlob(6);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(5)));
      // A NULL element reads as 0 through getLong. outwindow needs at least four elements when it
      // is not null.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(7);
        outwindow[1] = stmt.getLong(8);
        outwindow[2] = stmt.getLong(9);
        outwindow[3] = stmt.getLong(10);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Filter operation and stores the resulting image in the
   * specified result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for filter operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param ftype
   * Optional filter type. Can be one of the following: LOWPASS (the default) , HIGHPASS, MEDIAN, VOTING, 
   *   MIN, MAX, CUSTOM (the default). When specifying filter arguments, the filter type, filter size parameter, 
   *   and threshold are usually used together.
   * @param fsizes
   * Filter size parameter.
   * @param param
   * Optional parameter string.
   * @param threshold
   * Optional threshold through filer parameter (in range [0.0, 1.0]) for LOWPASS, HIGHPASS & MEDIAN filters.
   * @param kernel
   * Optional kernel for Convolution.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form 
   *   sampleSize=M samplePercent=N). A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipFilter
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipFilter defines output of filter operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipFilter, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipFilter.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void filter(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer ftype,
      BigDecimal[] fsizes, String param, String threshold, double[] kernel,
      String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipFilter,
      int parallelDegree)
      throws Exception {
    // Above 1, the degree becomes "parallel=N" at slot 7; otherwise slot 7 is NULL.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is filter(gr,?,?,?,?,?,?,gr1,?). The slots are 1 ftype, 2 fsizes, 3 param, 4
    // threshold, 5 kernel, 6 mterParams, 7 parallel and 8 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipFilter, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipFilter, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // ftype is sent as an INTEGER, or as a NULL INTEGER when it is absent. Nothing in this class
    // maps the filter names in the description to numbers.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (ftype != null) stmt.setInt(1, ftype);
      else stmt.setNull(1, Types.INTEGER);
      // fsizes is a BigDecimal array sent as MDSYS.SDO_NUMBER_ARRAY; null sends a NULL of that
      // type.
      if (fsizes != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, fsizes));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (param != null) stmt.setString(3, param);
      else stmt.setNull(3, Types.VARCHAR);
      // threshold travels as text rather than as a number, so its [0.0, 1.0] range is not checked
      // here.
      if (threshold != null) stmt.setString(4, threshold);
      else stmt.setNull(4, Types.VARCHAR);
      // kernel is sent as a flat number array. Its length is not compared with fsizes here.
      if (kernel != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, kernel));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status comes from slot 8, after the seven ? marks in the call.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Filter operation and stores the resulting image in the
   * specified result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for filter operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param ftype
   * Optional filter type. Can be one of the following: LOWPASS (the default) , HIGHPASS, MEDIAN, VOTING, 
   *   MIN, MAX, CUSTOM (the default). When specifying filter arguments, the filter type, filter size parameter, 
   *   and threshold are usually used together.
   * @param param
   * Optional parameter string.
   * @param kernel
   * optional kernel for Convolution.
   * @param threshold
   * Optional threshold through filer parameter (in range [0.0, 1.0]) for LOWPASS, HIGHPASS & MEDIAN filters.
   * @param samplingFactor
   *   Optional samplig factor percent (in range [0-100], 100 meaning no subsampling, 50 meaning 2:1, etc.).
   * @param roi
   *   Optional ROI geometry. 
   * @param ipFilter
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipFilter defines output of filter operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipFilter, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipFilter.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void filter(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer ftype,
      oracle.spatial.geometry.JGeometry roi, String param, String threshold, double[] kernel,
      String samplingFactor, oracle.spatial.georaster.sql.SdoGeoRaster ipFilter, int parallelDegree)
      throws Exception {
    // The degree rule is the same as in the other filter overload, and it binds to slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the fsizes overload. Slot 2 carries a geometry and slot 6
    // carries samplingFactor instead of mterParams.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipFilter, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipFilter, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the fsizes overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (ftype != null) stmt.setInt(1, ftype);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (param != null) stmt.setString(3, param);
      else stmt.setNull(3, Types.VARCHAR);
      if (threshold != null) stmt.setString(4, threshold);
      else stmt.setNull(4, Types.VARCHAR);
      if (kernel != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, kernel));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // Unlike the int in dodge, this samplingFactor is bound exactly as given, with no
      // "samplingFactor=" prefix added, so the caller supplies the whole value.
      if (samplingFactor != null) stmt.setString(6, samplingFactor);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Filter operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for filter operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param ftype
   * Optional filter type. Can be one of the following: LOWPASS (the default) , HIGHPASS, MEDIAN, VOTING, 
   *   MIN, MAX, CUSTOM (the default). When specifying filter arguments, the filter type, filter size parameter, 
   *   and threshold are usually used together.
   * @param fsizes
   * optional filter size parameter.
   * @param param
   * Optional parameter string.
   * @param threshold
   * Optional threshold through filer parameter (in range [0.0, 1.0]) for LOWPASS, HIGHPASS & MEDIAN filters.
   * @param kernel
   * optional kernel for Convolution.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form 
   *   sampleSize=M samplePercent=N). A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param blobout
   * Receives at index 0 the Blob with the filtered raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void filter(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer ftype,
      BigDecimal[] fsizes, String param, String threshold, double[] kernel,
      String mterParams, Blob[] blobout, oracle.spatial.geometry.JGeometry[] inworldfile,
      double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The bind order follows the ? marks in the text: 1 ftype, 2 fsizes, 3 param, 4 threshold, 5
    // kernel, 6 mterParams, 7 the geometry after lb, 8 lb, 9 to 12 oWin(1) to oWin(4), and 13
    // status. The temporary LOB is created first, so lb exists before filter writes into it.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // This overload takes no parallel degree and no output raster. The result stays in a session
    // temporary LOB that the returned Blob refers to.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (ftype != null) stmt.setInt(1, ftype);
      else stmt.setNull(1, Types.INTEGER);
      if (fsizes != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, fsizes));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (param != null) stmt.setString(3, param);
      else stmt.setNull(3, Types.VARCHAR);
      if (threshold != null) stmt.setString(4, threshold);
      else stmt.setNull(4, Types.VARCHAR);
      if (kernel != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, kernel));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      // Slot 7 is registered only as an out SDO_GEOMETRY, and it later fills inworldfile[0].
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      // Slots 9 to 12 hold oWin(1) to oWin(4), so the collection's 1-based positions map to
      // outwindow[0] through outwindow[3].
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is at slot 13, the last ? in the block.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // blobout and inworldfile need at least one element each. A shorter array fails only after
      // the filter has already run.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // getLong turns an SQL NULL into 0, and any fraction is lost before the value is widened to
      // double.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Filter operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for filter operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param ftype
   * Optional filter type. Can be one of the following: LOWPASS (the default) , HIGHPASS, MEDIAN, VOTING, 
   *   MIN, MAX, CUSTOM (the default). When specifying filter arguments, the filter type, filter size parameter, 
   *   and threshold are usually used together.
   * @param param
   * Optional parameter string.
   * @param kernel
   * optional kernel for Convolution.
   * @param threshold
   * Optional threshold through filer parameter (in range [0.0, 1.0]) for LOWPASS, HIGHPASS & MEDIAN filters.
   * @param samplingFactor
   *   Optional samplig factor percent (in range [0-100], 100 meaning no subsampling, 50 meaning 2:1, etc.).
   * @param roi
   *   Optional ROI geometry. 
   * @param blobout
   * Receives at index 0 the Blob with the filtered raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void filter(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer ftype,
      oracle.spatial.geometry.JGeometry roi, String param, String threshold, double[] kernel,
      String samplingFactor, Blob[] blobout, oracle.spatial.geometry.JGeometry[] inworldfile,
      double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout is the same as in the fsizes Blob overload, with roi at slot 2 and samplingFactor
    // at slot 6; the outputs are at 7 to 12 and the status is at 13.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the fsizes Blob overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (ftype != null) stmt.setInt(1, ftype);
      else stmt.setNull(1, Types.INTEGER);
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (param != null) stmt.setString(3, param);
      else stmt.setNull(3, Types.VARCHAR);
      if (threshold != null) stmt.setString(4, threshold);
      else stmt.setNull(4, Types.VARCHAR);
      if (kernel != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, kernel));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // samplingFactor is bound verbatim, with no prefix added.
      if (samplingFactor != null) stmt.setString(6, samplingFactor);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // On failure the method throws before blobout, inworldfile or outwindow are written.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // The Blob refers to a session temporary LOB.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // outwindow needs at least four elements, and missing values read as 0.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Match operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for matching operation
   * (base image), typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param vector
   * Optional array of numbers.
   * @param useLutStd
   *   Optional switch to use (Yes) or not use (No) 
   *   pre-calculated LUT standard histograms table for generating the desired histogram.
   * @param histogram
   * Array of MDSYS.SDO_GEOR_HISTOGRAM objects holding minimum, maximum, average mean, average
   * standard deviation values, as well as a count frequency on per-band basis (histogram bins).
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void histogramMatch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd,
      oracle.spatial.georaster.GeorHistogram[] histogram, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // Above 1, the degree becomes "parallel=N" at slot 6; otherwise slot 6 is NULL.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is histogramMatch(gr,?,?,?,?,?,gr1,?). The slots are 1 averageMean, 2 vector,
    // 3 useLutStd, 4 histogram, 5 mterParams, 6 parallel and 7 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.histogramMatch(gr,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      // The histograms are converted by a new SdoGeorAggrPKG on the same connection. The null
      // branch names MDSYS.SDO_GEOR_HISTOGRAM_ARRAY, so the array from getHistoArray must be of
      // that same collection type for slot 4 to bind either way.
      if (histogram != null)
        stmt.setArray(4, new SdoGeorAggrPKG(m_connection).getHistoArray(histogram));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");
      if (mterParams != null) stmt.setString(5, mterParams);
      else stmt.setNull(5, Types.VARCHAR);
      if (sParallel != null) stmt.setString(6, sParallel);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 7.
      String status = stmt.getString(7);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Match operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for matching operation
   * (base image), typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param startBand
   * Optional Band to be processed.
   * @param histogram
   * Array of MDSYS.SDO_GEOR_HISTOGRAM objects holding minimum, maximum, average mean, average
   * standard deviation values, as well as a count frequency on per-band basis (histogram bins).
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param roi
   *   Optional ROI geometry.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void histogramMatch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand,
      oracle.spatial.georaster.GeorHistogram[] histogram, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree is handled the same way and binds to slot 6.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the vector overload; slot 2 carries a geometry and slot 3 a
    // band string.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.histogramMatch(gr,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector overload. A bare null for histogram is
    // also ambiguous against the ipRef overload, which takes a SdoGeoRaster in that position, so
    // callers must cast both.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      // The histogram array is built on the same connection as the geometry. With the typed NULL
      // branch, slot 4 is a histogram array either way.
      if (histogram != null)
        stmt.setArray(4, new SdoGeorAggrPKG(m_connection).getHistoArray(histogram));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");
      if (mterParams != null) stmt.setString(5, mterParams);
      else stmt.setNull(5, Types.VARCHAR);
      if (sParallel != null) stmt.setString(6, sParallel);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 7.
      String status = stmt.getString(7);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Match operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for matching operation
   * (base image), typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param ipRef
   * GeoRaster object to be inserted into an existing RDT row (typically a GeoRaster object
   * produced by a call to SDO_GEOR.ginit()), with histogram to mimic.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void histogramMatch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, oracle.spatial.georaster.sql.SdoGeoRaster ipRef,
      String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The parallel option goes to slot 5 in both overloads that take ipRef.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // Validation runs in this order: ip into gr, ipRef into gr2, then ipOut into gr1. As in
    // dodge, the output is validated last, so the update writes into its row.
    // ipRef appears in the text, so the slots are 1 averageMean, 2 vector, 3 useLutStd, 4
    // mterParams, 5 parallel and 6 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + "  gr2 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipRef, "gr2", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true)
        + sConstant + "   sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for ipRef is ambiguous against the overload that takes GeorHistogram[] in that
    // position, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 6.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Histogram Match operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for matching operation
   * (base image), typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if this is NULL, the input average mean is used.
   * @param ipRef
   * GeoRaster object to be inserted into an existing RDT row (typically a GeoRaster object
   * produced by a call to SDO_GEOR.ginit()), with histogram to mimic.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param roi
   *   Optional ROI geometry.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void histogramMatch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand,
      oracle.spatial.georaster.sql.SdoGeoRaster ipRef, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree goes to slot 5.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The validation order and call text are the same as in the vector ipRef overload. Only
    // slots 2 and 3 change type.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + "  gr2 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipRef, "gr2", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true)
        + sConstant + "   sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi or ipRef is ambiguous against the neighbouring histogramMatch
    // overloads, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 6.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and stores it in the specified result
   * GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param vector
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * @param stdTol
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, double[] stdTol, double[] region,
      String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // Above 1, the degree becomes "parallel=N" at slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is normalize(gr,?,?,?,?,?,?,gr1,?). The slots are 1 averageMean, 2 vector, 3
    // useLutStd, 4 stdTol, 5 region, 6 mterParams, 7 parallel and 8 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      // A null stdTol sends NULL. An empty array sends an empty collection instead, which is not
      // the same thing.
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // region is sent flat, four numbers per region in the order described above. Two regions
      // make eight numbers, for example {0,0,256,256, 0,256,256,256}. The length is not checked to
      // be a multiple of four.
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and stores it in the specified result
   * GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param roi
   * Optional ROI geometry.
   * @param startBand
   * Optional Band to be processed.
   * @param stdTol
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[] stdTol,
      double[] region, String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipOut,
      int parallelDegree)
      throws Exception {
    // The degree goes to slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the vector overload, with a geometry at slot 2 and a band
    // string at slot 3.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // region is flat, with four numbers per region, and its length is not checked here.
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param vector
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * @param stdTol
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, double[] stdTol, double[] region,
      String mterParams, Blob[] blobout, oracle.spatial.geometry.JGeometry[] inworldfile,
      double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout is 1 averageMean, 2 vector, 3 useLutStd, 4 stdTol, 5 region, 6 mterParams, 7 the
    // geometry after lb, 8 lb, 9 to 12 oWin(1) to oWin(4), and 13 status. The temporary LOB is
    // created before the call writes into it.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // There is no output raster or parallel degree here. The returned Blob refers to a session
    // temporary LOB.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // region is flat, four numbers per region: one region is four numbers, three regions are
      // twelve.
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      // Slot 7 is registered only as an out SDO_GEOMETRY, and it fills inworldfile[0].
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // A failure status throws before any output array is written.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // blobout and inworldfile need at least one element each.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // oWin(1) goes to outwindow[0]. A NULL reads as 0, and a fraction is dropped through
      // getLong.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and returns it as a Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param startBand
   *   Optional Band to be processed.
   * @param stdTol
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster. If not specified, the STDDEV_TOLERANCE value (from the input raster metadata)
   * is used.
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param roi
   *   Optional ROI geometry.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[] stdTol,
      double[] region, String mterParams, Blob[] blobout,
      oracle.spatial.geometry.JGeometry[] inworldfile, double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout matches the vector Blob overload, with roi at slot 2 and startBand at slot 3.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector Blob overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 13.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // The Blob refers to a temporary LOB that lives with the session.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // outwindow needs four elements when it is given.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and stores it on the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param ipRef
   * A GeoRaster object to be inserted into an existing RDT row, with averageMean and stdDev,
   * which will be used as to-be imitated mean value and standard deviation for the output image.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, oracle.spatial.georaster.sql.SdoGeoRaster ipRef,
      String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree goes to slot 5.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // Validation order is ip, ipRef, then ipOut. In the text ipRef is gr2 and the output is
    // gr1. The slots are 1 averageMean, 2 vector, 3 useLutStd, 4 mterParams, 5 parallel and 6
    // status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + "  gr2 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipRef, "gr2", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true)
        + sConstant + "   sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for the third argument is ambiguous against the roi ipRef overload, so callers
    // must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 6.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Normalize operation and stores it on the specified result
   * GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for normalize operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param startBand
   * Optional Band to be processed.
   * @param ipRef
   * A GeoRaster object to be inserted into an existing RDT row, with averageMean and stdDev,
   * which will be used as to-be imitated mean value and standard deviation for the output image.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param roi
   *   Optional ROI geometry.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void normalize(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand,
      oracle.spatial.georaster.sql.SdoGeoRaster ipRef, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree goes to slot 5.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text and validation order are the same as in the vector ipRef overload.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + "  gr2 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipRef, "gr2", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true)
        + sConstant + "   sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (mterParams != null) stmt.setString(4, mterParams);
      else stmt.setNull(4, Types.VARCHAR);
      if (sParallel != null) stmt.setString(5, sParallel);
      else stmt.setNull(5, Types.VARCHAR);
      stmt.registerOutParameter(6, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 6.
      String status = stmt.getString(6);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Piecewise Linear Stretch operation and stores it in the
   * specified result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param numBins
   *   Optional number of bins must be greater than 1 (2 or more).
   * @param vector
   * Optional array of numbers.
   * @param useLutStd
   *   Optional switch to use (Yes) or not use (No) 
   *   pre-calculated LUT standard histograms table for generating the desired histogram.
   * @param vectorIn
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * stddeviation and vector of count of items per bin for the input window of the image; no rescaling of
   * the input is allowed. MIN[n], MAX[n], MEAN[n], STDDEV[n] should be provided as double numbers for each
   * requested band in the output, as an input of the operation, one band per array; each element of the
   * array serves as an explicit histogram for the band. NUM_BINS should be smaller or equal to the number
   * of bins in the histogram of each of the original arrays for the input; but if lower, the system
   * will decrease NUM_BINS for the output.
   * @param vectorOut
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * standard deviation and vector of counts in each bin for the output window of image; no rescaling of
   * the output is allowed. MIN[n], MAX[n], MEAN[n], STDDEV[n] should be provided as double numbers for each
   * needed band in the output. One band per array; each element of the array represent an explicit
   * histogram for the band.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void piecewiseStretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer numBins,
      BigDecimal[] vector, String useLutStd,
      double[][] vectorIn, double[][] vectorOut, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // Above 1, the degree becomes "parallel=N" at slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is piecewiseStretch(gr,?,?,?,?,?,?,gr1,?). The slots are 1 numBins, 2 vector,
    // 3 useLutStd, 4 vectorIn, 5 vectorOut, 6 mterParams, 7 parallel and 8 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // numBins is not checked to be 2 or more here; null sends a NULL INTEGER.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (numBins != null) stmt.setInt(1, numBins);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      // vectorIn goes as MDSYS.SDO_NUMBER_ARRAYSET. Each inner double[] becomes one number array
      // of the set, one per band, so two inner arrays give a set of two. The contents of the inner
      // arrays are not checked here.
      if (vectorIn != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorIn));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      // vectorOut uses the same set type and the same null rule.
      if (vectorOut != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorOut));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Piecewise Linear Stretch operation and stores it in the
   * specified result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param startBand
   * Optional Band to be processed.
   * @param roi
   *   Optional ROI geometry.
   * @param vectorIn
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * stddeviation and vector of count of items per bin for the input window of the image; no rescaling of
   * the input is allowed. MIN[n], MAX[n], MEAN[n], STDDEV[n] should be provided as double numbers for each
   * requested band in the output, as an input of the operation, one band per array; each element of the
   * array serves as an explicit histogram for the band. NUM_BINS should be smaller or equal to the number
   * of bins in the histogram of each of the original arrays for the input; but if lower, the system
   * will decrease NUM_BINS for the output.
   * @param vectorOut
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * standard deviation and vector of counts in each bin for the output window of image; no rescaling of
   * the output is allowed. MIN[n], MAX[n], MEAN[n], STDDEV[n] should be provided as double numbers for each
   * needed band in the output. One band per array; each element of the array represent an explicit
   * histogram for the band.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void piecewiseStretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer numBins,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[][] vectorIn,
      double[][] vectorOut, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree goes to slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the vector overload. Slot 2 is the geometry and slot 3 the
    // band string, while numBins stays at slot 1.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (numBins != null) stmt.setInt(1, numBins);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (vectorIn != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorIn));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (vectorOut != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorOut));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Piecewise Linear Stretch operation and returns it as Blob
   * object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param numBins
   * Optional number of bins must be greater than 1 (2 or more).
   * @param vector
   * Optional array of numbers.
   * @param useLutStd
   *   Optional switch to use (Yes) or not use (No) 
   *   pre-calculated LUT standard histograms table for generating the desired histogram.
   * @param vectorIn
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * stddeviation and vector of counts in each bin for the input window of the image; no rescaling of the
   * input is allowed. MIN[n], MAX[n], MEAN[n] and STDDEV[n] should be provided as double numbers for each
   * needed band in the output. One band per array; each element represents an explicit histogram for the
   * band required number. NUM_BINS should be smaller or equal to the number of bins in the histogram of
   * each of the original arrays for the input; but if it is lower the system should decrease NUM_BINS for
   * the output.
   * @param vectorOut
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * standard deviation and vector of counts in each bin for the output window of image; no rescaling of
   * the output is allowed. MIN[n], MAX[n], MEAN[n] and STDDEV[n] should be provided as double numbers for
   * each requested band in the output, as an input of the operation, one band per array; each element of
   * the array serves as an explicit histogram for the band.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").<br>
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void piecewiseStretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer numBins,
      BigDecimal[] vector, String useLutStd, double[][] vectorIn,
      double[][] vectorOut, String mterParams, Blob[] blobout,
      oracle.spatial.geometry.JGeometry[] inworldfile, double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The slots are 1 numBins, 2 vector, 3 useLutStd, 4 vectorIn, 5 vectorOut, 6 mterParams, 7 the
    // geometry after lb, 8 lb, 9 to 12 oWin(1) to oWin(4), and 13 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // There is no output raster or degree here. The result is the session temporary LOB created at
    // the start of the block.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (numBins != null) stmt.setInt(1, numBins);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      // Each inner array becomes one element of the set, one per band.
      if (vectorIn != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorIn));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (vectorOut != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorOut));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // On failure the method throws before any output array is written.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // blobout and inworldfile each need at least one element.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // oWin(1) to oWin(4) go to outwindow[0] to outwindow[3]; a NULL reads as 0.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Piecewise Linear Stretch operation and returns it as Blob
   * object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param startBand
   * Optional Band to be processed.
   * @param roi
   * Optional ROI geometry. 
   * @param vectorIn
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * stddeviation and vector of counts in each bin for the input window of the image; no rescaling of the
   * input is allowed. MIN[n], MAX[n], MEAN[n] and STDDEV[n] should be provided as double numbers for each
   * needed band in the output. One band per array; each element represents an explicit histogram for the
   * band required number. NUM_BINS should be smaller or equal to the number of bins in the histogram of
   * each of the original arrays for the input; but if it is lower the system should decrease NUM_BINS for
   * the output.
   * @param vectorOut
   * Set of arrays of numbers, each containing: min value, max value, mean value,
   * standard deviation and vector of counts in each bin for the output window of image; no rescaling of
   * the output is allowed. MIN[n], MAX[n], MEAN[n] and STDDEV[n] should be provided as double numbers for
   * each requested band in the output, as an input of the operation, one band per array; each element of
   * the array serves as an explicit histogram for the band.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   *   A typical value is: 'sampleSize=15 samplePercent=70'.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void piecewiseStretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer numBins,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[][] vectorIn,
      double[][] vectorOut, String mterParams, Blob[] blobout,
      oracle.spatial.geometry.JGeometry[] inworldfile, double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout matches the vector Blob overload, with roi at slot 2 and startBand at slot 3.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector Blob overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (numBins != null) stmt.setInt(1, numBins);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (vectorIn != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorIn));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (vectorOut != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAYSET",
            m_connection), m_connection, vectorOut));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 13.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // outwindow needs four elements when it is given.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Linear Stretch operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param vector
   * Optional numbers of bands, to be used as a region of interest for channels to be processed.
   * Can be specified as input parameter to designate the bands to be operated on.
   * @param stdTol
   * Optional Array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void stretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, double[] stdTol, double[] region,
      String mterParams, oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // Above 1, the degree becomes "parallel=N" at slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is stretch(gr,?,?,?,?,?,?,gr1,?). The slots are 1 averageMean, 2 vector, 3
    // useLutStd, 4 stdTol, 5 region, 6 mterParams, 7 parallel and 8 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // region is flat, four numbers per region, and its length is not checked here.
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Linear Stretch operation and stores it in the specified
   * result GeoRaster RDT cell.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param startBand
   * Optional Band to be processed.
   * @param stdTol
   * Optional array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param outBitDepth
   * Optional array of numbers, one per band, for output bit depth of the stretched image.
   * Can be used as a dictionary for matching input bands to bit depth for the output.
   * The operation will skip reading of the bands that are missing in the cursor
   * list with bit depth values.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   * @param ipOut
   *   GeoRaster object to be inserted into an existing RDT row (indicated by rdtTable and rdtColumn fields 
   *   of the dumpRef column).<br>
   *   ipOut defines output of the operation; if the input ip has same spatial, cellEncoding and 
   *   spatialExtent properties as ipOut, then the operation operates in place; otherwise operation 
   *   creates a new origin and writes the result raster to ipOut.
   * @param parallelDegree
   *   Non-negative integer indicating the requested degree of parallelism; must be less or equal to 
   *   geometryPublic.CPUS_NUM field of DBA_SDO_GEOR_SYS_PARAMS view.
   *   This parameter may need to be set regardless of the parallelDegree field of the table,
   *   since it takes precedence over the table setting.
   */
  public void stretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[] stdTol,
      double[] outBitDepth, String mterParams,
      oracle.spatial.georaster.sql.SdoGeoRaster ipOut, int parallelDegree)
      throws Exception {
    // The degree goes to slot 7.
    String sParallel = null;
    if (parallelDegree > 1) {
      sParallel = "parallel=" + parallelDegree;
    }

    // prepare statement
    String sConstant = "";
    // The call text is the same as in the vector overload. outBitDepth takes slot 5, where the
    // vector overload sends region, and both are sent as MDSYS.SDO_NUMBER_ARRAY.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  gr1 sdo_georaster;\n"
        + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false)
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ipOut, "gr1", false, true) + sConstant
        + "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,gr1,?);\n"
        + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, ipOut, "gr1")
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt
          .setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // outBitDepth is not compared with the band count here. Null and an empty array are sent
      // differently: NULL versus an empty collection.
      if (outBitDepth != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, outBitDepth));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      if (sParallel != null) stmt.setString(7, sParallel);
      else stmt.setNull(7, Types.VARCHAR);
      stmt.registerOutParameter(8, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 8.
      String status = stmt.getString(8);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Linear Stretch operation and returns it as Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   * Desired average mean value for the output image; if not specified, the input average mean is used.
   * @param vector
   * Optional numbers of bands, to be used as a region of interest for channels to be processed.
   * Can be specified as input parameter to designate the bands to be operated on.
   * @param stdTol
   * Optional Array of numbers, one per band of the normalized region, should have the same dimensionality
   * as the input raster.
   * If not specified, the STDDEV_TOLERANCE value (from the input raster metadata) is used.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   * @param region
   * Optional region (an array of number, containing 4 x n values representing offsetX, offsetY,
   * rasterBlockRow and rasterBlockColumn for each region), can be specified to normalize a set of regions
   * passed as an argument. If many regions are passed to the procedure, then the input cursor should be
   * used. The meter-ring parameters (sampleSize and samplePercent) are redundant and therefore ignored in
   * this case.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void stretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      BigDecimal[] vector, String useLutStd, double[] stdTol, double[] region,
      String mterParams, Blob[] blobout, oracle.spatial.geometry.JGeometry[] inworldfile,
      double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The slots are 1 averageMean, 2 vector, 3 useLutStd, 4 stdTol, 5 region, 6 mterParams, 7 the
    // geometry after lb, 8 lb, 9 to 12 oWin(1) to oWin(4), and 13 status.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // There is no output raster or degree here. The returned Blob refers to a session temporary
    // LOB.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      if (vector != null)
        stmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, vector));
      else stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (useLutStd != null) stmt.setString(3, useLutStd);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (region != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, region));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // A failure status throws before any output array is written.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      // blobout and inworldfile each need at least one element.
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // A NULL reads as 0, and outwindow needs four elements when it is given.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }

  /**
   * Produces a GeoRaster resulting from the Linear Stretch operation and returns it as Blob object.
   * @param ip
   * GeoRaster object to be inserted into an existing RDT row, as an input for linear stretch operation,
   * typically is produced by a call to SDO_GEOR.ginit().
   * @param averageMean
   *   Optional desired average mean value for the output image; if it is NULL, the input average mean
   *   is to be used.
   * @param startBand
   *   Optional Band to be processed.
   * @param stdTol
   *   Optional vector of number, one per band of the normalized region, should have the same size as
   *   the input raster.<br>
   *   If it is not specified then STDDEV_TOLERANCE value is used (from the input raster metadata).
   * @param outBitDepth
   *   Optional vector of number, one per band, for output bit depth of the stretched image.<br>
   *   Can be used as a dictionary for matching input bands to bit depth for the output.<br>
   *   Operation will skip reading of bands that are missing in the cursor list with the bit depths values.
   * @param mterParams
   *   Optional meter-ring parameters used for sampling (in the form "sampleSize=M samplePercent=N").
   * @param roi
   *   Optional ROI geometry.
   * @param blobout
   * Receives at index 0 the Blob with the resulting raster content.
   * @param inworldfile
   * Receives at index 0 the geometry returned by the operation.
   * @param outwindow
   * Optional output window, returned as an array of offsetx, offsety, rows, columns;
   * represents region within input where the output window is revealed.
   */
  public void stretch(oracle.spatial.georaster.sql.SdoGeoRaster ip, Integer averageMean,
      oracle.spatial.geometry.JGeometry roi, String startBand, double[] stdTol,
      double[] outBitDepth, String mterParams, Blob[] blobout,
      oracle.spatial.geometry.JGeometry[] inworldfile, double[] outwindow)
      throws Exception {
    // prepare statement
    String sConstant = "";
    // The layout matches the vector Blob overload, with roi at slot 2, startBand at slot 3 and
    // outBitDepth at slot 5.
    String sqlStr = "declare\n" + "  gr sdo_georaster;\n" + "  lb  blob;\n"
        + "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n"
        + "dbms_lob.createtemporary(lb, true);\n"
        + SdoGeorAggrPKG.getValidateStmtStr(m_connection, ip, "gr", false, false) + sConstant
        + "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,lb,?,owin);\n" + "   ?:=lb;\n"
        + "   ?:=oWin(1);\n" + "   ?:=oWin(2);\n" + "   ?:=oWin(3);\n" + "   ?:=oWin(4);\n"
        + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    // A bare null for roi is ambiguous against the vector Blob overload, so callers must cast it.
    try (CallableStatement stmt = m_connection.prepareCall(sqlStr)) {
      // Set input parameters here
      if (averageMean != null) stmt.setInt(1, averageMean);
      else stmt.setNull(1, Types.INTEGER);
      // A missing roi binds a NULL typed MDSYS.SDO_GEOMETRY.
      if (roi != null) stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
      else stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (startBand != null) stmt.setString(3, startBand);
      else stmt.setNull(3, Types.VARCHAR);
      if (stdTol != null)
        stmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, stdTol));
      else stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (outBitDepth != null)
        stmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
            m_connection), m_connection, outBitDepth));
      else stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (mterParams != null) stmt.setString(6, mterParams);
      else stmt.setNull(6, Types.VARCHAR);
      stmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      stmt.registerOutParameter(8, Types.BLOB);
      stmt.registerOutParameter(9, Types.NUMERIC);
      stmt.registerOutParameter(10, Types.NUMERIC);
      stmt.registerOutParameter(11, Types.NUMERIC);
      stmt.registerOutParameter(12, Types.NUMERIC);
      stmt.registerOutParameter(13, Types.VARCHAR);
      // Execute statement
      stmt.execute();
      // The status is read from slot 13.
      String status = stmt.getString(13);
      if (status != null && !status.equals("null")) {
        stmt.close();
        throw new Exception(status);
      }
      blobout[0] = stmt.getBlob(8);
      inworldfile[0] = oracle.spatial.geometry.JGeometry.loadJS(JGeoRaster.
          getOracleSTRUCTJS(stmt.getObject(7)));
      // oWin(1) lands in outwindow[0]. Values pass through getLong, so a NULL reads as 0.
      if (outwindow != null) {
        outwindow[0] = stmt.getLong(9);
        outwindow[1] = stmt.getLong(10);
        outwindow[2] = stmt.getLong(11);
        outwindow[3] = stmt.getLong(12);
      }
      stmt.close();
    }
  }
}

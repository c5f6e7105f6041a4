/*
 * Builds a virtual mosaic over a set of GeoRaster objects held in the database and serves pixel
 * subsets of it as byte arrays. The constructors record either table/column/condition arrays or a
 * ready SQL query. initializeVM then runs one anonymous PL/SQL block that returns the first
 * raster, the mosaic extent, its resolution range and unit conversion factors, and rewrites the
 * first raster's metadata into a single-block mosaic with its resolution, dimensions, pyramid
 * level and world file. getMosaicSubset turns a pixel window at a pyramid level into a ground
 * rectangle through that metadata, passes it to the SdoGeorAggrPKG wrapper and reads back the
 * returned BLOB. The reference and elevation setters only choose which getMosaicSubset overload is
 * called, so they must be set before the subset request.
 */
package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorAggrPKG;
import oracle.spatial.georaster.util.MosaicParameters;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * Holds the source description, the connection and the derived mosaic metadata; every public
 * reader of extent, resolution or SRID assumes a constructor has finished initializeVM without
 * throwing.
 */
public class JGeoRasterVM
{
  /**
   * Size in bytes of each read from the subset BLOB stream in getMosaicSubset.
   */
  public final static int CHUNKSIZE = 4096;
  /**
   * Parallel to columns and conditions: entry i names the table whose column i holds the rasters,
   * optionally filtered by conditions[i].
   */
  private String[]        tables             = null;
  private String[]        columns            = null;
  /**
   * Query selecting the raster column, either given by the caller or produced by buildQuery; the
   * PL/SQL block runs it, and so do the query-based getMosaicSubset overloads.
   */
  private String          sqlQuery           = null;
  /**
   * After initializeVM the order is minimum X, minimum Y, maximum X, maximum Y resolution, taken
   * from the lower and upper bounds of the two ranges returned by getMosaicResolutions.
   */
  private double[]        resolutionRange    = new double[4];
  /**
   * Mosaic bounds as the first four ordinates of the extent geometry; calcExtent and
   * getMosaicSubset use index 0 as the left edge and index 3 as the top edge.
   */
  private double[]        extent             = null;
  private Connection      connection         = null;
  private MosaicParameters mosaicParam        = null;
  /**
   * First raster returned by the query; its metadata object becomes the mosaic metadata.
   */
  private JGeoRaster     firstGeoRaster      = null;
  /**
   * Mosaic metadata; initializeVM rewrites its resolution, dimensions, pyramid settings and world
   * file.
   */
  private JGeoRasterMeta metadata            = null;
  private String[]        conditions         = null;
  /**
   * Geometry returned by the last getMosaicSubset call that reported bounds.
   */
  private JGeometry      outputArea          = null;
  /**
   * SRID unit name as normalized by the PL/SQL block, so any unit beginning with DEGREE is stored
   * as degree.
   */
  private String          unitName           = null;
  private SdoGeorAggrPKG aggrPkg            = null;
  /**
   * A non-null value here or in any of the reference fields below makes getMosaicSubset call the
   * long overload of the aggregate package.
   */
  private String         elevationParam      = null;
  private SdoGeoRaster   referenceImage      = null;
  private double[]        referenceValue1    = null;
  private double[]        referenceValue2    = null;
  private GeorHistogram[] referenceHistograms = null;

  /**
   * Subtracted before rounding up in calcDimensions, so a quotient that should be a whole number
   * but carries a tiny rounding excess is not counted as one more pixel.
   */
  private static final double EPSILON = 1.0E-11;

  /**
   * When conditions are given, the query is built here, so the PL/SQL block takes the cursor path.
   * With conditions null and tables set, initializeVM builds the query itself and the table/column
   * list path is taken. A sizeScale with two entries is the wanted X and Y pixel size in unit.
   */
  public JGeoRasterVM(Connection conn, String[] tbls,
                             String[] cols, String[] conds,
                             String srid, MosaicParameters mosaicParam,
                             double[] sizeScale, String unit)
    throws GeoRasterException
  {
    // Test for null parameters
    if (conn == null)
      throw new GeoRasterException("JGeoRasterVM() null connection parameter");

    // Initialize class data
    connection = conn;

    tables     = tbls;
    columns    = cols;
    conditions = conds;

    this.mosaicParam = mosaicParam;
    if (conditions != null)
      sqlQuery = buildQuery(tables, columns, conditions);

    // Initialize the mosaic geometry
    initializeVM(srid, sizeScale, unit);
  }

  /**
   * Leaves sizeScale and unit null, so the mosaic takes the minimum resolution reported by
   * getMosaicResolutions.
   */
  public JGeoRasterVM(Connection conn, String[] tbls,
                         String[] cols, String[] conds,
                         String srid, MosaicParameters mosaicParam)
    throws GeoRasterException
  {
    this(conn, tbls, cols, conds, srid, mosaicParam, null, null);
  }

  /**
   * Query-based form: tables stays null, so both initializeVM and getMosaicSubset use the cursor
   * overloads driven by sqlquery.
   */
  public JGeoRasterVM(Connection conn, String sqlquery,
                             String srid, MosaicParameters mosaicParam,
                             double[] sizeScale, String unit)
    throws GeoRasterException
  {
    // Test for null parameters
    if (conn == null)
      throw new GeoRasterException("JGeoRasterVM() null connection parameter");

    // Initialize class data
    connection = conn;

    tables      = null;
    columns     = null;
    conditions  = null;
    this.mosaicParam = mosaicParam;
    sqlQuery    = sqlquery;

    // Initialize the mosaic geometry
    initializeVM(srid, sizeScale, unit);
  }

  /**
   * Same as the query-based form with sizeScale and unit left null.
   */
  public JGeoRasterVM(Connection conn, String sqlquery,
                             String srid, MosaicParameters mosaicParam)
    throws GeoRasterException
  {
    // Initialize class data
    connection = conn;

    tables      = null;
    columns     = null;
    conditions  = null;
    this.mosaicParam = mosaicParam;
    sqlQuery    = sqlquery;

    // Initialize the mosaic geometry
    initializeVM(srid, null, null);
  }

  /**
   * Runs the PL/SQL block, then derives the mosaic metadata from its results. It must run after
   * connection, the source fields and mosaicParam are set, as the constructors and refresh do. Any
   * failure inside the block is rethrown as GeoRasterException carrying the driver's message.
   */
  private void initializeVM(String str_srid, double[] sizeScale, String unit)
    throws GeoRasterException
  {
    // A new package wrapper is bound to the current connection on every call, including calls from
    // refresh.
    aggrPkg = new SdoGeorAggrPKG(connection);

    // Locals filled from the out parameters; they replace the fields only after the call succeeds,
    // so a failing call leaves the fields unchanged.
    double[]          extent      = {0., 0., 0., 0.};
    double[]          resolutions = {0., 0., 0., 0.};
    double[]          cnvf        = {0., 0., 0., 0.};

    // 999999 means: take the SRID of the first GeoRaster
    int srid = 999999;
    // A non-numeric SRID string throws NumberFormatException here, before the try block, so it
    // reaches the caller unwrapped.
    if (str_srid != null && str_srid.length() > 0)
      srid = Integer.valueOf(str_srid).intValue();

    try
      {
        // Intialize mosaic geometry parameters
        int               i   = 1;
        int               j   = 0;

        // Fetch the 1st GeoRaster to get metadata
        if (sqlQuery == null)
          sqlQuery = buildQuery(tables, columns, conditions);

        // Wrapping the query with rownum = 1 limits the block's first fetch to one row, the first
        // GeoRaster.
        String query =
          String.format("select * from (%s) where rownum = 1", sqlQuery);

        // Prepare call
        CallableStatement cs;
        // Table and column lists without conditions use the overloads of getMosaicExtent and
        // getMosaicResolutions that take the name lists; every other case opens a cursor over the
        // query, once for each call that needs one.
        if (tables != null && columns != null && conditions == null)
          {
            // First get GeoRaster and SRID
            String table_list = getTableNames();
            String column_list = getColumnNames();

            // In the block, cnvf is the resolution in the SRID unit divided by that in the
            // caller's unit. For example, 30 metres against 0.03 kilometres gives 1000, which
            // later turns a requested 0.05 into 50 in SRID units.
            cs = connection.prepareCall(
                  "DECLARE\n" +
                  "  geor    sdo_georaster    := null;\n"+
                  "  geom    sdo_geometry     := null;\n"+
                  "  cur     sys_refcursor    := null;\n"+
                  "  ids     sdo_number_array := sdo_number_array(0,0,0);\n"+
                  "  res     sdo_range_array  := null;\n"+
                  "  res2    sdo_range_array  := null;\n"+
                  "  unit    varchar2(64)     := '';\n"+
                  "  unit2   varchar2(64)     := ?;\n"+
                  "  srid    number           := ?;\n"+
                  "  query   varchar2(2048)   := ?;\n"+
                  "  tablist varchar2(2048)   := ?;\n"+
                  "  collist varchar2(2048)   := ?;\n"+
                  "  cnvf    sdo_number_array := sdo_number_array(1.0,1.0);\n"+
                  "BEGIN\n"+
                  "-- ** fetch first GeoRaster **\n"+
                  "  OPEN cur FOR query;\n"+
                  "  FETCH cur INTO geor;\n"+
                  "  CLOSE cur;\n"+
                  "-- ** user did not enter srid use the one from the first Ge"+
                  "oRaster **\n"+
                  "  IF srid = 999999 THEN\n"+
                  "    srid := sdo_geor.getModelSRID(geor);\n"+
                  "  END IF;\n"+
                  "-- ** get the mosaic extents on the SRID **\n"+
                  "  geom := sdo_geor_aggr.getMosaicExtent(tablist, collist, sr"+
                  "id);\n"+
                  "-- ** get SRID unit **\n"+
                  "  sdo_cs.determine_srid_units(TO_CHAR(srid), ids(1), ids(2"+
                  "), ids(3));\n"+
                  "  select short_name into unit from sdo_units_of_measure wh"+
                  "ere uom_id = ids(1);\n"+
                  "  IF UPPER(SUBSTR(unit, 1, 6)) = 'DEGREE' then\n"+
                  "    unit := 'degree';\n"+
                  "  END IF;\n"+
                  "-- ** get mosaic resolution **\n"+
                  "  res := sdo_geor_aggr.getMosaicResolutions(tablist, collist"+
                  ", 'unit=' || unit);\n"+
                  "-- ** convert resolutions if needed **\n"+
                  "  IF unit2 <> 'NULL' AND unit2 <> unit THEN\n"+
                  "    res2 := sdo_geor_aggr.getMosaicResolutions(tablist, colli"+
                  "st, 'unit='||unit2);\n"+
                  "    cnvf(1) := res(1).lb / res2(1).lb;\n"+
                  "    cnvf(2) := res(2).lb / res2(2).lb;\n"+
                  "  END IF;\n"+
                  "-- ** return values **\n"+
                  "  ? := srid;\n"+
                  "  ? := geor;\n"+
                  "  ? := unit;\n"+
                  "  ? := geom.sdo_ordinates(1);\n"+
                  "  ? := geom.sdo_ordinates(2);\n"+
                  "  ? := geom.sdo_ordinates(3);\n"+
                  "  ? := geom.sdo_ordinates(4);\n"+
                  "  ? := res(1).lb;\n"+
                  "  ? := res(2).lb;\n"+
                  "  ? := res(1).ub;\n"+
                  "  ? := res(2).ub;\n"+
                  "  ? := cnvf(1);\n"+
                  "  ? := cnvf(2);\n"+
                  "END;");
            // A null unit is bound as SQL NULL; in PL/SQL a comparison with NULL is not true, so
            // the conversion branch is skipped and both factors stay 1.0.
            if (unit == null)
              cs.setNull(i++, java.sql.Types.VARCHAR);
            else
              cs.setString(i++, unit);
            // Binds follow the DECLARE order: unit2, srid, query, tablist, collist, so the out
            // parameters start at index 6.
            cs.setInt(i++, srid);
            cs.setString(i++, query);
            cs.setString(i++, table_list);
            cs.setString(i++, column_list);
          }
        else
          {
            // Unlike query, subQuery keeps all rows, so the extent and resolutions cover every
            // selected raster.
            String subQuery =
              String.format("select * from (%s)", sqlQuery);
            cs = connection.prepareCall(
                  "DECLARE\n" +
                  "  geor    sdo_georaster    := null;\n"+
                  "  geom    sdo_geometry     := null;\n"+
                  "  cur     sys_refcursor    := null;\n"+
                  "  ids     sdo_number_array := sdo_number_array(0,0,0);\n"+
                  "  res     sdo_range_array  := null;\n"+
                  "  res2    sdo_range_array  := null;\n"+
                  "  unit    varchar2(64)     := '';\n"+
                  "  unit2   varchar2(64)     := ?;\n"+
                  "  srid    number           := ?;\n"+
                  "  query1  varchar2(2048)   := ?;\n"+
                  "  query2  varchar2(2048)   := ?;\n"+
                  "  cnvf    sdo_number_array := sdo_number_array(1.0,1.0);\n"+
                  "BEGIN\n"+
                  "-- ** fetch first GeoRaster **\n"+
                  "  OPEN cur FOR query1;\n"+
                  "  FETCH cur INTO geor;\n"+
                  "  CLOSE cur;\n"+
                  "-- ** user did not enter srid use the one from the first Ge"+
                  "oRaster **\n"+
                  "  IF srid = 999999 THEN\n"+
                  "    srid := sdo_geor.getModelSRID(geor);\n"+
                  "  END IF;\n"+
                  "-- ** get the mosaic extents on the SRID **\n"+
                  "  OPEN cur FOR query2;\n"+
                  "  geom := sdo_geor_aggr.getMosaicExtent(cur, srid);\n"+
                  "  CLOSE cur;\n"+
                  "-- ** get SRID unit **\n"+
                  "  sdo_cs.determine_srid_units(TO_CHAR(srid), ids(1), ids(2"+
                  "), ids(3));\n"+
                  "  select short_name into unit from sdo_units_of_measure wh"+
                  "ere uom_id = ids(1);\n"+
                  "  IF UPPER(SUBSTR(unit, 1, 6)) = 'DEGREE' then\n"+
                  "    unit := 'degree';\n"+
                  "  END IF;\n"+
                  "-- ** get mosaic resolution **\n"+
                  "  OPEN cur FOR query2;\n"+
                  "  res := sdo_geor_aggr.getMosaicResolutions(cur, 'unit=' ||"+
                  " unit);\n"+
                  "  CLOSE cur;\n"+
                  "-- ** convert resolutions if needed **\n"+
                  "  IF unit2 <> 'NULL' AND unit2 <> unit THEN\n"+
                  "    OPEN cur FOR query2;\n"+
                  "    res2 := sdo_geor_aggr.getMosaicResolutions(cur, 'unit='"+
                  "||unit2);\n"+
                  "    CLOSE cur;\n"+
                  "    cnvf(1) := res(1).lb / res2(1).lb;\n"+
                  "    cnvf(2) := res(2).lb / res2(2).lb;\n"+
                  "  END IF;\n"+
                  "-- ** return values **\n"+
                  "  ? := srid;\n"+
                  "  ? := geor;\n"+
                  "  ? := unit;\n"+
                  "  ? := geom.sdo_ordinates(1);\n"+
                  "  ? := geom.sdo_ordinates(2);\n"+
                  "  ? := geom.sdo_ordinates(3);\n"+
                  "  ? := geom.sdo_ordinates(4);\n"+
                  "  ? := res(1).lb;\n"+
                  "  ? := res(2).lb;\n"+
                  "  ? := res(1).ub;\n"+
                  "  ? := res(2).ub;\n"+
                  "  ? := cnvf(1);\n"+
                  "  ? := cnvf(2);\n"+
                  "END;");
            if (unit == null)
              cs.setNull(i++, java.sql.Types.VARCHAR);
            else
              cs.setString(i++, unit);
            // Only four inputs on this path, so the out parameters start at index 5.
            cs.setInt(i++, srid);
            cs.setString(i++, query);
            cs.setString(i++, subQuery);
          }

        // j records the first out index, which differs between the two branches, so the reads
        // below use the same positions as the registrations.
        j = i;
        // Thirteen out parameters, registered in the order of the assignments at the end of the
        // block: SRID, raster, unit, four extent ordinates, four resolution bounds and two
        // conversion factors.
        cs.registerOutParameter(i++, java.sql.Types.INTEGER);
        cs.registerOutParameter(i++, java.sql.Types.STRUCT, "MDSYS.SDO_GEORAS"+
                                                            "TER");
        cs.registerOutParameter(i++, Types.NVARCHAR);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.registerOutParameter(i++, Types.DOUBLE);
        cs.execute();

        // Fetch output parameters
        i = j;
        // The SRID read back is the resolved one, so an input of 999999 is replaced by the first
        // raster's model SRID.
        srid                    = cs.getInt(i++);
        STRUCT      rdata       = (STRUCT)cs.getObject(i++);
        String      param_unit  = cs.getString(i++);
        extent[0]               = cs.getDouble(i++);
        extent[1]               = cs.getDouble(i++);
        extent[2]               = cs.getDouble(i++);
        extent[3]               = cs.getDouble(i++);
        resolutions[0]          = cs.getDouble(i++);
        resolutions[1]          = cs.getDouble(i++);
        resolutions[2]          = cs.getDouble(i++);
        resolutions[3]          = cs.getDouble(i++);
        cnvf[0]                 = cs.getDouble(i++);
        cnvf[1]                 = cs.getDouble(i++);
        cs.close();

        // The fields are set only after every out parameter has been read and the statement
        // closed.
        firstGeoRaster = new JGeoRaster(rdata);
        this.extent = extent;
        unitName    = param_unit;
        resolutionRange = resolutions;
      }
    catch (SQLException sqle)
      {
        throw new GeoRasterException("JGeoRasterVM() " + sqle.getMessage());
      }
    catch (Exception e)
      {
        throw new GeoRasterException("JGeoRasterVM() " + e.getMessage());
      }

    metadata     = firstGeoRaster.getMetadataObject();
    Long bandCount = metadata.getRasterInfo().getDimensionSize(2);
    Long pMaxLevel = metadata.getRasterInfo().getPyramidMaxLevel();
    String intl    = metadata.getRasterInfo().getInterleaving();

    // A missing band count or pyramid level defaults to 1.
    if (bandCount == null) bandCount = new Long(1);
    if (pMaxLevel == null) pMaxLevel = new Long(1);

    // Reinitializes the metadata from the first raster's interleaving, band count and cell depth;
    // calcDimensions later overwrites the 256 by 256 row and column sizes given here.
    metadata.init(21001,
                  String.format("interleaving=%s dimSize=(256,256,%d) cellDept"+
                                "h=%s",intl,bandCount,
                                metadata.getRasterInfo().getCellDepth()));

    // reset mosaic parameter
    metadata.getSpatialReferenceInfo().setModelSRID(srid);

    // Apply size scale and reset resolution if needed
    if (sizeScale != null && sizeScale.length > 1)
      {
        // A caller's size scale is taken to be in the unit passed to the constructor and is
        // converted to the SRID unit by multiplying the caller's own array in place.
        sizeScale[0] *= cnvf[0];
        sizeScale[1] *= cnvf[1];
      }
    else
      {
        // Without a two-entry size scale the mosaic uses the minimum resolutions from
        // getMosaicResolutions.
        sizeScale = new double[2];
        sizeScale[0] = resolutions[0];
        sizeScale[1] = resolutions[1];
      }

    // Clamping resets both axes together: with X and Y both ranging from 10 to 80, a request of 5
    // by 20 becomes 10 by 10, not 10 by 20.
    if (sizeScale[0] < resolutionRange[0] ||
        sizeScale[1] < resolutionRange[1])
      {
        sizeScale[0] = resolutionRange[0];
        sizeScale[1] = resolutionRange[1];
      }

    // Likewise, a request above the maximum on either axis sets both axes to the maximum
    // resolutions.
    if (sizeScale[0] > resolutionRange[2] ||
        sizeScale[1] > resolutionRange[3])
      {
        sizeScale[0] = resolutionRange[2];
        sizeScale[1] = resolutionRange[3];
      }

    // The resolution must be stored before calcDimensions and calcExtent run, because both read it
    // back through getResolutions.
    setResolutions(sizeScale);

    // Calculate the dimensionsions
    calcDimensions();
    // Derives the pyramid level from the resolution range.
    calcPyramidMaxLevel(pMaxLevel.longValue());

    // Set the world file from the extent and resolutions
    calcExtent();
  }

  /**
   * Writes an affine georeference with no rotation: the X pixel size, two zero rotation terms, a
   * negative Y pixel size because rows grow downward, and the centre of the upper-left pixel. For
   * a left edge of 100, a top edge of 500 and a resolution of 10, that centre is at 105, 495.
   */
  private void calcExtent() throws GeoRasterException
  {
    double worldLine1 = getResolutions(0);
    double worldLine2 = 0.0;
    double worldLine3 = 0.0;
    double worldLine4 = -getResolutions(1);
    double worldLine5 = extent[0] + getResolutions(0)/2.0;
    double worldLine6 = extent[3] - getResolutions(1)/2.0;

    metadata.getSpatialReferenceInfo().setReferenced(Boolean.TRUE);
    metadata.getSpatialReferenceInfo().setWorldFile(worldLine1, worldLine3,
                                                 worldLine5, worldLine2,
                                                 worldLine4, worldLine6);
    return;
  }

  /**
   * Counts how many times the finest resolution can be doubled while staying within the coarsest
   * one on both axes. With a minimum of 1 and a maximum of 10 on each axis, magnifications 2, 4
   * and 8 fit and 16 does not, giving level 3; a range narrower than a factor of two gives level
   * 0.
   */
  private void calcPyramidMaxLevel(long pMax)
  {
    int  level      = 0;
    int  magnify    = 1;

    double resX = resolutionRange[0];
    double resY = resolutionRange[1];
    double maxX = resolutionRange[2];
    double maxY = resolutionRange[3];

    while (true)
      {
        magnify = (magnify << 1);
        if (resX * magnify > maxX || resY * magnify > maxY)
          break;
        level++;
      }

    // The pyramid is recorded as decreasing, with nearest-neighbour resampling.
    metadata.getRasterInfo().setPyramidMaxLevel(new Long(level));
    metadata.getRasterInfo().setPyramidType("DECREASE");
    metadata.getRasterInfo().setPyramidResampling("NN");

    return;
  }

  public JGeoRasterMeta getMetadataObject()
  {
    return metadata;
  }

  /**
   * Returns the live array, so changes made by the caller alter the bounds used by later subset
   * requests.
   */
  public double[] getExtent()
  {
    return extent;
  }

  public double getExtent(int index)
  {
    return (extent[index]);
  }

  /**
   * Returns the live array, in the order minimum X, minimum Y, maximum X, maximum Y.
   */
  public double[] getResolutionRange()
  {
    return resolutionRange;
  }

  public double getResolutionRange(int i)
  {
    return (resolutionRange[i]);
  }

  /**
   * Any index other than 0 returns the Y resolution.
   */
  public double getResolutions(int i)
  {
    return (i == 0 ? metadata.getSpatialReferenceInfo().getSpatialResolution("X")
                   : metadata.getSpatialReferenceInfo().getSpatialResolution("Y"));
  }

  /**
   * Only the first two entries are used, as X and Y.
   */
  private void setResolutions(double[] inputValues) throws GeoRasterException
  {
    metadata.getSpatialReferenceInfo().setSpatialResolution("X", inputValues[0]);
    metadata.getSpatialReferenceInfo().setSpatialResolution("Y", inputValues[1]);
    return;
  }

  /**
   * The band count is dimension 2 of the mosaic metadata.
   */
  public long getBandCount()
  {
    return getMetadataObject().getRasterInfo().getDimensionSize(2).longValue();
  }

  /**
   * refresh feeds this string back into initializeVM, which parses it as an integer.
   */
  public String getSrid()
  {
    return Integer.toString(getMetadataObject().getSpatialReferenceInfo().getModelSRID().intValue());
  }

  /**
   * Size in pixels is the extent width or height divided by the resolution, rounded up: a width of
   * 1000 at resolution 30 gives 33.33, so 34 columns. Dimension 1 is columns and 0 is rows, and
   * the whole mosaic is described as one regular block of that size.
   */
  private void calcDimensions()
  {
    // Calculate the size in pixels
    long dimX = (long)(Math.ceil((extent[2]-extent[0])/getResolutions(0)-EPSILON));
    long dimY = (long)(Math.ceil((extent[3]-extent[1])/getResolutions(1)-EPSILON));

    // reset the raster dimesions
    getMetadataObject().getRasterInfo().setDimensionSize(1,dimX);
    getMetadataObject().getRasterInfo().setDimensionSize(0,dimY);
    getMetadataObject().getRasterInfo().setBlockingType("REGULAR");
    getMetadataObject().getRasterInfo().setBlocksSize(1,dimX);
    getMetadataObject().getRasterInfo().setBlocksSize(0,dimY);
    getMetadataObject().getRasterInfo().setTotalBlockNumber(1, 1L);
    getMetadataObject().getRasterInfo().setTotalBlockNumber(0, 1L);

    return;
  }

  /**
   * Read on each getMosaicSubset call, so a change takes effect on the next request without
   * reinitializing.
   */
  public void setMosaicParameters(MosaicParameters param)
  {
    this.mosaicParam = param;
  }

  /**
   * Requires the table array; it is used only on the table/column list paths.
   */
  public String getTableNames()
  {
    return commaSeparated(tables);
  }

  public String getColumnNames()
  {
    return commaSeparated(columns);
  }

  public Connection getConnection()
  {
    return connection;
  }

  /**
   * Joins entries with commas and no spaces: {A, B, C} gives A,B,C, and an empty array gives an
   * empty string.
   */
  private static String commaSeparated(String[] array)
  {
    String buf = "";
    for (int i=0; i<array.length; i++)
      {
        buf += array[i];
        if (i + 1 < array.length)
          buf += ",";
      }

    return buf;
  }

  public String getSqlQuery()
  {
    return sqlQuery;
  }

  private void setSqlQuery(String query)
  {
    sqlQuery = query;
  }

  /**
   * A single table and column gives the bare select. Anything else unions the per-table selects,
   * each in parentheses, inside an outer select, so two tables give select * from ((select ...)
   * union all (select ...)). A SQLException from name checking yields an empty query string
   * instead of an exception.
   */
  private String buildQuery(String[] tables, String[] columns, String[] conditions)
  {
    String query = null;
    try
      {
        boolean isFirst = true;

        if (tables.length == columns.length && tables.length == 1)
          {
            query = buildQueryCore(0, tables, columns, conditions);
          }
        else
          {
            query = "select * from (";
            for (int i=0; i < tables.length; i++)
              {
                if (!isFirst)
                  query += " union all ";
                query += String.format("(%s)",
                      buildQueryCore(i, tables, columns, conditions));
                isFirst = false;
              }
            query += ")";
          }
      }
    catch (SQLException sqle)
      { query = ""; }

    return query;
  }

  /**
   * Uppercases each name, checks it with Util.checkSQLName against a limit of 130 and enquotes it
   * for the connection. A condition at the same index is appended after where exactly as given;
   * conditions may be null or shorter than tables, which leaves the later tables unfiltered.
   */
  private String buildQueryCore(int idx, String[] tables, String[] columns,
                                String[] conditions) throws SQLException
  {
    if (conditions == null || conditions.length <= idx || conditions[idx] == null)
      {
        // NO conditon for idx'th table
        return ("select "                        /*select*/      +
                Util.enquoteNameSQLName(connection,
                      Util.checkSQLName(columns[idx].toUpperCase(),
                                           130))
                                                                 +
                " from "                         /*from*/        +
                Util.enquoteTableName(connection,
                      Util.checkSQLName(tables[idx].toUpperCase(),
                                           130)));


       }
    // Have condition for idx'th table
    else
      {
        return String.format("select %s from %s where %s",
             Util.enquoteTableName(connection,
                   Util.checkSQLName(columns[idx].toUpperCase(),
                                        130)),
             Util.enquoteTableName(connection,
                   Util.checkSQLName(tables[idx].toUpperCase(),
                                        130)),
             conditions[idx],
             130);
      }
  }

  /**
   * Raster fetched by the last initializeVM run, including one run by refresh.
   */
  public JGeoRaster getFirstGeoRasterObject()
  {
    return firstGeoRaster;
  }

  /**
   * Converts a pixel window at a pyramid level into a ground rectangle, requests that subset from
   * the aggregate package and returns the BLOB content. It returns null when the reported clip
   * window is empty or no BLOB comes back. top, left, bottom and right are inclusive pixel indices
   * counted from the mosaic's upper-left corner at that level, and bands holds zero-based band
   * numbers separated by commas.
   */
  public byte[] getMosaicSubset(int level, long top, long left,
                                long bottom, long right, String bands,
                                int numberOfBands, String outputCellDepth,
                                String outputCompression,
                                String outputInterleaving, int quality,
                                String outputSrid,
                                long[] outBoundingBox,
                                double[] outputResolutions)
    throws GeoRasterException
  {
    // Each pyramid level doubles the pixel size: level 2 gives a factor of 4.
    int         scaleFactor = (int)Math.pow(2,level);

    // Worked case: with a left edge of 100, resolution 10 and level 1, left 3 and right 5 give X
    // from 160 to 220, since right + 1 reaches the far edge of the last pixel. lly comes from top
    // and so lies above ury, which comes from bottom + 1.
    double llx = getExtent(0) +
       left  * getResolutions(0) * scaleFactor;
    double lly = getExtent(3) -
       top   * getResolutions(1) * scaleFactor;
    double urx = getExtent(0) +
       (right + 1)  * getResolutions(0) * scaleFactor;
    double ury = getExtent(3) -
       (bottom + 1) * getResolutions(1) * scaleFactor;

    // Convert bands to new numbering system - 1 based not 0 based
    String newBands = getLayerList(bands);

    byte[]                   result      = null;
    InputStream              bis         = null;
    ByteArrayOutputStream    bos         = null;
    Blob                     blob        = null;
    BigDecimal               bounds[]    = null;
    JGeometry                jgeoms[]    = null;
    String   srid        =
                getMetadataObject().getSpatialReferenceInfo().
                  getModelSRID().toString();

    String           unit         = null;
    int              cellBits     = 0;
    String           parameters   = "";
    String           mosaicParams = null;

    // if srid is null set it to source rasters srid
    if (outputSrid == null || outputSrid.length() == 0)
      {
        outputSrid = srid;
      }
    else
      {
        unit = "unit=" + unitName;
      }

    int modelSrid = Integer.valueOf(srid).intValue();
    int db_srid = Integer.valueOf(outputSrid).intValue();
    cellBits = RasterInfo.getCellBits(outputCellDepth);

    // Compression defaults to NONE.
    if (outputCompression == null || outputCompression.length() == 0)
      outputCompression = "NONE";

    // cellDepth is added only when it differs from the mosaic's cell depth, compared without
    // regard to case.
    if (outputCellDepth.equalsIgnoreCase(getMetadataObject().getRasterInfo().getCellDepth()))
      parameters = "compression=" + outputCompression +
                   ",interleaving=" + outputInterleaving;
    else
      parameters = "compression=" + outputCompression +
                   ",cellDepth=" + outputCellDepth +
                   ",interleaving=" + outputInterleaving;

    // quality is added only for JPEG-B or JPEG-F, compared with regard to case.
    if (outputCompression.equals("JPEG-B") ||
        outputCompression.equals("JPEG-F"))
      parameters += ",quality=" + quality;

    // Convert from enum to string
    mosaicParams = getMosaicParameters().toStrings();

    try
      {
        // SDO element info for one exterior polygon given as an optimized rectangle: offset 1,
        // type 1003, interpretation 3.
        int[]   elems       = { 1, 1003, 3 };
        // normalize input.....
        double[]  boundBoxSdo = new double[]{llx,ury,urx,lly};
        // The rectangle's ordinates must be min X, min Y, max X, max Y. Because lly normally
        // exceeds ury, ury is the minimum, and this swap covers the opposite case.
        if (ury > lly)
          {
            boundBoxSdo[1] = lly;
            boundBoxSdo[3] = ury;
          }
        // 2003 is a two-dimensional polygon in the mosaic's model SRID; the resolution sent with
        // it is the pixel size at the requested level.
        JGeometry   geom      = new JGeometry(2003, modelSrid, elems, boundBoxSdo);
        double[]  res         = new double[]{getResolutions(0)*scaleFactor,
                                             getResolutions(1)*scaleFactor};

        jgeoms = new JGeometry[1];
        bounds = new BigDecimal[4];

        // Rebinding on each call lets setConnection take effect for later requests.
        aggrPkg.setConnection(connection);

        // The branch mirrors initializeVM: table and column lists without conditions use the list
        // overloads, and every other case passes sqlQuery.
        if (tables != null && columns != null && conditions == null)
          {
            // Get GeoRaster and SRID
            String table_list  = getTableNames();
            String column_list = getColumnNames();

            // The short overload is used only when the elevation parameter and all four reference
            // settings are null; setting any one of them sends all five to the long overload.
            if (elevationParam == null
                && referenceImage == null
                && referenceHistograms == null
                && referenceValue1 == null
                && referenceValue2 == null)
              blob = aggrPkg.getMosaicSubset(table_list,
                                             column_list,
                                             level,
                                             db_srid,
                                             null,
                                             null,
                                             geom,
                                             false,
                                             false,
                                             newBands,
                                             res,
                                             unit,
                                             mosaicParams,
                                             jgeoms,
                                             bounds,
                                             parameters,
                                             outputResolutions);
            else
              blob = aggrPkg.getMosaicSubset(table_list,
                                             column_list,
                                             level,
                                             elevationParam,
                                             db_srid,
                                             null,
                                             null,
                                             geom,
                                             false,
                                             false,
                                             newBands,
                                             res,
                                             unit,
                                             mosaicParams,
                                             jgeoms,
                                             bounds,
                                             parameters,
                                             outputResolutions,
                                             referenceImage,
                                             referenceValue1,
                                             referenceValue2,
                                             referenceHistograms);
          }
        else
          {
            if (elevationParam == null
                && referenceImage == null
                && referenceHistograms == null
                && referenceValue1 == null
                && referenceValue2 == null)
              blob = aggrPkg.getMosaicSubset(sqlQuery,
                                             level,
                                             db_srid,
                                             null,
                                             null,
                                             geom,
                                             false,
                                             false,
                                             newBands,
                                             res,
                                             unit,
                                             mosaicParams,
                                             jgeoms,
                                             bounds,
                                             parameters,
                                             outputResolutions);
            else
              blob = aggrPkg.getMosaicSubset(sqlQuery,
                                             level,
                                             elevationParam,
                                             db_srid,
                                             null,
                                             null,
                                             geom,
                                             false,
                                             false,
                                             newBands,
                                             res,
                                             unit,
                                             mosaicParams,
                                             jgeoms,
                                             bounds,
                                             parameters,
                                             outputResolutions,
                                             referenceImage,
                                             referenceValue1,
                                             referenceValue2,
                                             referenceHistograms);
          }

        // jgeoms and bounds are out arrays filled by the package. The returned geometry is kept
        // for getOutArea, and the clip window is copied to outBoundingBox in top, left, bottom,
        // right order.
        if (bounds != null && jgeoms[0] != null)
          {
            outputArea = jgeoms[0];
            long clip_top    = bounds[0].longValue();
            long clip_left   = bounds[1].longValue();
            long clip_bottom = bounds[2].longValue();
            long clip_right  = bounds[3].longValue();
            if (outBoundingBox != null)
              {
                outBoundingBox[0] = clip_top;
                outBoundingBox[1] = clip_left;
                outBoundingBox[2] = clip_bottom;
                outBoundingBox[3] = clip_right;
              }

            // The window counts as empty only when it is inverted on both axes; null is then
            // returned after outBoundingBox has already been filled.
            if (clip_top > clip_bottom && clip_left > clip_right)
              {
                result = null; // empty subset
                return (result);
              }

            if (blob != null)
              {
                long recommendedSize =
                        ((clip_bottom-clip_top+1)) *
                        ((clip_right-clip_left+1)) *
                        numberOfBands *
                        cellBits;
                recommendedSize = (recommendedSize + 7) / 8;

                bos = new ByteArrayOutputStream();

                // The stream is read in CHUNKSIZE pieces until read returns zero or less, and each
                // piece is appended to the byte buffer.
                bis = blob.getBinaryStream();

                int chunk = CHUNKSIZE;
                byte[] b = new byte[chunk];
                int recv = chunk;
                long offset = 0;
                while (recv > 0)
                  {
                    recv = bis.read(b, 0, chunk);
                    if (recv > 0)
                      bos.write(b, 0, recv);
                    offset += recv;
                  }

                result = bos.toByteArray();
              }
          }
      }
    catch (Exception e)
      {
        // Any failure, including SQL errors from the package, is rethrown as GeoRasterException
        // carrying only its message.
        throw new GeoRasterException("Exception :" + e.getMessage());
      }
    finally
      {
        // The streams are closed and the BLOB is freed whether or not the request succeeded; an
        // exception thrown here replaces any exception already in flight.
        try
          {
            if (bis != null)
              bis.close();
            if (bos != null)
              bos.close();
            if (blob != null)
              blob.free();
          }
        catch (Exception e)
          {
            throw new GeoRasterException("Exception :" + e.getMessage());
          }
      }

    return (result);
  }

  /**
   * Turns a zero-based, comma-separated band list into a one-based one: 0,2,3 becomes 1,3,4 and 5
   * becomes 6. Each entry must parse as an integer, so spaces or empty entries throw
   * NumberFormatException.
   */
  private static String getLayerList(String incomming_list)
  {
    String bands = "";

    if (incomming_list.indexOf(",") > -1)
      {
        String band = incomming_list.substring(0, incomming_list.indexOf(","));

        int newRef = new Integer(band).intValue();
        newRef += 1;
        bands += newRef;

        String rest = incomming_list.substring(incomming_list.indexOf(",") + 1);
        // The loop handles every middle entry; the last one, with no comma after it, is converted
        // after the loop.
        while (rest.indexOf(",") > -1)
          {
            band = rest.substring(0, rest.indexOf(","));

            newRef = new Integer(band).intValue();
            newRef += 1;
            bands += ("," + newRef);
            rest = rest.substring(rest.indexOf(",") + 1);
          }
        newRef = new Integer(rest).intValue();
        newRef += 1;
        bands += ("," + newRef);
      }
    else
      {
        int newRef = new Integer(incomming_list).intValue();
        newRef += 1;
        bands = bands + newRef;
      }

    return bands;
  }

  /**
   * The next getMosaicSubset call and refresh use this connection; the PL/SQL in initializeVM does
   * not run again until refresh is called.
   */
  public void setConnection(Connection conn)
  {
    connection = conn;
  }

  /**
   * Reruns initializeVM with the current model SRID and the stored query, so any size scale and
   * unit given at construction are dropped and the resolution returns to the mosaic minimum.
   * Errors are printed rather than thrown.
   */
  public void refresh()
  {
    try
      {
        initializeVM(getSrid(), null, null);
      }
    catch (GeoRasterException gre)
      {
        gre.printStackTrace();
      }
  }

  /**
   * Null until a subset request returns a geometry.
   */
  public JGeometry getOutArea()
  {
    return outputArea;
  }

  /**
   * getMosaicSubset calls toStrings on this value, so it must be set before a subset request.
   */
  public MosaicParameters getMosaicParameters()
  {
    return mosaicParam;
  }

  // Set/Get methods

  public SdoGeoRaster getReferenceImage()
  {
    return referenceImage;
  }

  /**
   * Setting any reference value or the elevation parameter to non-null switches getMosaicSubset to
   * the long package overload; all five must be null again to return to the short one.
   */
  public void setReferenceImage(SdoGeoRaster img)
  {
    referenceImage = img;
    return;
  }

  public double[] getReferenceValue1()
  {
    return referenceValue1;
  }

  public void setReferenceValue1(double[] val)
  {
    referenceValue1 = val;
    return;
  }

  public double[] getReferenceValue2()
  {
    return referenceValue2;
  }

  public void setReferenceValue2(double[] val)
  {
    referenceValue2 = val;
    return;
  }

  public GeorHistogram[] getReferenceHistograms()
  {
    return referenceHistograms;
  }

  public void setReferenceHistograms(GeorHistogram[] histo)
  {
    referenceHistograms = histo;
    return;
  }

  public String getElevationParam()
  {
    return this.elevationParam;
  }

  /**
   * Only checked for null by getMosaicSubset to choose the overload; the string itself is passed
   * through to the package.
   */
  public void setElevationParam(String param)
  {
    this.elevationParam = param;
    return;
  }
}

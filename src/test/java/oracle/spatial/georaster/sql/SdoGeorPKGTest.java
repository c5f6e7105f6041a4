/*
 * Checks that SdoGeorPKG builds the SQL blocks that call the sdo_geor procedures and functions and
 * maps their out values back: statistics, pyramids, subset and copy, georeferencing and warping,
 * cell and bitmap mask values, JPEG 2000 and validation. Each test calls the package on the source
 * RDT_1 / 7 or output RDT_2 / 8 from setUp, then finds the recorded block with SqlCalls.call and
 * compares its binds; assertWritesBack checks that an output raster is locked and written back.
 * Out values are prepared with MemoryDatabase.answer keyed by bind index, where index 1 is a
 * function's result in the ?:= form. The last test shows that error text answered into the last
 * out parameter becomes the exception message.
 */
package oracle.spatial.georaster.sql;

import static oracle.spatial.georaster.sql.SqlCalls.binds;
import static oracle.spatial.georaster.sql.SqlCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.util.Arrays;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import org.junit.Before;
import org.junit.Test;

public class SdoGeorPKGTest
{
  /**
   * Five x, y pairs tracing a closed 4 by 4 square, the first point repeated at the end.
   */
  private static final double[] SQUARE = {0, 0, 4, 0, 4, 4, 0, 4, 0, 0};
  /**
   * Values returned by answered array out parameters; rendered they read [1.5, 10].
   */
  private static final BigDecimal[] NUMBERS = {new BigDecimal("1.5"), BigDecimal.TEN};

  private Connection m_conn;
  private SdoGeoRaster m_src;
  private SdoGeoRaster m_dst;
  private SdoGeorPKG m_pkg;

  @Before
  public void setUp() throws Exception
  {
    MemoryDatabase.reset();
    m_conn = MemoryDatabase.connection();
    m_src = SqlCalls.raster("RDT_1", 7);
    m_dst = SqlCalls.raster("RDT_2", 8);
    m_pkg = new SdoGeorPKG(m_conn);
  }

  private static JGeometry square()
  {
    return JGeometry.createLinearPolygon(SQUARE, 2, 0);
  }

  private static JGeometry point( double x, double y )
  {
    return JGeometry.createPoint(new double[] {x, y}, 2, 0);
  }

  /** The output raster RDT_2 / 8 is locked on validation and written back after the call. */
  private static void assertWritesBack( Recorded call, String var )
  {
    assertTrue(call.sql.contains(var + ":=validate('\"RDT_2\"',8.0,"));
    // The for update clause locks the row when the raster is validated.
    assertTrue(call.sql.contains("' for update');"));
    // The using clause writes the variable back to row 8 of RDT_2.
    assertTrue(call.sql.contains("using " + var + ",8.0,'RDT_2';"));
  }

  @Test
  public void statistics() throws Exception
  {
    MemoryDatabase.answer("sdo_geor.generateStatisticsMax(", 1, 250);
    // Booleans are bound as True or False, a long array as [0, 2], and the sampling factor 50 as
    // samplingFactor=50.
    assertEquals(250, m_pkg.generateStatisticsMax(m_src, 0, 50, new long[] {0, 2}, "x", true, 4),
                 0);
    Recorded max = call("?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?);");
    assertTrue(max.sql.contains("gr:=validate('\"RDT_1\"',7.0,"));
    assertEquals("OUT, 0, samplingFactor=50, [0, 2], x, True, parallel=4, OUT", binds(max));

    MemoryDatabase.answer("sdo_geor.generateStatistics(", 1, NUMBERS);
    assertArrayEquals(NUMBERS, m_pkg.generateStatistics(m_src, 1, 10, square(), null, false, true));
    // square() is bound whole and renders as GEOM followed by its ordinates.
    assertEquals("OUT, 1, samplingFactor=10, GEOM" + Arrays.toString(SQUARE) +
                 ", NULL, False, True, NULL, OUT",
                 binds(call("?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);")));
  }

  @Test
  public void pyramids() throws Exception
  {
    // Only the output raster is involved, so gr itself is the variable written back.
    m_pkg.generatePyramid(m_dst, "rLevel=2", null);
    Recorded generate = call("sdo_geor.generatePyramid(gr,?,?);");
    assertWritesBack(generate, "gr");
    assertEquals("rLevel=2, NULL, OUT", binds(generate));

    m_pkg.deletePyramid(m_dst);
    Recorded delete = call("sdo_geor.deletePyramid(gr);");
    assertWritesBack(delete, "gr");
    assertEquals("OUT", binds(delete));
  }

  @Test
  public void subsetCopyScaleMosaicMerge() throws Exception
  {
    m_pkg.subset(m_src, square(), "layerNumbers=1", "true", m_dst, null);
    Recorded subset = call("sdo_geor.subset(gr,?,?,?,gr1,?,?);");
    assertWritesBack(subset, "gr1");
    assertEquals("GEOM" + Arrays.toString(SQUARE) + ", layerNumbers=1, true, NULL, NULL, OUT",
                 binds(subset));

    m_pkg.copy(m_src, m_dst);
    assertWritesBack(call("sdo_geor.copy(gr,gr1);"), "gr1");

    // The binds list 2 before "1", the reverse of the order in which the Java method takes them.
    m_pkg.scaleCopy(m_src, "1", 2, "scaleFactor=2", "resampling=NN", m_dst, new double[] {0});
    Recorded scale = call("sdo_geor.scaleCopy(gr,?,?,?,?,gr1,?);");
    assertWritesBack(scale, "gr1");
    assertEquals("2, 1, scaleFactor=2, resampling=NN, [0.0], OUT", binds(scale));

    // The query string is bound as given; the output is the only raster and uses gr.
    m_pkg.mosaic("select raster from images", "blocking=true", m_dst, null, null);
    Recorded mosaic = call("sdo_geor.mosaic(?,?,gr,?,?);");
    assertWritesBack(mosaic, "gr");
    assertEquals("select raster from images, blocking=true, NULL, NULL, OUT", binds(mosaic));

    m_pkg.mergeLayers(m_src, "1,2", m_dst, null);
    // Here the output is gr1 and comes first in the call, ahead of the source gr.
    Recorded merge = call("sdo_geor.mergeLayers(gr1,gr,?,?);");
    assertWritesBack(merge, "gr1");
    assertEquals("1,2, NULL, OUT", binds(merge));
  }

  @Test
  public void georeferenceRectifyReprojectWarp() throws Exception
  {
    SdoGeorPKG.SdoGeorGCP gcp = m_pkg.new SdoGeorGCP();
    // The single quote in the point ID is doubled in the SQL, because the GCP is written into the
    // block as a literal rather than bound.
    gcp.pointID = "P'1";
    gcp.cellCoordinates = new double[] {1, 2};
    MemoryDatabase.answer("sdo_geor.georeference(", 1, NUMBERS);
    SdoGeorPKG.SdoGeorGCP[] gcps = {gcp};
    assertArrayEquals(NUMBERS, m_pkg.georeference(m_src, "TPS", 2, gcps, true, null, 3, "NN"));
    Recorded georef = call("SDO_GEOR_GCP_COLLECTION(SDO_GEOR_GCP('P''1','',0,0," +
                           "SDO_NUMBER_ARRAY(1.0,2.0),0,null,null,0)),?,?,?,?);");
    assertEquals("OUT, TPS, 2, true, NULL, 3, NN, OUT", binds(georef));

    JGeometry extent = point(5, 6);
    // Index 13 returns the output geometry, 14 the resolutions and 16 the BLOB, matching the OUT
    // places in the binds below, where index 15 is bound as NULL.
    MemoryDatabase.answer("sdo_geor.rectify(", 13, JGeometry.store(extent, m_conn));
    MemoryDatabase.answer("sdo_geor.rectify(", 14, NUMBERS);
    MemoryDatabase.answer("sdo_geor.rectify(", 16, new BLOB(new byte[] {7, 8}));
    // The caller's BLOB receives the answered content: afterwards it holds the two bytes 7, 8
    // instead of 9, 9, 9.
    Blob rectified = new BLOB(new byte[] {9, 9, 9});
    JGeometry[] outGeometry = new JGeometry[1];
    BigDecimal[] outResolutions = new BigDecimal[2];
    m_pkg.rectify(m_src, 0, null, null, null, 32615, null, true, "order=1", new double[] {2, 2},
                  "m", point(1, 2), null, "parallel=2", rectified, outGeometry, outResolutions,
                  null);
    Recorded rectify = call("sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,lb,?,?,?);");
    // With no DEM raster given, dem is set to null inside the block.
    assertTrue(rectify.sql.contains("dem:=null;"));
    assertEquals("0, NULL, NULL, 32615, NULL, True, order=1, [2.0, 2.0], m, GEOM[1.0, 2.0], " +
                 "NULL, parallel=2, OUT, OUT, NULL, OUT, OUT", binds(rectify));
    assertArrayEquals(extent.getPoint(), outGeometry[0].getPoint(), 0);
    assertArrayEquals(NUMBERS, outResolutions);
    assertArrayEquals(new byte[] {7, 8}, rectified.getBytes(1, 9));

    // Index 9 returns the image BLOB and 10 to 13 the window values 100, 110, 120 and 130.
    MemoryDatabase.answer("sdo_geor.reproject(", 9, new BLOB(new byte[] {1, 2, 3}));
    for (int i = 10; i <= 13; i++)
      MemoryDatabase.answer("sdo_geor.reproject(", i, BigDecimal.valueOf(i * 10));
    double[] window = new double[4];
    // With no BLOB passed in, reproject returns the answered one.
    Blob image = m_pkg.reproject(m_src, 1, null, "SRID=4326", null, "resampling=BILINEAR", 0,
                                 null, window, null);
    assertArrayEquals(new byte[] {1, 2, 3}, image.getBytes(1, 3));
    assertArrayEquals(new double[] {100, 110, 120, 130}, window, 0);
    assertEquals("1, NULL, SRID=4326, NULL, resampling=BILINEAR, 0, OUT, NULL, " +
                 "OUT, OUT, OUT, OUT, OUT, OUT",
                 binds(call("sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);")));
    Blob snippet = new BLOB(new byte[] {9, 9, 9, 9});
    // When a BLOB is passed it receives the answered bytes, so reading up to 9 bytes gives just
    // the 3 answered ones.
    m_pkg.reproject(m_src, 1, (JGeometry)null, null, null, null, 0, snippet, null, null, null);
    assertArrayEquals(new byte[] {1, 2, 3}, snippet.getBytes(1, 9));

    m_pkg.warp(m_src, 1, null, null, NUMBERS, null, "NN", null, "32615", m_dst, null, 0);
    Recorded warp = call("sdo_geor.warp(gr,?,?,?,?,?,?,?,?,gr1,?,?);");
    assertWritesBack(warp, "gr1");
    // NUMBERS renders through BigDecimal text, so 1.5 and 10 gain no added decimals.
    assertEquals("1, NULL, NULL, [1.5, 10], NULL, NN, NULL, 32615, NULL, NULL, OUT", binds(warp));

    m_pkg.affineTransform(m_src, NUMBERS, new double[] {3, 4}, null, 0.0, null, 1, null, m_dst,
                          null, 8);
    // This call names the source gr1 and the output gr2, so assertWritesBack checks gr2.
    Recorded affine = call("sdo_geor.affineTransform(gr1, ?, ?, ?, ?, ?, ?, ?, gr2, ?, ?);");
    assertWritesBack(affine, "gr2");
    assertEquals("[1.5, 10], [3.0, 4.0], NULL, 0.0, NULL, 1, NULL, NULL, parallel=8, OUT",
                 binds(affine));
  }

  @Test
  public void cellAndMaskValues() throws Exception
  {
    MemoryDatabase.answer("sdo_geor.getCellValue(gr,?,?,?)", 1, 17);
    // The answered 17 at index 1 is the function result; the binds put the layer 0 ahead of the
    // point although the Java call passes the point first.
    assertEquals(17, m_pkg.getCellValue(m_src, point(1, 2), 0, 1), 0);
    assertEquals("OUT, 0, GEOM[1.0, 2.0], 1, OUT",
                 binds(call("?:=sdo_geor.getCellValue(gr,?,?,?);")));

    MemoryDatabase.answer("sdo_geor.getCellValues(", 1, NUMBERS);
    assertArrayEquals(NUMBERS,
                      m_pkg.getCellValues(m_src, 0, new int[] {1, 2}, new int[] {3, 4}, 0));
    assertEquals("OUT, 0, [1, 2], [3, 4], 0, OUT",
                 binds(call("?:=sdo_geor.getCellValues(gr,?,?,?,?);")));

    // The four position numbers go into one array bind, 0 is bound as 0.0, and the row is locked
    // for update.
    m_pkg.changeCellValue(m_src, 1, 2, 3, 4, "255", 0, null);
    Recorded change = call("sdo_geor.changeCellValue(gr,?,?,?,?);");
    assertTrue(change.sql.contains("' for update');"));
    assertEquals("[1, 2, 3, 4], 255, 0.0, NULL, OUT", binds(change));

    MemoryDatabase.answer("sdo_geor.getBitmapMaskValue(", 1, 1);
    // The Java call takes the 1 last but it is bound first.
    assertEquals(1, m_pkg.getBitmapMaskValue(m_src, 0, 5, 6, 1), 0);
    assertEquals("OUT, 1, 0, 5, 6, OUT",
                 binds(call("?:=sdo_geor.getBitmapMaskValue(gr,?,?,?,?);")));

    // The first argument, m_dst, is the target and becomes gr1; the mask source m_src is gr.
    m_pkg.setBitmapMask(m_dst, 1, m_src, null);
    Recorded mask = call("sdo_geor.setBitmapMask(gr1,?,gr,?);");
    assertWritesBack(mask, "gr1");
    assertEquals("1, NULL, OUT", binds(mask));
  }

  @Test
  public void jpeg2000() throws Exception
  {
    m_pkg.compressJP2(m_src, "quality=80", m_dst);
    Recorded compress = call("sdo_geor.compressJP2(gr,?,gr1);");
    assertWritesBack(compress, "gr1");
    assertEquals("quality=80, OUT", binds(compress));

    m_pkg.decompressJP2(m_src, null, NUMBERS, "1", null, m_dst);
    Recorded decompress = call("sdo_geor.decompressJP2(gr,?,?,?,?,gr1);");
    assertWritesBack(decompress, "gr1");
    assertEquals("NULL, [1.5, 10], 1, NULL, OUT", binds(decompress));
  }

  @Test
  public void validation() throws Exception
  {
    // The answered string "true" turns into true and "FALSE" below into false, so both lower and
    // upper case are read.
    MemoryDatabase.answer("sdo_geor.validateGeoRaster(", 1, "true");
    assertTrue(m_pkg.validateGeoRaster(m_src));
    assertEquals("OUT, OUT", binds(call("?:=sdo_geor.validateGeoRaster(gr);")));

    MemoryDatabase.answer("sdo_geor.validateBlockMBR(", 1, "FALSE");
    assertFalse(m_pkg.validateBlockMBR(m_src));
    assertEquals("OUT, OUT", binds(call("?:=sdo_geor.validateBlockMBR(gr);")));
  }

  @Test
  public void errorTextInTheLastOutParameterRaisesIt() throws Exception
  {
    // Index 3 is the last out parameter of generatePyramid, after rLevel=2 and NULL.
    MemoryDatabase.answer("sdo_geor.generatePyramid(", 3, "Invalid RDT:RID==>\"RDT_2\":8.0");
    try
    {
      m_pkg.generatePyramid(m_dst, "rLevel=2", null);
      fail("no exception");
    }
    catch (Exception e)
    {
      // The answered text comes out unchanged as the exception message.
      assertEquals("Invalid RDT:RID==>\"RDT_2\":8.0", e.getMessage());
    }
  }
}

/*
 * Builds GeoRasterImage objects over small test rasters and checks the images they render:
 * grayscale, RGB, nodata alpha, colour maps, linear stretch, reprojection, bitmap masks,
 * real-valued grayscale and a virtual mosaic. Each test first registers, through
 * MemoryDatabase.answer, the values handed back at given parameter positions of a call whose SQL
 * holds a given fragment. It then renders and, in most tests, reads the recorded call back with
 * MemoryDatabase.last to check the SQL text and binds that GeoRasterImage produced. Answers must
 * be in place before the rendering call. Expected pixels are traced by hand from the answered
 * bytes and window.
 */
package oracle.spatial.georaster.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Struct;
import java.util.Vector;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.TestRasters;
import oracle.spatial.georaster.util.MosaicParameters;
import oracle.sql.BLOB;
import org.junit.Before;
import org.junit.Test;

/**
 * Images of 4 x 6 test rasters on the memdb stand-in, which plays the host by returning the
 * cells (and the window) that each test made for the subset call of the code under test.
 */
public class GeoRasterImageTest
{
  /**
   * Answers and lookups for the subset call are keyed by this piece of its SQL.
   */
  private static final String SUBSET = "sdo_geor.getRasterSubset";

  @Before
  public void setUp()
  {
    // Answers are keyed only by SQL fragment and parameter position, so clearing them here keeps
    // one test's answers and recorded calls out of the next.
    MemoryDatabase.reset();
  }

  /** The host's answer to a call returning cells at blobIndex and the window after it. */
  private static void answer( String fragment, int blobIndex, byte[] cells, long... window )
  {
    // The cells go at blobIndex and the window values at blobIndex + 1 onward; with SUBSET at 6
    // and the window 1, 1, 2, 3, positions 7 to 10 get rows 1..2 and columns 1..3.
    MemoryDatabase.answer(fragment, blobIndex, new BLOB(cells));
    for (int i = 0; i < window.length; i++)
      MemoryDatabase.answer(fragment, blobIndex + 1 + i, BigDecimal.valueOf(window[i]));
  }

  private static byte[] bytes( int... values )
  {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++)
      b[i] = (byte)values[i];
    return b;
  }

  private static JGeometry rectangle( double x0, double y0, double x1, double y1, int srid )
  {
    // Five x, y points with the first repeated to close the ring; the 2 is the dimension, so (1,
    // 1, 2, 3) spans x 1..2 and y 1..3.
    return JGeometry.createLinearPolygon(new double[] {x0, y0, x1, y0, x1, y1, x0, y1, x0, y0},
                                         2, srid);
  }

  private static GeoRasterImage image( int bands, String cellDepth, String layer )
    throws Exception
  {
    String xml = TestRasters.metadata(4, 6, bands, cellDepth);
    // The layer text goes right after band 1's layerID element, so only band 1 gets the colour map
    // or mask; text that is not found leaves the metadata unchanged.
    if (layer != null)
      xml = xml.replace("<layerID>band 1</layerID>", "<layerID>band 1</layerID>" + layer);
    return new GeoRasterImage(TestRasters.load(4, 6, xml));
  }

  @Test
  public void oneBandRegionIsGrayscale() throws Exception
  {
    GeoRasterImage image = image(1, "8BIT_U", null);
    // the host turns the model region into cells: rows 1..2, columns 1..3
    MemoryDatabase.answer("SDO_GEOR.getCellCoordinate", 4,
                          JGeometry.store(rectangle(1, 1, 2, 3, 0), MemoryDatabase.connection()));
    // Six cells for that window, row after row: 10, 20, 30 and then 40, 50, 60.
    answer(SUBSET, 6, bytes(10, 20, 30, 40, 50, 60), 1, 1, 2, 3);
    long[] cells = new long[4];
    RenderedImage img = image.getRasterImage(0, rectangle(1002.5, 4995.5, 1006.5, 4997.5,
                                                          TestRasters.SRID), cells);
    // The window from getCellCoordinate reaches the subset call written into its SQL rather than
    // as binds.
    assertTrue(MemoryDatabase.last(SUBSET).sql.contains("sdo_number_array(1,1,2,3)"));
    // Width 3 and height 2 follow from columns 1..3 and rows 1..2; sample (x 2, y 0) is the third
    // cell of the first row, 30, and (x 0, y 1) the first of the second, 40.
    assertEquals(3, img.getWidth());
    assertEquals(2, img.getHeight());
    Raster r = img.getData();
    assertEquals(1, r.getNumBands());
    assertEquals(30, r.getSample(2, 0, 0));
    assertEquals(40, r.getSample(0, 1, 0));
  }

  @Test
  public void threeBandsAreRgb() throws Exception
  {
    GeoRasterImage image = image(3, "8BIT_U", null);
    // BSQ: the red plane, then green, then blue, for rows 0..1 and columns 0..1
    answer(SUBSET, 6, bytes(255, 0, 0, 10, 0, 255, 0, 20, 0, 0, 255, 30), 0, 0, 1, 1);
    BufferedImage img = (BufferedImage)image.getRasterImage(0, 0, 0, 1, 1, new long[4]);
    // Bands are bound 0-based as "0,1,2" in bind 4.
    assertEquals("0,1,2", MemoryDatabase.last(SUBSET).binds.get(4));
    assertEquals(0xFFFF0000, img.getRGB(0, 0));
    assertEquals(0xFF00FF00, img.getRGB(1, 0));
    assertEquals(0xFF0000FF, img.getRGB(0, 1));
    // Cell (1, 1) takes the fourth byte of each plane, 10, 20 and 30, that is 0x0A, 0x14 and 0x1E.
    assertEquals(0xFF0A141E, img.getRGB(1, 1));
  }

  @Test
  public void nodataMappedToTransparent() throws Exception
  {
    GeoRasterImage image = image(1, "8BIT_U", null);
    // Registers value 0 as nodata shown transparent, which makes the subset ask for band 0 twice,
    // BIP-interleaved, as binds 4 and 5 show.
    image.addNodataMapping(0, null, true);
    // bands "0,0" in BIP: each cell followed by the filler band that becomes the alpha
    answer(SUBSET, 6, bytes(0, 0, 7, 7, 9, 9, 0, 0), 0, 0, 1, 1);
    BufferedImage img = (BufferedImage)image.getRasterImage(0, 0, 0, 1, 1, new long[4]);
    Recorded call = MemoryDatabase.last(SUBSET);
    assertEquals("0,0", call.binds.get(4));
    assertEquals("compression=NONE,interleaving=BIP", call.binds.get(5));
    Raster r = img.getRaster();
    // Alpha is 0 where the cell is 0 and 255 elsewhere, whatever the filler byte held: pixel (1,
    // 0) had filler 7 yet gets alpha 255.
    assertEquals(0, r.getSample(0, 0, 1));
    assertEquals(7, r.getSample(1, 0, 0));
    assertEquals(255, r.getSample(1, 0, 1));
    assertEquals(255, r.getSample(0, 1, 1));
    assertEquals(0, r.getSample(1, 1, 1));
    assertEquals(0, img.getRGB(1, 1) >>> 24);
  }

  @Test
  public void colormapGivesColors() throws Exception
  {
    GeoRasterImage image = image(1, "8BIT_U",
      "<colorMap><colors>" +
      "<cell value=\"0\" red=\"255\" green=\"0\" blue=\"0\" alpha=\"255\"/>" +
      "<cell value=\"1\" red=\"0\" green=\"128\" blue=\"0\" alpha=\"255\"/>" +
      "<cell value=\"2\" red=\"0\" green=\"0\" blue=\"255\" alpha=\"255\"/>" +
      "</colors></colorMap>");
    assertTrue(image.hasColormap());
    // Window rows 0..1, columns 0..2: first row 0, 1, 2 and second row 1, 0, 9, where 9 has no
    // colour-map entry.
    answer(SUBSET, 6, bytes(0, 1, 2, 1, 0, 9), 0, 0, 1, 2);
    BufferedImage img = (BufferedImage)image.getRasterImage(0, 0, 0, 1, 2, new long[4]);
    assertEquals(0xFFFF0000, img.getRGB(0, 0));
    assertEquals(0xFF008000, img.getRGB(1, 0));
    assertEquals(0xFF0000FF, img.getRGB(2, 0));
    assertEquals(0xFF008000, img.getRGB(0, 1));
    // above the last entry: the last entry's color
    assertEquals(0xFF0000FF, img.getRGB(2, 1));
  }

  @Test
  public void linearStretchOf16BitCells() throws Exception
  {
    GeoRasterImage image = image(1, "16BIT_U", null);
    // Stretches 1000 to 0 and 2000 to 255.
    image.setGlobalIPOperation(GeoRasterImage.IP_MANUAL_LINEAR_STRETCH, 1000.0, 2000.0);
    // 500, 1000, 1500, 2000, 2500, 1200 as big-endian unsigned shorts
    answer(SUBSET, 6, bytes(1, 244, 3, 232, 5, 220, 7, 208, 9, 196, 4, 176), 0, 0, 1, 2);
    RenderedImage img = image.getRasterImage(0, 0, 0, 1, 2, new long[4]);
    assertEquals("compression=NONE,interleaving=BIP", MemoryDatabase.last(SUBSET).binds.get(5));
    Raster r = img.getData();
    // (v - 1000) * 255 / 1000, truncated and clamped to 0..255: 500 and 1000 give 0, 1500 gives
    // 127.5 down to 127, 2000 and 2500 give 255, 1200 gives 51.
    int[] expected = {0, 0, 127, 255, 255, 51};
    for (int i = 0; i < 6; i++)
      assertEquals(expected[i], r.getSample(i % 3, i / 3, 0));
  }

  @Test
  public void reprojectedImage() throws Exception
  {
    GeoRasterImage image = image(1, "8BIT_U", null);
    // the host's reprojected output is 2 rows x 3 columns
    String reproject = "sdo_geor.reproject";
    // Cells at position 7, the window at 8 to 11 (rows 0..1, columns 0..2); position 12 gives the
    // output area in SRID 4326.
    answer(reproject, 7, bytes(1, 2, 3, 4, 5, 6), 0, 0, 1, 2);
    JGeometry area = rectangle(-94.5, 45.1, -94.4, 45.2, 4326);
    MemoryDatabase.answer(reproject, 12, JGeometry.store(area, MemoryDatabase.connection()));
    long[] bounds = new long[4];
    RenderedImage img = image.getReprojectedRasterImage(0, 0, 0, 3, 5, "NN", 4326, bounds, null);
    Recorded call = MemoryDatabase.last(reproject);
    // The source window 0,0,3,5 and target SRID 4326 are written into the SQL, while the
    // resampling choice goes as bind 5.
    assertTrue(call.sql.contains("sdo_number_array(0,0,3,5),?,?,?,4326,lb"));
    assertEquals("resampling=NN", call.binds.get(5));
    assertEquals(3, img.getWidth());
    assertEquals(2, img.getHeight());
    // The image takes the answered 2 x 3 output, not the size of the window asked: sample (2, 0)
    // is the third byte, 3.
    assertEquals(3, img.getData().getSample(2, 0, 0));
    assertEquals(4, img.getData().getSample(0, 1, 0));
    assertEquals(4326, image.getOutArea().getSRID());
  }

  @Test
  public void maskImageCombinesBandMasks() throws Exception
  {
    String xml = TestRasters.metadata(4, 6, 2, "8BIT_U");
    // Both bands get a bitmap mask; each mask has its own call, told apart by the band number in
    // the fragment, with cells at 4 and the window at 5 to 8.
    for (int band = 1; band <= 2; band++)
      xml = xml.replace("<layerID>band " + band + "</layerID>",
                        "<layerID>band " + band + "</layerID><bitmapMask>true</bitmapMask>");
    GeoRasterImage image = new GeoRasterImage(TestRasters.load(4, 6, xml));
    answer("sdo_geor.getBitmapMaskSubset(gr,1,", 4, bytes(1, 1, 0, 1, 1, 1), 0, 0, 1, 2);
    answer("sdo_geor.getBitmapMaskSubset(gr,2,", 4, bytes(1, 0, 1, 1, 1, 1), 0, 0, 1, 2);
    Vector<Integer> bands = new Vector<>();
    bands.add(1);
    bands.add(2);
    RenderedImage img = image.getMaskImage(0, 0, 0, 1, 2, bands, 255, 0, new long[4]);
    Raster r = img.getData();
    // A cell is 1 only where both masks are 1: band 1 gives 1,1,0,1,1,1 and band 2 gives
    // 1,0,1,1,1,1, so the second and third cells drop to 0.
    int[] expected = {1, 0, 0, 1, 1, 1};
    for (int i = 0; i < 6; i++)
      assertEquals(expected[i], r.getSample(i % 3, i / 3, 0));
    // cells that are 1 show colorForTrue
    assertEquals(0xFFFFFFFF, ((BufferedImage)img).getRGB(0, 0));
  }

  @Test
  public void rasterImageWithMaskHidesMaskedCells() throws Exception
  {
    GeoRasterImage image = image(1, "8BIT_U", "<bitmapMask>true</bitmapMask>");
    // Band 1 carries a mask, so the image needs both the cells and the mask over the same window.
    answer(SUBSET, 6, bytes(10, 20, 30, 40, 50, 60), 0, 0, 1, 2);
    answer("sdo_geor.getBitmapMaskSubset", 4, bytes(1, 0, 1, 1, 1, 0), 0, 0, 1, 2);
    Vector<Integer> bands = new Vector<>();
    bands.add(1);
    RenderedImage img = image.getRasterImageWithMask(0, 0, 0, 1, 2, bands, 200, 0, new long[4]);
    Raster r = img.getData();
    // The gray band plus an alpha band built from the mask.
    assertEquals(2, r.getNumBands());
    assertEquals(10, r.getSample(0, 0, 0));
    // the alpha of unmasked cells is colorForTrue
    assertEquals(200, r.getSample(0, 0, 1));
    // Mask value 0 gives alpha 0: cells (1, 0) and (2, 1) are the second and sixth mask entries.
    assertEquals(0, r.getSample(1, 0, 1));
    assertEquals(50, r.getSample(1, 1, 0));
    assertEquals(0, r.getSample(2, 1, 1));
  }

  @Test
  public void grayscaleOfRealCells() throws Exception
  {
    String grays = "<grayscale><grays><cell value=\"-10\" gray=\"0\"/><cell value=\"0\" " +
                   "gray=\"100\"/><cell value=\"10\" gray=\"200\"/></grays></grayscale>";
    // ByteBuffer writes big-endian; each raster is one row of three cells, 10, -10 and 0, as
    // floats and then as doubles.
    byte[][] cells = {ByteBuffer.allocate(12).putFloat(10).putFloat(-10).putFloat(0).array(),
                      ByteBuffer.allocate(24).putDouble(10).putDouble(-10).putDouble(0).array()};
    String[] depths = {"32BIT_REAL", "64BIT_REAL"};
    for (int d = 0; d < 2; d++)
    {
      String xml = TestRasters.metadata(1, 3, 1, depths[d])
                     .replace("<layerID>band 1</layerID>", "<layerID>band 1</layerID>" + grays);
      GeoRasterImage image = new GeoRasterImage(TestRasters.load(1, 3, xml));
      answer(SUBSET, 6, cells[d], 0, 0, 0, 2);
      BufferedImage img = (BufferedImage)image.getRasterImage(0, 0, 0, 0, 2, new long[4]);
      // The grayscale table maps 10 to 200 (0xC8), -10 to 0 and 0 to 100 (0x64), the same for both
      // depths.
      assertEquals(0xFFC8C8C8, img.getRGB(0, 0));
      assertEquals(0xFF000000, img.getRGB(1, 0));
      assertEquals(0xFF646464, img.getRGB(2, 0));
    }
  }

  @Test
  public void virtualMosaicImage() throws Exception
  {
    // the host's first raster of the mosaic and the mosaic extent: 4 rows x 12 columns
    String init = "sdo_geor_aggr.getMosaicExtent(cur, srid)";
    // The numbers from position 8 on hold the corners 1000, 4992 and 1024, 5000, which at 2 units
    // a cell give 12 columns and 4 rows.
    MemoryDatabase.answer(init, 5, TestRasters.SRID);
    MemoryDatabase.answer(init, 6, TestRasters.struct(MemoryDatabase.connection(), 4, 6,
                            TestRasters.metadata(4, 6, 3, "8BIT_U")));
    MemoryDatabase.answer(init, 7, "m");
    double[] values = {1000, 4992, 1024, 5000, 2, 2, 8, 8, 1, 1};
    for (int i = 0; i < values.length; i++)
      MemoryDatabase.answer(init, 8 + i, values[i]);
    JGeoRasterVM vm = new JGeoRasterVM(MemoryDatabase.connection(),
                                       "select raster from images", "",
                                       new MosaicParameters(MosaicParameters.CommonPointRule.MIN,
                                                            false));
    MosaicParameters parameters =
      new MosaicParameters(MosaicParameters.CommonPointRule.MAX, true);
    // Rendering uses these parameters (MAX, true), not the ones the VM was built with, as bind 12
    // shows.
    GeoRasterImage image = new GeoRasterImage(vm, parameters);

    // the host's mosaic of rows 0..1, columns 5..6: red from the left raster, blue from the right
    String subset = "sdo_geor_aggr.getMosaicSubset(mycursor";
    MemoryDatabase.answer(subset, 13, JGeometry.store(rectangle(1010, 4996, 1014, 5000,
                                                                TestRasters.SRID),
                                                      MemoryDatabase.connection()));
    // Position 14 holds the window as a number array, 0, 5, 1, 6, and position 17 the BSQ cells of
    // three 2 x 2 planes.
    MemoryDatabase.answer(subset, 14, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.valueOf(5),
                                                        BigDecimal.ONE, BigDecimal.valueOf(6)});
    MemoryDatabase.answer(subset, 17, new BLOB(bytes(200, 0, 210, 0, 0, 0, 0, 0, 0, 90, 0, 99)));
    long[] window = new long[4];
    BufferedImage img = (BufferedImage)image.getRasterImage(0, 0, 5, 1, 6, window);
    Recorded call = MemoryDatabase.last(subset);
    assertEquals("select raster from images", call.binds.get(1));
    // Mosaic bands are bound 1-based, "1,2,3", unlike the "0,1,2" of a single raster.
    assertEquals("1,2,3", call.binds.get(9));
    assertEquals(parameters.toStrings(), call.binds.get(12));
    // The window array receives the answered start column, 5.
    assertEquals(5, window[1]);
    // Red plane 200, 0, 210, 0 and blue plane 0, 90, 0, 99 give 0xC8 red at (0, 0) and 0x5A blue
    // at (1, 0).
    assertEquals(0xFFC80000, img.getRGB(0, 0));
    assertEquals(0xFF00005A, img.getRGB(1, 0));
    assertEquals(0xFFD20000, img.getRGB(0, 1));
    assertEquals(0xFF000063, img.getRGB(1, 1));
    // a model region: before 11 the client turns it into cells, rows 0..1 and columns 5..6
    MemoryDatabase.setVersion(10, 2);
    // With cells of 2 units from x 1000 and y 5000, x 1011.5..1013.5 falls in columns 5..6 and y
    // 4996.5..4999.5 in rows 0..1; bind 6 carries those cells' whole box, 1010..1014 by
    // 4996..5000.
    image.getRasterImage(0, rectangle(1011.5, 4996.5, 1013.5, 4999.5, TestRasters.SRID), window);
    assertArrayEquals(new double[] {1010, 4996, 1014, 5000},
                      JGeometry.loadJS((Struct)MemoryDatabase.last(subset).binds.get(6)).getMBR(), 0);
    // at a chosen grid of 4 units, cells 0..1 cover 1000..1008 and 4992..5000
    image = new GeoRasterImage(new JGeoRasterVM(MemoryDatabase.connection(),
                                                "select raster from images", "", parameters,
                                                new double[] {4, 4}, null), parameters);
    image.getRasterImage(0, 0, 0, 1, 1, window);
    assertArrayEquals(new double[] {1000, 4992, 1008, 5000},
                      JGeometry.loadJS((Struct)MemoryDatabase.last(subset).binds.get(6)).getMBR(), 0);
  }
}

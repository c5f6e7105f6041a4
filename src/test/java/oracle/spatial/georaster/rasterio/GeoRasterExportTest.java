/*
 * Exports the raster object built in setUp through GeoRasterAdapter to TIFF, GeoTIFF, PNG, JPEG,
 * BMP and JP2 files or BLOBs, and checks the decoded cells, the GeoTIFF tags and the world and RPB
 * side files written with them. setUp registers a row in all_sdo_geor_sysdata, builds the raster
 * object and answers the subset call with the whole raster. Tests that crop call answerSubset
 * again first, so the answered cells match the window requested. Answered cells come from cell(),
 * so assertCells can check any window against the same formula.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import memdb.MemoryDatabase;
import oracle.spatial.georaster.TestRasters;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports of a 4 x 6 RGB test raster (cells at x = 1000 + 2 column, y = 5000 - 2 row, SRID
 * 32615) to files and BLOBs, on the memdb stand-in, which returns the cells of the subset asked.
 */
public class GeoRasterExportTest
{
  /**
   * answerSubset registers cells under this fragment at position 6 and the window at 7 to 10.
   */
  private static final String SUBSET = "sdo_geor.getRasterSubset";

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  private Connection m_conn;
  private STRUCT m_raster;

  @Before
  public void setUp()
  {
    MemoryDatabase.reset();
    // A static flag, set again before each test so every export starts from the same value.
    GeoRasterAdapter.serverside = false;
    // Column names and one row of values, naming the test raster's schema, table and column.
    MemoryDatabase.rows("all_sdo_geor_sysdata", new String[] {"OWNER", "TABLE_NAME", "COLUMN_NAME"},
                        new Object[] {TestRasters.SCHEMA, TestRasters.TABLE, TestRasters.COLUMN});
    m_conn = MemoryDatabase.connection();
    m_raster = TestRasters.struct(m_conn, 4, 6, TestRasters.metadata(4, 6, 3, "8BIT_U"));
    // The whole raster, rows 0..3 and columns 0..5; tests needing another window answer again
    // before exporting.
    answerSubset(0, 0, 3, 5);
  }

  /** Cell (row, column) of band b. */
  private static int cell( int row, int column, int b )
  {
    // Distinct within a band since column < 10, and at most cell(3, 5, 2) = 155, so every value
    // fits an unsigned byte.
    return 10 * row + column + 60 * b;
  }

  /** The host returns the cells of rows r0..r1, columns c0..c1, band after band. */
  private static void answerSubset( int r0, int c0, int r1, int c1 )
  {
    int rows = r1 - r0 + 1;
    int columns = c1 - c0 + 1;
    // Band-sequential index (b * rows + r) * columns + c: for rows 1..3 and columns 2..5, band 1,
    // row 0, column 0 lands at 12 with cell(1, 2, 1) = 72.
    byte[] cells = new byte[rows * columns * 3];
    for (int b = 0; b < 3; b++)
      for (int r = 0; r < rows; r++)
        for (int c = 0; c < columns; c++)
          cells[(b * rows + r) * columns + c] = (byte)cell(r0 + r, c0 + c, b);
    MemoryDatabase.answer(SUBSET, 6, new BLOB(cells));
    int[] window = {r0, c0, r1, c1};
    for (int i = 0; i < 4; i++)
      MemoryDatabase.answer(SUBSET, 7 + i, BigDecimal.valueOf(window[i]));
  }

  /** Checks the size and, within tolerance, the cells of an image of rows r0.., columns c0... */
  private static void assertCells( Raster image, int r0, int c0, int rows, int columns, int tolerance )
  {
    // getSample takes x (column) before y (row); the tolerance lets lossy output differ a little.
    assertEquals(columns, image.getWidth());
    assertEquals(rows, image.getHeight());
    assertEquals(3, image.getNumBands());
    for (int b = 0; b < 3; b++)
      for (int r = 0; r < rows; r++)
        for (int c = 0; c < columns; c++)
          assertEquals(cell(r0 + r, c0 + c, b), image.getSample(c, r, b), tolerance);
  }

  private File file( String name )
  {
    return new File(m_folder.getRoot(), name);
  }

  private static List<String> lines( String text )
  {
    // Splitting on any whitespace after trim makes the check independent of the world file's line
    // endings and padding.
    return Arrays.asList(text.trim().split("\\s+"));
  }

  /** The GeoTIFF tags of a TIFF: pixel scale, tie point and GeoKeyDirectory. */
  private static Object[] geotiffTags( byte[] tiff ) throws Exception
  {
    ImageReader reader = GeoRasterSRSAdapter.getTIFFReader();
    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff));
    reader.setInput(iis);
    // Only the first image's metadata is read.
    TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
    iis.close();
    return new Object[] {dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE).getAsDoubles(),
                         dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT).getAsDoubles(),
                         dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY).getAsInts()};
  }

  @Test
  public void tiffWithWorldFile() throws Exception
  {
    File tiff = file("out.tif");
    // WORLDFILE writes the side file beside the base name "out", with the .tfw extension for TIFF.
    GeoRasterAdapter.exportFromDB("TIFF", tiff.getPath(), "WORLDFILE", file("out").getPath(), null,
                                  m_raster, m_conn);
    assertCells(ImageIO.read(tiff).getRaster(), 0, 0, 4, 6, 0);
    // the centre of the first cell
    assertEquals(Arrays.asList("2.0", "0.0", "0.0", "-2.0", "1001.0", "4999.0"),
                 lines(new String(Files.readAllBytes(file("out.tfw").toPath()))));

    // layers 2 and 3, numbered from 1, pixel after pixel
    GeoRasterAdapter.exportFromDB("TIFF", tiff.getPath(), "layerNumbers=(2-3)", m_raster, m_conn);
    // Samples are pixel-interleaved: entry i belongs to pixel i / 2, that is row i / 12 and column
    // i / 2 % 6, and to band 1 + i % 2, the 0-based band of layer 2 or 3; i = 13 gives cell(1, 0,
    // 2) = 130.
    int[] expected = new int[4 * 6 * 2];
    for (int i = 0; i < expected.length; i++)
      expected[i] = cell(i / 12, i / 2 % 6, 1 + i % 2);
    assertArrayEquals(expected, ImageIO.read(tiff).getRaster().getPixels(0, 0, 6, 4, (int[])null));
  }

  @Test
  public void geotiffOfCropArea() throws Exception
  {
    // The crop is rows 1..3 and columns 2..5, a 3 x 4 image, so the answered window must match it.
    answerSubset(1, 2, 3, 5);
    File tiff = file("crop.tif");
    GeoRasterAdapter.exportFromDB("GEOTIFF", tiff.getPath(), "cropArea=(1,2,3,5)", m_raster, m_conn);
    byte[] bytes = Files.readAllBytes(tiff.toPath());
    assertCells(ImageIO.read(new ByteArrayInputStream(bytes)).getRaster(), 1, 2, 3, 4, 0);
    Object[] tags = geotiffTags(bytes);
    // Cells are 2 units wide and high.
    assertArrayEquals(new double[] {2, 2, 0}, (double[])tags[0], 0);
    // the upper-left corner of the first exported cell (row 1, column 2)
    assertArrayEquals(new double[] {0, 0, 0, 1004, 4998, 0}, (double[])tags[1], 1e-9);
    // model type projected, raster type PixelIsArea, projected coordinate system 32615
    assertArrayEquals(new int[] {1, 1, 0, 3, 1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, 32615},
                      (int[])tags[2]);
    // SRID 0: no coordinate system key
    m_raster = TestRasters.struct(m_conn, 4, 6, TestRasters.metadata(4, 6, 3, "8BIT_U")
                                    .replace("<SRID>32615<", "<SRID>0<"));
    GeoRasterAdapter.exportFromDB("GEOTIFF", tiff.getPath(), "cropArea=(1,2,3,5)", m_raster, m_conn);
    // The header's key count falls from 3 to 2 and the array from 16 to 12 ints, one four-int key
    // fewer.
    assertArrayEquals(new int[] {1, 1, 0, 2, 1024, 0, 1, 1, 1025, 0, 1, 1},
                      (int[])geotiffTags(Files.readAllBytes(tiff.toPath()))[2]);
  }

  @Test
  public void pngJpegAndBmp() throws Exception
  {
    String[] formats = {"PNG", "JPEG", "BMP"};
    for (int i = 0; i < formats.length; i++)
    {
      File out = file("out." + formats[i].toLowerCase());
      GeoRasterAdapter.exportFromDB(formats[i], out.getPath(), null, m_raster, m_conn);
      BufferedImage image = ImageIO.read(out);
      // JPEG is lossy, so its samples may differ by up to 12; PNG and BMP must match exactly.
      assertCells(image.getRaster(), 0, 0, 4, 6, formats[i].equals("JPEG") ? 12 : 0);
    }
  }

  @Test
  public void jpegBlockWrittenAsStored() throws Exception
  {
    // JPEG start and end markers around three bytes; the test expects the file to equal these
    // bytes as stored.
    byte[] jpeg = {(byte)0xFF, (byte)0xD8, 1, 2, 3, (byte)0xFF, (byte)0xD9};
    m_raster = TestRasters.struct(m_conn, 4, 6, TestRasters.metadata(4, 6, 3, "8BIT_U")
                                    .replace("<type>NONE</type></compression>", "<type>JPEG-F</type></compression>"));
    // The stored block comes from the block locator call, answered at position 1.
    MemoryDatabase.answer("sdo_geor.getRasterBlockLocator(gr,0,0,0,0,", 1, new BLOB(jpeg));
    File out = file("block.jpg");
    GeoRasterAdapter.exportFromDB("JPEG", out.getPath(), null, m_raster, m_conn);
    assertArrayEquals(jpeg, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void jpeg2000() throws Exception
  {
    File jp2 = file("out.jp2");
    GeoRasterAdapter.exportFromDB("JP2", jp2.getPath(), null, m_raster, m_conn);
    byte[] bytes = Files.readAllBytes(jp2.toPath());
    // the JP2 signature box
    assertEquals(0x6A502020, ((bytes[4] & 0xff) << 24) | ((bytes[5] & 0xff) << 16) | ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff));
    assertCells(ImageIO.read(jp2).getRaster(), 0, 0, 4, 6, 0);

    // a packed-int RGB image of the client's own, written losslessly
    BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
    // TYPE_INT_RGB packs red, green and blue in the low 24 bits: 0xFF807F gives 255, 128, 127 and
    // 0x01FE00 gives 1, 254, 0, which must come back exactly.
    rgb.setRGB(0, 0, 0xFF807F);
    rgb.setRGB(1, 0, 0x01FE00);
    File client = file("client.jp2");
    GeoRasterAdapter.exportToFile("JP2", rgb, client.getPath());
    assertArrayEquals(new int[] {255, 128, 127, 1, 254, 0},
                      ImageIO.read(client).getRaster().getPixels(0, 0, 2, 1, (int[])null));
  }

  @Test
  public void blobsWithWorldFile() throws Exception
  {
    BLOB[] blob = {new BLOB()};
    CLOB[] worldFile = {new CLOB()};
    // One-element arrays receive the BLOB and CLOB written; the returned string is compared as it
    // stands.
    assertEquals("NONE", GeoRasterAdapter.exportFromDB("BMP", blob, "WORLDFILE", worldFile, null, m_raster));
    assertCells(ImageIO.read(blob[0].getBinaryStream()).getRaster(), 0, 0, 4, 6, 0);
    assertEquals(Arrays.asList("2.0", "0.0", "0.0", "-2.0", "1001.0", "4999.0"),
                 lines(worldFile[0].getSubString(1, (int)worldFile[0].length())));

    BLOB geotiff = new BLOB();
    assertEquals("NONE", GeoRasterAdapter.exportFromDB("GEOTIFF", new BLOB[] {geotiff}, null, m_raster));
    byte[] bytes = geotiff.getBytes(1, (int)geotiff.length());
    assertCells(ImageIO.read(new ByteArrayInputStream(bytes)).getRaster(), 0, 0, 4, 6, 0);
    // Uncropped, the tie point is the raster's own corner, 1000, 5000, against 1004, 4998 for the
    // crop above.
    assertArrayEquals(new double[] {0, 0, 0, 1000, 5000, 0}, (double[])geotiffTags(bytes)[1], 1e-9);
    // The coordinate system for the GeoTIFF keys is looked up in mdsys.sdo_coord_ref_sys with the
    // raster's SRID bound.
    assertTrue(MemoryDatabase.last("mdsys.sdo_coord_ref_sys").binds.containsValue(TestRasters.SRID));
  }

  @Test
  public void rationalPolynomialModelAsRpbFile() throws Exception
  {
    // row = 2 - 2 Y + ..., column = 3 + 3 X, with X = (x - 1006) / 6 and Y = (y - 4996) / 4; term k
    // from 4 on of the row numerator has the coefficient k / 1000000
    StringBuilder p = new StringBuilder("0 0 -1 0");
    StringBuilder zeros = new StringBuilder();
    for (int k = 4; k < 20; k++)
    {
      p.append(' ').append(k / 1e6);
      zeros.append(" 0");
    }
    // The replace writes the constant-1 polynomial again with 3 variables, order 3 and 20
    // coefficients, 1 followed by zeros.
    String model = TestRasters.polynomialModel("2 3 1006 4996 0 2 3 6 4 1", "3 3 20", p.toString(),
                                               "3 3 20", "0 1 0 0" + zeros)
      .replace("nVars=\"0\" order=\"0\" nCoefficients=\"1\"><polynomialCoefficients>1<",
               "nVars=\"3\" order=\"3\" nCoefficients=\"20\"><polynomialCoefficients>1 0 0 0" + zeros + "<");
    m_raster = TestRasters.struct(m_conn, 4, 6, TestRasters.metadata(4, 6, 3, "8BIT_U")
                                    .replaceAll("(?s)  <polynomialModel.*</polynomialModel>\n", model));
    // DGRPC writes the model as out.rpb beside the base name; the image path is null.
    GeoRasterAdapter.exportFromDB("TIFF", null, "DGRPC", file("out").getPath(), null, m_raster, m_conn);
    String rpb = new String(Files.readAllBytes(file("out.rpb").toPath()));
    // lineOffset 2 and longScale 6 come from the model's row offset and x scale.
    assertTrue(rpb, rpb.contains("\tlineOffset = 2.000000000000000E+00;\n"));
    assertTrue(rpb, rpb.contains("\tlongScale = 6.000000000000000E+00;\n"));
    // RPC00B terms: 1, L, P, H, LP, LH, PH, L^2, ...: LP is the term XY, k = 5
    assertTrue(rpb, rpb.contains("\tlineNumCoef = (\n\t\t\t+0.000000000000000E+00,\n\t\t\t+0.000000000000000E+00," +
                                 "\n\t\t\t-1.000000000000000E+00,\n\t\t\t+0.000000000000000E+00," +
                                 "\n\t\t\t+5.000000000000000E-06,\n\t\t\t+6.000000000000000E-06," +
                                 "\n\t\t\t+8.000000000000000E-06,\n\t\t\t+4.000000000000000E-06,"));
    // at pyramid level 1 the cell scales halve
    GeoRasterAdapter.exportFromDB("TIFF", null, "DGRPC", file("out").getPath(), "pLevel=1", m_raster, m_conn);
    rpb = new String(Files.readAllBytes(file("out.rpb").toPath()));
    // The row scale of 2 halves to 1 at level 1.
    assertTrue(rpb, rpb.contains("\tlineScale = 1.000000000000000E+00;\n"));
  }
}

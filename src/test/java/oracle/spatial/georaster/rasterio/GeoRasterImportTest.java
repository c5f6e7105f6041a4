/*
 * Checks that GeoRasterAdapter turns image files and BLOBs into a raster object: TIFF and GeoTIFF,
 * PNG with a world file, JPEG kept whole or decoded, and a deflated BLOB, plus the parsing of the
 * storage parameter string. Each test draws a patterned image with image(), writes it to a
 * temporary folder, imports it against a MemoryDatabase connection that setUp resets, and then
 * reads back what the import recorded. stored() checks the UPDATE that wrote the raster object to
 * its row and returns that object's metadata, and blocks() gathers the block INSERTs into RDT_1 so
 * single cells can be checked by offset. A test that imports twice calls setUp() again in between,
 * so the second import's statements are not mixed with the first's.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.spatial.georaster.TestRasters;
import oracle.sql.BLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports of image files and BLOBs into a new raster object (RDT_1 / 7 in TESTUSER.IMAGES) on the
 * memdb stand-in: the raster object written to its row and the blocks written to the RDT.
 */
public class GeoRasterImportTest
{
  /**
   * Gives each test an empty directory for its image and world files, removed after the test.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  private Connection m_conn;

  @Before
  public void setUp()
  {
    // Clears the statements recorded by earlier imports; tests that import twice call setUp()
    // again for this reason.
    MemoryDatabase.reset();
    // Imports run client side, which is why a non-numeric block size in storageParameters yields
    // null rather than an error.
    GeoRasterAdapter.serverside = false;
    // One sysdata row naming the schema, table and column whose UPDATE stored() looks for.
    MemoryDatabase.rows("all_sdo_geor_sysdata", new String[] {"OWNER", "TABLE_NAME", "COLUMN_NAME"},
                        new Object[] {TestRasters.SCHEMA, TestRasters.TABLE, TestRasters.COLUMN});
    m_conn = MemoryDatabase.connection();
  }

  /** A raster object as a new one is: without metadata. */
  private STRUCT newRaster()
  {
    // Attribute 1 is left null and, in the PNG test, is read back as the spatial extent once
    // spatialextent=true is given; the last attribute, the metadata, stays null.
    Object[] attributes = {BigDecimal.valueOf(21001), null, TestRasters.RDT,
                           BigDecimal.valueOf(TestRasters.RID), null};
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", m_conn), m_conn,
                      attributes);
  }

  /** An image whose cell (x, y) of band b is (x + 3y + 50b) mod 256. */
  static BufferedImage image( int width, int height, int type )
  {
    // For a 40 by 30 three-band image, cell x = 32, y = 16 of band 1 holds 32 + 48 + 50 = 130, the
    // value the TIFF test reads back from its blocks.
    BufferedImage image = new BufferedImage(width, height, type);
    WritableRaster raster = image.getRaster();
    // Every band of every image type is set through the WritableRaster; the mod 256 keeps values
    // inside one byte, so 16-bit images get the same small values.
    for (int b = 0; b < raster.getNumBands(); b++)
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          raster.setSample(x, y, b, (x + 3 * y + 50 * b) % 256);
    return image;
  }

  private File write( BufferedImage image, String format, String name ) throws Exception
  {
    File file = new File(m_folder.getRoot(), name);
    // ImageIO.write returns false when no writer exists for the format, so the assert stops the
    // test before an import of a missing file.
    assertTrue(ImageIO.write(image, format, file));
    return file;
  }

  /** The metadata of the raster object that the import returned and wrote to the raster's row. */
  private JGeoRasterMeta stored( STRUCT georaster ) throws Exception
  {
    // Only the last matching UPDATE counts; bind 1 must be the very STRUCT the import returned and
    // bind 2 the RDT name.
    Recorded update = MemoryDatabase.last("UPDATE \"TESTUSER\".\"IMAGES\" t SET t.\"RASTER\" = ?");
    assertSame(georaster, update.binds.get(1));
    assertEquals(TestRasters.RDT, update.binds.get(2));
    // Metadata is read from the returned object, which the assertSame has shown to be the one
    // written to the row.
    return new JGeoRaster(georaster).getMetadataObject();
  }

  /** The blocks inserted into the RDT, by "band block,row block,column block". */
  private static Map<String,byte[]> blocks()
  {
    Map<String,byte[]> blocks = new HashMap<>();
    // Statements are scanned in recording order, so a later INSERT with the same block key
    // replaces an earlier one.
    for (Recorded r : MemoryDatabase.statements())
      if (r.sql.startsWith("INSERT INTO \"TESTUSER\".\"RDT_1\""))
      {
        assertEquals(BigDecimal.valueOf(TestRasters.RID), r.binds.get(1));
        // Binds 3, 4 and 5 give the band, row and column block numbers and bind 7 the block bytes,
        // so "0,1,2" is band block 0, row block 1, column block 2.
        blocks.put(r.binds.get(3) + "," + r.binds.get(4) + "," + r.binds.get(5), (byte[])r.binds.get(7));
      }
    return blocks;
  }

  private static void assertSize( RasterInfo ri, long rows, long columns, long bands, String cellDepth )
  {
    // Dimension 0 counts rows, 1 columns and 2 bands, so a 40 by 30 image has 30 rows and 40
    // columns.
    assertEquals(Long.valueOf(rows), ri.getDimensionSize(0));
    assertEquals(Long.valueOf(columns), ri.getDimensionSize(1));
    assertEquals(Long.valueOf(bands), ri.getDimensionSize(2));
    assertEquals(cellDepth, ri.getCellDepth());
  }

  @Test
  public void tiffIsStoredInBlocks() throws Exception
  {
    File tiff = write(image(40, 30, BufferedImage.TYPE_3BYTE_BGR), "tiff", "rgb.tif");
    STRUCT georaster = GeoRasterAdapter.loadFromFile("TIFF", tiff.getPath(), "blocksize=(16,16)",
                                                     newRaster(), m_conn);
    RasterInfo ri = stored(georaster).getRasterInfo();
    assertSize(ri, 30, 40, 3, "8BIT_U");
    assertEquals("REGULAR", ri.getBlockingType());
    assertEquals(Long.valueOf(16), ri.getBlockSize(0));
    assertEquals(Long.valueOf(16), ri.getBlockSize(1));
    // A band block size of 3 holds all three bands of the RGB image in one band block.
    assertEquals(Long.valueOf(3), ri.getBlockSize(2));
    assertEquals("BSQ", ri.getInterleaving());
    // the old blocks go first
    assertTrue(MemoryDatabase.statements().get(1).sql.startsWith("DELETE FROM \"TESTUSER\".\"RDT_1\""));

    Map<String,byte[]> blocks = blocks();
    // Rows need ceil(30 / 16) = 2 blocks and columns ceil(40 / 16) = 3, with a single band block:
    // 2 * 3 = 6.
    assertEquals(6, blocks.size());
    byte[] block = blocks.get("0,1,2");
    // Block "0,1,2" covers rows 16 to 31 and columns 32 to 47; with BSQ each band fills 256 bytes,
    // so a cell sits at band * 256 + row * 16 + column.
    assertEquals(16 * 16 * 3, block.length);
    // band 1, first row and column of the block: cell x = 32, y = 16
    assertEquals((32 + 48 + 50) % 256, block[256] & 0xff);
    // beyond the last column (x = 40) and the last row (y = 30): padding
    assertEquals(0, block[8]);
    // Row 14 of row block 1 is y = 30, one past the last row, so it is padding too.
    assertEquals(0, block[14 * 16]);
    // Band 2, row 13, column 7 is the last real cell, x = 39, y = 29: 39 + 87 + 100 = 226.
    assertEquals(39 + 3 * 29 + 100, block[2 * 256 + 13 * 16 + 7] & 0xff);
  }

  @Test
  public void geotiffIsGeoreferencedByItsTags() throws Exception
  {
    BufferedImage image = image(20, 10, BufferedImage.TYPE_BYTE_GRAY);
    ImageWriter writer = BLOBWriter.getWriter("TIFF");
    // A TIFF directory built from the writer's default metadata lets GeoTIFF fields be added and
    // then turned back into metadata for the write.
    TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(null, null));
    GeoTIFFTagSet tags = GeoTIFFTagSet.getInstance();
    // Each cell is 30 model units wide and high.
    dir.addTIFFField(new TIFFField(tags.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE,
                                   3, new double[] {30, 30, 0}));
    // The tie point maps raster position (0, 0) to model point (440720, 3751320), the outer corner
    // of the first cell.
    dir.addTIFFField(new TIFFField(tags.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE,
                                   6, new double[] {0, 0, 0, 440720, 3751320, 0}));
    // Following the GeoTIFF key directory layout, the header gives version 1, key revision 1,
    // minor revision 0 and three keys, each as id, location 0 (value inline), count 1 and value;
    // key 3072 carries 26911, which the test expects as the model SRID.
    char[] keys = {1, 1, 0, 3, 1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, 26911};
    dir.addTIFFField(new TIFFField(tags.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT,
                                   keys.length, keys));
    File file = new File(m_folder.getRoot(), "geo.tif");
    ImageOutputStream out = ImageIO.createImageOutputStream(file);
    writer.setOutput(out);
    writer.write(new IIOImage(image, null, dir.getAsMetadata()));
    // Closing flushes the stream so the file is complete before the import reads it.
    out.close();

    // No storage parameters are given; the georeference checked below can only come from the tags
    // written above.
    STRUCT georaster = GeoRasterAdapter.loadFromFile("GEOTIFF", file.getPath(), null, newRaster(), m_conn);
    JGeoRasterMeta meta = stored(georaster);
    assertSize(meta.getRasterInfo(), 10, 20, 1, "8BIT_U");
    SpatialReferenceInfo sri = meta.getSpatialReferenceInfo();
    assertEquals(Boolean.TRUE, sri.isReferenced());
    assertEquals(Integer.valueOf(26911), sri.getModelSRID());
    // the centre of the first cell, and of the cell in row 2, column 3
    assertArrayEquals(new double[] {440735, 3751305}, sri.getModelCoordinate(0, 0, 0), 1e-6);
    // Cell centres sit half a cell from the tie point: row 0, column 0 gives 440720 + 15 and
    // 3751320 - 15, and row 2, column 3 gives 440720 + 3 * 30 + 15 = 440825 and 3751320 - 2 * 30 -
    // 15 = 3751245.
    assertArrayEquals(new double[] {440825, 3751245}, sri.getModelCoordinate(2, 3, 0), 1e-6);
    byte[] block = blocks().get("0,0,0");
    // With no block size the whole 20 by 10 single-band image is one block of 200 bytes.
    assertEquals(200, block.length);
    // Row 2, column 3 is x = 3, y = 2, giving 3 + 6 = 9.
    assertEquals(3 + 6, block[2 * 20 + 3]);
  }

  @Test
  public void pngWithWorldFileSetsSpatialExtent() throws Exception
  {
    File png = write(image(8, 6, BufferedImage.TYPE_USHORT_GRAY), "png", "gray16.png");
    File worldFile = new File(m_folder.getRoot(), "gray16.pgw");
    // World file lines are the x cell size, two rotation terms, the negative y cell size, then the
    // centre of the upper-left cell, which is why cell (0, 0) below maps to (500005, 4199995).
    Files.write(worldFile.toPath(), "10\n0\n0\n-10\n500005\n4199995\n".getBytes());
    // The SRID 32615 follows the world file's name after a comma; blocking=false stores the image
    // unblocked and spatialextent=true fills attribute 1 of the raster object.
    STRUCT georaster = GeoRasterAdapter.loadFromFile("PNG", png.getPath(), "WORLDFILE",
                                                     worldFile.getPath() + ",32615",
                                                     "blocking=false spatialextent=true",
                                                     newRaster(), m_conn);
    JGeoRasterMeta meta = stored(georaster);
    assertSize(meta.getRasterInfo(), 6, 8, 1, "16BIT_U");
    assertEquals("NONE", meta.getRasterInfo().getBlockingType());
    SpatialReferenceInfo sri = meta.getSpatialReferenceInfo();
    assertEquals(Integer.valueOf(32615), sri.getModelSRID());
    assertArrayEquals(new double[] {500005, 4199995}, sri.getModelCoordinate(0, 0, 0), 1e-6);
    JGeometry extent = JGeometry.load((STRUCT)georaster.getAttributes()[1]);
    assertEquals(32615, extent.getSRID());
    // The extent runs along the cell edges: x from 500005 - 5 = 500000 to 500000 + 8 * 10 =
    // 500080, and y from 4199995 + 5 = 4200000 down to 4200000 - 6 * 10 = 4199940.
    assertArrayEquals(new double[] {500000, 4199940, 500080, 4200000}, extent.getMBR(), 1e-6);
    // one block of 16-bit cells, big-endian
    byte[] block = blocks().get("0,0,0");
    // Unblocked, the 8 by 6 image of two-byte cells is one block of 96 bytes.
    assertEquals(6 * 8 * 2, block.length);
    // Row 2, column 3 is cell index 2 * 8 + 3 = 19, bytes 38 and 39, high byte first, value 3 + 6
    // = 9.
    assertEquals(3 + 6, ((block[2 * (2 * 8 + 3)] & 0xff) << 8) | (block[2 * (2 * 8 + 3) + 1] & 0xff));

    // the SRID given as a storage parameter instead of after the world file's name
    setUp();
    // The world file name without a comma part leaves the SRID to the storage parameter.
    georaster = GeoRasterAdapter.loadFromFile("PNG", png.getPath(), "WORLDFILE", worldFile.getPath(),
                                              "blocksize=(16,16,1) srid=32615", newRaster(), m_conn);
    assertEquals(Integer.valueOf(32615), stored(georaster).getSpatialReferenceInfo().getModelSRID());
  }

  @Test
  public void jpegKeptAsOneBlockOrDecoded() throws Exception
  {
    File jpeg = write(image(24, 16, BufferedImage.TYPE_3BYTE_BGR), "jpeg", "rgb.jpg");
    // compression=JPEG-F keeps the JPEG file unchanged as the raster's single block, as the byte
    // comparison below shows.
    STRUCT georaster = GeoRasterAdapter.loadFromFile("JPEG", jpeg.getPath(), "compression=JPEG-F",
                                                     newRaster(), m_conn);
    RasterInfo ri = stored(georaster).getRasterInfo();
    assertSize(ri, 16, 24, 3, "8BIT_U");
    assertEquals("JPEG-F", ri.getCompressionType());
    Map<String,byte[]> blocks = blocks();
    assertEquals(1, blocks.size());
    assertArrayEquals(Files.readAllBytes(jpeg.toPath()), blocks.get("0,0,0"));

    setUp();
    // Without a compression parameter the JPEG is decoded; only the block length, 16 * 24 * 3 =
    // 1152 bytes, is checked, since JPEG is lossy and cells need not equal image().
    georaster = GeoRasterAdapter.loadFromFile("JPEG", jpeg.getPath(), null, newRaster(), m_conn);
    ri = stored(georaster).getRasterInfo();
    assertSize(ri, 16, 24, 3, "8BIT_U");
    assertEquals("NONE", ri.getCompressionType());
    assertEquals(16 * 24 * 3, blocks().get("0,0,0").length);
  }

  @Test
  public void blobIsStoredDeflated() throws Exception
  {
    ByteArrayOutputStream tiff = new ByteArrayOutputStream();
    ImageIO.write(image(5, 4, BufferedImage.TYPE_BYTE_GRAY), "tiff", tiff);
    // The raster object goes in as a one-element array, and stored() checks element 0 as the
    // object written to the row.
    STRUCT[] georaster = {newRaster()};
    assertEquals("NONE", GeoRasterAdapter.loadFromBlob("TIFF", new BLOB(tiff.toByteArray()),
                                                       "blocksize=(256,256) compression=deflate",
                                                       georaster));
    RasterInfo ri = stored(georaster[0]).getRasterInfo();
    assertSize(ri, 4, 5, 1, "8BIT_U");
    assertEquals("DEFLATE", ri.getCompressionType());
    // The block is inflated before checking, since compression=deflate stores it as a zlib stream;
    // it holds 4 * 5 = 20 cells, not the 256 by 256 asked for.
    byte[] cells = new InflaterInputStream(new ByteArrayInputStream(blocks().get("0,0,0"))).readAllBytes();
    assertEquals(20, cells.length);
    // Row 3, column 4 is x = 4, y = 3, giving 4 + 9 = 13.
    assertEquals(4 + 9, cells[3 * 5 + 4]);
  }

  @Test
  public void storageParameters() throws Exception
  {
    JGeoRasterAdapter adapter = GeoRasterAdapter.parseStorageParam("blocksize=(256,128) compression=deflate",
                                                                   new JGeoRasterAdapter());
    // The first block size number is rows (Y) and the second columns (X); with no third number the
    // band block size stays -1.
    assertEquals(256, adapter.getBlockSizeY());
    assertEquals(128, adapter.getBlockSizeX());
    assertEquals(-1, adapter.getBlockSizeB());
    assertTrue(adapter.getMustBlock());
    // The compression name comes back upper-cased.
    assertEquals("DEFLATE", adapter.getCompressionFormat());

    // Parameters may be separated by a comma as well as by spaces, and optimalPadding here and
    // optimalpadding in the padding test are both accepted.
    adapter = GeoRasterAdapter.parseStorageParam(
      "blocking=optimalPadding, blocksize=(100,100,1) compression=JPEG-B quality=90 srid=4326",
      new JGeoRasterAdapter());
    assertTrue(adapter.optimizeBlock);
    assertEquals(1, adapter.getBlockSizeB());
    // JPEG-B is reported as JPEG-F.
    assertEquals("JPEG-F", adapter.getCompressionFormat());
    assertEquals(4326, adapter.getSRID());

    // A zero block size, an unknown parameter name and an unsupported compression each throw.
    for (String bad : new String[] {"blocksize=(0,256)", "colour=rgb", "compression=lzw"})
      try
      {
        GeoRasterAdapter.parseStorageParam(bad, new JGeoRasterAdapter());
        fail(bad);
      }
      catch (GeoRasterException e)
      {
        // The message must begin with one of the codes -13407, -13408 or -13484 and a semicolon.
        assertTrue(e.getMessage(), e.getMessage().matches("-134(07|08|84);.*"));
      }
    // client side, a block size that is not a number gives no adapter
    assertNull(GeoRasterAdapter.parseStorageParam("blocksize=(a,b)", new JGeoRasterAdapter()));
  }

  @Test
  public void optimalPaddingEvensOutBlocks() throws Exception
  {
    File tiff = write(image(40, 30, BufferedImage.TYPE_BYTE_GRAY), "tiff", "gray.tif");
    STRUCT georaster = GeoRasterAdapter.loadFromFile("TIFF", tiff.getPath(),
                                                     "blocking=optimalpadding blocksize=(16,16)",
                                                     newRaster(), m_conn);
    RasterInfo ri = stored(georaster).getRasterInfo();
    // 30 rows in 2 blocks of 15, 40 columns in 3 blocks of 14
    assertEquals(Long.valueOf(15), ri.getBlockSize(0));
    assertEquals(Long.valueOf(14), ri.getBlockSize(1));
    // Block counts stay those of 16-cell blocks, 2 and 3, so 6 blocks remain; 15 = 30 / 2 and 14 =
    // 40 / 3 rounded up, leaving 3 * 14 = 42 stored columns instead of 48.
    assertEquals(6, blocks().size());
  }
}

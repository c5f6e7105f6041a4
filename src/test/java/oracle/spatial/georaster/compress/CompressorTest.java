/*
 * Round-trips 32 x 24 blocks of 8-bit cells through Compressor's DEFLATE, JPEG and JPEG 2000
 * methods. Lossless methods must return the input byte for byte, while JPEG and lossy JPEG 2000
 * must stay within a mean cell difference. Byte-array calls report failures as GeoRasterException.
 * BLOB and table calls return a status string instead, "NONE" on success. setUp answers the
 * dbms_assert.qualified_sql_name call with RDT_1.
 */
package oracle.spatial.georaster.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import org.junit.Before;
import org.junit.Test;

/**
 * Compresses blocks and decompresses them again with JPEG, DEFLATE and JPEG 2000: on byte
 * arrays, on BLOBs, and on raster data tables whose rows the database stand-in serves.
 */
public class CompressorTest
{
  /**
   * Every block built by block() and indexed by index() is W x H cells.
   */
  private static final int W = 32;
  private static final int H = 24;
  private static final int U8 = Compressor.CDT_8BIT_U;
  private static final int BIP = Compressor.INTLVG_BIP;
  private static final int BSQ = Compressor.INTLVG_BSQ;
  private static final int BIL = Compressor.INTLVG_BIL;

  @Before
  public void setUp()
  {
    MemoryDatabase.reset();
    MemoryDatabase.answer("dbms_assert.qualified_sql_name", 1, "RDT_1");
  }

  @Test
  public void byteArraysRoundTrip() throws Exception
  {
    byte[] raw = block(3, BIP);

    // The smooth gradient must deflate to fewer bytes than the raw block and inflate back exactly.
    byte[] deflated = Compressor.compressData("DEFLATE", raw, U8, W, H, 3, BIP, 0, 1024);
    assertTrue(deflated.length < raw.length);
    assertArrayEquals(raw, decompress("DEFLATE", deflated, 3, BIP, 0));

    // Encoded as JPEG-B at quality 90 and decoded with the method name "JPEG", the mean cell
    // difference must be at most 3.
    byte[] jpeg = Compressor.compressData("JPEG-B", raw, U8, W, H, 3, BIP, 90, 0);
    assertClose(raw, decompress("JPEG", jpeg, 3, BIP, 90), 3);

    // JP2-F with ratio 0 is lossless, while JP2-C at ratio 0.25 must be smaller than that stream.
    byte[] jp2 = Compressor.compressData("JP2-F", raw, null, U8, W, H, 3, BIP, 0f, "", 0);
    assertArrayEquals(raw, decompressJP2("JP2-F", jp2, 3, BIP, 0f));
    byte[] lossy = Compressor.compressData("JP2-C", raw, null, U8, W, H, 3, BIP, 0.25f, "", 0);
    assertTrue(lossy.length < jp2.length);
    assertClose(raw, decompressJP2("JP2-C", lossy, 3, BIP, 0f), 3);
    // lossless on 16-bit cells: 20 x 12 cells of 1000 + 700x + 1300y, big-endian
    byte[] cells = new byte[20 * 12 * 2];
    for (int i = 0; i < 240; i++)
    {
      cells[2 * i] = (byte)((1000 + 700 * (i % 20) + 1300 * (i / 20)) >> 8);
      cells[2 * i + 1] = (byte)(1000 + 700 * (i % 20) + 1300 * (i / 20));
    }
    BLOB[] out = {new BLOB()};
    // The 16-bit stream goes through the BLOB form of decompressData. The exact match shows the
    // big-endian byte order is kept.
    assertEquals("NONE", Compressor.decompressData("JP2-F", new BLOB(Compressor.compressData(
      "JP2-F", cells, null, Compressor.CDT_16BIT_U, 20, 12, 1, BIP, 0f, "", 0)), out,
      Compressor.CDT_16BIT_U, 1, BIP, 0f, -1, 0, 0, -1, -1, null));
    assertArrayEquals(cells, bytes(out[0]));

    try
    {
      // An unrecognised JP2 variant throws with the bare message "-13484;".
      Compressor.compressData("JP2-X", raw, null, U8, W, H, 3, BIP, 0f, "", 0);
      fail();
    }
    catch (GeoRasterException e)
    {
      assertEquals("-13484;", e.getMessage());
    }
    try
    {
      // The same 480-byte buffer serves as 10 x 12 cells of four bytes, so only the cell depth
      // differs from the call above.
      Compressor.compressData("JP2-F", cells, null, Compressor.CDT_32BIT_U, 10, 12, 1, BIP, 0f,
                              "", 0);
      fail("32-bit cells do not come back from JPEG 2000");
    }
    catch (GeoRasterException e)
    {
      assertEquals("-13466; Unsupported celldepth.", e.getMessage());
    }
  }

  @Test
  public void blobsRoundTrip() throws Exception
  {
    // Each of the four band and interleaving pairs is JPEG-F coded at quality 85 and must come
    // back within a mean difference of 4.
    for (int bands : new int[] {1, 3})
      for (int interleaving : new int[] {BIP, BSQ})
      {
        byte[] raw = block(bands, interleaving);
        BLOB[] jpeg = {new BLOB()};
        assertEquals("NONE", Compressor.compressData("JPEG-F", new BLOB(raw), jpeg, U8, W, H,
                                                     bands, interleaving, 85));
        assertClose(raw, decompress("JPEG-F", bytes(jpeg[0]), bands, interleaving, 85), 4);
      }

    byte[] raw = block(3, BSQ);
    BLOB[] deflated = {new BLOB()};
    assertEquals("NONE", Compressor.compressData("DEFLATE", new BLOB(raw), deflated, U8, W, H, 3,
                                                 BSQ, 0));
    assertArrayEquals(raw, decompress("DEFLATE", bytes(deflated[0]), 3, BSQ, 0));

    // JPEG 2000, lossless, decoded whole and then as a window of two bands
    BLOB[] jp2 = {new BLOB()};
    assertEquals("NONE", Compressor.compressData("JP2-F", new BLOB(raw), jp2, U8, W, H, 3, BSQ,
                                                 0f, "rgbcolorspace"));
    assertArrayEquals(raw, decompressJP2("JP2-F", bytes(jp2[0]), 3, BSQ, 0f));
    BLOB[] window = {new BLOB()};
    // The window takes columns 4 to 9 and rows 2 to 3, with bands 2 then 0 in the listed order,
    // and is written BIP from a BSQ source. That is 6 x 2 cells x 2 bands = 24 bytes.
    assertEquals("NONE", Compressor.decompressData("JP2-F", jp2[0], window, U8, 3, BIP, 0f, -1,
                                                   4, 2, 9, 3, "2,0"));
    byte[] expected = new byte[6 * 2 * 2];
    for (int y = 2; y <= 3; y++)
      for (int x = 4; x <= 9; x++)
        for (int b = 0; b < 2; b++)
          expected[((y - 2) * 6 + x - 4) * 2 + b] = raw[index(3, BSQ, x, y, 2 - 2 * b)];
    assertArrayEquals(expected, bytes(window[0]));

    // status strings: unknown method, unsupported bands, codec failure
    assertEquals("-13484;", Compressor.compressData("JP2", new BLOB(raw), jp2, U8, W, H, 3, BSQ,
                                                    0f, ""));
    assertEquals("-13484;", Compressor.decompressData("JPEG", jp2[0], window, U8, 3, BIP, 0f, -1,
                                                      0, 0, -1, -1, null));
    // Only the prefix is checked, so text may follow the semicolon.
    assertTrue(Compressor.compressData("JPEG", new BLOB(block(2, BIP)), window, U8, W, H, 2, BIP,
                                       75).startsWith("-13466;"));
    // Uncompressed bytes given to DEFLATE decompression fail with a status starting "-13485;".
    assertTrue(Compressor.decompressData("DEFLATE", new BLOB(raw), window, U8, 3, BSQ, 0)
               .startsWith("-13485;"));
  }

  @Test
  public void rasterDataTablesRoundTrip() throws Exception
  {
    NUMBER rawId = new NUMBER(1);
    NUMBER packedId = new NUMBER(2);
    byte[] raw = block(3, BIP);
    // Both methods move one block from raster 1 to raster 2 in the same table and back again.
    for (String method : new String[] {"DEFLATE", "JPEG"})
    {
      BLOB packed = new BLOB();
      serve(new BLOB(raw), packed, false);
      assertEquals("NONE", Compressor.compressData(method, "RDT_1", rawId, "RDT_1", packedId, 0,
                                                   U8, W, H, 3, BIP, 90, H, W));
      // The target rows of raster 2 at pyramid 0 are selected for update; the rasterid and pyramid
      // binds come from packedId and 0.
      Recorded list = MemoryDatabase.last("for update");
      assertEquals("select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from "
                   + "RDT_1 where rasterid = ? and pyramidlevel = ? for update", list.sql);
      assertEquals(packedId, list.binds.get(1));
      assertEquals(0, list.binds.get(2));
      Recorded find = MemoryDatabase.last("and columnblocknumber = ?");
      assertEquals(rawId, find.binds.get(1));
      // Binds 2 to 5 are all 0, matching the zero pyramid level and block numbers of the served
      // listing row.
      assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(find.binds.get(2), find.binds.get(3),
                                                            find.binds.get(4), find.binds.get(5)));
      assertEquals("RDT_1", MemoryDatabase.last("dbms_assert").binds.get(2));

      BLOB restored = new BLOB();
      // The roles swap here: the compressed block becomes the source and restored becomes the
      // target.
      serve(packed, restored, false);
      assertEquals("NONE", Compressor.decompressData(method, "RDT_1", packedId, "RDT_1", rawId, 0,
                                                     U8, 3, BIP, 90));
      if (method.equals("DEFLATE"))
        assertArrayEquals(raw, bytes(restored));
      else
        assertClose(raw, bytes(restored), 3);
      // After decompression the listing locks rawId and the source is read from packedId, the
      // reverse of compression.
      assertEquals(rawId, MemoryDatabase.last("for update").binds.get(1));
      assertEquals(packedId, MemoryDatabase.last("and columnblocknumber = ?").binds.get(1));
    }

    // a target block with no source block
    MemoryDatabase.rows("select rasterblock from", new String[] {"rasterblock"});
    // The source query now has only a header and no rows, so compression returns the status
    // "-13485;".
    assertEquals("-13485;", Compressor.compressData("DEFLATE", "RDT_1", rawId, "RDT_1", packedId,
                                                    0, U8, W, H, 3, BIP, 90, H, W));
  }

  @Test
  public void jpeg2000RasterDataTablesRoundTrip() throws Exception
  {
    NUMBER rawId = new NUMBER(1);
    NUMBER packedId = new NUMBER(2);
    byte[] raw = block(3, BIL);
    BLOB packed = new BLOB();
    // Pyramid -1 is passed below, so the listing row also carries the pyramidlevel column.
    serve(new BLOB(raw), packed, true);
    assertEquals("NONE", Compressor.compressData("JP2-C", "RDT_1", rawId, "RDT_1", packedId, -1,
                                                 U8, W, H, 3, BIL, 0f, "", H, W));
    Recorded list = MemoryDatabase.last("for update");
    // With pyramid -1 the listing query has no pyramid condition.
    assertTrue(list.sql.endsWith("RDT_1 where rasterid = ? for update"));
    assertEquals(packedId, list.binds.get(1));
    assertEquals(rawId, MemoryDatabase.last("and columnblocknumber = ?").binds.get(1));

    BLOB restored = new BLOB();
    serve(packed, restored, true);
    assertEquals("NONE", Compressor.decompressData("JP2-C", "RDT_1", packedId, "RDT_1", rawId, -1,
                                                   U8, 3, BIL, 0f, -1, 0, 0, -1, -1, null));
    // At ratio 0 the JP2-C round trip is exact.
    assertArrayEquals(raw, bytes(restored));

    // two blocks side by side, at (ultx, ulty) = (100, 50), read back as one window across both
    BLOB right = new BLOB(Compressor.compressData("JP2-F", block(3, BIP), null, U8, W, H, 3, BIP,
                                                  0f, "", 0));
    // Block (0, 0) is the BIL block compressed above and block (0, 1) is a BIP block. Both come
    // from block(), so their cells hold the same values.
    MemoryDatabase.rows("select rasterblock, rowblocknumber, columnblocknumber from",
                        new String[] {"rasterblock", "rowblocknumber", "columnblocknumber"},
                        new Object[] {packed, 0, 0}, new Object[] {right, 0, 1});
    BLOB[] mosaic = {new BLOB()};
    // With the origin at (100, 50), rows 51 to 52 are block rows 1 to 2 and columns 120 to 139 are
    // columns 20 to 39. Columns 20 to 31 come from block 0 and columns 32 to 39 from block 1,
    // giving 20 x 2 cells of band 1, 40 bytes.
    assertEquals("NONE", Compressor.decompressData("JP2-F", "RDT_1", packedId, mosaic, 0, U8, 3,
                                                   BSQ, 0f, -1, 51, 120, 52, 139, "1", H, W, 100,
                                                   50));
    byte[] expected = new byte[20 * 2];
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 20; x++)
        expected[y * 20 + x] = raw[index(3, BIL, (20 + x) % W, 1 + y, 1)];
    assertArrayEquals(expected, bytes(mosaic[0]));
    Recorded read = MemoryDatabase.last("between");
    // The last four binds, 0, 0, 0 and 1, match the one block row and the column blocks 0 to 1
    // that the window spans.
    assertEquals(Arrays.asList(packedId, 0, 0L, 0L, 0L, 1L), Arrays.asList(
      read.binds.get(1), read.binds.get(2), read.binds.get(3), read.binds.get(4),
      read.binds.get(5), read.binds.get(6)));

    // The mosaic form also returns "-13484;" for the method name "JP2".
    assertEquals("-13484;", Compressor.decompressData("JP2", "RDT_1", packedId, mosaic, 0, U8, 3,
                                                      BSQ, 0f, -1, 0, 0, 1, 1, null, H, W, 0, 0));
  }

  /**
   * Serves one block: the row listing the target block (with its pyramid level in the
   * all-levels form) and the row of the source block.
   */
  private static void serve( BLOB source, BLOB target, boolean allLevels )
  {
    // Each branch registers rows under a key that matches the start of the listing query
    // Compressor runs for that form.
    if (allLevels)
      MemoryDatabase.rows("select rasterblock, pyramidlevel, bandblocknumber",
                          new String[] {"rasterblock", "pyramidlevel", "bandblocknumber",
                                        "rowblocknumber", "columnblocknumber"},
                          new Object[] {target, 0, 0, 0, 0});
    else
      MemoryDatabase.rows("select rasterblock, bandblocknumber",
                          new String[] {"rasterblock", "bandblocknumber", "rowblocknumber",
                                        "columnblocknumber"},
                          new Object[] {target, 0, 0, 0});
    // The source query returns the one given block.
    MemoryDatabase.rows("select rasterblock from", new String[] {"rasterblock"},
                        new Object[] {source});
  }

  private static byte[] decompress( String method, byte[] packed, int bands, int interleaving,
                                    int quality )
  {
    BLOB[] out = {new BLOB()};
    assertEquals("NONE", Compressor.decompressData(method, new BLOB(packed), out, U8, bands,
                                                   interleaving, quality));
    return bytes(out[0]);
  }

  private static byte[] decompressJP2( String method, byte[] packed, int bands, int interleaving,
                                       float cratio )
  {
    BLOB[] out = {new BLOB()};
    // The arguments -1, 0, 0, -1, -1 and null are used by every whole-block decompression in this
    // class.
    assertEquals("NONE", Compressor.decompressData(method, new BLOB(packed), out, U8, bands,
                                                   interleaving, cratio, -1, 0, 0, -1, -1, null));
    return bytes(out[0]);
  }

  /** A smooth W x H block of 8-bit cells in the given layout. */
  private static byte[] block( int bands, int interleaving )
  {
    byte[] raw = new byte[W * H * bands];
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++)
        for (int b = 0; b < bands; b++)
          raw[index(bands, interleaving, x, y, b)] = (byte)(20 + 2 * x + 3 * y + 40 * b);
    return raw;
  }

  /**
   * With 3 bands, cell x 1, y 0, band 2 is at 2 * 24 * 32 + 1 = 1537 in BSQ, at (0 + 2) * 32 + 1 =
   * 65 in BIL, and at (0 + 1) * 3 + 2 = 5 in BIP, the fallback layout.
   */
  private static int index( int bands, int interleaving, int x, int y, int b )
  {
    if (interleaving == BSQ)
      return (b * H + y) * W + x;
    if (interleaving == BIL)
      return (y * bands + b) * W + x;
    return (y * W + x) * bands + b;
  }

  private static byte[] bytes( BLOB blob )
  {
    try
    {
      // BLOB positions start at 1. The SQLException is wrapped as an AssertionError so that the
      // helpers need no throws clause.
      return blob.getBytes(1, (int)blob.length());
    }
    catch (java.sql.SQLException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Same length, and the cells differ by at most maxMean on average. */
  private static void assertClose( byte[] expected, byte[] actual, double maxMean )
  {
    assertEquals(expected.length, actual.length);
    double sum = 0;
    for (int i = 0; i < expected.length; i++)
      sum += Math.abs((expected[i] & 0xff) - (actual[i] & 0xff));
    assertTrue("mean difference " + sum / expected.length, sum / expected.length <= maxMean);
  }
}

/*
 * Checks that SdoGeorAggrPKG turns each Java call into the expected PL/SQL block and bind list,
 * and maps the returned OUT values back into Java objects. Canned results are registered with
 * MemoryDatabase.answer, keyed by a fragment of the SQL and a bind position, before the wrapper
 * method runs. Afterwards SqlCalls.call finds the recorded statement and binds renders its bind
 * values as text.
 */
package oracle.spatial.georaster.sql;

import static oracle.spatial.georaster.sql.SqlCalls.binds;
import static oracle.spatial.georaster.sql.SqlCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import org.junit.Before;
import org.junit.Test;

public class SdoGeorAggrPKGTest
{
  private static final String QUERY = "select raster from images";

  private Connection m_conn;
  private SdoGeoRaster m_src;
  private SdoGeoRaster m_dst;
  private SdoGeorAggrPKG m_pkg;

  @Before
  public void setUp() throws Exception
  {
    MemoryDatabase.reset();
    m_conn = MemoryDatabase.connection();
    // The source raster uses table RDT_1 with id 7 and the destination uses RDT_2 with id 8; later
    // assertions look for these values inside the generated validate calls.
    m_src = SqlCalls.raster("RDT_1", 7);
    m_dst = SqlCalls.raster("RDT_2", 8);
    m_pkg = new SdoGeorAggrPKG(m_conn);
  }

  @Test
  public void mosaic() throws Exception
  {
    JGeometry extent = JGeometry.createPoint(new double[] {1000, 5000}, 2, 32615);
    // Position 3 is the OUT slot that follows the two inputs, as the expected bind text "QUERY,
    // NULL, OUT" shows.
    MemoryDatabase.answer("getMosaicExtent(mycursor,?)", 3, JGeometry.store(extent, m_conn));
    JGeometry got = m_pkg.getMosaicExtent(QUERY, null);
    assertEquals(32615, got.getSRID());
    assertArrayEquals(extent.getPoint(), got.getPoint(), 0);
    assertEquals(QUERY + ", NULL, OUT", binds(call("OPEN mycursor FOR ?;\n" +
                                                   "   extent:=sdo_geor_aggr.getMosaicExtent(")));

    // The three inputs take positions 1 to 3, so the four resolution OUT slots are 4 to 7.
    // Answering each with i + 0.5 gives 4.5 to 7.5, which shows the values come back in bind
    // order.
    for (int i = 4; i <= 7; i++)
      MemoryDatabase.answer("getMosaicResolutions(?,?,?)", i, i + 0.5);
    assertArrayEquals(new double[] {4.5, 5.5, 6.5, 7.5},
                      m_pkg.getMosaicResolutions("TESTUSER", "IMAGES", null), 0);
    assertEquals("TESTUSER, IMAGES, NULL, OUT, OUT, OUT, OUT",
                 binds(call("resolutions:=sdo_geor_aggr.getMosaicResolutions(?,?,?);")));

    // Bind 22 is answered with an ORA message; the test expects the wrapper to raise an exception
    // carrying exactly that text.
    MemoryDatabase.answer("getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,lb", 22,
                          "ORA-13199: invalid output raster");
    try
    {
      m_pkg.getMosaicSubset(QUERY, 3, null, 256, 512, null, null, true, false, null, null,
                            "32615", null, new JGeometry[1], new BigDecimal[4], "PNG", null,
                            m_dst, null, null, null);
      fail("the database error was lost");
    }
    catch (Exception e)
    {
      assertEquals("ORA-13199: invalid output raster", e.getMessage());
    }

    BigDecimal[] resolutions = {BigDecimal.ONE, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN};
    // Counting the expected binds below, 13 is the extent, 14 is the resolution array and 17 is
    // the image BLOB.
    MemoryDatabase.answer("sdo_geor_aggr.getMosaicSubset(mycursor", 13,
                          JGeometry.store(extent, m_conn));
    MemoryDatabase.answer("sdo_geor_aggr.getMosaicSubset(mycursor", 14, resolutions);
    MemoryDatabase.answer("sdo_geor_aggr.getMosaicSubset(mycursor", 17, new BLOB(new byte[] {9}));
    // The caller passes these arrays in, and the wrapper fills them: one slot for the extent and
    // four for the resolutions.
    JGeometry[] jgExtent = new JGeometry[1];
    BigDecimal[] resArray = new BigDecimal[4];
    Blob image = m_pkg.getMosaicSubset(QUERY, 3, 256, 512, null, null, true, false, null,
                                       new double[] {0, 0, 10, 10}, "32615", null, jgExtent,
                                       resArray, "PNG", null);
    assertArrayEquals(new byte[] {9}, image.getBytes(1, 1));
    assertArrayEquals(extent.getPoint(), jgExtent[0].getPoint(), 0);
    assertArrayEquals(resolutions, resArray);
    // Booleans are rendered as True or False, and double arrays as bracketed lists.
    assertEquals(QUERY + ", 3, 256, 512, NULL, NULL, True, False, NULL, [0.0, 0.0, 10.0, 10.0], " +
                 "32615, NULL, OUT, OUT, PNG, NULL, OUT",
                 binds(call("getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?);")));

    m_pkg.mosaicSubset("TESTUSER", "IMAGES", null, 256, 512, null, null, false, true, null,
                       null, "32615", "blocksize=(256,256)", null, m_dst, null, 4);
    // The destination raster is handed to the block through the PL/SQL variable gr1 rather than as
    // a bind.
    Recorded subset = call("sdo_geor_aggr.mosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?);");
    assertTrue(subset.sql.contains("gr1:=validate('\"RDT_2\"',8.0,"));
    assertTrue(subset.sql.contains("using gr1,8.0,'RDT_2';"));
    // The trailing parallel argument of 4 is bound as the text parallel=4.
    assertEquals("TESTUSER, IMAGES, NULL, 256, 512, NULL, NULL, False, True, NULL, NULL, 32615, " +
                 "blocksize=(256,256), NULL, NULL, parallel=4, OUT", binds(subset));
  }

  @Test
  public void append() throws Exception
  {
    // The destination comes first and the source second; neither raster appears among the binds.
    m_pkg.append(m_dst, m_src, null, "resampling=NN", new double[] {0, 4});
    Recorded append = call("sdo_geor_aggr.append(gr,gr1,?,?,?);");
    assertTrue(append.sql.contains("gr1:=validate('\"RDT_1\"',7.0,"));
    assertTrue(append.sql.contains("gr:=validate('\"RDT_2\"',8.0,"));
    // The SQL must contain a for update clause, which locks the raster that append changes.
    assertTrue(append.sql.contains("' for update');"));
    assertTrue(append.sql.contains("using gr,8.0,'RDT_2';"));
    assertEquals("NULL, resampling=NN, [0.0, 4.0], OUT", binds(append));
  }
}

/*
 * Checks that SdoGeorIpPKG wraps the sdo_geor_ip procedures in SQL blocks with the right binds:
 * stretch, piecewiseStretch, histogramMatch, dodge, normalize and filter. setUp resets
 * MemoryDatabase and names a source raster RDT_1 / 7 and an output RDT_2 / 8; each test calls the
 * package, finds the recorded block by a fragment of its SQL with SqlCalls.call and compares the
 * binds as SqlCalls.binds renders them. For out values, MemoryDatabase.answer registers what a
 * bind index returns before the call is made.
 */
package oracle.spatial.georaster.sql;

import static oracle.spatial.georaster.sql.SqlCalls.binds;
import static oracle.spatial.georaster.sql.SqlCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorHistogram;
import oracle.sql.BLOB;
import org.junit.Before;
import org.junit.Test;

public class SdoGeorIpPKGTest
{
  private Connection m_conn;
  private SdoGeoRaster m_src;
  private SdoGeoRaster m_dst;
  private SdoGeorIpPKG m_pkg;

  @Before
  public void setUp() throws Exception
  {
    MemoryDatabase.reset();
    m_conn = MemoryDatabase.connection();
    m_src = SqlCalls.raster("RDT_1", 7);
    m_dst = SqlCalls.raster("RDT_2", 8);
    m_pkg = new SdoGeorIpPKG(m_conn);
  }

  /** Reads RDT_1 / 7 into gr and writes the result var back into RDT_2 / 8. */
  private static Recorded intoOutput( String fragment, String var )
  {
    // The fragment fixes the variable names the block uses; the checks below then tie gr to the
    // source and var to the output.
    Recorded recorded = call(fragment);
    assertTrue(recorded.sql.contains("gr:=validate('\"RDT_1\"',7.0,"));
    assertTrue(recorded.sql.contains(var + ":=validate('\"RDT_2\"',8.0,"));
    // The using clause writes var back to the output's row after the procedure runs.
    assertTrue(recorded.sql.contains("using " + var + ",8.0,'RDT_2';"));
    SqlCalls.assertOutputValidatedLast(recorded, var);
    return recorded;
  }

  @Test
  public void enhancesIntoOutputRaster() throws Exception
  {
    m_pkg.stretch(m_src, null, new BigDecimal[] {BigDecimal.ONE}, "lut=1", new double[] {2},
                  null, null, m_dst, 4);
    // A parallel degree of 4 is bound as the string parallel=4, while 0 in the calls below becomes
    // NULL; the trailing OUT is the last out parameter.
    assertEquals("NULL, [1], lut=1, [2.0], NULL, NULL, parallel=4, OUT",
                 binds(intoOutput("sdo_geor_ip.stretch(gr,?,?,?,?,?,?,gr1,?);", "gr1")));

    m_pkg.piecewiseStretch(m_src, 256, JGeometry.createPoint(new double[] {1, 2}, 2, 0), "0",
                           new double[][] {{0, 100}, {0, 50}}, new double[][] {{0, 255}, {0, 255}},
                           null, m_dst, 0);
    assertEquals("256, GEOM[1.0, 2.0], 0, [[0.0, 100.0], [0.0, 50.0]], " +
                 "[[0.0, 255.0], [0.0, 255.0]], NULL, NULL, OUT",
                 binds(intoOutput("sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,gr1,?);", "gr1")));

    // Two value and count pairs; value 0 is left at its default, so the histogram renders as
    // values [0.0, 255.0] and counts [10, 20].
    GeorHistogram histogram = new GeorHistogram(2);
    histogram.getValueAndCount()[1].setValue(255);
    histogram.getValueAndCount()[0].setCount(10);
    histogram.getValueAndCount()[1].setCount(20);
    m_pkg.histogramMatch(m_src, 1, (BigDecimal[])null, null, new GeorHistogram[] {histogram}, null,
                         m_dst, 0);
    assertEquals("1, NULL, NULL, [MDSYS.SDO_GEOR_HISTOGRAM[[0.0, 255.0], [10, 20]]], NULL, " +
                 "NULL, OUT",
                 binds(intoOutput("sdo_geor_ip.histogramMatch(gr,?,?,?,?,?,gr1,?);", "gr1")));

    // The source is also passed as the reference, so RDT_1 / 7 is validated a second time into
    // gr0; the sampling factor 50 is bound as samplingFactor=50.
    m_pkg.dodge(m_src, new double[] {128}, 50, m_src, "mode=1", m_dst, 2);
    Recorded dodge = intoOutput("sdo_geor_ip.dodge(gr,?,?,gr0,?,gr1,?);", "gr1");
    assertTrue(dodge.sql.contains("gr0:=validate('\"RDT_1\"',7.0,"));
    assertEquals("[128.0], samplingFactor=50, mode=1, parallel=2, OUT", binds(dodge));
  }

  /** A reference raster in a third table does not take the output's write-back. */
  @Test
  public void matchesReferenceIntoOutputRaster() throws Exception
  {
    SdoGeoRaster ref = SqlCalls.raster("RDT_3", 9);
    // The casts pick the BigDecimal[] and JGeometry overloads; both must produce the same SQL with
    // the reference in gr2.
    m_pkg.histogramMatch(m_src, null, (BigDecimal[])null, null, ref, null, m_dst, 0);
    intoOutput("sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);", "gr1");
    m_pkg.histogramMatch(m_src, null, (JGeometry)null, null, ref, null, m_dst, 0);
    intoOutput("sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);", "gr1");
    m_pkg.normalize(m_src, null, (BigDecimal[])null, null, ref, null, m_dst, 0);
    intoOutput("sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);", "gr1");
    m_pkg.normalize(m_src, null, (JGeometry)null, null, ref, null, m_dst, 0);
    intoOutput("sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);", "gr1");
  }

  @Test
  public void filtersIntoBlob() throws Exception
  {
    String call = "sdo_geor_ip.filter(gr,?,?,?,?,?,?,lb,?,owin);";
    JGeometry worldFile = JGeometry.createPoint(new double[] {1000, 5000}, 2, 32615);
    // Answers are keyed by bind index: 7 returns the world file geometry, 8 the BLOB and 9 to 12
    // the four window numbers.
    MemoryDatabase.answer(call, 7, JGeometry.store(worldFile, m_conn));
    MemoryDatabase.answer(call, 8, new BLOB(new byte[] {4, 5}));
    for (int i = 9; i <= 12; i++)
      MemoryDatabase.answer(call, i, BigDecimal.valueOf(i));
    // One-element arrays and the four-element window are the holders that filter fills from those
    // answers.
    Blob[] blob = new Blob[1];
    JGeometry[] geometry = new JGeometry[1];
    double[] window = new double[4];
    m_pkg.filter(m_src, 1, new BigDecimal[] {BigDecimal.valueOf(3), BigDecimal.valueOf(3)}, null,
                 "0.5", null, "samplingFactor=100", blob, geometry, window);
    // getBytes takes a one-based position, so (1, 2) reads both answered bytes.
    assertArrayEquals(new byte[] {4, 5}, blob[0].getBytes(1, 2));
    assertEquals(32615, geometry[0].getSRID());
    assertArrayEquals(worldFile.getPoint(), geometry[0].getPoint(), 0);
    assertArrayEquals(new double[] {9, 10, 11, 12}, window, 0);
    // Six input binds are followed by seven OUT places: the six answered above and one more.
    assertEquals("1, [3, 3], NULL, 0.5, NULL, samplingFactor=100, " +
                 "OUT, OUT, OUT, OUT, OUT, OUT, OUT",
                 binds(call(call)));
  }
}

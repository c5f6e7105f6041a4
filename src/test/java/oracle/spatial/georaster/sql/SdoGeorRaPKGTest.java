/*
 * Checks that SdoGeorRaPKG builds the SQL blocks for the sdo_geor_ra raster algebra procedures:
 * rasterMathOp, classify, findCells, diff, stack, rasterUpdate and isOverlap. Each test calls the
 * package on the rasters from setUp, finds the recorded block by a fragment with SqlCalls.call and
 * compares its binds; intoOutput adds the checks that the output RDT_2 / 8 is locked and written
 * back.
 */
package oracle.spatial.georaster.sql;

import static oracle.spatial.georaster.sql.SqlCalls.binds;
import static oracle.spatial.georaster.sql.SqlCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import org.junit.Before;
import org.junit.Test;

public class SdoGeorRaPKGTest
{
  private SdoGeoRaster m_src;
  private SdoGeoRaster m_dst;
  private SdoGeorRaPKG m_pkg;

  @Before
  public void setUp() throws Exception
  {
    MemoryDatabase.reset();
    m_src = SqlCalls.raster("RDT_1", 7);
    m_dst = SqlCalls.raster("RDT_2", 8);
    m_pkg = new SdoGeorRaPKG(MemoryDatabase.connection());
  }

  /** The result var is RDT_2 / 8, locked on validation and written back after the call. */
  private static Recorded intoOutput( String fragment )
  {
    Recorded recorded = call(fragment);
    assertTrue(recorded.sql.contains("gr1:=validate('\"RDT_2\"',8.0,"));
    assertTrue(recorded.sql.contains("' for update');"));
    assertTrue(recorded.sql.contains("using gr1,8.0,'RDT_2';"));
    SqlCalls.assertOutputValidatedLast(recorded, "gr1");
    return recorded;
  }

  @Test
  public void rasterAlgebra() throws Exception
  {
    m_pkg.rasterMathOp(m_src, new String[] {"{0}+{1}", "{2}"}, "0", m_dst, true, null, 1);
    // The two expressions are bound as one string array.
    Recorded mathOp = intoOutput("sdo_geor_ra.rasterMathOp(gr,?,?,gr1,?,?,?);");
    assertTrue(mathOp.sql.contains("gr:=validate('\"RDT_1\"',7.0,"));
    assertEquals("[{0}+{1}, {2}], 0, True, NULL, NULL, OUT", binds(mathOp));

    // The overload with a second raster validates RDT_3 / 9 into gr0.
    m_pkg.rasterMathOp(m_src, SqlCalls.raster("RDT_3", 9), null, 0, null, m_dst, null, false,
                       null, 0);
    intoOutput("sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,gr1,?,?,?,?);");

    String query = "select raster from images";
    // The query, the range array and the value array are all bound rather than written into the
    // SQL.
    m_pkg.classify(query, "0", new double[] {0, 10}, new double[] {1}, null, m_dst, false, 1.5, 4);
    Recorded classify =
      intoOutput("sdo_geor_ra.classify(mycursor,?,rangeArray,valueArray,?,gr1,?,?,?);");
    // rangeArray and valueArray are assigned from the first two binds and the cursor opened on the
    // third, which is why the arrays lead the binds ahead of the query.
    assertTrue(classify.sql.contains("rangeArray:=?;\n   valueArray:=?;\n   OPEN mycursor FOR ?;"));
    assertEquals("[0.0, 10.0], [1.0], " + query + ", 0, NULL, False, 1.5, parallel=4, OUT",
                 binds(classify));

    m_pkg.findCells(m_src, null, "0,0,3,3", m_dst, new double[] {5}, true, 0);
    // The SQL names the procedure findcells in lower case.
    assertEquals("NULL, 0,0,3,3, [5.0], True, NULL, OUT",
                 binds(intoOutput("sdo_geor_ra.findcells(gr,?,?,gr1,?,?,?);")));

    // The same source serves as both rasters, gr and gr0.
    m_pkg.diff(m_src, m_src, JGeometry.createPoint(new double[] {1, 2}, 2, 0), "0", m_dst, false,
               0.0, true, 2);
    assertEquals("GEOM[1.0, 2.0], 0, False, 0.0, True, parallel=2, OUT",
                 binds(intoOutput("sdo_geor_ra.diff(gr,gr0,?,?,gr1,?,?,?,?);")));

    m_pkg.stack(new SdoGeoRaster[] {m_src, m_dst}, new double[] {0}, new int[] {1, 2}, null, null,
                m_dst, true, null, 0);
    // Each raster is validated into gr in turn and appended to georArray, so both RDT_1 / 7 and
    // RDT_2 / 8 appear.
    Recorded stack = intoOutput("sdo_geor_ra.stack(georArray,?,?,?,?,gr1,?,?,?);");
    assertTrue(stack.sql.contains("gr:=validate('\"RDT_1\"',7.0,") &&
               stack.sql.contains("gr:=validate('\"RDT_2\"',8.0,") &&
               stack.sql.contains("georArray(georArray.last):=gr;"));
    assertEquals("[0.0], [1, 2], NULL, NULL, True, NULL, NULL, OUT", binds(stack));

    // No output raster here, so the block is checked with call alone rather than intoOutput.
    m_pkg.rasterUpdate(m_src, 0, new String[] {"{0}>5"}, new String[][] {{"1"}}, null, false, 0);
    assertEquals("0, [{0}>5], [[1]], NULL, False, NULL, OUT",
                 binds(call("sdo_geor_ra.rasterUpdate(gr,?,?,?,?,?,?);")));
  }

  @Test
  public void overlap() throws Exception
  {
    // The answered "TRUE" at index 1 becomes the boolean result.
    MemoryDatabase.answer("sdo_geor_ra.isOverlap(gr,gr1,?)", 1, "TRUE");
    assertTrue(m_pkg.isOverlap(m_src, m_dst, null));
    Recorded overlap = call("?:=sdo_geor_ra.isOverlap(gr,gr1,?);");
    assertTrue(overlap.sql.contains("gr1:=validate('\"RDT_2\"',8.0,"));
    assertEquals("OUT, NULL, OUT", binds(overlap));
  }
}

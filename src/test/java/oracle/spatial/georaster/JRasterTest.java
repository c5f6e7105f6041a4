/*
 * Tests JRaster for a 4 x 6, one-band 8BIT_U raster with MemoryDatabase at version 19.0. It reads
 * subsets, cell values and bitmap masks through sdo_geor calls whose output parameters are
 * answered one position at a time, and it creates a raster block and writes into it. Each test
 * checks the recorded SQL, the bind values and the registered out parameters.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Struct;
import java.sql.Types;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import org.junit.Before;
import org.junit.Test;

public class JRasterTest
{
  private JRaster m_raster;

  @Before
  public void setUp() throws Exception
  {
    MemoryDatabase.reset();
    MemoryDatabase.setVersion(19, 0);
    m_raster = TestRasters.raster(4, 6, 1, "8BIT_U").getRasterObject();
  }

  @Test
  public void readsSubsetAndCellValues() throws Exception
  {
    byte[] cells = {1, 2, 3, 4, 5, 6};
    // Out parameter 6 of the getRasterSubset call carries the cells, and positions 7 to 10 carry
    // the actual window, one value each.
    MemoryDatabase.answer("sdo_geor.getRasterSubset", 6, new BLOB(cells));
    for (int i = 0; i < 4; i++)
      MemoryDatabase.answer("sdo_geor.getRasterSubset", 7 + i, BigDecimal.valueOf(new int[] {1, 0, 2, 2}[i]));
    long[] window = new long[4];
    // The window 1,0,2,2 covers rows 1 to 2 and columns 0 to 2, which is 2 x 3 = 6 cells, matching
    // the six bytes answered.
    byte[] subset = m_raster.getRasterSubset(0, 1, 0, 2, 2, "1", 1, "8BIT_U", "NONE", "BSQ", 0,
                                             window, null);
    assertArrayEquals(cells, subset);
    assertArrayEquals(new long[] {1, 0, 2, 2}, window);
    Recorded call = MemoryDatabase.last("sdo_geor.getRasterSubset");
    // The raster column is selected from TESTUSER.IMAGES. Bind 1 is raster ID 7 as a NUMBER, bind
    // 2 is the data table, bind 3 is pyramid 0, and bind 5 is the parameter string built from
    // compression and interleaving.
    assertTrue(call.sql.contains("select a.RASTER into gr from TESTUSER.IMAGES a"));
    assertTrue(call.sql.contains("sdo_number_array(1,0,2,2)"));
    assertEquals(new NUMBER(7), call.binds.get(1));
    assertEquals("RDT_1", call.binds.get(2));
    assertEquals(0L, call.binds.get(3));
    assertEquals("compression=NONE,interleaving=BSQ", call.binds.get(5));
    // The BLOB result is registered as out parameter 6, and the statement runs once.
    assertEquals(Integer.valueOf(Types.BLOB), call.outParams.get(6));
    assertEquals(1, call.executed);
    // With a null window array the call still returns the cells.
    assertArrayEquals(cells, m_raster.getRasterSubset(0, 1, 0, 2, 2, "1", 1, "8BIT_U", "NONE", "BSQ", 0,
                                                      null, null));
    // a request past the last row, which the database clips to rows 1..3
    MemoryDatabase.answer("sdo_geor.getRasterSubset", 9, BigDecimal.valueOf(3));
    // Position 9 of the answer now holds 3, so the window array receives 3 in place of the
    // requested 5.
    assertArrayEquals(cells, m_raster.getRasterSubset(0, 1, 0, 5, 2, "1", 1, "8BIT_U", "NONE", "BSQ", 0,
                                                      window, null));

    // The answer key includes the literal arguments, because getCellValue writes them into the SQL
    // text.
    MemoryDatabase.answer("sdo_geor.getCellValue(gr,2,3,0,0)", 1, 42.0);
    assertEquals(42.0, m_raster.getCellValue(2, 3, 0, 0), 0);
    Recorded cell = MemoryDatabase.last("sdo_geor.getCellValue");
    // The row is picked by raster ID 7.0 and the data table name in the where clause.
    assertTrue(cell.sql.contains("rasterid=7.0 and a.RASTER.RASTERDATATABLE='RDT_1'"));

    // getCellValues binds the band string "0-1" at position 2 and returns the array answered at
    // position 1.
    MemoryDatabase.answer("sdo_geor.getCellValue(gr,2,3,0,?)", 1,
                          new BigDecimal[] {BigDecimal.ONE, BigDecimal.TEN});
    assertArrayEquals(new BigDecimal[] {BigDecimal.ONE, BigDecimal.TEN},
                      m_raster.getCellValues(2, 3, 0, "0-1"));
    assertEquals("0-1", MemoryDatabase.last("sdo_geor.getCellValue(gr,2,3,0,?)").binds.get(2));
  }

  @Test
  public void readsSubsetDataArrayAndItsWindow() throws Exception
  {
    BigDecimal[] expected = {BigDecimal.valueOf(110), BigDecimal.valueOf(220),
                             BigDecimal.valueOf(111), BigDecimal.valueOf(221)};
    MemoryDatabase.answer("sdo_geor.getRasterSubset(gr,?", 4, new BigDecimal[] {BigDecimal.ONE});
    MemoryDatabase.answer("sdo_geor.getRasterSubset(gr,?", 5, expected);
    BigDecimal[] window = new BigDecimal[4];
    // The window array is filled from the array answered at out parameter 5, in the long-array
    // form here and in the JGeometry form below.
    m_raster.getRasterSubsetDataArray(0, new long[] {110, 220, 111, 221}, "1", window, null, null);
    assertArrayEquals(expected, window);
    window = new BigDecimal[4];
    // The JGeometry overload, given a null geometry and false, reads the same answers.
    m_raster.getRasterSubsetDataArray(0, (JGeometry)null, "1", window, null, null, false);
    assertArrayEquals(expected, window);
  }

  @Test
  public void readsSubsetsWithoutActualWindow() throws Exception
  {
    byte[] cells = {1, 2, 3, 4, 5, 6};
    MemoryDatabase.answer("sdo_geor.getBitmapMaskSubset(gr,1,", 4, new BLOB(cells));
    MemoryDatabase.answer("sdo_geor.getBitmapMaskSubset(gr,1,", 7, BigDecimal.ONE);
    MemoryDatabase.answer("sdo_geor.getBitmapMaskSubset(gr,1,", 8, BigDecimal.valueOf(2));
    // The window array is null here, so the answers at positions 7 and 8 are not copied anywhere
    // and only the bytes are checked.
    assertArrayEquals(cells, m_raster.getBitmapMaskSubset(0, 0, 0, 1, 2, 1, "8BIT_U", "NONE", null));
    MemoryDatabase.answer("sdo_geor.getRasterSubset", 6, new BLOB(cells));
    // getRasterSubsetBlobJS returns the BLOB itself, whose length is the six bytes answered.
    assertEquals(6, m_raster.getRasterSubsetBlobJS(0, 0, 0, 1, 2, "1", "8BIT_U", "NONE", "BSQ", 0,
                                                   null, null).length());
  }

  @Test
  public void initialisesAndStoresBlock() throws Exception
  {
    // the host returns the new row's SDO_RASTER, whose block is an empty BLOB
    BLOB block = new BLOB();
    // Out parameter 7 of the insert returns the new row's SDO_RASTER. Its seventh attribute is the
    // block BLOB that initRasterBlock hands back.
    MemoryDatabase.answer("RETURNING MDSYS.SDO_RASTER", 7,
                          new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_RASTER", null), null,
                                     new Object[] {null, null, null, null, null, null, block}));
    // A closed 3 x 5 rectangle of five points with SRID 0, stored as the block's MBR.
    JGeometry mbr = JGeometry.createLinearPolygon(new double[] {0, 0, 0, 5, 3, 5, 3, 0, 0, 0}, 2, 0);
    Blob blob = m_raster.initRasterBlock(0, 0, 1, 2, mbr);
    // Ten thousand bytes of i * 7, which wraps modulo 256 in each byte.
    byte[] cells = new byte[10000];
    for (int i = 0; i < cells.length; i++)
      cells[i] = (byte)(i * 7);
    // storeRasterBlock writes into the BLOB taken from the returned struct, so afterwards block
    // holds the cells.
    m_raster.storeRasterBlock(cells, blob);

    assertArrayEquals(cells, block.getBytes(1, (int)block.length()));
    Recorded insert = MemoryDatabase.last("RETURNING MDSYS.SDO_RASTER");
    // The block column is inserted as EMPTY_BLOB(). Binds 2, 4 and 5 carry the numeric arguments
    // 0, 1 and 2, and bind 6 carries the MBR as a Struct.
    assertTrue(insert.sql.contains("insert into TESTUSER.\"RDT_1\" values (?,?,?,?,?,?, EMPTY_BLOB())"));
    assertEquals(new NUMBER(7), insert.binds.get(1));
    assertEquals(0, insert.binds.get(2));
    assertEquals(1, insert.binds.get(4));
    assertEquals(2, insert.binds.get(5));
    assertArrayEquals(mbr.getOrdinatesArray(),
                      JGeometry.loadJS((Struct)insert.binds.get(6)).getOrdinatesArray(), 0);
    assertEquals(Integer.valueOf(Types.STRUCT), insert.outParams.get(7));

    // The recorded statement that contains "delete from" also inserts an all-zero row for raster
    // 7.0, with a null MBR and an empty BLOB.
    m_raster.initRDT();
    assertTrue(MemoryDatabase.last("delete from").sql.contains("values(7.0,0,0,0,0,null, EMPTY_BLOB())"));
  }
}

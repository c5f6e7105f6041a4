package oracle.spatial.georaster.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.StringJoiner;

import memdb.MemoryDatabase;
import memdb.Recorded;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.TestRasters;
import oracle.sql.STRUCT;

/**
 * Rasters and recorded calls for the tests of the SQL package wrappers on the memdb stand-in.
 */
final class SqlCalls
{
  private SqlCalls()
  {
  }

  /**
   * A 4 x 4 raster of one band with the given raster data table and raster ID, loaded from its
   * SDO_GEORASTER STRUCT.
   */
  static SdoGeoRaster raster( String rdt, long rid ) throws Exception
  {
    Connection conn = MemoryDatabase.connection();
    // A 4 x 4 raster of one 8BIT_U band.
    STRUCT struct = TestRasters.struct(conn, 4, 4, TestRasters.metadata(4, 4, 1, "8BIT_U"));
    Object[] attributes = struct.getAttributes();
    // Attributes 2 and 3 hold the raster data table and the raster ID. The ID is a BigDecimal, the
    // Java type of a NUMBER attribute.
    attributes[2] = rdt;
    attributes[3] = BigDecimal.valueOf(rid);
    return new SdoGeoRaster(new JGeoRaster(new STRUCT(struct.getDescriptor(), conn, attributes)));
  }

  /** The last statement whose text holds the fragment; it must be there. */
  static Recorded call( String fragment )
  {
    // The last match is taken, so an earlier call with the same fragment in the same test does not
    // count.
    Recorded recorded = MemoryDatabase.last(fragment);
    assertNotNull("no statement with " + fragment, recorded);
    return recorded;
  }

  /**
   * The UPDATE writes into the row that the last validate of the block found: it must be the
   * output raster's, RDT_2 / 8 in var.
   */
  static void assertOutputValidatedLast( Recorded recorded, String var )
  {
    String prefix = var + ":=validate('\"RDT_2\"',8.0,";
    // This is where var must start if it owns the last validate. For example, with
    // "gr1:=validate(" at index 40, the check starts at 37. With no validate at all the start is
    // negative and the check fails.
    int last = recorded.sql.lastIndexOf(":=validate(") - var.length();
    assertTrue(recorded.sql.startsWith(prefix, last));
  }

  /**
   * The statement's placeholders, comma-separated: OUT for an out parameter, NULL for a NULL bind,
   * UNBOUND for one given nothing, a collection as its elements in brackets, a geometry as GEOM
   * with its point or ordinates, another object as its type name and attributes, any other value
   * as its text. The last one bound or registered must be the last '?' of the text.
   */
  static String binds( Recorded recorded ) throws SQLException
  {
    int last = 0;
    for (int index : recorded.binds.keySet())
      last = Math.max(last, index);
    for (int index : recorded.outParams.keySet())
      last = Math.max(last, index);
    // The highest bound or registered index must equal the number of '?' in the text. A bind past
    // the text, or a trailing placeholder given nothing, fails here.
    assertEquals("placeholders", recorded.sql.chars().filter(c -> c == '?').count(), last);
    StringJoiner text = new StringJoiner(", ");
    for (int i = 1; i <= last; i++)
      text.add(recorded.outParams.containsKey(i) ? "OUT"
               : recorded.binds.containsKey(i) ? render(recorded.binds.get(i)) : "UNBOUND");
    return text.toString();
  }

  private static String render( Object value ) throws SQLException
  {
    if (value == null)
      return "NULL";
    if (value instanceof Array)
      return render(((Array)value).getArray());
    // Reflection covers primitive arrays and nested ones too, so a String[][] of {{"1"}} renders
    // as [[1]].
    if (value.getClass().isArray())
    {
      StringJoiner text = new StringJoiner(", ", "[", "]");
      for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
        text.add(render(java.lang.reflect.Array.get(value, i)));
      return text.toString();
    }
    // The type name is matched by suffix, so a schema-qualified geometry type matches. This branch
    // must come before the general Struct branch below.
    if (value instanceof Struct && ((Struct)value).getSQLTypeName().endsWith("SDO_GEOMETRY"))
    {
      JGeometry geometry = JGeometry.loadJS((Struct)value);
      // A point geometry renders its point, for example GEOM[1.0, 2.0].
      return "GEOM" + render(geometry.getPoint() != null ? geometry.getPoint()
                                                          : geometry.getOrdinatesArray());
    }
    if (value instanceof Struct)
      return ((Struct)value).getSQLTypeName() + render(((Struct)value).getAttributes());
    return value.toString();
  }
}

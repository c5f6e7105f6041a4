// Stand-in for the geometry class of the database's geometry type (MDSYS.SDO_GEOMETRY): a
// geometry with its type code, SRID, element info and ordinates, and its conversion to and from
// that database object.
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A geometry. The type code gtype is D00T: the dimension times 1000 plus the type (1 point,
 * 2 line, 3 polygon ...). An SRID of 0 means none. A single point may be held as a point
 * (x, y[, z]) with no element info and ordinates. Element info is a list of triplets
 * (offset, etype, interpretation).
 */
public class JGeometry
{
  private static final String GEOMETRY_TYPE = "MDSYS.SDO_GEOMETRY";
  private static final String POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
  private static final String ELEM_INFO_TYPE = "MDSYS.SDO_ELEM_INFO_ARRAY";
  private static final String ORDINATES_TYPE = "MDSYS.SDO_ORDINATE_ARRAY";

  private final int m_gtype;
  private final int m_srid;
  private final double[] m_point;
  private final int[] m_elemInfo;
  private final double[] m_ordinates;

  /**
   * @param gtype the full type code, such as 2003
   * @param srid the SRID, 0 for none
   */
  public JGeometry( int gtype, int srid, int[] elemInfo, double[] ordinates )
  {
    this(gtype, srid, null, elemInfo, ordinates);
  }

  private JGeometry( int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates )
  {
    m_gtype = gtype;
    m_srid = srid;
    m_point = point;
    m_elemInfo = elemInfo;
    m_ordinates = ordinates;
  }

  /**
   * A polygon of one exterior ring of straight lines through the given ordinates, as given.
   * @param coords the ordinates, dim values per vertex
   */
  public static JGeometry createLinearPolygon( double[] coords, int dim, int srid )
  {
    return new JGeometry(dim * 1000 + 3, srid, new int[] {1, 1003, 1}, coords);
  }

  /** A point held as a point, from the first dim values of coord. */
  public static JGeometry createPoint( double[] coord, int dim, int srid )
  {
    double[] point = new double[dim];
    System.arraycopy(coord, 0, point, 0, dim);
    return new JGeometry(dim * 1000 + 1, srid, point, null, null);
  }

  public int getDimensions()
  {
    return m_gtype / 1000;
  }

  public int getSRID()
  {
    return m_srid;
  }

  /** The point held as a point, or null. */
  public double[] getPoint()
  {
    return m_point;
  }

  /** The ordinates, or null for a geometry held as a point. The array itself is returned. */
  public double[] getOrdinatesArray()
  {
    return m_ordinates;
  }

  /**
   * The minimum bounding rectangle over the point and all ordinates:
   * minx, miny[, minz], maxx, maxy[, maxz].
   */
  public double[] getMBR()
  {
    int dim = getDimensions();
    double[] mbr = new double[2 * dim];
    for (int d = 0; d < dim; d++)
    {
      mbr[d] = Double.POSITIVE_INFINITY;
      mbr[dim + d] = Double.NEGATIVE_INFINITY;
    }
    if (m_point != null)
      addToMBR(mbr, m_point, 0, dim);
    if (m_ordinates != null)
      for (int i = 0; i + dim <= m_ordinates.length; i += dim)
        addToMBR(mbr, m_ordinates, i, dim);
    return mbr;
  }

  private static void addToMBR( double[] mbr, double[] values, int from, int dim )
  {
    for (int d = 0; d < dim && from + d < values.length; d++)
    {
      mbr[d] = Math.min(mbr[d], values[from + d]);
      mbr[dim + d] = Math.max(mbr[dim + d], values[from + d]);
    }
  }

  /** The geometry of an MDSYS.SDO_GEOMETRY object; null for null. */
  public static JGeometry load( STRUCT struct ) throws SQLException
  {
    return loadJS(struct);
  }

  /**
   * The geometry of an MDSYS.SDO_GEOMETRY object, whose attributes are SDO_GTYPE, SDO_SRID,
   * SDO_POINT (x, y, z), SDO_ELEM_INFO and SDO_ORDINATES; numbers may be of any numeric type.
   * Null gives null.
   */
  public static JGeometry loadJS( Struct struct ) throws SQLException
  {
    if (struct == null)
      return null;
    Object[] attrs = struct.getAttributes();
    int gtype = toNumber(attrs[0]).intValue();
    int srid = attrs[1] == null ? 0 : toNumber(attrs[1]).intValue();
    double[] point = null;
    if (attrs[2] != null)
    {
      Object[] xyz = ((Struct)attrs[2]).getAttributes();
      int dim = (xyz.length > 2 && xyz[2] != null) ? 3 : 2;
      point = new double[dim];
      for (int d = 0; d < dim; d++)
        point[d] = toNumber(xyz[d]).doubleValue();
    }
    double[] elemInfo = toDoubles((Array)attrs[3]);
    int[] elems = null;
    if (elemInfo != null)
    {
      elems = new int[elemInfo.length];
      for (int i = 0; i < elems.length; i++)
        elems[i] = (int)elemInfo[i];
    }
    return new JGeometry(gtype, srid, point, elems, toDoubles((Array)attrs[4]));
  }

  /** The MDSYS.SDO_GEOMETRY object of a geometry; see storeJS. */
  public static STRUCT store( JGeometry geometry, Connection connection )
  {
    return (STRUCT)storeJS(geometry, connection);
  }

  /**
   * The MDSYS.SDO_GEOMETRY object of a geometry, with BigDecimal numbers, a null SRID for 0, an
   * MDSYS.SDO_POINT_TYPE point or null, and MDSYS.SDO_ELEM_INFO_ARRAY and
   * MDSYS.SDO_ORDINATE_ARRAY collections (null when absent).
   */
  public static Struct storeJS( JGeometry geometry, Connection connection )
  {
    STRUCT point = null;
    if (geometry.m_point != null)
    {
      Object[] xyz = new Object[3];
      for (int d = 0; d < geometry.m_point.length && d < 3; d++)
        xyz[d] = BigDecimal.valueOf(geometry.m_point[d]);
      point = new STRUCT(StructDescriptor.createDescriptor(POINT_TYPE, connection), connection,
                         xyz);
    }
    ARRAY elemInfo = null;
    if (geometry.m_elemInfo != null)
    {
      BigDecimal[] elems = new BigDecimal[geometry.m_elemInfo.length];
      for (int i = 0; i < elems.length; i++)
        elems[i] = BigDecimal.valueOf(geometry.m_elemInfo[i]);
      elemInfo = new ARRAY(ArrayDescriptor.createDescriptor(ELEM_INFO_TYPE, connection),
                           connection, elems);
    }
    ARRAY ordinates = null;
    if (geometry.m_ordinates != null)
    {
      BigDecimal[] ords = new BigDecimal[geometry.m_ordinates.length];
      for (int i = 0; i < ords.length; i++)
        ords[i] = BigDecimal.valueOf(geometry.m_ordinates[i]);
      ordinates = new ARRAY(ArrayDescriptor.createDescriptor(ORDINATES_TYPE, connection),
                            connection, ords);
    }
    Object[] attrs = {BigDecimal.valueOf(geometry.m_gtype),
                      geometry.m_srid == 0 ? null : BigDecimal.valueOf(geometry.m_srid),
                      point, elemInfo, ordinates};
    return new STRUCT(StructDescriptor.createDescriptor(GEOMETRY_TYPE, connection), connection,
                      attrs);
  }

  private static Number toNumber( Object value )
  {
    if (value instanceof NUMBER)
      return ((NUMBER)value).bigDecimalValue();
    return (Number)value;
  }

  /** The elements of a collection of numbers (a primitive or object array), or null. */
  private static double[] toDoubles( Array array ) throws SQLException
  {
    if (array == null)
      return null;
    Object elements = array.getArray();
    double[] values = new double[java.lang.reflect.Array.getLength(elements)];
    for (int i = 0; i < values.length; i++)
      values[i] = toNumber(java.lang.reflect.Array.get(elements, i)).doubleValue();
    return values;
  }
}

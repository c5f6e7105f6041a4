// Stand-in for the database driver's ARRAY type: an SQL collection value held as its elements.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * An SQL collection value. The elements are kept as the Java array they were given in (such as a
 * double[] or a BigDecimal[]), and getArray hands back that same array.
 */
public class ARRAY implements Array
{
  private final Object m_elements;

  /**
   * Only the elements are kept: nothing here reads the collection type or the connection back.
   * @param elements a Java array of the elements
   */
  public ARRAY( ArrayDescriptor descriptor, Connection connection, Object elements )
  {
    m_elements = elements;
  }

  public Object getArray()
  {
    return m_elements;
  }

  public Object getArray( Map<String,Class<?>> map )
  {
    return m_elements;
  }

  /**
   * A new array of the same element type with count elements from the 1-based index on.
   */
  public Object getArray( long index, int count )
  {
    Object part = java.lang.reflect.Array.newInstance(m_elements.getClass().getComponentType(),
                                                      count);
    System.arraycopy(m_elements, (int)index - 1, part, 0, count);
    return part;
  }

  public Object getArray( long index, int count, Map<String,Class<?>> map )
  {
    return getArray(index, count);
  }

  /** The element type is not known here. */
  public int getBaseType() throws SQLException
  {
    // Unlike this stub, the driver returns the element type's code from java.sql.Types.
    throw new SQLFeatureNotSupportedException("getBaseType");
  }

  /** The element type is not known here. */
  public String getBaseTypeName() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBaseTypeName");
  }

  public ResultSet getResultSet() throws SQLException
  {
    // Unlike this stub, the driver gives a result set with one row per element, holding its index
    // and value.
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet( Map<String,Class<?>> map ) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet( long index, int count ) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet( long index, int count, Map<String,Class<?>> map )
    throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public void free()
  {
  }
}

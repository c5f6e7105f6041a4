// Stand-in for the database driver's ArrayDescriptor: names the SQL collection type of an ARRAY.
package oracle.sql;

import java.sql.Connection;

/**
 * The SQL collection type (such as MDSYS.SDO_NUMBER_ARRAY) that an ARRAY is built for.
 */
public class ArrayDescriptor
{
  private final String m_name;
  private final Connection m_connection;

  private ArrayDescriptor( String name, Connection connection )
  {
    m_name = name;
    m_connection = connection;
  }

  public static ArrayDescriptor createDescriptor( String name, Connection connection )
  {
    return new ArrayDescriptor(name, connection);
  }

  /** The SQL type name, as given. */
  public String getName()
  {
    return m_name;
  }

  public Connection getConnection()
  {
    return m_connection;
  }
}

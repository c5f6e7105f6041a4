// Stand-in for the database driver's StructDescriptor: names the SQL object type of a STRUCT.
package oracle.sql;

import java.sql.Connection;

/**
 * The SQL object type (such as MDSYS.SDO_GEOMETRY) that a STRUCT is built for.
 */
public class StructDescriptor
{
  private final String m_name;
  private final Connection m_connection;

  private StructDescriptor( String name, Connection connection )
  {
    m_name = name;
    m_connection = connection;
  }

  public static StructDescriptor createDescriptor( String name, Connection connection )
  {
    return new StructDescriptor(name, connection);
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

// Stand-in for the database driver's STRUCT type: an SQL object value with its type name,
// attributes and connection.
package oracle.sql;

import java.sql.Connection;
import java.sql.Struct;
import java.util.Map;

/**
 * An SQL object value. Its attributes are copied when it is built, in the order of the object
 * type's attributes.
 */
public class STRUCT implements Struct
{
  private final StructDescriptor m_descriptor;
  private final Connection m_connection;
  private final Object[] m_attributes;

  public STRUCT( StructDescriptor descriptor, Connection connection, Object[] attributes )
  {
    m_descriptor = descriptor;
    m_connection = connection;
    m_attributes = attributes.clone();
  }

  public StructDescriptor getDescriptor()
  {
    return m_descriptor;
  }

  public Connection getConnection()
  {
    return m_connection;
  }

  public String getSQLTypeName()
  {
    return m_descriptor.getName();
  }

  /** A new array with the attributes, each as it was given. */
  public Object[] getAttributes()
  {
    return m_attributes.clone();
  }

  public Object[] getAttributes( Map<String,Class<?>> map )
  {
    // Ignores the map, which the driver applies to object attributes.
    return getAttributes();
  }
}

// Stand-in for the database driver's StructDescriptor: names the SQL object type of a STRUCT.
package oracle.sql;

import java.sql.Connection;

/**
 * The SQL object type (such as MDSYS.SDO_GEOMETRY) that a STRUCT is built for.
 */
public class StructDescriptor
{
  private final String m_name;

  private StructDescriptor( String name )
  {
    m_name = name;
  }

  /**
   * Any name is accepted here; the driver looks the type up and throws for an unknown one.
   */
  public static StructDescriptor createDescriptor( String name, Connection connection )
  {
    return new StructDescriptor(name);
  }

  /** The SQL type name, as given. */
  public String getName()
  {
    return m_name;
  }
}

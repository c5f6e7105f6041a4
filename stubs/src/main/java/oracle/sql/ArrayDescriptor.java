// Stand-in for the database driver's ArrayDescriptor: the SQL collection type an ARRAY is built
// for. Nothing here reads the type back, so it keeps nothing.
package oracle.sql;

import java.sql.Connection;

/**
 * The SQL collection type (such as MDSYS.SDO_NUMBER_ARRAY) that an ARRAY is built for.
 */
public class ArrayDescriptor
{
  private ArrayDescriptor()
  {
  }

  /**
   * The name and connection are ignored here; the driver looks the type up in the database.
   */
  public static ArrayDescriptor createDescriptor( String name, Connection connection )
  {
    return new ArrayDescriptor();
  }
}

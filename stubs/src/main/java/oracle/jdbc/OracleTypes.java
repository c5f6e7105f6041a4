// Stand-in for the database driver's type code constants: the SQL type codes the project names.
package oracle.jdbc;

import java.sql.Types;

/**
 * SQL type codes, equal to the java.sql.Types code of the same kind.
 */
public class OracleTypes
{
  public static final int ARRAY = Types.ARRAY;
  public static final int STRUCT = Types.STRUCT;
  /** An IEEE 754 double. */
  public static final int BINARY_DOUBLE = Types.DOUBLE;
}

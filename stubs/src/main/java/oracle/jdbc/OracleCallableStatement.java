// Stand-in for the database driver's callable statement interface: a callable statement that also
// binds the driver's own value types.
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * A callable statement that binds the driver's value types.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}

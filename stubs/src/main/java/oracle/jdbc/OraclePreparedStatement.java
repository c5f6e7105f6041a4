// Stand-in for the database driver's prepared statement interface: a prepared statement that also
// binds the driver's own value types.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * A prepared statement that binds the driver's value types.
 */
public interface OraclePreparedStatement extends PreparedStatement
{
  void setNUMBER( int parameterIndex, NUMBER value ) throws SQLException;
}

// Stand-in for the database driver's prepared statement interface: a prepared statement that also
// binds the driver's own value types.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * A prepared statement that binds the driver's value types.
 */
public interface OraclePreparedStatement extends PreparedStatement
{
  void setNUMBER( int parameterIndex, NUMBER value ) throws SQLException;

  void setSTRUCT( int parameterIndex, STRUCT value ) throws SQLException;

  void setARRAY( int parameterIndex, ARRAY value ) throws SQLException;

  void setBLOB( int parameterIndex, BLOB value ) throws SQLException;

  void setCLOB( int parameterIndex, CLOB value ) throws SQLException;
}

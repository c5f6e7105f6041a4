// Stand-in for the database driver's callable statement interface: a callable statement that also
// binds and reads the driver's own value types.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * A callable statement whose out parameters can be read as the driver's value types.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  NUMBER getNUMBER( int parameterIndex ) throws SQLException;

  STRUCT getSTRUCT( int parameterIndex ) throws SQLException;

  ARRAY getARRAY( int parameterIndex ) throws SQLException;

  BLOB getBLOB( int parameterIndex ) throws SQLException;

  CLOB getCLOB( int parameterIndex ) throws SQLException;
}

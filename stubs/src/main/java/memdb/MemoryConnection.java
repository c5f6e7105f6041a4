// Part of the stand-in for the database server (a host that cannot run here): a connection to the
// in-memory database.
package memdb;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * A connection to the MemoryDatabase. Its statements record themselves there; its metadata
 * reports the MemoryDatabase version.
 */
final class MemoryConnection extends MemoryHandler
{
  private MemoryConnection()
  {
  }

  static OracleConnection open()
  {
    return proxy(OracleConnection.class, new MemoryConnection());
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    switch (method.getName())
    {
      case "prepareCall":
        return MemoryStatement.open(OracleCallableStatement.class, (String)args[0]);
      case "prepareStatement":
        return MemoryStatement.open(OraclePreparedStatement.class, (String)args[0]);
      case "getMetaData":
        return proxy(DatabaseMetaData.class, new MemoryHandler()
        {
          Object handle( Method method, Object[] args ) throws SQLException
          {
            switch (method.getName())
            {
              case "getDatabaseMajorVersion":
                return MemoryDatabase.getMajorVersion();
              case "getDatabaseMinorVersion":
                return MemoryDatabase.getMinorVersion();
              default:
                return unsupported(method);
            }
          }
        });
      default:
        return unsupported(method);
    }
  }
}

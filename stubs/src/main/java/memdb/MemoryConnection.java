// Part of the stand-in for the database server (a host that cannot run here): a connection to the
// in-memory database.
package memdb;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * A connection to the MemoryDatabase. Its statements record themselves there; commit, rollback
 * and the auto-commit setting do nothing to any data.
 */
final class MemoryConnection extends MemoryHandler
{
  /** The user name that DatabaseMetaData reports. */
  static final String USER_NAME = "TESTUSER";

  private final String m_url;
  private boolean m_autoCommit = true;
  private boolean m_closed;

  private MemoryConnection( String url )
  {
    m_url = url;
  }

  static OracleConnection open( String url )
  {
    return proxy(OracleConnection.class, new MemoryConnection(url));
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    OracleConnection connection = (OracleConnection)m_proxy;
    switch (method.getName())
    {
      case "prepareCall":
        return MemoryStatement.open(OracleCallableStatement.class, connection, (String)args[0]);
      case "prepareStatement":
        return MemoryStatement.open(OraclePreparedStatement.class, connection, (String)args[0]);
      case "createStatement":
        return MemoryStatement.open(Statement.class, connection, null);
      case "getMetaData":
        return metaData();
      case "nativeSQL":
        return args[0];
      case "getAutoCommit":
        return m_autoCommit;
      case "setAutoCommit":
        m_autoCommit = (Boolean)args[0];
        return null;
      case "close":
        m_closed = true;
        return null;
      case "isClosed":
        return m_closed;
      default:
        return unsupported(method);
    }
  }

  String describe()
  {
    return "memdb connection " + m_url;
  }

  /** Reports the MemoryDatabase version, the URL and the user name TESTUSER. */
  private DatabaseMetaData metaData()
  {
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
          case "getDatabaseProductVersion":
            return MemoryDatabase.getMajorVersion() + "." + MemoryDatabase.getMinorVersion();
          case "getUserName":
            return USER_NAME;
          case "getURL":
            return m_url;
          case "getConnection":
            return MemoryConnection.this.m_proxy;
          default:
            return unsupported(method);
        }
      }

      String describe()
      {
        return "memdb metadata " + m_url;
      }
    });
  }
}

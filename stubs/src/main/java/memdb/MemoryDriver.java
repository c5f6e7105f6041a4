// Part of the stand-in for the database server (a host that cannot run here): the JDBC driver
// that hands out connections to the in-memory database.
package memdb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver for the URLs jdbc:default:connection (the server-side connection, with or without a
 * trailing ':') and jdbc:memdb:... Every connection it hands out works on the one MemoryDatabase.
 */
public class MemoryDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new MemoryDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect( String url, Properties info )
  {
    return acceptsURL(url) ? MemoryConnection.open() : null;
  }

  public boolean acceptsURL( String url )
  {
    // A null URL gives false here; the JDBC Driver contract has acceptsURL throw SQLException for
    // it.
    return url != null
      && (url.startsWith("jdbc:default:connection") || url.startsWith("jdbc:memdb:"));
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}

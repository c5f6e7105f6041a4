// Stand-in for the database driver's connection interface.
package oracle.jdbc;

import java.sql.Connection;

/**
 * A connection of the database driver.
 */
public interface OracleConnection extends Connection
{
}

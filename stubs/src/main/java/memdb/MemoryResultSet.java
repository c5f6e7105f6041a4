// Part of the stand-in for the database server (a host that cannot run here): a result set over
// rows that the host registered.
package memdb;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A forward-only result set over registered rows. Its getters take a 1-based column index or a
 * column label (case ignored) and convert the stored value to their type.
 */
final class MemoryResultSet extends MemoryHandler
{
  private final Object m_statement;
  private final String[] m_columns;
  private final Object[][] m_rows;
  private int m_row;
  private boolean m_wasNull;
  private boolean m_closed;

  private MemoryResultSet( Object statement, String[] columns, Object[][] rows )
  {
    m_statement = statement;
    m_columns = columns;
    m_rows = rows;
  }

  /**
   * @param rows the rows, or null for none
   */
  static ResultSet open( Object statement, MemoryDatabase.Rows rows )
  {
    return proxy(ResultSet.class, rows == null
                 ? new MemoryResultSet(statement, new String[0], new Object[0][])
                 : new MemoryResultSet(statement, rows.m_columns, rows.m_rows));
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    String name = method.getName();
    switch (name)
    {
      case "next":
        if (m_row <= m_rows.length)
          m_row++;
        return m_row <= m_rows.length;
      case "getRow":
        return m_row <= m_rows.length ? m_row : 0;
      case "findColumn":
        return findColumn((String)args[0]);
      case "wasNull":
        return m_wasNull;
      case "getStatement":
        return m_statement;
      case "close":
        m_closed = true;
        return null;
      case "isClosed":
        return m_closed;
      default:
        break;
    }
    if (name.startsWith("get") && args.length >= 1
        && (args[0] instanceof Integer || args[0] instanceof String))
    {
      int column = args[0] instanceof String ? findColumn((String)args[0]) : (Integer)args[0];
      if (m_row < 1 || m_row > m_rows.length)
        throw new SQLException("No current row");
      if (column < 1 || column > m_rows[m_row - 1].length)
        throw new SQLException("Invalid column index: " + column);
      Object value = m_rows[m_row - 1][column - 1];
      m_wasNull = value == null;
      Connection connection = ((Statement)m_statement).getConnection();
      return convert(value, method.getReturnType(), null, connection);
    }
    return unsupported(method);
  }

  String describe()
  {
    return "memdb result set at row " + m_row + " of " + m_rows.length;
  }

  private int findColumn( String label ) throws SQLException
  {
    for (int i = 0; i < m_columns.length; i++)
      if (m_columns[i].equalsIgnoreCase(label))
        return i + 1;
    throw new SQLException("No column " + label);
  }
}

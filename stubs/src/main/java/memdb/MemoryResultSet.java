// Part of the stand-in for the database server (a host that cannot run here): a result set over
// rows that the host registered.
package memdb;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A forward-only result set over registered rows. Its getters take a 1-based column index and
 * convert the stored value to their type.
 */
final class MemoryResultSet extends MemoryHandler
{
  private final Object[][] m_rows;
  private int m_row;

  private MemoryResultSet( Object[][] rows )
  {
    m_rows = rows;
  }

  /**
   * @param rows the rows, or null for none
   */
  static ResultSet open( Object[][] rows )
  {
    return proxy(ResultSet.class, new MemoryResultSet(rows == null ? new Object[0][] : rows));
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    if (method.getName().equals("next"))
    {
      if (m_row <= m_rows.length)
        m_row++;
      return m_row <= m_rows.length;
    }
    if (indexed(method, "get"))
    {
      int column = (Integer)args[0];
      if (m_row < 1 || m_row > m_rows.length)
        throw new SQLException("No current row");
      if (column < 1 || column > m_rows[m_row - 1].length)
        throw new SQLException("Invalid column index: " + column);
      return convert(m_rows[m_row - 1][column - 1], method.getReturnType());
    }
    // Getters by column name and wasNull throw here, though a JDBC result set supports them.
    return unsupported(method);
  }
}

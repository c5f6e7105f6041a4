// Part of the stand-in for the database server (a host that cannot run here): a statement that
// records what it is given and answers with what the host registered.
package memdb;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * A Statement, PreparedStatement or CallableStatement of a memdb connection. It records its SQL
 * text, binds (setXxx with an index), registered out parameters and executions in a Recorded.
 * Getters with an index return the MemoryDatabase answer for that out parameter; with none, a
 * BLOB or CLOB out parameter is a new empty BLOB or CLOB (the same one on each get), and any other
 * is null. execute, executeQuery and getResultSet return the rows registered for the text.
 */
final class MemoryStatement extends MemoryHandler
{
  private final Connection m_connection;
  private Recorded m_recorded;
  private final Map<Integer,String> m_typeNames = new HashMap<>();
  private final Map<Integer,Object> m_locators = new HashMap<>();
  private boolean m_wasNull;
  private Object m_resultSet;
  private boolean m_closed;

  private MemoryStatement( Connection connection, String sql )
  {
    m_connection = connection;
    if (sql != null)
      m_recorded = MemoryDatabase.record(sql);
  }

  /**
   * @param sql the statement's text, or null for a plain Statement
   */
  static <T extends Statement> T open( Class<T> type, Connection connection, String sql )
  {
    return proxy(type, new MemoryStatement(connection, sql));
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    String name = method.getName();
    Class<?>[] params = method.getParameterTypes();
    switch (name)
    {
      case "execute":
      case "executeQuery":
      case "executeUpdate":
      case "executeLargeUpdate":
        return execute(name, args);
      case "getResultSet":
        return m_resultSet;
      case "getMoreResults":
        m_resultSet = null;
        return false;
      case "registerOutParameter":
        if (params[0] != int.class)
          return unsupported(method);
        m_recorded.outParams.put((Integer)args[0], (Integer)args[1]);
        if (args.length > 2 && args[2] instanceof String)
          m_typeNames.put((Integer)args[0], (String)args[2]);
        return null;
      case "clearParameters":
        m_recorded.binds.clear();
        return null;
      case "wasNull":
        return m_wasNull;
      case "getConnection":
        return m_connection;
      case "close":
        m_closed = true;
        return null;
      case "isClosed":
        return m_closed;
      default:
        break;
    }
    if (name.startsWith("set") && args.length >= 2 && params[0] == int.class)
    {
      m_recorded.binds.put((Integer)args[0], name.equals("setNull") ? null : args[1]);
      return null;
    }
    if (name.startsWith("get") && args.length >= 1 && params[0] == int.class
        && m_recorded != null)
    {
      int index = (Integer)args[0];
      Object value = outValue(index);
      m_wasNull = value == null;
      return convert(value, method.getReturnType(), m_typeNames.get(index), m_connection);
    }
    return unsupported(method);
  }

  String describe()
  {
    return "memdb statement " + (m_recorded == null ? "" : m_recorded.sql);
  }

  private Object execute( String name, Object[] args )
  {
    if (args.length > 0)
      m_recorded = MemoryDatabase.record((String)args[0]);
    m_recorded.executed++;
    MemoryDatabase.Rows rows = MemoryDatabase.findRows(m_recorded.sql);
    switch (name)
    {
      case "execute":
        m_resultSet = rows == null ? null : MemoryResultSet.open(m_proxy, rows);
        return rows != null;
      case "executeQuery":
        m_resultSet = MemoryResultSet.open(m_proxy, rows);
        return m_resultSet;
      case "executeLargeUpdate":
        m_resultSet = null;
        return 1L;
      default:
        m_resultSet = null;
        return 1;
    }
  }

  private Object outValue( int index )
  {
    MemoryDatabase.Answer answer = MemoryDatabase.findAnswer(m_recorded.sql, index);
    if (answer != null)
      return answer.m_value;
    Integer type = m_recorded.outParams.get(index);
    if (type != null && type == Types.BLOB)
      return m_locators.computeIfAbsent(index, i -> new BLOB());
    if (type != null && type == Types.CLOB)
      return m_locators.computeIfAbsent(index, i -> new CLOB());
    return null;
  }
}

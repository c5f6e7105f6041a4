// Part of the stand-in for the database server (a host that cannot run here): a statement that
// records what it is given and answers with what the host registered.
package memdb;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * A PreparedStatement or CallableStatement of a memdb connection. It records its SQL text, binds
 * (setXxx with an index), registered out parameters and executions in a Recorded. Getters with an
 * index return the MemoryDatabase answer for that out parameter; with none, a BLOB or CLOB out
 * parameter is a new empty locator (the same one on each get), and any other is null. execute tells whether
 * rows are registered for the text, and executeQuery returns them.
 */
final class MemoryStatement extends MemoryHandler
{
  private final Recorded m_recorded;
  private final Map<Integer,Object> m_locators = new HashMap<>();

  private MemoryStatement( String sql )
  {
    m_recorded = MemoryDatabase.record(sql);
  }

  static <T extends Statement> T open( Class<T> type, String sql )
  {
    return proxy(type, new MemoryStatement(sql));
  }

  Object handle( Method method, Object[] args ) throws SQLException
  {
    String name = method.getName();
    switch (name)
    {
      case "execute":
        return execute() != null;
      case "executeQuery":
        return MemoryResultSet.open(execute());
      case "executeUpdate":
        execute();
        // Reports one changed row whatever the statement; a JDBC driver returns the actual count.
        return 1;
      case "registerOutParameter":
        m_recorded.outParams.put((Integer)args[0], (Integer)args[1]);
        return null;
      default:
        break;
    }
    if (indexed(method, "set") && args.length > 1)
    {
      m_recorded.binds.put((Integer)args[0], name.equals("setNull") ? null : args[1]);
      return null;
    }
    if (indexed(method, "get"))
      return convert(outValue((Integer)args[0]), method.getReturnType());
    return unsupported(method);
  }

  /** Counts an execution; returns the rows registered for the text, or null. */
  private Object[][] execute()
  {
    m_recorded.executed++;
    MemoryDatabase.Answer rows = MemoryDatabase.findAnswer(m_recorded.sql, 0);
    return rows == null ? null : (Object[][])rows.m_value;
  }

  private Object outValue( int index )
  {
    MemoryDatabase.Answer answer = MemoryDatabase.findAnswer(m_recorded.sql, index);
    if (answer != null)
      return answer.m_value;
    Integer type = m_recorded.outParams.get(index);
    if (Integer.valueOf(Types.BLOB).equals(type))
      return m_locators.computeIfAbsent(index, i -> new BLOB());
    if (Integer.valueOf(Types.CLOB).equals(type))
      return m_locators.computeIfAbsent(index, i -> new CLOB());
    return null;
  }
}

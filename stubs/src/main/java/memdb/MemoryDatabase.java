// Stand-in for the database server (a host that cannot run here): the one shared state behind
// every memdb connection.
package memdb;

import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;

/**
 * The database behind every memdb connection. It interprets no SQL: a caller plays the host by
 * registering, for fragments of statement text, the values of out parameters and the rows of
 * queries, and reads back what each statement was given. When several registered fragments occur
 * in a statement's text, the longest wins; registering a fragment again replaces its answer.
 */
public final class MemoryDatabase
{
  /** The answers; the rows of a query are the answer for index 0 (out parameters count from 1). */
  private static final List<Answer> s_answers = new ArrayList<>();
  private static final List<Recorded> s_statements = new ArrayList<>();
  private static int s_majorVersion;
  private static int s_minorVersion;

  static
  {
    reset();
  }

  private MemoryDatabase()
  {
  }

  /** Forgets all answers, rows and recorded statements; the version goes back to 12.2. */
  public static synchronized void reset()
  {
    s_answers.clear();
    s_statements.clear();
    setVersion(12, 2);
  }

  /** The version that DatabaseMetaData reports. */
  public static synchronized void setVersion( int major, int minor )
  {
    s_majorVersion = major;
    s_minorVersion = minor;
  }

  static synchronized int getMajorVersion()
  {
    return s_majorVersion;
  }

  static synchronized int getMinorVersion()
  {
    return s_minorVersion;
  }

  /**
   * Any later statement whose text contains sqlFragment returns value from its getters for the
   * out parameter at paramIndex (converted to the getter's type where needed).
   */
  public static synchronized void answer( String sqlFragment, int paramIndex, Object value )
  {
    s_answers.removeIf(a -> a.m_fragment.equals(sqlFragment) && a.m_index == paramIndex);
    s_answers.add(new Answer(sqlFragment, paramIndex, value));
  }

  /**
   * Queries whose text contains sqlFragment return these rows, each an array of column values in
   * the order of columnNames. The getters take the 1-based column index; the names only say what
   * the columns are.
   */
  public static synchronized void rows( String sqlFragment, String[] columnNames, Object[]... rows )
  {
    answer(sqlFragment, 0, rows);
  }

  /** A copy of the list of all statements made since the last reset, in order. */
  public static synchronized List<Recorded> statements()
  {
    return new ArrayList<>(s_statements);
  }

  /** The last statement whose text contains sqlFragment, or null. */
  public static synchronized Recorded last( String sqlFragment )
  {
    for (int i = s_statements.size() - 1; i >= 0; i--)
      if (s_statements.get(i).sql.contains(sqlFragment))
        return s_statements.get(i);
    return null;
  }

  /** A new connection, the same as DriverManager.getConnection("jdbc:memdb:test"). */
  public static OracleConnection connection()
  {
    return MemoryConnection.open();
  }

  static synchronized Recorded record( String sql )
  {
    Recorded recorded = new Recorded(sql);
    s_statements.add(recorded);
    return recorded;
  }

  /**
   * The answer for the out parameter (index 0: the rows), or null if none; one registered as null
   * is returned.
   */
  static synchronized Answer findAnswer( String sql, int paramIndex )
  {
    Answer found = null;
    for (Answer a : s_answers)
      if (a.m_index == paramIndex && sql.contains(a.m_fragment)
          && (found == null || a.m_fragment.length() >= found.m_fragment.length()))
        found = a;
    return found;
  }

  static final class Answer
  {
    final String m_fragment;
    final int m_index;
    final Object m_value;

    Answer( String fragment, int index, Object value )
    {
      m_fragment = fragment;
      m_index = index;
      m_value = value;
    }
  }
}

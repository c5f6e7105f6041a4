// Stand-in for the utility class of the database's geometry feature: checks and quotes SQL names.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL name checks and quoting. A simple name starts with a letter and goes on with letters,
 * digits, '_', '$' and '#'; a quoted name is any text but '"' between double quotes.
 */
public class Util
{
  /**
   * Returns the name if it is a simple name or a quoted name of at most maxLength characters
   * (quotes not counted).
   * @throws SQLException for any other name
   */
  public static String checkSQLName( String name, int maxLength ) throws SQLException
  {
    if (name != null && isQuoted(name) && name.length() > 2 && name.length() - 2 <= maxLength)
      return name;
    if (name != null && isSimple(name) && name.length() <= maxLength)
      return name;
    throw new SQLException("Invalid SQL name: " + name);
  }

  /**
   * The name in double quotes: a quoted name as it is, a simple name in upper case (as the
   * database takes it), any other text as it is.
   * @throws SQLException for a name with a '"' that is not a quoted name
   */
  public static String enquoteNameSQLName( Connection connection, String name )
    throws SQLException
  {
    if (isQuoted(name))
      return name;
    if (name.indexOf('"') >= 0)
      throw new SQLException("Invalid SQL name: " + name);
    return "\"" + (isSimple(name) ? name.toUpperCase() : name) + "\"";
  }

  /**
   * A table name, optionally with its schema (schema.table), with each part quoted as by
   * enquoteNameSQLName.
   */
  public static String enquoteTableName( Connection connection, String name )
    throws SQLException
  {
    StringBuilder quoted = new StringBuilder();
    boolean inQuotes = false;
    int start = 0;
    for (int i = 0; i <= name.length(); i++)
    {
      if (i == name.length() || (name.charAt(i) == '.' && !inQuotes))
      {
        if (start > 0)
          quoted.append('.');
        quoted.append(enquoteNameSQLName(connection, name.substring(start, i)));
        start = i + 1;
      }
      else if (name.charAt(i) == '"')
        inQuotes = !inQuotes;
    }
    return quoted.toString();
  }

  private static boolean isQuoted( String name )
  {
    return name.length() >= 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"'
      && name.indexOf('"', 1) == name.length() - 1;
  }

  private static boolean isSimple( String name )
  {
    if (name.isEmpty() || !Character.isLetter(name.charAt(0)))
      return false;
    for (int i = 1; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
        return false;
    }
    return true;
  }
}

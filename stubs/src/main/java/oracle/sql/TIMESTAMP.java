// Stand-in for the database driver's TIMESTAMP type: a date and time held as a java.sql.Timestamp.
package oracle.sql;

import java.sql.Timestamp;

/**
 * A date and time. Its text form is the JDBC timestamp escape, yyyy-mm-dd hh:mm:ss[.f...].
 */
public class TIMESTAMP
{
  private final Timestamp m_value;

  /**
   * @param value text in the form yyyy-mm-dd hh:mm:ss[.f...]
   * @throws IllegalArgumentException for text in any other form
   */
  public TIMESTAMP( String value )
  {
    m_value = Timestamp.valueOf(value);
  }

  public String toString()
  {
    return m_value.toString();
  }
}

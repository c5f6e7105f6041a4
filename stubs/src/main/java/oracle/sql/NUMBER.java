// Stand-in for the database driver's NUMBER type: an exact decimal number held as a BigDecimal.
package oracle.sql;

import java.math.BigDecimal;

/**
 * An exact decimal number, as the database stores it.
 */
public class NUMBER
{
  private final BigDecimal m_value;

  public NUMBER( int value )
  {
    m_value = BigDecimal.valueOf(value);
  }

  /**
   * The double is taken by its shortest decimal form, so 0.1 becomes exactly 0.1.
   */
  public NUMBER( double value )
  {
    m_value = BigDecimal.valueOf(value);
  }

  public NUMBER( BigDecimal value )
  {
    m_value = value;
  }

  public int intValue()
  {
    return m_value.intValue();
  }

  public double doubleValue()
  {
    return m_value.doubleValue();
  }

  public BigDecimal bigDecimalValue()
  {
    return m_value;
  }

  public String stringValue()
  {
    return m_value.toPlainString();
  }

  public String toString()
  {
    return stringValue();
  }

  /**
   * Numbers are equal when their values are, whatever their scale (2.0 equals 2).
   */
  public boolean equals( Object other )
  {
    return other instanceof NUMBER && m_value.compareTo(((NUMBER)other).m_value) == 0;
  }

  public int hashCode()
  {
    return m_value.stripTrailingZeros().hashCode();
  }
}

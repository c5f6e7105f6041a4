package oracle.spatial.georaster;

/**
 * One histogram bin: a cell value and the number of cells that have it.
 */
public class GeorHistogramEntry
{
  private double m_value = 0.0;
  /**
   * Counts are long, so a bin may hold more cells than an int can count.
   */
  private long   m_count = 0;

  public double getCellValue()
  {
    return m_value;
  }

  public void setValue( double value )
  {
    m_value = value;
  }

  public long getCount()
  {
    return m_count;
  }

  public void setCount( long count )
  {
    m_count = count;
  }
}

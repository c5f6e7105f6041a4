package oracle.spatial.georaster;

/**
 * A histogram of one band or layer: a fixed number of entries, each a cell value and its count,
 * all created (value 0, count 0) by the constructor and filled through their setters.
 */
public class GeorHistogram
{
  private GeorHistogramEntry[] m_entries;

  /**
   * @param size the number of entries
   */
  public GeorHistogram( int size )
  {
    m_entries = new GeorHistogramEntry[size];
    for (int i=0;i<size;i++)
      m_entries[i] = new GeorHistogramEntry();
  }

  /**
   * Returns the entries themselves, not a copy, so setting a value or count on one changes this
   * histogram.
   */
  public GeorHistogramEntry[] getValueAndCount()
  {
    return m_entries;
  }

  /**
   * The cell values in entry order.
   */
  public double[] getValues()
  {
    // A new array on each call, so changing it does not change the histogram, unlike the entries
    // from getValueAndCount.
    double[] values = new double[m_entries.length];
    for (int i=0;i<m_entries.length;i++)
      values[i] = m_entries[i].getCellValue();
    return values;
  }

  /**
   * The counts in entry order.
   */
  public long[] getCounts()
  {
    // Also a new array on each call.
    long[] counts = new long[m_entries.length];
    for (int i=0;i<m_entries.length;i++)
      counts[i] = m_entries[i].getCount();
    return counts;
  }
}

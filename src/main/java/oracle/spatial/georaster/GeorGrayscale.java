package oracle.spatial.georaster;

/**
 * A grayscale table: a fixed number of entries, all created by the constructor and filled
 * through their setters.
 */
public class GeorGrayscale
{
  private GeorGrayscaleEntry[] m_entries;

  /**
   * @param size the number of entries
   */
  public GeorGrayscale( int size )
  {
    // A negative size throws NegativeArraySizeException. Every entry is non-null.
    m_entries = new GeorGrayscaleEntry[size];
    for (int i=0;i<size;i++)
      m_entries[i] = new GeorGrayscaleEntry();
  }

  /**
   * Returns the entries themselves, not a copy.
   */
  public GeorGrayscaleEntry[] getGrayscale()
  {
    return m_entries;
  }
}

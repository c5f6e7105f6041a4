package oracle.spatial.georaster;

/**
 * A colormap (pseudo-color table): a fixed number of entries, all created by the constructor
 * and filled through their setters.
 */
public class GeorColormap
{
  private GeorColormapEntry[] m_entries;

  /**
   * @param size the number of entries
   */
  public GeorColormap( int size )
  {
    // A negative size throws NegativeArraySizeException and zero gives an empty map. Every entry
    // is non-null.
    m_entries = new GeorColormapEntry[size];
    for (int i=0;i<size;i++)
      m_entries[i] = new GeorColormapEntry();
  }

  /**
   * Returns the entries themselves, not a copy.
   */
  public GeorColormapEntry[] getColormapEntries()
  {
    return m_entries;
  }

  /**
   * @param index the entry's position, from 0
   */
  public GeorColormapEntry getColormapEntry( int index )
  {
    // An index outside 0 to size - 1 throws ArrayIndexOutOfBoundsException.
    return m_entries[index];
  }
}

package oracle.spatial.georaster;

/**
 * One grayscale entry: a cell value and the gray value (0 to 255) it is shown with.
 */
public class GeorGrayscaleEntry
{
  private double m_value = 0.0;
  private int    m_gray  = 0;

  public double getCellValue()
  {
    return m_value;
  }

  public void setCellValue( double value )
  {
    m_value = value;
  }

  public int getGray()
  {
    return m_gray;
  }

  public void setGray( int gray )
  {
    // Stored as given, with no check against 0 to 255.
    m_gray = gray;
  }
}

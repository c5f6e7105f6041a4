package oracle.spatial.georaster;

/**
 * One colormap entry: a cell value with its red, green and blue components (0 to 255) and an
 * optional alpha, which is null when the metadata gives none.
 */
public class GeorColormapEntry
{
  private double m_value = 0.0;
  private int    m_red   = 0;
  private int    m_green = 0;
  private int    m_blue  = 0;
  /**
   * Null means the metadata gives no alpha, whereas the colour components default to 0.
   */
  private Double m_alpha = null;

  public double getCellValue()
  {
    return m_value;
  }

  public void setCellValue( double value )
  {
    m_value = value;
  }

  public int getRed()
  {
    return m_red;
  }

  public void setRed( int red )
  {
    // There is no range check: values outside 0 to 255 are stored as given.
    m_red = red;
  }

  public int getGreen()
  {
    return m_green;
  }

  public void setGreen( int green )
  {
    m_green = green;
  }

  public int getBlue()
  {
    return m_blue;
  }

  public void setBlue( int blue )
  {
    m_blue = blue;
  }

  public Double getAlpha()
  {
    return m_alpha;
  }

  public void setAlpha( Double alpha )
  {
    m_alpha = alpha;
  }
}

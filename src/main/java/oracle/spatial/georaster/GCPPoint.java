package oracle.spatial.georaster;

/**
 * A ground control point: a cell position (row, column, optional vertical) matched with a model
 * position (x, y, optional z). The type is one of SpatialReferenceInfo's GCPPOINT_TYPE_ values
 * and the status one of its GCPPOINT_STATUS_ values. Optional parts are null when not given.
 */
public class GCPPoint
{
  private String  m_ID             = null;
  private String  m_description    = null;
  private Integer m_type           = null;
  private Integer m_cellDimension  = null;
  private Integer m_modelDimension = null;
  /**
   * Row, column, x and y are primitives, so they read 0.0 until set and are never null. Only the
   * optional parts can be null.
   */
  private double  m_row            = 0.0;
  private double  m_column         = 0.0;
  /**
   * The vertical position is an Integer that may be null, while row and column are fractional
   * doubles.
   */
  private Integer m_vertical       = null;
  private double  m_x              = 0.0;
  private double  m_y              = 0.0;
  private Double  m_z              = null;
  /**
   * The RMS values are optional and stay null unless set.
   */
  private Double  m_xRMS           = null;
  private Double  m_yRMS           = null;
  private Double  m_zRMS           = null;
  private Integer m_status         = null;

  /**
   * @param type GCPPOINT_TYPE_CONTROLPOINT or GCPPOINT_TYPE_CHECKPOINT
   * @param cellDimension the number of cell dimensions (2 or 3)
   * @param modelDimension the number of model dimensions (2 or 3)
   */
  public GCPPoint( Integer type, Integer cellDimension, Integer modelDimension )
  {
    // The dimensions are stored as given. Nothing checks them against 2 or 3, or against whether
    // vertical and z are set.
    m_type = type;
    m_cellDimension = cellDimension;
    m_modelDimension = modelDimension;
  }

  public Integer getGCPPointType()
  {
    return m_type;
  }

  /**
   * Returns the cell dimension given to the constructor. There is no setter, so only a new point
   * changes it.
   */
  public Integer getcellDimension()
  {
    return m_cellDimension;
  }

  public Integer getModelDimension()
  {
    return m_modelDimension;
  }

  public String getID()
  {
    return m_ID;
  }

  public void setID( String ID )
  {
    m_ID = ID;
  }

  public String getDescription()
  {
    return m_description;
  }

  public void setDescription( String description )
  {
    m_description = description;
  }

  public double getRow()
  {
    return m_row;
  }

  public void setRow( double row )
  {
    m_row = row;
  }

  public double getColumn()
  {
    return m_column;
  }

  public void setColumn( double column )
  {
    m_column = column;
  }

  public Integer getVertical()
  {
    return m_vertical;
  }

  public void setVertical( Integer vertical )
  {
    m_vertical = vertical;
  }

  public double getX()
  {
    return m_x;
  }

  public void setX( double x )
  {
    m_x = x;
  }

  public double getY()
  {
    return m_y;
  }

  public void setY( double y )
  {
    m_y = y;
  }

  public Double getZ()
  {
    return m_z;
  }

  public void setZ( Double z )
  {
    m_z = z;
  }

  public Double getXRMS()
  {
    return m_xRMS;
  }

  public void setXRMS( Double xRMS )
  {
    m_xRMS = xRMS;
  }

  public Double getYRMS()
  {
    return m_yRMS;
  }

  public void setYRMS( Double yRMS )
  {
    m_yRMS = yRMS;
  }

  public Double getZRMS()
  {
    return m_zRMS;
  }

  public void setZRMS( Double zRMS )
  {
    m_zRMS = zRMS;
  }

  public Integer getStatus()
  {
    return m_status;
  }

  public void setStatus( Integer status )
  {
    m_status = status;
  }
}

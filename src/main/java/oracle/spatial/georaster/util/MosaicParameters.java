package oracle.spatial.georaster.util;

/**
 * The settings of a virtual mosaic that the database applies when it mosaics the source rasters:
 * which value a cell covered by more than one source takes, and whether NODATA cells of a source
 * are left out so that the other sources show through.
 */
public class MosaicParameters
{
  /** The value a mosaic cell takes where source rasters overlap. */
  public enum CommonPointRule { FIRST, LAST, MIN, MAX, AVERAGE }

  private CommonPointRule m_commonPointRule;
  private boolean         m_nodata;

  public MosaicParameters( CommonPointRule commonPointRule, boolean nodata )
  {
    m_commonPointRule = commonPointRule;
    m_nodata = nodata;
  }

  /**
   * The settings as the mosaic parameter string of the database's getMosaicSubset, e.g.
   * "commonPointRule=MAX, nodata=TRUE".
   */
  public String toStrings()
  {
    // The flag is written as upper-case TRUE or FALSE, not Java's lower-case form. The rule is not
    // checked, so a null rule comes out as "commonPointRule=null".
    return "commonPointRule=" + m_commonPointRule + ", nodata=" + (m_nodata ? "TRUE" : "FALSE");
  }
}

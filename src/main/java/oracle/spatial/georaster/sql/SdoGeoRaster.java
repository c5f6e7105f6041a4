package oracle.spatial.georaster.sql;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
 * Names a raster object for the SQL package wrappers by its raster data table and raster ID.
 */
public class SdoGeoRaster
{
  private String m_rasterDataTable;
  private NUMBER m_rasterID;

  public SdoGeoRaster( JGeoRaster georaster )
  {
    // Taken once, so the fields keep the name and ID the raster had at construction.
    m_rasterDataTable = georaster.getRasterDataTable();
    m_rasterID = georaster.getRasterID();
  }

  public String getRasterDataTable()
  {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID()
  {
    return m_rasterID;
  }
}

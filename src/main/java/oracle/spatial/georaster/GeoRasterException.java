package oracle.spatial.georaster;

/**
 * The exception that the raster classes throw. Its message is either plain text, such as
 * "Invalid metadata::rasterInfo::cellDepth", or an error code and a semicolon before the text
 * (which may be empty), such as "-13463;error constructing data buffer". Some callers test a
 * message for a code prefix such as "-13498;".
 */
public class GeoRasterException extends Exception
{
  public GeoRasterException( String message )
  {
    super(message);
  }

  /**
   * The exception for a call that the connected database version does not support.
   * @param version the database version, as "major.minor"
   */
  public static GeoRasterException getVersionException( String version )
  {
    // Carries code -13499, so callers can recognize this case by the "-13499;" prefix rather than
    // by the text.
    return new GeoRasterException("-13499;This function is not supported by database version " +
                                  version + ".");
  }
}

package oracle.spatial.georaster;

/**
 * The exception that the raster classes throw. Its message is a "code;text" pair, such as
 * "-13464;File not found or cannot be read.", and callers read the code back from the message.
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
    return new GeoRasterException("-13499;This function is not supported by database version " +
                                  version + ".");
  }
}

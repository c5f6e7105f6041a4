package oracle.spatial.georaster.compress;

import java.util.Locale;

import javax.imageio.ImageWriteParam;

/**
 * The parameters Compressor hands the JPEG writer: one compression type, "JPEG", whose quality
 * the caller sets in explicit mode (0.75 until set), and the progressive mode the writer asks
 * for (taken from the image metadata unless set).
 */
public class GRImageWriteParam extends ImageWriteParam
{
  public GRImageWriteParam()
  {
    super(Locale.getDefault());
    // Without these flags, the base class's setCompressionMode and setProgressiveMode throw
    // UnsupportedOperationException.
    canWriteCompressed = true;
    canWriteProgressive = true;
    compressionTypes = new String[] {"JPEG"};
    compressionType = "JPEG";
    compressionQuality = 0.75f;
  }

  /**
   * Keeps the one compression type and sets the quality back to 0.75; setCompressionMode calls it
   * when the mode becomes explicit, and the base class's version would clear the type.
   */
  public void unsetCompression()
  {
    // This is the same precondition the base class checks.
    if (getCompressionMode() != MODE_EXPLICIT)
      throw new IllegalStateException("Compression mode not MODE_EXPLICIT!");
    compressionQuality = 0.75f;
  }
}

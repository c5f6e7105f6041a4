// Stand-in for the imaging library's raster factory: builds sample models for any data type.
package javax.media.jai;

import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

/**
 * Factory of sample models.
 */
public class RasterFactory
{
  private RasterFactory()
  {
  }

  /** Returns a pixel-interleaved sample model with the given layout. */
  public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height,
                                                              int pixelStride, int scanlineStride,
                                                              int[] bandOffsets)
  {
    return new PixelInterleavedSampleModel(dataType, width, height, pixelStride, scanlineStride,
                                           bandOffsets);
  }
}

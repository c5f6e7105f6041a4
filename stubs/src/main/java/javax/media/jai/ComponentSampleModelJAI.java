// Stand-in for the imaging library's component sample model: the JDK's ComponentSampleModel
// (which handles float and double samples too) under the library's name.
package javax.media.jai;

import java.awt.image.ComponentSampleModel;

/**
 * A sample model keeping each sample of a pixel in its own data element.
 */
public class ComponentSampleModelJAI extends ComponentSampleModel
{
  /** A single-bank model; see ComponentSampleModel for the parameters. */
  public ComponentSampleModelJAI(int dataType, int w, int h, int pixelStride, int scanlineStride,
                                 int[] bandOffsets)
  {
    super(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
  }
}

// Stand-in for the imaging library's image layout: the layout hint an operation's result
// takes; here only its sample model, which also gives the result's tile size.
package javax.media.jai;

import java.awt.image.SampleModel;

/**
 * The layout asked of an operation's result.
 */
public class ImageLayout
{
  private SampleModel sampleModel;

  /** Sets the sample model of the result's tiles. */
  public ImageLayout setSampleModel(SampleModel sampleModel)
  {
    this.sampleModel = sampleModel;
    return this;
  }

  /** Returns the sample model set, or null. */
  SampleModel getSampleModel()
  {
    return sampleModel;
  }
}

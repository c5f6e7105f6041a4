// Stand-in for the imaging library's "composite" operation descriptor: the parameter value
// that asks for the result's alpha as its last band.
package javax.media.jai.operator;

/**
 * Parameter values of the "composite" operation.
 */
public class CompositeDescriptor
{
  /** Destination alpha parameter: the result carries the composited alpha as its last band. */
  public static final Object DESTINATION_ALPHA_LAST = "DESTINATION_ALPHA_LAST";

  private CompositeDescriptor()
  {
  }
}

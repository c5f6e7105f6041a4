// Stand-in for the media library's codec registration, which adds the media codecs to the
// imaging library's codec registry. Here decoding and encoding go through javax.imageio, which
// finds its readers and writers on the class path by itself, so there is nothing to register.
package oracle.ord.media.img;

/**
 * Registers the media codecs.
 */
public class Codecs
{
  private Codecs()
  {
  }

  /**
   * Registers the codecs; override asks to replace codecs already registered under the same
   * names. javax.imageio needs no registration, so this does nothing.
   */
  public static void registerCodecs(boolean override)
  {
  }
}

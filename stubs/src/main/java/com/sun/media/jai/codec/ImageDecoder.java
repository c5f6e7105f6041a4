// Stand-in for the imaging library's image decoder interface: decodes the pages of an image
// held in a stream.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Decodes the pages of an encoded image.
 */
public interface ImageDecoder
{
  /** Decodes page page, counted from 0. */
  RenderedImage decodeAsRenderedImage(int page) throws IOException;
}

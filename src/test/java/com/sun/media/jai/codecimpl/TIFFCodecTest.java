/*
 * Encodes a 7 x 5 three-byte BGR image to TIFF in memory with TIFFImageEncoder, then decodes those
 * bytes with TIFFImageDecoder. It checks that there is one page, that the size is kept, and that
 * every cell's red, green and blue samples come back unchanged.
 */
package com.sun.media.jai.codecimpl;

import static org.junit.Assert.assertEquals;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TIFFCodecTest
{
  @Test
  public void encodesAndDecodesTiff() throws Exception
  {
    BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 7; x++)
        image.setRGB(x, y, (x * 30) << 16 | (y * 40) << 8 | (x + y));
    ByteArrayOutputStream tiff = new ByteArrayOutputStream();
    new TIFFImageEncoder(tiff, null).encode(image);

    TIFFImageDecoder decoder = new TIFFImageDecoder(
      SeekableStream.wrapInputStream(new ByteArrayInputStream(tiff.toByteArray()), true), null);
    assertEquals(1, decoder.getNumPages());
    Raster decoded = decoder.decodeAsRenderedImage().getData();
    assertEquals(7, decoded.getWidth());
    assertEquals(5, decoded.getHeight());
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 7; x++)
      {
        // Bands 0, 1 and 2 of the decoded raster hold red, green and blue in that order, whatever
        // the BGR layout of the source image.
        assertEquals(x * 30, decoded.getSample(x, y, 0));
        assertEquals(y * 40, decoded.getSample(x, y, 1));
        assertEquals(x + y, decoded.getSample(x, y, 2));
      }
  }
}

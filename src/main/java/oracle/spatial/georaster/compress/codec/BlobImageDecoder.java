package oracle.spatial.georaster.compress.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

/**
 * Decodes a raw raster block, laid out as a BlobDecodeParam says, from a seekable stream over
 * its BLOB. The block is one page, decoded as a BlobImage that reads its tiles on demand.
 */
public class BlobImageDecoder implements ImageDecoder
{
  private final SeekableStream m_stream;
  private final BlobDecodeParam m_param;

  public BlobImageDecoder( SeekableStream stream, BlobDecodeParam param )
  {
    m_stream = stream;
    m_param = param;
  }

  public RenderedImage decodeAsRenderedImage( int page ) throws IOException
  {
    // A block has only page 0. Any other page is an error rather than an empty image.
    if (page != 0)
      throw new IOException("A raster block has one page, not page " + page + ".");
    // Every call gives a new image over the same stream. Each element read seeks first, so the
    // images do not rely on the stream's position.
    return new BlobImage(m_stream, m_param);
  }
}

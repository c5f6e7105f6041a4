package oracle.spatial.georaster.rasterio.stream;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import javax.imageio.stream.ImageOutputStreamImpl;

import oracle.sql.BLOB;

/**
 * An image output stream that writes straight into a BLOB, so that an image writer can encode
 * into the database without an in-memory copy. Stream position p is BLOB position p + 1; writing
 * overwrites and then grows the content, and the writer may seek back and read what it wrote.
 */
public class BlobOutputStream extends ImageOutputStreamImpl
{
  private final Blob m_blob;

  public BlobOutputStream( BLOB blob )
  {
    m_blob = blob;
  }

  public void write( int b ) throws IOException
  {
    // A single byte goes through the array path, so bit flushing and the position are handled
    // once.
    write(new byte[] {(byte)b}, 0, 1);
  }

  public void write( byte[] b, int off, int len ) throws IOException
  {
    // Pending bits from writeBits must land before these bytes.
    flushBits();
    try
    {
      // Writing past the end grows the BLOB.
      m_blob.setBytes(streamPos + 1, b, off, len);
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    streamPos += len;
  }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    // The mask gives 0 to 255, keeping -1 for the end of the stream.
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  public int read( byte[] b, int off, int len ) throws IOException
  {
    // flushBits reads the partial byte back and expects read to clear bitOffset; otherwise its
    // write would flush again.
    bitOffset = 0;
    long length = length();
    if (streamPos >= length)
      return -1;
    try
    {
      // The count fits an int, being at most len.
      byte[] bytes = m_blob.getBytes(streamPos + 1, (int)Math.min(len, length - streamPos));
      System.arraycopy(bytes, 0, b, off, bytes.length);
      streamPos += bytes.length;
      return bytes.length;
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
  }

  public long length()
  {
    try
    {
      return m_blob.length();
    }
    catch (SQLException e)
    {
      // -1 is the image stream's value for an unknown length; read then reports the end of the
      // stream.
      return -1;
    }
  }
}

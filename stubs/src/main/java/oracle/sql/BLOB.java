// Stand-in for the database driver's BLOB locator: binary content held in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Binary content held in memory. Positions are 1-based, as in java.sql.Blob. Writing past the end
 * grows the content; a gap before the written bytes is filled with zeros.
 */
public class BLOB implements Blob
{
  private byte[] m_data;
  private int m_length;

  /** An empty BLOB. */
  public BLOB()
  {
    this(new byte[0]);
  }

  /** A BLOB holding a copy of the bytes. */
  public BLOB( byte[] bytes )
  {
    m_data = bytes.clone();
    m_length = bytes.length;
  }

  public synchronized long length()
  {
    return m_length;
  }

  /** The preferred size of the chunks written to this BLOB: 32768. */
  public int getBufferSize()
  {
    // A fixed value in this stub; the driver derives it from the LOB's chunk size.
    return 32768;
  }

  /**
   * At most length bytes from the 1-based position on; fewer at the end of the content.
   */
  public synchronized byte[] getBytes( long pos, int length ) throws SQLException
  {
    checkPosition(pos, m_length + 1);
    int from = (int)pos - 1;
    return Arrays.copyOfRange(m_data, from, from + Math.min(length, m_length - from));
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return getBinaryStream(1, m_length);
  }

  /** A stream over a copy of length bytes from the 1-based position on. */
  public InputStream getBinaryStream( long pos, long length ) throws SQLException
  {
    return new ByteArrayInputStream(getBytes(pos, (int)length));
  }

  /** The 1-based position of the first match at or after start, or -1. */
  public synchronized long position( byte[] pattern, long start ) throws SQLException
  {
    checkPosition(start, m_length + 1);
    for (int i = (int)start - 1; i + pattern.length <= m_length; i++)
    {
      int j = 0;
      while (j < pattern.length && m_data[i + j] == pattern[j])
        j++;
      if (j == pattern.length)
        return i + 1;
    }
    return -1;
  }

  public long position( Blob pattern, long start ) throws SQLException
  {
    return position(pattern.getBytes(1, (int)pattern.length()), start);
  }

  public int setBytes( long pos, byte[] bytes ) throws SQLException
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public synchronized int setBytes( long pos, byte[] bytes, int offset, int len )
    throws SQLException
  {
    checkPosition(pos, Integer.MAX_VALUE);
    int from = (int)pos - 1;
    ensureCapacity(from + len);
    System.arraycopy(bytes, offset, m_data, from, len);
    m_length = Math.max(m_length, from + len);
    return len;
  }

  /** A stream that writes from the 1-based position on, overwriting and then growing. */
  public OutputStream setBinaryStream( long pos ) throws SQLException
  {
    checkPosition(pos, Integer.MAX_VALUE);
    return new OutputStream()
    {
      private long m_pos = pos;

      public void write( int b ) throws java.io.IOException
      {
        write(new byte[] {(byte)b}, 0, 1);
      }

      public void write( byte[] b, int off, int len ) throws java.io.IOException
      {
        try
        {
          m_pos += setBytes(m_pos, b, off, len);
        }
        catch (SQLException e)
        {
          throw new java.io.IOException(e);
        }
      }
    };
  }

  /** A stream that writes from the start of the content on. */
  public OutputStream getBinaryOutputStream() throws SQLException
  {
    return setBinaryStream(1);
  }

  public synchronized void truncate( long len ) throws SQLException
  {
    checkPosition(len + 1, m_length + 1);
    m_length = (int)len;
  }

  /**
   * Does nothing in this stub; in the driver, calls other than free on a freed BLOB throw
   * SQLException.
   */
  public void free()
  {
  }

  private void ensureCapacity( int capacity )
  {
    if (capacity > m_data.length)
      m_data = Arrays.copyOf(m_data, Math.max(capacity, 2 * m_data.length));
    if (capacity > m_length)
      Arrays.fill(m_data, m_length, capacity, (byte)0);
  }

  private static void checkPosition( long pos, long max ) throws SQLException
  {
    if (pos < 1 || pos > max)
      throw new SQLException("Invalid position: " + pos);
  }
}

// Stand-in for the database driver's CLOB locator: character content held in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Character content held in memory. Positions are 1-based, as in java.sql.Clob. Writing past the
 * end grows the content; a gap before the written text is filled with blanks.
 */
public class CLOB implements Clob
{
  private final StringBuilder m_text;

  /** An empty CLOB. */
  public CLOB()
  {
    this("");
  }

  public CLOB( String text )
  {
    m_text = new StringBuilder(text);
  }

  public synchronized long length()
  {
    return m_text.length();
  }

  /**
   * At most length characters from the 1-based position on; fewer at the end of the content.
   */
  public synchronized String getSubString( long pos, int length ) throws SQLException
  {
    checkPosition(pos, m_text.length() + 1);
    int from = (int)pos - 1;
    return m_text.substring(from, from + Math.min(length, m_text.length() - from));
  }

  public Reader getCharacterStream() throws SQLException
  {
    return getCharacterStream(1, length());
  }

  public Reader getCharacterStream( long pos, long length ) throws SQLException
  {
    return new StringReader(getSubString(pos, (int)length));
  }

  /** The content as ISO-8859-1 bytes; other characters become '?'. */
  public InputStream getAsciiStream() throws SQLException
  {
    return new ByteArrayInputStream(getSubString(1, (int)length())
                                      .getBytes(StandardCharsets.ISO_8859_1));
  }

  /** The 1-based position of the first match at or after start, or -1. */
  public synchronized long position( String pattern, long start ) throws SQLException
  {
    checkPosition(start, m_text.length() + 1);
    int at = m_text.indexOf(pattern, (int)start - 1);
    return at < 0 ? -1 : at + 1;
  }

  public long position( Clob pattern, long start ) throws SQLException
  {
    return position(pattern.getSubString(1, (int)pattern.length()), start);
  }

  public int setString( long pos, String str ) throws SQLException
  {
    return setString(pos, str, 0, str.length());
  }

  public synchronized int setString( long pos, String str, int offset, int len )
    throws SQLException
  {
    checkPosition(pos, Integer.MAX_VALUE);
    int from = (int)pos - 1;
    while (m_text.length() < from)
      m_text.append(' ');
    int end = Math.min(m_text.length(), from + len);
    m_text.replace(from, end, str.substring(offset, offset + len));
    return len;
  }

  /** Writes str at the 1-based position; the same as setString. */
  public int putString( long pos, String str ) throws SQLException
  {
    return setString(pos, str);
  }

  /** A stream that writes ISO-8859-1 bytes as characters from the 1-based position on. */
  public OutputStream setAsciiStream( long pos ) throws SQLException
  {
    Writer writer = setCharacterStream(pos);
    return new OutputStream()
    {
      public void write( int b ) throws java.io.IOException
      {
        writer.write(b & 0xff);
      }
    };
  }

  /** A writer that writes from the 1-based position on, overwriting and then growing. */
  public Writer setCharacterStream( long pos ) throws SQLException
  {
    checkPosition(pos, Integer.MAX_VALUE);
    return new Writer()
    {
      private long m_pos = pos;

      public void write( char[] cbuf, int off, int len ) throws java.io.IOException
      {
        try
        {
          m_pos += setString(m_pos, new String(cbuf, off, len));
        }
        catch (SQLException e)
        {
          throw new java.io.IOException(e);
        }
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
  }

  public synchronized void truncate( long len ) throws SQLException
  {
    checkPosition(len + 1, m_text.length() + 1);
    m_text.setLength((int)len);
  }

  /**
   * Does nothing in this stub; in the driver, calls other than free on a freed CLOB throw
   * SQLException.
   */
  public void free()
  {
  }

  private static void checkPosition( long pos, long max ) throws SQLException
  {
    if (pos < 1 || pos > max)
      throw new SQLException("Invalid position: " + pos);
  }
}

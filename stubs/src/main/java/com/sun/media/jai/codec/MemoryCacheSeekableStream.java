// Stand-in for the imaging library's memory-cached seekable stream: keeps what it reads from a
// plain InputStream in memory so that it can seek back and forth.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A seekable stream over a plain InputStream, read on demand into a growing byte array.
 */
class MemoryCacheSeekableStream extends SeekableStream
{
  private final InputStream source;
  private byte[] data = new byte[8192];
  private int length;
  private long pointer;
  private boolean sourceEnded;

  MemoryCacheSeekableStream(InputStream source)
  {
    this.source = source;
  }

  /** Reads from the source until pos bytes are cached or the source ends; true if they are. */
  private boolean fill(long pos) throws IOException
  {
    while (length < pos && !sourceEnded)
    {
      if (length == data.length)
      {
        data = Arrays.copyOf(data, data.length * 2);
      }
      int n = source.read(data, length, data.length - length);
      if (n < 0)
      {
        sourceEnded = true;
      }
      else
      {
        length += n;
      }
    }
    return length >= pos;
  }

  public int read() throws IOException
  {
    if (!fill(pointer + 1))
    {
      return -1;
    }
    return data[(int)pointer++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
    {
      return 0;
    }
    fill(pointer + len);
    int n = (int)Math.min(len, length - pointer);
    if (n <= 0)
    {
      return -1;
    }
    System.arraycopy(data, (int)pointer, b, off, n);
    pointer += n;
    return n;
  }

  public long getFilePointer()
  {
    return pointer;
  }

  public void seek(long pos)
  {
    pointer = pos;
  }

  /** Drops the cached bytes; the source stays open for its owner to close. */
  public void close()
  {
    data = new byte[0];
    length = 0;
    pointer = 0;
    sourceEnded = true;
  }
}

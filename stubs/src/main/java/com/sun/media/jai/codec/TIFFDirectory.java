// Stand-in for the imaging library's TIFF directory: here only the count of image file
// directories (IFDs, one per page) in a TIFF stream.
package com.sun.media.jai.codec;

import java.io.IOException;

/**
 * Reads the directory chain of a TIFF stream.
 */
public class TIFFDirectory
{
  private TIFFDirectory()
  {
  }

  /**
   * Counts the image file directories of the TIFF that stream holds from its start. The read
   * position is restored afterwards.
   *
   * @throws IOException if the stream does not start with a TIFF header or ends early
   */
  public static int getNumDirectories(SeekableStream stream) throws IOException
  {
    long saved = stream.getFilePointer();
    stream.seek(0);
    int b1 = stream.read();
    int b2 = stream.read();
    boolean little;
    if (b1 == 'I' && b2 == 'I')
    {
      little = true;
    }
    else if (b1 == 'M' && b2 == 'M')
    {
      little = false;
    }
    else
    {
      throw new IOException("Not a TIFF stream: bad byte order mark");
    }
    if (readUnsigned(stream, 2, little) != 42)
    {
      throw new IOException("Not a TIFF stream: bad magic number");
    }
    long offset = readUnsigned(stream, 4, little);
    int count = 0;
    while (offset != 0)
    {
      stream.seek(offset);
      long entries = readUnsigned(stream, 2, little);
      stream.seek(offset + 2 + 12 * entries);
      offset = readUnsigned(stream, 4, little);
      count++;
    }
    stream.seek(saved);
    return count;
  }

  /** Reads an unsigned integer of size bytes in the stream's byte order. */
  private static long readUnsigned(SeekableStream stream, int size, boolean little)
    throws IOException
  {
    long value = 0;
    for (int i = 0; i < size; i++)
    {
      int b = stream.read();
      if (b < 0)
      {
        throw new IOException("TIFF stream ends early");
      }
      value = little ? value | ((long)b << (8 * i)) : (value << 8) | b;
    }
    return value;
  }
}

// Stand-in for the imaging library's seekable input stream: an InputStream that can move its
// read position, read big-endian ints, and wrap a plain InputStream.
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream with a movable read position.
 */
public abstract class SeekableStream extends InputStream
{
  /**
   * Wraps a plain stream. The bytes read are kept in memory, so the result can seek anywhere
   * whichever canSeekBackwards asks for. Closing the result does not close is.
   */
  public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards)
  {
    // canSeekBackwards is ignored here. The imaging library returns a forward-only stream when it
    // is false.
    return new MemoryCacheSeekableStream(is);
  }

  /** Returns the current read position, in bytes from the start. */
  public abstract long getFilePointer() throws IOException;

  /** Moves the read position to pos bytes from the start. */
  public abstract void seek(long pos) throws IOException;

  /** Reads four bytes as a big-endian int, as DataInput.readInt does. */
  public final int readInt() throws IOException
  {
    int b1 = read();
    int b2 = read();
    int b3 = read();
    int b4 = read();
    if ((b1 | b2 | b3 | b4) < 0)
    {
      throw new EOFException();
    }
    return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
  }
}

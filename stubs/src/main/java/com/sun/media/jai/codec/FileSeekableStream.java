// Stand-in for the imaging library's file stream: a seekable stream over a file, read through
// a RandomAccessFile.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream reading a file.
 */
public class FileSeekableStream extends SeekableStream
{
  private final RandomAccessFile file;

  /** Opens file for reading. */
  public FileSeekableStream(File file) throws IOException
  {
    this.file = new RandomAccessFile(file, "r");
  }

  public int read() throws IOException
  {
    return file.read();
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    return file.read(b, off, len);
  }

  public long getFilePointer() throws IOException
  {
    return file.getFilePointer();
  }

  public void seek(long pos) throws IOException
  {
    file.seek(pos);
  }

  public void close() throws IOException
  {
    file.close();
  }
}

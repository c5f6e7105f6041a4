/*
 * Makes a TIFF decoder available in this package by passing the stream and decode parameters
 * unchanged to the inherited decoder.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

public class TIFFImageDecoder extends oracle.ord.media.jai.codec.TIFFImageDecoder
{
  public TIFFImageDecoder(SeekableStream input, ImageDecodeParam param) 
  {
    super(input,param);
  }
}

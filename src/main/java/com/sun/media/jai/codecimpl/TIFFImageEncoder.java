/*
 * Makes a TIFF encoder available in this package by passing the output stream and encode
 * parameters unchanged to the inherited encoder.
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.io.OutputStream;

public class TIFFImageEncoder extends oracle.ord.media.jai.codec.TIFFImageEncoder
{
  public TIFFImageEncoder(OutputStream output, ImageEncodeParam param) 
  {
    super(output,param);
  }
}

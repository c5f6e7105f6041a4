// Stand-in for the imaging library's decoding parameters: the type that every decoder's
// parameter object implements.
package com.sun.media.jai.codec;

/**
 * Parameters that control a decoder.
 */
public interface ImageDecodeParam
{
}

// Stand-in for the imaging library's encoding parameters: the type that every encoder's
// parameter object implements.
package com.sun.media.jai.codec;

/**
 * Parameters that control an encoder.
 */
public interface ImageEncodeParam
{
}

// Stand-in for the imaging library's float data buffer: one bank of float samples.
package javax.media.jai;

import java.awt.image.DataBuffer;

/**
 * A data buffer of float samples in one bank.
 */
public class DataBufferFloat extends DataBuffer
{
  private final float[] data;

  /** Wraps dataArray, of which the first size elements are used. */
  public DataBufferFloat(float[] dataArray, int size)
  {
    super(TYPE_FLOAT, size);
    this.data = dataArray;
  }

  public int getElem(int bank, int i)
  {
    return (int)data[i + offsets[bank]];
  }

  public void setElem(int bank, int i, int val)
  {
    data[i + offsets[bank]] = val;
  }

  public float getElemFloat(int bank, int i)
  {
    return data[i + offsets[bank]];
  }

  public void setElemFloat(int bank, int i, float val)
  {
    data[i + offsets[bank]] = val;
  }

  public double getElemDouble(int bank, int i)
  {
    return data[i + offsets[bank]];
  }

  public void setElemDouble(int bank, int i, double val)
  {
    data[i + offsets[bank]] = (float)val;
  }
}

package oracle.spatial.georaster.compress.codec;

import java.awt.image.ComponentColorModel;
import java.awt.image.SampleModel;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * How a raw raster block is laid out in a BLOB, for BlobImageDecoder: the block size, the sample
 * model that places its samples in the bytes, the color model, and the size of the tiles it is
 * read in.
 */
public class BlobDecodeParam implements ImageDecodeParam
{
  /**
   * Width and height are kept as long, but BlobImage casts both to int.
   */
  private long m_width;
  private long m_height;
  /**
   * This model covers the whole block. BlobImage derives the tile layout from it with
   * createCompatibleSampleModel at the tile size.
   */
  private SampleModel m_sampleModel;
  private ComponentColorModel m_colorModel;
  /**
   * Tile width and height must be positive, because BlobImage divides by them when it counts
   * tiles.
   */
  private int m_tileWidth;
  private int m_tileHeight;

  public long getWidth()
  {
    return m_width;
  }

  public void setWidth( long width )
  {
    m_width = width;
  }

  public long getHeight()
  {
    return m_height;
  }

  public void setHeight( long height )
  {
    m_height = height;
  }

  /** The layout of the whole block's samples, as big-endian data elements from byte 0 on. */
  public SampleModel getSampleModel()
  {
    return m_sampleModel;
  }

  public void setSampleModel( SampleModel sampleModel )
  {
    m_sampleModel = sampleModel;
  }

  public ComponentColorModel getColorModel()
  {
    return m_colorModel;
  }

  public void setColorModel( ComponentColorModel colorModel )
  {
    m_colorModel = colorModel;
  }

  public int getTileWidth()
  {
    return m_tileWidth;
  }

  public void setTileWidth( int tileWidth )
  {
    m_tileWidth = tileWidth;
  }

  public int getTileHeight()
  {
    return m_tileHeight;
  }

  public void setTileHeight( int tileHeight )
  {
    m_tileHeight = tileHeight;
  }

  /**
   * The interleaving, cell depth and number of bands, which Compressor also gives, are already in
   * the sample model; these three keep nothing.
   */
  public void setInterleaving( int interleaving )
  {
  }

  public void setCellDepth( int cellDepth )
  {
  }

  public void setNumBands( int numBands )
  {
  }
}

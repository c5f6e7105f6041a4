package oracle.spatial.georaster.compress.codec;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import com.sun.media.jai.codec.SeekableStream;

/**
 * A raw raster block read from a seekable stream over its BLOB. The samples stay in the stream:
 * each tile, or any other area asked for, is read when it is asked for. The block's sample model
 * places the samples in big-endian data elements from byte 0 on; bytes past the end of the
 * stream read as zero.
 */
public class BlobImage implements RenderedImage
{
  private final int m_width;
  private final int m_height;
  private final int m_tileWidth;
  private final int m_tileHeight;
  private final ColorModel m_colorModel;
  private final SampleModel m_tileModel;
  private final Raster m_block;

  public BlobImage( SeekableStream stream, BlobDecodeParam param )
  {
    m_width = (int)param.getWidth();
    m_height = (int)param.getHeight();
    m_tileWidth = param.getTileWidth();
    m_tileHeight = param.getTileHeight();
    m_colorModel = param.getColorModel();
    SampleModel blockModel = param.getSampleModel();
    // The tile model keeps the block's kind of layout, sized to one tile. getData sizes it again
    // for any rectangle it is asked for.
    m_tileModel = blockModel.createCompatibleSampleModel(m_tileWidth, m_tileHeight);
    // The block raster is never copied whole. The setRect in copyData fetches only the elements
    // inside the destination's bounds, each one with a seek and a read.
    m_block = Raster.createRaster(blockModel, new StreamDataBuffer(stream, blockModel),
                                  new Point(0, 0));
  }

  public Raster getTile( int tileX, int tileY )
  {
    // Edge tiles can reach past the block. setRect copies only the overlap, so the cells outside
    // it keep the new raster's zeros.
    return getData(new Rectangle(tileX * m_tileWidth, tileY * m_tileHeight, m_tileWidth,
                                 m_tileHeight));
  }

  public Raster getData()
  {
    return getData(new Rectangle(0, 0, m_width, m_height));
  }

  public Raster getData( Rectangle rect )
  {
    // The raster starts at the rectangle's location, so its cells keep block coordinates and
    // setRect lines them up with the block.
    SampleModel model = m_tileModel.createCompatibleSampleModel(rect.width, rect.height);
    return copyData(Raster.createWritableRaster(model, rect.getLocation()));
  }

  /** Copies the part of the block within the raster's bounds into it; null asks for all. */
  public WritableRaster copyData( WritableRaster raster )
  {
    if (raster == null)
      raster = Raster.createWritableRaster(
        m_tileModel.createCompatibleSampleModel(m_width, m_height), null);
    raster.setRect(m_block);
    return raster;
  }

  public Vector<RenderedImage> getSources()
  {
    return null;
  }

  public Object getProperty( String name )
  {
    return Image.UndefinedProperty;
  }

  public String[] getPropertyNames()
  {
    return null;
  }

  public ColorModel getColorModel()
  {
    return m_colorModel;
  }

  /** The layout of one tile. */
  public SampleModel getSampleModel()
  {
    return m_tileModel;
  }

  public int getWidth()
  {
    return m_width;
  }

  public int getHeight()
  {
    return m_height;
  }

  public int getMinX()
  {
    return 0;
  }

  public int getMinY()
  {
    return 0;
  }

  public int getNumXTiles()
  {
    // This is ceiling division: a width of 1000 with tiles 256 wide gives (1000 + 255) / 256 = 4
    // tiles.
    return (m_width + m_tileWidth - 1) / m_tileWidth;
  }

  public int getNumYTiles()
  {
    return (m_height + m_tileHeight - 1) / m_tileHeight;
  }

  public int getMinTileX()
  {
    return 0;
  }

  public int getMinTileY()
  {
    return 0;
  }

  public int getTileWidth()
  {
    return m_tileWidth;
  }

  public int getTileHeight()
  {
    return m_tileHeight;
  }

  public int getTileGridXOffset()
  {
    return 0;
  }

  public int getTileGridYOffset()
  {
    return 0;
  }

  /** The data elements of the block, each read from the stream when it is asked for. */
  private static final class StreamDataBuffer extends DataBuffer
  {
    private final SeekableStream m_stream;
    private final int m_bytes;

    StreamDataBuffer( SeekableStream stream, SampleModel model )
    {
      // The buffer size is data elements per cell times width times height; 3 elements over 100 by
      // 50 cells gives 15000.
      super(model.getDataType(),
            model.getNumDataElements() * model.getWidth() * model.getHeight());
      m_stream = stream;
      // This is the size of one element in bytes, e.g. 2 for TYPE_USHORT and 4 for TYPE_FLOAT.
      m_bytes = getDataTypeSize(model.getDataType()) / 8;
    }

    /** The bits of element i, big-endian. */
    private int read( int i )
    {
      try
      {
        // Element i starts at byte i times the element size; for TYPE_USHORT, element 3 starts at
        // byte 6. The long cast keeps the product from overflowing int.
        m_stream.seek((long)i * m_bytes);
        int value = 0;
        for (int k = 0; k < m_bytes; k++)
          value = (value << 8) | Math.max(m_stream.read(), 0);
        return value;
      }
      catch (IOException e)
      {
        // DataBuffer's accessors declare no IOException, so a read failure leaves as an unchecked
        // exception.
        throw new UncheckedIOException(e);
      }
    }

    public int getElem( int bank, int i )
    {
      int value = read(i);
      // The short cast sign-extends the 16 bits: bits 0xFFFF give -1 for TYPE_SHORT but 65535 for
      // TYPE_USHORT.
      if (dataType == TYPE_SHORT)
        return (short)value;
      // For float elements, getElem drops the fraction when it converts to int; getElemFloat keeps
      // it.
      if (dataType == TYPE_FLOAT)
        return (int)Float.intBitsToFloat(value);
      return value;
    }

    public float getElemFloat( int bank, int i )
    {
      return dataType == TYPE_FLOAT ? Float.intBitsToFloat(read(i)) : getElem(bank, i);
    }

    public double getElemDouble( int bank, int i )
    {
      return getElemFloat(bank, i);
    }

    public void setElem( int bank, int i, int val )
    {
      // Every raster built over this buffer is only read from; copyData copies out of it into new
      // rasters.
      throw new UnsupportedOperationException("A raster block read from a BLOB is read-only.");
    }
  }
}

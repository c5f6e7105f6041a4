// Stand-in for the imaging library's tiled image: a writable RenderedImage whose tiles are
// WritableRasters laid out on a tile grid, each tile shaped by the sample model given.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * An image held in memory as tiles, each the size of the sample model.
 */
public class TiledImage implements RenderedImage
{
  private final int minX;
  private final int minY;
  private final int width;
  private final int height;
  private final int tileGridXOffset;
  private final int tileGridYOffset;
  private final SampleModel sampleModel;
  private final ColorModel colorModel;
  private final WritableRaster[][] tiles;

  /**
   * Creates an image with the given bounds and tile grid offsets. The tiles take the size and
   * layout of tileSampleModel and are created, zero-filled, when first used.
   */
  public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset,
                    int tileGridYOffset, SampleModel tileSampleModel, ColorModel colorModel)
  {
    this.minX = minX;
    this.minY = minY;
    this.width = width;
    this.height = height;
    this.tileGridXOffset = tileGridXOffset;
    this.tileGridYOffset = tileGridYOffset;
    this.sampleModel = tileSampleModel;
    this.colorModel = colorModel;
    this.tiles = new WritableRaster[getNumXTiles()][getNumYTiles()];
  }

  /** Copies the part of r that lies within the image into the image's tiles. */
  public void setData(Raster r)
  {
    Rectangle area = r.getBounds().intersection(getBounds());
    if (area.isEmpty())
    {
      return;
    }
    for (int ty = tileY(area.y); ty <= tileY(area.y + area.height - 1); ty++)
    {
      for (int tx = tileX(area.x); tx <= tileX(area.x + area.width - 1); tx++)
      {
        WritableRaster tile = (WritableRaster)getTile(tx, ty);
        copy(r, tile, tile.getBounds().intersection(area));
      }
    }
  }

  /** Copies the pixels of area, which both rasters hold, from src to dst, sample by sample. */
  private static void copy(Raster src, WritableRaster dst, Rectangle area)
  {
    double[] row = null;
    for (int y = area.y; y < area.y + area.height; y++)
    {
      row = src.getPixels(area.x, y, area.width, 1, row);
      dst.setPixels(area.x, y, area.width, 1, row);
    }
  }

  private Rectangle getBounds()
  {
    return new Rectangle(minX, minY, width, height);
  }

  private int tileX(int x)
  {
    return Math.floorDiv(x - tileGridXOffset, getTileWidth());
  }

  private int tileY(int y)
  {
    return Math.floorDiv(y - tileGridYOffset, getTileHeight());
  }

  public Raster getTile(int tileX, int tileY)
  {
    int i = tileX - getMinTileX();
    int j = tileY - getMinTileY();
    if (tiles[i][j] == null)
    {
      Point origin = new Point(tileGridXOffset + tileX * getTileWidth(),
                               tileGridYOffset + tileY * getTileHeight());
      tiles[i][j] = Raster.createWritableRaster(sampleModel, origin);
    }
    return tiles[i][j];
  }

  public Raster getData()
  {
    return getData(getBounds());
  }

  public Raster getData(Rectangle rect)
  {
    SampleModel sm = sampleModel.createCompatibleSampleModel(rect.width, rect.height);
    WritableRaster raster = Raster.createWritableRaster(sm, new Point(rect.x, rect.y));
    return copyData(raster);
  }

  public WritableRaster copyData(WritableRaster raster)
  {
    if (raster == null)
    {
      SampleModel sm = sampleModel.createCompatibleSampleModel(width, height);
      raster = Raster.createWritableRaster(sm, new Point(minX, minY));
    }
    Rectangle area = raster.getBounds().intersection(getBounds());
    if (area.isEmpty())
    {
      return raster;
    }
    for (int ty = tileY(area.y); ty <= tileY(area.y + area.height - 1); ty++)
    {
      for (int tx = tileX(area.x); tx <= tileX(area.x + area.width - 1); tx++)
      {
        Raster tile = getTile(tx, ty);
        copy(tile, raster, tile.getBounds().intersection(area));
      }
    }
    return raster;
  }

  public Vector<RenderedImage> getSources()
  {
    return null;
  }

  public Object getProperty(String name)
  {
    return Image.UndefinedProperty;
  }

  public String[] getPropertyNames()
  {
    return null;
  }

  public ColorModel getColorModel()
  {
    return colorModel;
  }

  public SampleModel getSampleModel()
  {
    return sampleModel;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getMinX()
  {
    return minX;
  }

  public int getMinY()
  {
    return minY;
  }

  public int getNumXTiles()
  {
    return tileX(minX + width - 1) - getMinTileX() + 1;
  }

  public int getNumYTiles()
  {
    return tileY(minY + height - 1) - getMinTileY() + 1;
  }

  public int getMinTileX()
  {
    return tileX(minX);
  }

  public int getMinTileY()
  {
    return tileY(minY);
  }

  public int getTileWidth()
  {
    return sampleModel.getWidth();
  }

  public int getTileHeight()
  {
    return sampleModel.getHeight();
  }

  public int getTileGridXOffset()
  {
    return tileGridXOffset;
  }

  public int getTileGridYOffset()
  {
    return tileGridYOffset;
  }
}

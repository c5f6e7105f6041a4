// Stand-in for the imaging library's operation node: the RenderedImage that JAI.create
// returns, holding the operation's name and parameters and showing the image they render to.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

/**
 * The result of an operation. The image is rendered when first needed, and again after
 * dispose.
 */
public class RenderedOp implements RenderedImage
{
  private final String operationName;
  private final ParameterBlock parameterBlock;
  private final RenderingHints hints;
  private RenderedImage rendering;

  RenderedOp(String operationName, ParameterBlock parameterBlock, RenderingHints hints)
  {
    this.operationName = operationName;
    this.parameterBlock = parameterBlock;
    this.hints = hints;
  }

  /** Returns the rendered image, rendering it if needed; null if the operation has none. */
  RenderedImage getRendering()
  {
    if (rendering == null)
    {
      rendering = JAI.render(operationName, parameterBlock, hints);
    }
    return rendering;
  }

  /** Returns the operation's sources and parameters. */
  public ParameterBlock getParameterBlock()
  {
    return parameterBlock;
  }

  /** Releases the rendered image; it is rendered anew if used again. */
  public void dispose()
  {
    rendering = null;
  }

  public int getMaxX()
  {
    return getMinX() + getWidth();
  }

  public int getMaxY()
  {
    return getMinY() + getHeight();
  }

  public int getNumBands()
  {
    return getSampleModel().getNumBands();
  }

  /** Returns the operation's source images. */
  public Vector<RenderedImage> getSources()
  {
    Vector<RenderedImage> sources = new Vector<RenderedImage>();
    for (int i = 0; i < parameterBlock.getNumSources(); i++)
    {
      sources.add(parameterBlock.getRenderedSource(i));
    }
    return sources;
  }

  public Object getProperty(String name)
  {
    return getRendering().getProperty(name);
  }

  public String[] getPropertyNames()
  {
    return getRendering().getPropertyNames();
  }

  public ColorModel getColorModel()
  {
    return getRendering().getColorModel();
  }

  public SampleModel getSampleModel()
  {
    return getRendering().getSampleModel();
  }

  public int getWidth()
  {
    return getRendering().getWidth();
  }

  public int getHeight()
  {
    return getRendering().getHeight();
  }

  public int getMinX()
  {
    return getRendering().getMinX();
  }

  public int getMinY()
  {
    return getRendering().getMinY();
  }

  public int getNumXTiles()
  {
    return getRendering().getNumXTiles();
  }

  public int getNumYTiles()
  {
    return getRendering().getNumYTiles();
  }

  public int getMinTileX()
  {
    return getRendering().getMinTileX();
  }

  public int getMinTileY()
  {
    return getRendering().getMinTileY();
  }

  public int getTileWidth()
  {
    return getRendering().getTileWidth();
  }

  public int getTileHeight()
  {
    return getRendering().getTileHeight();
  }

  public int getTileGridXOffset()
  {
    return getRendering().getTileGridXOffset();
  }

  public int getTileGridYOffset()
  {
    return getRendering().getTileGridYOffset();
  }

  public Raster getTile(int tileX, int tileY)
  {
    return getRendering().getTile(tileX, tileY);
  }

  public Raster getData()
  {
    return getRendering().getData();
  }

  public Raster getData(Rectangle rect)
  {
    return getRendering().getData(rect);
  }

  public WritableRaster copyData(WritableRaster raster)
  {
    return getRendering().copyData(raster);
  }
}

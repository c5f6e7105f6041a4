// Stand-in for the imaging library's operation entry point: JAI.create runs, for real, the three
// operations the project names ("stream", "bandcombine", "composite") on the JDK's imaging.
package javax.media.jai;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.media.jai.operator.CompositeDescriptor;

/**
 * Runs imaging operations by name.
 */
public final class JAI
{
  /** Rendering hint whose value, an ImageLayout, sets the layout of an operation's result. */
  public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new LayoutKey();

  private static final JAI defaultInstance = new JAI();

  private JAI()
  {
  }

  /** Key of the image layout hint. */
  private static class LayoutKey extends RenderingHints.Key
  {
    LayoutKey()
    {
      super(1);
    }

    public boolean isCompatibleValue(Object value)
    {
      return value instanceof ImageLayout;
    }
  }

  /** Returns the shared instance. */
  public static JAI getDefaultInstance()
  {
    return defaultInstance;
  }

  /** Runs an operation with no hints [see create(String, ParameterBlock, RenderingHints)]. */
  public static RenderedOp create(String opName, ParameterBlock args)
  {
    return create(opName, args, null);
  }

  /**
   * Runs the operation opName on the sources and parameters of args:
   * <ul>
   * <li>"stream": decodes the image in the SeekableStream parameter 0, from the stream's start,
   * through javax.imageio; null if no reader knows the format.</li>
   * <li>"bandcombine": output band b of each pixel is the sum of matrix[b][k] times source band
   * k, plus the constant matrix[b][numBands]; parameter 0 is the double[][] matrix.</li>
   * <li>"composite": source 0 over source 1 with parameters source 0 alpha (RenderedImage),
   * source 1 alpha (RenderedImage, null for opaque), alpha premultiplied (Boolean) and
   * destination alpha (CompositeDescriptor.DESTINATION_ALPHA_LAST adds the result's alpha as a
   * last band, anything else none).</li>
   * </ul>
   * An ImageLayout under KEY_IMAGE_LAYOUT in hints gives the sample model of the result's tiles,
   * and so the tile size, when its band count fits the result.
   *
   * @throws IllegalArgumentException for any other operation name
   */
  public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints)
  {
    RenderedOp op = new RenderedOp(opName, args, hints);
    // This stub renders at once and returns null when the rendering is null. The imaging library
    // builds the node and renders only on first use.
    return op.getRendering() == null ? null : op;
  }

  /** Renders an operation [see create(String, ParameterBlock, RenderingHints)]. */
  static RenderedImage render(String opName, ParameterBlock args, RenderingHints hints)
  {
    if ("stream".equalsIgnoreCase(opName))
    {
      return stream(args, hints);
    }
    if ("bandcombine".equalsIgnoreCase(opName))
    {
      return bandCombine(args, hints);
    }
    if ("composite".equalsIgnoreCase(opName))
    {
      return composite(args, hints);
    }
    throw new IllegalArgumentException("Unsupported operation: " + opName);
  }

  private static RenderedImage stream(ParameterBlock args, RenderingHints hints)
  {
    SeekableStream stream = (SeekableStream)args.getObjectParameter(0);
    BufferedImage image;
    try
    {
      stream.seek(0);
      image = ImageIO.read(stream);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    if (image == null || layoutSampleModel(hints) == null)
    {
      return image;
    }
    return result(image.getRaster(), image.getColorModel(), hints);
  }

  private static RenderedImage bandCombine(ParameterBlock args, RenderingHints hints)
  {
    RenderedImage source = args.getRenderedSource(0);
    double[][] matrix = (double[][])args.getObjectParameter(0);
    Raster in = source.getData();
    int bands = in.getNumBands();
    int x0 = in.getMinX();
    int y0 = in.getMinY();
    int w = in.getWidth();
    int type = in.getSampleModel().getDataType();
    WritableRaster out = Raster.createWritableRaster(
      interleaved(type, w, in.getHeight(), matrix.length), new Point(x0, y0));
    double[] row = null;
    double[] outRow = new double[w * matrix.length];
    for (int y = y0; y < y0 + in.getHeight(); y++)
    {
      row = in.getPixels(x0, y, w, 1, row);
      for (int x = 0; x < w; x++)
      {
        for (int b = 0; b < matrix.length; b++)
        {
          double v = matrix[b][bands];
          for (int k = 0; k < bands; k++)
          {
            v += matrix[b][k] * row[x * bands + k];
          }
          outRow[x * matrix.length + b] = clamp(v, type);
        }
      }
      out.setPixels(x0, y, w, 1, outRow);
    }
    return result(out, source.getColorModel(), hints);
  }

  private static RenderedImage composite(ParameterBlock args, RenderingHints hints)
  {
    RenderedImage source1 = args.getRenderedSource(0);
    RenderedImage source2 = args.getRenderedSource(1);
    RenderedImage alphaImage1 = (RenderedImage)args.getObjectParameter(0);
    RenderedImage alphaImage2 = (RenderedImage)args.getObjectParameter(1);
    boolean premultiplied = ((Boolean)args.getObjectParameter(2)).booleanValue();
    boolean alphaLast = CompositeDescriptor.DESTINATION_ALPHA_LAST.equals(args.getObjectParameter(3));

    Rectangle area = new Rectangle(source1.getMinX(), source1.getMinY(),
                                   source1.getWidth(), source1.getHeight())
      .intersection(new Rectangle(source2.getMinX(), source2.getMinY(),
                                  source2.getWidth(), source2.getHeight()));
    Raster s1 = source1.getData(area);
    Raster s2 = source2.getData(area);
    Raster a1 = alphaImage1.getData(area);
    Raster a2 = alphaImage2 == null ? null : alphaImage2.getData(area);
    int bands = s1.getNumBands();
    int type = s1.getSampleModel().getDataType();
    double max1 = maxValue(a1.getSampleModel().getDataType());
    double max2 = a2 == null ? 1 : maxValue(a2.getSampleModel().getDataType());
    int outBands = alphaLast ? bands + 1 : bands;
    WritableRaster out = Raster.createWritableRaster(
      interleaved(type, area.width, area.height, outBands), new Point(area.x, area.y));

    int w = area.width;
    double[] row1 = null;
    double[] row2 = null;
    double[] alpha1 = null;
    double[] alpha2 = null;
    double[] outRow = new double[w * outBands];
    for (int y = area.y; y < area.y + area.height; y++)
    {
      row1 = s1.getPixels(area.x, y, w, 1, row1);
      row2 = s2.getPixels(area.x, y, w, 1, row2);
      alpha1 = a1.getSamples(area.x, y, w, 1, 0, alpha1);
      if (a2 != null)
      {
        alpha2 = a2.getSamples(area.x, y, w, 1, 0, alpha2);
      }
      for (int x = 0; x < w; x++)
      {
        double f1 = alpha1[x] / max1;
        double f2 = a2 == null ? 1 : alpha2[x] / max2;
        double fd = f1 + f2 * (1 - f1);
        for (int b = 0; b < bands; b++)
        {
          double c1 = row1[x * bands + b];
          double c2 = row2[x * bands + b];
          double c;
          if (premultiplied)
          {
            c = c1 + c2 * (1 - f1);
          }
          else
          {
            c = fd == 0 ? 0 : (c1 * f1 + c2 * f2 * (1 - f1)) / fd;
          }
          outRow[x * outBands + b] = clamp(c, type);
        }
        if (alphaLast)
        {
          outRow[x * outBands + bands] = clamp(fd * maxValue(type), type);
        }
      }
      out.setPixels(area.x, y, w, 1, outRow);
    }
    return result(out, source1.getColorModel(), hints);
  }

  /** Returns the sample model of the hints' ImageLayout, or null. */
  private static SampleModel layoutSampleModel(RenderingHints hints)
  {
    if (hints == null || hints.get(KEY_IMAGE_LAYOUT) == null)
    {
      return null;
    }
    return ((ImageLayout)hints.get(KEY_IMAGE_LAYOUT)).getSampleModel();
  }

  /**
   * Copies data into a TiledImage whose tiles take the hints' layout sample model, or are one
   * tile of data's own layout. The colour model is sourceColorModel when it fits the tiles, else
   * a gray or RGB one (with alpha for 2 or 4 bands), or none above 4 bands.
   */
  private static TiledImage result(Raster data, ColorModel sourceColorModel, RenderingHints hints)
  {
    SampleModel sm = layoutSampleModel(hints);
    if (sm == null || sm.getNumBands() != data.getNumBands())
    {
      sm = data.getSampleModel().createCompatibleSampleModel(data.getWidth(), data.getHeight());
    }
    ColorModel cm = sourceColorModel;
    if (cm == null || !cm.isCompatibleSampleModel(sm))
    {
      int bands = sm.getNumBands();
      boolean alpha = bands == 2 || bands == 4;
      cm = bands > 4 ? null : new ComponentColorModel(
        ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), alpha, false,
        alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
    }
    TiledImage image = new TiledImage(data.getMinX(), data.getMinY(), data.getWidth(),
                                      data.getHeight(), data.getMinX(), data.getMinY(), sm, cm);
    image.setData(data);
    return image;
  }

  /** Returns a pixel-interleaved sample model with the bands in order. */
  private static SampleModel interleaved(int type, int w, int h, int bands)
  {
    int[] offsets = new int[bands];
    for (int b = 0; b < bands; b++)
    {
      offsets[b] = b;
    }
    return new PixelInterleavedSampleModel(type, w, h, bands, w * bands, offsets);
  }

  /** Returns the sample value standing for full opacity in a data type. */
  private static double maxValue(int type)
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE:
        return 255;
      case DataBuffer.TYPE_USHORT:
        return 65535;
      case DataBuffer.TYPE_SHORT:
        return Short.MAX_VALUE;
      case DataBuffer.TYPE_INT:
        return Integer.MAX_VALUE;
      default:
        return 1;
    }
  }

  /** Rounds and clamps v to the range of an integral data type; float types keep v. */
  private static double clamp(double v, int type)
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE:
        return Math.min(255, Math.max(0, Math.round(v)));
      case DataBuffer.TYPE_USHORT:
        return Math.min(65535, Math.max(0, Math.round(v)));
      case DataBuffer.TYPE_SHORT:
        return Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, Math.round(v)));
      case DataBuffer.TYPE_INT:
        return Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, Math.round(v)));
      default:
        return v;
    }
  }
}

package oracle.spatial.georaster.image;
import java.util.Vector;
import javax.media.jai.JAI;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.GeorHistogramEntry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.util.MosaicParameters;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import oracle.spatial.georaster.GeorGrayscale;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import javax.media.jai.TiledImage;
import java.awt.image.renderable.ParameterBlock;
import javax.media.jai.operator.CompositeDescriptor;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import javax.media.jai.ComponentSampleModelJAI;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * One instance wraps one GeoRaster, or a mosaic plus its first GeoRaster for metadata, and keeps
 * display settings between fetches. Nothing here caches fetched cells, so every getRasterImage
 * call reads the subset from the raster object or mosaic again and rebuilds buffer, sample model
 * and color model from scratch.
 */
public class GeoRasterImage {

    /**
     * Source of all metadata and of non-mosaic subsets. For a mosaic it is the mosaic's first
     * GeoRaster object, so colormap, grayscale, cell depth and band-count checks during conversion
     * come from that object rather than from the mosaic.
     */
    private JGeoRaster m_georaster = null;

  /**
   * Set only by the mosaic constructor. When true, the raster and reprojection fetches hand off to
   * getRasterImageVM before doing any local clamping or subset request.
   */
  private boolean               isVM                 = false;

  /**
   * Mosaic source used by getRasterImageVM for the size clamp, cell depth, interleaving and the
   * subset itself; it stays null for an instance built on a single GeoRaster.
   */
  private JGeoRasterVM geoRasterVM = null;
  
 /**
  * This inner class defines the parameters that are used for mapping pixel values:
  * values in the nodata range (or the single nodata value) are mapped to a constant pixel value.
  *  
  *  When the class is instanciated the following parameters are given :
  *  <br> double nodata_start : the min or single (depending on the isRange parameter) value in the range
  *  <br> double nodata_end                       : the max value in the range
  *  <br> Double newValue                        : the corresponding mapping pixel value
  *  <br> boolean isTransparent                  : the new pixel value is transparent (used for the nodata alpha)
  *  <br> isRange                                : true if it is a range false if it is a single value
  */
 public class NodataMapping
 {
  /**
   * Start of a range, or the single value when m_isRange is false. Range matching in
   * convertArrayType uses start <= value < end, so the end value itself is not mapped: the range 0
   * to 10 maps 9 but not 10.
   */
  public double m_nodata_start;
  /**
   * Stays at its default 0.0 for a single-value mapping, whose matching reads only m_nodata_start.
   */
  public double m_nodata_end;
  /**
   * Null means the mapping only affects transparency; addNodataMapping refuses a null value unless
   * the mapping is transparent. The value is narrowed to the cell type when applied (byteValue,
   * shortValue, intValue, floatValue), so for byte cells 300 is stored as 44.
   */
  public Double  m_new_value;
  /**
   * When true, a matching pixel gets alpha 0 in convertArrayType. Any transparent mapping in the
   * list also makes fetches request BIP interleaving and, for component images, an extra alpha
   * band in the band list.
   */
  public boolean m_isTransparent;
  public boolean m_isRange;
  
  /** Constructs the instance of the class defining the range of values
   * @param nodata_start  the min of range
   * @param nodata_end    the max of range
   * @param new_value     to corresponding pixel value to which the index range is mapped
   * @param isTransparent is the color associated with the new Value should be considered to be transparent
   */  
  public NodataMapping(double nodata_start,double nodata_end,Double new_value, boolean isTransparent)
  {
    // No ordering check is made here; addNodataMapping is the path that rejects start >= end
    // before building a range mapping.
    m_nodata_start    = nodata_start;
    m_nodata_end      = nodata_end;
    m_new_value       = new_value;
    m_isTransparent   = isTransparent;
    m_isRange         = true;
  }
  
  /** Constructs the instance of the class defining the index single value
   * @param value_to_map  the index value
   * @param new_value     to corresponding pixel value to which the index value is mapped
   * @param isTransparent is the color associated with the new Value should be considered to be transparent
   */  
  public NodataMapping(double value_to_map,Double new_value, boolean isTransparent)
  {
    // m_nodata_end keeps its default 0.0; no matching code reads it when m_isRange is false.
    m_nodata_start    = value_to_map;
    m_new_value       = new_value;
    m_isTransparent   = isTransparent;
    m_isRange         = false;
  }
 }  

  /**
   * Band numbers for red, green and blue, 1-based as in metadata; getBandsString subtracts one for
   * the subset query. When all three are equal the image is treated as single-band, which is also
   * the only case where hasColormap and hasGrayscale can return true.
   */
  private int                   m_red             = 0;

  private int                   m_green           = 0;

  private int                   m_blue            = 0;

  /**
   * Alpha band number, 1-based; 0 means no alpha band. Any positive value adds an alpha band to
   * getTotalBandNumber and appends alpha - 1 to the band list built by getBandsString, except
   * under IP processing.
   */
  private int m_alpha = 0;

  /**
   * Codes accepted by setGlobalIPOperation. Each code other than IP_NONE makes the display-band
   * fetches use convertArrayTypeIP, which turns every cell into one stretched unsigned byte and
   * drops the alpha slot.
   */
  public static final int IP_NONE = 0;

  public static final int IP_AUTOMATIC_LINEAR_STRETCH = 1;

  public static final int IP_MANUAL_LINEAR_STRETCH = 2;

  public static final int IP_PIECEWISE_LINEAR_STRETCH = 3;

  public static final int IP_NORMALIZATION =4;

  public static final int IP_EQUALIZATION =5;

    /**
     * Current operation. It changes only in setGlobalIPOperation, and only after the statistics it
     * needs were copied, so a call that throws leaves the previous operation and its statistics in
     * place.
     */
    private int m_IP_operation = IP_NONE;

  /*
   * Operations parameters
   */  
  // Red band source statistics
  private double m_red_src_min;

  /**
   * Red min and max feed both stretches and the equalization lookup. With red, green and blue
   * equal (one band) they are the only statistics convertArrayTypeIP reads for every cell.
   */
  private double m_red_src_max;  

  /**
   * Standard deviation and mean are read only by IP_NORMALIZATION, which maps a cell to 128 + 64 ×
   * (value − mean) / std before clamping.
   */
  private double m_red_src_std;

  private double m_red_src_mean;

  // Green band source statistics
  private double m_green_src_min;

  private double m_green_src_max;

  private double m_green_src_std;

  private double m_green_src_mean;

  // Blue band source statistics
  private double m_blue_src_min;

  private double m_blue_src_max;

  private double m_blue_src_std;

  private double m_blue_src_mean;

  /**
   * Histograms are kept only for calculateLookupTable, which runs once inside setGlobalIPOperation
   * for IP_EQUALIZATION.
   */
  private GeorHistogram m_red_histogram;

  private GeorHistogram m_green_histogram;

  private GeorHistogram m_blue_histogram;
  
  //For lookup table
  private int[] m_red_lookup_table      = new int[256];

  /**
   * Each table maps a stretched value 0..255 to an equalized byte; convertArrayTypeIP indexes it
   * with the truncated stretched value. Positions that calculateLookupTable does not write keep
   * their earlier content, 0 on first use.
   */
  private int[] m_green_lookup_table    = new int[256];

  private int[] m_blue_lookup_table     = new int[256];

  /**
   * Mappings apply in insertion order, and each one reads the value left by the previous one, so a
   * cell changed by one mapping can be matched again by a later one. The remove methods replace
   * this Vector rather than editing it.
   */
  private Vector                m_nodataMapping   = new Vector();

    /**
     * Set from the raster object after each reprojection fetch; it stays null until one runs and
     * keeps the last value between fetches.
     */
    protected JGeometry m_outArea = null;

  /**
   * Shared by all instances; used for the bandcombine and composite operations in
   * getRasterImageWithMask.
   */
  private static JAI            jai;

    /**
     * True when any nodata mapping is transparent. Each raster fetch recomputes it before its
     * subset call, and getSampleModel reads it afterwards to decide on BIP interleaving, so the
     * sample model matches the layout just requested.
     */
    private boolean setTransparent = false;

  // Prefer the JAI instance of Oracle media when available, else the default one.
  static {
    // Looking the class up by reflection keeps it optional. Any failure, whether the class or
    // method is missing, the call fails or the result is not a JAI, lands in the catch and the
    // default instance is used.
    try {
      jai = (JAI) Class.forName("oracle.ord.media.img.Operations").getMethod("getDefaultJAIInstance").invoke(null);
    } catch (Exception e) {
      jai = JAI.getDefaultInstance();
    }
  }
  
  /**
   * Construction without a GeoRaster is not offered to callers outside the class.
   */
  private GeoRasterImage() { }

  /**
   * Rejects a null GeoRaster and picks the displayed bands. If the object has at least three bands
   * and its metadata records no default red, green or blue, bands 1, 2 and 3 are shown. Otherwise
   * each recorded default is used and a missing one falls back to band 1; for a one-band object
   * all three become 1, which makes it a single-band image. Since bandSize is at least 3 in the
   * first branch, its two conditionals always pick 2 and 3.
   */
  public GeoRasterImage(JGeoRaster georaster) throws GeoRasterException {
    if (georaster == null) {
      throw new GeoRasterException("Invalid georaster object.");
    }
    m_georaster = georaster;

    Long red = m_georaster.getMetadataObject().getObjectInfo().getDefaultRed();
    Long green = m_georaster.getMetadataObject().getObjectInfo().getDefaultGreen();
    Long blue = m_georaster.getMetadataObject().getObjectInfo().getDefaultBlue();

    Long bandSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2);

    if (bandSize != null && bandSize.intValue() >= 3 && red == null && green == null && blue == null) {
      m_red = 1;
      m_green = bandSize.intValue() > 2 ? 2 : 1;
      m_blue = bandSize.intValue() > 2 ? 3 : 1;
    }
    else
    {
      // Example: a recorded red of 4 with green and blue absent gives 4, 1 and 1, so the bands
      // differ and the image is built as three-band RGB.
      m_red = (red == null) ? 1 : red.intValue();
      m_green = (green == null) ? 1 : green.intValue();
      m_blue = (blue == null) ? 1 : blue.intValue();
    }
  }

  /**
   * Builds on the first GeoRaster of the mosaic for metadata, then marks the instance as a mosaic
   * so fetches go through getRasterImageVM. Null parameters leave the mosaic's parameters as they
   * are.
   */
  public GeoRasterImage(JGeoRasterVM geoRasterVM, MosaicParameters parameters) throws GeoRasterException {
    this(geoRasterVM.getFirstGeoRasterObject());
    isVM = true;
    this.geoRasterVM = geoRasterVM;
    if (parameters != null) {
      this.geoRasterVM.setMosaicParameters(parameters);
    }
  }

  /**
   * Selects the processing applied by later fetches of the display bands; fetches with an explicit
   * band list ignore it. Rejects any operation other than NONE when the current band has a
   * colormap or grayscale. Each case copies the statistics of the bands selected now, so call it
   * after setRed, setGreen and setBlue; later band changes do not refresh them. Missing statistics
   * throw and leave the previous operation in place. Unknown codes reset to IP_NONE, and the
   * method returns true whenever it does not throw.
   */
  public boolean setGlobalIPOperation(int operation, Double src_min, Double src_max)
    throws GeoRasterException {
    if ((operation != IP_NONE) && (hasColormap() || hasGrayscale())) {
      throw new GeoRasterException("Can't apply IP operations on a GeoRaster obeject with colormap or grayscale.");
    }
    JGeoRasterMeta metaObj = m_georaster.getMetadataObject();
    switch (operation) {
      case IP_NONE:
        break;
      case IP_AUTOMATIC_LINEAR_STRETCH:
        // Automatic stretch needs min and max for all three selected bands; with one band selected
        // the three checks read the same sub-layer. All checks run before any field is written.
        if (metaObj.getLayerInfo() != null && metaObj.getLayerInfo().getSubLayer(m_red) != null && metaObj.getLayerInfo().getSubLayer(m_green) != null && metaObj.getLayerInfo().getSubLayer(m_blue) != null && metaObj.getLayerInfo().getSubLayer(m_red).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_red).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMax() != null) {
          m_red_src_min = metaObj.getLayerInfo().getSubLayer(m_red).getMin().doubleValue();
          m_red_src_max = metaObj.getLayerInfo().getSubLayer(m_red).getMax().doubleValue();
          m_green_src_min = metaObj.getLayerInfo().getSubLayer(m_green).getMin().doubleValue();
          m_green_src_max = metaObj.getLayerInfo().getSubLayer(m_green).getMax().doubleValue();
          m_blue_src_min = metaObj.getLayerInfo().getSubLayer(m_blue).getMin().doubleValue();
          m_blue_src_max = metaObj.getLayerInfo().getSubLayer(m_blue).getMax().doubleValue();
          break;
        }
        else
        {
          throw new GeoRasterException("Linear stretch requires statistics metadata from GeoRaster object.");
        }

      // Manual stretch uses one range for all three bands. For example src_min 0 and src_max 4095
      // scale 12-bit values so that 4095 maps to 255 and 2048 to about 127.
      case IP_MANUAL_LINEAR_STRETCH:
        if (src_min == null || src_max == null) {
          throw new GeoRasterException("Parameters src_min and src_max are invalid.");
        }
        else
        {
          m_red_src_min = src_min.doubleValue();
          m_red_src_max = src_max.doubleValue();
          m_green_src_min = src_min.doubleValue();
          m_green_src_max = src_max.doubleValue();
          m_blue_src_min = src_min.doubleValue();
          m_blue_src_max = src_max.doubleValue();
          break;
        }

      // Piecewise stretch needs the same min and max as the automatic stretch; the piecewise curve
      // itself is applied in convertArrayTypeIP after the linear scaling.
      case IP_PIECEWISE_LINEAR_STRETCH:
        if (metaObj.getLayerInfo() != null && metaObj.getLayerInfo().getSubLayer(m_red) != null && metaObj.getLayerInfo().getSubLayer(m_green) != null && metaObj.getLayerInfo().getSubLayer(m_blue) != null && metaObj.getLayerInfo().getSubLayer(m_red).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_red).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMax() != null) {
          m_red_src_min = metaObj.getLayerInfo().getSubLayer(m_red).getMin().doubleValue();
          m_red_src_max = metaObj.getLayerInfo().getSubLayer(m_red).getMax().doubleValue();
          m_green_src_min = metaObj.getLayerInfo().getSubLayer(m_green).getMin().doubleValue();
          m_green_src_max = metaObj.getLayerInfo().getSubLayer(m_green).getMax().doubleValue();
          m_blue_src_min = metaObj.getLayerInfo().getSubLayer(m_blue).getMin().doubleValue();
          m_blue_src_max = metaObj.getLayerInfo().getSubLayer(m_blue).getMax().doubleValue();
          break;
        }
        else
        {
          throw new GeoRasterException("Linear stretch requires statistics metadata from GeoRaster object.");
        }
      // Normalization reads mean and standard deviation instead of min and max; a missing layer
      // and a missing value give the same exception.
      case IP_NORMALIZATION:
        if (metaObj.getLayerInfo() != null && metaObj.getLayerInfo().getSubLayer(m_red) != null && metaObj.getLayerInfo().getSubLayer(m_green) != null && metaObj.getLayerInfo().getSubLayer(m_blue) != null) {
          if (metaObj.getLayerInfo().getSubLayer(m_red).getMean() != null && metaObj.getLayerInfo().getSubLayer(m_red).getSTD() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMean() != null && metaObj.getLayerInfo().getSubLayer(m_green).getSTD() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMean() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getSTD() != null) {
            m_red_src_mean = metaObj.getLayerInfo().getSubLayer(m_red).getMean().doubleValue();
            m_red_src_std = metaObj.getLayerInfo().getSubLayer(m_red).getSTD().doubleValue();
            m_green_src_mean = metaObj.getLayerInfo().getSubLayer(m_green).getMean().doubleValue();
            m_green_src_std = metaObj.getLayerInfo().getSubLayer(m_green).getSTD().doubleValue();
            m_blue_src_mean = metaObj.getLayerInfo().getSubLayer(m_blue).getMean().doubleValue();
            m_blue_src_std = metaObj.getLayerInfo().getSubLayer(m_blue).getSTD().doubleValue();
            break;
          }
          else
          {
            throw new GeoRasterException("Normalization requires statistics metadata from GeoRaster object.");
          }
        }
        else
        {
          throw new GeoRasterException("Normalization requires statistics metadata from GeoRaster object.");
        }
      // Equalization needs the histograms and the min and max of all three bands, and builds the
      // lookup tables at once, so the tables reflect the bands selected at this call.
      case IP_EQUALIZATION:
        if (metaObj.getLayerInfo() != null && metaObj.getLayerInfo().getSubLayer(m_red) != null && metaObj.getLayerInfo().getSubLayer(m_green) != null && metaObj.getLayerInfo().getSubLayer(m_blue) != null) {
          if (metaObj.getLayerInfo().getSubLayer(m_red).getHistogram() != null && metaObj.getLayerInfo().getSubLayer(m_green).getHistogram() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getHistogram() != null && metaObj.getLayerInfo().getSubLayer(m_red).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_red).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_green).getMax() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMin() != null && metaObj.getLayerInfo().getSubLayer(m_blue).getMax() != null) {
            m_red_histogram = metaObj.getLayerInfo().getSubLayer(m_red).getHistogram();
            m_green_histogram = metaObj.getLayerInfo().getSubLayer(m_green).getHistogram();
            m_blue_histogram = metaObj.getLayerInfo().getSubLayer(m_blue).getHistogram();
            m_red_src_min = metaObj.getLayerInfo().getSubLayer(m_red).getMin().doubleValue();
            m_red_src_max = metaObj.getLayerInfo().getSubLayer(m_red).getMax().doubleValue();
            m_green_src_min = metaObj.getLayerInfo().getSubLayer(m_green).getMin().doubleValue();
            m_green_src_max = metaObj.getLayerInfo().getSubLayer(m_green).getMax().doubleValue();
            m_blue_src_min = metaObj.getLayerInfo().getSubLayer(m_blue).getMin().doubleValue();
            m_blue_src_max = metaObj.getLayerInfo().getSubLayer(m_blue).getMax().doubleValue();
            calculateLookupTable();
            break;
          }
          else
          {
            throw new GeoRasterException("Equalization requires statistics metadata from GeoRaster object.");
          }
        }
        else
        {
          throw new GeoRasterException("Equalization requires statistics metadata from GeoRaster object.");
        }
      // An unrecognised code switches processing off instead of failing.
      default:
        m_IP_operation = IP_NONE;
        return true;
    }
    m_IP_operation = operation;
    return true;
  }

  public int getGlobalIPOperation() {
    return m_IP_operation;
  }

    // Builds histogram-equalization lookup tables for the red, green and blue bands.
    private void calculateLookupTable() {
        // For each band the histogram entries are rescaled, grouped by the integer part of
        // getCellValue and accumulated into cumulative counts; the cumulative share of pixels up
        // to each group, scaled to 0..255, becomes the table value for the stretched values that
        // group covers. The three band blocks are identical apart from their fields.
        int i = 0;
        int m = 0;
        // Entries are taken in the order getValueAndCount returns them. Grouping compares each
        // entry only with its predecessor, so equal truncated values that are not adjacent form
        // separate groups.
        GeorHistogramEntry[] samples = m_red_histogram.getValueAndCount();
        int k = samples.length;

        long group = 0L;
        for (i = 0; i < k; i++) {
            // Each entry's value is rescaled as (value − min) / (max − min) × 255 and passed to
            // setValue; with min 0 and max 1000 a value of 500 gives 127.5.
            samples[i].setValue((samples[i].getCellValue() - m_red_src_min) / (m_red_src_max - m_red_src_min) * 255.0D);

            // Counts runs: the first entry opens a group, and each entry whose truncated value
            // differs from the previous entry's opens another. Values 3.2, 3.9 and 5.0 give two
            // groups, 3 and 5.
            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue()))
            {
                if (i == 0)
                {
                    group += 1L;
                }
            }
            else group += 1L;
        }

        // Per group: its truncated value, its pixel count, and the running pixel total up to and
        // including it.
        long[] group_value = new long[(int)group];
        long[] group_count = new long[(int)group];
        long[] group_count_sum = new long[(int)group];
        long total_pixels = 0L;

        m = 0;
        for (i = 0; i < k; i++) {
            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue())) {
                if (i == 0) {
                    m = 0;
                    group_value[m] = (long) samples[i].getCellValue();
                    group_count[m] = samples[i].getCount();
                    group_count_sum[m] = group_count[m];
                    total_pixels += group_count[m];
                }
                else
                {
                    group_count[m] += samples[i].getCount();
                    // The running sum is this entry's count added to the total before it, which
                    // equals the cumulative count through this entry.
                    group_count_sum[m] = (samples[i].getCount() + total_pixels);
                    total_pixels += samples[i].getCount();
                }
            }
            else {
                m += 1;
                group_value[m] = (long)samples[i].getCellValue();
                group_count[m] = samples[i].getCount();
                group_count_sum[m] = (group_count[m] + total_pixels);
                total_pixels += group_count[m];
            }

        }

        // Table positions 0 through the first group's value take that group's cumulative count
        // divided by total / 256 in integer arithmetic. With 1024 pixels the divisor is 4, so a
        // first group of 512 pixels at value 10 fills positions 0..10 with 128.
        for (i = 0; i <= group_value[0]; i++) {
            m_red_lookup_table[i] = ((int)(group_count_sum[0] / (total_pixels / 256L)));
        }

        for (i = 1; i < group_value.length; i++) {
            for (int j = (int)(group_value[(i - 1)] + 1L); j <= group_value[i]; j++) {
                // Positions after the previous group's value up to this group's value get this
                // group's scaled cumulative count, capped at 255. Continuing the example, a second
                // group of 512 pixels at value 20 gives 1024 / 4 = 256, stored as 255 in positions
                // 11..20; positions above the last group are not written.
                m_red_lookup_table[j] = ((int)(group_count_sum[i] / (total_pixels / 256L)) > 255 ? 255 : (int)(group_count_sum[i] / (total_pixels / 256L)));
            }

        }

        // Same procedure for green, reusing the local arrays and counters.
        samples = m_green_histogram.getValueAndCount();
        k = samples.length;

        group = 0L;
        for (i = 0; i < k; i++) {
            samples[i].setValue((samples[i].getCellValue() - m_green_src_min) / (m_green_src_max - m_green_src_min) * 255.0D);

            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue()))
            {
                if (i == 0)
                {
                    group += 1L;
                }
            }
            else group += 1L;
        }

        group_value = new long[(int)group];
        group_count = new long[(int)group];
        group_count_sum = new long[(int)group];
        total_pixels = 0L;

        m = 0;
        for (i = 0; i < k; i++) {
            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue())) {
                if (i == 0) {
                    m = 0;
                    group_value[m] = (long) samples[i].getCellValue();
                    group_count[m] = samples[i].getCount();
                    group_count_sum[m] = group_count[m];
                    total_pixels += group_count[m];
                }
                else
                {
                    group_count[m] += samples[i].getCount();
                    group_count_sum[m] = (samples[i].getCount() + total_pixels);
                    total_pixels += samples[i].getCount();
                }
            }
            else {
                m += 1;
                group_value[m] = (long)samples[i].getCellValue();
                group_count[m] = samples[i].getCount();
                group_count_sum[m] = (group_count[m] + total_pixels);
                total_pixels += group_count[m];
            }

        }

        for (i = 0; i <= group_value[0]; i++) {
            m_green_lookup_table[i] = ((int)(group_count_sum[0] / (total_pixels / 256L)));
        }

        for (i = 1; i < group_value.length; i++) {
            for (int j = (int)(group_value[(i - 1)] + 1L); j <= group_value[i]; j++) {
                m_green_lookup_table[j] = ((int)(group_count_sum[i] / (total_pixels / 256L)) > 255 ? 255 : (int)(group_count_sum[i] / (total_pixels / 256L)));
            }

        }

        // Same procedure for blue.
        samples = m_blue_histogram.getValueAndCount();
        k = samples.length;

        group = 0L;
        for (i = 0; i < k; i++) {
            samples[i].setValue((samples[i].getCellValue() - m_blue_src_min) / (m_blue_src_max - m_blue_src_min) * 255.0D);

            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue()))
            {
                if (i == 0)
                {
                    group += 1L;
                }
            }
            else group += 1L;
        }

        group_value = new long[(int)group];
        group_count = new long[(int)group];
        group_count_sum = new long[(int)group];
        total_pixels = 0L;

        m = 0;
        for (i = 0; i < k; i++) {
            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue())) {
                if (i == 0) {
                    m = 0;
                    group_value[m] = (long) samples[i].getCellValue();
                    group_count[m] = samples[i].getCount();
                    group_count_sum[m] = group_count[m];
                    total_pixels += group_count[m];
                }
                else
                {
                    group_count[m] += samples[i].getCount();
                    group_count_sum[m] = (samples[i].getCount() + total_pixels);
                    total_pixels += samples[i].getCount();
                }
            }
            else {
                m += 1;
                group_value[m] = (long)samples[i].getCellValue();
                group_count[m] = samples[i].getCount();
                group_count_sum[m] = (group_count[m] + total_pixels);
                total_pixels += group_count[m];
            }

        }

        for (i = 0; i <= group_value[0]; i++) {
            m_blue_lookup_table[i] = ((int)(group_count_sum[0] / (total_pixels / 256L)));
        }

        for (i = 1; i < group_value.length; i++)
            for (int j = (int)(group_value[(i - 1)] + 1L); j <= group_value[i]; j++)
                m_blue_lookup_table[j] = ((int)(group_count_sum[i] / (total_pixels / 256L)) > 255 ? 255 : (int)(group_count_sum[i] / (total_pixels / 256L)));
    }

  /**
   * Appends a range mapping. Rejects start >= end and a mapping that neither sets a value nor
   * makes cells transparent; an identical mapping already present is appended again. The range is
   * applied later as start <= value < end.
   */
  public boolean addNodataMapping(double start, double end, Double new_value, boolean isTransparent) {
    if (start >= end) {
      return false;
    }
    if ((new_value == null) && !(isTransparent))
      return false;
    m_nodataMapping.add(new NodataMapping(start, end, new_value , isTransparent));
    return true;
  }

  /**
   * Appends a single-value mapping; only a mapping with no new value and no transparency is
   * refused, and duplicates are appended again.
   */
  public boolean addNodataMapping(double value, Double new_value, boolean isTransparent) {
    if ((new_value == null) && !(isTransparent)) {
      return false;
    }
    m_nodataMapping.add(new NodataMapping(value, new_value , isTransparent));
    return true;
  }

  /**
   * Keeps every mapping except range mappings whose bounds equal start and end exactly, in their
   * order. Returns false only for start >= end; a call that matched nothing still returns true. A
   * Vector obtained earlier from getNodataMapping keeps the old contents.
   */
  public boolean removeNodataMapping(double start, double end) {
    if (start >= end) {
      return false;
    }
    Vector mappings = new Vector();
    for (int i = 0; i < m_nodataMapping.size(); ++i) {
      NodataMapping omap = (NodataMapping)m_nodataMapping.elementAt(i);
      if (!(omap.m_isRange && omap.m_nodata_start == start && omap.m_nodata_end == end)) {
        mappings.add(omap);
      }
    }
    m_nodataMapping = mappings;
    return true;
  }

  /**
   * Drops every single-value mapping equal to value; range mappings are kept even if they contain
   * it.
   */
  public void removeNodataMapping(double value) {
    Vector mappings = new Vector();
    for (int i = 0; i < m_nodataMapping.size(); ++i) {
      NodataMapping omap = (NodataMapping)m_nodataMapping.elementAt(i);
      if (!omap.m_isRange && omap.m_nodata_start == value)
        continue;
      mappings.add(omap);
    }
    m_nodataMapping = mappings;
  }

  /**
   * Returns the live Vector, so additions through it take effect on later fetches until the next
   * remove call replaces it.
   */
  public Vector getNodataMapping() {
    return m_nodataMapping;
  }

  public int getAlpha() {
    return m_alpha;
  }

  /**
   * Negative numbers are stored as 0, which means no alpha band; values beyond the band count are
   * not checked here.
   */
  public void setAlpha(int alpha) {
    if (alpha < 0)
      this.m_alpha = 0;
    else
      this.m_alpha = alpha;
  }

  public int getRed() {
    return m_red;
  }

  /**
   * No range check; the band number is 1-based and is read when images are next requested. The IP
   * statistics are not refreshed, so setGlobalIPOperation must be called again after a change.
   */
  public void setRed(int red) {
    m_red = red;
  }

  public int getGreen() {
    return m_green;
  }

  public void setGreen(int green) {
    m_green = green;
  }

  public int getBlue() {
    return m_blue;
  }

  public void setBlue(int blue) {
    m_blue = blue;
  }

  /**
   * True only when red, green and blue are the same band and that band's sub-layer, or failing
   * that the object layer, has a colormap with entries.
   */
  public boolean hasColormap() {
    if (m_red != m_blue || m_red != m_green) {
      return false;
    }

    Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo layer = null;
    SubLayerInfo objectlayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    // The position is m_red - 1 because band numbers are 1-based; with fewer sub-layers than
    // m_red, only the object layer is consulted.
    if (sublayers != null && sublayers.size() >= m_red)
      layer = (SubLayerInfo)((sublayers == null) ? null : sublayers.elementAt(m_red - 1));

    if ((layer != null && layer.getColormap() != null && 0 < layer.getColormap().getColormapEntries().length) || (objectlayer != null && objectlayer.getColormap() != null && 0 < objectlayer.getColormap().getColormapEntries().length)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the same colormap hasColormap found: the band's sub-layer first, the object layer
   * second.
   */
  private GeorColormap getColormap() {
    if (!hasColormap()) {
      return null;
    }
    Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo layer = null;
    SubLayerInfo objectlayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    if (sublayers != null && sublayers.size() >= m_red)
      layer = (SubLayerInfo)sublayers.elementAt(m_red - 1);

    if (layer != null && layer.getColormap() != null && layer.getColormap().getColormapEntries().length > 0){
      return layer.getColormap();
    }
    if (objectlayer != null && objectlayer.getColormap() != null && objectlayer.getColormap().getColormapEntries().length > 0){
      return objectlayer.getColormap();
    }
    return null;
  }

  // Binary search for the colormap entry whose value range holds new_value
  private int getColormapIndex(double[] colormap_values, double new_value) {
    // Binary search over colormap cell values, which must be ascending: returns the index whose
    // value is at least new_value while the previous value is below it. For values 10, 20 and 30,
    // 25 gives 2, 5 gives 0 and 35 gives 3, one past the last entry.
    boolean result = false;
    int max = colormap_values.length;
    int min = -1;

    while (!result) {
      // Reached when every value is below new_value; the entry count is returned as the index.
      if (min >= colormap_values.length) {
        return colormap_values.length;
      }

      // (min + max) / 2 truncates toward zero, so min -1 and max 0 give index 0 rather than -1.
      int index = (min + max)/2;
      boolean index_below;
      if (index == 0) {
        index_below = true;
      } else {
        index_below = new_value > colormap_values[index-1];
      }
      boolean index_above = new_value <= colormap_values[index];

      if (index_below && index_above) {
        return index;
      } else if (!index_below) {
        max = index - 1;
      } else {
        min = index + 1;
      }
    }

    return 0;
  }
  
  /**
    * Used to check if the image has an associated grayscale. The sub-layer
    *  of the red band is checked first, then the object layer.
    *  @return True if a grayscale exists and is valid, False if not.
    */
  public boolean hasGrayscale() {
    //Only one band (red=blue=green)
    if((m_red != m_blue) || (m_red != m_green)) return false;

    Vector v = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo s = null;
    SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    
    // The sub-layer is read only when the Vector holds at least m_red entries; with fewer, only
    // the object layer can supply a grayscale.
    if(v != null && v.size() >= m_red) 
      s =(SubLayerInfo)(v == null ? null : v.elementAt(m_red-1));

    //consult the sublayer info objects for a grayscale
    if((s != null && s.getGrayscale() != null && s.getGrayscale().getGrayscale().length > 0) ||
       (objectLayer != null && objectLayer.getGrayscale() != null 
         && objectLayer.getGrayscale().getGrayscale().length > 0))
      return true;
    else return false;                            

  }
  
  /**
    * Used to retrieve the image grayscale.
    *  @return Valid GeorGrayscale object, if a grayscale exists - otherwise,
    *  it returns null
    */
  private GeorGrayscale getGreyscale() {
    if(!hasGrayscale()) return null;
  
    //get the sub-layer of the red band
    Vector v = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo s = null;
    SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    
    if(v != null && v.size() >= m_red) 
      s =(SubLayerInfo)v.elementAt(m_red-1);

    //try the sublayers first
    if((s != null && s.getGrayscale() != null && s.getGrayscale().getGrayscale().length > 0)) 
      return s.getGrayscale();
    else {
      // Reached when the band's sub-layer has no usable grayscale; the object layer's is returned,
      // matching what hasGrayscale accepted.
      if((objectLayer != null && objectLayer.getGrayscale() != null 
          && objectLayer.getGrayscale().getGrayscale().length > 0))    
        return objectLayer.getGrayscale();
      else return null;
    }
  
  }  

  /** The number of entries of the colormap or, where there is none, of the grayscale. */
  private int getEntryCount() {
    // Callers reach this only after hasColormap() or hasGrayscale() returned true; with neither,
    // getGreyscale would return null. The count decides between 8-bit and 16-bit indexes for 32-
    // and 64-bit cells.
    return hasColormap() ? getColormap().getColormapEntries().length
                         : getGreyscale().getGrayscale().length;
  }

  /**
   * Retrieves the raster image for the given pyramid level. The raw
   * imagery is reconstructed without compression.
   * @param level pyramid level (or resolution), running from 0 (zero) up
   * to the number of pyramid levels available.
   * @return RenderedImage associated with specified pyramid level
   */
  public RenderedImage getRasterImage(int level) throws Exception {
      // Requests the whole image at this level. The full sizes are passed as end coordinates and
      // the called method clamps them to size / 2^level − 1. The new four-element array goes in as
      // cellboundary, and the called method takes the image width from its elements 1 and 3 after
      // the subset call.
      return getRasterImage(level, 0, 0, 
             (int)(getDimension().getHeight()),
             (int)(getDimension().getWidth()),
              new long[4]);
  }
  
  public RenderedImage getRasterImage(int level, 
      double[] userDefinedNoDataValues)  throws Exception { 
  
      // Same whole-image request, passing user nodata values to the subset query; this overload
      // does not read cellboundary back for the width.
      return getRasterImage(level, 0, 0, 
             (int)(getDimension().getHeight()),
             (int)(getDimension().getWidth()),
              new long[4], userDefinedNoDataValues); 
  }
  
  
  /**
   * Retrieves the raster image for the given pyramid level using the specified
   * compression and compression quality (if applicable).
   * @param level pyramid level (or resolution), running from 0 (zero) up
   * to the number of pyramid levels available.
   * @param  compression the compression used on the raster image data
   * @param  quality  the compression quality parameter
   * @return RenderedImage associated with specified pyramid level.
   */
  public RenderedImage getRasterImage(int level, String compression,
      int quality)   throws Exception {
         
     // Whole image fetched with the given compression and expanded locally; compression must not
     // be null, since the called method compares it with equals.
     return getRasterImage(level, 0, 0, 
             (int)(getDimension().getHeight()),
             (int)(getDimension().getWidth()),
              compression, quality, new long[4]);
  }
  
  public RenderedImage getRasterImage(int level, String compression,
      int quality, double[] userDefinedNoDataValues)   throws Exception {
      
    // Same compressed whole-image request, with user nodata values passed through to the subset
    // query.
    return getRasterImage(level, 0, 0, 
            (int)(getDimension().getHeight()),
            (int)(getDimension().getWidth()),
            compression, quality, new long[4], userDefinedNoDataValues);
  }
  
  /**
   * Retrieves the raster image for the given pyramid level bound
   * by the specified geometric MBR.  The minimum bounding rectangle (MBR)
   * specification in the geometric region provides the extent of the
   * rectangular window of raster data.
   * @param  level the resolution of the GeoRaster image desired
   * @param  region the bounding rectangle to retrieve imagery from,
   * should not be NULL
   * @param  cellboundary the upper left (ULT) coordinate of the raster
   * image portion in the format decribed in the 
   * getRasterImage(int, long, long, long, long, long[]) method
   * @return RenderedImage associated with the region, or null if the
   * region is null or not two-dimensional
   */
  public RenderedImage getRasterImage(int level, 
      JGeometry region, long[] cellboundary) 
      throws GeoRasterException, IOException {
    // Converts the region to cell coordinates at this level and uses its bounding rectangle:
    // elements 0 and 2 become the x range and 1 and 3 the y range, truncated toward zero by the
    // long casts. A null or non-2D region returns null without touching the raster.
    if (region == null || region.getDimensions() != 2) return null;
    double[] reg_mbr = 
    m_georaster.getMetadataObject().getSpatialReferenceInfo()
        .getCellCoordinate(region, level).getMBR();
    long xMin = (long)(reg_mbr[0]);
    long yMin = (long)(reg_mbr[1]);
    long xMax = (long)(reg_mbr[2]);
    long yMax = (long)(reg_mbr[3]); 
    // When the raster records an upper-left coordinate it is subtracted, so the window is relative
    // to the raster's first cell: an upper-left value of 1000 and a region starting at 1010 give
    // start 10.
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(0)!=null) {    
      xMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
      xMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
    }    
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(1)!=null) {    
      yMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
      yMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
    }  
        
    return getRasterImage(level, xMin, yMin, xMax, yMax, cellboundary);
  }
  
  public RenderedImage getRasterImage(int level, 
      JGeometry region, long[] cellboundary, double[]userDefinedNoDataValues)
      throws GeoRasterException, IOException {
    // Same conversion as the overload without nodata values, then userDefinedNoDataValues are
    // passed on to the cell-window overload.
    if (region == null || region.getDimensions() != 2) return null;
    double[] reg_mbr = 
    m_georaster.getMetadataObject().getSpatialReferenceInfo()
        .getCellCoordinate(region, level).getMBR();
    long xMin = (long)(reg_mbr[0]);
    long yMin = (long)(reg_mbr[1]);
    long xMax = (long)(reg_mbr[2]);
    long yMax = (long)(reg_mbr[3]); 
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(0)!=null) {    
      xMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
      xMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
    }    
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(1)!=null) {    
      yMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
      yMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
    }  
        
    return getRasterImage(level, xMin, yMin, xMax, yMax, cellboundary,
        userDefinedNoDataValues);
  }
  
  /**
   * Retrieves the raster image for the given pyramid level bound
   * by the specified geometric MBR and image compression format.  The
   * minimum bounding rectangle (MBR)  specification in the geometric
   * region provides the extent of the rectangular window of raster data.
   * @param  level the resolution of the GeoRaster image desired
   * @param  region the bounding rectangle to retrieve imagery from,
   * should not be NULL
   * @param  compression the compression used on the raster image data
   * @param  quality the image quality for supported compression methods
   * @param  cellboundary the upper left (ULT) coordinate of the raster
   * image portion in the format decribed in the 
   * getRasterImage(int, long, long, long, long, long[]) method
   * @return RenderedImage associated with the region, or null if the
   * region is null or not two-dimensional
   */
  public RenderedImage getRasterImage(int level, 
                                      JGeometry region, 
                                      String compression, 
                                      int quality,
                                      long[] cellboundary) 
      throws GeoRasterException, IOException {
     
    // Same conversion; compression and quality go to the compressed cell-window overload.
    if (region == null || region.getDimensions() != 2) return null;
    double[] reg_mbr = 
    m_georaster.getMetadataObject().getSpatialReferenceInfo()
        .getCellCoordinate(region, level).getMBR();
    long xMin = (long)(reg_mbr[0]);
    long yMin = (long)(reg_mbr[1]);
    long xMax = (long)(reg_mbr[2]);
    long yMax = (long)(reg_mbr[3]); 
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(0)!=null) {    
      xMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
      xMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
    }    
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(1)!=null) {    
      yMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
      yMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
    }  
    
    return getRasterImage(level, xMin, yMin, xMax, yMax, compression, quality,
        cellboundary);
  }
  
  public RenderedImage getRasterImage(int level, 
      JGeometry region, String compression, 
      int quality,  long[] cellboundary, double[] userDefinedNoDataValues)
      throws GeoRasterException, IOException {
    
    // Same conversion; compression, quality and the user nodata values all go on to the
    // cell-window overload.
    if (region == null || region.getDimensions() != 2) return null;
    double[] reg_mbr = 
    m_georaster.getMetadataObject().getSpatialReferenceInfo()
        .getCellCoordinate(region, level).getMBR();
    long xMin = (long)(reg_mbr[0]);
    long yMin = (long)(reg_mbr[1]);
    long xMax = (long)(reg_mbr[2]);
    long yMax = (long)(reg_mbr[3]); 
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(0)!=null) {    
      xMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
      xMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(0);
    }    
    if(m_georaster.getMetadataObject().getRasterInfo()
        .getULTCoordinate(1)!=null) {    
      yMin -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
      yMax -= m_georaster.getMetadataObject().getRasterInfo()
            .getULTCoordinate(1);
    }  
    
    return getRasterImage(level, xMin, yMin, xMax, yMax, compression, quality,
        cellboundary, userDefinedNoDataValues);
  }
  
  /**
   * Retrieves the uncompressed raster image for the given pyramid level bound
   * by the specified cell coordinates.
   * @param  level the resolution of the GeoRaster image desired
   * @param  xstart the starting row
   * @param  ystart the starting column
   * @param  xend the ending row
   * @param  yend the ending column
   * @param  cellboundary the upper left (ULT) coordinate of the raster
   * image portion; when given, the image width is taken from it
   * @return RenderedImage
   */
  public RenderedImage getRasterImage(int level, 
      long xstart, long ystart, long xend, long yend,
                                      long[] cellboundary) 
      throws GeoRasterException, IOException {

    // A mosaic instance hands the window straight to getRasterImageVM, which applies its own
    // clamping against the mosaic's sizes.
    if(isVM) return getRasterImageVM(level, xstart, ystart, xend, yend,
                                    null, null, 0, null, cellboundary,null);
    long yStart = ystart;
    long xStart = xstart;
    long yEnd = yend;
    long xEnd = xend;
    // Clamp to the level's extent: the column end (yEnd) against width / 2^level − 1 and the row
    // end (xEnd) against height / 2^level − 1. Width 1000 at level 2 gives a last column of 249.
    // Starts below 0 become 0; start > end is not checked.
    int scale_factor = (int)Math.pow(2,(double)level);
        
    if (yEnd > (int)(getDimension().getWidth()/scale_factor)-1)
        yEnd = (int)(getDimension().getWidth()/scale_factor)-1;
    if (xEnd > (int)(getDimension().getHeight()/scale_factor)-1)
        xEnd = (int)(getDimension().getHeight()/scale_factor)-1;

    if (yStart < 0) yStart = 0;
    if (xStart < 0) xStart = 0;
        
    int cell_depth_bits = 
            m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String cell_depth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    String interleaving = null;
    // Fixed quality passed along with NONE compression; nothing in this overload decompresses.
    int quality = 75;
    byte[] image_ba;
    interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int total_bands = getTotalBandNumber();
        
    // Recompute the shared flag for this fetch; getSampleModel reads it later, so it must be set
    // before the sample model is built.
    setTransparent = false;
    for (int i=0; (i<m_nodataMapping.size()) && !setTransparent; i++) {
      setTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
    }
    // Transparency and IP processing both walk cells pixel by pixel with all bands of a pixel
    // adjacent, so BIP is requested regardless of the stored interleaving.
    if (setTransparent || m_IP_operation != IP_NONE) 
        interleaving = "BIP";
        
    // Sub-byte cells are requested as 8BIT_U, one byte per cell, when IP processing runs or when
    // no colormap or grayscale needs the packed form; getSampleModel's sub-byte cases then fall
    // through to byte-per-cell component models. Indexed single bands keep the native depth so the
    // packed sample model and index color model match it.
    if ((m_IP_operation != IP_NONE) && (cell_depth_bits < 8))
      image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                "NONE", interleaving, quality, cellboundary, 
                null);/* user-defined NoDataValue null */
    else
      if ((!hasColormap() && !hasGrayscale()) && (cell_depth_bits < 8))
        image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                "NONE", interleaving, quality, cellboundary, null);
      else
        image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, cell_depth, 
                "NONE", interleaving, quality, cellboundary, null);
        
    // A null subset gives a null image instead of an exception.
    if (image_ba == null) return null;
    // Width comes from the column range and height from the row range; columns 0..249 give width
    // 250. When cellboundary is given, its elements 3 and 1 define the width instead.
    long w = yEnd - yStart +1;
    if (cellboundary != null)
        w = cellboundary[3] - cellboundary[1] +1;
    long h = xEnd - xStart +1;
    
    // Convert byte array to DataBuffer
    DataBuffer data_buf;
    // IP processing always produces one byte per cell, so it uses its own buffer builder;
    // otherwise the buffer element type follows the cell depth.
    if (m_IP_operation != IP_NONE)
      data_buf = buildDataBufferIP(image_ba, w, h, false);
    else
      data_buf = buildDataBuffer(image_ba, w, h, false);
    if (data_buf == null) 
      throw new GeoRasterException("-13463;error constructing data buffer");
    
    // Create sample model
    SampleModel sample_model = getSampleModel(w,h);
    // getSampleModel and getColorModel both count bands with getTotalBandNumber, matching the list
    // getBandsString requested, so buffer, layout and colors agree.
    if (sample_model == null)
       throw new GeoRasterException("-13463;error reconstructing sample model");

    // Create color model
    ColorModel color_model = getColorModel();
            
    // Create WritableRaster
    WritableRaster raster = Raster.createWritableRaster(sample_model, data_buf, new Point(0,0));
    // Create BufferedImage from the WritableRaster
    return new BufferedImage(color_model, raster, false, null);

  }

  /**
   * Same steps as the overload above, except that userDefinedNoDataValues go to the subset query
   * and the image width always comes from the column range, not from cellboundary.
   */
  public RenderedImage getRasterImage(int level, 
      long xstart, long ystart, long xend, long yend,
      long[] cellboundary, double[] userDefinedNoDataValues) 
      throws GeoRasterException, IOException {

    if(isVM) return getRasterImageVM(level, xstart, ystart, xend, yend,
                                    null, null, 0, null, cellboundary, userDefinedNoDataValues);
    long yStart = ystart;
    long xStart = xstart;
    long yEnd = yend;
    long xEnd = xend;
    int scale_factor = (int)Math.pow(2,(double)level);
        
    if (yEnd > (int)(getDimension().getWidth()/scale_factor)-1)
        yEnd = (int)(getDimension().getWidth()/scale_factor)-1;
    if (xEnd > (int)(getDimension().getHeight()/scale_factor)-1)
        xEnd = (int)(getDimension().getHeight()/scale_factor)-1;

    if (yStart < 0) yStart = 0;
    if (xStart < 0) xStart = 0;
        
    int cell_depth_bits = 
            m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String cell_depth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int quality = 75;
    byte[] image_ba;
    int total_bands = getTotalBandNumber();
        
    setTransparent = false;
    for (int i=0; (i<m_nodataMapping.size()) && !setTransparent; i++) {
      setTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
    }
    if (setTransparent || m_IP_operation != IP_NONE) 
        interleaving = "BIP";
        
    if ((m_IP_operation != IP_NONE) && (cell_depth_bits < 8))
      image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                "NONE", interleaving, quality, cellboundary, userDefinedNoDataValues);
    else
      if ((!hasColormap() && !hasGrayscale()) && (cell_depth_bits < 8))
        image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                "NONE", interleaving, quality, cellboundary, userDefinedNoDataValues);
      else
        image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, cell_depth, 
                "NONE", interleaving, quality, cellboundary, userDefinedNoDataValues);
        
    if (image_ba == null) return null;
    long w = yEnd - yStart +1;
    long h = xEnd - xStart +1;
    
    // Convert byte array to DataBuffer
    DataBuffer data_buf;
    if (m_IP_operation != IP_NONE)
      data_buf = buildDataBufferIP(image_ba, w, h, false);
    else
      data_buf = buildDataBuffer(image_ba, w, h, false);
    if (data_buf == null) 
      throw new GeoRasterException("-13463;error constructing data buffer");
    
    // Create sample model
    SampleModel sample_model = getSampleModel(w,h);
    if (sample_model == null)
       throw new GeoRasterException("-13463;error reconstructing sample model");

    // Create color model
    ColorModel color_model = getColorModel();
            
    // Create WritableRaster
    WritableRaster raster = Raster.createWritableRaster(sample_model, data_buf, new Point(0,0));
    // Create BufferedImage from the WritableRaster
    return new BufferedImage(color_model, raster, false, null);

  }

  /**
   * Retrieves the raster image for the given pyramid level bound by the
   * specified cell coordinates, fetched with the given compression and
   * decompressed locally.
   * @param  level the resolution of the GeoRaster image desired
   * @param  xstart the starting row
   * @param  ystart the starting column
   * @param  xend the ending row
   * @param  yend the ending column
   * @param  compression the compression used on the raster image data
   * @param  quality the image quality for supported compression methods
   * @param  cellboundary the upper left (ULT) coordinate of the raster
   * image portion
   * @return RenderedImage
   */
  public RenderedImage getRasterImage(int level, 
      long xstart, long ystart, long xend, long yend,
      String compression, int quality, long[] cellboundary) 
      throws GeoRasterException, IOException {

    // Same clamping and interleaving rules as the uncompressed overload; the subset is requested
    // compressed and expanded here before conversion.
    if(isVM) return getRasterImageVM(level, xstart, ystart, xend, yend,
                                    null, compression, quality, null, cellboundary, null);
    long yStart = ystart;
    long xStart = xstart;
    long yEnd = yend;
    long xEnd = xend;
    int scale_factor = (int)Math.pow(2,(double)level);
        
    if (yEnd > (int)(getDimension().getWidth()/scale_factor)-1)
        yEnd = (int)(getDimension().getWidth()/scale_factor)-1;
    if (xEnd > (int)(getDimension().getHeight()/scale_factor)-1)
        xEnd = (int)(getDimension().getHeight()/scale_factor)-1;

    if (yStart < 0) yStart = 0;
    if (xStart < 0) xStart = 0;
        
    int cell_depth_bits = 
            m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String cell_depth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    byte[] image_ba;
    int total_bands = getTotalBandNumber();
        
    setTransparent = false;
    for (int i=0; (i<m_nodataMapping.size()) && !setTransparent; i++) {
      setTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
    }
    if (setTransparent || m_IP_operation != IP_NONE) 
        interleaving = "BIP";
        
    // Here sub-byte cells become 8BIT_U when there is no colormap or grayscale, or when IP
    // processing runs; the compression name is passed to the query in both branches.
    if (((!hasColormap() && !hasGrayscale()) || m_IP_operation != IP_NONE) && (cell_depth_bits < 8)) {
      image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                compression, interleaving, quality, cellboundary, null);
      // DEFLATE and the two JPEG modes are expanded locally; any other name, including NONE,
      // leaves the bytes as fetched. A failed expansion yields null and therefore a null image.
      if (compression.equals("DEFLATE"))
        image_ba = decompressDataDeflate(image_ba);
      else if (compression.equals("JPEG-B"))
        image_ba = decompressDataJPEG("JPEG-B", image_ba, getTotalBandNumber(), interleaving, quality);
      else if (compression.equals("JPEG-F"))
        image_ba = decompressDataJPEG("JPEG-F", image_ba, getTotalBandNumber(), interleaving, quality);
    } else {
      image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, cell_depth, 
                compression, interleaving, quality, cellboundary, null);
      if (compression.equals("DEFLATE"))
        image_ba = decompressDataDeflate(image_ba);
      else if (compression.equals("JPEG-B"))
        image_ba = decompressDataJPEG("JPEG-B", image_ba, getTotalBandNumber(), interleaving, quality);
      else if (compression.equals("JPEG-F"))
        image_ba = decompressDataJPEG("JPEG-F", image_ba, getTotalBandNumber(), interleaving, quality);
    }
        
    if (image_ba == null) return null;
    long w = yEnd - yStart +1;
    long h = xEnd - xStart +1;
    
    // Convert byte array to DataBuffer
    DataBuffer data_buf;
    if (m_IP_operation != IP_NONE)
      data_buf = buildDataBufferIP(image_ba, w, h, false);
    else
      data_buf = buildDataBuffer(image_ba, w, h, false);
    if (data_buf == null) 
      throw new GeoRasterException("-13463;error constructing data buffer");
    
    // Create sample model
    SampleModel sample_model = getSampleModel(w,h);
    if (sample_model == null)
       throw new GeoRasterException("-13463;error reconstructing sample model");

    // Create color model
    ColorModel color_model = getColorModel();
            
    // Create WritableRaster
    WritableRaster raster = Raster.createWritableRaster(sample_model, data_buf, new Point(0,0));
    // Create BufferedImage from the WritableRaster
    return new BufferedImage(color_model, raster, false, null);

  }

    //// Public methods ////
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector of double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String compression, int quality, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// Mosaic instances forward window, compression and both parameter arrays to
    	// getRasterImageVM unchanged.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, null, compression, quality, null, longParams, doubleParams);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        // Clamp as in the other overloads: endCol against width / 2^level − 1, endRow against
        // height / 2^level − 1, negative starts to 0.
        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	// IP processing and transparent nodata both need BIP, as in the other display-band
    	// fetches.
    	if (setTransparent || m_IP_operation != IP_NONE)
    		Int = "BIP";

    	// Note: We cannot use getRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expend the number of bands to 8

    	if ((hasColormap() || hasGrayscale()) && m_IP_operation == IP_NONE || cellDepthBits >= 8) {
    		// && binds before ||, so native depth is requested for indexed images without IP
    		// processing and for any depth of 8 bits or more; other sub-byte images get 8BIT_U.
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				getBandsString(), numberOfBands, cellDepth, compression, Int, quality, longParams, doubleParams);

    		// Compressed data is expanded only for the names listed; other names, including NONE,
    		// leave the subset unchanged.
    		if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    		else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    		else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);
    	} 
    	else {
    		// Sub-byte data of component images, and any sub-byte data under IP processing, is
    		// requested as 8BIT_U.
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				getBandsString(), numberOfBands, "8BIT_U", compression, Int, quality, longParams, doubleParams);

    		if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    		else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    		else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);
    	}
    	
    	if (subset == null)
    		return null;

    	// dimCol is the width and dimRow the height handed to the buffer and sample model.
    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer;

        // IP processing turns every cell into a byte; other data keeps the element type chosen
        // from the cell depth.
        if (m_IP_operation != IP_NONE)
        	dataBuffer = this.buildDataBufferIP(subset, dimCol, dimRow, false);
        else
        	dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, false);

        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        // The sample model counts bands with getTotalBandNumber, as getBandsString did for the
        // request.
        SampleModel sampleModel = getSampleModel(dimCol, dimRow);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        ColorModel cmodel = getColorModel();
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));
        return new BufferedImage(cmodel, raster, false , null);
    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, long[] longParams)
            throws GeoRasterException, IOException 	{

    	// With an explicit band list the global IP operation is not applied, and only transparent
    	// nodata forces BIP.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, null, 0, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
        String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
        int quality = 75;
    	byte[] subset;

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		// Several sub-byte bands are widened to 8BIT_U; a single band keeps its native depth
    		// and may stay packed.
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, null);
    	} else {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, "NONE", Int, quality, longParams, null);
    	}

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        // true marks an explicit band request: convertArrayType then also repacks sub-byte data of
        // a one-band raster into byte-aligned rows.
        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        // The sample model uses the number of bands in the list, so "0,2-4" gives 4.
        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        // More than three bands, or several sub-byte bands, give a TiledImage without a color
        // model; setData copies the raster into its tiles.
        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {

        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	// A packed single band becomes TYPE_BYTE_BINARY, which takes an IndexColorModel;
        	// getColorModel returns one for a band with a colormap or grayscale. setData copies
        	// the cells into the image's own raster.
        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// Same as the previous overload, with doubleParams also passed to the subset query; the
    	// mosaic path receives null in their place.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, null, 0, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
        String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
        int quality = 75;
    	byte[] subset;

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, doubleParams);
    	} else {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, "NONE", Int, quality, longParams, doubleParams);
    	}

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, String compression, int quality, long[] longParams)
            throws GeoRasterException, IOException 	{

    	// Same as the uncompressed band-list overload, but the single-band or byte-depth branch
    	// requests compressed data, which is expanded below.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, compression, quality, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

        int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		// Several sub-byte bands are fetched as uncompressed 8BIT_U.
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, null);
    	} else
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, compression, Int, quality, longParams, null);

    	// Expansion keys on the compression name given by the caller.
    	if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    	else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    	else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        // Same result rule as the other band-list overloads: TiledImage for more than three bands
        // or several sub-byte bands.
        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, String compression, int quality, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// Same as the previous overload, with doubleParams added to the subset query and to the
    	// mosaic call.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, compression, quality, null, longParams, doubleParams);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

        int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, doubleParams);
    	} else
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, compression, Int, quality, longParams, doubleParams);

    	if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    	else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    	else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));
            BufferedImage image;

            if (sampleModel instanceof MultiPixelPackedSampleModel) {
            	image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
            	image.setData(raster);
            }
            else {
            	image = new BufferedImage(cmodel, raster, false , null);
            }

            return image;
        }
    }
    
    /**
     * Gets an area of the georaster in a specific pyramid level in the GeoRaster coordinate system.
     * @return Area of the input geometry
     */
   public JGeometry getOutArea() {
    	// Returns the area recorded by the last reprojection fetch, or null before any.
    	return m_outArea;
    }
    
    /**
     * Gets the reprojected raster as image from the input infromation.
     * @param level Resolution level to return
     * @param inputArea Area of the output window
     * @param bands List of bands to return, separated by commas
     * @param ipOperation Type of operation to be performed in the algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getReprojectedRasterImage(int level, JGeometry inputArea, String bands, int ipOperation,
            long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException	{
    	
    	// Converts the area to a cell window at this level from its bounding rectangle; a null or
    	// non-2D area returns null.
    	if (inputArea == null || inputArea.getDimensions() != 2) return null;

    	double m_mbr[] = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(inputArea, level).getMBR();
    	long startCol = (long)(m_mbr[0]);
    	long startRow = (long)(m_mbr[1]);
    	long endCol = (long)(m_mbr[2]);
    	long endRow = (long)(m_mbr[3]);
    	
    	// The mosaic path receives the window before the upper-left offset is removed, with
    	// ipOperation as text in the slot getRasterImageVM names strPlaceHolderInterleaving.
    	if (isVM)
    		return getRasterImageVM(level, startCol, startRow, endCol, endRow, null, null, 0, Integer.toString(ipOperation), longParams, doubleParams);

    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
        	startCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        	endCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    	}
    	
    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
        	startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        	endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    	}
        
		// By their types these arguments bind to the overload taking resamplingMethod, srid,
		// bounds and rotation, filled in that order by bands, ipOperation, longParams and
		// doubleParams.
		return getReprojectedRasterImage(level, startCol, startRow, endCol, endRow, bands, ipOperation, longParams, doubleParams);

    }
    
    /**
     * Gets the reprojected raster as image from the input infromation.
     * @param level Resolution level to return
     * @param inputArea Area of the output window
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param ipOperation Type of operation to be performed in the algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getReprojectedRasterImage(int level, JGeometry inputArea, String bands,
    		String compression, int quality, int ipOperation, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException	{
    	
    	if (inputArea == null || inputArea.getDimensions() != 2) return null;

    	double m_mbr[] = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(inputArea, level).getMBR();
    	long startCol = (long)(m_mbr[0]);
    	long startRow = (long)(m_mbr[1]);
    	long endCol = (long)(m_mbr[2]);
    	long endRow = (long)(m_mbr[3]);
    	
    	if (isVM)
    		return getRasterImageVM(level, startCol, startRow, endCol, endRow, null, compression, quality, Integer.toString(ipOperation), longParams, doubleParams);

    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
        	startCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        	endCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    	}
    	
    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
        	startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        	endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    	}
        
		// By type this resolves to the overload with resamplingMethod, bandsString, compression,
		// tile_size, srid, bounds and rotation, filled by bands, getBandsString(), compression,
		// quality, ipOperation, longParams and doubleParams.
		return getReprojectedRasterImage(level, startCol, startRow, endCol, endRow, bands, this.getBandsString(), compression, quality, ipOperation, longParams, doubleParams);

    }
 
 /**
  * Returns a reprojected image subset of the raster.
  *
  * @param level       the pyramid level
  * @param left        the left x position of image subset
  * @param top         the top y position of image subset
  * @param width       width of image subset
  * @param height      height of image subset
  * @param resamplingMethod the resampling method 
  * @param srid        the srid the output image should be in
  * @param bounds      array of 4 elements filled with the cell bounds of the returned subset
  * @param rotation    rotation values passed to the reprojection
 
  * @return RenderedImage rendered image object
  **/
  public RenderedImage getReprojectedRasterImage ( int    level
                                                  ,long   left
                                                  ,long   top
                                                  ,long   width
                                                  ,long   height
                                                  ,String resamplingMethod
                                                  ,int    srid
                                                  ,long[] bounds 
                                                  ,double[] rotation
                                                 ) throws GeoRasterException, IOException {
    // Mosaic instances pass srid as text, and bounds and rotation in the outWindow and
    // inResolution slots of getRasterImageVM.
    if ( isVM  )
    {
      return getRasterImageVM(level, left, top,width, height, null, null, 0, String.valueOf(srid), bounds, rotation );
    }
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = width;
    long      tempHeight          = height;
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    int i=0;
    
    // width and height are clamped like end coordinates: height against the level's width − 1,
    // width against its height − 1; negative left and top become 0.
    if (tempHeight > (int)(this.getDimension().getWidth()/resolutionLevel)-1)
      tempHeight = (int)(this.getDimension().getWidth()/resolutionLevel)-1;

    if (tempWidth > (int)(this.getDimension().getHeight()/resolutionLevel)-1)
      tempWidth = (int)(this.getDimension().getHeight()/resolutionLevel)-1;

    if ( temprow < 0 ) temprow = 0;
    if ( tempcol < 0 ) tempcol = 0;
    
    int        nbOfBitsPerCell = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String     cellDepth       = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    String     interleaving    = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int        iso_quality     = 75;
    int        bandNumber      = getTotalBandNumber();
    byte[]     outData         = null;
    
    // Only transparency forces BIP here; reprojection fetches do not apply the IP operation.
    setTransparent  = false;
    i               = 0;
    while (i<m_nodataMapping.size() && setTransparent==false) {
      setTransparent  = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    if (setTransparent) interleaving = "BIP";
    // Sub-byte cells without a colormap or grayscale are requested as 8BIT_U, one byte per cell.
    if ( this.hasColormap()== false && 
         this.hasGrayscale() == false && 
         nbOfBitsPerCell < 8
       ) 
    {
      outData = m_georaster.getRasterObject().getReprojectedRasterSubset 
                                    (level, tempcol,temprow,tempWidth,tempHeight,resamplingMethod, this.getBandsString(), bandNumber, "8BIT_U","NONE",interleaving, iso_quality,srid, bounds, rotation );
    }
    else 
    {
      outData = m_georaster.getRasterObject().getReprojectedRasterSubset
                                    (level, tempcol,temprow,tempWidth,tempHeight,resamplingMethod, this.getBandsString(), bandNumber, cellDepth,"NONE",interleaving, iso_quality,srid, bounds, rotation );
    }
    
    // The output area is read from the raster object before the null check, so it is updated even
    // when no data came back.
    m_outArea   = m_georaster.getRasterObject().getOutArea();
    
    if ( outData == null  ) return null;

    // The image size is read back from bounds after the subset call: width spans elements 1..3 and
    // height elements 0..2, so bounds {0, 0, 99, 199} give an image 200 wide and 100 high. bounds
    // must hold four elements.
    long tmpbottom = bounds[1];
	  long tmpleft   = bounds[0];
	  long tmptop    = bounds[3];
	  long tmpright  = bounds[2];

    long actualWidth  = tmptop - tmpbottom + 1;
    long actualHeight = tmpright  - tmpleft + 1;
    
    // false: not an explicit band request, so sub-byte data of a one-band raster is repacked only
    // when it has a colormap or grayscale.
    DataBuffer dt = buildDataBuffer(outData, actualWidth, actualHeight,false);
    if (dt == null) throw new GeoRasterException("-13463;error constructing data buffer");
    
    SampleModel sampleModel = getSampleModel(actualWidth, actualHeight);
    if (sampleModel == null) throw new GeoRasterException("-13463;error reconstructing sample model");
    ColorModel cm = getColorModel();

    WritableRaster raster = Raster.createWritableRaster ( sampleModel, dt, new Point (0,0));
    
    return  new BufferedImage(cm, raster, false, null);
  }
  
  /**
  * Returns a reprojected image subset of the given bands of the raster,
  * decompressing the retrieved data when needed.
  *
  * @param level       the pyramid level
  * @param left        the left x position of image subset
  * @param top         the top y position of image subset
  * @param width       width of image subset
  * @param height      height of image subset
  * @param resamplingMethod the resampling method 
  * @param bandsString the bands to retrieve
  * @param compression the type of compression 
  * @param tile_size   value passed to the subset query and to the JPEG decompression
  * @param srid        the srid the output image should be in
  * @param bounds      array of 4 elements filled with the cell bounds of the returned subset
  * @param rotation    rotation values passed to the reprojection
 
  * @return RenderedImage rendered image object
  **/
  public RenderedImage getReprojectedRasterImage ( int    level
                                                  ,long   left
                                                  ,long   top
                                                  ,long   width
                                                  ,long   height
                                                  ,String resamplingMethod
                                                  ,String bandsString
                                                  ,String compression
                                                  ,int    tile_size
                                                  ,int    srid
                                                  ,long[] bounds 
                                                  ,double[] rotation
                                                 ) throws GeoRasterException, IOException {
    // Mosaic path as in the other reprojection overload; bandsString, compression and tile_size
    // are not forwarded.
    if ( isVM  )
    {
      return getRasterImageVM(level, left, top,width, height, null, null, 0, String.valueOf(srid), bounds, rotation );
    }
    
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = width;
    long      tempHeight          = height;
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    int i                       = 0;
    
    // Clamped as in the other reprojection overload.
    if (tempHeight > (int)(this.getDimension().getWidth()/resolutionLevel)-1)
      tempHeight = (int)(this.getDimension().getWidth()/resolutionLevel)-1;

    if (tempWidth > (int)(this.getDimension().getHeight()/resolutionLevel)-1)
      tempWidth = (int)(this.getDimension().getHeight()/resolutionLevel)-1;

    if ( temprow < 0 ) temprow = 0;
    if ( tempcol < 0 ) tempcol = 0;
    
    int        nbOfBitsPerCell = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String     cellDepth       = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    String     interleaving    = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int        bandNumber      = this.getTotalBandNumber();
    byte[]     outData         = null;
    setTransparent             = false;
    i                          = 0;
    
    while (i<m_nodataMapping.size() && setTransparent==false) {
      setTransparent  = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    if (setTransparent) interleaving = "BIP";
    // Several sub-byte bands are fetched as uncompressed 8BIT_U; otherwise native depth with the
    // requested compression.
    if (this.getBandsNumber(bandsString) > 1 && nbOfBitsPerCell < 8)
    {
      outData =  m_georaster.getRasterObject().getReprojectedRasterSubset
                                    (level, tempcol,temprow,tempWidth,tempHeight,resamplingMethod, bandsString, bandNumber, "8BIT_U","NONE",interleaving, tile_size, srid, bounds, rotation);
    }
    else 
    {
    
      outData = m_georaster.getRasterObject().getReprojectedRasterSubset
                                    (level, tempcol,temprow,tempWidth,tempHeight,resamplingMethod, bandsString, bandNumber, cellDepth,compression,interleaving, tile_size, srid, bounds, rotation );
    }

    // tile_size also serves as the JPEG quality when decoding; DEFLATE ignores it.
    if (compression.equals("DEFLATE")) outData = decompressDataDeflate( outData ); else
    if (compression.equals("JPEG-B"))  outData = decompressDataJPEG   ("JPEG-B", outData, this.getTotalBandNumber(), interleaving, tile_size ); else
    if (compression.equals("JPEG-F"))  outData = decompressDataJPEG   ("JPEG-F", outData, this.getTotalBandNumber(), interleaving, tile_size );
    
    // Recorded before the null check, as in the other reprojection overload.
    m_outArea   = m_georaster.getRasterObject().getOutArea();
    if ( outData == null  ) return null;

    long tmpbottom = bounds[1];
	  long tmpleft   = bounds[0];
	  long tmptop    = bounds[3];
	  long tmpright  = bounds[2];


    long actualWidth    = tmptop  - tmpbottom + 1;
    long actualHeight   = tmpright - tmpleft + 1;
    
    // true: explicit band list, so the sample model and color model use the band count of
    // bandsString rather than getTotalBandNumber.
    DataBuffer dt = buildDataBuffer(outData, actualWidth, actualHeight,true);
    if (dt == null) throw new GeoRasterException("-13463;error constructing data buffer");
    
    SampleModel sampleModel = getSampleModel(actualWidth, actualHeight, this.getBandsNumber(bandsString),true);
    if (sampleModel == null) throw new GeoRasterException("-13463;error reconstructing sample model");

    WritableRaster raster = Raster.createWritableRaster ( sampleModel, dt, new Point (0,0));
    
    // Result type follows the band-list rule: TiledImage for more than three bands or several
    // sub-byte bands, else a BufferedImage.
    if (this.getBandsNumber(bandsString) >3 || (this.getBandsNumber(bandsString) > 1 && nbOfBitsPerCell < 8))
    {
			TiledImage 	tiledImage = new TiledImage(0, 0, (int)actualWidth, (int)actualHeight, 0, 0, sampleModel, null);
			tiledImage.setData(raster);
			return tiledImage;
		}
		else
		{
      ColorModel cm = this.getColorModel(this.getBandsNumber(bandsString));
      BufferedImage bufImg;
      if (sampleModel instanceof MultiPixelPackedSampleModel)
      {
        // TYPE_BYTE_BINARY needs an IndexColorModel; setData copies the raster cells into the
        // image.
        bufImg = new BufferedImage((int)actualWidth,(int)actualHeight, BufferedImage.TYPE_BYTE_BINARY,(IndexColorModel)cm);
        bufImg.setData(raster);
      }
      else
        bufImg = new BufferedImage(cm, raster, false, null);
	
			return bufImg;
		}
  }
    

  /**
  * Returns the bitmap mask image of the given bands for a spatial query window.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue the gray value of the cells whose mask is 1
  * @param colorForFalse the gray value of the cells whose mask is 0
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getMaskImage( int level,JGeometry queryWindow, Vector bands,int colorForTrue, int colorForFalse, long bounds[]) 
  throws Exception
  {
   // Window conversion matches the raster overloads: cell-coordinate bounding rectangle at this
   // level, minus the upper-left coordinate when the raster records one.
   if (queryWindow == null || queryWindow.getDimensions() != 2) return null;
   // the mbr of the spatial window is only used once it is transformed into a cell coordinate window
   
   double[] mbr = this.m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(queryWindow,level).getMBR();
   long left    = (long)mbr[0];
   long top     = (long)mbr[1];
   long right   = (long)mbr[2];
   long bottom  = (long)mbr[3];
  
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null) {
    left  = left  - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
    right = right - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
   }
   
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null) {
    top     = top    - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
    bottom  = bottom - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
   }
   return this.getMaskImage(level, left, top, right, bottom, bands, colorForTrue, colorForFalse,bounds); 
  }

 /**
  * Returns the bitmap mask image of the given bands for a spatial query window.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue  the gray value of the cells whose mask is 1
  * @param colorForFalse the gray value of the cells whose mask is 0
  * @param compression   the compression passed to the mask subset query
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getMaskImage( int level,JGeometry queryWindow, Vector bands,int colorForTrue, int colorForFalse,String compression, long bounds[]) 
  throws Exception
  {
   // Same window conversion; compression is passed on to the cell-window mask overload.
   if (queryWindow == null || queryWindow.getDimensions() != 2) return null;
   // the mbr of the spatial window is only used once it is transformed into a cell coordinate window
   
   double[] mbr = this.m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(queryWindow,level).getMBR();
   long left    = (long)mbr[0];
   long top     = (long)mbr[1];
   long right   = (long)mbr[2];
   long bottom  = (long)mbr[3];
  
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null) {
    left  = left  - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
    right = right - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
   }
   
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null) {
    top     = top    - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
    bottom  = bottom - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
   }
   return this.getMaskImage(level, left, top, right, bottom, bands, colorForTrue, colorForFalse,compression, bounds); 
  }

  /**
  * Returns the bitmap mask image of the given bands for a cell window.
  * The masks of all bands are combined: a cell is 0 if it is 0 in any mask.
  *
  * @param level         the pyramid level
  * @param left          the left cell position
  * @param top           the top cell position
  * @param right         the right cell position
  * @param bottom        the bottom cell position
  * @param bands         the bands whose bitmap masks are combined (null for 0 and the red, green and blue bands)
  * @param colorForTrue  the gray value of the cells whose mask is 1
  * @param colorForFalse the gray value of the cells whose mask is 0
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if no band has a bitmap mask
  **/
  public RenderedImage getMaskImage( int level,long left, long top,long right,long bottom, Vector bands,int colorForTrue, int colorForFalse, long bounds[])
  throws Exception
  {
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = right;
    long      tempHeight          = bottom;
    // right and bottom are clamped like end coordinates: bottom against width / 2^level − 1, right
    // against height / 2^level − 1; negative left and top become 0.
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    long      width               = 0;
    long      height              = 0;


    if (tempHeight > (int)(this.getDimension().getWidth()   / resolutionLevel)-1) tempHeight = (int)(this.getDimension().getWidth()  / resolutionLevel) - 1;
    if (tempWidth  > (int)(this.getDimension().getHeight()  / resolutionLevel)-1) tempWidth  = (int)(this.getDimension().getHeight() / resolutionLevel) - 1;
    if (temprow < 0) temprow = 0;
    if (tempcol < 0) tempcol = 0;
    
    BufferedImage bufImg = null;
    byte[] ArrayByteBitmap=null;
    // A null list means band 0 plus the red, green and blue bands; an empty list returns null.
    if (bands == null)
    {
      bands = new Vector();
      bands.add(new Integer(0));
      bands.add(new Integer(this.getRed()));
      bands.add(new Integer(this.getGreen()));
      bands.add(new Integer(this.getBlue()));
    }

    if (bands.size() == 0) return null;
    
    // width spans top..bottom and height spans left..right, so top 0 and bottom 99 give width 100.
    // Mask bytes are indexed row × width + column, one byte per cell.
    width       =      tempHeight     - temprow + 1;
    height      =      tempWidth      - tempcol + 1;
    
    // Masks combine with AND: the first mask found becomes the result array, and each later mask
    // zeroes its cells wherever it has 0.
    for (int r=0;r<bands.size();r++)
    {
      int index=-1; 
      try
      {
        // Elements that are not Integer fail the cast and are skipped, as are bands with no bitmap
        // mask.
        index = ((Integer)bands.elementAt(r)).intValue();
      }
      catch(Exception e) {continue;}
      if (m_georaster.getMetadataObject().hasBitmapMask(index))
      {
        byte[] ArrayByteBitmap1 = m_georaster.getRasterObject().getBitmapMaskSubset(level, tempcol, temprow, tempWidth, tempHeight,index,"8BIT_U","NONE", bounds);
        if (ArrayByteBitmap1!=null)
        {
          // The first mask array is modified in place by later masks; it is the array the subset
          // call returned.
          if (ArrayByteBitmap!=null)
          {
            for (int sr=0;sr<height;sr++)
              for (int sc=0;sc<width;sc++)
                if (ArrayByteBitmap1[sr*(int)width+sc]==0) {
                    ArrayByteBitmap[sr*(int)width+sc]=0;
                  }
          }
          else
            ArrayByteBitmap = ArrayByteBitmap1;
        }
      }
    }
    
    if (ArrayByteBitmap!=null)
    {
			// Type 0 is DataBuffer.TYPE_BYTE: a one-band byte raster with scanline stride width,
			// filled from the combined mask.
			WritableRaster raster = Raster.createBandedRaster(0, (int)width, (int)height,(int)width,new int[] {0}, new int[]{0},new Point(0,0));
			raster.setDataElements(0,0,(int)width, (int)height,ArrayByteBitmap);
      
      // Colors are clamped to 0..255 before the byte cast: 300 becomes 255 and -5 becomes 0.
      if (colorForTrue>255)  colorForTrue  = 255;
      if (colorForFalse>255) colorForFalse = 255;
      if (colorForTrue<0)    colorForTrue  = 0;
      if (colorForFalse<0)   colorForFalse = 0;
      byte ArrByte[] ={(byte)colorForFalse, (byte)colorForTrue};
			// Index 0 of the two-entry gray palette takes colorForFalse and index 1 takes
			// colorForTrue, so the mask cell values choose between them.
			IndexColorModel ind = new IndexColorModel(8, 2, ArrByte, ArrByte, ArrByte);
			bufImg = new BufferedImage(ind, raster, false,null);
		}
  
    return bufImg;
  }

  /**
  * Returns the bitmap mask image of the given bands for a cell window.
  * The masks of all bands are combined: a cell is 0 if it is 0 in any mask.
  *
  * @param level         the pyramid level
  * @param left          the left cell position
  * @param top           the top cell position
  * @param right         the right cell position
  * @param bottom        the bottom cell position
  * @param bands         the bands whose bitmap masks are combined (null for 0 and the red, green and blue bands)
  * @param colorForTrue  the gray value of the cells whose mask is 1
  * @param colorForFalse the gray value of the cells whose mask is 0
  * @param compression   the compression passed to the mask subset query
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if no band has a bitmap mask
  **/
  public RenderedImage getMaskImage( int level,long left, long top,long right,long bottom, Vector bands,int colorForTrue, int colorForFalse,String compression, long bounds[])
  throws Exception
  {
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = right;
    long      tempHeight          = bottom;
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    long      width               = 0;
    long      height              = 0;


    // Clamped as in the uncompressed mask overload.
    if (tempHeight > (int)(this.getDimension().getWidth()   / resolutionLevel)-1) tempHeight = (int)(this.getDimension().getWidth()  / resolutionLevel) - 1;
    if (tempWidth  > (int)(this.getDimension().getHeight()  / resolutionLevel)-1) tempWidth  = (int)(this.getDimension().getHeight() / resolutionLevel) - 1;
    if (temprow < 0) temprow = 0;
    if (tempcol < 0) tempcol = 0;
    
    BufferedImage bufImg = null;
    byte[] ArrayByteBitmap=null;
    if (bands == null)
    {
      bands = new Vector();
      bands.add(new Integer(0));
      bands.add(new Integer(this.getRed()));
      bands.add(new Integer(this.getGreen()));
      bands.add(new Integer(this.getBlue()));
    }

    if (bands.size() == 0) return null;
    
    width       =      tempHeight     - temprow + 1;
    height      =      tempWidth      - tempcol + 1;
    
    for (int r=0;r<bands.size();r++)
    {
      int index=-1; 
      try
      {
        index = ((Integer)bands.elementAt(r)).intValue();
      }
      catch(Exception e) {continue;}
      if (m_georaster.getMetadataObject().hasBitmapMask(index))
      {
        // Same combination as the uncompressed overload; compression is passed to each mask subset
        // query, and the loop below still indexes the returned bytes one per cell.
        byte[] ArrayByteBitmap1 = m_georaster.getRasterObject().getBitmapMaskSubset(level, tempcol, temprow, tempWidth, tempHeight,index,"8BIT_U",compression, bounds);
        if (ArrayByteBitmap1!=null)
        {
          if (ArrayByteBitmap!=null)
          {
            for (int sr=0;sr<height;sr++)
              for (int sc=0;sc<width;sc++)
                if (ArrayByteBitmap1[sr*(int)width+sc]==0) {
                    ArrayByteBitmap[sr*(int)width+sc]=0;
                  }
          }
          else
            ArrayByteBitmap = ArrayByteBitmap1;
        }
      }
    }
    
    if (ArrayByteBitmap!=null)
    {
			WritableRaster raster = Raster.createBandedRaster(0, (int)width, (int)height,(int)width,new int[] {0}, new int[]{0},new Point(0,0));
			raster.setDataElements(0,0,(int)width, (int)height,ArrayByteBitmap);
      
      if (colorForTrue>255)  colorForTrue  = 255;
      if (colorForFalse>255) colorForFalse = 255;
      if (colorForTrue<0)    colorForTrue  = 0;
      if (colorForFalse<0)   colorForFalse = 0;
      byte ArrByte[] ={(byte)colorForFalse, (byte)colorForTrue};
			IndexColorModel ind = new IndexColorModel(8, 2, ArrByte, ArrByte, ArrByte);
			bufImg = new BufferedImage(ind, raster, false,null);
		}
  
    return bufImg;
  }

 /**
  * Returns the raster image of a spatial query window composited with its bitmap mask.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue the alpha of the cells whose mask is 1
  * @param colorForFalse the alpha of the cells whose mask is 0
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getRasterImageWithMask( int level,JGeometry queryWindow, Vector bands,int colorForTrue, int colorForFalse, long bounds[])
  {
   // Same window conversion as getMaskImage; unlike the cell overload, exceptions from the
   // conversion are not caught here.
   if (queryWindow == null || queryWindow.getDimensions() != 2) return null;
   // the mbr of the spatial window is only used once it is transformed into a cell coordinate window
   
   double[] mbr = this.m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(queryWindow,level).getMBR();
   long left    = (long)mbr[0];
   long top     = (long)mbr[1];
   long right   = (long)mbr[2];
   long bottom  = (long)mbr[3];
   
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null) {
    left  = left  - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
    right = right - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
   }
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null) {
    top     = top    - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
    bottom  = bottom - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
   }
   return this.getRasterImageWithMask(level, left, top, right, bottom, bands, colorForTrue, colorForFalse,bounds); 
  }

 /**
  * Returns the raster image of a spatial query window composited with its bitmap mask.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue the alpha of the cells whose mask is 1
  * @param colorForFalse the alpha of the cells whose mask is 0
  * @param compression   the type of compression
  * @param quality       the image quality
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getRasterImageWithMask( int level,JGeometry queryWindow, Vector bands,int colorForTrue, int colorForFalse,String compression, int quality, long bounds[])
  {
   // Same window conversion; compression and quality go on to the cell overload.
   if (queryWindow == null || queryWindow.getDimensions() != 2) return null;
   // the mbr of the spatial window is only used once it is transformed into a cell coordinate window
   
   double[] mbr = this.m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(queryWindow,level).getMBR();
   long left    = (long)mbr[0];
   long top     = (long)mbr[1];
   long right   = (long)mbr[2];
   long bottom  = (long)mbr[3];
   
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null) {
    left  = left  - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
    right = right - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
   }
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null) {
    top     = top    - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
    bottom  = bottom - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
   }
   return this.getRasterImageWithMask(level, left, top, right, bottom, bands, colorForTrue, colorForFalse,compression, quality,bounds); 
  }

 /**
  * Returns the raster image of a cell window composited with its bitmap mask.
  *
  * @param level         the pyramid level
  * @param left          the left cell position
  * @param top           the top cell position
  * @param right         the right cell position
  * @param bottom        the bottom cell position
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue the alpha of the cells whose mask is 1
  * @param colorForFalse the alpha of the cells whose mask is 0
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, the raster image alone if there is no mask, or null on error
  **/
  public RenderedImage getRasterImageWithMask( int level,long left, long top,long right,long bottom, Vector bands,int colorForTrue, int colorForFalse, long bounds[])
  {
	 
    // Any exception from the fetch, the mask or JAI is caught and reported as a null image; a
    // missing mask returns the plain raster image.
    RenderedImage rendImg=null;
    try
    {
      RenderedImage maskImg;
      rendImg = this.getRasterImage(level,left,top,right,bottom,bounds);
      maskImg = this.getMaskImage(level,left,top,right,bottom,bands,colorForTrue,colorForFalse,bounds);
      if (maskImg==null)
        return rendImg;

      ParameterBlock params = new ParameterBlock();

      // add the 2 images to the parameter block
      params.addSource(rendImg);
      // The same image is given as both sources. The first takes as alpha the mask's gray values,
      // colorForTrue where the mask is 1 and colorForFalse where it is 0, and the second a zero
      // alpha, so the result's alpha is that gray value. Alpha is not premultiplied and goes
      // last, after the colour bands.
      params.addSource(rendImg);
      // bandcombine with the 1×2 matrix {{t − f, f}} computes alpha = (t − f) × mask + f from the
      // mask's cell values, so with t 255 and f 0 a mask cell 1 gives 255 and 0 gives 0. These t
      // and f are the caller's values; only getMaskImage's palette copies were clamped.
      params.add(jai.create("bandcombine", new ParameterBlock().addSource(maskImg).add(new double[][] {{colorForTrue - colorForFalse, colorForFalse}}), null));
      // The all-zero matrix gives the second source an alpha of 0 everywhere.
      params.add(jai.create("bandcombine", new ParameterBlock().addSource(maskImg).add(new double[][] {{0, 0}}), null));
      // alpha values are not premultiplied
      params.add(new Boolean(false));
      params.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);

      //execute the operation.
      rendImg =  (RenderedImage) jai.create("composite", params, null);
    }
    catch(Exception e)
    {
      return null;
    }
    return rendImg;
  }

 /**
  * Returns the raster image of a cell window composited with its bitmap mask.
  *
  * @param level         the pyramid level
  * @param left          the left cell position
  * @param top           the top cell position
  * @param right         the right cell position
  * @param bottom        the bottom cell position
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue the alpha of the cells whose mask is 1
  * @param colorForFalse the alpha of the cells whose mask is 0
  * @param compression   the type of compression (the mask uses it only for DEFLATE)
  * @param quality       the image quality
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, the raster image alone if there is no mask, or null on error
  **/
  public RenderedImage getRasterImageWithMask( int level,long left, long top,long right,long bottom, Vector bands,int colorForTrue, int colorForFalse,String compression, int quality, long bounds[])
  {
	 
    RenderedImage rendImg=null;
    try
    {
      RenderedImage maskImg;
      // The raster is fetched with the requested compression, while the mask goes uncompressed
      // unless it is DEFLATE.
      rendImg = this.getRasterImage(level,left,top,right,bottom,compression,quality,bounds);
      if (!compression.equals("DEFLATE"))
        compression = "NONE";
      maskImg = this.getMaskImage(level,left,top,right,bottom,bands,colorForTrue,colorForFalse,compression,bounds);
      if (maskImg==null)
        return rendImg;
	      
      // As in the uncompressed overload, the result comes from the static JAI create, with the
      // mask's gray values as alpha of the first source and a zero alpha for the second.
      ParameterBlock params = new ParameterBlock();

      // add the 2 images to the parameter block
      params.addSource(rendImg);
      params.addSource(rendImg);
      // Same alpha computation as the uncompressed overload: (colorForTrue − colorForFalse) × mask
      // + colorForFalse for the first source, zero for the second.
      params.add(jai.create("bandcombine", new ParameterBlock().addSource(maskImg).add(new double[][] {{colorForTrue - colorForFalse, colorForFalse}}), null));
      params.add(jai.create("bandcombine", new ParameterBlock().addSource(maskImg).add(new double[][] {{0, 0}}), null));
      // alpha values are not premultiplied
      params.add(new Boolean(false));
      params.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);

      //execute the operation.
      rendImg =  (RenderedImage) jai.create("composite", params, null);
    }
    catch(Exception e)
    {
      return null;
    }
    return rendImg;
  }
  
  /**
   * Counts the elements per pixel that a display-band fetch requests and converts. getBandsString,
   * getSampleModel, getColorModel and convertArrayType all rely on this count, so they must change
   * together.
   */
  public int getTotalBandNumber()
  {
    // This local flag shadows the field of the same name, so counting bands does not change the
    // state getSampleModel reads.
    boolean setTransparent = false;
    int i=0;

    // IP output has no alpha slot: one band when red, green and blue are equal, otherwise three.
    if (m_IP_operation != IP_NONE)
    {
      if (m_red == m_green && m_red == m_blue)
        return 1; else return 3;
    }
    
    i               = 0;
    while (i<m_nodataMapping.size() && setTransparent==false) {
      setTransparent  = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    // For 32BIT_REAL, indexed images use 1 band and component images 3, or 4 with an alpha band;
    // transparent nodata adds no band at this depth.
    if (this.m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null && 
        this.m_georaster.getMetadataObject().getRasterInfo().getCellDepth().equals ("32BIT_REAL")) {
      if (this.hasColormap() || this.hasGrayscale())
        return 1;
      else
      if (this.getAlpha()>0)
        return 4;
      else
        return 3;
    }
    
    // Other depths: a single band gives 2 when an alpha band or transparent nodata applies to a
    // component image, else 1; distinct bands give 4 or 3 by the same test.
    if (m_red == m_green && m_red == m_blue)
    {
      if ((this.getAlpha()>0 || setTransparent==true) && (this.hasColormap()==false && this.hasGrayscale() == false)) return 2; else return 1;
    }
    else
    {
      if ((this.getAlpha()>0 || setTransparent==true) && (this.hasColormap()==false && this.hasGrayscale() == false)) return 4; else return 3;
    }
  }  

  /**
   * This method generates a java.awt.image.ColorModel for all bands
   * of the georaster.
   * @return ColorModel
   */
  private ColorModel getColorModel() throws GeoRasterException 
  {
    return getColorModel(getTotalBandNumber());
  }

  /**
   * This method generates a java.awt.image.ColorModel for the mask band
   * @return IndexColorModel
   */
  private ColorModel getMaskColorModel(byte c0, byte c1) throws GeoRasterException 
  {
    // Builds a two-entry 1-bit palette: index 0 shows gray c0 and index 1 gray c1.
    int cellDepth = 1;
    byte [] grays = new byte[2];
    grays[0] = c0;
    grays[1] = c1;
    return new IndexColorModel(cellDepth, grays.length, grays, grays, grays);
  }

  /**
   * This method generates a java.awt.image.ColorModel from the colormap or
   * grayscale of a single raster, or a component color model otherwise.
   * @return ColorModel
   */
  private ColorModel getColorModel(int totalband) throws GeoRasterException 
  {
    // Picks a data type from the cell depth, then builds an IndexColorModel from the colormap or
    // grayscale for fewer than three bands, a gray ComponentColorModel for other one- or two-band
    // images, and an sRGB ComponentColorModel for three or more bands.
    ComponentColorModel ccm = null;
    ColorModel cm = null;
    byte[] red_band = null, green_band = null, blue_band = null;
    IndexColorModel icm = null;
    int dataType = DataBuffer.TYPE_BYTE;

    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    
    // IP output is unsigned bytes whatever the stored depth.
    if(m_IP_operation != IP_NONE)
    {
    	cellDepth = 8;
    	celldepth = "8BIT_U";
    }

    // The data type matters only for the component models built below; index models set their own
    // bit count.
    switch (cellDepth) 
    {
      case 1: 
      case 2: 
      case 4: 
        dataType = DataBuffer.TYPE_BYTE;
        break;
        
      // 8-bit cells without a colormap use bytes, signed or not; with one, TYPE_USHORT is
      // recorded, which only a component model would read.
      case 8: 
        if (hasColormap() || hasGrayscale())
          dataType = DataBuffer.TYPE_USHORT;
        else
          dataType = celldepth.equals("8BIT_U")?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_BYTE;
        break;
        
      case 16: 
        if (hasColormap() || hasGrayscale())
          dataType = DataBuffer.TYPE_USHORT;
        else
          dataType = celldepth.equals("16BIT_U")?DataBuffer.TYPE_USHORT:DataBuffer.TYPE_SHORT;
        break;
        
      // For 32- and 64-bit cells with a colormap or grayscale, cells become entry indexes, so the
      // type follows the entry count: fewer than 256 entries give bytes, more give unsigned
      // shorts.
      case 32: 
        if (hasColormap() || hasGrayscale())
          dataType = (getEntryCount() < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("32BIT_U") || celldepth.equals("32BIT_S"))
          dataType = DataBuffer.TYPE_INT;
        else if (celldepth.equals("32BIT_REAL"))
          dataType = DataBuffer.TYPE_FLOAT;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
        
      case 64: 
        if (hasColormap() || hasGrayscale())
          dataType = (getEntryCount() < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("64BIT_REAL"))
          dataType = DataBuffer.TYPE_DOUBLE;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
        
      // Other depths, and 32- or 64-bit types other than those listed, are rejected.
      default:
        throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
    }

    // Fewer than three bands: a colormap or grayscale on the red band's sub-layer or the object
    // layer takes precedence over a gray component model.
    if (totalband < 3)
    {
      byte[] byte_array = null;
      Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
      SubLayerInfo sublayer = null;
      SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
      if (sublayers != null && sublayers.size() >= m_red )
        sublayer = (sublayers == null)?null:(SubLayerInfo)sublayers.elementAt(m_red - 1);
      if ((sublayer != null && sublayer.getColormap() != null && sublayer.getColormap().getColormapEntries().length > 0)
        || (objectLayer != null && objectLayer.getColormap() != null && objectLayer.getColormap().getColormapEntries().length > 0))
      {
      	// substituting ObjectLayer's ColorMap as the SubLayer/Band's ColorMap (if null).
      	sublayer = (sublayer != null && sublayer.getColormap() != null && sublayer.getColormap().getColormapEntries().length > 0)?sublayer:objectLayer;
      	
        // The palette has 2^depth entries for depths up to 16, e.g. 16 entries for 4-bit cells;
        // for 32- and 64-bit cells it is sized for indexes, 256 or 65536.
        switch (cellDepth) 
        {
          case 1: red_band = new byte[2]; green_band = new byte[2]; blue_band = new byte[2]; byte_array = new byte[2]; break;
          case 2: red_band = new byte[4]; green_band = new byte[4]; blue_band = new byte[4]; byte_array = new byte[4]; break;
          case 4: red_band = new byte[16]; green_band = new byte[16]; blue_band = new byte[16]; byte_array = new byte[16]; break;
          case 8: red_band = new byte[256]; green_band = new byte[256]; blue_band = new byte[256]; byte_array = new byte[256]; break;
          case 16: red_band = new byte[65536]; green_band = new byte[65536]; blue_band = new byte[65536]; byte_array = new byte[65536]; break;
          default:
            int nColorEntry = getColormap().getColormapEntries().length;
            if (nColorEntry < 256)
            {
              red_band = new byte[256]; 
              green_band = new byte[256]; 
              blue_band = new byte[256]; 
              byte_array = new byte[256]; 
            }
            else
            {            
              //UShort colormaps
              red_band = new byte[65536]; 
              green_band = new byte[65536]; 
              blue_band = new byte[65536]; 
              byte_array = new byte[65536]; 
            }
            break;
        }

        int alpha = 255;
        int cellVal = -1; //Can be int or short
        short start = 0;

        // Each entry's color also fills the cells between it and the previous entry.
        for (int i = 0; i < sublayer.getColormap().getColormapEntries().length; i++)
        {
          double cellValue = sublayer.getColormap().getColormapEntry(i).getCellValue();
          int icRed = sublayer.getColormap().getColormapEntry(i).getRed();
          int icGreen = sublayer.getColormap().getColormapEntry(i).getGreen();
          int icBlue = sublayer.getColormap().getColormapEntry(i).getBlue();
          double icAlpha = (sublayer.getColormap().getColormapEntry(i).getAlpha()!=null)?sublayer.getColormap().getColormapEntry(i).getAlpha().doubleValue():255;
          
          // The palette index is the cell value truncated to short; for 32- and 64-bit cells it is
          // the entry's position i, matching the indexes convertArrayType writes.
          cellVal = (short)cellValue;
          if(cellDepth >= 32)
          	cellVal = (short)i;
          
          // The first entry's color also fills every index below its value, so cells under the
          // lowest entry take its color.
          if (i == 0)
          {
            start = (short)cellVal;
            red_band[start] = (byte)icRed;
            green_band[start] = (byte)icGreen;
            blue_band[start] = (byte)icBlue;
            byte bAlpha = (byte)icAlpha;
            // alpha holds the signed byte, so an alpha of 255 is kept as -1, which the byte casts
            // below turn back into 0xFF.
            alpha = bAlpha;
            for (int j = 0; j < start; j++)
            {
              red_band[j] = (byte)icRed;
              green_band[j] = (byte)icGreen;
              blue_band[j] = (byte)icBlue;
              byte_array[j] = (byte)alpha;
            }
          }
          
          int cnt = start;
          // Indexes from the previous entry up to one below this entry keep the previous entry's
          // color and alpha. Entries at 10 (red) and 20 (blue) leave 11..19 red and index 20 blue.
          for (int k = cnt; k < cellVal; k++)
          {
            red_band[k] = red_band[start];
            green_band[k] = green_band[start];
            blue_band[k] = blue_band[start];
            byte_array[k] = byte_array[start];
          }
          start = (short)cellVal;
          
          byte red = (byte)icRed;
          byte green = (byte)icGreen;
          byte blue = (byte)icBlue;
          alpha = (byte)icAlpha;

          red_band[start] = red;
          green_band[start] = green;
          blue_band[start] = blue;
          byte bAlpha = (byte)alpha;
          byte_array[start] = bAlpha;

          // After the last entry, every higher index takes its color, so cells above the last
          // entry match it.
          if(i == (sublayer.getColormap().getColormapEntries().length-1))
          {
            for (int s = start + 1; s < red_band.length; s++)
            {
              red_band[s] = (byte)icRed;
              green_band[s] = (byte)icGreen;
              blue_band[s] = (byte)icBlue;
              bAlpha = (byte)alpha;
              byte_array[s] = bAlpha;
            }
          }
        }
        
        // An IndexColorModel accepts at most 16 bits, so 32- and 64-bit images use 8 or 16 by
        // entry count, as the index buffers do.
        if(cellDepth >= 32)
        	cellDepth = (getColormap().getColormapEntries().length < 256)?8:16;
        icm = new IndexColorModel(cellDepth, red_band.length, red_band, green_band, blue_band, byte_array);
        cm = icm;
      }else if((sublayer != null && sublayer.getGrayscale() != null && sublayer.getGrayscale().getGrayscale().length > 0)
              || (objectLayer != null && objectLayer.getGrayscale() != null && objectLayer.getGrayscale().getGrayscale().length > 0)){
        // substituting ObjectLayer's Grayscale as the SubLayer/Band's Grayscale (if null).
      	sublayer = (sublayer != null && sublayer.getGrayscale() != null && sublayer.getGrayscale().getGrayscale().length > 0)?sublayer:objectLayer;
      	
        byte[] gray_band = null;

        // Same sizing as the colormap palette; gray entries fill index ranges the same way but
        // carry no alpha, so the model is opaque.
        switch (cellDepth) 
        {
          case 1: gray_band = new byte[2]; break;
          case 2: gray_band = new byte[4]; break;
          case 4: gray_band = new byte[16]; break;
          case 8: gray_band = new byte[256]; break;
          case 16: gray_band = new byte[65536]; break;
          default:
            int nGrayEntry = sublayer.getGrayscale().getGrayscale().length;
            if (nGrayEntry < 256)
            {
              gray_band = new byte[256]; 
            }
            else
            {            
              //UShort colormaps
              gray_band = new byte[65536]; 
            }
            break;
        }
        
        int int_gray = -1; 
        short start = 0;

        for (int i = 0; i < sublayer.getGrayscale().getGrayscale().length; i++)
        {
          double cellValue = sublayer.getGrayscale().getGrayscale()[i].getCellValue();
          int gray = sublayer.getGrayscale().getGrayscale()[i].getGray();

          // As for the colormap, the index at 32 and 64 bits is the entry's position i.
          int_gray = (short)cellValue;
          if(cellDepth >= 32)
          	int_gray = (short)i;
          
          if (i == 0)
          {
            start = (short)int_gray;
            gray_band[start] = (byte)gray;
            for (int j = 0; j < start; j++)
            {
              gray_band[j] = (byte)gray;
            }
          }
          
          int cnt = start;
          for (int k = cnt; k < int_gray; k++)
          {
            gray_band[k] = gray_band[start];
          }
          start = (short)int_gray;  

          gray_band[start] = (byte)gray;

          if(i == (sublayer.getGrayscale().getGrayscale().length-1))
          {
            for (int s = start + 1; s < gray_band.length; s++)
            {
              gray_band[s] = (byte)gray;
            }
          }          
        }
        if(cellDepth >= 32)
          cellDepth = (sublayer.getGrayscale().getGrayscale().length < 256)?8:16;

        icm = new IndexColorModel(cellDepth, gray_band.length, gray_band, gray_band, gray_band);  
        cm = icm;
      }
      else
      {
        // No colormap or grayscale: a gray component model, with an alpha component when an alpha
        // band or transparent nodata applies; this matches getTotalBandNumber's count of 2.
        boolean isTransparent = false;
        for(int i=0; i < m_nodataMapping.size() && isTransparent == false; i++)
          isTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
        boolean alpha = (getAlpha() > 0 || isTransparent) 
          && !hasColormap() && !hasGrayscale();
        // Null bit counts let the model take the data type's full size per component.
        ccm = new ComponentColorModel(
          ColorSpace.getInstance(ColorSpace.CS_GRAY), 
          (int[])null, 
          alpha,
          false,
          Transparency.TRANSLUCENT, 
          dataType);
        cm = ccm;
      }
    } 
    else 
    {
      // Three or more bands: sRGB with each component as wide as the data type, e.g. 16 bits for
      // TYPE_USHORT, plus a fourth alpha component under the same condition as above.
      int cellDepthBit = DataBuffer.getDataTypeSize(dataType);
      int[] bands = new int[]{cellDepthBit, cellDepthBit, cellDepthBit};
      boolean isTransparent = false;
      for(int i=0; i < m_nodataMapping.size() && isTransparent == false; i++)
        isTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
      boolean alpha = (getAlpha() > 0 || isTransparent) && !hasColormap() && !hasGrayscale();
      if (alpha)
        bands = new int[]{cellDepthBit, cellDepthBit, cellDepthBit, cellDepthBit};
 
      ccm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
        bands,
        alpha,
        false,
        Transparency.TRANSLUCENT,
        dataType);
      cm = ccm;
    }
    return cm;
  }

  /**
   * This method generates a java.awt.image.SampleModel for a given RGB
   * of a georaster.
   * @param width width of an image
   * @param height height of an image
   * @return SampleModel
   */
  private SampleModel getSampleModel(long width, long height) throws GeoRasterException
  {
    return getSampleModel(width, height, getTotalBandNumber(), false);
  }
  
  /**
   * This method generates a java.awt.image.SampleModel for the mask band
   * @param width width of an image
   * @param height height of an image
   * @return SampleModel
   */
  private SampleModel getMaskSampleModel(long width, long height) throws GeoRasterException
  {
    // One bit per cell with rows padded to whole bytes: width 10 gives a scanline of 2 bytes.
    int dataType=DataBuffer.TYPE_BYTE;
    return new MultiPixelPackedSampleModel(dataType, (int)width, (int)height, 1, (int)(width+7)/8, 0);
  }

  /**
   * This method generates a java.awt.image.SampleModel for a given RGB
   * of a georaster.
   * @param width width of an image
   * @param height height of an image
   * @param totalband total sub layer in a georaster
   * @param transparent any value in the raster mapped to transparent
   * @return SampleModel
   */
  private SampleModel getSampleModel(long width, long height, int totalband, boolean transparent) throws GeoRasterException
  {
    // Builds a layout that must match the array convertArrayType or convertArrayTypeIP produced:
    // packed bits for indexed sub-byte cells, otherwise one element per cell per band arranged by
    // interleaving.
    int dataType = DataBuffer.TYPE_BYTE;
    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    // Repeats the fetch's choice of BIP; setTransparent holds the value the latest fetch computed.
    if (setTransparent || m_IP_operation != IP_NONE)
      interleaving = "BIP";
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    // numBands is the raster's own band count, not totalband; it only decides whether a call with
    // transparent set, on a one-band raster, keeps packed cells.
    int numBands = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2)!=null?m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2).intValue():1;
    
    if(m_IP_operation != IP_NONE)
    {
      cellDepth = 8;
      celldepth = "8BIT_U";
    }
    
    switch (cellDepth) 
    {
      case 1: 
      case 2: 
      case 4: 
        dataType = DataBuffer.TYPE_BYTE; break;
      case 8: 
        dataType = celldepth.equals("8BIT_U")?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_BYTE;
        break;
      case 16: 
        // 16-bit types are chosen by signedness alone, also for indexed images.
        dataType = celldepth.equals("16BIT_U")?DataBuffer.TYPE_USHORT:DataBuffer.TYPE_SHORT; 
        break;
      case 32: 
        if (hasColormap() || hasGrayscale())
          dataType = (getEntryCount() < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("32BIT_U") || celldepth.equals("32BIT_S"))
          dataType = DataBuffer.TYPE_INT;
        else if (celldepth.equals("32BIT_REAL"))
          dataType = DataBuffer.TYPE_FLOAT;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
      case 64: 
        if (hasColormap() || hasGrayscale())
          dataType = (getEntryCount() < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("64BIT_REAL"))
          dataType = DataBuffer.TYPE_DOUBLE;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
      default:
        throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
    }

    // Sub-byte cell depths are packed unless a component model is needed;
    // otherwise they fall through to the component sample models.
    switch (cellDepth) 
    {
      // Without a reason to pack, cases 1, 2 and 4 fall through to the component models below,
      // where each cell occupies one byte. Packed rows use (width × bits + 7) / 8 bytes: width 10
      // at 2 bits gives 3.
      case 1: 
        if (hasColormap() || hasGrayscale() || (transparent && numBands==1))
          return new MultiPixelPackedSampleModel(dataType, (int)width, (int)height, 1, (int)(width+7)/8, 0);
      case 2: 
        if (hasColormap() || hasGrayscale() || (transparent && numBands==1))
          return new MultiPixelPackedSampleModel(dataType, (int)width, (int)height, 2, (int)(width*2+7)/8, 0);
      case 4: 
        if (hasColormap() || hasGrayscale() || (transparent && numBands==1))
          return new MultiPixelPackedSampleModel(dataType, (int)width, (int)height, 4, (int)(width*4+7)/8, 0);
      case 8: 
      case 16: 
      case 32: 
      case 64: 
        {
          int lineStride = 0;
          int pixStride = 0;
          // One band offset per requested band; the element of the data type is the unit of every
          // stride below.
          int inputBands = totalband;

          int[] bandOffsets = new int[inputBands];
          int[] bandSzOffsets = new int[inputBands];
          
          for(int i=0; i<bandSzOffsets.length; i++)
          {
            bandSzOffsets[i] = 0;
          }

          int defaultPixelSize = 8;
          if(cellDepth < defaultPixelSize)
            defaultPixelSize = 8;

          // BSQ: whole planes one after another, so band i starts at width × height × i; a 4 × 3
          // image with three bands has offsets 0, 12 and 24.
          if (interleaving.equals("BSQ"))
          {            
            SampleModel sm = null;
            for(int i=0; i<bandOffsets.length; i++)
            {
              bandOffsets[i] = (int)(width*height) * i ;
            }
            
            pixStride = 1;
            lineStride = (int)width;
            
            sm = new ComponentSampleModelJAI(dataType, (int)width, (int)height, pixStride, lineStride, bandOffsets);
            return sm;
          }
          else if (interleaving.equals("BIL"))
          {
            // BIL: each row holds one line per band, so band i starts at width × i within a
            // scanline of width × bands; width 4 with three bands gives offsets 0, 4, 8 and a
            // scanline of 12.
            int numofbands = totalband;
            for(int i=0; i<bandOffsets.length; i++)
            {
              bandOffsets[i] = (int)width * i ;
            }
            return new ComponentSampleModelJAI(dataType, (int)width, (int)height, 1, (int)(width * numofbands), bandOffsets);
          }
          else if (interleaving.equals("BIP"))
          {
            // BIP: the bands of a pixel are adjacent, with offsets 0..bands − 1, pixel stride
            // bands and scanline bands × width.
            for(int i=0; i<bandOffsets.length; i++)
            {
              bandOffsets[i] = i;
            }
            return new PixelInterleavedSampleModel(dataType, (int)width, (int)height, inputBands, (int)(inputBands*width), bandOffsets);
          }
          else
            throw new GeoRasterException("-13467; The interleaving \"" + interleaving + "\" is not supported for this operation.");
        }
      default:
        throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
    }

  }

  /**
   * This method converts the raw data into a DataBuffer matching the
   * cell depth of the georaster.
   * @param data data array
   * @param width width
   * @param height height
   * @return DataBuffer
   */
  private DataBuffer buildDataBuffer(byte[] data, long width, long height, boolean bTransparent) throws GeoRasterException,IOException 
  {
    // Wraps the converted array in the DataBuffer type matching its element type, which
    // convertArrayType chose by the same cell-depth and colormap tests; the casts depend on that
    // agreement.
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    Object outArray = convertArrayType(data,(int)width, (int) height, bTransparent);
    switch(cellDepth)
    {
      case 1:  
      case 2:  
      case 4:
      case 8: 
        return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
      // 16-bit cells that are neither 16BIT_U nor 16BIT_S continue into the 32-bit tests.
      case 16: 
        if (celldepth.equals("16BIT_U"))
          return new DataBufferUShort((short[])outArray, ((short[])outArray).length);
        else if (celldepth.equals("16BIT_S"))
          return new DataBufferShort((short[])outArray, ((short[])outArray).length);
        // falls through
      case 32:
        // Indexed 32-bit cells hold colormap indexes: unsigned shorts above 255 entries, bytes
        // otherwise. 32BIT_U and 32BIT_S both use int buffers.
        if (hasColormap() || hasGrayscale())
        {
          if (getEntryCount() > 255)
            return new DataBufferUShort((short[])outArray, ((short[])outArray).length);
          return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
        }
        else if (celldepth.equals("32BIT_U"))
          return new DataBufferInt((int[])outArray, ((int[])outArray).length);
        else if (celldepth.equals("32BIT_S"))
          return new DataBufferInt((int[])outArray, ((int[])outArray).length);
        else if (celldepth.equals("32BIT_REAL"))
          return new DataBufferFloat((float[])outArray, ((float[])outArray).length);
        // Unrecognised 32-bit types leave the switch and end in the exception below.
        break;

      // 64-bit cells stay doubles unless indexed, in which case they follow the same byte or short
      // rule.
      case 64: 
        if (!hasColormap() && !hasGrayscale())
          return new DataBufferDouble((double[])outArray, ((double[])outArray).length);
        if (getEntryCount() > 255)
          return new DataBufferUShort((short[])outArray, ((short[])outArray).length);
        return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
    }
    throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
  }

  /**
   * This method converts the raw data with convertArrayTypeIP into a
   * byte DataBuffer.
   * @param data data array
   * @param width width of the size
   * @param height height of the size
   * @return DataBuffer
   */
  private DataBuffer buildDataBufferIP(byte[] data, long width, long height, boolean bTransparent) throws GeoRasterException,IOException 
  {
    // IP output is one byte per cell; the width and height arguments travel on to
    // convertArrayTypeIP.
    Object outArray = convertArrayTypeIP(data,(int)width, (int) height, bTransparent);
    return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
  }
  
  /**
   * This method repacks the bit-packed mask data so that every row starts
   * on a byte boundary.
   * @param data data array
   * @param width width of the size
   * @param height height of the size
   * @return DataBuffer
   */
  private DataBuffer buildMaskDataBuffer(byte[] data, int width, int height) throws GeoRasterException,IOException 
  {
    // Bits arrive as one continuous stream across rows; output row r starts at byte r × ((width +
    // 7) / 8). Width 10 gives 2 bytes per row with 6 padding bits.
    int iNumBytesPerRow = (width+7)/8;
    int remainder = width%8;
    byte remainderBits = 0;
    
    if(remainder != 0)
    {
      remainderBits = (byte) (8 - remainder);
    }
    
    byte[] outArray = new byte[iNumBytesPerRow*height];
    for(int i=0; i<outArray.length; i++)
    {
      // Output byte i lies at padded-bit position i × 8: row = that / (width + pad), column = the
      // remainder. Its source bit is row × width + column, so for width 10 byte 2 reads source bit
      // 10: byte 1 shifted left 2, with the top 2 bits of byte 2 below it.
      int rowCount = i*8/(width+remainderBits);
      int colCount = i*8%(width+remainderBits);
      int inBytePosition = (rowCount*width+colCount)/8;
      int inBitPosition = (rowCount*width+colCount)%8;
      byte byte1 = (byte)(data[inBytePosition]<<inBitPosition);
      // The next byte is made unsigned before shifting; at bit offset 0 the shift by 8 leaves
      // nothing. Bits past a row's end in its last byte come from the next row and fall in the
      // padding.
      byte byte2 = (byte)((inBytePosition+1<data.length)?((data[inBytePosition+1] & 0xFF)>>>(8-inBitPosition)):0);
      outArray[i] = (byte) (byte1|byte2);
    }      
    
    return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
  }
    
    /**
     * Turns the fetched big-endian bytes into the array type buildDataBuffer wraps, applying
     * nodata mappings. on_demand is true for explicit band lists; on a one-band raster it makes
     * sub-byte data be repacked. Byte and wider cells are walked pixel by pixel in BIP order,
     * number_of_total_bands elements per pixel, with an added alpha band in the last element.
     */
    private Object convertArrayType(byte[] data, int block_width, int block_height, boolean on_demand)
    throws IOException, GeoRasterException
    {
        // default number of bands per pixel, could be overwritten
        int number_of_bands = 1;
        Object converted_array = null;
        int cell_depth_bits = 
            m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cell_depth = m_georaster.getMetadataObject().
            getRasterInfo().getCellDepth();
        // Band count of the raster itself; it defaults to 1 and only steers the sub-byte early
        // returns.
        if (m_georaster.getMetadataObject().getRasterInfo().
            getDimensionSize(2) != null)
        {
            number_of_bands = m_georaster.getMetadataObject().getRasterInfo().
                getDimensionSize(2).intValue();
        }
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(baos);

        // if nodata mapping set to transparent(alpha value is 0)
        boolean isTransparent = false;
        // if nodata mapping has new cell value (not NaN)
        boolean hasNewValue = false;
        // The scan stops after the first transparent mapping, so hasNewValue reflects only
        // mappings up to and including it.
        for (int i=0; i<m_nodataMapping.size() && !isTransparent; i++)
        {
            isTransparent = 
                ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
            if (((NodataMapping)m_nodataMapping.elementAt(i)).m_new_value != null)
            {
                hasNewValue= true;
            }
        }
        // if transparent color and not colormap and not grayscale
        boolean bSetAlpha = isTransparent && !hasColormap() 
            && !hasGrayscale();

        int number_of_total_bands = 1;
        // Pixel stride for the BIP loops below; it includes the alpha slot when there is one.
        number_of_total_bands= getTotalBandNumber();

        switch(cell_depth_bits)
        {
        // 1 bit type
        case 1:
            // 1-bit cells are returned untouched unless the image is indexed or this is a
            // band-list request on a one-band raster; then rows are realigned to whole bytes as in
            // buildMaskDataBuffer.
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }
                
            int row_bytes = (block_width + 7) / 8;
            int row_bits = block_width % 8;
            int row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            // Rows whose width is a multiple of 8 already end on byte boundaries, so the data is
            // returned as is.
            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            byte[] dataInterleaved = new byte[row_bytes * block_height];
            // index of the source byte holding the first bit of the target byte
            int src_index;
            boolean isOne2Zero = false;
            boolean isZero2One = false;
            // For 1-bit cells only two mappings matter: one that sends 1 to 0 and one that sends 0
            // to 1. Range mappings match as start <= v < end, so the range 0..1 covers 0 but not
            // 1.
            for (int j=0; j<m_nodataMapping.size(); j++)
            {
                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                if (mapping.m_new_value == null)
                    continue;
                if (mapping.m_new_value.doubleValue() == 0)
                {
                    if (mapping.m_isRange)
                    {
                        if ((double)mapping.m_nodata_start <= 1 &&
                            1 < (double)mapping.m_nodata_end)
                            isOne2Zero = true;
                    }
                    else
                    {
                        if (1 == (double)mapping.m_nodata_start)
                            isOne2Zero = true;
                    }
                }
                if (mapping.m_new_value.doubleValue() == 1)
                {
                    if (mapping.m_isRange)
                    {
                        if ((double)mapping.m_nodata_start <= 0 &&
                            0 < (double)mapping.m_nodata_end)
                            isZero2One = true;
                    }
                    else
                    {
                        if (0 == (double)mapping.m_nodata_start)
                            isZero2One = true;
                    }
                }
            }
            for (int i=0; i<dataInterleaved.length;i++)
            {
                // Same row realignment as buildMaskDataBuffer: output byte i at padded-bit
                // position i × 8, source bit row × width + column.
                src_index = ((i * 8/(block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+row_bits_padded)))/8;
                dataInterleaved[i] = (byte) ((data[src_index] << ((i * 8/(block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+row_bits_padded)))%8));
                if(src_index+1 < data.length)
                {
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+row_bits_padded))) % 8)) &
                    (0xFF >>> (8 - (((i * 8/(block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+row_bits_padded))) % 8))));
                }
                if (hasNewValue && (isZero2One || isOne2Zero))
                {
                    // Whole-byte operations suffice for one-bit cells: with both mappings every
                    // bit flips, 0 to 1 alone sets every bit, 1 to 0 alone clears every bit.
                    // Padding bits change too, but they lie outside the image.
                    if (isZero2One && isOne2Zero)
                    {                        
                        // opposite, flip every bit
                        dataInterleaved[i] ^= 0xFFFFFFFF; 
                    }                        
                    else if (isZero2One)
                    {
                        // every bit will be turned to one
                        dataInterleaved[i] |= 0xFFFFFFFF;
                    }
                    else if (isOne2Zero)
                    {
                        dataInterleaved[i] &= 0x00000000;
                    }
                }                    
            }
            return dataInterleaved;
        // 2 bit type
        case 2: 
            // Same early return as for 1-bit cells.
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }            
            row_bytes = (block_width * 2 + 7) / 8;
            row_bits = block_width * 2 % 8;
            row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            
            dataInterleaved = new byte[row_bytes * block_height];
            for (int i=0; i<dataInterleaved.length;i++)
            {
                // Two bits per cell: the padded row holds 2 × width + pad bits, the column is the
                // bit offset halved, and the source bit is (row × width + column) × 2. Width 3
                // gives 6 bits plus 2 padding, so output byte 1 starts at source bit 6.
                src_index = (((i * 8/(block_width+block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2)/8;
                dataInterleaved[i] = (byte) ((data[src_index] << ((((i * 8/(block_width+block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2)%8)));
                if(src_index+1 < data.length)
                {
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width+block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2) % 8) &
                    (0xFF >>> (8 - (((i * 8/(block_width+block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2) % 8)));
                }
                if (hasNewValue)
                {
                    // With new values, the byte is split into four 2-bit cells, highest bits
                    // first; each mapping is applied in turn and the low 2 bits of each result are
                    // packed back, so a new value of 5 is stored as 1. Transparency is not applied
                    // to packed cells.
                    byte p1, p2, p3, p4;
                    p1 = (byte)((dataInterleaved[i] >>> 6) & 0x03);
                    p2 = (byte)((dataInterleaved[i] & 0x30) >>> 4);
                    p3 = (byte)((dataInterleaved[i] & 0x0C) >>> 2);
                    p4 = (byte)(dataInterleaved[i] & 0x03);
                    
                    for (int j=0; j<m_nodataMapping.size(); j++)
                    {
                        NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                        if (mapping.m_new_value != null)
                        {
                            if (mapping.m_isRange)
                            {
                                if (p1 >= mapping.m_nodata_start && 
                                    p1 < mapping.m_nodata_end)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 >= mapping.m_nodata_start && 
                                    p2 < mapping.m_nodata_end)
                                    p2 = mapping.m_new_value.byteValue();
                                if (p3 >= mapping.m_nodata_start && 
                                    p3 < mapping.m_nodata_end)
                                    p3 = mapping.m_new_value.byteValue();
                                if (p4 >= mapping.m_nodata_start && 
                                    p4 < mapping.m_nodata_end)
                                    p4 = mapping.m_new_value.byteValue();
                            }
                            else
                            {
                                if (p1 == mapping.m_nodata_start)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 == mapping.m_nodata_start)
                                    p2 = mapping.m_new_value.byteValue();
                                if (p3 == mapping.m_nodata_start)
                                    p3 = mapping.m_new_value.byteValue();
                                if (p4 == mapping.m_nodata_start)
                                    p4 = mapping.m_new_value.byteValue();
                            }
                        }
                    }
                    dataInterleaved[i] = (byte)((p1 & 0x03) << 6 | (p2 & 0x03) << 4 |
                        (p3 & 0x03) << 2 | (p4 & 0x03));                    
                }
            }
            return dataInterleaved;
            
        // 4 bit type
        case 4: 
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }
            // Four bits per cell: the padded row holds 4 × width + pad bits, so width 3 gives 12
            // bits plus 4 padding, 2 bytes per row.
            row_bytes = (block_width * 4 + 7) / 8;
            row_bits = block_width * 4 % 8;
            row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            
            dataInterleaved = new byte[row_bytes * block_height];
            for (int i=0; i<dataInterleaved.length;i++)
            {
                src_index = (((i * 8/(block_width*4+row_bits_padded)) *
                    block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4)/8;
                dataInterleaved[i] = (byte) ((data[src_index] << ((((i * 8/(block_width*4+row_bits_padded)) *
                    block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4)%8)));
                if(src_index+1 < data.length)
                {
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width*4+row_bits_padded)) *
                        block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4) % 8) &
                    (0xFF >>> (8 - (((i * 8/(block_width*4+row_bits_padded)) *
                        block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4) % 8)));
                }
                if (hasNewValue)
                {
                    // Two 4-bit cells per byte, high nibble first; mapped values keep their low 4
                    // bits, so 17 is stored as 1.
                    byte p1, p2;
                    p1 = (byte)((dataInterleaved[i] >>> 4) & 0x0F);
                    p2 = (byte)(dataInterleaved[i] & 0x0F);
                    for (int j=0; j<m_nodataMapping.size(); j++)
                    {
                        NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                        if (mapping.m_new_value != null)
                        {
                            if (mapping.m_isRange)
                            {
                                if (p1 >= mapping.m_nodata_start && 
                                    p1 < mapping.m_nodata_end)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 >= mapping.m_nodata_start && 
                                    p2 < mapping.m_nodata_end)
                                    p2 = mapping.m_new_value.byteValue();
                            }
                            else
                            {
                                if (p1 == mapping.m_nodata_start)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 == mapping.m_nodata_start)
                                    p2 = mapping.m_new_value.byteValue();
                            }
                        }
                    }
                    dataInterleaved[i] = (byte)((p1 & 0x0F) << 4 | (p2 & 0x0F));                    
                }
            }
            return dataInterleaved;
        // 8 bit type (signed or unsigned)
        case 8: 
            // Bytes need work only for an alpha slot or new values; otherwise the fetched array is
            // returned.
            if (!bSetAlpha && !hasNewValue)
            {
                dis.close();
                baos.close();            
                return data;
            }
            converted_array = new byte[data.length];
            for(int i=0;i<((byte[])converted_array).length;i++)
            {                
                ((byte[])converted_array)[i] = dis.readByte();
                // Work happens at each pixel's last element, once all its bands are read. With
                // four elements per pixel, i = 7 is the alpha slot of the second pixel, and k = 3,
                // 2, 1 reach its color bands at 4, 5 and 6.
                if(((i+1) % number_of_total_bands) == 0)
                {
                    // last band and has alpha or nodata mapping to new values
                    // set alpha to opaque, then apply nodata mapping to cell and alpha values
                    if (bSetAlpha)
                    {
                        ((byte[])converted_array)[i] = (byte)255;
                        // The alpha slot has just been set to 255, replacing what the fetched band
                        // held; a mapping matched by any color band of the pixel sets it to 0 when
                        // transparent, and the matching band takes the new value.
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1; 
                                k>0; k--)
                            {
                                int temp = ((byte[])converted_array)[i-k];
                                // 8BIT_U bytes are made unsigned before comparing: -1 becomes 255.
                                if (cell_depth.equals("8BIT_U"))
                                {
                                    // signed java byte to unsigned value
                                    temp = (temp + 256) % 256;
                                }
                                // set cell value
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((byte[])converted_array)[i] = 0;                                        
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((byte[])converted_array)[i] = 0;
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();                                    
                                }
                            }
                        }
                    }                    
                    // nodata mapping to new value but no alpha update
                    else
                    {
                        // Without an alpha slot, k runs down to 0 so the last element, a color
                        // band here, is mapped too.
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1; 
                                k>=0; k--)
                            {
                                int temp = ((byte[])converted_array)[i-k];
                                if (cell_depth.equals("8BIT_U"))
                                {
                                    // signed java byte to unsigned value
                                    temp = (temp + 256) % 256;
                                }
                                // set cell value
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }
                            }
                        }
                    }                    
                }
            }
            dis.close();
            baos.close();            
            return converted_array;
        // 16 bit type (signed or unsigned)
        case 16: 
            // Signed 16-bit cells are read as big-endian shorts, two bytes each.
            if (cell_depth.equals("16BIT_S"))
            {
                converted_array = new short[data.length/2];
                for (int i=0; i<((short[])converted_array).length; i++)
                {
                    ((short[])converted_array)[i] = dis.readShort();
                    // Same per-pixel handling as the byte case, at each pixel's last element.
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // set alpha to opaque, then apply nodata mapping to cell and alpha values
                        if (bSetAlpha)
                        {
                            ((short[])converted_array)[i] = (byte)255;
                            // The alpha slot was set to (byte)255, i.e. the short -1 (0xFFFF),
                            // which reads as 65535 through an unsigned view; matching transparent
                            // mappings set it to 0.
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    short temp = ((short[])converted_array)[i-k];
                                    // set cell value
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();                                        
                                    }
                                }
                            }
                        }
                        // nodata mapping to new value but no alpha band
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    short temp = ((short[])converted_array)[i-k];
                                    // set cell value
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                        ((short[])converted_array)[i-k] = 
                                            mapping.m_new_value.shortValue();                                        
                                    }
                                }
                            }                            
                        }
                    }
                }
                dis.close();
                baos.close();            
                return converted_array;
            }
            else
            {
                // Unsigned 16-bit cells are stored in a short array, so 65535 is held as -1.
                converted_array = new short[data.length/2];
                for (int i=0; i<((short[])converted_array).length; i++)                
                {
                    ((short[])converted_array)[i] = (short)dis.readUnsignedShort();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)                        
                    {
                        // last band and has alpha or nodata mapping to new values
                        // set alpha to opaque, then apply nodata mapping to cell and alpha values
                        if (bSetAlpha)
                        {
                            ((short[])converted_array)[i] = (byte)255;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1; 
                                    k>0; k--)
                                {
                                    // Comparisons restore the unsigned value: (-1 + 65536) % 65536
                                    // = 65535.
                                    int temp = ((short[])converted_array)[i-k];
                                    // signed java short to unsigned value
                                    temp = (temp + 65536) % 65536;
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only 
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    int temp = ((short[])converted_array)[i-k];
                                    // signed java short to unsigned value
                                    temp = (temp + 65536) % 65536;
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }
                                }
                            }                                                                        
                        }
                    }
                }
                dis.close();
                baos.close();            
                return converted_array;
            }
            
        // 32 bit type (signed, unsigned, real)
        case 32: 
            // convert to colormap indexes if has colormap or grayscale
            if ((this.hasColormap() || this.hasGrayscale()) &&
                (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U") ||
                cell_depth.equals("32BIT_REAL")))
            {
                // Indexed 32-bit cells are replaced by colormap or grayscale entry indexes found
                // with getColormapIndex; no nodata mapping is applied on this path.
                converted_array = null;
                byte[] byteArray = null;                
                short[] shortArray = null;
                double[] pixels = null;
                // Four bytes per cell, so the index array has one element per cell.
                int selected_bytes = data.length/4;
                if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))
                {  
                    if ((this.hasColormap() && 
                        this.getColormap().getColormapEntries().length > 255) ||
                        (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                    {
                        converted_array = new short[selected_bytes];
                        shortArray = (short[])converted_array;
                    }
                    else
                    {
                        converted_array = new byte[selected_bytes];
                        byteArray = (byte[])converted_array;                        
                    }                    
                }
                else if (cell_depth.equals("32BIT_REAL"))
                {
                    if ((this.hasColormap() &&
                        this.getColormap().getColormapEntries().length > 255) ||
                        (this.hasGrayscale() &&
                        this.getGreyscale().getGrayscale().length > 255))
                    {
                        converted_array = new short[selected_bytes];
                        shortArray = (short[])converted_array;
                    }
                    else
                    {
                        converted_array = new byte[selected_bytes];
                        byteArray = (byte[])converted_array;
                    }
                }
                // get the matching cell values
                pixels = null;
                // Entry cell values in stored order, searched by getColormapIndex; values 0.5, 1.5
                // and 2.5 turn a cell of 1.2 into index 1.
                if (this.hasColormap())
                {
                    GeorColormapEntry[] entries = this.getColormap().getColormapEntries();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                else
                {
                    GeorGrayscaleEntry[] entries = this.getGreyscale().getGrayscale();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                // short type
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                    this.getGreyscale().getGrayscale().length > 255))
                {                    
                    // find out the index
                    if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
                    {
                        for(int i=0;i<selected_bytes;i++)
                        {                
                            shortArray[i] = (short)getColormapIndex(pixels, dis.readInt());
                        }
                    }
                    else
                    {
                        for (int i=0; i<selected_bytes; i++)
                        {
                            shortArray[i] = (short)getColormapIndex(pixels, dis.readFloat());
                        }
                    }
                }
                // byte type
                else
                {
                    // find out the index
                    if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
                    {
                        for(int i=0;i<selected_bytes;i++)
                        {                
                            byteArray[i] = (byte)getColormapIndex(pixels, dis.readInt());
                        }
                    }
                    else
                    {
                        for (int i=0; i<selected_bytes; i++)
                        {
                            byteArray[i] = (byte)getColormapIndex(pixels, dis.readFloat());
                        }
                    }
                }
                dis.close();
                baos.close();
                return converted_array;
            }
            // no colormap or grayscale
            // need further process for nodata mapping                
            else if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
            {
                // Non-indexed 32-bit integers: same per-pixel mapping as smaller depths, with
                // opaque alpha written as 1.
                converted_array = new int[data.length/4];
                for(int i=0;i<((int[])converted_array).length;i++)                
                {                    
                    ((int[])converted_array)[i] = dis.readInt();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                        if (bSetAlpha)
                        {
                            ((int[])converted_array)[i] = 1;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    int temp = ((int[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((int[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((int[])converted_array)[i] = 0;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only                        
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    int temp = ((int[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();                                        
                                    }
                                }
                            }                                                                        
                        }
                    }                    
                }
                dis.close();
                baos.close();
                return converted_array;
            }    
            // 32 bit real
            else if (cell_depth.equals("32BIT_REAL"))
            {
                // 32BIT_REAL: floats, with opaque alpha 1.0f and comparisons done in double.
                converted_array = new float[data.length/4];
                for(int i=0;i<((float[])converted_array).length;i++)                
                {                    
                    ((float[])converted_array)[i] = dis.readFloat();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                        if (bSetAlpha)
                        {
                            ((float[])converted_array)[i] = 1.0f;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    float temp = ((float[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((float[])converted_array)[i] = 0f;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((float[])converted_array)[i] = 0f;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only                        
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    float temp = ((float[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();                                        
                                    }
                                }
                            }                                                                        
                        }
                    }                    
                }
                dis.close();
                baos.close();     
                
                return converted_array;                
            }            
            // other 32 bit cell depths are processed as 64 bit
        // 64 bit (double)
        case 64: 
            // 64-bit cells with a colormap or grayscale become entry indexes exactly as in the
            // 32-bit case.
            if (this.hasColormap() || this.hasGrayscale())
            {
                converted_array = null;
                byte[] byteArray = null;                
                short[] shortArray = null;
                double[] pixels = null;
                int selected_bytes = data.length/8;
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                {
                    converted_array = new short[selected_bytes];
                    shortArray = (short[])converted_array;
                }
                else
                {
                    converted_array = new byte[selected_bytes];
                    byteArray = (byte[])converted_array;                        
                }                    
                
                // get the matching cell values
                pixels = null;
                if (this.hasColormap())
                {
                    GeorColormapEntry[] entries = this.getColormap().getColormapEntries();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                else
                {
                    GeorGrayscaleEntry[] entries = this.getGreyscale().getGrayscale();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                // short type
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                {                    
                    // find out the index            
                    for (int i=0; i<selected_bytes; i++)
                    {
                        shortArray[i] = (short)getColormapIndex(pixels, dis.readDouble());
                    }
                }
                // byte type
                else
                {
                    // find out the index
                    for (int i=0; i<selected_bytes; i++)
                    {
                        byteArray[i] = (byte)getColormapIndex(pixels, dis.readDouble());
                    }
                }
                dis.close();
                baos.close();     
            
                return converted_array;                
            }    
            // no colormap
            converted_array = new double[data.length/8];
            // Non-indexed doubles: eight bytes per cell, opaque alpha 1.0. New values pass through
            // floatValue, so 0.1 is stored as 0.10000000149011612.
            for(int i=0;i<((double[])converted_array).length;i++)                
            {                    
                ((double[])converted_array)[i] = dis.readDouble();
               
                if ((bSetAlpha || hasNewValue) && 
                    ((i+1) % number_of_total_bands) == 0)
                {
                    // last band and has alpha or nodata mapping to new values
                    // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                    if (bSetAlpha)
                    {
                        ((double[])converted_array)[i] = 1.0;
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1;
                                k>0; k--)
                            {
                                double temp = ((double[])converted_array)[i-k];
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((double[])converted_array)[i] = 0;                                        
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();

                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((double[])converted_array)[i] = 0f;
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();
                                }
                            }
                        }                                                    
                    }
                    // nodata mapping only                        
                    else
                    {
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1;
                                k>=0; k--)
                            {
                                double temp = ((double[])converted_array)[i-k];
                                if (mapping.m_isRange &&
                                    (double)mapping.m_nodata_start <= temp &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();

                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();                                        
                                }
                            }
                        }                                                                        
                    }
                }
            }                
            dis.close();
            baos.close();     
            return converted_array;                

        default: 
            dis.close();
            baos.close();        
            throw new GeoRasterException("-13467; The celldepth \"" + cell_depth
                + "\" is not supported for this operation.");
        }
    }

  // Image processing routine for stretching, standard deviation and lookup.
  // Input data[] array is not modified in place; a new byte array is returned.
  private Object convertArrayTypeIP(byte data[], int cb_min, int cb_max, 
                                    boolean hasColormap) 
    throws IOException, GeoRasterException {
    // Maps each cell to one byte using the current IP operation and the statistics copied by
    // setGlobalIPOperation. Cells are read big-endian in their native type, unsigned for 8-bit and
    // 16BIT_U and signed for 16BIT_S and 32-bit integers; output has one byte per cell in the same
    // BIP order, which the fetches request whenever IP is active. Nodata mappings are not applied
    // on this path.
    byte converted_data[];
    DataInputStream inStream;
    ByteArrayInputStream byteStream;
    int cellDepth;
    String cellDepthStr;
    String interleavingStr;
    int bandMax;
    
    // Some of these metadata values are read but not used here.
    cellDepth = m_georaster.getMetadataObject().getRasterInfo().
                  getCellDepthBits();
    cellDepthStr = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    interleavingStr = m_georaster.getMetadataObject().getRasterInfo().
                        getInterleaving();
    if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2) != null) {
      bandMax = m_georaster.getMetadataObject().getRasterInfo().
                  getDimensionSize(2).intValue()-1;
    } else {
      bandMax = 0;
    }   
    
    byteStream = new ByteArrayInputStream(data);
    inStream   = new DataInputStream(byteStream);
    boolean is_trans = false;
    boolean isRealNodata = false;
    for (int n=0; n<m_nodataMapping.size() && is_trans==false; n++) {
      is_trans = ((NodataMapping)m_nodataMapping.elementAt(n)).m_isTransparent;
      
      if (((NodataMapping)m_nodataMapping.elementAt(n)).m_new_value!=null)
        isRealNodata = true;
      
    }
    
    // Set when NODATA is transparent and the image has
    // neither a colormap nor a grayscale
    boolean doingSignMap_Gray = (is_trans &&
                                 !hasColormap() &&
                                 !hasGrayscale());
    
    // True for a single selected band: every cell then uses the red statistics. Otherwise cells
    // are taken as red, green, blue triples with their own statistics, matching
    // getTotalBandNumber's 3 under IP.
    boolean monoOrMultiBanded = (getTotalBandNumber() == 1);

    switch(cellDepth) {
    case 1:
    case 2:
    case 4:
    case 8:
      // Sub-byte data arrives widened to 8BIT_U by the fetch, so 1-, 2- and 4-bit cells are read
      // here as bytes too.
      converted_data = new byte[data.length];
      // Linear stretch: 255 / (max − min) × (value − min), clamped to 0..255. With min 10 and max
      // 60, value 35 gives 127.5, stored as 127. When max equals min the factor is infinite: cells
      // above min give 255, below give 0, and min itself gives NaN, stored as 0.
      if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
      { 
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  double temp;
                  int value;
                  value= inStream.readUnsignedByte();
                  temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                  
                  if(temp>255) temp=255;
                  if(temp<0) temp=0;
                  converted_data[i]=(byte) temp;
              }
          }
          else {                                      // multiBanded
              double temp_red, temp_green, temp_blue;
              // Triples are read red, green, blue; data.length / 3 pixels, one byte per cell.
              for (int i=0; i<data.length/3; i++)
              {
                  int value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readUnsignedByte();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  if (temp_red>255) temp_red=255;
                  if (temp_red<0) temp_red=0;
                  converted_data[i*3]=(byte) temp_red;
                  //Green
                  value_g= inStream.readUnsignedByte();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  if (temp_green>255) temp_green=255;
                  if (temp_green<0) temp_green=0;
                  converted_data[i*3+1]=(byte) temp_green;
                  //Blue
                  value_b= inStream.readUnsignedByte();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  if (temp_blue>255) temp_blue=255;
                  if (temp_blue<0) temp_blue=0;
                  converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
      {
          // Piecewise curve on the stretched value t: 4t for 0 <= t < 32 (0 to 128), 128 − (t −
          // 32) / 2 for 32 <= t < 64 (128 down to 112), and 112 + 0.7487 × (t − 64) otherwise,
          // which gives about 255 at t = 255. Negative t also falls in the last branch, t = −10
          // giving about 56.6; no clamping is applied.
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  int value;
                  double temp;
                  value= inStream.readUnsignedByte();
                  temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                  if(temp>=0 && temp<32)
                  {
                      temp=4*temp;
                  }
                  else if(temp>=32 && temp<64)
                  {
                      temp = -0.5*(temp-32)+128;
                  }
                  else
                  {
                      temp = 0.7486910994764397*(temp-64)+112;
                  }
                  converted_data[i]=(byte) temp;
              }
          }
          else {                            // multiBanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/3; i++)
              {
                  int value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readUnsignedByte();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  if(temp_red>=0 && temp_red<32)
                  {
                      temp_red=4*temp_red;
                  }
                  else if(temp_red>=32 && temp_red<64)
                  {
                      temp_red = -0.5*(temp_red-32)+128;
                  }
                  else
                  {
                      temp_red = 0.7486910994764397*(temp_red-64)+112;
                  }
                  converted_data[i*3]=(byte) temp_red;
                  //Green
                  value_g= inStream.readUnsignedByte();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  if(temp_green>=0 && temp_green<32)
                  {
                      temp_green=4*temp_green;
                  }
                  else if(temp_green>=32 && temp_green<64)
                  {
                      temp_green = -0.5*(temp_green-32)+128;
                  }
                  else
                  {
                      temp_green = 0.7486910994764397*(temp_green-64)+112;
                  }
                  converted_data[i*3+1]=(byte) temp_green;
                  //Blue
                  value_b= inStream.readUnsignedByte();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  if(temp_blue>=0 && temp_blue<32)
                  {
                      temp_blue=4*temp_blue;
                  }
                  else if(temp_blue>=32 && temp_blue<64)
                  {
                      temp_blue = -0.5*(temp_blue-32)+128;
                  }
                  else
                  {
                      temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                  }
                  converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
      {
          // Normalization: 128 + 64 × (value − mean) / std, clamped. With mean 100 and std 20, 120
          // gives 192 and 150 gives 288, stored as 255.
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  double temp;
                  int value;
                  value= inStream.readUnsignedByte();
                  temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                    
                  if(temp<0) converted_data[i]=0;
                  else if(temp>255) converted_data[i]=(byte) 255;
                  else   
                      converted_data[i]=(byte) temp;
              }
          }
          else {                            // multiBanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/3; i++)
              {
                  int value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readUnsignedByte();
                  temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128;
                  // -1 is the byte 0xFF, the same 255 the single-band path stores.
                  if ( temp_red < 0 ) converted_data[i*3]=0; 
                  else if (temp_red > 255 ) converted_data[i*3]=-1; 
                  else converted_data[i*3]=(byte) temp_red;

                  //Green
                  value_g= inStream.readUnsignedByte();
                  temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128;
                  if ( temp_green < 0 ) converted_data[i*3+1]=0; 
                  else if( temp_green > 255 ) converted_data[i*3+1]=-1; 
                  else converted_data[i*3+1]=(byte) temp_green;

                  //Blue
                  value_b= inStream.readUnsignedByte();
                  temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128;
                  if( temp_blue < 0 ) converted_data[i*3+2]=0;
                  else if( temp_blue > 255 ) converted_data[i*3+2]=-1;
                  else converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
      {            
          // Equalization stretches the value as for the linear stretch and looks the truncated
          // result up in the band's table, so cells must lie in [min, max] to index inside the 256
          // entries; max itself gives index 255.
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  int value_r;
                  double temp_red;
                  value_r= inStream.readUnsignedByte();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
              }
          }
          else {                                // multiBanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/3; i++)
              {
                  int value_r, value_g, value_b;
                  // Red
                  value_r= inStream.readUnsignedByte();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];

                  //Green
                  value_g= inStream.readUnsignedByte();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  converted_data[i*3+1]=(byte)m_green_lookup_table[(int)temp_green];

                  //Blue
                  value_b= inStream.readUnsignedByte();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
              }
          }
      }
      break;
    case 16:
      // 16BIT_S cells are read as signed shorts; the operations are the same, over data.length / 2
      // cells.
      if(cellDepthStr.equals("16BIT_S"))
      {
          converted_data = new byte[data.length/2];
          if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
          { 
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      int value;
                      double temp;
                      value= inStream.readShort();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>255) temp=255;
                      if (temp<0) temp=0;
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                                  // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if (temp_red>255) temp_red=255;
                      if (temp_red<0) temp_red=0;
                      converted_data[i*3]=(byte) temp_red;
                      //Green
                      value_g= inStream.readShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if (temp_green>255) temp_green=255;
                      if (temp_green<0) temp_green=0;
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if (temp_blue>255) temp_blue=255;
                      if (temp_blue<0) temp_blue=0;
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      int value;
                      double temp;
                      value= inStream.readShort();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>=0 && temp<32)
                      {
                          temp=4*temp;
                      }            
                      else if(temp>=32 && temp<64)
                      {
                          temp = -0.5*(temp-32)+128;
                      }
                      else 
                      {
                          temp = 0.7486910994764397*(temp-64)+112;
                      }
                      converted_data[i]=(byte)temp;
                  }
              }
              else {                            // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if(temp_red>=0 && temp_red<32)
                      {
                          temp_red=4*temp_red;
                      }            
                      else if(temp_red>=32 && temp_red<64)
                      {
                          temp_red = -0.5*(temp_red-32)+128;
                      }
                      else 
                      {
                          temp_red = 0.7486910994764397*(temp_red-64)+112;
                      }
                      converted_data[i*3]=(byte)temp_red;
                      //Green
                      value_g= inStream.readShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if(temp_green>=0 && temp_green<32)
                      {
                          temp_green=4*temp_green;
                      }            
                      else if(temp_green>=32 && temp_green<64)
                      {
                          temp_green = -0.5*(temp_green-32)+128;
                      }
                      else 
                      {
                          temp_green = 0.7486910994764397*(temp_green-64)+112;
                      }
                      converted_data[i*3+1]=(byte)temp_green;
                      //Blue
                      value_b= inStream.readShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if(temp_blue>=0 && temp_blue<32)
                      {
                          temp_blue=4*temp_blue;
                      }            
                      else if(temp_blue>=32 && temp_blue<64)
                      {
                          temp_blue = -0.5*(temp_blue-32)+128;
                      }
                      else 
                      {
                          temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                      }
                      converted_data[i*3+2]=(byte)temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      int value;
                      double temp;
                      value= inStream.readShort();
                      temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128; 
                      if(temp<0) converted_data[i]=0;
                      else if(temp>255) converted_data[i] = (byte)255;
                      else
                      {
                          converted_data[i]=(byte)temp;
                      }
                  }
              }
              else {                            // multiBanded 
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readShort();
                      temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128; 
                      if(temp_red<0) converted_data[i*3]=0;
                      else if(temp_red>255) converted_data[i*3] = (byte)-1;
                      else
                      {
                          converted_data[i*3]=(byte)temp_red;
                      }
                      //Green
                      value_g= inStream.readShort();
                      temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128; 
                      if(temp_green<0) converted_data[i*3+1]=0;
                      else if(temp_green>255) converted_data[i*3+1] = (byte)-1;
                      else
                      {
                          converted_data[i*3+1]=(byte)temp_green;
                      }
                      //Blue
                      value_b= inStream.readShort();
                      temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128; 
                      if(temp_blue<0) converted_data[i*3+2]=0;
                      else if(temp_blue>255) converted_data[i*3+2] = (byte)-1;
                      else
                      {
                          converted_data[i*3+2]=(byte)temp_blue;
                      }
                  }
              }
          }
          else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      int value_r;
                      double temp_red;
                      value_r= inStream.readShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
                  }
              }
              else {                                        // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];
                      //Green
                      value_g= inStream.readShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      converted_data[i*3+1]=(byte) m_green_lookup_table[(int)temp_green];
                      //Blue
                      value_b= inStream.readShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
                  }
              }
          }
      }
      else
      {
          // Other 16-bit cells are read unsigned, so 65535 stays 65535.
          converted_data = new byte[data.length/2];
          if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
          { 
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      double temp;
                      int value;
                      value= inStream.readUnsignedShort();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>255) temp=255;
                      if (temp<0) temp=0;
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                                      // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readUnsignedShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if (temp_red>255) temp_red=255;
                      if (temp_red<0) temp_red=0;
                      converted_data[i*3]=(byte) temp_red;
                      //Green
                      value_g= inStream.readUnsignedShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if (temp_green>255) temp_green=255;
                      if (temp_green<0) temp_green=0;
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readUnsignedShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if (temp_blue>255) temp_blue=255;
                      if (temp_blue<0) temp_blue=0;
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      double temp;
                      int value;
                      value= inStream.readUnsignedShort();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>=0 && temp<32)
                      {
                          temp=4*temp;
                      }
                      else if(temp>=32 && temp<64)
                      {
                          temp = -0.5*(temp-32)+128;
                      }
                      else
                      {
                          temp = 0.7486910994764397*(temp-64)+112;
                      }
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readUnsignedShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if(temp_red>=0 && temp_red<32)
                      {
                          temp_red=4*temp_red;
                      }
                      else if(temp_red>=32 && temp_red<64)
                      {
                          temp_red = -0.5*(temp_red-32)+128;
                      }
                      else
                      {
                          temp_red = 0.7486910994764397*(temp_red-64)+112;
                      }
                      converted_data[i*3]=(byte) temp_red;
                      //Green
                      value_g= inStream.readUnsignedShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if(temp_green>=0 && temp_green<32)
                      {
                          temp_green=4*temp_green;
                      }
                      else if(temp_green>=32 && temp_green<64)
                      {
                          temp_green = -0.5*(temp_green-32)+128;
                      }
                      else
                      {
                          temp_green = 0.7486910994764397*(temp_green-64)+112;
                      }
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readUnsignedShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if(temp_blue>=0 && temp_blue<32)
                      {
                          temp_blue=4*temp_blue;
                      }
                      else if(temp_blue>=32 && temp_blue<64)
                      {
                          temp_blue = -0.5*(temp_blue-32)+128;
                      }
                      else
                      {
                          temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                      }
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      double temp;
                      int value;
                      value= inStream.readUnsignedShort();
                      temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                    
                      if(temp<0) converted_data[i]=0;
                      else if(temp>255) converted_data[i]=(byte) 255;
                      else   
                          converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readUnsignedShort();
                      temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128;
                      if ( temp_red < 0 ) converted_data[i*3]=0; 
                      else if (temp_red > 255 ) converted_data[i*3]=-1; 
                      else converted_data[i*3]=(byte) temp_red;

                      //Green
                      value_g= inStream.readUnsignedShort();
                      temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128;
                      if ( temp_green < 0 ) converted_data[i*3+1]=0; 
                      else if( temp_green > 255 ) converted_data[i*3+1]=-1; 
                      else converted_data[i*3+1]=(byte) temp_green;

                      //Blue
                      value_b= inStream.readUnsignedShort();
                      temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128;
                      if( temp_blue < 0 ) converted_data[i*3+2]=0;
                      else if( temp_blue > 255 ) converted_data[i*3+2]=-1;
                      else converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
          {            
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      int value_r;
                      double temp_red;
                      value_r= inStream.readUnsignedShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
                  }
              }
              else {                                // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/2/3; i++)
                  {
                      int value_r, value_g, value_b;
                      // Red
                      value_r= inStream.readUnsignedShort();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];

                      //Green
                      value_g= inStream.readUnsignedShort();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      converted_data[i*3+1]=(byte)m_green_lookup_table[(int)temp_green];

                      //Blue
                      value_b= inStream.readUnsignedShort();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
                  }
              }
          }    
      }
      break;
    case 32:
      // 32-bit integer cells are read as signed ints, four bytes each.
      if(cellDepthStr.equals("32BIT_S") || cellDepthStr.equals("32BIT_U"))
      {
          converted_data = new byte[data.length/4];
          if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double temp;
                      int value;
                      value= inStream.readInt();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>255) temp=255;
                      if (temp<0) temp=0;
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readInt();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if (temp_red>255) temp_red=255;
                      if (temp_red<0) temp_red=0;
                      converted_data[i*3]=(byte) temp_red;
                  
                      //Green
                      value_g= inStream.readInt();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if (temp_green>255) temp_green=255;
                      if (temp_green<0) temp_green=0;
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readInt();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if (temp_blue>255) temp_blue=255;
                      if (temp_blue<0) temp_blue=0;
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      int value;
                      double temp;
                      value= inStream.readInt();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>=0 && temp<32)
                      {
                          temp=4*temp;
                      }
                      else if(temp>=32 && temp<64)
                      {
                          temp = -0.5*(temp-32)+128;
                      }
                      else
                      {
                          temp = 0.7486910994764397*(temp-64)+112;
                      }
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multibanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readInt();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if(temp_red>=0 && temp_red<32)
                      {
                          temp_red=4*temp_red;
                      }
                      else if(temp_red>=32 && temp_red<64)
                      {
                          temp_red = -0.5*(temp_red-32)+128;
                      }
                      else
                      {
                          temp_red = 0.7486910994764397*(temp_red-64)+112;
                      }
                      converted_data[i*3]=(byte) temp_red;
                      //Green
                      value_g= inStream.readInt();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if(temp_green>=0 && temp_green<32)
                      {
                          temp_green=4*temp_green;
                      }
                      else if(temp_green>=32 && temp_green<64)
                      {
                          temp_green = -0.5*(temp_green-32)+128;
                      }
                      else
                      {
                          temp_green = 0.7486910994764397*(temp_green-64)+112;
                      }
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readInt();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if(temp_blue>=0 && temp_blue<32)
                      {
                          temp_blue=4*temp_blue;
                      }
                      else if(temp_blue>=32 && temp_blue<64)
                      {
                          temp_blue = -0.5*(temp_blue-32)+128;
                      }
                      else
                      {
                          temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                      }
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double temp;
                      int value;
                      value= inStream.readInt();
                      temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                    
                      if(temp<0) converted_data[i]=0;
                      else if(temp>255) converted_data[i]=(byte) 255;
                      else   
                          converted_data[i]=(byte) temp;                
                  }
              }
              else {                            // multiBanded 
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readInt();
                      temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128;
                      if ( temp_red < 0 ) converted_data[i*3]=0; 
                      else if (temp_red > 255 ) converted_data[i*3]=-1; 
                      else converted_data[i*3]=(byte) temp_red;

                      //Green
                      value_g= inStream.readInt();
                      temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128;
                      if ( temp_green < 0 ) converted_data[i*3+1]=0; 
                      else if( temp_green > 255 ) converted_data[i*3+1]=-1; 
                      else converted_data[i*3+1]=(byte) temp_green;
                  
                      //Blue
                      value_b= inStream.readInt();
                      temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128;
                      if( temp_blue < 0 ) converted_data[i*3+2]=0;
                      else if( temp_blue > 255 ) converted_data[i*3+2]=-1;
                      else converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      int value_r;
                      double temp_red;
                      value_r= inStream.readInt();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
                  }
              }
              else {                                        // multibanded 
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      int value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readInt();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];
                      //Green
                      value_g= inStream.readInt();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      converted_data[i*3+1]=(byte) m_green_lookup_table[(int)temp_green];
                      //Blue
                      value_b= inStream.readInt();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
                  }
              }
          }
          break;
      }
      else if(cellDepthStr.equals("32BIT_REAL"))
      {
          // 32BIT_REAL cells are read as floats and widened to double for the arithmetic.
          converted_data = new byte[data.length/4];
          if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
          { 
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double temp;
                      double value;
                      value= inStream.readFloat();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>255) temp=255;
                      if (temp<0) temp=0;
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multiBanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      double value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readFloat();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if (temp_red>255) temp_red=255;
                      if (temp_red<0) temp_red=0;
                      converted_data[i*3]=(byte) temp_red;
                  
                      //Green
                      value_g= inStream.readFloat();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if (temp_green>255) temp_green=255;
                      if (temp_green<0) temp_green=0;
                      converted_data[i*3+1]=(byte) temp_green;
                  
                      //Blue
                      value_b= inStream.readFloat();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if (temp_blue>255) temp_blue=255;
                      if (temp_blue<0) temp_blue=0;
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double value;
                      double temp;
                      value= inStream.readFloat();
                      temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                      if(temp>=0 && temp<32)
                      {
                          temp=4*temp;
                      }
                      else if(temp>=32 && temp<64)
                      {
                          temp = -0.5*(temp-32)+128;
                      }
                      else
                      {
                          temp = 0.7486910994764397*(temp-64)+112;
                      }
                      converted_data[i]=(byte) temp;
                  }
              }
              else {                            // multibanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      double value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readFloat();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      if(temp_red>=0 && temp_red<32)
                      {
                          temp_red=4*temp_red;
                      }
                      else if(temp_red>=32 && temp_red<64)
                      {
                          temp_red = -0.5*(temp_red-32)+128;
                      }
                      else
                      {
                          temp_red = 0.7486910994764397*(temp_red-64)+112;
                      }
                      converted_data[i*3]=(byte) temp_red;
                      //Green
                      value_g= inStream.readFloat();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      if(temp_green>=0 && temp_green<32)
                      {
                          temp_green=4*temp_green;
                      }
                      else if(temp_green>=32 && temp_green<64)
                      {
                          temp_green = -0.5*(temp_green-32)+128;
                      }
                      else
                      {
                          temp_green = 0.7486910994764397*(temp_green-64)+112;
                      }
                      converted_data[i*3+1]=(byte) temp_green;
                      //Blue
                      value_b= inStream.readFloat();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      if(temp_blue>=0 && temp_blue<32)
                      {
                          temp_blue=4*temp_blue;
                      }
                      else if(temp_blue>=32 && temp_blue<64)
                      {
                          temp_blue = -0.5*(temp_blue-32)+128;
                      }
                      else
                      {
                          temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                      }
                      converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double temp;
                      double value;
                      value= inStream.readFloat();
                      temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                 
                      if(temp<0) converted_data[i]=0;
                      else if(temp>255) converted_data[i]=(byte) 255;
                      else   
                          converted_data[i]=(byte) temp;                
                  }
              }
              else {                            // multibanded
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      double value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readFloat();
                      temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128;
                      if ( temp_red < 0 ) converted_data[i*3]=0; 
                      else if (temp_red > 255 ) converted_data[i*3]=-1; 
                      else converted_data[i*3]=(byte) temp_red;

                      //Green
                      value_g= inStream.readFloat();
                      temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128;
                      if ( temp_green < 0 ) converted_data[i*3+1]=0; 
                      else if( temp_green > 255 ) converted_data[i*3+1]=-1; 
                      else converted_data[i*3+1]=(byte) temp_green;
                  
                      //Blue
                      value_b= inStream.readFloat();
                      temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128;
                      if( temp_blue < 0 ) converted_data[i*3+2]=0;
                      else if( temp_blue > 255 ) converted_data[i*3+2]=-1;
                      else converted_data[i*3+2]=(byte) temp_blue;
                  }
              }
          }
          else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
          {
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double value_r;
                      double temp_red;
                      value_r= inStream.readFloat();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
                  }
              }
              else {                        // multibanded 
                  double temp_red, temp_green, temp_blue;
                  for (int i=0; i<data.length/4/3; i++)
                  {
                      double value_r, value_g, value_b;
                      //Red
                      value_r= inStream.readFloat();
                      temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                      converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];
                      //Green
                      value_g= inStream.readFloat();
                      temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                      converted_data[i*3+1]=(byte) m_green_lookup_table[(int)temp_green];
                      //Blue
                      value_b= inStream.readFloat();
                      temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                      converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
                  }
              }
          }
          break;
      }
      // Any other 32-bit cell depth is processed as 64-bit data
    case 64:
      // 64-bit cells, and 32-bit types other than those above, are read as doubles, eight bytes
      // each.
      converted_data = new byte[data.length/8];
      if ((m_IP_operation == IP_AUTOMATIC_LINEAR_STRETCH) || (m_IP_operation == IP_MANUAL_LINEAR_STRETCH)) // Normal
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length/8; i++)
              {
                  double temp;
                  double value;
                  value= inStream.readDouble();
                  temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                  if(temp>255) temp=255;
                  if (temp<0) temp=0;
                  converted_data[i]=(byte) temp;
              }
          }
          else {                    // multiBanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/8/3; i++)
              {
                  double value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readDouble();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  if (temp_red>255) temp_red=255;
                  if (temp_red<0) temp_red=0;
                  converted_data[i*3]=(byte) temp_red;
          
                  //Green
                  value_g= inStream.readDouble();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  if (temp_green>255) temp_green=255;
                  if (temp_green<0) temp_green=0;
                  converted_data[i*3+1]=(byte) temp_green;
          
                  //Blue
                  value_b= inStream.readDouble();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  if (temp_blue>255) temp_blue=255;
                  if (temp_blue<0) temp_blue=0;
                  converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_PIECEWISE_LINEAR_STRETCH)
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length/8; i++)
              {
                  double value;
                  double temp;
                  value= inStream.readDouble();
                  temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                  if(temp>=0 && temp<32)
                  {
                      temp=4*temp;
                  }
                  else if(temp>=32 && temp<64)
                  {
                      temp = -0.5*(temp-32)+128;
                  }
                  else
                  {
                      temp = 0.7486910994764397*(temp-64)+112;
                  }
                  converted_data[i]=(byte) temp;
              }
          }
          else {                        // multibanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/8/3; i++)
              {
                  double value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readDouble();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  if(temp_red>=0 && temp_red<32)
                  {
                      temp_red=4*temp_red;
                  }
                  else if(temp_red>=32 && temp_red<64)
                  {
                      temp_red = -0.5*(temp_red-32)+128;
                  }
                  else
                  {
                      temp_red = 0.7486910994764397*(temp_red-64)+112;
                  }
                  converted_data[i*3]=(byte) temp_red;
                  //Green
                  value_g= inStream.readDouble();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  if(temp_green>=0 && temp_green<32)
                  {
                      temp_green=4*temp_green;
                  }
                  else if(temp_green>=32 && temp_green<64)
                  {
                      temp_green = -0.5*(temp_green-32)+128;
                  }
                  else
                  {
                      temp_green = 0.7486910994764397*(temp_green-64)+112;
                  }
                  converted_data[i*3+1]=(byte) temp_green;
                  //Blue
                  value_b= inStream.readDouble();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  if(temp_blue>=0 && temp_blue<32)
                  {
                      temp_blue=4*temp_blue;
                  }
                  else if(temp_blue>=32 && temp_blue<64)
                  {
                      temp_blue = -0.5*(temp_blue-32)+128;
                  }
                  else
                  {
                      temp_blue = 0.7486910994764397*(temp_blue-64)+112;
                  }
                  converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_NORMALIZATION)         // Standard Deviation
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length/8; i++)
              {
                  double temp;
                  double value;
                  value= inStream.readDouble();
                  temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                 
                  if(temp<0) converted_data[i]=0;
                  else if(temp>255) converted_data[i]=(byte) 255;
                  else   
                      converted_data[i]=(byte) temp;                
              }
          }
          else {                        // multibanded 
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/8/3; i++)
              {
                  double value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readDouble();
                  temp_red = 64.0/m_red_src_std*(value_r-m_red_src_mean)+128;
                  if ( temp_red < 0 ) converted_data[i*3]=0; 
                  else if (temp_red > 255 ) converted_data[i*3]=-1; 
                  else converted_data[i*3]=(byte) temp_red;

                  //Green
                  value_g= inStream.readDouble();
                  temp_green = 64.0/m_green_src_std*(value_g-m_green_src_mean)+128;
                  if ( temp_green < 0 ) converted_data[i*3+1]=0; 
                  else if( temp_green > 255 ) converted_data[i*3+1]=-1; 
                  else converted_data[i*3+1]=(byte) temp_green;
              
                  //Blue
                  value_b= inStream.readDouble();
                  temp_blue = 64.0/m_blue_src_std*(value_b-m_blue_src_mean)+128;
                  if( temp_blue < 0 ) converted_data[i*3+2]=0;
                  else if( temp_blue > 255 ) converted_data[i*3+2]=-1;
                  else converted_data[i*3+2]=(byte) temp_blue;
              }
          }
      }
      else if(m_IP_operation == IP_EQUALIZATION)         // Lookup
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length/8; i++)
              {
                  double value_r;
                  double temp_red;
                  value_r= inStream.readDouble();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  converted_data[i]=(byte) m_red_lookup_table[(int)temp_red];
              }
          }
          else {                                // multibanded
              double temp_red, temp_green, temp_blue;
              for (int i=0; i<data.length/8/3; i++)
              {
                  double value_r, value_g, value_b;
                  //Red
                  value_r= inStream.readDouble();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  converted_data[i*3]=(byte) m_red_lookup_table[(int)temp_red];
                  //Green
                  value_g= inStream.readDouble();
                  temp_green = (255/(m_green_src_max-m_green_src_min))*(value_g-m_green_src_min);
                  converted_data[i*3+1]=(byte) m_green_lookup_table[(int)temp_green];
                  //Blue
                  value_b= inStream.readDouble();
                  temp_blue = (255/(m_blue_src_max-m_blue_src_min))*(value_b-m_blue_src_min);
                  converted_data[i*3+2]=(byte) m_blue_lookup_table[(int)temp_blue];
              }
          }
      }
      break;
    default:
        inStream.close();
        byteStream.close();
        throw new GeoRasterException("-13467; "
                      + "The celldepth \"" + cellDepthStr + "\"" + 
                      " is not supported for this operation.");
    }
    inStream.close();
    byteStream.close();
    
    return (Object)converted_data;
  } 

  /**
   * Returns a Dimension whose width is the size of dimension 1 and whose height is the size of
   * dimension 0; the fetches clamp column ends against the width and row ends against the height.
   * A negative size in either gives 0 × 0.
   */
  private Dimension getDimension()
  {
    long rowSize = m_georaster.getMetadataObject().getRasterInfo().
        getDimensionSize(1);
    long colSize = m_georaster.getMetadataObject().getRasterInfo().
        getDimensionSize(0);
    if (rowSize < 0 || colSize < 0)
      return new Dimension(0, 0);
    else
      return new Dimension( (int) rowSize, (int) colSize);
  }

  /**
   * Counts bands in a comma list of single numbers and ranges, recursing on the part after the
   * first comma: "0,2-4" gives 1 + 3 = 4. A range ending below its start, text that does not
   * parse, an empty item and a null string all end in the same exception, since the
   * NullPointerException from indexOf is caught as well.
   */
  private int getBandsNumber(String bands) throws GeoRasterException
  {
    int bandNumber = 0;
    String nextBands = null;
    try
    {
      String nextBand = null;

      if (bands.indexOf(",") >= 0)
      {
        nextBand = bands.substring(0, bands.indexOf(",")).trim();
        nextBands = bands.substring(bands.indexOf(",") + 1).trim();
      }
      else
      {
        nextBand = bands;
      }
      if (nextBand == null)
        throw new GeoRasterException("Invalid bands specification.");

      if (nextBand.indexOf("-") == -1 && Integer.parseInt(nextBand) >= 0)
        bandNumber++;
      else if (nextBand.indexOf("-") != -1)
      {
        String startBand = nextBand.substring(0, nextBand.indexOf("-")).trim();
        String endBand = nextBand.substring(nextBand.indexOf("-") + 1).trim();
        int firstBand = Integer.parseInt(startBand);
        int lastBand = Integer.parseInt(endBand);
        if (lastBand < firstBand)
          throw new GeoRasterException("Invalid bands specification.");
        bandNumber += lastBand - firstBand + 1;
      }
    }
    catch (Exception e)
    {
      throw new GeoRasterException("Invalid bands specification.");
    }

    if (nextBands == null)
    {
      return bandNumber;
    }
    else
    {
      bandNumber += getBandsNumber(nextBands);
    }
    return bandNumber;
  }

  /**
   * Builds the 0-based band list for the subset query; its count must equal getTotalBandNumber.
   * With IP processing it is "r" or "r,g,b". For 32BIT_REAL it is "r" if indexed, else "r,g,b"
   * plus the alpha band when set. Otherwise component images get the alpha band, or band 0 when
   * only transparent nodata applies, appended. Bands 3, 2, 1 with transparency and no alpha band
   * give "2,1,0,0".
   */
  private String getBandsString()
  {
    String bands = new String("");
    boolean transparent = false;
    int index = 0;
    if (m_IP_operation != IP_NONE)
    {
      if (m_red == m_green && m_red == m_blue)
        bands = String.valueOf(m_red - 1);
      else
        bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1);
      return bands;
    }
    // Transparency is looked for only after the IP case returns, since IP output has no alpha
    // slot.
    while (index < m_nodataMapping.size() && !transparent)
    {
      transparent = ( (NodataMapping) (m_nodataMapping.elementAt(index))).
          m_isTransparent;
      index++;
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null
        && m_georaster.getMetadataObject().getRasterInfo().getCellDepth().equals("32BIT_REAL"))
    {
      if (! (this.hasColormap()) && ! (this.hasGrayscale()))
      {
        if (getAlpha() > 0)
          bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1) + "," +
                  (getAlpha() - 1);
        else
          bands = (m_red - 1) + "," + + (m_green - 1) + "," + + (m_blue - 1);
        return bands;
      }
      else
      {
        bands = (m_red - 1) + "";
        return bands;
      }
    }

    if (m_red == m_green && m_red == m_blue)
    {
      // When only transparent nodata applies, band 0 is requested for the alpha slot;
      // convertArrayType overwrites that slot with 255 or 0.
      if ( (getAlpha() < 1 && !transparent) || (this.hasColormap() | this.hasGrayscale()))
        bands = String.valueOf(m_red - 1);
      else
      {
        if (getAlpha() > 0)
          bands = (m_red - 1) + "," + (getAlpha() - 1);
        else
          bands = (m_red - 1) + "" + ",0";
      }
    }
    else
    {
      if ( (getAlpha() < 1 && !transparent) || (this.hasColormap() | this.hasGrayscale()))
      {
        bands = (m_red - 1) + "," + (m_green - 1) + "," +
            (m_blue - 1);
      }
      else
      {
        if (getAlpha() > 0)
          bands = (m_red - 1) + "," + (m_green - 1) + "," +
          (m_blue - 1) + "," + (getAlpha()-1);
        else
          bands = (m_red - 1) + "," + (m_green - 1) + "," +
              (m_blue - 1) + "," + 0;
      }
    }
    return bands;
  }

  /**
   * Decodes a JPEG subset into raw bytes laid out in the requested interleaving. Any failure
   * returns null after closing the streams.
   */
  private byte[] decompressDataJPEG(String compression, byte[] cellData,
                                    int nbands, String interleaving,
                                    int jpegquality)
  {
    //	  decompress the given image
    int buffer_size = 512;
    InputStream in = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte data[] = new byte[buffer_size];
    javax.imageio.stream.ImageInputStream istream = null;
    ImageWriter w = null;
    byte[] result = null;

    try
    {
      // The loop leaves w on the last JPEG writer found, which is only disposed at the end; the
      // first JPEG reader does the decoding.
      Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
      while (iter.hasNext())
      {
        w = (ImageWriter) iter.next();
      }
      ImageReader reader = (ImageReader) (ImageIO.getImageReadersByFormatName(
          "jpeg").next());
      ImageReadParam param = reader.getDefaultReadParam();
      in = new ByteArrayInputStream(cellData);
      istream = ImageIO.createImageInputStream(in);
      // true: seek forward only, since the reader reads image 0 once.
      reader.setInput(istream, true);

      JPEGQTable qTables[] = new JPEGQTable[nbands];
      JPEGHuffmanTable dcTables[] = new JPEGHuffmanTable[nbands];
      JPEGHuffmanTable acTables[] = new JPEGHuffmanTable[nbands];
      double scale = jpegquality / 100.0d;
      float scaleFactor = (float) scale;
      // JPEG-B streams are decoded with tables supplied here, one per band: the K2 chrominance
      // quantization table scaled by quality / 100 (0.75 for quality 75) and the standard
      // chrominance Huffman tables. setDecodeTables serves streams that omit their tables.
      if (compression.equals("JPEG-B"))
      {
        for (int i = 0; i < nbands; ++i)
        {
          qTables[i] = JPEGQTable.K2Chrominance.getScaledInstance(scaleFactor,
              true);
          dcTables[i] = JPEGHuffmanTable.StdDCChrominance;
          acTables[i] = JPEGHuffmanTable.StdACChrominance;
        }
        ( (JPEGImageReadParam) param).setDecodeTables(qTables, dcTables,
                                                      acTables);
      }
      int[] sourceBands = null;
      sourceBands = new int[nbands];
      // for 3 band, reverse the order
      int n = sourceBands.length - 1;
      // Three-band data is read with source bands reversed (2, 1, 0); other counts keep their
      // order.
      for (int i = 0; i < nbands; i++)
      {
        if (nbands == 3)
        {
          sourceBands[i] = n;
          n--;
        }
        else
        {
          sourceBands[i] = i;
        }
      }
      ( (JPEGImageReadParam) param).setSourceBands(sourceBands);

      java.awt.image.BufferedImage imageSubset = reader.read(0, param);
      java.awt.image.Raster raster2 = imageSubset.getData();
      long bandSize = raster2.getWidth();
      long pixelSize = raster2.getHeight();
      DataBuffer dataBuffer = raster2.getDataBuffer();
      byte[] decompressedData = null;
      // Byte rasters give their array directly; int rasters are written out as four big-endian
      // bytes per element.
      if (dataBuffer.getDataType() == DataBuffer.TYPE_BYTE)
      {
        decompressedData = ( (DataBufferByte) (raster2.getDataBuffer())).
            getData();
      }
      else if (dataBuffer.getDataType() == DataBuffer.TYPE_INT)
      {
        decompressedData = convertIntToByteArray( ( (DataBufferInt) (raster2.
            getDataBuffer())).getData());
      }

      // The decoder yields pixel-interleaved data, so it is reordered for BIL or BSQ; the raster
      // width is passed as bandSize and its height as pixelSize.
      if (interleaving.equals("BIL"))
        decompressedData = cvtBIPtoBIL(decompressedData, bandSize, nbands);
      else if (interleaving.equals("BSQ"))
        decompressedData = cvtBIPtoBSQ(decompressedData, bandSize, pixelSize,
                                       nbands);
      // copy the decompressed data to the output in buffer-sized chunks
      int k = 0;
      // Copy in 512-byte chunks and then the remainder: 1300 bytes go as 512, 512 and 276.
      for (k = 0; k <= decompressedData.length - buffer_size; k += buffer_size)
      {
        System.arraycopy(decompressedData, k, data, 0, buffer_size);
        out.write(data);
      }
      if (k < decompressedData.length)
      {
        System.arraycopy(decompressedData, k, data, 0,
                         decompressedData.length - k);
        out.write(data, 0, decompressedData.length - k);
      }

      result = out.toByteArray();
      in.close();
      out.close();
      istream.close();
      w.dispose();
      reader.dispose();

    }
    catch (Exception e)
    {
      try
      {
        in.close();
        out.close();
        istream.close();
      }
      catch (Exception e2)
      {}
    }
    return result;
  }

  /**
   * Inflates zlib data in 512-byte reads; an Inflater created with nowrap false expects the zlib
   * header. On any failure the result stays null, and the finally block closes everything again,
   * ignoring errors.
   */
  private byte[] decompressDataDeflate(byte[] cellData)
  {
    int buffer_size = 512;
    byte buffer1[] = new byte[buffer_size];
    Inflater inf = new Inflater(false);
    InputStream inputStream1 = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    InflaterInputStream dos = null;
    int inflated = 0;
    byte[] result = null;
    try
    {
      inputStream1 = new ByteArrayInputStream(cellData);
      dos = new InflaterInputStream(inputStream1, inf);

      for (; (inflated = dos.read(buffer1, 0, buffer_size)) != -1; )
      {
        bos.write(buffer1, 0, inflated);
      }
      result = bos.toByteArray();
      dos.close();
      inputStream1.close();
      inf.end();
      bos.close();
    }
    catch (Exception e)
    {
      try
      {
        dos.close();
        inputStream1.close();
        inf.end();
        bos.close();
      }
      catch (Exception e2)
      {}

    }
    finally
    {
      try
      {
        dos.close();
        inputStream1.close();
        inf.end();
        bos.close();
      }
      catch (Exception e2)
      {}
    }
    return result;
  }

  /**
   * Reorders pixel-interleaved bytes into band planes: band b, row r, column c goes to b × width ×
   * height + r × width + c. A 2 × 1 image with three bands, r0 g0 b0 r1 g1 b1, becomes r0 r1 g0 g1
   * b0 b1.
   */
  private byte[] cvtBIPtoBSQ(byte[] cellData, long bandSize, long pixelSize,
                             long bandsNumber)
  {
    byte[] result = new byte[cellData.length];
    int bandIndex = 0;
    int bandCounter = 0;
    int pixelIndex = 0;
    int inputIndex = 0;
    for (int i = 0; i < cellData.length; ++i)
    {
      // After width × bands bytes a row is complete: the row advances and the column restarts.
      if (inputIndex == bandSize * bandsNumber)
      {
        inputIndex = 0;
        pixelIndex++;
        bandIndex = 0;
      }
      result[ (int) (bandCounter * bandSize * pixelSize + pixelIndex * bandSize +
                     bandIndex)] = cellData[i];
      bandCounter++;
      inputIndex++;
      if (bandCounter == bandsNumber)
      {
        bandCounter = 0;
        bandIndex++;
      }
    }
    return result;
  }

  /**
   * Reorders into band lines per row: row r, band b, column c goes to (r × bands + b) × width + c.
   * With width 2 and three bands, r0 g0 b0 r1 g1 b1 becomes r0 r1 g0 g1 b0 b1, and the next row
   * starts at index 6.
   */
  private byte[] cvtBIPtoBIL(byte[] cellData, long bandSize, long bandsNumber)
  {
    byte[] result = new byte[cellData.length];
    int row = 0;
    int band = 0;
    int inputIndex = 0;
    int pixelIndex = 0;
    for (int i = 0; i < cellData.length; ++i)
    {
      if (inputIndex == bandSize * bandsNumber)
      {
        inputIndex = 0;
        row += bandsNumber;
        pixelIndex = 0;
      }
      result[ (int) ( (row + band) * bandSize + pixelIndex)] = cellData[i];
      band++;
      inputIndex++;
      if (band == bandsNumber)
      {
        band = 0;
        pixelIndex++;
      }

    }
    return result;
  }

  /**
   * Writes each int as four big-endian bytes: 0x01020304 becomes 01 02 03 04.
   */
  private byte[] convertIntToByteArray(int data[]) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 4);
    DataOutputStream dos = new DataOutputStream(bos);
    for (int i = 0; i < data.length; i++)
    {
      dos.writeInt(data[i]);
    }
    byte[] buf = bos.toByteArray();
    bos.close();
    dos.close();
    return buf;
  }

  public boolean isVirtualMosaic()
  {
    return isVM;
  }

  /**
   * Fetches a mosaic window: clamps it against the mosaic's sizes, requests the subset from the
   * mosaic with the band list, depth and interleaving chosen here, expands compressed data and
   * builds the image with the same helpers as single GeoRaster fetches. Those helpers read cell
   * depth, colormaps and bands from m_georaster, the mosaic's first object.
   */
  private RenderedImage getRasterImageVM(int resLevel, long x1,
                                         long y1,
                                         long x2,
                                         long y2,
                                         String bands,
                                         String strPlaceHolderCompression,
                                         int placeHolderCompressionQuality,
                                         String strPlaceHolderInterleaving,
                                         long[] outWindow,
                                         double[] inResolution) throws
      GeoRasterException, IOException
  {
    long ulY1 = y1;
    long ulX1 = x1;
    long brY1 = y2;
    long brX1 = x2;
    // Level factor 2^level; y2 is clamped against dimension 1 and x2 against dimension 0, each
    // size / factor − 1, and negative starts become 0.
    long rl = (long) Math.pow(2, resLevel);
    // validate y2 and x2.
    if (brY1 > geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(
        1) / rl - 1)
    {
      brY1 = geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(1) /
          rl - 1;
    }
    if (brX1 > geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(
        0) / rl - 1)
    {
      brX1 = geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(0) /
          rl - 1;
    }
    // validate y1 and x1.
    if (ulY1 < 0)
      ulY1 = 0;
    if (ulX1 < 0)
      ulX1 = 0;

    int bitDepth = geoRasterVM.getMetadataObject().getRasterInfo().
        getCellDepthBits();
    String compression = strPlaceHolderCompression;
    String cellDepth = geoRasterVM.getMetadataObject().getRasterInfo().getCellDepth();
    String interleaving = geoRasterVM.getMetadataObject().getRasterInfo().
        getInterleaving();
    int placeHolderBands = getTotalBandNumber();

    setTransparent = false;
    int index = 0;
    while (index < m_nodataMapping.size () && !setTransparent)
    {
      setTransparent = ( (NodataMapping) (m_nodataMapping.
                                          elementAt(index))).m_isTransparent;
      index++;
    }
    // Transparent nodata forces BIP as in the other fetches; IP processing does not alter cells on
    // this path.
    if (setTransparent)
      interleaving = "BIP";
    // Sub-byte cells without a colormap or grayscale are fetched as 8BIT_U.
    if (! (this.hasColormap()) && ! (this.hasGrayscale()))
    {
      if (bitDepth < 8)
        cellDepth = "8BIT_U";
    }
    // Without an explicit list the selected display bands are requested.
    if (bands == null || bands.length() == 0)
      bands = getBandsString();

    // Callers put ipOperation or srid text into strPlaceHolderInterleaving and bounds into
    // outWindow; both go to the mosaic untouched.
    byte[] cellData = geoRasterVM.getMosaicSubset(resLevel, ulX1, ulY1, brX1,
        brY1,
        bands,
        placeHolderBands,
        cellDepth,
        compression,
        interleaving,
        placeHolderCompressionQuality,
        strPlaceHolderInterleaving,
        outWindow, inResolution);
    if (cellData == null) return null;
    // The caller's compression is checked again after the fetch; null or empty counts as NONE, so
    // nothing is expanded.
    compression = strPlaceHolderCompression;
    if (compression == null || compression.length() == 0)
      compression = "NONE";

    if (compression.equals("DEFLATE"))
    {
      cellData = decompressDataDeflate(cellData);
    }
    else if (compression.equals("JPEG-B"))
    {
      cellData = decompressDataJPEG("JPEG-B", cellData, this.getTotalBandNumber(),
                                    interleaving,
                                    placeHolderCompressionQuality);
    }
    else if (compression.equals("JPEG-F"))
    {
      cellData = decompressDataJPEG("JPEG-F", cellData, this.getTotalBandNumber(),
                                    interleaving,
                                    placeHolderCompressionQuality);
    }
    // window size at the requested resolution level, or taken from
    // outWindow when one is given
    long windowY1 = brY1 - ulY1 + 1;
    // windowY1 is the width and windowX1 the height; outWindow, when given, overrides them with
    // elements 3 − 1 + 1 and 2 − 0 + 1.
    if (outWindow != null)
      windowY1 = outWindow[3] - outWindow[1] + 1;
    long windowX1 = brX1 - ulX1 + 1;
    if (outWindow != null)
      windowX1 = outWindow[2] - outWindow[0] + 1;

    // false: not a band-list request, even when bands were passed in; the sample model and color
    // model likewise count bands with getTotalBandNumber.
    DataBuffer buffer = buildDataBuffer(cellData, windowY1, windowX1, false);
    if (buffer == null)
      throw new GeoRasterException("-13463;error constructing data buffer");

    SampleModel model = getSampleModel(windowY1, windowX1);
    if (model == null)
      throw new GeoRasterException("-13463;error reconstructing sample model");

    ColorModel cmodel = getColorModel();
    java.awt.image.WritableRaster raster = java.awt.image.Raster.
        createWritableRaster(model,
                             buffer, new Point(0, 0));
    BufferedImage image = new BufferedImage(cmodel, raster, false, null);

    return image;
  }
}

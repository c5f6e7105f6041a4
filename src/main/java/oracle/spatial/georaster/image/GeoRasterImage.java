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

public class GeoRasterImage {
  private JGeoRaster m_georaster   = null;
  private boolean isVM = false;
  private JGeoRasterVM geoRasterVM = null;
 
  /**
   * One no-data rule. It is either a [start, end] range or a single value held in m_nodata_start,
   * and it maps to m_new_value or to transparency.
   */
  public class NodataMapping {
    public double m_nodata_start;
    public double m_nodata_end;
    public Double m_new_value;
    public boolean m_isTransparent;
    public boolean m_isRange;

    public NodataMapping(double start, double end, Double new_value, boolean isTransparent) {
      m_nodata_start = start;
      m_nodata_end   = end;
      m_new_value    = new_value;
      m_isTransparent = isTransparent;
      m_isRange      = true;
    }

    /**
     * A single-value mapping leaves m_nodata_end at 0.0 and m_isRange false.
     */
    public NodataMapping(double start, Double new_value, boolean isTransparent) {
      m_nodata_start = start;
      m_new_value    = new_value;
      m_isTransparent = isTransparent;
      m_isRange      = false;
    }
  }

  private int m_red;
  private int m_green;
  private int m_blue;
  private int m_alpha = 0;

  private double m_min;
  private double m_max;

  public static final int IP_NONE = 0;
  public static final int IP_AUTOMATIC_LINEAR_STRETCH = 1;
  public static final int IP_MANUAL_LINEAR_STRETCH = 2;
  public static final int IP_PIECEWISE_LINEAR_STRETCH = 3;
  public static final int IP_NORMALIZATION =4;
  public static final int IP_EQUALIZATION =5;

  private int    m_IP_operation = IP_NONE;

  private double m_red_src_min;
  private double m_red_src_max;
  private double m_red_src_std;
  private double m_red_src_mean;

  private double m_green_src_min;
  private double m_green_src_max;
  private double m_green_src_std;
  private double m_green_src_mean;

  private double m_blue_src_min;
  private double m_blue_src_max;
  private double m_blue_src_std;
  private double m_blue_src_mean;

  private GeorHistogram m_red_histogram;
  private GeorHistogram m_green_histogram;
  private GeorHistogram m_blue_histogram;
  private int[] m_red_lookup_table = new int[256];
  private int[] m_green_lookup_table = new int[256];
  private int[] m_blue_lookup_table = new int[256];

  private Vector m_nodataMapping = new Vector();

  protected JGeometry m_outArea = null;

  private static JAI jai;
  private boolean setTransparent = false;

  // Prefer the JAI instance of Oracle media when available, else the default one.
  static {
    try {
      // Reflection keeps that class optional. Any exception, including a missing class, falls back
      // to the default JAI instance.
      jai = (JAI) Class.forName("oracle.ord.media.img.Operations").getMethod("getDefaultJAIInstance").invoke(null);
    } catch (Exception e) {
      jai = JAI.getDefaultInstance();
    }
  }
  
  private GeoRasterImage() { }

  public GeoRasterImage(JGeoRaster georaster) throws GeoRasterException {
    if (georaster == null) {
      throw new GeoRasterException("Invalid georaster object.");
    }
    m_georaster = georaster;

    Long red = m_georaster.getMetadataObject().getObjectInfo().getDefaultRed();
    Long green = m_georaster.getMetadataObject().getObjectInfo().getDefaultGreen();
    Long blue = m_georaster.getMetadataObject().getObjectInfo().getDefaultBlue();

    Long bandSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2);

    // With three or more bands and no default display bands, bands 1, 2 and 3 are shown.
    if (bandSize != null && bandSize.intValue() >= 3 && red == null && green == null && blue == null) {
      m_red = 1;
      m_green = bandSize.intValue() > 2 ? 2 : 1;
      m_blue = bandSize.intValue() > 2 ? 3 : 1;
    }
    else
    {
      // Any default band that is missing falls back to band 1. E.g. only a default red of 4 gives
      // red 4, green 1, blue 1.
      m_red = (red == null) ? 1 : red.intValue();
      m_green = (green == null) ? 1 : green.intValue();
      m_blue = (blue == null) ? 1 : blue.intValue();
    }
  }

  public GeoRasterImage(JGeoRasterVM geoRasterVM, MosaicParameters parameters) throws GeoRasterException {
    // Metadata and the default display bands come from the first GeoRaster of the virtual mosaic.
    this(geoRasterVM.getFirstGeoRasterObject());
    isVM = true;
    this.geoRasterVM = geoRasterVM;
    // Null parameters keep the mosaic parameters the virtual mosaic already has.
    if (parameters != null) {
      this.geoRasterVM.setMosaicParameters(parameters);
    }
  }

  public boolean setGlobalIPOperation(int operation, Double src_min, Double src_max)
    throws GeoRasterException {
    // Enhancement is refused for colormap or grayscale display. Only IP_NONE may be set then.
    if ((operation != IP_NONE) && (hasColormap() || hasGrayscale())) {
      throw new GeoRasterException("Can't apply IP operations on a GeoRaster obeject with colormap or grayscale.");
    }
    JGeoRasterMeta metaObj = m_georaster.getMetadataObject();
    switch (operation) {
      case IP_NONE:
        break;
      case IP_AUTOMATIC_LINEAR_STRETCH:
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

      case IP_MANUAL_LINEAR_STRETCH:
        if (src_min == null || src_max == null) {
          throw new GeoRasterException("Parameters src_min and src_max are invalid.");
        }
        else
        {
          // The manual stretch applies one source range to all three bands.
          m_red_src_min = src_min.doubleValue();
          m_red_src_max = src_max.doubleValue();
          m_green_src_min = src_min.doubleValue();
          m_green_src_max = src_max.doubleValue();
          m_blue_src_min = src_min.doubleValue();
          m_blue_src_max = src_max.doubleValue();
          break;
        }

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
      case IP_NORMALIZATION:
        // Normalization loads only mean and standard deviation. The min and max from any earlier
        // stretch are left as they were.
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
            // The lookup tables are rebuilt from the histograms before the operation is recorded.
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
      // Unknown operation codes reset the operation to IP_NONE and still return true. Failures are
      // reported only by exceptions.
      default:
        m_IP_operation = IP_NONE;
        return true;
    }
    // The operation is recorded only after every statistic it needs has been read. On an exception
    // the previous operation and values stay in place.
    m_IP_operation = operation;
    return true;
  }

  public int getGlobalIPOperation() {
    return m_IP_operation;
  }
    // Builds histogram-equalization lookup tables for the red, green and blue bands.
    private void calculateLookupTable() {
        int i = 0;
        int m = 0;
        GeorHistogramEntry[] samples = m_red_histogram.getValueAndCount();
        int k = samples.length;

        long group = 0L;
        for (i = 0; i < k; i++) {
            // Each histogram entry gets its value rescaled from [src_min, src_max] to [0, 255];
            // e.g. min 100, max 1100 and a cell value of 600 give 127.5. This needs src_max
            // greater than src_min.
            samples[i].setValue((samples[i].getCellValue() - m_red_src_min) / (m_red_src_max - m_red_src_min) * 255.0D);

            // Entries whose cell values truncate to the same int form one group. Only neighbouring
            // entries are compared, so entries must arrive ordered by value for equal values to
            // merge. This first pass only counts the groups so the arrays below can be sized.
            if ((i == 0) || ((int) samples[i].getCellValue() == (int) samples[(i - 1)].getCellValue()))
            {
                if (i == 0)
                {
                    group += 1L;
                }
            }
            else group += 1L;
        }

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
                    // group_count_sum holds the running total of all counts up to and including
                    // this entry. For a merged group it therefore ends as the cumulative count at
                    // the end of the group.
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

        // Every input from 0 up to the first group's value maps to that group's level. Group
        // values are used directly as table indexes, so they must lie within 0..255.
        for (i = 0; i <= group_value[0]; i++) {
            // Each lookup value is the cumulative count divided by total_pixels/256. E.g. with
            // 1024 pixels the divisor is 4, so a cumulative count of 512 maps to 128. The integer
            // divisor requires at least 256 pixels, or the division is by zero.
            m_red_lookup_table[i] = ((int)(group_count_sum[0] / (total_pixels / 256L)));
        }

        for (i = 1; i < group_value.length; i++) {
            // Inputs between two groups take the level of the upper group. This keeps the table
            // non-decreasing, and levels are capped at 255.
            for (int j = (int)(group_value[(i - 1)] + 1L); j <= group_value[i]; j++) {
                m_red_lookup_table[j] = ((int)(group_count_sum[i] / (total_pixels / 256L)) > 255 ? 255 : (int)(group_count_sum[i] / (total_pixels / 256L)));
            }

        }

        // The green and blue passes repeat the red computation step for step, using that band's
        // histogram, range and table.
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

  public boolean addNodataMapping(double start, double end, Double new_value, boolean isTransparent) {
    // A range needs start strictly below end; otherwise nothing is added.
    if (start >= end) {
      return false;
    }
    // A mapping must either replace the value or make it transparent. Duplicates are not checked,
    // so the same mapping can be added twice.
    if ((new_value == null) && !(isTransparent))
      return false;
    m_nodataMapping.add(new NodataMapping(start, end, new_value , isTransparent));
    return true;
  }

  public boolean addNodataMapping(double value, Double new_value, boolean isTransparent) {
    if ((new_value == null) && !(isTransparent)) {
      return false;
    }
    m_nodataMapping.add(new NodataMapping(value, new_value , isTransparent));
    return true;
  }

  public boolean removeNodataMapping(double start, double end) {
    if (start >= end) {
      return false;
    }
    Vector mappings = new Vector();
    for (int i = 0; i < m_nodataMapping.size(); ++i) {
      NodataMapping omap = (NodataMapping)m_nodataMapping.elementAt(i);
      // Doubles are matched with ==, so only mappings added with the exact same bounds are
      // removed. All duplicates go at once. True is returned even when nothing matched.
      if (!(omap.m_isRange && omap.m_nodata_start == start && omap.m_nodata_end == end)) {
        mappings.add(omap);
      }
    }
    // The list is replaced, not edited in place. A Vector obtained earlier from getNodataMapping
    // keeps the old entries.
    m_nodataMapping = mappings;
    return true;
  }

  public void removeNodataMapping(double value) {
    Vector mappings = new Vector();
    for (int i = 0; i < m_nodataMapping.size(); ++i) {
      NodataMapping omap = (NodataMapping)m_nodataMapping.elementAt(i);
      // Only single-value mappings match here. A range starting at this value is kept.
      if (!omap.m_isRange && omap.m_nodata_start == value)
        continue;
      mappings.add(omap);
    }
    m_nodataMapping = mappings;
  }

  /**
   * Returns the live list, so changes made by the caller alter this object's mappings.
   */
  public Vector getNodataMapping() {
    return m_nodataMapping;
  }

  public int getAlpha() {
    return m_alpha;
  }

  public void setAlpha(int alpha) {
    // Negative alpha is clamped to 0. There is no upper bound.
    if (alpha < 0)
      this.m_alpha = 0;
    else
      this.m_alpha = alpha;
  }

  public int getRed() {
    return m_red;
  }

  /**
   * The band number is not validated here. hasColormap later uses it as a 1-based sublayer index.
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

  public boolean hasColormap() {
    // A colormap applies only when all three display bands are the same band.
    if (m_red != m_blue || m_red != m_green) {
      return false;
    }

    Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo layer = null;
    SubLayerInfo objectlayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    // Band numbers are 1-based here: band n is sublayer element n-1.
    if (sublayers != null && sublayers.size() >= m_red)
      layer = (SubLayerInfo)((sublayers == null) ? null : sublayers.elementAt(m_red - 1));

    if ((layer != null && layer.getColormap() != null && 0 < layer.getColormap().getColormapEntries().length) || (objectlayer != null && objectlayer.getColormap() != null && 0 < objectlayer.getColormap().getColormapEntries().length)) {
      return true;
    }
    return false;
  }

  private GeorColormap getColormap() {
    if (!hasColormap()) {
      return null;
    }
    Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo layer = null;
    SubLayerInfo objectlayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    if (sublayers != null && sublayers.size() >= m_red)
      layer = (SubLayerInfo)sublayers.elementAt(m_red - 1);

    // The sublayer's own colormap takes precedence over the object layer's.
    if (layer != null && layer.getColormap() != null && layer.getColormap().getColormapEntries().length > 0){
      return layer.getColormap();
    }
    if (objectlayer != null && objectlayer.getColormap() != null && objectlayer.getColormap().getColormapEntries().length > 0){
      return objectlayer.getColormap();
    }
    return null;
  }
 }

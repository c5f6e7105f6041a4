package oracle.spatial.georaster.image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.SubLayerInfo;

/**
 * The GeoRasterImage class is an image object representing the raster
 * imagery of a GeoRaster object.
 */
public class GeoRasterImage {
  private JGeoRaster m_georaster = null;
  private boolean isVM = false;

  //the bands that represent the red, green and blue portions of this image
  private int m_red, m_green, m_blue;
  /**
   * A nonzero value switches fetches to BIP interleaving and to buildDataBufferIP.
   */
  private int m_IP_operation = 0;
  /**
   * Holds NodataMapping entries; any entry marked transparent forces BIP interleaving on fetch.
   */
  private Vector m_nodataMapping = new Vector();
  /**
   * Recomputed from m_nodataMapping at the start of every non-VM fetch.
   */
  private boolean setTransparent = false;

  /**
   * NODATAMapping object used to map certain band pixel values to new values
   * or to set them as transparent in the new image.
   */
  public class NodataMapping { 
    /**
     * m_isRange tells the two forms apart. The single-value constructor leaves m_nodata_end at
     * 0.0, so that field is meaningful only when m_isRange is true.
     */
    public double m_nodata_start;
    public double m_nodata_end;
    public Double m_new_value;
    public boolean m_isTransparent;
    public boolean m_isRange;

    public NodataMapping(double nodata_start, double nodata_end, 
              Double new_value, boolean isTransparent) {
      m_nodata_start = nodata_start;
      m_nodata_end = nodata_end;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = true;
    }

    public NodataMapping(double nodata_start, 
              Double new_value, boolean isTransparent) {
      m_nodata_start = nodata_start;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = false;
    }
  }

  // Binary search for the colormap entry whose value range holds new_value
  private int getColormapIndex(double[] colormap_values, double new_value) {
    boolean result = false;
    // Entries are ascending upper bounds. Index i covers values greater than entry i-1 and at most
    // entry i, and index 0 takes everything up to entry 0. For {10, 20, 30} and 25, the first
    // probe is index 1 (25 > 20, so min becomes 2) and the second is index 2, which is returned. A
    // value of 35 pushes min to 3, and the method returns 3, the array length, meaning the value
    // is above every entry.
    int max = colormap_values.length;
    int min = -1;

    while (!result) {
      if (min >= colormap_values.length) {
        return colormap_values.length;
      }

      // Because min starts at -1 and max at the length, the first probe is the middle entry: (-1 +
      // 3) / 2 = 1 for three entries.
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

    // m_red is a 1-based band number: the sub-layer for band n is element n-1, and it is read only
    // when the vector holds at least n entries. Red, green and blue must all name the same band,
    // or no grayscale is reported.
    Vector v = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    SubLayerInfo s = null;
    SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    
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
    // Same lookup as hasGrayscale. The red band's sub-layer takes precedence over the object
    // layer, and a grayscale counts only if its table is non-empty.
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
      if((objectLayer != null && objectLayer.getGrayscale() != null 
          && objectLayer.getGrayscale().getGrayscale().length > 0))    
        return objectLayer.getGrayscale();
      else return null;
    }
  
  }  

  /**
   * Retrieves the raster image for the given pyramid level. The raw
   * imagery is reconstructed without compression.
   * @param level pyramid level (or resolution), running from 0 (zero) up
   * to the number of pyramid levels available.
   * @return RenderedImage associated with specified pyramid level
   */
  public RenderedImage getRasterImage(int level) throws Exception {
      // Full extent: xend and yend are passed as the height and width, one past the last row and
      // column, and the target clamps them to height-1 and width-1. The fresh long[4] serves as
      // the cellboundary array.
      return getRasterImage(level, 0, 0, 
             (int)(getDimension().getHeight()),
             (int)(getDimension().getWidth()),
              new long[4]);
  }
  
  /**
   * Same as above, with the user NoData values passed through to getRasterSubset. The overload
   * called here takes the width from the clamped column range.
   */
  public RenderedImage getRasterImage(int level, 
      double[] userDefinedNoDataValues)  throws Exception { 
  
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
         
     return getRasterImage(level, 0, 0, 
             (int)(getDimension().getHeight()),
             (int)(getDimension().getWidth()),
              compression, quality, new long[4]);
  }
  
  public RenderedImage getRasterImage(int level, String compression,
      int quality, double[] userDefinedNoDataValues)   throws Exception {
      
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
    // A null or non-two-dimensional region gives null, not an exception.
    if (region == null || region.getDimensions() != 2) return null;
    double[] reg_mbr = 
    m_georaster.getMetadataObject().getSpatialReferenceInfo()
        .getCellCoordinate(region, level).getMBR();
    // Casting to long truncates the MBR toward zero. The cell coordinates are then shifted by the
    // upper-left (ULT) row and column, when those are set, so that they are relative to the
    // raster's first cell. A ULT row of 100 with MBR rows 150..200 gives rows 50..100.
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
        
    return getRasterImage(level, xMin, yMin, xMax, yMax, cellboundary);
  }
  
  public RenderedImage getRasterImage(int level, 
      JGeometry region, long[] cellboundary, double[]userDefinedNoDataValues)
      throws GeoRasterException, IOException {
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

    // When isVM is set, the request goes to getRasterImageVM unchanged, before any clamping or
    // band handling.
    if(isVM) return getRasterImageVM(level, xstart, ystart, xend, yend,
                                    null, null, 0, null, cellboundary,null);
    long yStart = ystart;
    long xStart = xstart;
    long yEnd = yend;
    long xEnd = xend;
    // Each pyramid level halves both dimensions, so the clamp below uses the level-0 size divided
    // by 2^level. For a raster 1000 wide and 600 high at level 2, columns end at 249 and rows at
    // 149.
    int scale_factor = (int)Math.pow(2,(double)level);
        
    // x is the row and y the column, so the y end is clamped against the width and the x end
    // against the height. Starts below zero become 0.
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
    int quality = 75;
    byte[] image_ba;
    interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int total_bands = getTotalBandNumber();
        
    // setTransparent is recomputed on every fetch and becomes true as soon as any mapping is
    // marked transparent; the loop stops at that entry.
    setTransparent = false;
    for (int i=0; (i<m_nodataMapping.size()) && !setTransparent; i++) {
      setTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
    }
    // Transparency or an image-processing operation forces pixel-interleaved (BIP) bytes, whatever
    // interleaving is stored. The buffer built below therefore always receives BIP in those cases.
    if (setTransparent || m_IP_operation != 0) 
        interleaving = "BIP";
        
    // Cells narrower than 8 bits are requested as 8BIT_U when an image-processing operation is
    // set, or when there is neither a colormap nor a grayscale. Otherwise the stored cell depth is
    // kept. No user NoData values are passed in this overload.
    if ((m_IP_operation != 0) && (cell_depth_bits < 8))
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
        
    // A null subset yields a null image rather than an exception. Failures to build the buffer or
    // the sample model below raise GeoRasterException with code -13463.
    if (image_ba == null) return null;
    // Width comes from the column (y) range and height from the row (x) range, both inclusive.
    // Rows 10..19 and columns 0..99 give h = 10 and w = 100.
    long w = yEnd - yStart +1;
    // When cellboundary is given, its elements 1 and 3 are read as the first and last column after
    // getRasterSubset has run, and they set the width instead of the clamped column range. The
    // height always comes from the clamped rows. With the fresh long[4] passed by the full-extent
    // overloads, the width therefore depends on what getRasterSubset leaves in that array.
    if (cellboundary != null)
        w = cellboundary[3] - cellboundary[1] +1;
    long h = xEnd - xStart +1;
    
    // Convert byte array to DataBuffer
    DataBuffer data_buf;
    // A nonzero m_IP_operation selects the IP buffer builder, which always receives BIP bytes
    // because of the interleaving override above.
    if (m_IP_operation != 0)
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
    RenderedImage renderedImage = (RenderedImage) new BufferedImage(color_model, raster, false, null);
    return renderedImage;

  }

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
    if (setTransparent || m_IP_operation != 0) 
        interleaving = "BIP";
        
    // Same depth choice as the overload without NoData values, with userDefinedNoDataValues passed
    // through on every branch.
    if ((m_IP_operation != 0) && (cell_depth_bits < 8))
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
    // Unlike the overload without user NoData values, this one always takes the width from the
    // clamped column range, even when cellboundary is given.
    long w = yEnd - yStart +1;
    long h = xEnd - xStart +1;
    
    // Convert byte array to DataBuffer
    DataBuffer data_buf;
    if (m_IP_operation != 0)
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
    RenderedImage renderedImage = (RenderedImage) new BufferedImage(color_model, raster, false, null);
    return renderedImage;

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
    if (setTransparent || m_IP_operation != 0) 
        interleaving = "BIP";
        
    // Here an image-processing operation and the no-colormap, no-grayscale case share one branch:
    // with cells under 8 bits, both request 8BIT_U.
    if (((!hasColormap() && !hasGrayscale()) || m_IP_operation != 0) && (cell_depth_bits < 8)) {
      image_ba = m_georaster.getRasterObject().getRasterSubset(level, xStart, 
                yStart, xEnd, yEnd, getBandsString(), total_bands, "8BIT_U", 
                compression, interleaving, quality, cellboundary, null);
      // compression must not be null, since equals is called on it. DEFLATE, JPEG-B and JPEG-F are
      // decompressed locally, and any other name passes the bytes on exactly as returned.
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
    if (m_IP_operation != 0)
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
    RenderedImage renderedImage = (RenderedImage) new BufferedImage(color_model, raster, false, null);
    return renderedImage;

  }
}

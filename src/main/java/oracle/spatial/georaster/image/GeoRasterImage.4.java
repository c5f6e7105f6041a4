package oracle.spatial.georaster.image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.util.Vector;
import javax.media.jai.JAI;
import javax.media.jai.TiledImage;
import javax.media.jai.operator.CompositeDescriptor;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;

/**
 * The GeoRasterImage class provides the ability to retrieve a Java
 * representation of an Image derived from raster cell data of a GeoRaster object.
 * 
 * The class provides methods for windowing, reprojecting and masking the images.
 */
public class GeoRasterImage {
  private JGeoRaster            m_georaster       = null;
  private boolean               isVM                 = false;

  private int                   m_red             = 0;
  private int                   m_green           = 0;
  private int                   m_blue            = 0;
  private int                   m_IP_operation    = 0;
  /**
   * Holds NodataMapping entries. The loops cast each element, so anything else added here throws
   * ClassCastException.
   */
  private Vector                m_nodataMapping   = new Vector();
  protected JGeometry           m_outArea         = null;
  private static JAI            jai;
  private boolean               setTransparent    = false;
  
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
   * NodataMapping is an inner class, so each instance is created from a GeoRasterImage, for
   * example image.new NodataMapping(...).
   */
  public double m_nodata_start;
  public double m_nodata_end;
  public Double  m_new_value;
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
    m_nodata_start    = value_to_map;
    m_new_value       = new_value;
    m_isTransparent   = isTransparent;
    // The single-value form leaves m_nodata_end at 0.0; m_isRange tells readers to ignore it.
    m_isRange         = false;
  }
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
    // In VM mode the call is delegated with the srid passed as a decimal string, and none of the
    // clamping below applies.
    if ( isVM  )
    {
      return getRasterImageVM(level, left, top,width, height, null, null, 0, (new Integer(srid)).toString(), bounds, rotation );
    }
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = width;
    long      tempHeight          = height;
    // resolutionLevel is 2 to the power level, so level 3 divides the dimensions by 8 and level 0
    // leaves them unchanged.
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    int i=0;
    
    // The cap is the level's size from getDimension().getWidth(), divided by 2 to the power level,
    // less one. A width of 1000 at level 2 gives 1000 / 4 = 250, so tempHeight is capped at 249.
    // Only the upper end is capped; negative row and column starts are raised to 0 below.
    if (tempHeight > (int)(this.getDimension().getWidth()/resolutionLevel)-1)
      tempHeight = (int)(this.getDimension().getWidth()/resolutionLevel)-1;

    // Likewise tempWidth is capped from getDimension().getHeight(), with the same integer division
    // and minus one.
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
    
    setTransparent  = false;
    i               = 0;
    // The loop stops at the first mapping marked transparent, and any such mapping forces "BIP"
    // interleaving for the query. setTransparent is a field, so it is reset on every call and
    // keeps the result of the last call.
    while (i<m_nodataMapping.size() && setTransparent==false) {
      setTransparent  = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    if (setTransparent) interleaving = "BIP";
    // Cells below 8 bits with neither a colormap nor a grayscale are requested as "8BIT_U", one
    // byte per cell. Otherwise the stored cell depth is requested.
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
    
    // m_outArea is refreshed before the null check, so it reflects this query even when no data
    // comes back.
    m_outArea   = m_georaster.getRasterObject().getOutArea();
    
    if ( outData == null  ) return null;

    // bounds must hold at least four elements. It is read only after the subset query has filled
    // it, so these reads have to stay after that call.
    long tmpbottom = bounds[1];
	  long tmpleft   = bounds[0];
	  long tmptop    = bounds[3];
	  long tmpright  = bounds[2];

    // Width comes from bounds[3] - bounds[1] + 1 and height from bounds[2] - bounds[0] + 1. These
    // are the bounds the subset query filled in, not the requested window. For example bounds {10,
    // 20, 59, 119} give a width of 100 and a height of 50.
    long actualWidth  = tmptop - tmpbottom + 1;
    long actualHeight = tmpright  - tmpleft + 1;
    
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
    // In VM mode bandsString, compression and tile_size are not passed on; the srid goes as a
    // decimal string.
    if ( isVM  )
    {
      return getRasterImageVM(level, left, top,width, height, null, null, 0, (new Integer(srid)).toString(), bounds, rotation );
    }
    
    long      tempcol             = left;
    long      temprow             = top;
    long      tempWidth           = width;
    long      tempHeight          = height;
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    int i                       = 0;
    
    // Same caps as the uncompressed overload: tempHeight from the width and tempWidth from the
    // height of the level.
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
    // With more than one band and fewer than 8 bits per cell the data is requested as "8BIT_U", so
    // each cell takes a full byte. Otherwise the stored cell depth and the given compression are
    // used.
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

    // Only "DEFLATE", "JPEG-B" and "JPEG-F" are decompressed. Any other compression string leaves
    // the returned bytes as they are.
    if (compression.equals("DEFLATE")) outData = decompressDataDeflate( outData ); else
    if (compression.equals("JPEG-B"))  outData = decompressDataJPEG   ("JPEG-B", outData, this.getTotalBandNumber(), interleaving, tile_size ); else
    if (compression.equals("JPEG-F"))  outData = decompressDataJPEG   ("JPEG-F", outData, this.getTotalBandNumber(), interleaving, tile_size );
    
    // As above, m_outArea is updated even when the result is null.
    m_outArea   = m_georaster.getRasterObject().getOutArea();
    if ( outData == null  ) return null;

    long tmpbottom = bounds[1];
	  long tmpleft   = bounds[0];
	  long tmptop    = bounds[3];
	  long tmpright  = bounds[2];


    // As in the uncompressed overload, width is bounds[3] - bounds[1] + 1 and height is bounds[2]
    // - bounds[0] + 1, both taken from the filled bounds.
    long actualWidth    = tmptop  - tmpbottom + 1;
    long actualHeight   = tmpright - tmpleft + 1;
    
    DataBuffer dt = buildDataBuffer(outData, actualWidth, actualHeight,true);
    if (dt == null) throw new GeoRasterException("-13463;error constructing data buffer");
    
    SampleModel sampleModel = getSampleModel(actualWidth, actualHeight, this.getBandsNumber(bandsString),true);
    if (sampleModel == null) throw new GeoRasterException("-13463;error reconstructing sample model");

    WritableRaster raster = Raster.createWritableRaster ( sampleModel, dt, new Point (0,0));
    
    // More than three bands, or several bands below 8 bits per cell, are returned as a TiledImage
    // built with no color model. All other cases get a BufferedImage with the color model for that
    // band count.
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
      // A packed sample model is wrapped as TYPE_BYTE_BINARY. This needs getColorModel to return
      // an IndexColorModel here, or the cast throws ClassCastException.
      if (sampleModel instanceof MultiPixelPackedSampleModel)
      {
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
  * @param colorForTraue the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getMaskImage( int level,JGeometry queryWindow, Vector bands,int colorForTraue, int colorForFalse, long bounds[]) 
  throws Exception
  {
   // A null or non-2D window returns null before any metadata is read.
   if (queryWindow == null || queryWindow.getDimensions() != 2) return null;
   // the mbr of the spatial window is only used once it is transformed into a cell coordinate window
   
   double[] mbr = this.m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(queryWindow,level).getMBR();
   // The casts truncate toward zero, so a cell coordinate of 12.7 becomes 12 and -0.5 becomes 0.
   long left    = (long)mbr[0];
   long top     = (long)mbr[1];
   long right   = (long)mbr[2];
   long bottom  = (long)mbr[3];
  
   // Positions are made relative to the raster's upper-left coordinate: with an offset of 100, a
   // left of 130 becomes 30. A null coordinate leaves that axis unchanged.
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null) {
    left  = left  - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
    right = right - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue();
   }
   
   if ( m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null) {
    top     = top    - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
    bottom  = bottom - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue();
   }
   return this.getMaskImage(level, left, top, right, bottom, bands, colorForTraue, colorForFalse,bounds); 
  }

 /**
  * Returns the bitmap mask image of the given bands for a spatial query window.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTrue  the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param compression   the compression passed to the mask subset query
  * @param bounds        array of 4 elements passed to the mask subset query

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getMaskImage( int level,JGeometry queryWindow, Vector bands,int colorForTrue, int colorForFalse,String compression, long bounds[]) 
  throws Exception
  {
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
  * @param colorForTrue  the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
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
    int       resolutionLevel     = (int)Math.pow(2, (double)level);
    long      width               = 0;
    long      height              = 0;


    // Here tempHeight and tempWidth hold the bottom and right cell positions, not sizes. They are
    // capped to the last cell of the level as in the image methods.
    if (tempHeight > (int)(this.getDimension().getWidth()   / resolutionLevel)-1) tempHeight = (int)(this.getDimension().getWidth()  / resolutionLevel) - 1;
    if (tempWidth  > (int)(this.getDimension().getHeight()  / resolutionLevel)-1) tempWidth  = (int)(this.getDimension().getHeight() / resolutionLevel) - 1;
    if (temprow < 0) temprow = 0;
    if (tempcol < 0) tempcol = 0;
    
    BufferedImage bufImg = null;
    byte[] ArrayByteBitmap=null;
    // A null bands vector is replaced with band 0 followed by the red, green and blue bands.
    // Duplicates, such as equal red, green and blue, just apply the same mask again. An empty
    // vector returns null before any query.
    if (bands == null)
    {
      bands = new Vector();
      bands.add(new Integer(0));
      bands.add(new Integer(this.getRed()));
      bands.add(new Integer(this.getGreen()));
      bands.add(new Integer(this.getBlue()));
    }

    if (bands.size() == 0) return null;
    
    // Both ends are inclusive: top 0 and a capped bottom of 249 give a width of 250, and left 0
    // with right 99 gives a height of 100. The same width is the row stride used when combining
    // masks and when building the raster.
    width       =      tempHeight     - temprow + 1;
    height      =      tempWidth      - tempcol + 1;
    
    for (int r=0;r<bands.size();r++)
    {
      int index=-1; 
      try
      {
        // Entries that are not Integer, and null entries, throw here and are skipped, so they
        // never stop the other bands from being combined.
        index = ((Integer)bands.elementAt(r)).intValue();
      }
      catch(Exception e) {continue;}
      if (m_georaster.getMetadataObject().hasBitmapMask(index))
      {
        byte[] ArrayByteBitmap1 = m_georaster.getRasterObject().getBitmapMaskSubset(level, tempcol, temprow, tempWidth, tempHeight,index,"8BIT_U","NONE", bounds);
        // The first mask array that is not null becomes the result itself. Later masks write their
        // zeros into that same array.
        if (ArrayByteBitmap1!=null)
        {
          // Masks combine as a logical AND: a cell that is 0 in any later mask becomes 0 in the
          // result. Cells are indexed as sr * width + sc, so every mask returned must hold at
          // least width * height bytes.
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
			// Data type 0 is DataBuffer.TYPE_BYTE. The raster has one band in bank 0 at offset 0,
			// with a scanline stride equal to width.
			WritableRaster raster = Raster.createBandedRaster(0, (int)width, (int)height,(int)width,new int[] {0}, new int[]{0},new Point(0,0));
			raster.setDataElements(0,0,(int)width, (int)height,ArrayByteBitmap);
      
      // Clamping before the byte cast keeps out-of-range colours at the limits. Without it 300
      // would wrap to 44 and -1 would become 255.
      if (colorForTrue>255)  colorForTrue  = 255;
      if (colorForFalse>255) colorForFalse = 255;
      if (colorForTrue<0)    colorForTrue  = 0;
      if (colorForFalse<0)   colorForFalse = 0;
      byte ArrByte[] ={(byte)colorForTrue, (byte)colorForFalse};
			// Index 0 of the two-entry gray palette takes colorForTrue and index 1 takes
			// colorForFalse, so the mask cell values choose between them.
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
  * @param colorForTrue  the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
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
    
    // Both ends are inclusive, so width is bottom - top + 1 and height is right - left + 1, and
    // width is also the row stride.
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
      byte ArrByte[] ={(byte)colorForTrue, (byte)colorForFalse};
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
  * @param colorForTraue the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getRasterImageWithMask( int level,JGeometry queryWindow, Vector bands,int colorForTraue, int colorForFalse, long bounds[])
  {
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
   return this.getRasterImageWithMask(level, left, top, right, bottom, bands, colorForTraue, colorForFalse,bounds); 
  }

 /**
  * Returns the raster image of a spatial query window composited with its bitmap mask.
  *
  * @param level         the pyramid level
  * @param queryWindow   the 2D query window
  * @param bands         the bands whose bitmap masks are combined
  * @param colorForTraue the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param compression   the type of compression
  * @param quality       the image quality
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, or null if the window is not 2D
  **/
  public RenderedImage getRasterImageWithMask( int level,JGeometry queryWindow, Vector bands,int colorForTraue, int colorForFalse,String compression, int quality, long bounds[])
  {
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
   return this.getRasterImageWithMask(level, left, top, right, bottom, bands, colorForTraue, colorForFalse,compression, quality,bounds); 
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
  * @param colorForTraue the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, the raster image alone if there is no mask, or null on error
  **/
  public RenderedImage getRasterImageWithMask( int level,long left, long top,long right,long bottom, Vector bands,int colorForTraue, int colorForFalse, long bounds[])
  {
	 
    // Any exception, including one from fetching the raster image, makes this method return null.
    // When no band has a bitmap mask, the plain raster image is returned without compositing.
    RenderedImage rendImg=null;
    try
    {
      RenderedImage maskImg;
      rendImg = this.getRasterImage(level,left,top,right,bottom,bounds);
      maskImg = this.getMaskImage(level,left,top,right,bottom,bands,colorForTraue,colorForFalse,bounds);
      if (maskImg==null)
        return rendImg;

      // create is a static method of JAI, so the call does not depend on the jai field holding an
      // instance.
      ParameterBlock params = new ParameterBlock();

      // add the 2 images to the parameter block
      params.addSource(rendImg);
      // The same image is given as both sources, and the mask as the alpha of each. Alpha is not
      // premultiplied and goes last, after the colour bands.
      params.addSource(rendImg);
      params.add(maskImg);
      params.add(maskImg);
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
  * @param colorForTraue the gray value for index 0 of the mask color model
  * @param colorForFalse the gray value for index 1 of the mask color model
  * @param compression   the type of compression (the mask uses it only for DEFLATE)
  * @param quality       the image quality
  * @param bounds        array of 4 elements passed to the subset queries

  * @return RenderedImage rendered image object, the raster image alone if there is no mask, or null on error
  **/
  public RenderedImage getRasterImageWithMask( int level,long left, long top,long right,long bottom, Vector bands,int colorForTraue, int colorForFalse,String compression, int quality, long bounds[])
  {
	 
    RenderedImage rendImg=null;
    try
    {
      RenderedImage maskImg;
      rendImg = this.getRasterImage(level,left,top,right,bottom,compression,quality,bounds);
      // The raster image keeps the caller's compression. The mask is fetched with "DEFLATE" when
      // that was asked for and with "NONE" for any other value. A null compression throws by this
      // point at the latest, so the method returns null.
      if (!compression.equals("DEFLATE"))
        compression = "NONE";
      maskImg = this.getMaskImage(level,left,top,right,bottom,bands,colorForTraue,colorForFalse,compression,bounds);
      if (maskImg==null)
        return rendImg;
	      
      // As in the uncompressed overload, the result comes from the static JAI create, with the
      // mask as alpha of both sources.
      ParameterBlock params = new ParameterBlock();

      // add the 2 images to the parameter block
      params.addSource(rendImg);
      params.addSource(rendImg);
      params.add(maskImg);
      params.add(maskImg);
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
   * Returns the number of bands the output image carries, derived from the band selection, the
   * alpha and the nodata mappings.
   */
  public int getTotalBandNumber()
  {
    boolean setTransparent = false;
    int i=0;

    // When m_IP_operation is not 0, only the band selection counts: 1 if red, green and blue are
    // the same band, 3 otherwise.
    if (m_IP_operation != 0)
    {
      if (m_red == m_green && m_red == m_blue)
        return 1; else return 3;
    }
    
    i               = 0;
    // This local flag shadows the field of the same name, so counting bands never changes the
    // field.
    while (i<m_nodataMapping.size() && setTransparent==false) {
      setTransparent  = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
      i++;
    }
    // For "32BIT_REAL" cells a colormap or grayscale gives 1 band; otherwise it is 4 with an alpha
    // and 3 without. Transparent nodata mappings are not counted in this case.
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
    
    // One selected band becomes 2 bands and three become 4 when there is an alpha or a transparent
    // mapping and no colormap or grayscale. Otherwise the result is 1 or 3.
    if (m_red == m_green && m_red == m_blue)
    {
      if ((this.getAlpha()>0 || setTransparent==true) && (this.hasColormap()==false && this.hasGrayscale() == false)) return 2; else return 1;
    }
    else
    {
      if ((this.getAlpha()>0 || setTransparent==true) && (this.hasColormap()==false && this.hasGrayscale() == false)) return 4; else return 3;
    }
  }  
}

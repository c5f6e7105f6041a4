package oracle.spatial.georaster.image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.Vector;
import javax.media.jai.ComponentSampleModelJAI;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.SubLayerInfo;

/**
* This class is responsible for handling various color models / samplers
* supported by JAI for GeoRaster data.
*
*/

public class GeoRasterImage 
{
  private JGeoRaster  m_georaster = null;

  private int      m_red;
  /**
   * m_min and m_max are the range used to scale 32 and 64 bit grayscale values.
   */
  private double   m_min, m_max;

  /**
   * A nonzero value forces 8-bit unsigned models and pixel interleaving.
   */
  private int  m_IP_operation   = 0;

  // Holds NodataMapping objects.
  private Vector   m_nodataMapping = new Vector();
  /**
   * When set, sample models are always pixel-interleaved.
   */
  private boolean  setTransparent = false;
  /**
   * This inner class is used for nodata values and how to map these values.
   * The mapping takes input values from nodata_start to nodata_end, and maps
   * them to new_value. The class also holds a flag for whether the mapped
   * values should be transparent.
   */
  public class NodataMapping
  {
    /**
     * The nodata start value
     */
    public double  m_nodata_start;
    /**
     * The nodata end value
     */
    public double  m_nodata_end;
    /**
     * The new value
     */
    public Double  m_new_value;
    /**
     * Holds if the value should be transparent
     */
    public boolean m_isTransparent;
    /**
     * True if the input value should be within a range,
     * otherwise false if should be exact.
     */
    public boolean m_isRange;
   
    /**
     * Constructor that takes an input range
     */
    public NodataMapping( double start, double end, Double newValue, boolean isTransparent )
    {
      m_nodata_start = start;
      m_nodata_end   = end;
      m_new_value    = newValue;
      m_isTransparent= isTransparent;
      m_isRange = true;
    }

    /**
     * Constructor that takes an input exact value
     */
    public NodataMapping( double start, Double newValue, boolean isTransparent )
    {
      // An exact value leaves m_nodata_end at 0.0; only m_isRange tells the two kinds apart.
      m_nodata_start = start;
      m_new_value    = newValue;
      m_isTransparent= isTransparent;
      m_isRange = false;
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
    int cellDepth = 1;
    byte [] squeue = new byte[2];
    squeue[0] = c0;
    squeue[1] = c1;
    // The same two-entry array serves red, green and blue, so mask value 0 shows as gray c0 and 1
    // as gray c1.
    return new IndexColorModel(cellDepth, squeue.length, squeue, squeue, squeue);
  }

  /**
   * This method generates a java.awt.image.ColorModel from the colormap or
   * grayscale of a single raster, or a component color model otherwise.
   * @return ColorModel
   */
  private ColorModel getColorModel(int totalband) throws GeoRasterException 
  {
    ComponentColorModel ccm = null;
    ColorModel cm = null;
    byte[] red_band = null, green_band = null, blue_band = null;
    IndexColorModel icm = null;
    int dataType = DataBuffer.TYPE_BYTE;

    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    
    // An image processing operation always yields 8-bit unsigned output. getSampleModel applies
    // the same override so both models agree.
    if(m_IP_operation != 0)
    {
    	cellDepth = 8;
    	celldepth = "8BIT_U";
    }

    switch (cellDepth) 
    {
      case 1: 
      case 2: 
      case 4: 
        dataType = DataBuffer.TYPE_BYTE;
        break;
        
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
        
      case 32: 
        if (hasColormap() || hasGrayscale())
          dataType = (getColormap().getColormapEntries().length < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("32BIT_U") || celldepth.equals("32BIT_S"))
          dataType = DataBuffer.TYPE_INT;
        else if (celldepth.equals("32BIT_REAL"))
          dataType = DataBuffer.TYPE_FLOAT;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
        
      case 64: 
        if (hasColormap() || hasGrayscale())
          dataType = (getColormap().getColormapEntries().length < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("64BIT_REAL"))
          dataType = DataBuffer.TYPE_DOUBLE;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
        
      default:
        throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
    }

    // One or two bands get an index or gray model; three or more get an sRGB component model.
    if (totalband < 3)
    {
      byte[] byte_array = null;
      Vector sublayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
      SubLayerInfo sublayer = null;
      String rasterDataType = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
      SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
      // m_red is used as a 1-based position in the sublayer list.
      if (sublayers != null && sublayers.size() >= m_red )
        sublayer = (sublayers == null)?null:(SubLayerInfo)sublayers.elementAt(m_red - 1);
      if ((sublayer != null && sublayer.getColormap() != null && sublayer.getColormap().getColormapEntries().length > 0)
        || (objectLayer != null && objectLayer.getColormap() != null && objectLayer.getColormap().getColormapEntries().length > 0))
      {
      	// substituting ObjectLayer's ColorMap as the SubLayer/Band's ColorMap (if null).
      	sublayer = (sublayer != null && sublayer.getColormap() != null && sublayer.getColormap().getColormapEntries().length > 0)?sublayer:objectLayer;
      	
        // Table size is 2 to the power of cellDepth, so every possible cell value has an entry. At
        // 32 and 64 bits it is 256 or 65536, depending on the number of entries in getColormap().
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
          double coloarray = sublayer.getColormap().getColormapEntry(i).getCellValue();
          int ic0 = sublayer.getColormap().getColormapEntry(i).getRed();
          int ic1 = sublayer.getColormap().getColormapEntry(i).getGreen();
          int ic2 = sublayer.getColormap().getColormapEntry(i).getBlue();
          // A missing alpha means opaque 255. The byte cast turns 255 into -1, which
          // IndexColorModel reads back as unsigned 255.
          double icAlpha = (sublayer.getColormap().getColormapEntry(i).getAlpha()!=null)?sublayer.getColormap().getColormapEntry(i).getAlpha().doubleValue():255;
          
          // Entries are placed by cell value truncated to short. At 32 and 64 bits the entry's
          // position i is the index instead, so the raster must already hold entry positions.
          cellVal = (short)coloarray;
          if(cellDepth >= 32)
          	cellVal = (short)i;
          
          // The first entry also colors every index below its own cell value. An entry at 3 fills
          // 0 to 2 as well.
          if (i == 0)
          {
            start = (short)cellVal;
            red_band[start] = (byte)ic0;
            green_band[start] = (byte)ic1;
            blue_band[start] = (byte)ic2;
            byte bAlpha = (byte)icAlpha;
            alpha = bAlpha;
            for (int j = 0; j < start; j++)
            {
              red_band[j] = (byte)ic0;
              green_band[j] = (byte)ic1;
              blue_band[j] = (byte)ic2;
              byte badum = (byte)alpha;
              byte_array[j] = badum;
            }
          }
          
          int cnt = start;
          // Indices between the previous entry and this one take the previous entry's color. With
          // entries at 3 and 7, indices 4 to 6 get the color of the entry at 3.
          for (int k = cnt; k < cellVal; k++)
          {
            red_band[k] = red_band[start];
            green_band[k] = green_band[start];
            blue_band[k] = blue_band[start];
            byte_array[k] = byte_array[start];
          }
          start = (short)cellVal;
          
          byte red = (byte)ic0;
          byte green = (byte)ic1;
          byte blue = (byte)ic2;
          alpha = (byte)icAlpha;

          red_band[start] = red;
          green_band[start] = green;
          blue_band[start] = blue;
          byte bAlpha = (byte)alpha;
          byte_array[start] = bAlpha;

          // The last entry's color fills the rest of the table, so values above the highest entry
          // still map to a color.
          if(i == (sublayer.getColormap().getColormapEntries().length-1))
          {
            for (int s = start + 1; s < red_band.length; s++)
            {
              red_band[s] = (byte)ic0;
              green_band[s] = (byte)ic1;
              blue_band[s] = (byte)ic2;
              bAlpha = (byte)alpha;
              byte_array[s] = bAlpha;
            }
          }
        }
        
        // IndexColorModel accepts at most 16 bits per index. 32 and 64 bit rasters therefore use 8
        // or 16, matching the table size chosen above.
        if(cellDepth >= 32)
        	cellDepth = (getColormap().getColormapEntries().length < 256)?8:16;
        icm = new IndexColorModel(cellDepth, red_band.length, red_band, green_band, blue_band, byte_array);
        cm = icm;
      }else if((sublayer != null && sublayer.getGrayscale() != null && sublayer.getGrayscale().getGrayscale().length > 0)
              || (objectLayer != null && objectLayer.getGrayscale() != null && objectLayer.getGrayscale().getGrayscale().length > 0)){
        // substituting ObjectLayer's Grayscale as the SubLayer/Band's Grayscale (if null).
      	sublayer = (sublayer != null && sublayer.getGrayscale() != null && sublayer.getGrayscale().getGrayscale().length > 0)?sublayer:objectLayer;
      	
        byte[] gray_band = null;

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
          double testvalx = sublayer.getGrayscale().getGrayscale()[i].getCellValue();
          int ic0 = sublayer.getGrayscale().getGrayscale()[i].getGray();

          int_gray = (short)testvalx;
          if(cellDepth >= 32)
          	int_gray = (short)i;
          
          // scale 32/64 bit cell values into the 16 bit index range
          if(cellDepth == 32)
          {            
            if(rasterDataType.equals("32BIT_S"))
            {
             int_gray = (short)(testvalx / 256 / 256);
             int_gray = (short)((testvalx - m_min) / (m_max - m_min) * 65535);
            }else if(rasterDataType.equals("32BIT_U"))
             {
               int_gray = (short)(testvalx / 256 / 256);
               int_gray = (short)((testvalx - m_min) / (m_max - m_min) * 65535);
             }else if(rasterDataType.equals("32BIT_REAL"))
                   {
                     int_gray = (short)((testvalx - m_min) / (m_max - m_min) * 65535);
                   }
            // The index is the value's place between m_min and m_max scaled to 0..65535. With
            // m_min 0, m_max 1000 and a value of 250 it is 16383.
            int_gray = (short)((testvalx - m_min) / (m_max - m_min) * 65535);
          }else if(cellDepth == 64)
          { 
            int_gray = (short)((testvalx - m_min) / (m_max - m_min) * 65535);
          }

          if (i == 0)
          {
            start = (short)int_gray;
            gray_band[start] = (byte)ic0;
            for (int j = 0; j < start; j++)
            {
              gray_band[j] = (byte)ic0;
            }
          }
          
          int cnt = start;
          for (int k = cnt; k < int_gray; k++)
          {
            gray_band[k] = gray_band[start];
          }
          start = (short)int_gray;  

          gray_band[start] = (byte)ic0;

          if(i == (sublayer.getGrayscale().getGrayscale().length-1))
          {
            for (int s = start + 1; s < gray_band.length; s++)
            {
              gray_band[s] = (byte)ic0;
            }
          }          
        }
        // Same reduction to 8 or 16 bits as for the colormap, based on the grayscale entry count.
        if(cellDepth >= 32)
          cellDepth = (sublayer.getGrayscale().getGrayscale().length < 256)?8:16;

        // The same array serves as red, green and blue, so every index is a shade of gray with no
        // alpha.
        icm = new IndexColorModel(cellDepth, gray_band.length, gray_band, gray_band, gray_band);  
        cm = icm;
      }
      else
      {
        boolean isTransparent = false;
        // A single transparent nodata mapping is enough to require an alpha channel.
        for(int i=0; i < m_nodataMapping.size() && isTransparent == false; i++)
          isTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
        // Alpha is only added to plain component data, never when a colormap or grayscale is
        // present.
        boolean alpha = (getAlpha() > 0 || isTransparent) 
          && !hasColormap() && !hasGrayscale();
        // Null bits means each component uses the full size of dataType.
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
      // Every RGB component takes the full width of the data type, for example 16 bits for
      // TYPE_USHORT.
      int cellDepthBit = DataBuffer.getDataTypeSize(dataType);
      int[] bands = new int[]{cellDepthBit, cellDepthBit, cellDepthBit};
      boolean isTransparent = false;
      for(int i=0; i < m_nodataMapping.size() && isTransparent == false; i++)
        isTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
      boolean alpha = (getAlpha() > 0 || isTransparent) && !hasColormap() && !hasGrayscale();
      // Alpha becomes a fourth component of the same size.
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
    int dataType=DataBuffer.TYPE_BYTE;
    // One bit per pixel, with each row padded to whole bytes as buildMaskDataBuffer produces.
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
    int dataType = DataBuffer.TYPE_BYTE;
    String interleaving = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
    // Transparent or image processing output is always laid out pixel-interleaved, whatever the
    // stored interleaving.
    if (setTransparent || m_IP_operation != 0)
      interleaving = "BIP";
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    // Dimension 2 holds the band count; without it the raster counts as one band.
    int numBands = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2)!=null?m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2).intValue():1;
    
    if(m_IP_operation != 0)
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
        dataType = celldepth.equals("16BIT_U")?DataBuffer.TYPE_USHORT:DataBuffer.TYPE_SHORT; 
        break;
      case 32: 
        if (hasColormap() || hasGrayscale())
          dataType = (getColormap().getColormapEntries().length < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
        else if (celldepth.equals("32BIT_U") || celldepth.equals("32BIT_S"))
          dataType = DataBuffer.TYPE_INT;
        else if (celldepth.equals("32BIT_REAL"))
          dataType = DataBuffer.TYPE_FLOAT;
        else
          throw new GeoRasterException("-13467; The celldepth \"" + celldepth + "\" is not supported for this operation.");
        break;
      case 64: 
        if (hasColormap() || hasGrayscale())
          dataType = (getColormap().getColormapEntries().length < 256)?DataBuffer.TYPE_BYTE:DataBuffer.TYPE_USHORT;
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
          // The band count comes from the caller's totalband, not from the raster's own numBands.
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

          if (interleaving.equals("BSQ"))
          {            
            SampleModel sm = null;
            for(int i=0; i<bandOffsets.length; i++)
            {
              // In BSQ, band i begins after i full planes. For 100 by 50 cells, band 2 starts at
              // 10000.
              bandOffsets[i] = (int)(width*height) * i ;
            }
            
            pixStride = 1;
            lineStride = (int)width;
            
            sm = new ComponentSampleModelJAI(dataType, (int)width, (int)height, pixStride, lineStride, bandOffsets);
            return sm;
          }
          else if (interleaving.equals("BIL"))
          {
            int numofbands = totalband;
            for(int i=0; i<bandOffsets.length; i++)
            {
              bandOffsets[i] = (int)width * i ;
            }
            // In BIL, a stored row holds one line of every band in turn. The row stride is width
            // times the bands, and band i starts i widths in.
            return new ComponentSampleModelJAI(dataType, (int)width, (int)height, 1, (int)(width * numofbands), bandOffsets);
          }
          else if (interleaving.equals("BIP"))
          {
            for(int i=0; i<bandOffsets.length; i++)
            {
              bandOffsets[i] = i;
            }
            // In BIP, the samples of one pixel sit side by side. The pixel stride is the band
            // count and the row stride is bands times width.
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
    int cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
    String celldepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    // The element type returned must match the buffer chosen below; any other array type makes the
    // cast throw ClassCastException.
    Object outArray = convertArrayType(data,(int)width, (int) height, bTransparent);
    switch(cellDepth)
    {
      case 1:  
      case 2:  
      case 4:
      case 8: 
        if (celldepth.equals("8BIT_S"))
          return new DataBufferByte((byte[])outArray, ((byte[])outArray).length/2);
        return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
      case 16: 
        if (celldepth.equals("16BIT_U"))
          return new DataBufferUShort((short[])outArray, ((short[])outArray).length);
        else if (celldepth.equals("16BIT_S"))
          return new DataBufferShort((short[])outArray, ((short[])outArray).length);
        // falls through
      case 32:
        // Colormap or grayscale data holds indices. Above 255 entries they need unsigned shorts,
        // matching the byte or ushort choice in getColorModel.
        if (hasColormap() || hasGrayscale())
        {
          if (getColormap().getColormapEntries().length > 255)
            return new DataBufferUShort((short[])outArray, ((short[])outArray).length);
          return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
        }
        else if (celldepth.equals("32BIT_U"))
          return new DataBufferInt((int[])outArray, ((int[])outArray).length);
        else if (celldepth.equals("32BIT_S"))
          return new DataBufferInt((int[])outArray, ((int[])outArray).length);
        else if (celldepth.equals("32BIT_REAL"))
          return new DataBufferFloat((float[])outArray, ((float[])outArray).length);
        // A 32-bit celldepth other than those listed falls through to the exception.
        break;

      case 64: 
        if (!hasColormap() && !hasGrayscale())
          return new DataBufferDouble((double[])outArray, ((double[])outArray).length);
        if (getColormap().getColormapEntries().length > 255)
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
    // Image processing output is always bytes, as the 8-bit override in the models expects.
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
    // Each output row is rounded up to whole bytes. With width 10 that is 2 bytes per row,
    // remainder 2 and remainderBits 6, so a row spans 16 bits.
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
      // i*8 is the bit offset of output byte i. Rows are padded to a whole number of bytes, so
      // dividing by the padded row width gives the row and the remainder gives the column. For
      // width 10 the padded width is 16, and i = 2 gives row 1, column 0. That is input bit 10,
      // which is byte 1, bit 2.
      int rowCount = i*8/(width+remainderBits);
      int colCount = i*8%(width+remainderBits);
      int inBytePosition = (rowCount*width+colCount)/8;
      int inBitPosition = (rowCount*width+colCount)%8;
      // Joins the bits from inBitPosition onward with the leading bits of the next byte to form
      // eight consecutive input bits. The & 0xFF stops sign bits from spreading into them. When
      // inBitPosition is 0 the shift by 8 adds nothing. Past the end of data, zeros are used.
      byte byte1 = (byte)(data[inBytePosition]<<inBitPosition);
      byte byte2 = (byte)((inBytePosition+1<data.length)?((data[inBytePosition+1] & 0xFF)>>>(8-inBitPosition)):0);
      // The last byte of a row can pick up leading bits of the next row. The mask sample model
      // never reads those pixels, because they lie beyond width.
      outArray[i] = (byte) (byte1|byte2);
    }      
    
    return new DataBufferByte((byte[])outArray, ((byte[])outArray).length);
  }
}

package oracle.spatial.georaster.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Converts GeoRaster cell data of several depths into one byte per sample. It applies the selected
 * linear stretch, piecewise stretch, standard deviation stretch or lookup. The per-band
 * statistics, lookup tables and NODATA mappings are instance state that the conversion reads.
 */
public class GeoRasterImage {
  // JGeoRaster instance
  private JGeoRaster m_georaster = null;
  // Selected image processing operation
  private int m_IP_operation = 0;
  /*
   * Operations parameters
   */  
  // Red band source statistics
  private double m_red_src_min;
  /**
   * The red statistics also drive single-band images. min and max feed the linear, piecewise and
   * lookup scaling. mean and std feed the standard deviation stretch.
   */
  private double m_red_src_max;  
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
  
  //For lookup table
  private int[] m_red_lookup_table      = new int[256];
  /**
   * Each table has 256 entries, indexed by the band value after it is stretched to 0..255. Entries
   * are ints, but only their low 8 bits reach the output.
   */
  private int[] m_green_lookup_table    = new int[256];
  private int[] m_blue_lookup_table     = new int[256];

  // NODATA mapping vector
  private Vector m_nodataMapping    = new Vector();
  /**
   * One NODATA rule: a single value or a start and end pair, with an optional replacement value
   * and a transparency flag. As a non-static inner class, each instance needs an enclosing
   * GeoRasterImage.
   */
  public class NodataMapping {
    public double m_nodata_start;
    public double m_nodata_end;
    /**
     * Boxed so that null can stand for no value.
     */
    public Double m_new_value;
    public boolean m_isTransparent;
    /**
     * Check this before reading m_nodata_end: the single-value constructor never sets it, so it
     * stays 0.0.
     */
    public boolean m_isRange;
    
    public NodataMapping(double start, double end, Double new_value, boolean isTransparent) {
      m_nodata_start = start;
      m_nodata_end = end;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = true;
    }
    
    /**
     * Single-value form. m_nodata_end keeps its default of 0.0.
     */
    public NodataMapping(double start, Double new_value, boolean isTransparent) {
      m_nodata_start = start;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = false;
    }
  };

  // Image processing routine for stretching, standard deviation and lookup.
  // Input data[] array is not modified in place; a new byte array is returned.
  private Object convertArrayTypeIP(byte data[], int cb_min, int cb_max, 
                                    boolean hasColormap) 
    throws IOException, GeoRasterException {
    // Every supported case assigns converted_data before the return, and the default case throws,
    // which the compiler needs for the return to be valid.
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
    
    // Samples are read in order from this stream, and the stream position is the only link between
    // input and output index. DataInputStream throws EOFException past the end, so each loop bound
    // must match the byte width of its read call.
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
    
    // True only for exactly one band. Every other band count takes the three-band paths below.
    boolean monoOrMultiBanded = (getTotalBandNumber() == 1);

    // cellDepth is in bits and picks how wide each sample read is: one byte for 1 to 8, two for
    // 16, four for 32, eight for 64. Output is always one byte per sample, so converted_data is
    // data.length divided by that width. For example, 600 bytes of 16-bit cells give 300 output
    // bytes.
    switch(cellDepth) {
    case 1:
    case 2:
    case 4:
    case 8:
      // Cells narrower than 8 bits are not unpacked here: each input byte is read and converted as
      // one sample.
      converted_data = new byte[data.length];
      // Operations 1 and 2 run the same linear stretch. Any other value of m_IP_operation matches
      // no branch and leaves converted_data all zeros, since Java zero-fills new arrays.
      if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
      { 
          // A single band uses only the red statistics and red table. With more bands, samples are
          // taken as consecutive red, green and blue triples, each position with its own
          // statistics.
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  double temp;
                  int value;
                  value= inStream.readUnsignedByte();
                  // Linear stretch from [min, max] to [0, 255]. 255 is an int but the statistics
                  // are double, so the division is floating point. For example, min 10, max 50 and
                  // value 30 give 255/40*20 = 127.5.
                  temp = (255/(m_red_src_max-m_red_src_min))*(value-m_red_src_min);
                  
                  // Values outside [min, max] scale past 0 or 255. Clamping keeps them there;
                  // otherwise the byte cast would wrap them.
                  if(temp>255) temp=255;
                  if(temp<0) temp=0;
                  // The double-to-byte cast truncates toward zero and keeps the low 8 bits. So
                  // 127.5 becomes 127, and 200 is stored as -56, which reads back as 200 when
                  // treated as unsigned.
                  converted_data[i]=(byte) temp;
              }
          }
          else {                                      // multiBanded
              double temp_red, temp_green, temp_blue;
              // Integer division counts only whole triples. Output bytes for a trailing incomplete
              // triple keep their zero default. For example, 10 samples convert 3 pixels and leave
              // the last byte 0.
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
      else if(m_IP_operation == 3)         // Piecewise linear stretch
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  int value;
                  double temp;
                  value= inStream.readUnsignedByte();
                  // Three linear pieces over the stretched value. [0, 32) is scaled by 4 to [0,
                  // 128). [32, 64) falls from 128 toward 112. From 64 up it rises again from 112.
                  // For example, stretched 16 gives 64, and stretched 48 gives 120.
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
      else if(m_IP_operation == 4)         // Standard Deviation
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  double temp;
                  int value;
                  value= inStream.readUnsignedByte();
                  // Standard deviation stretch: the mean maps to 128 and each standard deviation
                  // moves the result by 64. Mean plus or minus two deviations therefore spans 0 to
                  // 256. For example, mean 100, std 20 and value 140 give 64/20*40+128 = 256,
                  // which is pinned to 255.
                  temp = 64.0/m_red_src_std*(value-m_red_src_mean)+128;                    
                  // Out-of-range results are set to 0 or 255 directly rather than cast, because
                  // the cast would wrap them.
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
                  // -1 and (byte) 255 are the same bit pattern, so this stores 255 just as the
                  // single-band path does.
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
      else if(m_IP_operation == 5)         // Lookup
      {            
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length; i++)
              {
                  int value_r;
                  double temp_red;
                  value_r= inStream.readUnsignedByte();
                  temp_red = (255/(m_red_src_max-m_red_src_min))*(value_r-m_red_src_min);
                  // (int) truncates toward zero, and the result indexes a 256-entry table, so the
                  // stretched value has to lie in [0, 256). The entry is an int, and the byte cast
                  // keeps its low 8 bits; for example, 300 is stored as 44.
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
                  // Each band indexes its own table, scaled with its own min and max.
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
      // The cell depth string sets signedness. 16BIT_S is read with readShort, giving -32768 to
      // 32767. Any other 16-bit string is read unsigned, giving 0 to 65535. Both reads take the
      // two bytes in big-endian order.
      if(cellDepthStr.equals("16BIT_S"))
      {
          // Two input bytes per sample, one output byte per sample.
          converted_data = new byte[data.length/2];
          if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
          { 
              if(monoOrMultiBanded) {
                  // i counts samples, not bytes, which is why the bound is data.length/2.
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
                  // data.length/2/3 is the number of whole pixels. For example, 600 bytes hold 300
                  // samples, or 100 pixels.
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
          else if(m_IP_operation == 3)         // Piecewise linear stretch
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
          else if(m_IP_operation == 4)         // Standard Deviation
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
          else if(m_IP_operation == 5)         // Lookup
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
          converted_data = new byte[data.length/2];
          if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
          { 
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/2; i++)
                  {
                      double temp;
                      int value;
                      // The unsigned read keeps the top bit as magnitude, so the two bytes land in
                      // 0 to 65535 before scaling.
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
          else if(m_IP_operation == 3)         // Piecewise linear stretch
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
          else if(m_IP_operation == 4)         // Standard Deviation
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
          else if(m_IP_operation == 5)         // Lookup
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
      if(cellDepthStr.equals("32BIT_S") || cellDepthStr.equals("32BIT_U"))
      {
          // Four input bytes per sample, whether the 32-bit cells are integers or floats.
          converted_data = new byte[data.length/4];
          if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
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
          else if(m_IP_operation == 3)         // Piecewise linear stretch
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
          else if(m_IP_operation == 4)         // Standard Deviation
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
          else if(m_IP_operation == 5)         // Lookup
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
          // The break sits inside this branch, not after the if-chain, so a 32-bit cell depth
          // string that matches neither test here falls through into case 64. Moving it would
          // change that path.
          break;
      }
      else if(cellDepthStr.equals("32BIT_REAL"))
      {
          converted_data = new byte[data.length/4];
          if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
          { 
              if(monoOrMultiBanded) {
                  for (int i=0; i<data.length/4; i++)
                  {
                      double temp;
                      double value;
                      // The float is widened to double, so the same stretch arithmetic as the
                      // integer paths applies.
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
          else if(m_IP_operation == 3)         // Piecewise linear stretch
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
          else if(m_IP_operation == 4)         // Standard Deviation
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
          else if(m_IP_operation == 5)         // Lookup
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
      // Reached both for 64-bit cells and by fall-through from case 32. Either way, data.length is
      // divided by 8.
      converted_data = new byte[data.length/8];
      if ((m_IP_operation == 1) || (m_IP_operation == 2)) // Normal
      {
          if(monoOrMultiBanded) {
              for (int i=0; i<data.length/8; i++)
              {
                  double temp;
                  double value;
                  // Each readDouble consumes 8 bytes, matching the data.length/8 bound.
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
      else if(m_IP_operation == 3)         // Piecewise linear stretch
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
      else if(m_IP_operation == 4)         // Standard Deviation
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
      else if(m_IP_operation == 5)         // Lookup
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
        // Both streams are closed before throwing, so this path releases them the same way as the
        // normal exit.
        inStream.close();
        byteStream.close();
        // The message quotes the cell depth string, not the bit count, so it names the value that
        // was stored.
        throw new GeoRasterException("-13467; "
                      + "The celldepth \"" + cellDepthStr + "\"" + 
                      " is not supported for this operation.");
    }
    inStream.close();
    byteStream.close();
    
    // The runtime type is always byte[], whichever case produced it.
    return (Object)converted_data;
  } 
}

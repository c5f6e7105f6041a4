package oracle.spatial.georaster.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterVM;

/**
 * Contains methods used to perform operations on a GeoRaster image.
 */

public class GeoRasterImage
{
  private JGeoRaster m_georaster = null;
  private boolean isVM = false;
  private JGeoRasterVM geoRasterVM = null;

  private int m_red;
  private int m_green;
  private int m_blue;
  private int m_IP_operation = 0;
  private Vector m_nodataMapping = new Vector();
  private boolean setTransparent = false;

  /**
   * A negative size in either dimension gives 0 x 0. Larger sizes are cast to int.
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
   * Counts the bands in a comma-separated list of single bands and "start-end" ranges, recursing
   * once per comma. "0,2-4" gives 1 + 3 = 4. A null or empty list, a non-number, a negative single
   * band or a reversed range all raise GeoRasterException.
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
        int star_int = Integer.parseInt(startBand);
        int end_int = Integer.parseInt(endBand);
        if (end_int < star_int)
          throw new GeoRasterException("Invalid bands specification.");
        bandNumber += end_int - star_int + 1;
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
   * Builds the 0-based band list from the 1-based m_red, m_green and m_blue. With transparency but
   * no alpha band, band 0 is appended as the fourth band. Red = green = blue = 1 with transparency
   * gives "0,0".
   */
  private String getBandsString()
  {
    String bands = new String("");
    boolean transparent = false;
    int index = 0;
    // A nonzero m_IP_operation always returns the color bands alone, with no alpha.
    if (m_IP_operation != 0)
    {
      if (m_red == m_green && m_red == m_blue)
        bands = new Integer(m_red - 1).toString();
      else
        bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1);
      return bands;
    }
    while (index < m_nodataMapping.size() && !transparent)
    {
      transparent = ( (NodataMapping) (m_nodataMapping.elementAt(index))).
          m_isTransparent;
      index++;
    }
    // 32BIT_REAL cells never get the transparency filler band. Only an explicit alpha band is
    // added.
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
      if ( (getAlpha() < 1 && !transparent) || (this.hasColormap() | this.hasGrayscale()))
        bands = new Integer(m_red - 1).toString();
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
   * Returns null on any failure. The decoded raster is pixel-interleaved and is converted to BIL
   * or BSQ when asked. The writer taken is the last one registered, and it is only disposed of on
   * success.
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
      reader.setInput(istream, true);

      JPEGQTable qTables[] = new JPEGQTable[nbands];
      JPEGHuffmanTable dcTables[] = new JPEGHuffmanTable[nbands];
      JPEGHuffmanTable acTables[] = new JPEGHuffmanTable[nbands];
      double scale = jpegquality / 100.0d;
      float scaleFactor = (float) scale;
      // The decoder gets its tables from here, not from the stream: the K2 chrominance
      // quantization table scaled by quality/100 (quality 75 gives 0.75), plus the standard
      // chrominance Huffman tables, the same for every band. The quality must therefore match the
      // one used to encode, or the pixels decode wrong.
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
      // Three-band data is read with source bands {2,1,0}, which reverses the band order. Any
      // other band count keeps its order, e.g. {0,1,2,3}.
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
      if (dataBuffer.getDataType() == DataBuffer.TYPE_BYTE)
      {
        decompressedData = ( (DataBufferByte) (raster2.getDataBuffer())).
            getData();
      }
      else if (dataBuffer.getDataType() == DataBuffer.TYPE_INT)
      {
        // Int samples become 4 big-endian bytes each.
        decompressedData = convertIntToByteArray( ( (DataBufferInt) (raster2.
            getDataBuffer())).getData());
      }

      if (interleaving.equals("BIL"))
        decompressedData = cvtBIPtoBIL(decompressedData, bandSize, nbands);
      else if (interleaving.equals("BSQ"))
        decompressedData = cvtBIPtoBSQ(decompressedData, bandSize, pixelSize,
                                       nbands);
      // copy the decompressed data to the output in buffer-sized chunks
      int k = 0;
      // Copies in 512-byte chunks, then the remainder. A 1300-byte result is two full chunks and
      // 276 bytes.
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
   * Expects zlib-wrapped data (nowrap false). Returns null if inflation fails.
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
      // Input is pixel-interleaved, one row of bandSize * bandsNumber bytes at a time. bandSize is
      // the width, pixelSize the height, pixelIndex the row and bandIndex the column. Byte (band
      // b, row r, column c) goes to b*width*height + r*width + c. Width 2, height 1, 3 bands: R0
      // G0 B0 R1 G1 B1 becomes R0 R1 G0 G1 B0 B1.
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

  private byte[] cvtBIPtoBIL(byte[] cellData, long bandSize, long bandsNumber)
  {
    byte[] result = new byte[cellData.length];
    int row = 0;
    int band = 0;
    int inputIndex = 0;
    int pixelIndex = 0;
    for (int i = 0; i < cellData.length; ++i)
    {
      // row holds the first output row for the current image row, so it steps by bandsNumber. Each
      // input row becomes bandsNumber output rows, one per band. Byte (band, column) goes to (row
      // + band) * width + column. Width 2, 3 bands: R0 G0 B0 R1 G1 B1 becomes R0 R1 / G0 G1 / B0
      // B1.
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
   * Big-endian: 0x01020304 is written as 01 02 03 04, so the output is four times the input
   * length.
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
    // Size at resolution level n is the full size divided by 2^n. With 1000 rows at level 2 there
    // are 250 rows, so the last row index is 249. The bottom-right corner is clamped to that, and
    // the upper-left corner to 0. x1 <= x2 is not checked.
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

    // Recomputed on each call from the current nodata mappings. Any one transparent mapping makes
    // the image transparent.
    setTransparent = false;
    int index = 0;
    while (index < m_nodataMapping.size () && !setTransparent)
    {
      setTransparent = ( (NodataMapping) (m_nodataMapping.
                                          elementAt(index))).m_isTransparent;
      index++;
    }
    // A transparent nodata mapping forces pixel interleaving, whatever the metadata says.
    if (setTransparent)
      interleaving = "BIP";
    if (! (this.hasColormap()) && ! (this.hasGrayscale()))
    {
      // Without a colormap or grayscale, cells under 8 bits are requested as 8BIT_U.
      if (bitDepth < 8)
        cellDepth = "8BIT_U";
    }
    if (bands == null || bands.length() == 0)
      bands = getBandsString();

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
    // A null subset yields a null image, not an exception.
    if (cellData == null) return null;
    compression = strPlaceHolderCompression;
    if (compression == null || compression.length() == 0)
      compression = "NONE";

    // Only DEFLATE, JPEG-B and JPEG-F are decompressed here. Any other value leaves cellData as
    // returned. JPEG decoding uses the total band count, not the count in the bands string.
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
    if (outWindow != null)
      windowY1 = outWindow[3] - outWindow[1] + 1;
    long windowX1 = brX1 - ulX1 + 1;
    if (outWindow != null)
      windowX1 = outWindow[2] - outWindow[0] + 1;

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

  /**
   * A single-value mapping leaves m_nodata_end at 0.0 and m_isRange false. m_new_value may be
   * null.
   */
  public class NodataMapping
  {
    public double m_nodata_start;
    public double m_nodata_end;
    public Double m_new_value;
    public boolean m_isTransparent;
    public boolean m_isRange;
    public NodataMapping (double nodata_start, double nodata_end,
                          Double new_value, boolean isTransparent)
    {
      m_nodata_start = nodata_start;
      m_nodata_end = nodata_end;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = true;
    }
    public NodataMapping (double nodata_start, Double new_value,
                          boolean isTransparent)
    {
      m_nodata_start = nodata_start;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = false;
    }
  }
}

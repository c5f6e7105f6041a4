package oracle.spatial.georaster.compress;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.sun.media.jai.codec.SeekableStream;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.compress.codec.BlobDecodeParam;
import oracle.spatial.georaster.compress.codec.BlobImageDecoder;
import oracle.spatial.georaster.rasterio.stream.BlobOutputStream;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * JPEG 2000 coding of raster blocks for Compressor, through the jpeg2000 plug-in of
 * javax.imageio: on byte arrays, on BLOBs and on the blocks of raster data tables. Raw blocks are
 * laid out as Compressor describes them (cell depth code, bands, interleaving, big-endian
 * samples). format is Compressor.JP2_CO for a bare code stream or Compressor.JP2_FULL for a JP2
 * file; the decoder tells the two apart by itself. cratio is 1/compression ratio: a value between
 * 0 and 1 codes (or decodes) only that fraction of the raw bits, any other value is lossless,
 * with one decomposition level for cells of more than 8 bits (with more, 16-bit cells do not come
 * back exact). Cells of more than 16 bits are refused: the plug-in does not give them back.
 * The methods return "NONE" and throw on failure; Compressor turns the exception into its
 * status string.
 */
public class GeorJP2Interface
{
  private static final GeorJP2Interface s_instance = new GeorJP2Interface();

  private GeorJP2Interface()
  {
  }

  /** The coder for the session of con; the coding needs no session, so all share one. */
  public static GeorJP2Interface getInstance( Connection con )
  {
    // con is not used.
    return s_instance;
  }

  /** Codes a raw block held in a byte array and returns the coded bytes. */
  public byte[] compressDataJP2( int format, byte[] srcBlob, int cellDepth, long width,
                                 long height, long numBands, int interleaving, float cratio,
                                 String colorspace ) throws Exception
  {
    // encode closes the cache stream, which flushes it into buf. toByteArray must come after that.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    encode(format, new ByteArrayInputStream(srcBlob), new MemoryCacheImageOutputStream(buf),
           cellDepth, width, height, numBands, interleaving, cratio, colorspace);
    return buf.toByteArray();
  }

  /**
   * Codes the raw block of srcBlob into dstBlob, reading the source as it codes and writing
   * straight into the destination.
   * @param colorspace "ycbccolorspace" or "jpegcolorspace" turn the component transformation on,
   *                   "rgbcolorspace" or "graycolorspace" off; blank keeps the coder's default
   */
  public String compressDataJP2Scalable( int format, BLOB srcBlob, BLOB dstBlob, int cellDepth,
                                         long width, long height, long numBands,
                                         int interleaving, float cratio, String colorspace )
    throws Exception
  {
    // Only the source stream is closed here; encode closes the destination.
    try (InputStream is = srcBlob.getBinaryStream())
    {
      encode(format, is, new BlobOutputStream(dstBlob), cellDepth, width, height, numBands,
             interleaving, cratio, colorspace);
    }
    return "NONE";
  }

  /**
   * Codes the raw blocks of raster rid1 in table rdt1 into the blocks of raster rid2 in table
   * rdt2, at pyramid level pLevel or, if it is -1, at every level. In that all-levels pass a
   * reduced level that fits in half a block holds only the reduced image (colDim x rowDim
   * divided by 2^level), as Compressor.compressDataJPEG has it.
   */
  public String compressDataJP2( int format, Connection con, String rdt1, NUMBER rid1,
                                 String rdt2, NUMBER rid2, int pLevel, int cellDepth, long width,
                                 long height, long numBands, int interleaving, float cratio,
                                 String colorspace, long rowDim, long colDim ) throws Exception
  {
    forEachBlock(con, rdt1, rid1, rdt2, rid2, pLevel, (source, target, level) ->
    {
      // Example: colDim 512 and width 512 at level 2 give 128 <= 256, so the block is coded as 128
      // columns, not 512. At level 1, 256 <= 256 also counts as reduced.
      boolean reduced = pLevel == -1 && level > 0 && (colDim >> level) <= width / 2
        && (rowDim >> level) <= height / 2;
      compressDataJP2Scalable(format, source, target, cellDepth,
                              reduced ? colDim >> level : width, reduced ? rowDim >> level : height,
                              numBands, interleaving, cratio, colorspace);
    });
    return "NONE";
  }

  /**
   * Decodes the block in srcBlob into dstBlob as raw cells: those of the window from
   * (startPixX, startPixY) to (endPixX, endPixY), both included, within the decoded image (an
   * end below 0 stands for the last column or row), in the bands listed (all if bands is null).
   * @param resolution the resolution level to decode, as J2KImageReadParam takes it (-1 the full
   *                   resolution)
   * @param bands      band numbers from 0, separated by commas, each a number or a range "a-b"
   */
  public String decompressDataJP2( int format, BLOB srcBlob, BLOB dstBlob, int cellDepth,
                                   long numBands, int interleaving, float cratio, int resolution,
                                   long startPixX, long startPixY, long endPixX, long endPixY,
                                   String bands ) throws Exception
  {
    Raster image;
    try (InputStream is = srcBlob.getBinaryStream())
    {
      image = read(is, numBands, cellDepth, cratio, resolution);
    }
    int[] bandList = bandList(bands);
    long lastX = endPixX < 0 ? image.getWidth() - 1 : endPixX;
    long lastY = endPixY < 0 ? image.getHeight() - 1 : endPixY;
    // The window is clipped to the decoded image, so an end past the last cell is cut back.
    Rectangle window = new Rectangle((int)startPixX, (int)startPixY,
                                     (int)(lastX - startPixX + 1), (int)(lastY - startPixY + 1))
      .intersection(image.getBounds());
    // out is placed at the window's origin. Pasting the image at (0, 0) then leaves only the
    // window's cells.
    WritableRaster out = raster(window, bandList == null ? numBands : bandList.length,
                                cellDepth, interleaving);
    paste(out, image, 0, 0, bandList);
    store(out, dstBlob);
    return "NONE";
  }

  /**
   * Decodes the blocks of raster rid1 in table rdt1 into the blocks of raster rid2 in table rdt2,
   * at pyramid level pLevel or, if it is -1, at every level. Each block is decoded as the BLOB
   * form of this method does it, with the same window, bands and resolution.
   */
  public String decompressDataJP2( int format, Connection con, String rdt1, NUMBER rid1,
                                   String rdt2, NUMBER rid2, int pLevel, int cellDepth,
                                   long numBands, int interleaving, float cratio, int resolution,
                                   long startPixX, long startPixY, long endPixX, long endPixY,
                                   String bands ) throws Exception
  {
    forEachBlock(con, rdt1, rid1, rdt2, rid2, pLevel, (source, target, level) ->
      decompressDataJP2(format, source, target, cellDepth, numBands, interleaving, cratio,
                        resolution, startPixX, startPixY, endPixX, endPixY, bands));
    return "NONE";
  }

  /**
   * Decodes the window from (startPixX, startPixY) to (endPixX, endPixY), both included, of
   * raster rid1 at pyramid level pLevel in table rdt1 into dstBlob as raw cells, in the bands
   * listed (all if bands is null; see the BLOB form). Block (row r, column c) holds the cells
   * from (ultx + c * columnBlockSize, ulty + r * rowBlockSize) on, with all the bands; only the
   * blocks that meet the window are read.
   */
  public String decompressDataJP2( int format, Connection con, String rdt1, NUMBER rid1,
                                   BLOB dstBlob, int pLevel, int cellDepth, long numBands,
                                   int interleaving, float cratio, int resolution,
                                   long startPixY, long startPixX, long endPixY, long endPixX,
                                   String bands, long rowBlockSize, long columnBlockSize,
                                   long ultx, long ulty ) throws Exception
  {
    // Here the window arguments come row first (startPixY, startPixX), unlike the BLOB form. The
    // window is in raster cell coordinates.
    int[] bandList = bandList(bands);
    WritableRaster out = raster(new Rectangle((int)startPixX, (int)startPixY,
                                              (int)(endPixX - startPixX + 1),
                                              (int)(endPixY - startPixY + 1)),
                                bandList == null ? numBands : bandList.length, cellDepth,
                                interleaving);
    PreparedStatement ps = con.prepareStatement(
      "select rasterblock, rowblocknumber, columnblocknumber from "
      + Compressor.qualifiedTableName(con, rdt1) + " where rasterid = ? and pyramidlevel = ?"
      + " and rowblocknumber between ? and ? and columnblocknumber between ? and ?");
    try
    {
      ((OraclePreparedStatement)ps).setNUMBER(1, rid1);
      ps.setInt(2, pLevel);
      // Block numbers come from offsets from the upper-left corner. Example: ulty 0, rowBlockSize
      // 256, rows 300 to 700 give block rows 1 to 2.
      ps.setLong(3, (startPixY - ulty) / rowBlockSize);
      ps.setLong(4, (endPixY - ulty) / rowBlockSize);
      ps.setLong(5, (startPixX - ultx) / columnBlockSize);
      ps.setLong(6, (endPixX - ultx) / columnBlockSize);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        Raster block;
        try (InputStream is = rs.getBlob(1).getBinaryStream())
        {
          block = read(is, numBands, cellDepth, cratio, resolution);
        }
        // Column 3 is the column block number and column 2 the row block number. Swapping them
        // misplaces every block.
        paste(out, block, (int)(ultx + rs.getLong(3) * columnBlockSize),
              (int)(ulty + rs.getLong(2) * rowBlockSize), bandList);
      }
      // If the loop throws, closing the statement in finally also closes this result set.
      rs.close();
    }
    finally
    {
      ps.close();
    }
    store(out, dstBlob);
    return "NONE";
  }

  /** What is done with a block: its source and target BLOBs, and its pyramid level. */
  private interface BlockAction
  {
    void run( BLOB source, BLOB target, int level ) throws Exception;
  }

  /**
   * Hands action each block of raster rid2 in rdt2 (at pLevel, or at every level if it is -1)
   * as target, locked for writing, with the block of raster rid1 in rdt1 at the same place as
   * source. Empty sources are skipped; a target with no source is an error.
   */
  private static void forEachBlock( Connection con, String rdt1, NUMBER rid1, String rdt2,
                                    NUMBER rid2, int pLevel, BlockAction action )
    throws Exception
  {
    // for update locks the target rows so that their BLOBs can be written.
    PreparedStatement list = con.prepareStatement(
      "select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from "
      + Compressor.qualifiedTableName(con, rdt2) + " where rasterid = ?"
      + (pLevel != -1 ? " and pyramidlevel = ?" : "") + " for update");
    PreparedStatement find = con.prepareStatement(
      "select rasterblock from " + Compressor.qualifiedTableName(con, rdt1) + " where rasterid = ?"
      + " and pyramidlevel = ? and bandblocknumber = ? and rowblocknumber = ?"
      + " and columnblocknumber = ?");
    try
    {
      ((OraclePreparedStatement)list).setNUMBER(1, rid2);
      if (pLevel != -1)
        list.setInt(2, pLevel);
      ResultSet rs = list.executeQuery();
      while (rs.next())
      {
        ((OraclePreparedStatement)find).setNUMBER(1, rid1);
        // Columns 2 to 5 of list are copied into placeholders 2 to 5 of find in the same order.
        // The two column lists must stay in step.
        for (int i = 2; i <= 5; i++)
          find.setInt(i, rs.getInt(i));
        ResultSet found = find.executeQuery();
        if (!found.next())
          throw new GeoRasterException("-13485;");
        BLOB source = (BLOB)found.getBlob(1);
        // An empty source leaves its target as it was.
        if (source.length() > 0)
          action.run(source, (BLOB)rs.getBlob(1), rs.getInt(2));
        found.close();
      }
      rs.close();
    }
    finally
    {
      list.close();
      find.close();
    }
  }

  /** Codes the raw block read from in into out, which is closed after. */
  private static void encode( int format, InputStream in, ImageOutputStream out, int cellDepth,
                              long width, long height, long numBands, int interleaving,
                              float cratio, String colorspace ) throws Exception
  {
    int bits = Compressor.getCellDepthVal(cellDepth);
    if (bits > 16)
      throw new GeoRasterException("-13466; Unsupported celldepth.");
    int n = (int)numBands;
    BlobDecodeParam raw = new BlobDecodeParam();
    raw.setWidth(width);
    raw.setHeight(height);
    // The whole block is one tile.
    raw.setTileWidth((int)width);
    raw.setTileHeight((int)height);
    raw.setSampleModel(Compressor.getSampleModel(width, height, numBands, interleaving,
                                                 cellDepth));
    // A color model is set only for 1, 3 or 4 bands: gray for one, sRGB for three and four, with
    // the fourth band as alpha. Other band counts get none here.
    if (n == 1 || n == 3 || n == 4)
    {
      int[] sizes = new int[n];
      Arrays.fill(sizes, bits);
      raw.setColorModel(new ComponentColorModel(
        ColorSpace.getInstance(n == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), sizes, n == 4,
        false, n == 4 ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
        Compressor.getDataBufferType(cellDepth)));
    }
    // next() throws NoSuchElementException when no jpeg2000 writer is on the class path.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
    try
    {
      J2KImageWriteParam param = (J2KImageWriteParam)writer.getDefaultWriteParam();
      param.setWriteCodeStreamOnly(format == Compressor.JP2_CO);
      if (cratio > 0 && cratio < 1)
      {
        param.setLossless(false);
        param.setFilter(J2KImageWriteParam.FILTER_97);
        // The encoding rate is in bits per pixel. Example: cratio 0.1 with 3 bands of 8 bits gives
        // 2.4, about 10:1. FILTER_97 is the irreversible wavelet.
        param.setEncodingRate(cratio * n * bits);
      }
      else if (bits > 8)
        param.setNumDecompositionLevels(1);
      // The name is trimmed and compared case-insensitively. Any other non-blank value, unknown
      // ones too, turns the transformation on.
      String space = colorspace == null ? "" : colorspace.trim().toLowerCase();
      if (space.length() > 0)
        param.setComponentTransformation(!space.equals("rgbcolorspace")
                                         && !space.equals("graycolorspace"));
      writer.setOutput(out);
      SeekableStream stream = SeekableStream.wrapInputStream(in, true);
      writer.write(null, new IIOImage(new BlobImageDecoder(stream, raw).decodeAsRenderedImage(0),
                                      null, null), param);
      stream.close();
    }
    finally
    {
      writer.dispose();
      // out is closed even when coding fails.
      out.close();
    }
  }

  /** Decodes the image read from in at the resolution level, at the fraction cratio of its bits. */
  private static Raster read( InputStream in, long numBands, int cellDepth, float cratio,
                              int resolution ) throws Exception
  {
    ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg2000").next();
    try (ImageInputStream iis = new MemoryCacheImageInputStream(in))
    {
      reader.setInput(iis);
      J2KImageReadParam param = (J2KImageReadParam)reader.getDefaultReadParam();
      param.setResolution(resolution);
      if (cratio > 0 && cratio < 1)
        param.setDecodingRate(cratio * numBands * Compressor.getCellDepthVal(cellDepth));
      return reader.read(0, param).getRaster();
    }
    finally
    {
      reader.dispose();
    }
  }

  /** A raster over the area with the layout Compressor gives raw blocks. */
  private static WritableRaster raster( Rectangle area, long numBands, int cellDepth,
                                        int interleaving ) throws GeoRasterException
  {
    // The raster sits at the area's location, so its coordinates are those of the area.
    return Raster.createWritableRaster(
      Compressor.getSampleModel(area.width, area.height, numBands, interleaving, cellDepth),
      area.getLocation());
  }

  /** Copies into out the bands listed (all if null) of image placed at (x, y), where they meet. */
  private static void paste( WritableRaster out, Raster image, int x, int y, int[] bands )
  {
    Rectangle part = out.getBounds().intersection(
      new Rectangle(x, y, image.getWidth(), image.getHeight()));
    if (!part.isEmpty())
      out.setRect(image.createChild(image.getMinX() + part.x - x, image.getMinY() + part.y - y,
                                    part.width, part.height, part.x, part.y, bands));
  }

  /** Writes the samples of raster into blob as raw big-endian data elements. */
  private static void store( WritableRaster raster, BLOB blob ) throws Exception
  {
    DataBuffer data = raster.getDataBuffer();
    byte[] bytes;
    // getData gives the first bank. Signed and unsigned shorts go through the same big-endian
    // conversion.
    switch (data.getDataType())
    {
      case DataBuffer.TYPE_BYTE:
        bytes = ((DataBufferByte)data).getData();
        break;
      case DataBuffer.TYPE_USHORT:
        bytes = Compressor.convertShortToByteArray(((DataBufferUShort)data).getData());
        break;
      case DataBuffer.TYPE_SHORT:
        bytes = Compressor.convertShortToByteArray(((DataBufferShort)data).getData());
        break;
      case DataBuffer.TYPE_INT:
        bytes = Compressor.convertIntToByteArray(((DataBufferInt)data).getData());
        break;
      default:
        throw new GeoRasterException("-13466; Unsupported celldepth.");
    }
    try (OutputStream os = blob.getBinaryOutputStream())
    {
      os.write(bytes);
    }
  }

  /** The band numbers listed in bands ("0,2" or "0-2"), or null for all bands. */
  private static int[] bandList( String bands )
  {
    if (bands == null || bands.trim().length() == 0)
      return null;
    List<Integer> list = new ArrayList<>();
    for (String part : bands.split(","))
    {
      // Example: "0,2-4" gives 0, 2, 3, 4. A part whose start exceeds its end, such as "3-1", adds
      // nothing. Duplicates are kept, and a non-number throws NumberFormatException.
      String[] ends = part.trim().split("-");
      for (int b = Integer.parseInt(ends[0].trim());
           b <= Integer.parseInt(ends[ends.length - 1].trim()); b++)
        list.add(b);
    }
    return list.stream().mapToInt(Integer::intValue).toArray();
  }
}

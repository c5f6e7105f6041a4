package oracle.spatial.georaster.rasterio;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Dimension;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.util.Util;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * A raster object being imported or exported: the raster loaded from its database value,
 * with the storage parameters of an import (blocking, compression, georeferencing). store writes
 * the raster's metadata, and for an import its blocks, through the connection: the rows of the
 * raster data table and the raster object's own row, and returns the new raster object.
 * <p>
 * Blocks hold their cells band by band (BSQ), row by row, big-endian, padded with zeros to the
 * full block size; edge blocks of a regular blocking are padded.
 */
public class JGeoRasterAdapter
{
  /** The raster; for an import its metadata is replaced when the image is stored. */
  public JGeoRaster m_jgeor = null;

  /** Whether blocks are made as square as the dimensions allow with the least padding. */
  public boolean optimizeBlock = false;

  /** Block size used when blocking is asked for without one. */
  private static final int DEFAULT_BLOCK_SIZE = 256;
  /**
   * Chunk size for copying the source stream in storeFromStream, also given to
   * Compressor.compressData.
   */
  private static final int BUFFER_SIZE = 32768;

  /**
   * The raster object as last loaded or stored. store(Connection) builds the new one from its
   * attributes, and a STRUCT other than this one is loaded as the next raster of a multi-image
   * file.
   */
  private STRUCT   m_struct = null;
  private boolean  m_hasMetadata = false;
  /**
   * Attribute 1 of the raster object. It is written back as loaded unless setValsWFOnly replaces
   * it.
   */
  private Object   m_spatialExtent = null;

  private int     m_blockSizeX = -1;
  private int     m_blockSizeY = -1;
  private int     m_blockSizeB = -1;
  private boolean m_mustBlock = true;
  private String  m_compressionFormat = RasterInfo.COMPRESSION_NONE;
  private int     m_compressionQuality = 75;
  private float   m_compressionRatio = 0;
  private String  m_jp2ColorSpace = null;
  private boolean m_isGeotiff = false;
  private boolean m_gtfRaster = true;
  private boolean m_spExtFlag = false;
  private int     m_srid = 0;
  private GeoRasterSRSAdapter m_srs = null;
  private int     m_exptStartPixX = 0;
  private int     m_exptStartPixY = 0;
  /**
   * Image of a multi-image file that storeFromStream reads; advanced only by moveToNextImageJP2.
   */
  private int     m_imageIndex = 0;

  /**
   * Loads the raster object. A raster object without metadata (as a new one is) loads with empty
   * metadata, and getMetadataObject gives null until an image is stored.
   * @param forUpdate the caller's lock request; not consulted
   * @param serverSide whether the call runs in the database; not consulted
   * @return this
   */
  public JGeoRasterAdapter load( STRUCT georaster, Connection conn, boolean forUpdate,
                                 boolean serverSide )
    throws SQLException, GeoRasterException
  {
    Object[] attributes = georaster.getAttributes();
    // Attribute 4 holds the metadata. When it is null, a minimal document stands in so the
    // JGeoRaster can be built, and m_hasMetadata stays false until store.
    m_hasMetadata = attributes[4] != null;
    if (!m_hasMetadata)
      attributes[4] = "<georasterMetadata/>";
    m_jgeor = new JGeoRaster(new STRUCT(georaster.getDescriptor(), conn, attributes));
    // The STRUCT as passed in, not the one with the placeholder, so store compares and copies the
    // caller's object.
    m_struct = georaster;
    m_spatialExtent = attributes[1];
    return this;
  }

  /**
   * Loads the first of the raster objects that the images of a multi-image file go to; the others
   * are loaded as their images are stored [see load(STRUCT, Connection, boolean, boolean)].
   */
  public JGeoRasterAdapter load( STRUCT[] georaster, Connection conn, boolean forUpdate,
                                 boolean serverSide )
    throws SQLException, GeoRasterException
  {
    // Only the first is loaded here; each store given a different STRUCT loads that one through
    // loadNext.
    return load(georaster[0], conn, forUpdate, serverSide);
  }

  /** Goes on to the next image of a multi-image JPEG 2000 file. */
  public void moveToNextImageJP2( Connection conn, boolean serverSide )
  {
    m_imageIndex++;
  }

  /** The metadata, or null if the raster object has none. */
  public JGeoRasterMeta getMetadataObject()
  {
    // Before store, the loaded metadata is only the placeholder, so it is hidden.
    return m_hasMetadata ? m_jgeor.getMetadataObject() : null;
  }

  public NUMBER getRasterIdNumber()
  {
    return m_jgeor.getRasterID();
  }

  public String getRasterDataTable()
  {
    return m_jgeor.getRasterDataTable();
  }

  /** The number of bands (1 for a raster without a band dimension). */
  public int getNumBands()
  {
    Long bands = m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.BAND_DIMENSION);
    // getDimensionSize gives null when there is no band dimension.
    return (bands == null) ? 1 : bands.intValue();
  }

  /** The raster's size: width in columns, height in rows. */
  public Dimension getGeometricDimension()
  {
    RasterInfo ri = m_jgeor.getMetadataObject().getRasterInfo();
    // Dimension takes width first, so columns come before rows.
    return new Dimension(ri.getDimensionSize(RasterInfo.COLUMN_DIMENSION).intValue(), ri.getDimensionSize(RasterInfo.ROW_DIMENSION).intValue());
  }

  public String getCellDepthText()
  {
    return m_jgeor.getMetadataObject().getRasterInfo().getCellDepth();
  }

  /** Block width; -1 for the default. */
  public int getBlockSizeX()
  {
    return m_blockSizeX;
  }

  public void setBlockSizeX( int blockSizeX )
  {
    m_blockSizeX = blockSizeX;
  }

  /** Block height; -1 for the default. */
  public int getBlockSizeY()
  {
    return m_blockSizeY;
  }

  public void setBlockSizeY( int blockSizeY )
  {
    m_blockSizeY = blockSizeY;
  }

  /** Bands in a block; -1 for all. */
  public int getBlockSizeB()
  {
    return m_blockSizeB;
  }

  public void setBlockSizeB( int blockSizeB )
  {
    m_blockSizeB = blockSizeB;
  }

  /** Whether the raster is blocked (the default); false stores it as one block. */
  public boolean getMustBlock()
  {
    return m_mustBlock;
  }

  public void setMustBlock( boolean mustBlock )
  {
    m_mustBlock = mustBlock;
  }

  /** NONE (the default), DEFLATE, JPEG-F or, for a JPEG 2000 file kept as it is, JP2-F. */
  public String getCompressionFormat()
  {
    return m_compressionFormat;
  }

  public void setCompressionFormat( String compressionFormat )
  {
    m_compressionFormat = compressionFormat;
  }

  /** JPEG quality from 0 to 100; 75 by default. */
  public void setCompressionQuality( int compressionQuality )
  {
    m_compressionQuality = compressionQuality;
  }

  /** JPEG 2000 compression ratio; 0 (lossless) by default. */
  public float getCompressionRatio()
  {
    return m_compressionRatio;
  }

  public void setCompressionRatio( float compressionRatio )
  {
    m_compressionRatio = compressionRatio;
  }

  /** JPEG 2000 color space, RGB or MULTI; null by default. */
  public String getJP2ColorSpace()
  {
    return m_jp2ColorSpace;
  }

  public void setJP2ColorSpace( String jp2ColorSpace )
  {
    m_jp2ColorSpace = jp2ColorSpace;
  }

  /** Whether a TIFF source is read as a GeoTIFF. */
  public boolean isGeotiff()
  {
    return m_isGeotiff;
  }

  public void setIsGeotiff( boolean isGeotiff )
  {
    m_isGeotiff = isGeotiff;
  }

  /** Whether a GeoTIFF's cells are imported (the default) or only its georeferencing. */
  public boolean getGtfRaster()
  {
    return m_gtfRaster;
  }

  public void setGtfRaster( boolean gtfRaster )
  {
    m_gtfRaster = gtfRaster;
  }

  /** Whether the georeferenced footprint becomes the raster object's spatial extent. */
  public void setSpExtFlag( boolean spExtFlag )
  {
    m_spExtFlag = spExtFlag;
  }

  /** The SRID given for the import; 0 takes that of the georeferencing source. */
  public int getSRID()
  {
    return m_srid;
  }

  public void setSRID( int srid )
  {
    m_srid = srid;
  }

  /** The georeferencing that setValsWFOnly applies. */
  public void setSRS( GeoRasterSRSAdapter srs )
  {
    m_srs = srs;
  }

  /** Column of the raster's first exported cell. */
  public int getExptStartPixX()
  {
    return m_exptStartPixX;
  }

  public void setExptStartPixX( int exptStartPixX )
  {
    m_exptStartPixX = exptStartPixX;
  }

  /** Row of the raster's first exported cell. */
  public int getExptStartPixY()
  {
    return m_exptStartPixY;
  }

  public void setExptStartPixY( int exptStartPixY )
  {
    m_exptStartPixY = exptStartPixY;
  }

  /** Deletes the raster's blocks, at every pyramid level, before new ones are stored. */
  public void overwriteHandler( Connection conn ) throws SQLException
  {
    // Matches only on rasterId, so blocks of every pyramid level and band go.
    PreparedStatement stmt = conn.prepareStatement(
      "DELETE FROM " + rasterDataTable(conn) + " WHERE rasterId = ?");
    stmt.setBigDecimal(1, m_jgeor.getRasterID().bigDecimalValue());
    stmt.executeUpdate();
    stmt.close();
  }

  /**
   * Applies the georeferencing given by setSRS, if any, to the metadata, in the SRID given by
   * setSRID, if any, and, if asked, sets the spatial extent from it.
   */
  public void setValsWFOnly( Connection conn ) throws GeoRasterException
  {
    JGeoRasterMeta meta = m_jgeor.getMetadataObject();
    SpatialReferenceInfo sri = meta.getSpatialReferenceInfo();
    // setSRS runs first, so a non-zero SRID given by setSRID overrides the model SRID it sets.
    if (m_srs != null)
      m_srs.setSRS(m_jgeor);
    if (m_srid != 0)
      sri.setModelSRID(Integer.valueOf(m_srid));
    // The extent is only replaced when asked for and the raster is georeferenced; otherwise the
    // loaded one stays.
    if (!m_spExtFlag || !Boolean.TRUE.equals(sri.isReferenced()))
      return;
    RasterInfo ri = meta.getRasterInfo();
    // the corners of the cells: with CENTER a cell coordinate is the centre of its cell
    double off = "CENTER".equalsIgnoreCase(sri.getModelCoordinateLocation()) ? -0.5 : 0;
    double row = ri.getULTCoordinate(RasterInfo.ROW_DIMENSION).longValue() + off;
    double column = ri.getULTCoordinate(RasterInfo.COLUMN_DIMENSION).longValue() + off;
    double rows = ri.getDimensionSize(RasterInfo.ROW_DIMENSION).longValue();
    double columns = ri.getDimensionSize(RasterInfo.COLUMN_DIMENSION).longValue();
    // Cell-space ring, closed by repeating the first corner: 5 points, so 10 ordinates. For
    // example, a 100 x 200 raster at (0,0) in CENTER gives (-0.5,-0.5), (99.5,-0.5), (99.5,199.5),
    // (-0.5,199.5), (-0.5,-0.5).
    double[][] corners = {{row, column}, {row + rows, column}, {row + rows, column + columns},
                          {row, column + columns}, {row, column}};
    double[] ordinates = new double[10];
    for (int i = 0; i < corners.length; i++)
    {
      double[] xy = sri.getModelCoordinate(corners[i][0], corners[i][1], 0);
      ordinates[2 * i] = xy[0];
      ordinates[2 * i + 1] = xy[1];
    }
    // The polygon is in the model SRID, so that SRID must be set once the raster is referenced.
    m_spatialExtent = JGeometry.store(JGeometry.createLinearPolygon(ordinates, 2,
                                                                    sri.getModelSRID().intValue()), conn);
  }

  /**
   * Stores the metadata: the raster object's row gets the new raster object.
   * @return the new raster object
   */
  public STRUCT store( Connection conn ) throws SQLException, GeoRasterException
  {
    Object[] attributes = m_struct.getAttributes();
    attributes[0] = BigDecimal.valueOf(m_jgeor.getMetadataObject().getObjectInfo().getRasterType().intValue());
    attributes[1] = m_spatialExtent;
    // The whole metadata, including any new blocking and georeferencing, replaces attribute 4.
    attributes[4] = new CLOB(m_jgeor.getMetadataObject().getXMLString());
    STRUCT georaster = new STRUCT(m_struct.getDescriptor(), conn, attributes);
    // a raster object is found in its table through the raster system data
    if (m_jgeor.getGeoRasterTable() != null)
    {
      String column = Util.enquoteNameSQLName(conn, m_jgeor.getGeoRasterColumn());
      // The row is found by the old object's data table and ID. Neither changes, so the WHERE
      // clause still matches after the update.
      PreparedStatement stmt = conn.prepareStatement(
        "UPDATE " + qualified(conn, m_jgeor.getGeoRasterTable()) + " t SET t." + column +
        " = ? WHERE t." + column + ".rasterDataTable = ? AND t." + column + ".rasterId = ?");
      stmt.setObject(1, georaster);
      stmt.setString(2, m_jgeor.getRasterDataTable());
      stmt.setBigDecimal(3, m_jgeor.getRasterID().bigDecimalValue());
      stmt.executeUpdate();
      stmt.close();
    }
    // From now on, store calls with this STRUCT don't reload it, and getMetadataObject returns the
    // real metadata.
    m_struct = georaster;
    m_hasMetadata = true;
    return georaster;
  }

  /**
   * Stores an encoded JPEG or JPEG 2000 image. Kept as it is (keepFormat), the file becomes the
   * raster's one block, compressed JPEG-F or JP2-F; otherwise the image is decoded and stored
   * [see store(Connection, RenderedImage, GeoRasterSRSAdapter, STRUCT)].
   * @param format JPEG or JP2
   */
  public STRUCT storeFromStream( Connection conn, SeekableStream stream, GeoRasterSRSAdapter srs,
                                 STRUCT georaster, String format, boolean keepFormat )
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[BUFFER_SIZE];
    // The whole stream is read from its start, wherever the caller left it.
    stream.seek(0);
    for (int n = stream.read(buffer); n > 0; n = stream.read(buffer))
      bytes.write(buffer, 0, n);
    // jpeg2000 needs a reader such as jai-imageio registered. Without one, next() throws
    // NoSuchElementException.
    ImageReader reader = ImageIO.getImageReadersByFormatName(
      format.equalsIgnoreCase("JP2") ? "jpeg2000" : "jpeg").next();
    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    try
    {
      reader.setInput(iis);
      if (!keepFormat)
        return store(conn, reader.read(m_imageIndex), srs, georaster);
      ImageTypeSpecifier type = reader.getImageTypes(m_imageIndex).next();
      // This must come before initMetadata: it replaces m_jgeor and deletes that raster's old
      // blocks.
      if (georaster != m_struct)
        loadNext(conn, georaster);
      String compression = format.equalsIgnoreCase("JP2") ? RasterInfo.COMPRESSION_JP2_F : RasterInfo.COMPRESSION_JPEG_F;
      int rows = reader.getHeight(m_imageIndex);
      int columns = reader.getWidth(m_imageIndex);
      int bands = type.getNumBands();
      String cellDepth = cellDepth(type.getSampleModel().getDataType());
      // The block size equals the whole image, so there is exactly one block.
      initMetadata(conn, rows, columns, bands, cellDepth, "(" + rows + "," + columns + "," + bands + ")", srs);
      m_jgeor.getMetadataObject().getRasterInfo().setCompressionType(compression);
      // The file's bytes, unchanged, are the block; the cell depth and bands only describe them.
      insertBlock(conn, 0, 0, 0, rows, columns, bytes.toByteArray());
      return store(conn);
    }
    finally
    {
      reader.dispose();
      iis.close();
    }
  }

  /**
   * Writes the raster's block at a pyramid level, as stored, to out: the encoded image of a raster
   * held in one JPEG-F or JP2-F block.
   */
  public void exportNodecomp( Connection conn, int level, FileOutputStream out ) throws Exception
  {
    // Block 0 of band, row and column, read raw, so the stored encoding comes out as a file.
    out.write(m_jgeor.getRasterObject().getRasterBlock(level, 0, 0, 0, false, false));
  }

  /** Loads the raster object that the next image of a multi-image file goes to. */
  private void loadNext( Connection conn, STRUCT georaster ) throws SQLException, GeoRasterException
  {
    load(georaster, conn, false, false);
    // The blocks of a raster being reused are deleted before the new ones go in. The first raster
    // is not cleared here.
    overwriteHandler(conn);
  }

  /**
   * Stores a decoded image in the raster object: new metadata for its size, cell depth, bands,
   * blocking and compression, georeferenced by srs if not null, then its blocks and the raster
   * object's row [see store(Connection)].
   */
  public STRUCT store( Connection conn, RenderedImage image, GeoRasterSRSAdapter srs,
                       STRUCT georaster )
    throws Exception
  {
    if (georaster != m_struct)
      loadNext(conn, georaster);
    int rows = image.getHeight();
    int columns = image.getWidth();
    int bands = image.getSampleModel().getNumBands();
    int type = image.getSampleModel().getDataType();
    String cellDepth = cellDepth(type);
    String blockSize = null;
    // The order is rows, columns, bands. A band size of -1 puts all bands in one block.
    if (m_mustBlock)
      blockSize = "(" + blockSize(m_blockSizeY, rows) + "," + blockSize(m_blockSizeX, columns) + "," +
                  ((m_blockSizeB == -1) ? bands : blockSize(m_blockSizeB, bands)) + ")";
    initMetadata(conn, rows, columns, bands, cellDepth, blockSize, srs);
    RasterInfo ri = m_jgeor.getMetadataObject().getRasterInfo();
    ri.setCompressionType(m_compressionFormat);
    // startsWith matches JPEG-F too; other formats get no quality.
    if (m_compressionFormat.startsWith("JPEG"))
      ri.setCompressionQuality(Integer.valueOf(m_compressionQuality));

    // the blocks as the metadata has them: one if not blocked
    boolean blocked = ri.getBlockSize(RasterInfo.ROW_DIMENSION) != null;
    int blockRows = blocked ? ri.getBlockSize(RasterInfo.ROW_DIMENSION).intValue() : rows;
    int blockColumns = blocked ? ri.getBlockSize(RasterInfo.COLUMN_DIMENSION).intValue() : columns;
    int blockBands = (blocked && ri.getBlockSize(RasterInfo.BAND_DIMENSION) != null) ? ri.getBlockSize(RasterInfo.BAND_DIMENSION).intValue() : bands;
    Raster data = image.getData();
    // Blocks go band, row, column, each loop rounding up. For example, 1000 rows in blocks of 256
    // give row blocks 0 to 3, the last holding 232 rows plus 24 of padding.
    for (int b = 0; b * blockBands < bands; b++)
      for (int r = 0; r * blockRows < rows; r++)
        for (int c = 0; c * blockColumns < columns; c++)
        {
          // Edge blocks keep the full block size, so every block has
          // blockBands*blockRows*blockColumns cells, as the compressor is told.
          byte[] cells = blockCells(data, b * blockBands, r * blockRows, c * blockColumns,
                                    blockBands, blockRows, blockColumns);
          if (!m_compressionFormat.equals(RasterInfo.COMPRESSION_NONE))
            cells = Compressor.compressData(m_compressionFormat, cells, Compressor.getCellDepthCode(cellDepth),
                                            blockColumns, blockRows, blockBands, Compressor.INTLVG_BSQ,
                                            m_compressionQuality, BUFFER_SIZE);
          // For a compressed block, the MBR still covers the full block.
          insertBlock(conn, b, r, c, blockRows, blockColumns, cells);
        }
    return store(conn);
  }

  /** A block size for a dimension: the given one or the default, at most the dimension. */
  private int blockSize( int size, int dimension )
  {
    if (size == -1)
      size = DEFAULT_BLOCK_SIZE;
    // A size at or above the dimension gives one block with no padding.
    if (size >= dimension)
      return dimension;
    if (optimizeBlock)
    {
      // as many blocks as the size gives, each as small as they allow
      int blocks = (dimension + size - 1) / size;
      return (dimension + blocks - 1) / blocks;
    }
    return size;
  }

  /**
   * Gives the raster new metadata: a 2-dimensional raster of rows x columns cells in bands
   * (BSQ), blocked by blockSize, "(rows,columns,bands)", or not blocked if it is null, and
   * georeferenced by srs if it is not null.
   */
  private void initMetadata( Connection conn, int rows, int columns, int bands, String cellDepth,
                             String blockSize, GeoRasterSRSAdapter srs )
    throws GeoRasterException
  {
    m_jgeor.getMetadataObject().init(21001,
      "interleaving=BSQ dimSize=(" + rows + "," + columns + "," + bands + ") cellDepth=" + cellDepth +
      ((blockSize == null) ? "" : " blockSize=" + blockSize));
    if (srs != null)
    {
      // Kept so later calls to setValsWFOnly apply the same georeferencing.
      m_srs = srs;
      setValsWFOnly(conn);
    }
  }

  /** The cell depth of a data buffer type. */
  private static String cellDepth( int type ) throws GeoRasterException
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE:
        return RasterInfo.CELL_DEPTH_8BIT_U;
      case DataBuffer.TYPE_USHORT:
        return RasterInfo.CELL_DEPTH_16BIT_U;
      case DataBuffer.TYPE_SHORT:
        return RasterInfo.CELL_DEPTH_16BIT_S;
      case DataBuffer.TYPE_INT:
        return RasterInfo.CELL_DEPTH_32BIT_S;
      case DataBuffer.TYPE_FLOAT:
        return RasterInfo.CELL_DEPTH_32BIT_REAL;
      case DataBuffer.TYPE_DOUBLE:
        return RasterInfo.CELL_DEPTH_64BIT_REAL;
      // Any other type, such as TYPE_UNDEFINED, is refused before metadata or blocks are written.
      default:
        throw new GeoRasterException("-13466; Unsupported data type: " + type);
    }
  }

  /**
   * The cells of the block that starts at (band, row, column) of data, big-endian, band after
   * band; the part of the block outside data is zeros.
   */
  private static byte[] blockCells( Raster data, int band, int row, int column, int blockBands,
                                    int blockRows, int blockColumns )
  {
    int type = data.getSampleModel().getDataType();
    // Bytes per cell: 1, 2, 4 or 8 for 8-, 16-, 32- and 64-bit types.
    int cellBytes = DataBuffer.getDataTypeSize(type) / 8;
    // allocate gives a zeroed big-endian buffer; this zero fill is what pads the block. For
    // example, 256 x 256 x 3 bytes is 196608.
    ByteBuffer block = ByteBuffer.allocate(blockRows * blockColumns * blockBands * cellBytes);
    // z, then y, then x: band-sequential order.
    for (int z = band; z < band + blockBands; z++)
      for (int y = row; y < row + blockRows; y++)
        for (int x = column; x < column + blockColumns; x++)
        {
          // Cells outside the image are skipped, leaving zeros. x and y count from the raster's
          // origin, so getMinX and getMinY are added only for the read.
          if (x >= data.getWidth() || y >= data.getHeight() || z >= data.getNumBands())
            block.position(block.position() + cellBytes);
          else
            putCell(block, type, data, x + data.getMinX(), y + data.getMinY(), z);
        }
    // The whole backing array, so the block is always full size even when skipped cells come last.
    return block.array();
  }

  /** Appends the cell (x, y) of a band, big-endian, in the size of its data type. */
  private static void putCell( ByteBuffer block, int type, Raster data, int x, int y, int band )
  {
    switch (type)
    {
      case DataBuffer.TYPE_BYTE:
        // The cast keeps the low 8 bits, so unsigned 255 is stored as the same bit pattern.
        block.put((byte)data.getSample(x, y, band));
        break;
      case DataBuffer.TYPE_USHORT:
      case DataBuffer.TYPE_SHORT:
        // USHORT shares this case: 65535 becomes the short -1, with the same 16 bits.
        block.putShort((short)data.getSample(x, y, band));
        break;
      case DataBuffer.TYPE_INT:
        block.putInt(data.getSample(x, y, band));
        break;
      case DataBuffer.TYPE_FLOAT:
        block.putFloat(data.getSampleFloat(x, y, band));
        break;
      // Reached only for TYPE_DOUBLE, as cellDepth has already refused other types.
      default:
        block.putDouble(data.getSampleDouble(x, y, band));
    }
  }

  /**
   * Adds a block row to the raster data table, at pyramid level 0, with the cells and the block's
   * MBR in cell space (rows as x, columns as y).
   */
  private void insertBlock( Connection conn, int bandBlock, int rowBlock, int columnBlock,
                            int blockRows, int blockColumns, byte[] cells )
    throws SQLException
  {
    // The multiplication is done in double so large block numbers can't overflow int.
    double row = (double)rowBlock * blockRows;
    double column = (double)columnBlock * blockColumns;
    // A rectangle by its first and last cell, both inclusive, hence the -1. For example, row block
    // 1 of 256 rows spans rows 256 to 511.
    JGeometry mbr = new JGeometry(2003, 0, new int[] {1, 1003, 3},
                                  new double[] {row, column, row + blockRows - 1, column + blockColumns - 1});
    PreparedStatement stmt = conn.prepareStatement(
      "INSERT INTO " + rasterDataTable(conn) + " (rasterId, pyramidLevel, bandBlockNumber, " +
      "rowBlockNumber, columnBlockNumber, blockMBR, rasterBlock) VALUES (?, ?, ?, ?, ?, ?, ?)");
    stmt.setBigDecimal(1, m_jgeor.getRasterID().bigDecimalValue());
    // Blocks are only ever written at pyramid level 0.
    stmt.setInt(2, 0);
    stmt.setInt(3, bandBlock);
    stmt.setInt(4, rowBlock);
    stmt.setInt(5, columnBlock);
    stmt.setObject(6, JGeometry.storeJS(mbr, conn));
    stmt.setBytes(7, cells);
    stmt.executeUpdate();
    stmt.close();
  }

  private String rasterDataTable( Connection conn ) throws SQLException
  {
    return qualified(conn, m_jgeor.getRasterDataTable());
  }

  /** A table name in the raster's schema, if known, quoted. */
  private String qualified( Connection conn, String table ) throws SQLException
  {
    String name = Util.enquoteTableName(conn, table);
    // Without a schema the name resolves in the session's current schema.
    if (m_jgeor.getSchemaName() == null)
      return name;
    return Util.enquoteNameSQLName(conn, m_jgeor.getSchemaName()) + "." + name;
  }
}

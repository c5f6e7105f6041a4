/*
 * Holds the rasterInfo part of a GeoRaster metadata document: cell type, dimension sizes,
 * upper-left coordinate, blocking, interleaving, pyramid and compression settings.
 * populateMetadata resets everything through initialize and then reads a DOM element child by
 * child, delegating the nested dimensionSize, blocking, pyramid and compression elements to inner
 * holder classes. getXMLString and getJSONString write the same state back out, throwing
 * GeoRasterException when a required value is null. Empty elements in the input are replaced by a
 * default value and marked with a *Default flag, so XML output can write them back as empty
 * elements. validate checks required parts are present, while validateContent collects messages
 * about unrecognised values.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are created only through the protected constructor, which ties each one to a
 * JGeoRasterMeta and fills the nested holders. Most accessors dereference those holders without
 * null checks, so they rely on initialize having run.
 */
public class RasterInfo
{
  // -------------------------
  // v -- Data Members -- v
  // -------------------------

  // Metadata
  private JGeoRasterMeta m_geoRasterMeta = null;

  // Raster info
  private String m_cellRepresentation;
  /**
   * True only when the parsed cellRepresentation element was empty and UNDEFINED was substituted.
   * The serializers then write an empty XML element instead of the literal value.
   */
  private boolean m_cellRepresentationDefault = false;
  /**
   * Holds the cell depth string exactly as read, for example "8BIT_U". getCellDepthBits and
   * validateContent compare it case-sensitively with equals, so they need it non-null.
   */
  private String m_cellDepth;
  /**
   * Set when an empty cellDepth element was replaced by 8BIT_U, so XML output reproduces the empty
   * element.
   */
  private boolean m_cellDepthDefault = false;
  /**
   * Null means no NODATA element was read; both serializers then leave the field out entirely
   * rather than throwing.
   */
  private Double m_NODATA;
  /**
   * Null until populated; validate and both serializers reject a null value, and validateContent
   * unboxes it, so it must be set before that call.
   */
  private Integer m_totalDimensions;
  /**
   * Set when an empty totalDimensions element produced the default of 2.
   */
  private boolean m_totalDimensionsDefault = false;
  /**
   * Replaced with a fresh holder on every initialize, so sizes from a previous populateMetadata
   * never carry over.
   */
  private DimensionSizeType m_dimensionSize;
  /**
   * Built by initialize with the element name "ULTCoordinate", which that holder uses when
   * serialising.
   */
  private CellCoordinateType m_ULTCoordinate;
  private BlockingDescriptionType m_blocking;
  /**
   * Interleaving string such as BSQ, BIL or BIP; null makes validate and both serializers throw.
   */
  private String m_interleaving;
  /**
   * Set when an empty interleaving element was replaced by BSQ.
   */
  private boolean m_interleavingDefault = false;
  /**
   * Pyramid settings holder; getPyramidMaxLevel reads its type before its level.
   */
  private PyramidDescriptionType m_pyramid;
  /**
   * Compression settings holder; its quality is written as an integer in XML but as a double in
   * JSON.
   */
  private CompressionDescriptionType m_compression;

  // -------------------------------
  // v -- Dimension Index Values -- v
  // -------------------------------
  public static final int ROW_DIMENSION = 0;
  /**
   * These five indices, 0 to 4 starting with ROW_DIMENSION, select the field in the
   * dimension-size, ULT-coordinate and blocking accessors. The blocking accessors accept only 0 to
   * 2.
   */
  public static final int COLUMN_DIMENSION = 1;
  public static final int BAND_DIMENSION = 2;
  public static final int VERTICAL_DIMENSION = 3;
  public static final int TEMPORAL_DIMENSION = 4;

  // ----------------------
  // v -- Constructors -- v
  // ----------------------
  private RasterInfo()
  {
  }

  /**
   * Calls initialize so that every nested holder exists before any accessor or populateMetadata
   * call dereferences it.
   */
  protected RasterInfo(JGeoRasterMeta geoRasterMeta)
  {
    this.m_geoRasterMeta = geoRasterMeta;
    initialize();
  }

  // ------------------
  // v -- Accesors -- v
  // ------------------

  // cellRepresentation
  //
  public String getCellRepresentation()
  {
    return this.m_cellRepresentation;
  }

  protected void setCellRepresentation(String cellRepresentation)
  {
    this.m_cellRepresentation = cellRepresentation;
  }

  // cellDepth
  //

  public String getCellDepth()
  {
    return this.m_cellDepth;
  }

  protected void setCellDepth(String cellDepth)
  {
    this.m_cellDepth = cellDepth;
  }

  /**
   * Maps the stored depth name to its bit count by exact, case-sensitive comparison; "8BIT_S"
   * gives 8 and "64BIT_COMPLEX" gives 64. A null m_cellDepth throws NullPointerException on the
   * first equals.
   */
  public int getCellDepthBits()
  {
    if (this.m_cellDepth.equals(this.CELL_DEPTH_1BIT)) return 1;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_2BIT)) return 2;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_4BIT)) return 4;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_8BIT_U)) return 8;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_8BIT_S)) return 8;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_16BIT_U)) return 16;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_16BIT_S)) return 16;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_32BIT_U)) return 32;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_32BIT_S)) return 32;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_32BIT_REAL)) return 32;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_64BIT_REAL)) return 64;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_64BIT_COMPLEX)) return 64;
    if (this.m_cellDepth.equals(this.CELL_DEPTH_128BIT_COMPLEX)) return 128;
    // Unrecognised names such as "8bit_u" give -1, while the static getCellBits returns 0 for the
    // same input, so callers must test for the value their method uses.
    return -1;
  }

  // NODATA
  //

  protected Double getNODATA()
  {
    // Null means no NODATA value was read; an unparsable NODATA string also leaves it null because
    // populateMetadata swallows the parse exception.
    return this.m_NODATA;
  }

  protected void setNODATA(Double nodata)
  {
    this.m_NODATA = nodata;
  }

  // totalDimensions
  //

  public Integer getTotalDimensions()
  {
    return this.m_totalDimensions;
  }

  /**
   * The argument is unboxed by the comparison below, so passing null throws NullPointerException
   * after the field has already been assigned.
   */
  protected void setTotalDimensions(Integer totalDimensions)
  {
    this.m_totalDimensions = totalDimensions;
    if (totalDimensions == 2)
    {
      // A two-dimensional raster has no band axis, so the band size and its default flag are
      // cleared; JSON and XML output then omit the band entry.
      this.m_dimensionSize.m_bandDimensionSize = null;
      this.m_dimensionSize.m_bandDimensionSizeDefault = false;
    }
  }

  // dimensionSize
  //

  public Long getDimensionSize(int dimension)
  {
    // Starts at null and is returned only by the default branch, so any index outside 0 to 4
    // yields null instead of throwing.
    Long result = null;
    switch(dimension) 
    {
      case ROW_DIMENSION:
        return this.m_dimensionSize.m_rowDimensionSize;
      case COLUMN_DIMENSION:
        return this.m_dimensionSize.m_columnDimensionSize;
      case BAND_DIMENSION:
        return this.m_dimensionSize.m_bandDimensionSize;
      case VERTICAL_DIMENSION:
        return this.m_dimensionSize.m_verticalDimensionSize;
      case TEMPORAL_DIMENSION:
        return this.m_dimensionSize.m_temporalDimensionSize;
      default:
        return result;
    }
  }

  /**
   * Writes into the shared m_dimensionSize holder; an index outside 0 to 4 falls through the
   * switch and changes nothing. The matching default flag is not touched, so a value set here
   * replaces a default without clearing it.
   */
  public void setDimensionSize(int dimension, Long value)
  {
    switch(dimension) 
    {
      case ROW_DIMENSION:
        this.m_dimensionSize.m_rowDimensionSize = value;
        break;
      case COLUMN_DIMENSION:
        this.m_dimensionSize.m_columnDimensionSize = value;
        break;
      case BAND_DIMENSION:
        this.m_dimensionSize.m_bandDimensionSize = value;
        break;
      case VERTICAL_DIMENSION:
        this.m_dimensionSize.m_verticalDimensionSize = value;
        break;
      case TEMPORAL_DIMENSION:
        this.m_dimensionSize.m_temporalDimensionSize = value;
        break;

    }
  }

  // ULTCoordinates
  //

  public Long getULTCoordinate(int dimension)
  {
    // Same index scheme as getDimensionSize, reading from the ULTCoordinate holder; unknown
    // indices return null.
    Long result = null;
    switch(dimension) 
    {
      case ROW_DIMENSION:
        return this.m_ULTCoordinate.m_row;
      case COLUMN_DIMENSION:
        return this.m_ULTCoordinate.m_column;
      case BAND_DIMENSION:
        return this.m_ULTCoordinate.m_band;
      case VERTICAL_DIMENSION:
        return this.m_ULTCoordinate.m_vertical;
      case TEMPORAL_DIMENSION:
        return this.m_ULTCoordinate.m_temporal;
      default:
        return result;
    }
  }

  /**
   * Indices outside 0 to 4 are silently ignored.
   */
  public void setULTCoordinate(int dimension, Long value)
  {
    switch(dimension) 
    {
      case ROW_DIMENSION:
        this.m_ULTCoordinate.m_row = value;
        break;
      case COLUMN_DIMENSION:
        this.m_ULTCoordinate.m_column = value;
        break;
      case BAND_DIMENSION:
        this.m_ULTCoordinate.m_band = value;
        break;
      case VERTICAL_DIMENSION:
        this.m_ULTCoordinate.m_vertical = value;
        break;
      case TEMPORAL_DIMENSION:
        this.m_ULTCoordinate.m_temporal = value;
        break;
    }
  }

  // blocking
  //

  public String getBlockingType()
  {
    // Returns the raw blocking type; after an empty type element this is BLOCKING_NONE, otherwise
    // whatever text was read.
    return this.m_blocking.m_type;
  }

  protected void setBlockingType(String type)
  {
    this.m_blocking.m_type = type;
  }

  /**
   * Only row, column and band are stored for blocks, so VERTICAL_DIMENSION and TEMPORAL_DIMENSION
   * return null just like an out-of-range index.
   */
  public Long getTotalBlockNumber(int dimension)
  {
    Long result = null;
    switch(dimension) 
    {
      case ROW_DIMENSION:
        return this.m_blocking.m_totalRowBlocks;
      case COLUMN_DIMENSION:
        return this.m_blocking.m_totalColumnBlocks;
      case BAND_DIMENSION:
        return this.m_blocking.m_totalBandBlocks;
      default:
        return result;
    }
  }

  /**
   * Accepts the same three indices as the getter; other indices change nothing.
   */
  protected void setTotalBlockNumber(int dimension, Long value)
  {
    switch(dimension) 
    {
      case ROW_DIMENSION:
        this.m_blocking.m_totalRowBlocks = value;
        break;
      case COLUMN_DIMENSION:
        this.m_blocking.m_totalColumnBlocks = value;
        break;
      case BAND_DIMENSION:
        this.m_blocking.m_totalBandBlocks = value;
        break;
    }
  }

  /**
   * Returns the stored block size only; when blocking type is NONE and no size was read this
   * returns null, even though the serializers substitute the full dimension size.
   */
  public Long getBlockSize(int dimension)
  {
    Long result = null;
    switch(dimension) 
    {
      case ROW_DIMENSION:
        return this.m_blocking.m_rowBlockSize;
      case COLUMN_DIMENSION:
        return this.m_blocking.m_columnBlockSize;
      case BAND_DIMENSION:
        return this.m_blocking.m_bandBlockSize;
      default:
        return result;
    }
  }

  /**
   * Row, column and band only; other indices leave the blocking holder unchanged.
   */
  protected void setBlocksSize(int dimension, Long value)
  {
    switch(dimension) 
    {
      case ROW_DIMENSION:
        this.m_blocking.m_rowBlockSize = value;
        break;
      case COLUMN_DIMENSION:
        this.m_blocking.m_columnBlockSize = value;
        break;
      case BAND_DIMENSION:
        this.m_blocking.m_bandBlockSize = value;
        break;
    }
  }

  // interleaving
  //

  public String getInterleaving()
  {
    return this.m_interleaving;
  }

  protected void setInterleaving(String interleaving)
  {
    this.m_interleaving = interleaving;
  }

  // pyramid
  //

  public String getPyramidType()
  {
    // Null until a pyramid type element has been read.
    return this.m_pyramid.m_type;
  }

  public void setPyramidType(String type)
  {
    this.m_pyramid.m_type = type;
  }

  public String getPyramidResampling()
  {
    return this.m_pyramid.m_resampling;
  }

  protected void setPyramidResampling(String resampling)
  {
    this.m_pyramid.m_resampling = resampling;
  }

  /**
   * With pyramid type NONE this reports 0 whatever level is stored; otherwise it returns the
   * stored level, which may be null.
   */
  public Long getPyramidMaxLevel()
  {
    // PYRAMID_NONE is the receiver of equals, so a null pyramid type reaches the stored level
    // instead of throwing.
    if (PYRAMID_NONE.equals(this.getPyramidType()))
      return new Long(0);
    return this.m_pyramid.m_maxLevel;
  }

  public void setPyramidMaxLevel(Long maxLevel)
  {
    this.m_pyramid.m_maxLevel = maxLevel;
  }

  // compression
  //

  public String getCompressionType()
  {
    return this.m_compression.m_type;
  }

  public void setCompressionType(String type)
  {
    this.m_compression.m_type = type;
  }

  public Integer getCompressionQuality()
  {
    // Null means no quality element was read or its text was not an integer.
    return this.m_compression.m_quality;
  }

  public void setCompressionQuality(Integer quality)
  {
    this.m_compression.m_quality = quality;
  }


  // ----------------------
  // v -- Runtime Methods -- v
  // ----------------------

  // initialize
  //
  protected void initialize()
  {
    // Every field, including the *Default flags, is reset so that repopulating from another
    // element starts clean. Cell representation starts as UNDEFINED, not null.
    this.m_cellRepresentation = CELL_REPRESENTION_UNDEFINED;
    this.m_cellRepresentationDefault = false;
    // cellDepth, totalDimensions and interleaving start null, so validate throws unless the input
    // supplies them.
    this.m_cellDepth = null;
    this.m_cellDepthDefault = false;
    this.m_NODATA = null;
    this.m_totalDimensions = null;
    this.m_totalDimensionsDefault = false;
    this.m_dimensionSize = new DimensionSizeType();
    // The string passed here is the element name this coordinate holder uses for itself.
    this.m_ULTCoordinate = new CellCoordinateType("ULTCoordinate");
    this.m_blocking = new BlockingDescriptionType();
    this.m_interleaving = null;
    this.m_interleavingDefault = false;
    this.m_pyramid = new PyramidDescriptionType();
    this.m_compression = new CompressionDescriptionType();
  }

  // validateContent
  //
  protected String validateContent()
  {
    // Returns an empty string when all checked values are recognised, otherwise one line per
    // failing field; it never throws for bad values, only for nulls.
    String result = "";

    // Sub-elements
    if (!m_cellRepresentation.equals(CELL_REPRESENTION_POINT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SEGMENT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TRIANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SQUARE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_RECTANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_CUBE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TETRAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_HEXAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_UNDEFINED))
    {
      result += "The rasterInfo/cellRepresentation is not valid.\n"; 
    }

    // Exact, case-sensitive match against the thirteen depth constants; "8bit_u" would be reported
    // as invalid. A null depth throws NullPointerException here, so run validate first.
    if (!m_cellDepth.equals(CELL_DEPTH_1BIT) && !m_cellDepth.equals(CELL_DEPTH_2BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_4BIT) && !m_cellDepth.equals(CELL_DEPTH_8BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_8BIT_S) && !m_cellDepth.equals(CELL_DEPTH_16BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_16BIT_S) && !m_cellDepth.equals(CELL_DEPTH_32BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_S) && !m_cellDepth.equals(CELL_DEPTH_32BIT_REAL) &&
        !m_cellDepth.equals(CELL_DEPTH_64BIT_REAL) && !m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX) &&
        !m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
    {
      result += "The rasterInfo/cellDepth is not valid.\n"; 
    }

    // Allowed range is 1 to 5 inclusive; a value of 6 adds the totalDimensions message, and a null
    // value throws on unboxing.
    if (m_totalDimensions < 1 || m_totalDimensions > 5)
    {
      result += "The rasterInfo/totalDimensions is not valid.\n";
    }
    return result;
  }

  // validate
  //
  boolean validate()
    throws GeoRasterException
  {
    // Checks run in a fixed order and stop at the first failure, so the exception names only the
    // earliest missing part. Null checks come first for the simple string and number fields.
    if (m_cellRepresentation == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation"); 
    if (m_cellDepth == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth"); 
    if (m_totalDimensions == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions"); 
    if (m_ULTCoordinate == null) 
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate"); 
    }
    else
    {
      // The coordinate holder's own validate can throw before the blocking, pyramid and
      // compression checks run.
      m_ULTCoordinate.validate();
    }
    if (m_blocking != null) 
    {
      // Blocking validation requires the four row and column block fields unless the type is NONE.
      m_blocking.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking"); 
    }
    if (m_interleaving == null)
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving"); 
    if (m_pyramid != null) 
    {
      // The pyramid holder only requires its type to be set.
      m_pyramid.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid"); 
    }
    if (m_compression != null) 
    {
      m_compression.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression"); 
    }
    // Reaching this line means every required part is present; the method either returns true or
    // throws.
    return true;
  }

  // getJSONString
  //
  protected String getJSONString(String indent)
    throws GeoRasterException
  {
    // tab stays empty and stShift is six spaces, so with indent "  " the brace lines sit at 8
    // spaces and members (ndShift) at 12 spaces.
    String tab = "";
    String stShift = "";
    String ndShift = "";
    // Produces a named member such as "rasterInfo": followed by an object; the caller supplies the
    // surrounding braces and commas.
    String jsonStr = indent + tab + "\"rasterInfo\":\n";
    stShift += "      ";
    jsonStr += indent + stShift + "{\n";
    ndShift = indent + stShift + "    ";

    if (m_cellRepresentation == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    }
    else if (m_cellRepresentation.equalsIgnoreCase(CELL_REPRESENTION_UNDEFINED) && m_cellRepresentationDefault)
    {
      jsonStr += ndShift + "\"cellRepresentation\":" + "\"UNDEFINED\"";
    }
    else 
    {
      // The stored text is written between quotes without escaping, so a value containing a quote
      // would produce invalid JSON.
      jsonStr += ndShift + "\"cellRepresentation\":" + "\"" + m_cellRepresentation + "\"";
    }

    // Every member after the first starts with ",\n", which keeps the commas correct without a
    // trailing comma before the closing brace.
    if (m_cellDepth == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    }
    else if (m_cellDepth.equalsIgnoreCase(CELL_DEPTH_8BIT_U) && m_cellDepthDefault)
    {
      // A defaulted depth is written as "8BIT_U", the value populateMetadata substituted.
      jsonStr += ",\n" + ndShift + "\"cellDepth\":" + "\"8BIT_U\"";
    }
    else
    {
      jsonStr += ",\n" + ndShift + "\"cellDepth\":" + "\"" + m_cellDepth + "\"";
    }

    // NODATA is optional; doubleValue concatenation writes a value read as "0" as 0.0.
    if (m_NODATA != null)
    {
      jsonStr += ",\n" + ndShift + "\"NODATA\":" + m_NODATA.doubleValue();
    }

    if (m_totalDimensions == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    }
    else if (m_totalDimensions.longValue() == 2 && m_totalDimensionsDefault)
    {
      jsonStr += ",\n" + ndShift + "\"totalDimensions\":" + m_totalDimensions.longValue();
    }
    else
    {
      jsonStr += ",\n" + ndShift + "\"totalDimensions\":" + m_totalDimensions.longValue();
    }

    if (m_dimensionSize == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
    }
    else
    {
      // Passing ndShift makes the nested object one level deeper than the rasterInfo members.
      jsonStr += ",\n" + m_dimensionSize.getJSONString(ndShift, "dimensionSize");
    }

    if (m_ULTCoordinate == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    }
    else
    {
      jsonStr += ",\n" + m_ULTCoordinate.getJSONString(ndShift, "ULTCoordinate");
    }

    if (m_blocking == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    }
    else
    {
      // The blocking holder may call back into getDimensionSize on this object when its type is
      // NONE, so dimension sizes must already be populated.
      jsonStr += ",\n" + m_blocking.getJSONString(ndShift, "blocking");
    }

    // interleaving
    if (m_interleaving == null)
    { 
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    }
    else if (m_interleaving.equalsIgnoreCase(CELL_INTERLEVING_BSQ) && m_interleavingDefault)
    {
      // A defaulted interleaving is written as "BSQ", matching the substituted value.
      jsonStr += ",\n" + ndShift + "\"interleaving\":" + "\"BSQ\"";
    }
    else
    {
      jsonStr += ",\n" + ndShift + "\"interleaving\":" + "\"" + m_interleaving + "\"";
    }

    if (m_pyramid == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    }
    else
    {
      jsonStr += ",\n" + m_pyramid.getJSONString(ndShift, "pyramid");
    }

    if (m_compression == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    }
    else
    {
      jsonStr += ",\n" + m_compression.getJSONString(ndShift, "compression");
    }

    // End of Raster Info
    jsonStr += "\n" + indent + stShift + "}";
    return jsonStr;
  }

  // getXMLString
  //
  String getXMLString(String indent)
    throws GeoRasterException
  {
    // XML indentation grows by two spaces per level; child elements of rasterInfo use indent plus
    // two spaces.
    String xmlStr = indent + "<rasterInfo>\n";

    if (m_cellRepresentation == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    }
    else if (m_cellRepresentation.equalsIgnoreCase(CELL_REPRESENTION_UNDEFINED) && m_cellRepresentationDefault)
    {
      // Writing an empty element for a defaulted value reproduces the input, which
      // populateMetadata would again read as UNDEFINED with the default flag set.
      xmlStr += indent + "  " + "<cellRepresentation></cellRepresentation>\n";
    }
    else 
    {
      xmlStr += indent + "  " + "<cellRepresentation>" + m_cellRepresentation + "</cellRepresentation>\n";
    }

    if (m_cellDepth == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    }
    else if (m_cellDepth.equalsIgnoreCase(CELL_DEPTH_8BIT_U) && m_cellDepthDefault)
    {
      // Empty element for a depth that was defaulted to 8BIT_U, so a re-read yields the same
      // default.
      xmlStr += indent + "  " + "<cellDepth></cellDepth>\n";
    }
    else
    {
      xmlStr += indent + "  " + "<cellDepth>" + m_cellDepth + "</cellDepth>\n";
    }

    if (m_NODATA != null)
    {
      // Optional element; omitted when no NODATA value is held.
      xmlStr += indent + "  " + "<NODATA>" + m_NODATA.doubleValue() + "</NODATA>\n";
    }

    if (m_totalDimensions == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    }
    else if (m_totalDimensions.longValue() == 2 && m_totalDimensionsDefault)
    {
      // Empty element keeps the default of 2 implicit, matching the input that produced it.
      xmlStr += indent + "  " + "<totalDimensions></totalDimensions>\n";
    }
    else
    {
      xmlStr += indent + "  " + "<totalDimensions>" + m_totalDimensions.longValue() + "</totalDimensions>\n";
    }

    if (m_dimensionSize == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
    }
    else
    {
      // The dimension-size holder writes one dimensionSize element per non-null axis, with no
      // wrapper element.
      xmlStr += m_dimensionSize.getXMLString(indent + "  ");
    }

    if (m_ULTCoordinate == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    }
    else
    {
      xmlStr += m_ULTCoordinate.getXMLString(indent + "  ");
    }

    if (m_blocking == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    }
    else
    {
      xmlStr += m_blocking.getXMLString(indent + "  ");
    }

    // interleaving
    if (m_interleaving == null)
    { 
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    }
    else if (m_interleaving.equalsIgnoreCase(CELL_INTERLEVING_BSQ) && m_interleavingDefault)
    {
      // Empty element for an interleaving that was defaulted to BSQ.
      xmlStr += indent + "  " + "<interleaving></interleaving>\n";
    }
    else
    {
      xmlStr += indent + "  " + "<interleaving>" + m_interleaving + "</interleaving>\n";
    }

    if (m_pyramid == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    }
    else
    {
      // Pyramid and compression holders each write their own wrapper element at the same depth as
      // the other children.
      xmlStr += m_pyramid.getXMLString(indent + "  ");
    }

    if (m_compression == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    }
    else
    {
      xmlStr += m_compression.getXMLString(indent + "  ");
    }

    // End of Raster Info
    xmlStr += indent + "</rasterInfo>\n";
    // The result ends with a newline, so callers can concatenate sibling elements directly.
    return xmlStr;
  }

  // populateMetadata
  //
  protected void populateMetadata(Node node)
  {
    // Initialize
    this.initialize();

    // Validation
    if (node == null)
      return;

    // Get raster info child nodes
    NodeList nodeList = ((Element) node).getChildNodes();

    // Process child nodes
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      // Text, whitespace and comment nodes between elements are skipped, so only element children
      // are matched by name.
      if (!(nodeList.item(i) instanceof Element))
        continue;
      Element nodeElement = (Element) nodeList.item(i);
      String pName = nodeElement.getNodeName();
      // Only the first child node supplies the value; an empty element gives null, which the
      // branches below turn into defaults or parse failures.
      String pValue = (nodeElement.getFirstChild() == null? null : nodeElement.getFirstChild().getNodeValue());

      // Each child is handled in its own try block, so one bad value is dropped and the loop
      // continues with the next element.
      try
      {
        // cellRepresentation
        if (pName.equalsIgnoreCase("cellRepresentation"))
        {
          if (pValue == null)
          {
            // An empty element is replaced by UNDEFINED and flagged, so output can reproduce the
            // empty element.
            this.m_cellRepresentation  = CELL_REPRESENTION_UNDEFINED;
            this.m_cellRepresentationDefault = true;
          }
          else
          {
            this.m_cellRepresentation = pValue;
          }
        }
        // cellDepth
        else if (pName.equalsIgnoreCase("cellDepth"))
        {
          if (pValue == null)
          {
            // Empty cellDepth defaults to 8BIT_U and is flagged for round-tripping.
            this.m_cellDepth = CELL_DEPTH_8BIT_U;
            this.m_cellDepthDefault = true;
          }
          else
          {
            this.m_cellDepth = pValue;
          }
        }
        // NODATA
        else if (pName.equalsIgnoreCase("NODATA"))
        {
          // An empty NODATA element gives a null string, and constructing the Double then throws;
          // the catch below drops it and NODATA stays null.
          this.m_NODATA = new Double(pValue);
        }
        // totalDimensions
        else if (pName.equalsIgnoreCase("totalDimensions"))
        {
          if (pValue == null)
          {
            // Empty totalDimensions defaults to 2 and is flagged.
            this.m_totalDimensions  = new Integer(2);
            this.m_totalDimensionsDefault = true;
          }
          else
          {
            // Non-numeric text throws NumberFormatException, which is caught, leaving
            // totalDimensions null so validate later throws.
            this.m_totalDimensions = new Integer(pValue);
          }
        }
        // dimensionSize
        else if (pName.equalsIgnoreCase("dimensionSize"))
        {
          // Each dimensionSize element fills one axis of the same shared holder, so several
          // elements build up the full set of sizes.
          this.m_dimensionSize.populateMetadata(nodeElement);
        }
        // ULTCoordinate
        else if (pName.equalsIgnoreCase("ULTCoordinate"))
        {
          this.m_ULTCoordinate.populateMetadata(nodeElement);
        }
        // blocking
        else if (pName.equalsIgnoreCase("blocking"))
        {
          // The blocking holder keeps values from earlier blocking elements, because only
          // initialize replaces it.
          this.m_blocking.populateMetadata(nodeElement);
        }
        // interleaving
        else if (pName.equalsIgnoreCase("interleaving"))
        {
          if (pValue == null)
          {
            this.m_interleaving = CELL_INTERLEVING_BSQ;
            this.m_interleavingDefault = true;
          }
          else
          {
            this.m_interleaving = pValue;
          }
        }
        // pyramid
        else if (pName.equalsIgnoreCase("pyramid"))
        {
          this.m_pyramid.populateMetadata(nodeElement);
        }
        // compression
        else if (pName.equalsIgnoreCase("compression"))
        {
          // This call declares GeoRasterException; the surrounding catch handles it like any other
          // failure.
          this.m_compression.populateMetadata(nodeElement);
        }
      }
      catch(Exception e)
      {
        // Failures are printed only when the debug flag is on; otherwise the value is dropped
        // silently.
        if (JGeoRaster.m_debug) e.printStackTrace();
      }
    }
  }

  // ----------------------------------------------
  // v -- Static Methods -- v
  // ----------------------------------------------


  // getCellBits
  // Returns bits value of a cell type.
  //
  public static int getCellBits(String cellDepth)
  {
    // Static counterpart of getCellDepthBits taking any depth string; "32BIT_REAL" gives 32 and
    // "128BIT_COMPLEX" gives 128. A null argument throws NullPointerException.
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_1BIT)) return 1;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_2BIT)) return 2;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_4BIT)) return 4;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_8BIT_U)) return 8;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_8BIT_S)) return 8;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_16BIT_U)) return 16;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_16BIT_S)) return 16;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_32BIT_U)) return 32;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_32BIT_S)) return 32;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_32BIT_REAL)) return 32;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_64BIT_REAL)) return 64;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_64BIT_COMPLEX)) return 64;
    if (cellDepth.equals(RasterInfo.CELL_DEPTH_128BIT_COMPLEX)) return 128;
    // Unknown names return 0 here, not -1 as in the instance method.
    return 0;
  }


  // -----------------------------------------------------------------------------
  // v -- Internal Classes and Structures Representing Global Type Definitions -- v
  // -----------------------------------------------------------------------------

  // - DimensionSizeType -
  //
  class DimensionSizeType
  {
    /**
     * Each axis has a size and a flag set when an empty size element was replaced by 1. Row and
     * column are required for JSON output; the other axes are optional.
     */
    Long m_rowDimensionSize = null;
    boolean m_rowDimensionSizeDefault = false;
    Long m_columnDimensionSize = null;
    boolean m_columnDimensionSizeDefault = false;
    Long m_verticalDimensionSize = null;
    boolean m_verticalDimensionSizeDefault = false;
    Long m_bandDimensionSize = null;
    boolean m_bandDimensionSizeDefault = false;
    Long m_temporalDimensionSize = null;
    boolean m_temporalDimensionSizeDefault = false;

    // validate
    //
    boolean validate()
      throws GeoRasterException
    {
      // Performs no checks and always returns true.
      return true;
    }

    // getJSONString
    //
    protected String getJSONString(String indent, String elementName)
      throws GeoRasterException
    {
      // Uses the same indentation scheme as the enclosing getJSONString, with the member name
      // supplied by elementName.
      String tab = "";
      String stShift = "";
      String ndShift = "";
      String jsonStr = indent + tab + "\"" + elementName + "\":\n";
      stShift += "      ";
      jsonStr += indent + stShift + "{\n";
      ndShift = indent + stShift + "    ";
      // Row size is written first without a leading comma, so it must exist; a null row size
      // throws before anything is returned.
      if (m_rowDimensionSize != null)
      {
        // Both branches write the same number, so a defaulted row size appears as 1.
        if (m_rowDimensionSize.longValue() == 1 && m_rowDimensionSizeDefault)
          jsonStr += ndShift + "\"rowDimensionSize\":" + "1";
        else
          jsonStr += ndShift + "\"rowDimensionSize\":" + m_rowDimensionSize.longValue();
      }
      else
      {
        throw new GeoRasterException("Invalid metadata::rasterInfo::rowDimensionSize");
      }

      if (m_columnDimensionSize != null)
      {
        if (m_columnDimensionSize.longValue() == 1 && m_columnDimensionSizeDefault)
          jsonStr += ",\n" + ndShift + "\"columnDimensionSize\":" + "1";
        else
          jsonStr += ",\n" + ndShift + "\"columnDimensionSize\":" + m_columnDimensionSize.longValue();
      }
      else
      {
        throw new GeoRasterException("Invalid metadata::rasterInfo::columnDimensionSize");
      }

      // Band, vertical and temporal sizes are optional and simply omitted when null.
      if (m_bandDimensionSize != null)
      {
        if (m_bandDimensionSize.longValue() == 1 && m_bandDimensionSizeDefault)
          jsonStr += ",\n" + ndShift + "\"bandDimensionSize\":" + "1";
        else
          jsonStr += ",\n" + ndShift + "\"bandDimensionSize\":" + m_bandDimensionSize.longValue();
      }
      if (m_verticalDimensionSize != null)
      {
        if (m_verticalDimensionSize.longValue() == 1 && m_verticalDimensionSizeDefault)
          jsonStr += ",\n" + ndShift + "\"verticalDimensionSize\":" + "1";
        else
          jsonStr += ",\n" + ndShift + "\"verticalDimensionSize\":" + m_verticalDimensionSize.longValue();
      }
      if (m_temporalDimensionSize != null)
      {
        if (m_temporalDimensionSize.longValue() == 1 && m_temporalDimensionSizeDefault)
          jsonStr += ",\n" + ndShift + "\"temporalDimensionSize\":" + "1";
        else
          jsonStr += ",\n" + ndShift + "\"temporalDimensionSize\":" + m_temporalDimensionSize.longValue();
      }

      // Closes the object at the same indentation as its opening brace.
      jsonStr += "\n" + indent + stShift + "}"; 
      return jsonStr;
    }

    // getXMLString
    //
    String getXMLString(String indent)
      throws GeoRasterException
    {
      // Returns an empty string when no size is set; unlike JSON output, a missing row or column
      // size is skipped rather than rejected.
      String xmlStr = "";
      if (m_rowDimensionSize != null)
      {
        if (m_rowDimensionSize.longValue() == 1 && m_rowDimensionSizeDefault)
        {
          xmlStr += indent + "<dimensionSize type=\"ROW\">\n";
          // A defaulted size is written as an empty size element, which populateMetadata reads
          // back as 1 with the flag set.
          xmlStr += indent + "  " + "<size></size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
        else
        {
          // Example: a row size of 512 yields a dimensionSize element with type ROW containing a
          // size element of 512.
          xmlStr += indent + "<dimensionSize type=\"ROW\">\n";
          xmlStr += indent + "  " + "<size>" + m_rowDimensionSize.longValue() + "</size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
      }

      if (m_columnDimensionSize != null)
      {
        if (m_columnDimensionSize.longValue() == 1 && m_columnDimensionSizeDefault)
        {
          xmlStr += indent + "<dimensionSize type=\"COLUMN\">\n";
          xmlStr += indent + "  " + "<size></size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
        else
        {
          xmlStr += indent + "<dimensionSize type=\"COLUMN\">\n";
          xmlStr += indent + "  " + "<size>" + m_columnDimensionSize.longValue() + "</size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
      }

      if (m_bandDimensionSize != null)
      {
        if (m_bandDimensionSize.longValue() == 1 && m_bandDimensionSizeDefault)
        {
          xmlStr += indent + "<dimensionSize type=\"BAND\">\n";
          xmlStr += indent + "  " + "<size></size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
        else
        {
          xmlStr += indent + "<dimensionSize type=\"BAND\">\n";
          xmlStr += indent + "  " + "<size>" + m_bandDimensionSize.longValue() + "</size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
      }

      if (m_verticalDimensionSize != null)
      {
        if (m_verticalDimensionSize.longValue() == 1 && m_verticalDimensionSizeDefault)
        {
          xmlStr += indent + "<dimensionSize type=\"VERTICAL\">\n";
          xmlStr += indent + "  " + "<size></size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
        else
        {
          xmlStr += indent + "<dimensionSize type=\"VERTICAL\">\n";
          xmlStr += indent + "  " + "<size>" + m_verticalDimensionSize.longValue() + "</size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
      }

      if (m_temporalDimensionSize != null)
      {
        if (m_temporalDimensionSize.longValue() == 1 && m_temporalDimensionSizeDefault)
        {
          xmlStr += indent + "<dimensionSize type=\"TEMPORAL\">\n";
          xmlStr += indent + "  " + "<size></size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
        else
        {
          xmlStr += indent + "<dimensionSize type=\"TEMPORAL\">\n";
          xmlStr += indent + "  " + "<size>" + m_temporalDimensionSize.longValue() + "</size>\n";
          xmlStr += indent + "</dimensionSize>\n";
        }
      }
      return xmlStr;
    }

    // populateMetadata
    //
    void populateMetadata(Node node)
    {
      // Each dimensionSize element describes one axis, named by its type attribute rather than by
      // a child element name.
      Element targetElement = (Element) node;
      // getAttribute returns an empty string when the attribute is absent, which matches no branch
      // below, so nothing is stored.
      String dimensionType = targetElement.getAttribute("type").toUpperCase();

      NodeList nodeList = targetElement.getChildNodes();

      // Every element child is treated as the size regardless of its name, so if several exist the
      // last one's value wins.
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        if (!(nodeList.item(i) instanceof Element))
          continue;

        Element nodeElement = (Element) nodeList.item(i);
        String pName = nodeElement.getNodeName();
        // Empty child element gives null, which the branches below replace with a size of 1.
        String pValue = (nodeElement.getFirstChild() == null? null : nodeElement.getFirstChild().getNodeValue());
    
        try
        {
          // ROW
          if (dimensionType.equalsIgnoreCase("ROW"))
          {
            if (pValue == null)
            {
              // A missing size defaults to 1 and sets the flag used for round-tripping.
              this.m_rowDimensionSize  = new Long(1);
              this.m_rowDimensionSizeDefault = true;
            }
            else
            {
              // Non-numeric text throws NumberFormatException, caught below, leaving the previous
              // value in place.
              this.m_rowDimensionSize = new Long(pValue);
            }
          }
          // COLUMN
          else if (dimensionType.equalsIgnoreCase("COLUMN"))
          {
            if (pValue == null)
            {
              this.m_columnDimensionSize  = new Long(1);
              this.m_columnDimensionSizeDefault = true;
            }
            else
            {
              this.m_columnDimensionSize = new Long(pValue);
            }
          }
          // BAND
          else if (dimensionType.equalsIgnoreCase("BAND"))
          {
            if (pValue == null)
            {
              this.m_bandDimensionSize  = new Long(1);
              this.m_bandDimensionSizeDefault = true;
            }
            else
            {
              this.m_bandDimensionSize = new Long(pValue);
            }
          }
          // VERTICAL
          else if (dimensionType.equalsIgnoreCase("VERTICAL"))
          {
            if (pValue == null)
            {
              this.m_verticalDimensionSize  = new Long(1);
              this.m_verticalDimensionSizeDefault = true;
            }
            else
            {
              this.m_verticalDimensionSize = new Long(pValue);
            }
          }
          // TEMPORAL
          else if (dimensionType.equalsIgnoreCase("TEMPORAL"))
          {
            if (pValue == null)
            {
              this.m_temporalDimensionSize  = new Long(1);
              this.m_temporalDimensionSizeDefault = true;
            }
            else
            {
              this.m_temporalDimensionSize = new Long(pValue);
            }
          }
        }
        catch(Exception e)
      {
        // Parse failures are printed only in debug mode.
        if (JGeoRaster.m_debug) e.printStackTrace();
      }
      }
    }
  }

  // - BlockingDescriptionType -
  //
  class BlockingDescriptionType
  {
    /**
     * Total block counts carry default flags like the dimension sizes; block sizes have none
     * because an empty block size cannot be parsed.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    Long m_totalRowBlocks = null;
    boolean m_totalRowBlocksDefault = false;
    Long m_totalColumnBlocks = null;
    boolean m_totalColumnBlocksDefault = false;
    Long m_totalBandBlocks = null;
    boolean m_totalBandBlocksDefault = false;
    /**
     * Null block sizes are allowed only with type NONE, in which case the serializers substitute
     * the full row or column dimension size.
     */
    Long m_rowBlockSize = null;
    Long m_columnBlockSize = null;
    Long m_bandBlockSize = null;

    // validate
    //
    boolean validate()
      throws GeoRasterException
    {
      // Type must be present; every other check is relaxed when the type equals NONE, compared
      // case-insensitively.
      if (m_type == null) 
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }
      // With REGULAR blocking the total row and column blocks and both block sizes are required;
      // band values stay optional.
      if (m_totalRowBlocks == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }
      if (m_totalColumnBlocks == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }
      if (m_rowBlockSize == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }
      if (m_columnBlockSize == null && !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }
      return true;
    }

    // getJSONString
    //
    String getJSONString(String indent, String elementName)
      throws GeoRasterException
    {
      String tab = "";
      String stShift = "";
      String ndShift = "";
      String jsonStr = indent + tab + "\"" + elementName + "\":\n";
      stShift += "      ";
      jsonStr += indent + stShift + "{\n";
      ndShift = indent + stShift + "    ";
      // A null type throws before the other fields are looked at, because the later branches call
      // methods on it.
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }
      else if (m_type.equalsIgnoreCase(BLOCKING_NONE) && m_typeDefault)
      {
        // For a defaulted type this writes the constant NONE, the same text the field holds.
        jsonStr += ndShift + "\"blockingType\":" + "\"" + BLOCKING_NONE + "\"";
      }
      else
      {
        jsonStr += ndShift + "\"blockingType\":" + "\"" + m_type + "\"";
      }

      // Unblocked rasters form a single block, so a missing row count is written as 1 when the
      // type is NONE.
      if (m_totalRowBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          jsonStr += ",\n" + ndShift + "\"totalRowBlocks\":" + "1";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }
      else if (m_totalRowBlocks.longValue() == 1 && m_totalRowBlocksDefault)
      {
        jsonStr += ",\n" + ndShift + "\"totalRowBlocks\":" + "1";
      }                               
      else
      {
        jsonStr += ",\n" + ndShift + "\"totalRowBlocks\":" + m_totalRowBlocks.longValue();
      }                               

      if (m_totalColumnBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          jsonStr += ",\n" + ndShift + "\"totalColumnBlocks\":" + "1";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }
      else if (m_totalColumnBlocks.longValue() == 1 && m_totalColumnBlocksDefault)
      {
        jsonStr += ",\n" + ndShift + "\"totalColumnBlocks\":" + "1";
      }                               
      else
      {
        jsonStr += ",\n" + ndShift + "\"totalColumnBlocks\":" + m_totalColumnBlocks.longValue();
      }                               

      // Band block count is optional and omitted when null.
      if (m_totalBandBlocks != null)
      {
        if (m_totalBandBlocks.longValue() == 1 && m_totalBandBlocksDefault)
        {
          jsonStr += ",\n" + ndShift + "\"totalBandBlocks\":" + "1";
        }
        else 
        {
          jsonStr += ",\n" + ndShift + "\"totalBandBlocks\":" + m_totalBandBlocks.longValue();
        }
      }

      if (m_rowBlockSize == null)
      {
        // Reaches the enclosing RasterInfo's dimension sizes; with 512 rows and type NONE this
        // writes a rowBlockSize of 512.
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          jsonStr += ",\n" + ndShift + "\"rowBlockSize\":" + getDimensionSize(ROW_DIMENSION);
        else
          throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }
      else
      {
        jsonStr += ",\n" + ndShift + "\"rowBlockSize\":" + m_rowBlockSize;
      }

      if (m_columnBlockSize == null)
      {
        // Same substitution for columns: the whole column extent becomes one block.
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          jsonStr += ",\n" + ndShift + "\"columnBlockSize\":" + getDimensionSize(COLUMN_DIMENSION);
        else 
          throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }
      else
      {
        jsonStr += ",\n" + ndShift + "\"columnBlockSize\":" + m_columnBlockSize;
      }

      // Band block size is optional and written only when present.
      if (m_bandBlockSize != null)
      {
        jsonStr += ",\n" + ndShift + "\"bandBlockSize\":" + m_bandBlockSize;
      }

      jsonStr += "\n" + indent + stShift + "}";
      return jsonStr;
    }

    // getXMLString
    //
    String getXMLString(String indent)
      throws GeoRasterException
    {
      // XML output follows the same rules as JSON output, differing only in how defaulted values
      // are written.
      String xmlStr = indent + "<blocking>\n";
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }
      else if (m_type.equalsIgnoreCase(BLOCKING_NONE) && m_typeDefault)
      {
        // Empty type element for a defaulted NONE type, which re-reads as NONE with the flag set.
        xmlStr += indent + "  " + "<type></type>\n";
      }                             
      else
      {
        xmlStr += indent + "  " + "<type>" + m_type + "</type>\n";
      }                             

      if (m_totalRowBlocks == null)
      {
        // With type NONE a missing row count is written as an explicit 1, not an empty element.
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          xmlStr += indent + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }
      else if (m_totalRowBlocks.longValue() == 1 && m_totalRowBlocksDefault)
      {
        xmlStr += indent + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
      }                               
      else
      {
        xmlStr += indent + "  " + "<totalRowBlocks>" + m_totalRowBlocks + "</totalRowBlocks>\n";
      }                               

      if (m_totalColumnBlocks == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          xmlStr += indent + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }
      else if (m_totalColumnBlocks.longValue() == 1 && m_totalColumnBlocksDefault)
      {
        xmlStr += indent + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
      }                               
      else
      {
        xmlStr += indent + "  " + "<totalColumnBlocks>" + m_totalColumnBlocks + "</totalColumnBlocks>\n";
      }                               

      if (m_totalBandBlocks != null)
      {
        if (m_totalBandBlocks.longValue() == 1 && m_totalBandBlocksDefault)
        {
          // A defaulted band count is written as an empty element, while defaulted row and column
          // counts are written as 1.
          xmlStr += indent + "  " + "<totalBandBlocks></totalBandBlocks>\n";
        }
        else 
        {
          xmlStr += indent + "  " + "<totalBandBlocks>" + m_totalBandBlocks + "</totalBandBlocks>\n";
        }                               
      }

      if (m_rowBlockSize == null)
      {
        // Uses the enclosing object's row dimension size as the block size when the raster is
        // unblocked.
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          xmlStr += indent + "  " + "<rowBlockSize>" + getDimensionSize(ROW_DIMENSION) + "</rowBlockSize>\n";
        else
          throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }
      else
      {
        xmlStr += indent + "  " + "<rowBlockSize>" + m_rowBlockSize + "</rowBlockSize>\n";
      }

      if (m_columnBlockSize == null)
      {
        if (m_type.equalsIgnoreCase(BLOCKING_NONE))
          xmlStr += indent + "  " + "<columnBlockSize>" + getDimensionSize(COLUMN_DIMENSION) + "</columnBlockSize>\n";
        else 
          throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }
      else
      {
        xmlStr += indent + "  " + "<columnBlockSize>" + m_columnBlockSize + "</columnBlockSize>\n";
      }

      if (m_bandBlockSize != null)
      {
        xmlStr += indent + "  " + "<bandBlockSize>" + m_bandBlockSize + "</bandBlockSize>\n";
      }

      xmlStr += indent + "</blocking>\n";

      return xmlStr;
    }

    // populateMetadata
    //
    void populateMetadata(Node node)
    {
      // Reads the blocking element's children by name, case-insensitively; unknown names are
      // ignored.
      NodeList nodeList = ((Element) node).getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        if (!(nodeList.item(i) instanceof Element))
          continue;
    
        Element nodeElement = (Element) nodeList.item(i);
        String pName = nodeElement.getNodeName();
        String pValue = (nodeElement.getFirstChild() == null? null : nodeElement.getFirstChild().getNodeValue());

        try
        {
          // type
          if (pName.equalsIgnoreCase("type"))
          {
            if (pValue == null)
            {
              // An empty type element means NONE and sets the flag for round-tripping.
              this.m_type = BLOCKING_NONE;
              this.m_typeDefault = true;
            }
            else
            {
              this.m_type = pValue;
            }
          }
          // totalRowBlocks
          else if (pName.equalsIgnoreCase("totalRowBlocks"))
          {
            if (pValue == null)
            {
              // An empty count defaults to 1, the number of blocks along an unblocked axis.
              this.m_totalRowBlocks  = new Long(1);
              this.m_totalRowBlocksDefault = true;
            }
            else
            {
              this.m_totalRowBlocks = new Long(pValue);
            }
          }
          // totalColumnBlocks
          else if (pName.equalsIgnoreCase("totalColumnBlocks"))
          {
            if (pValue == null)
            {
              this.m_totalColumnBlocks  = new Long(1);
              this.m_totalColumnBlocksDefault = true;
            }
            else
            {
              this.m_totalColumnBlocks = new Long(pValue);
            }
          }
          // totalBandBlocks
          else if (pName.equalsIgnoreCase("totalBandBlocks"))
          {
            if (pValue == null)
            {
              this.m_totalBandBlocks  = new Long(1);
              this.m_totalBandBlocksDefault = true;
            }
            else
            {
              this.m_totalBandBlocks = new Long(pValue);
            }
          }
          // rowBlockSize
          else if (pName.equalsIgnoreCase("rowBlockSize"))
          {
            // Block sizes have no default; an empty element makes the Long constructor throw
            // NumberFormatException, caught below, leaving the size null.
            this.m_rowBlockSize = new Long(pValue);
          }
          // columnBlockSize
          else if (pName.equalsIgnoreCase("columnBlockSize"))
          {
            this.m_columnBlockSize = new Long(pValue);
          }
          // bandBlockSize
          else if (pName.equalsIgnoreCase("bandBlockSize"))
          {
            this.m_bandBlockSize = new Long(pValue);
          }
        }
      catch(Exception e)
      {
        // Failures are printed only in debug mode; the field keeps its prior value.
        if (JGeoRaster.m_debug) e.printStackTrace();
      }
      }
    }
  }

  // - PyramidDescriptionType -
  //
  class PyramidDescriptionType
  {
    /**
     * Each field has a flag recording that an empty element was replaced by its default: NONE for
     * type, NN for resampling, 0 for maxLevel.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    String m_resampling = null;
    boolean m_resamplingDefault = false;
    Long m_maxLevel = null;
    boolean m_maxLevelDefault = false;

    // validate
    //
    boolean validate()
      throws GeoRasterException
    {
      // Only the type is required; resampling and maxLevel are optional.
      if (m_type == null) 
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }
      return true;
    }

    // getJSONString
    //
    protected String getJSONString(String indent, String elementName)
      throws GeoRasterException
    {
      String tab = "";
      String stShift = "";
      String ndShift = "";
      String jsonStr = indent + tab + "\"" + elementName + "\":\n";
      stShift += "      ";
      jsonStr += indent + stShift + "{\n";
      ndShift = indent + stShift + "    ";
      // A null type throws before any member is written.
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      }
      else if (m_type.equalsIgnoreCase(PYRAMID_NONE) && m_typeDefault)
      {
        jsonStr += ndShift + "\"pyramidType\":" + "\"" + PYRAMID_NONE + "\"";
      }
      else
      {
        jsonStr += ndShift + "\"pyramidType\":" + "\"" + m_type + "\"";
      }

      // Resampling is optional; a defaulted value is written as "NN".
      if (m_resampling != null)
      {
        if (m_resampling.equalsIgnoreCase("NN") && m_resamplingDefault)
        {
          jsonStr += ",\n" + ndShift + "\"resampling\":" + "\"NN\"";
        }
        else 
        {
          jsonStr += ",\n" + ndShift + "\"resampling\":" + "\"" + m_resampling + "\"";
        }
      }

      // maxLevel is optional; a defaulted 0 is written as 0.
      if (m_maxLevel != null)
      {
        if (m_maxLevel.longValue() == 0 && m_maxLevelDefault)
        {
          jsonStr += ",\n" + ndShift + "\"maxLevel\":" + "0";
        }
        else 
        {
          jsonStr += ",\n" + ndShift + "\"maxLevel\":" + m_maxLevel;
        }
      }

      jsonStr += "\n" + indent + stShift + "}";
      return jsonStr;
    }

    // getXMLString
    //
    String getXMLString(String indent)
      throws GeoRasterException
    {
      // Writes the pyramid element, with empty child elements for values that were defaulted.
      String xmlStr = indent + "<pyramid>\n";
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      }
      else if (m_type.equalsIgnoreCase(PYRAMID_NONE) && m_typeDefault)
      {
        // Empty type element reproduces a defaulted NONE.
        xmlStr += indent + "  " + "<type></type>\n"; 
      }
      else 
      {
        xmlStr += indent + "  " + "<type>" + m_type + "</type>\n"; 
      }

      if (m_resampling != null)
      {
        if (m_resampling.equalsIgnoreCase("NN") && m_resamplingDefault)
        {
          // Empty resampling element reproduces a defaulted NN.
          xmlStr += indent + "  " + "<resampling></resampling>\n"; 
        }
        else
        {
          xmlStr += indent + "  " + "<resampling>" + m_resampling + "</resampling>\n"; 
        }
      }

      if (m_maxLevel != null)
      {
        if (m_maxLevel.longValue() == 0 && m_maxLevelDefault)
        {
          // Empty maxLevel element reproduces a defaulted 0.
          xmlStr += indent + "  " + "<maxLevel></maxLevel>\n"; 
        }
        else
        {
          xmlStr += indent + "  " + "<maxLevel>" + m_maxLevel + "</maxLevel>\n"; 
        }
      }

      xmlStr += indent + "</pyramid>\n";
      return xmlStr;
    }

    // populateMetadata
    //
    void populateMetadata(Node node)
    {
      // Reads type, resampling and maxLevel by name; other children are ignored.
      NodeList nodeList = ((Element) node).getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        if (!(nodeList.item(i) instanceof Element))
          continue;
  
        Element nodeElement = (Element) nodeList.item(i);
        String pName = nodeElement.getNodeName();
        String pValue = (nodeElement.getFirstChild() == null? null : nodeElement.getFirstChild().getNodeValue());

        try
        {
          // type
          if (pName.equalsIgnoreCase("type"))
          {
            if (pValue == null)
            {
              // An empty type defaults to NONE, which makes getPyramidMaxLevel report 0.
              this.m_type = PYRAMID_NONE;
              this.m_typeDefault = true;
            }
            else
            {
              this.m_type = pValue;
            }
          }
          // resampling
          else if (pName.equalsIgnoreCase("resampling"))
          {
            if (pValue == null)
            {
              // An empty resampling element defaults to nearest-neighbour, the NN constant.
              this.m_resampling = RESAMPLING_NN;
              this.m_resamplingDefault = true;
            }
            else
            {
              this.m_resampling = pValue;
            }
          }
          // maxLevel
          else if (pName.equalsIgnoreCase("maxLevel"))
          {
            if (pValue == null)
            {
              // An empty maxLevel defaults to 0 and is flagged.
              this.m_maxLevel = new Long(0);
              this.m_maxLevelDefault = true;
            }
            else
            {
              // Non-numeric text throws NumberFormatException, caught below, leaving the level
              // unchanged.
              this.m_maxLevel = new Long(pValue);
            }
          }
        }
      catch(Exception e)
      {
        if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }

  // - CompressionDescriptionType -
  //
  class CompressionDescriptionType
  {
    /**
     * Type and an optional integer quality; only the type has a default flag.
     */
    String m_type = null;
    boolean m_typeDefault = false;
    Integer m_quality = null;

    boolean validate()
      throws GeoRasterException
    {
      // Compression type is the only required field.
      if (m_type == null) 
      {
        throw new GeoRasterException("Invalid metadata::compression::type");
      }
      return true;
    }

    // getJSONString
    //
    protected String getJSONString(String indent, String elementName)
      throws GeoRasterException
    {
      String tab = "";
      String stShift = "";
      String ndShift = "";
      String jsonStr = indent + tab + "\"" + elementName + "\":\n";
      stShift += "      ";
      jsonStr += indent + stShift + "{\n";
      ndShift = indent + stShift + "    ";
      // A null type throws before any member is written.
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::compression::type");
      }
      else if (m_type.equalsIgnoreCase(COMPRESSION_NONE) && m_typeDefault)
      {
        // A defaulted type is written as "NONE", the substituted value.
        jsonStr += ndShift + "\"compressionType\":" + "\"" + COMPRESSION_NONE + "\"";
      }
      else
      {
        jsonStr += ndShift + "\"compressionType\":" + "\"" + m_type + "\"";
      }

      if (m_quality != null)
      {
        // doubleValue makes a quality of 75 appear as 75.0 in JSON, unlike the integer form in
        // XML.
        jsonStr += ",\n" + ndShift + "\"quality\":" + m_quality.doubleValue();
      }

      jsonStr += "\n" + indent + stShift + "}";
      return jsonStr;
    }

    // getXMLString
    //
    String getXMLString(String indent)
      throws GeoRasterException
    {
      // Writes the compression element, with an empty type element for a defaulted NONE.
      String xmlStr = indent + "<compression>\n";
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::compression::type");
      }
      else if (m_type.equalsIgnoreCase(COMPRESSION_NONE) && m_typeDefault)
      {
        // Empty element reproduces the defaulted NONE type on re-reading.
        xmlStr += indent + "  " + "<type></type>\n";
      }                                    
      else
      {
        xmlStr += indent + "  " + "<type>" + m_type + "</type>\n";
      }                                    

      if (m_quality != null)   
      {
        // Written as an integer, for example 75, so re-parsing with the Integer constructor
        // restores the same quality on a round trip.
        xmlStr += indent + "  " + "<quality>" + m_quality.intValue() + "</quality>\n";
      }                                    

      xmlStr += indent + "</compression>\n";
      return xmlStr;
    }

    // populateMetadata
    //
    void populateMetadata(Node node)
      throws GeoRasterException
    {
      // Although GeoRasterException is declared, every failure inside the loop is caught, so this
      // method does not throw for bad values.
      NodeList nodeList = ((Element) node).getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        if (!(nodeList.item(i) instanceof Element))
        continue;

        Element nodeElement = (Element) nodeList.item(i);
        String pName = nodeElement.getNodeName();
        String pValue = (nodeElement.getFirstChild() == null? null : nodeElement.getFirstChild().getNodeValue());

        try
        {
          // type
          if (pName.equalsIgnoreCase("type"))
          {
            if (pValue == null)
            {
              // The flag is set before the value here; both must change together for
              // round-tripping to work.
              this.m_typeDefault = true;
              this.m_type = COMPRESSION_NONE;
            }
            else
            {
              this.m_type = pValue;
            }
          }
          // quality
          else if (pName.equalsIgnoreCase("quality"))
          {
            // An empty or non-integer quality throws NumberFormatException, caught below, leaving
            // quality null.
            this.m_quality = new Integer(pValue);
          }
        }
        catch(Exception e)
        {
          // Failures are printed only in debug mode.
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }


  // ---------------------------------------------------------------------
  // v -- Constants -- v
  // ---------------------------------------------------------------------

 // Raster cell representation types
 private static final String  CELL_REPRESENTION_POINT  = "POINT";
 /**
  * These representation names are private and used only by validateContent; only UNDEFINED is
  * public, since callers may compare against the default.
  */
 private static final String  CELL_REPRESENTION_SEGMENT  = "SEGMENT";
 private static final String  CELL_REPRESENTION_TRIANGLE  = "TRIANGLE";
 private static final String  CELL_REPRESENTION_SQUARE = "SQUARE";
 private static final String  CELL_REPRESENTION_RECTANGLE = "RECTANGLE";
 private static final String  CELL_REPRESENTION_CUBE   = "CUBE";
 private static final String  CELL_REPRESENTION_TETRAHEDRON  = "TETRAHEDRON";
 private static final String  CELL_REPRESENTION_HEXAHEDRON   = "HEXAHEDRON";
 /**
  * Value used by initialize and by populateMetadata for an empty cellRepresentation element.
  */
 public static final String  CELL_REPRESENTION_UNDEFINED    = "UNDEFINED";

 // Raster cell depth types  
 public static final String  CELL_DEPTH_1BIT      = "1BIT";
 /**
  * These thirteen names form the full set that getCellDepthBits, getCellBits and validateContent
  * recognise.
  */
 public static final String  CELL_DEPTH_2BIT      = "2BIT";
 public static final String  CELL_DEPTH_4BIT      = "4BIT";
 public static final String  CELL_DEPTH_8BIT_U     = "8BIT_U";
 public static final String  CELL_DEPTH_8BIT_S     = "8BIT_S";
 public static final String  CELL_DEPTH_16BIT_U    = "16BIT_U";
 public static final String  CELL_DEPTH_16BIT_S    = "16BIT_S";
 public static final String  CELL_DEPTH_32BIT_U    = "32BIT_U";
 public static final String  CELL_DEPTH_32BIT_S    = "32BIT_S";
 public static final String  CELL_DEPTH_32BIT_REAL   = "32BIT_REAL";
 public static final String  CELL_DEPTH_64BIT_REAL   = "64BIT_REAL";
 public static final String  CELL_DEPTH_64BIT_COMPLEX  = "64BIT_COMPLEX";
 public static final String  CELL_DEPTH_128BIT_COMPLEX = "128BIT_COMPLEX";

 /**
  * Upper-case axis names matching the type attribute values that DimensionSizeType reads.
  */
 public static final String  CELL_DIMENSION_ROW = "ROW";
 public static final String  CELL_DIMENSION_COLUMN = "COLUMN";
 public static final String  CELL_DIMENSION_VERTICAL = "VERTICAL";
 public static final String  CELL_DIMENSION_BAND = "BAND";
 public static final String  CELL_DIMENSION_TEMPORAL = "TEMPORAL";

 // Compression types
 public static final String  COMPRESSION_NONE    = "NONE";
 /**
  * Compression type names; only NONE is referenced by the shown code, as the default for an empty
  * type element.
  */
 public static final String  COMPRESSION_RLE     = "RLE";
 public static final String  COMPRESSION_JPEG_B  = "JPEG-B";
 public static final String  COMPRESSION_JPEG_F  = "JPEG-F";
 public static final String  COMPRESSION_DEFLATE = "DEFLATE";
 public static final String  COMPRESSION_LT_MG2  = "LT-MG2";
 public static final String  COMPRESSION_LT_MG3  = "LT-MG3";
 public static final String  COMPRESSION_LT_JP2  = "LT-JP2";
 public static final String  COMPRESSION_JP2_C   = "JP2-C";
 public static final String  COMPRESSION_JP2_F   = "JP2-F";
    
 // Blocking types
 public static final String  BLOCKING_NONE    = "NONE";
 /**
  * BLOCKING_NONE relaxes the required block fields in validation and serialization; any other type
  * makes them required.
  */
 public static final String  BLOCKING_REGULAR = "REGULAR";
   
 // Interleving types
 public static final String  CELL_INTERLEVING_BSQ = "BSQ";
 /**
  * BSQ is the default substituted for an empty interleaving element.
  */
 public static final String  CELL_INTERLEVING_BIL = "BIL";
 public static final String  CELL_INTERLEVING_BIP = "BIP";
    
 // Pyramid types
 public static final String  PYRAMID_NONE       = "NONE";
 /**
  * PYRAMID_NONE makes getPyramidMaxLevel report 0.
  */
 public static final String  PYRAMID_INCREASE   = "INCREASE";
 public static final String  PYRAMID_DECREASE   = "DECREASE";
 public static final String  PYRAMID_BIDIRECTION  = "BIDIRECTION";
    
 // Resampling types
 public static final String  RESAMPLING_NN      = "NN";
 /**
  * RESAMPLING_NN is the default for an empty resampling element; the rest are the other accepted
  * names.
  */
 public static final String  RESAMPLING_BILINEAR  = "BILINEAR";
 public static final String  RESAMPLING_CUBIC   = "CUBIC";
 public static final String  RESAMPLING_AVERAGE4  = "AVERAGE4";
 public static final String  RESAMPLING_AVERAGE16 = "AVERAGE16";

    
}

package oracle.spatial.georaster;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The metadata of a raster object: its XML document (root element georasterMetadata) read into
 * the object, raster, spatial reference, temporal reference, band reference and layer info
 * blocks, and written back as XML or JSON.
 */
public class JGeoRasterMeta
{
  /**
   * The raster object this metadata belongs to; the georeferencing methods use its connection
   * and names.
   */
  protected JGeoRaster m_jGeoRaster = null;

  private ObjectInfo             m_objectInfo;
  private RasterInfo             m_rasterInfo;
  private SpatialReferenceInfo   m_spatialReferenceInfo;
  private TemporalReferenceInfo  m_temporalReferenceInfo;
  private BandReferenceInfo      m_bandReferenceInfo;
  private LayerInfo              m_layerInfo;

  /**
   * Parses the metadata XML. A block missing from the document stays in its initial (empty)
   * state.
   * @throws GeoRasterException if the text is not an XML document
   */
  protected JGeoRasterMeta( JGeoRaster jGeoRaster, String xml ) throws GeoRasterException
  {
    // Every block is created before parsing and no field is reassigned later, so the getters never
    // return null and a block absent from the XML stays empty.
    m_jGeoRaster = jGeoRaster;
    m_objectInfo = new ObjectInfo(this);
    m_rasterInfo = new RasterInfo(this);
    m_spatialReferenceInfo = new SpatialReferenceInfo(this);
    m_temporalReferenceInfo = new TemporalReferenceInfo(this);
    m_bandReferenceInfo = new BandReferenceInfo(this);
    m_layerInfo = new LayerInfo();

    Element root;
    try
    {
      // The default factory is not namespace aware. Element names are matched as written, so a
      // prefixed name such as g:rasterInfo is not recognized.
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      if (JGeoRaster.m_debug) e.printStackTrace();
      // Every parse failure, null text included, becomes this message, which has no error code
      // prefix.
      throw new GeoRasterException("Invalid metadata: " + e.getMessage());
    }

    // Only direct children of the root are read, and the root's own name is not checked.
    NodeList nodeList = root.getChildNodes();
    for (int i=0;i<nodeList.getLength();i++)
    {
      // Skips whitespace text and comments between blocks.
      if (!(nodeList.item(i) instanceof Element))
        continue;
      Element elem = (Element)nodeList.item(i);
      String name = elem.getNodeName();
      // Names match case-insensitively and unknown elements are ignored. A block that appears
      // twice is populated twice, in document order.
      if (name.equalsIgnoreCase("objectInfo"))
        m_objectInfo.populateMetadata(elem);
      else if (name.equalsIgnoreCase("rasterInfo"))
        m_rasterInfo.populateMetadata(elem);
      else if (name.equalsIgnoreCase("spatialReferenceInfo"))
        m_spatialReferenceInfo.populateMetadata(elem);
      else if (name.equalsIgnoreCase("temporalReferenceInfo"))
        m_temporalReferenceInfo.populateMetadata(elem);
      else if (name.equalsIgnoreCase("bandReferenceInfo"))
        m_bandReferenceInfo.populateMetadata(elem);
      else if (name.equalsIgnoreCase("layerInfo"))
        m_layerInfo.populateMetadata(elem);
    }
  }

  /**
   * Resets the metadata to that of a new raster of the given type. The storage parameters are
   * blank-separated keyword=value pairs, of which cellDepth (default 8BIT_U), interleaving
   * (default BSQ), dimSize=(rows,columns[,bands]) and blockSize=(rows,columns[,bands]) are read.
   * The new raster is not blank, is blocked only when blockSize is given, has no pyramid, no
   * compression and no layers, and is not georeferenced.
   */
  public void init( int rasterType, String storageParams )
  {
    String cellDepth = RasterInfo.CELL_DEPTH_8BIT_U;
    String interleaving = RasterInfo.CELL_INTERLEVING_BSQ;
    String[] dimSize = new String[0];
    String[] blockSize = new String[0];
    // Pairs are split on blanks, so sizes must be written without them. For example, dimSize=(4,
    // 6) splits into "dimSize=(4," and "6)"; the second has no = and is skipped, so dimSize
    // becomes (4). An empty string yields one empty token, which is skipped the same way.
    String[] params = storageParams.trim().split("\\s+");
    for (int i=0;i<params.length;i++)
    {
      // Limit 2 keeps any further = inside the value.
      String[] pair = params[i].split("=", 2);
      if (pair.length < 2)
        continue;
      // Keys match case-insensitively and unknown keys are ignored. A repeated key overrides the
      // earlier one.
      if (pair[0].equalsIgnoreCase("cellDepth"))
        cellDepth = pair[1];
      else if (pair[0].equalsIgnoreCase("interleaving"))
        interleaving = pair[1];
      else if (pair[0].equalsIgnoreCase("dimSize"))
        dimSize = pair[1].replaceAll("[()\\s]", "").split(",");
      else if (pair[0].equalsIgnoreCase("blockSize"))
        blockSize = pair[1].replaceAll("[()\\s]", "").split(",");
    }

    m_objectInfo.initialize();
    m_objectInfo.setRasterType(Integer.valueOf(rasterType));
    m_objectInfo.setBlank(false);
    m_rasterInfo.initialize();
    m_rasterInfo.setCellDepth(cellDepth);
    m_rasterInfo.setInterleaving(interleaving);
    // There are three dimensions only when a band size is given; dimSize=(4,6) gives 2.
    m_rasterInfo.setTotalDimensions(Integer.valueOf(dimSize.length > 2 ? 3 : 2));
    // Index 0 is rows, 1 columns and 2 bands. Sizes past the third are ignored, and a non-number
    // throws NumberFormatException.
    for (int i=0;i<dimSize.length && i<3;i++)
    {
      m_rasterInfo.setDimensionSize(i, Long.valueOf(dimSize[i]));
      m_rasterInfo.setULTCoordinate(i, Long.valueOf(0));
    }
    m_rasterInfo.setBlockingType(blockSize.length > 0 ? RasterInfo.BLOCKING_REGULAR
                                                      : RasterInfo.BLOCKING_NONE);
    for (int i=0;i<blockSize.length && i<dimSize.length;i++)
    {
      long size = Long.parseLong(blockSize[i]);
      m_rasterInfo.setBlocksSize(i, size);
      // Ceiling division: 10 rows in blocks of 4 give (10 + 4 - 1) / 4 = 3 blocks. A block size of
      // 0 throws ArithmeticException, and block sizes past the dimension sizes are ignored.
      m_rasterInfo.setTotalBlockNumber(i, (Long.parseLong(dimSize[i]) + size - 1) / size);
    }
    m_rasterInfo.setPyramidType(RasterInfo.PYRAMID_NONE);
    m_rasterInfo.setCompressionType(RasterInfo.COMPRESSION_NONE);
    m_spatialReferenceInfo.initialize();
    m_spatialReferenceInfo.setReferenced(Boolean.FALSE);
    m_temporalReferenceInfo.initialize();
    m_bandReferenceInfo.initialize();
    m_layerInfo.populateMetadata(null);
  }

  public ObjectInfo getObjectInfo()
  {
    return m_objectInfo;
  }

  public RasterInfo getRasterInfo()
  {
    return m_rasterInfo;
  }

  public SpatialReferenceInfo getSpatialReferenceInfo()
  {
    return m_spatialReferenceInfo;
  }

  public TemporalReferenceInfo getTemporalReferenceInfo()
  {
    return m_temporalReferenceInfo;
  }

  public BandReferenceInfo getBandReferenceInfo()
  {
    return m_bandReferenceInfo;
  }

  public LayerInfo getLayerInfo()
  {
    return m_layerInfo;
  }

  /**
   * Whether the layer has a bitmap mask: layer 0 is the object layer, layer n the sub-layer
   * numbered n. An unknown layer has none.
   */
  public boolean hasBitmapMask( int layerNumber )
  {
    SubLayerInfo layer = (layerNumber == 0) ? m_layerInfo.getObjectLayer()
                                            : m_layerInfo.getSubLayer(layerNumber);
    // A hasBitmapMask of null counts as false.
    return layer != null && Boolean.TRUE.equals(layer.hasBitmapMask());
  }

  /**
   * Checks every block through its own validate; the spatial, temporal and band reference info
   * only when present (isReferenced set), the spatial one only when it is referenced.
   * @throws GeoRasterException naming the first invalid element
   */
  public boolean validate() throws GeoRasterException
  {
    m_objectInfo.validate();
    m_rasterInfo.validate();
    // Structural checks run first and throw on their own. The content problems of both blocks are
    // then gathered, an empty string meaning none, and thrown in one message.
    String problems = m_objectInfo.validateContent() + m_rasterInfo.validateContent();
    if (problems.length() > 0)
      throw new GeoRasterException(problems.trim());
    // Spatial info is checked only when its flag is TRUE, temporal info whenever its flag is set
    // at all, and band info whenever set, with a false result becoming an exception.
    if (Boolean.TRUE.equals(m_spatialReferenceInfo.isReferenced()))
      m_spatialReferenceInfo.validate();
    if (m_temporalReferenceInfo.isReferenced() != null)
      m_temporalReferenceInfo.validate();
    if (m_bandReferenceInfo.isReferenced() != null && !m_bandReferenceInfo.validate())
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo");
    m_layerInfo.validate();
    // Never returns false, because invalid metadata throws instead.
    return true;
  }

  /**
   * The metadata as an XML document. A spatial reference info that is not referenced is
   * written with its isReferenced flag only.
   */
  public String getXMLString() throws GeoRasterException
  {
    String indent = "  ";
    String xml = "<georasterMetadata>\n";
    xml += m_objectInfo.getXMLString(indent);
    xml += m_rasterInfo.getXMLString(indent);
    // Three cases: TRUE writes the full block, false writes the flag alone, and null omits the
    // block.
    if (Boolean.TRUE.equals(m_spatialReferenceInfo.isReferenced()))
      xml += m_spatialReferenceInfo.getXMLString(indent);
    else if (m_spatialReferenceInfo.isReferenced() != null)
      xml += indent + "<spatialReferenceInfo>\n" +
             indent + "  <isReferenced>false</isReferenced>\n" +
             indent + "</spatialReferenceInfo>\n";
    xml += m_temporalReferenceInfo.getXMLString(indent);
    if (m_bandReferenceInfo.isReferenced() != null)
      xml += m_bandReferenceInfo.getXMLString(indent);
    xml += m_layerInfo.getXMLString(indent);
    return xml + "</georasterMetadata>\n";
  }

  /**
   * The metadata as a JSON document with one member, georasterMetadata, holding the same blocks
   * as the XML form.
   */
  public String getJSONString() throws GeoRasterException
  {
    String indent = "            ";
    // Object info comes first without a separator. Every later block is preceded by a comma, so no
    // comma trails the last one.
    String json = "{\n  \"georasterMetadata\":\n        {\n";
    json += m_objectInfo.getJSONString(indent);
    json += ",\n" + m_rasterInfo.getJSONString(indent);
    if (Boolean.TRUE.equals(m_spatialReferenceInfo.isReferenced()))
      json += ",\n" + m_spatialReferenceInfo.getJSONString(indent);
    else if (m_spatialReferenceInfo.isReferenced() != null)
      json += ",\n" + indent + "\"spatialReferenceInfo\":\n" +
              indent + "      {\n" +
              indent + "          \"isReferenced\":false\n" +
              indent + "      }";
    String temporal = m_temporalReferenceInfo.getJSONString(indent);
    // An empty temporal block is left out entirely, which keeps the commas balanced.
    if (temporal.length() > 0)
      json += ",\n" + temporal;
    if (m_bandReferenceInfo.isReferenced() != null)
      json += ",\n" + m_bandReferenceInfo.getJSONString(indent);
    json += ",\n" + m_layerInfo.getJSONString(indent);
    return json + "\n        }\n}\n";
  }

  /** Text for a JSON string value: quote, backslash and control characters escaped. */
  static String escapeJSON( String s )
  {
    // Null passes through as null.
    if( s == null ) return s;
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if( c == '"' || c == '\\' ) sb.append('\\').append(c);
      else if( c < 0x20 ) sb.append(String.format("\\u%04x", (int)c));
      else sb.append(c);
    }
    return sb.toString();
  }

  /** Text for an XML element or a quoted attribute value: markup characters as entities. */
  static String escapeXML( String s )
  {
    if( s == null ) return s;
    // & is replaced first so that the entities added after it are not escaped again: < gives &lt;,
    // not &amp;lt;. Apostrophes are kept, so attribute values must be in double quotes.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A value range cut into segments: the total number of segments, the number of the first one and
 * the extent (min, max) they cover. Used for the band segments of bandReference and for the bin
 * function data. All three parts are required by validate and by both writers; m_name is the
 * element name used on output and in error messages.
 */
class SegmentationDataType
{
  Long       m_totalSegNumber = null;
  Long       m_firstSegNumber = null;
  /**
   * The extent object always exists, so the extent getters never meet a null object; its min and
   * max may still be null.
   */
  ExtentType m_extent         = new ExtentType("extent");
  String     m_name;

  SegmentationDataType( String name )
  {
    m_name = name;
  }

  public Long getTotalSegNumber()
  {
    return m_totalSegNumber;
  }

  public Long getFirstSegNumber()
  {
    return m_firstSegNumber;
  }

  public Double getExtent_Min()
  {
    return m_extent.getMin();
  }

  public Double getExtent_Max()
  {
    return m_extent.getMax();
  }

  void populateMetadata( Node xNode ) throws GeoRasterException
  {
    // xNode must be an Element. Unknown children are ignored, and a repeated element overwrites
    // the earlier value.
    NodeList nodeList = ((Element)xNode).getChildNodes();
    for (int x=0;x<nodeList.getLength();x++)
    {
      if (nodeList.item(x) instanceof Element)
      {
        Element elem = (Element)nodeList.item(x);
        String  name = elem.getNodeName();
        String value = (elem.getFirstChild()==null) ? null : elem.getFirstChild().getNodeValue();
        try
        {
          // An empty or non-numeric number throws and is caught below, leaving it null so
          // validate later fails.
          if (name.equalsIgnoreCase("totalSegmentNumber"))
            m_totalSegNumber = new Long( value );
          else if (name.equalsIgnoreCase("firstSegmentNumber"))
            m_firstSegNumber = new Long( value );
          else if (name.equalsIgnoreCase("extent"))
            m_extent.populateMetadata( elem );
        }
        catch( Exception e )
        {
          // A failure in the extent is swallowed here too. The stack trace is printed only in
          // debug mode.
          if ( JGeoRaster.m_debug )
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * With a null tag name only the bare object is written, with no key and no extra six-space
   * indent, as ExtentType does.
   */
  protected String getJSONString( String indent, String tagName ) throws GeoRasterException
  {
    String tag1 = "";
    String tag2 = "";
    String tag3 = "";

    if (tagName != null)
    {
      tag1 += indent + "\"" + tagName + "\":\n";
      tag2 += "      ";
    }

    // Example: with indent "  " and tag "extent", this writes "  \"extent\":", then the brace at
    // eight spaces, then members at twelve.
    String retString = tag1 + indent + tag2 + "{\n";
    tag3 = indent + tag2 + "    ";

    // A missing number throws midway, and the text built so far is dropped.
    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegmentNumber");
    else
      retString += tag3 + "\"totalSegmentNumber\":" + m_totalSegNumber.longValue();

    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegmentNumber");
    else
      retString += ",\n" + tag3 + "\"firstSegmentNumber\":" + m_firstSegNumber.longValue();

    retString += ",\n" + m_extent.getJSONString(tag3, "extent");

    return retString + "\n" + indent + tag2 + "}";
  }

  String getXMLString( String indent ) throws GeoRasterException
  {
    String retString = "";

    // m_name is the element name, so the name passed to the constructor must be a valid XML name.
    retString += indent + "<" + m_name + ">\n";

    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegmentNumber");
    else
      retString += indent + "  " + "<totalSegmentNumber>" + m_totalSegNumber.longValue() +
                   "</totalSegmentNumber>\n";

    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegmentNumber");
    else
      retString += indent + "  " + "<firstSegmentNumber>" + m_firstSegNumber.longValue() +
                   "</firstSegmentNumber>\n";

    retString += m_extent.getXMLString(indent + "  ");

    return retString + indent + "</" + m_name + ">\n";
  }

  /**
   * A missing part throws; the method never returns false.
   */
  boolean validate() throws GeoRasterException
  {
    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegmentNumber");
    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegmentNumber");
    return m_extent.validate();
  }
}

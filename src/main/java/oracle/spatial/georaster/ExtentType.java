/*
 * Holds a min/max pair of doubles read from DOM child elements named min and max, and writes it
 * out as JSON or XML. Both writers and validate throw GeoRasterException naming m_name when either
 * bound is missing.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ExtentType
{
  Double m_min = null;
  Double m_max = null;
  String m_name;

  ExtentType( String name )
  {
    m_name = name;
  }

  public Double getMin()
  {
    return m_min;
  }

  public void setMax( Double max )
  {
    m_max = max;
  }

  public Double getMax()
  {
    return m_max;
  }

  public void setMin( Double min)
  {
    m_min = min;
  }

  /**
   * Names match in any case. Non-numeric or empty text throws, is caught, and leaves the previous
   * value. Fields are not reset, so a repeated call keeps any bound it does not see.
   */
  void populateMetadata( Node xNode ) throws GeoRasterException
  {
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
          if (name.equalsIgnoreCase("min"))
            m_min = new Double( value );
          else if (name.equalsIgnoreCase("max"))
            m_max = new Double( value );
        }
        catch( Exception e )
        {
          if ( JGeoRaster.m_debug )
            e.printStackTrace();
        }
      }
    }
  }

  protected String getJSONString( String indent, String tagName ) throws GeoRasterException
  {
    String tag1 = "";
    String tag2 = "";
    String tag3 = "";

    // With a null tagName the result is a bare object with no key and no six-space offset: for
    // indent "  " the brace is at column 2 and the fields at column 6. With a tag name the fields
    // move to indent plus ten spaces.
    if (tagName != null)
    {
      tag1 += indent + "\"" + tagName + "\":\n";
      tag2 += "      ";
    }

    String retString = tag1 + indent + tag2 + "{\n";
    tag3 = indent + tag2 + "    ";

    // Values use Java's double text, so 400 is written as 400.0.
    if (m_min == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::min");
    else
      retString += tag3 + "\"min\":" + m_min.doubleValue();

    if (m_max == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::max");
    else
      retString += ",\n" + tag3 + "\"max\":" + m_max.doubleValue();
    return retString + "\n" + indent + tag2 + "}";
  }

  String getXMLString( String indent ) throws GeoRasterException
  {
    String retString = "";

    retString += indent + "<" + m_name + ">\n";

    if (m_min == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::min");
    else
      retString += indent + "  " + "<min>" + m_min.doubleValue() + "</min>\n";

    if (m_max == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::max");
    else
      retString += indent + "  " + "<max>" + m_max.doubleValue() + "</max>\n";

    return retString + indent + "</" + m_name + ">\n";
  }

  /**
   * Either throws or returns true, so callers that check for false never see it from this class.
   */
  boolean validate() throws GeoRasterException
  {
    if (m_min == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::min");
    if (m_max == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::max");
    return true;
  }

}

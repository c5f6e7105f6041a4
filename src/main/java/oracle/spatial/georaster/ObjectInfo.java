/*
 * Holds the objectInfo part of a GeoRaster metadata document and moves it between a DOM node, Java
 * fields, and XML or JSON text. populateMetadata first calls initialize and then fills the fields
 * from child elements. The getters and setters let callers read or change those fields, and
 * getXMLString and getJSONString write them back out. Both writers throw GeoRasterException when
 * rasterType or isBlank is null. validate throws on those same two missing fields, while
 * validateContent gathers readable problems into one string instead of throwing.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class contains the object info of metadata
* metadata::objectInfo
*/
public class ObjectInfo
{
  private JGeoRasterMeta m_geoRasterMeta = null;
  /**
   * A no-argument instance cannot be created from outside, so every instance comes through the
   * protected constructor with its owning metadata object.
   */
  private ObjectInfo() {}
  /**
   * Calls initialize so that rasterType, isBlank and the other reset fields start null and the
   * description list starts empty.
   */
  protected ObjectInfo( JGeoRasterMeta geoRasterMeta )
  {
    m_geoRasterMeta = geoRasterMeta;
    initialize();
  }

  private Integer         m_rasterType;                    //metadata::objectInfo::rasterType
  private String          m_ID;                            //metadata::objectInfo::ID
  /**
   * Holds one string per description element, in document order; the shown code never sets this
   * list to null.
   */
  private Vector          m_description =                  //metadata::objectInfo::description
                            new Vector();
  private String          m_majorVersion;                  //metadata::objectInfo::majorVersion
  private String          m_minorVersion;                  //metadata::objectInfo::minorVersion
  private Boolean         m_isBlank;                       //metadata::objectInfo::isBlank
  /**
   * True only when the parsed isBlank element had no text, which marks that false was filled in
   * rather than read.
   */
  private boolean         m_isBlankDefault;
  private Double          m_blankCellValue;                //metadata::objectInfo::blankCellValue
  private Long            m_defaultRed;                    //metadata::objectInfo::defaultRed
  private Long            m_defaultGreen;                  //metadata::objectInfo::defaultGreen
  private Long            m_defaultBlue;                   //metadata::objectInfo::defaultBlue
  private Long            m_defaultAlpha;                  //metadata::objectInfo::defaultAlpha
  private Long            m_defaultPyramidLevel;           //metadata::objectInfo::defaultPyramidLevel


  public Integer getRasterType() { return m_rasterType; }
  public String getUserID() { return m_ID; }
  public void setUserID( String ID ) { m_ID = ID; }
  /**
   * Builds a new array on each call, so changing the returned array does not change the stored
   * list; an empty list gives a zero-length array.
   */
  public String[] getDescription()
  {
    if( m_description == null )  return null;
    String[] description =
      new String[m_description.size()];
    for(int i = 0; i < m_description.size(); i++)
    {
      description[i] = (String)m_description.elementAt(i);
    }
    return description;
  }
  /**
   * Replaces every stored entry with the given ones. A null argument is ignored and keeps the
   * current list, while an empty array clears it.
   */
  public void setDescription(String[] description)
  {
    if(description == null) return;
    m_description.removeAllElements();
    for(int i = 0; i < description.length; i++)
    {
      m_description.add(description[i]);
    }
  }
  public String getMajorVersion() { return m_majorVersion; }
  public void setMajorVersion(String majorVersion) { m_majorVersion = majorVersion; }
  public String getMinorVersion() { return m_minorVersion; }
  public void setMinorVersion(String minorVersion) { m_minorVersion = minorVersion; }
  public Boolean isBlank() { return m_isBlank; }
  /**
   * Always stores a non-null Boolean and leaves m_isBlankDefault unchanged.
   */
  protected void setBlank( boolean bBlank ) { m_isBlank = new Boolean(bBlank); }
  public Double getBlankCellValue() { return m_blankCellValue; }
  public void setBlankCellValue(Double blankCellValue) { m_blankCellValue = blankCellValue; }
  public Long getDefaultRed() { return m_defaultRed; }
  public void setDefaultRed(Long defaultRed) { m_defaultRed = defaultRed; }
  public Long getDefaultGreen() { return m_defaultGreen; }
  public void setDefaultGreen(Long defaultGreen) { m_defaultGreen = defaultGreen; }
  public Long getDefaultBlue() { return m_defaultBlue; }
  public void setDefaultBlue(Long defaultBlue) { m_defaultBlue = defaultBlue; }


  /**
   * Sets the listed fields to null, gives description a new empty list and clears the default
   * flag. populateMetadata calls this first, so these fields do not carry values over from an
   * earlier parse.
   */
  protected void initialize()
  {
    m_rasterType = null;
    m_ID = null;
    m_description = new Vector();
    m_majorVersion = null;
    m_minorVersion = null;
    m_isBlank = null;
    m_isBlankDefault = false;
    m_blankCellValue = null;
    m_defaultRed = null;
    m_defaultGreen = null;
    m_defaultBlue = null;
  }

  protected void setRasterType( Integer rasterType )
  {
    m_rasterType = rasterType;
  }
  /**
   * Returns an empty string when no problem is found; each problem adds one newline-ended message.
   * Worked values: 20001 passes (2, 0, 0); 21001 passes (2, 1, 0); 22001 fails on the second
   * digit; 2001 fails because 2001/10000 is 0.
   */
  protected String validateContent()
  {
    String sReturnedValue = "";

    // rasterType digits: first must be 2, second 0 or 1, third 0
    if( m_rasterType == null ||
        m_rasterType.intValue()/10000 != 2 ||
        ((m_rasterType.intValue()%10000)/1000 != 0 &&
         (m_rasterType.intValue()%10000)/1000 != 1) ||
        (m_rasterType.intValue()%1000)/100 != 0 )
    {
      sReturnedValue +=
        "The objectInfo/rasterType is invalid.\n";
    }
    // Boolean.TRUE.equals also covers a null isBlank without unboxing, so only a blank object that
    // is actually true requires blankCellValue.
    if( Boolean.TRUE.equals(m_isBlank) && m_blankCellValue == null )
    {
      sReturnedValue +=
        "The objectInfo/blankCellValue could not be found in the metadata of a blank GeoRaster object.\n";
    }
    return sReturnedValue;
  }
  /**
   * Stops at the first missing required field, checking rasterType before isBlank; it returns true
   * otherwise and never returns false.
   */
  protected boolean validate()
    throws GeoRasterException
  {
    if( m_rasterType == null )
    {
      //metadata::objectInfo::rasterType is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::rasterType" );
    }
    if( m_isBlank == null )
    {
      //metadata::objectInfo::isBlank is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::isBlank" );
    }
    return true;
  }
  //Convert object info metadata information to JSON String
  protected String getJSONString( String offset )
    throws GeoRasterException
  {
    String sJSONString = "";

    sJSONString += offset+"\"objectInfo\":\n";
    offset += "      ";
    sJSONString += offset+"{\n";
    offset += "    ";
    //----------------------------------------
    // metadata::objectInfo
    //----------------------------------------
    //rasterType (required)
    if( m_rasterType == null )
    {
      //metadata::objectInfo::rasterType is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::rasterType" );
    }
    sJSONString += offset+"\"rasterType\":"+m_rasterType.intValue();
    //ID
    if( m_ID != null )
    {
      sJSONString += ",\n"+offset+"\"ID\":\""+JGeoRasterMeta.escapeJSON(m_ID)+"\"";
    }
    //description
    String description = "";
    // Description entries are joined with no separator, so ["a","b"] is written as the single
    // value "ab"; entries that are all empty write nothing.
    if( m_description != null && m_description.size() > 0 )
    {
      for(int i = 0; i < m_description.size(); i++)
      {
        description += (String)m_description.elementAt(i);
      }
    }
    if( description.length() > 0 )
    {
      sJSONString += ",\n"+offset+"\"description\":\""+JGeoRasterMeta.escapeJSON(description)+"\"";
    }
    //majorVersion
    if( m_majorVersion != null )
    {
      sJSONString += ",\n"+offset+"\"majorVersion\":"+
                     "\""+JGeoRasterMeta.escapeJSON(m_majorVersion)+"\"";
    }
    //minorVersion
    if( m_minorVersion != null )
    {
      sJSONString += ",\n"+offset+"\"minorVersion\":"+
                     "\""+JGeoRasterMeta.escapeJSON(m_minorVersion)+"\"";
    }
    //Blank values are required to enable the validation.
    //isBlank
    if( m_isBlank == null )
    {
      //metadata::objectInfo::isBlank is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::isBlank" );
    }
    if( m_isBlank == false && m_isBlankDefault )
      sJSONString += ",\n"+offset+"\"isBlank\":false";
    else
      sJSONString += ",\n"+offset+"\"isBlank\":"+m_isBlank.booleanValue();
    // The Double is written through its string form, so 255 becomes 255.0.
    if( m_blankCellValue != null )
      sJSONString += ",\n"+offset+"\"blankCellValue\":"+m_blankCellValue;
    if( m_defaultRed != null )
      sJSONString += ",\n"+offset+"\"defaultRed\":"+m_defaultRed.longValue();
    if( m_defaultGreen != null )
      sJSONString += ",\n"+offset+"\"defaultGreen\":"+m_defaultGreen.longValue();
    if( m_defaultBlue != null )
      sJSONString += ",\n"+offset+"\"defaultBlue\":"+m_defaultBlue.longValue();
    if( m_defaultAlpha != null )
      sJSONString += ",\n"+offset+"\"defaultAlpha\":"+m_defaultAlpha.longValue();
    if( m_defaultPyramidLevel != null )
      sJSONString += ",\n"+offset+"\"defaultPyramidLevel\":"+m_defaultPyramidLevel.longValue();
    //Completed metadata::objectInfo
    sJSONString += "\n"+offset.substring(0,offset.length()-4)+"}";
    return sJSONString;
  }
  //Convert object info metadata information to XML String
  protected String getXMLString( String offset )
    throws GeoRasterException
  {
    String sXMLString = "";

    //----------------------------------------
    // metadata::objectInfo
    //----------------------------------------
    sXMLString += offset+"<objectInfo>\n";
    offset += "  ";
    //rasterType (required)
    if( m_rasterType == null )
    {
      //metadata::objectInfo::rasterType is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::rasterType" );
    }
    sXMLString += offset+"<rasterType>"+m_rasterType.intValue()+"</rasterType>\n";
    //ID
    if( m_ID != null )
    {
      sXMLString += offset+"<ID>"+JGeoRasterMeta.escapeXML(m_ID)+"</ID>\n";
    }
    //description
    if( m_description != null && m_description.size() > 0 )
    {
      for(int i = 0; i < m_description.size(); i++)
      {
        // Each description entry becomes its own element, so several descriptions stay separate
        // here, unlike in the JSON form.
        sXMLString += offset+"<description>"+
          JGeoRasterMeta.escapeXML((String)m_description.elementAt(i))+"</description>\n";
      }
    }
    //majorVersion
    if( m_majorVersion != null )
    {
      sXMLString += offset+"<majorVersion>"+
                          JGeoRasterMeta.escapeXML(m_majorVersion)+"</majorVersion>\n";
    }
    //minorVersion
    if( m_minorVersion != null )
    {
      sXMLString += offset+"<minorVersion>"+
                          JGeoRasterMeta.escapeXML(m_minorVersion)+"</minorVersion>\n";
    }
    //Blank values are required to enable the validation.
    //isBlank
    if( m_isBlank == null )
    {
      //metadata::objectInfo::isBlank is missing
      throw new GeoRasterException(
         "Invalid metadata::objectInfo::isBlank" );
    }
    // An isBlank that was filled in by default is written as an empty element, and
    // populateMetadata turns that back into false with the default flag set.
    if( m_isBlank == false && m_isBlankDefault )
      sXMLString += offset+"<isBlank></isBlank>\n";
    else
      sXMLString += offset+"<isBlank>"+m_isBlank.booleanValue()+"</isBlank>\n";
    if( m_blankCellValue != null )
      sXMLString += offset+"<blankCellValue>"+m_blankCellValue+"</blankCellValue>\n";
    if( m_defaultRed != null )
      sXMLString += offset+"<defaultRed>"+m_defaultRed.longValue()+"</defaultRed>\n";
    if( m_defaultGreen != null )
      sXMLString += offset+"<defaultGreen>"+m_defaultGreen.longValue()+"</defaultGreen>\n";
    if( m_defaultBlue != null )
      sXMLString += offset+"<defaultBlue>"+m_defaultBlue.longValue()+"</defaultBlue>\n";
    if( m_defaultAlpha != null )
      sXMLString += offset+"<defaultAlpha>"+m_defaultAlpha.longValue()+"</defaultAlpha>\n";
    if( m_defaultPyramidLevel != null )
      sXMLString += offset+"<defaultPyramidLevel>"+m_defaultPyramidLevel.longValue()+"</defaultPyramidLevel>\n";
    //Completed metadata::objectInfo
    sXMLString += offset.substring(0,offset.length()-2)+"</objectInfo>\n";
    return sXMLString;
  }

  //Populate object info metadata information from Node object
  protected void populateMetadata( Node objectInfo )
  {
    initialize();

    if( objectInfo == null ) return;
    NodeList nodes = objectInfo.getChildNodes();
    for(int i = 0; i < nodes.getLength(); i++)
    {
      if(!(nodes.item(i) instanceof Element)) continue;
      Element e1 = (Element)nodes.item(i);
      String nodeName = e1.getNodeName();
      String nodeValue = (e1.getFirstChild() == null)?
        null:e1.getFirstChild().getNodeValue();
      // A value that cannot be converted, such as "abc" or an empty element for a numeric field,
      // throws inside this block. The exception is caught per element, the field keeps its earlier
      // value and the loop goes on; the stack trace is printed only when JGeoRaster.m_debug is
      // set.
      try
      {
        if( nodeName.equalsIgnoreCase("rasterType") )
        {
          m_rasterType = new Integer(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("ID") )
        {
          m_ID = nodeValue;
        }
        else if( nodeName.equalsIgnoreCase("description") )
        {
          // Every description element is kept in order, including a null entry for an empty
          // element.
          m_description.add(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("majorVersion") )
        {
          m_majorVersion = nodeValue;
        }
        else if( nodeName.equalsIgnoreCase("minorVersion") )
        {
          m_minorVersion = nodeValue;
        }
        else if( nodeName.equalsIgnoreCase("isBlank") )
        {
          //It is required to enable the validation.
          if( nodeValue == null )
          {
            m_isBlank = new Boolean(false);
            m_isBlankDefault = true;
          }
          else if( nodeValue.trim().equalsIgnoreCase("TRUE") )
            m_isBlank = new Boolean(true);
          else
            m_isBlank = new Boolean(false);
        }
        else if( nodeName.equalsIgnoreCase("blankCellValue") )
        {
          m_blankCellValue = new Double(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("defaultRed") )
        {
          m_defaultRed = new Long(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("defaultGreen") )
        {
          m_defaultGreen = new Long(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("defaultBlue") )
        {
          m_defaultBlue = new Long(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("defaultAlpha") )
        {
          m_defaultAlpha = new Long(nodeValue);
        }
        else if( nodeName.equalsIgnoreCase("defaultPyramidLevel") )
        {
          m_defaultPyramidLevel = new Long(nodeValue);
        }
      }
      catch(Exception e)
      {
        if (JGeoRaster.m_debug)
        {
          e.printStackTrace();
        }
      }
    }
  }

}

/*
 * Holds resolution values for one kind of GeoRaster dimension, read from a DOM element and written
 * back as JSON or XML. populateMetadata picks the X, Y, Z, T or S slot from the element's
 * dimensionType attribute and fills it from child text. When the text is empty it stores 1.0 and
 * sets the matching default flag. The two writers emit only slots that are non-null, in the order
 * X, Y, Z, S, T, and use the default flags to write 1 in JSON or an empty resolution element in
 * XML.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class contains the resolution information of the dimensions
*/
class ResolutionType
{
  /**
   * The name is used by getXMLString as the element name around each dimension's resolution.
   */
  ResolutionType(String name)
  {
    m_name = name;
  }

  /**
   * Each dimension has a value, where null means nothing was read, and a flag set when that value
   * is the filled-in 1.0.
   */
  Double m_xResolution = null;
  boolean m_xResolutionDefault = false;
  Double m_yResolution = null;
  boolean m_yResolutionDefault = false;
  Double m_zResolution = null;
  boolean m_zResolutionDefault = false;
  Double m_tResolution = null;
  boolean m_tResolutionDefault = false;
  Double m_sResolution = null;
  boolean m_sResolutionDefault = false;
  String m_name;

  /**
   * The cast fails for a Node that is not an Element. The attribute is uppercased, and a value
   * that matches none of the five letters leaves every slot unchanged. Every child element,
   * whatever its name, is applied to the same slot, so with several children the last one wins.
   */
  void populateMetadata(Node dimention) {
    Element dimensionElement = (Element)dimention;
    String dimensionType = dimensionElement.getAttribute("dimensionType").toUpperCase();
    String nodeValue;
    NodeList nodes = dimensionElement.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (!(nodes.item(i) instanceof Element)) continue;
      Element e1 = (Element) nodes.item(i);
      e1.getNodeName();
      // An empty child element gives null here, which triggers the default below.
      nodeValue = (e1.getFirstChild() == null) ? null : e1.getFirstChild().getNodeValue();
      // Text that is not a number, such as "abc", throws; the exception is caught, the slot keeps
      // its earlier value, and the stack trace is printed only in debug mode.
      try {
        if (dimensionType.equalsIgnoreCase("X")) {
          if (nodeValue == null) {
            // Stores the default 1.0 and records that it was filled in, so the writers can
            // reproduce the empty form.
            m_xResolution = new Double(1.0);  // Set to default value of 1.0
            m_xResolutionDefault = true;
          }
          else
          {
            m_xResolution = new Double(nodeValue);
          }
        }
        else if (dimensionType.equalsIgnoreCase("Y")) {
          if (nodeValue == null) {
            m_yResolution = new Double(1.0);  // Set to default value of 1.0
            m_yResolutionDefault = true;
          }
          else
          {
            m_yResolution = new Double(nodeValue);
          }
        }
        else if (dimensionType.equalsIgnoreCase("Z")) {
          if (nodeValue == null) {
            m_zResolution = new Double(1.0);  // Set to default value of 1.0
            m_zResolutionDefault = true;
          }
          else
          {
            m_zResolution = new Double(nodeValue);
          }
        }
        else if (dimensionType.equalsIgnoreCase("T")) {
          if (nodeValue == null) {
            m_tResolution = new Double(1.0);  // Set to default value of 1.0
            m_tResolutionDefault = true;
          }
          else
          {
            m_tResolution = new Double(nodeValue);
          }
        }
        else if (dimensionType.equalsIgnoreCase("S")) {
          if (nodeValue == null) {
            m_sResolution = new Double(1.0);  // Set to default value of 1.0
            m_sResolutionDefault = true;
          }
          else
          {
            m_sResolution = new Double(nodeValue);
          }
        }
      }
      catch (Exception e) {
        if (JGeoRaster.m_debug) e.printStackTrace();
      }
    }
  }

  //Convert resolution information to JSON String
  protected String getJSONString( String offset, String resol )
    throws GeoRasterException
  {
    String sJSONString = "";
    sJSONString += offset+"\""+resol+"\":\n";
    String jsonSpace = "      ";
    offset += jsonSpace;
    sJSONString += offset+"{\n";
    offset += "    ";
    boolean first = true;
    if (m_xResolution != null) {
      // A filled-in default with the value 1.0 is written as the integer literal 1 instead of 1.0.
      if (m_xResolution.doubleValue() == 1.0 && m_xResolutionDefault) {
        sJSONString += offset + "\"xResolution\":1";
      } else {
        sJSONString += offset + "\"xResolution\":" + m_xResolution.doubleValue();
      }
      first = false;
    }
    if (m_yResolution != null) {
      if (!first) sJSONString += ",\n";
      if (m_yResolution.doubleValue() == 1.0 && m_yResolutionDefault) {
        sJSONString += offset + "\"yResolution\":1";
      } else {
        sJSONString += offset + "\"yResolution\":" + m_yResolution.doubleValue();
      }
      first = false;
    }
    if (m_zResolution != null) {
      if (!first) sJSONString += ",\n";
      if (m_zResolution.doubleValue() == 1.0 && m_zResolutionDefault) {
        sJSONString += offset + "\"zResolution\":1";
      } else {
        sJSONString += offset + "\"zResolution\":" + m_zResolution.doubleValue();
      }
      first = false;
    }
    if (m_sResolution != null) {
      if (!first) sJSONString += ",\n";
      if (m_sResolution.doubleValue() == 1.0 && m_sResolutionDefault) {
        sJSONString += offset + "\"sResolution\":1";
      } else {
        sJSONString += offset + "\"sResolution\":" + m_sResolution.doubleValue();
      }
      first = false;
    }
    if (m_tResolution != null) {
      if (!first) sJSONString += ",\n";
      if (m_tResolution.doubleValue() == 1.0 && m_tResolutionDefault) {
        sJSONString += offset + "\"tResolution\":1";
      } else {
        sJSONString += offset + "\"tResolution\":" + m_tResolution.doubleValue();
      }
      first = false;
    }
    // Removing the four-space field indent lines the closing brace up with the opening one.
    sJSONString += "\n"+offset.substring(0,offset.length()-4)+"}";
    return first ? "" : sJSONString;
  }

  //Convert resolution information to XML String
  String getXMLString( String offset )
    throws GeoRasterException
  {
    String sXMLString = "";
    if (m_xResolution != null) {
      // A filled-in default is written as an empty resolution element, which populateMetadata
      // reads back as 1.0 with the default flag set.
      if (m_xResolution.doubleValue() == 1.0 && m_xResolutionDefault) {
        sXMLString += offset + "<" + m_name + " dimensionType=\"X\">\n" + offset+"  "+"<resolution></resolution>\n" + offset + "</"+m_name+">\n";
      } else {
        sXMLString += offset + "<" + m_name + " dimensionType=\"X\">\n" + offset+"  "+"<resolution>" + m_xResolution.doubleValue() + "</resolution>\n" + offset + "</"+m_name+">\n";
      }
    }
    if (m_yResolution != null) {
      if (m_yResolution.doubleValue() == 1.0 && m_yResolutionDefault) {
        sXMLString += offset + "<" + m_name + " dimensionType=\"Y\">\n" + offset+"  "+"<resolution></resolution>\n" + offset + "</"+m_name+">\n";
      } else {
        sXMLString += offset + "<" + m_name + " dimensionType=\"Y\">\n" + offset+"  "+"<resolution>" + m_yResolution.doubleValue() + "</resolution>\n" + offset + "</"+m_name+">\n";
      }
    }
    if (m_zResolution != null) {
      if (m_zResolution.doubleValue() == 1.0 && m_zResolutionDefault) {
        sXMLString += offset + "<" + m_name + " dimensionType=\"Z\">\n" + offset+"  "+"<resolution></resolution>\n" + offset + "</"+m_name+">\n";
      } else {
        sXMLString += offset + "<" + m_name + " dimensionType=\"Z\">\n" + offset+"  "+"<resolution>" + m_zResolution.doubleValue() + "</resolution>\n" + offset + "</"+m_name+">\n";
      }
    }
    if (m_sResolution != null) {
      if (m_sResolution.doubleValue() == 1.0 && m_sResolutionDefault) {
        sXMLString += offset + "<" + m_name + " dimensionType=\"S\">\n" + offset+"  "+"<resolution></resolution>\n" + offset + "</"+m_name+">\n";
      } else {
        sXMLString += offset + "<" + m_name + " dimensionType=\"S\">\n" + offset+"  "+"<resolution>" + m_sResolution.doubleValue() + "</resolution>\n" + offset + "</"+m_name+">\n";
      }
    }
    if (m_tResolution != null) {
      if (m_tResolution.doubleValue() == 1.0 && m_tResolutionDefault) {
        sXMLString += offset + "<" + m_name + " dimensionType=\"T\">\n" + offset+"  "+"<resolution></resolution>\n" + offset + "</"+m_name+">\n";
      } else {
        sXMLString += offset + "<" + m_name + " dimensionType=\"T\">\n" + offset+"  "+"<resolution>" + m_tResolution.doubleValue() + "</resolution>\n" + offset + "</"+m_name+">\n";
      }
    }
    return sXMLString;
  }

}

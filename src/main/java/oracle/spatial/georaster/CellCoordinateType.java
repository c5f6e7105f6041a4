/*
 * Holds a cell position with a required row and column and optional vertical, band and temporal
 * indices, read from a DOM element and written back as JSON or XML. m_name labels the XML element
 * and the error messages, while the caller supplies the JSON key. An empty ROW or COLUMN element
 * is stored as 0 with a default flag, so XML output can keep the tag empty, while JSON writes 0
 * either way.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CellCoordinateType
{
  Long    m_row             = null;
  /**
   * Set only when an empty ROW element was read and 0 was put in its place.
   */
  boolean m_rowDefault      = false;
  Long    m_column          = null;
  boolean m_columnDefault   = false;
  Long    m_vertical        = null;
  Long    m_band            = null;
  Long    m_temporal        = null;
  /**
   * Used as the XML element name and in every error message.
   */
  String  m_name;

  CellCoordinateType( String name )
  {
    m_name = name;
  }

  /**
   * Does not reset fields first, so a second call keeps any coordinate it does not see. Names
   * match in any case, for example "row" or "ROW". Non-numeric text, or an empty BAND, VERTICAL or
   * TEMPORAL element, throws inside the loop, is caught, and leaves that field unchanged.
   */
  void populateMetadata( Node xNode )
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
          if (name.equalsIgnoreCase("ROW")) {
	    if (value == null) {
              m_row = new Long( 0 );
	      m_rowDefault = true;
	    }
	    else
	      m_row = new Long( value );
          }
          else if (name.equalsIgnoreCase("COLUMN")) {
	    if (value == null) {
              m_column = new Long( 0 );
	      m_columnDefault = true;
	    }
	    else
	      m_column = new Long( value );
          }
          else if (name.equalsIgnoreCase("BAND"))
            m_band = new Long( value );
          else if (name.equalsIgnoreCase("VERTICAL"))
            m_vertical = new Long( value );
          else if (name.equalsIgnoreCase("TEMPORAL"))
            m_temporal = new Long( value );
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

    tag1 += indent + "\"" + tagName + "\":\n";
    tag2 += "      ";
    String retString = tag1 + indent + tag2 + "{\n";
    tag3 = indent + tag2 + "    ";

    if (m_row == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::row");
    else {
      // An empty ROW element and an explicit 0 both give 0; only XML output tells them apart.
      if ((m_row.longValue() == 0) && (m_rowDefault == true)) {
        retString += tag3 + "\"rowCellCoordinate\":" + "0";
      }
      else {
        retString += tag3 + "\"rowCellCoordinate\":" + m_row.longValue();
      }
    }

    if (m_column == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::column");
    else {
      if ((m_column.longValue() == 0) && (m_columnDefault == true)) {
        retString += ",\n" + tag3 + "\"columnCellCoordinate\":" + "0";
      }
      else {
        retString += ",\n" + tag3 + "\"columnCellCoordinate\":" + m_column.longValue();
      }
    }

    // The optional coordinates appear only when they were parsed, each prefixed with ",\n" because
    // row is always written first.
    if (m_vertical != null)
      retString += ",\n" + tag3 + "\"verticalCellCoordinate\":" + m_vertical.longValue();

    if (m_band != null)
      retString += ",\n" + tag3 + "\"bandCellCoordinate\":" + m_band.longValue();

    if (m_temporal != null)
      retString += ",\n" + tag3 + "\"temporalCellCoordinate\":" + m_temporal.longValue();

    // The closing brace sits at indent plus six spaces, matching the opening brace.
    return retString + "\n" + indent +tag2 +  "}";
  }

  String getXMLString( String indent ) throws GeoRasterException
  {
    String retString = "";

    retString += indent + "<" + m_name + ">\n";

    if (m_row == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::row");
    else {
      // Writes <row></row> so an empty input element stays empty on output; an explicit 0 gives
      // <row>0</row>.
      if ((m_row.longValue() == 0) && (m_rowDefault == true)) {
        retString += indent + "  " + "<row></row>\n";
      }
      else {
        retString += indent + "  " + "<row>" + m_row.longValue() + "</row>\n";
      }
    }

    if (m_column == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::column");
    else {
      if ((m_column.longValue() == 0) && (m_columnDefault == true)) {
        retString += indent + "  " + "<column></column>\n";
      }
      else {
        retString += indent + "  " + "<column>" + m_column.longValue() + "</column>\n";
      }
    }

    if (m_vertical != null)
      retString += indent + "  " + "<vertical>" + m_vertical.longValue() + "</vertical>\n";

    if (m_band != null)
      retString += indent + "  " + "<band>" + m_band.longValue() + "</band>\n";

    if (m_temporal != null)
      retString += indent + "  " + "<temporal>" + m_temporal.longValue() + "</temporal>\n";

    // The closing tag uses m_name, the same name as the opening tag.
    return retString + indent + "</" + m_name + ">\n";
  }

  /**
   * Only row and column are required; the method either throws or returns true.
   */
  boolean validate() throws GeoRasterException
  {
    if (m_row == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::row");
    if (m_column == null)
      throw new GeoRasterException("Invalid metadata::" + m_name + "::column");
    return true;
  }
}

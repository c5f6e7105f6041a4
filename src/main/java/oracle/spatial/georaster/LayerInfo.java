package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The layerInfo metadata: the layer dimension, the object layer and its sub-layers (one per
 * band), each a SubLayerInfo named after its element.
 */
public class LayerInfo
{
  private String       m_layerDimension = null;
  private SubLayerInfo m_objectLayer    = null;
  private Vector       m_subLayers      = new Vector();

  protected LayerInfo()
  {
  }

  /**
   * The object layer (layer number 0), or null when the metadata has none.
   */
  public SubLayerInfo getObjectLayer()
  {
    return m_objectLayer;
  }

  /**
   * The sub-layer with the given layer number (bands count from 1), or null when there is none.
   */
  public SubLayerInfo getSubLayer( int layerNumber )
  {
    for (int i=0;i<m_subLayers.size();i++)
    {
      SubLayerInfo layer = (SubLayerInfo)m_subLayers.elementAt(i);
      // Sub-layers with no layer number never match. If two share a number, the first in document
      // order wins.
      if (layer.getLayerNumber() != null && layer.getLayerNumber().intValue() == layerNumber)
        return layer;
    }
    return null;
  }

  /**
   * The sub-layers in document order; the Vector itself, empty when there are none.
   */
  public Vector getSubLayers()
  {
    return m_subLayers;
  }

  protected void populateMetadata( Node node )
  {
    // All three fields are reset first, so a second call never keeps layers from the last one. A
    // Vector handed out earlier by getSubLayers keeps its old contents.
    m_layerDimension = null;
    m_objectLayer = null;
    m_subLayers = new Vector();
    if (node == null)
      return;

    // node must be an Element, or the cast throws. Children with other names are ignored.
    NodeList nodeList = ((Element)node).getChildNodes();
    for (int i=0;i<nodeList.getLength();i++)
    {
      if (!(nodeList.item(i) instanceof Element))
        continue;
      Element elem = (Element)nodeList.item(i);
      String name = elem.getNodeName();
      if (name.equalsIgnoreCase("layerDimension"))
      {
        // Only the first child's text is kept. An empty element gives null, and then no
        // layerDimension is written.
        m_layerDimension = (elem.getFirstChild() == null) ? null : elem.getFirstChild().getNodeValue();
      }
      else if (name.equalsIgnoreCase("objectLayer"))
      {
        m_objectLayer = new SubLayerInfo("objectLayer");
        m_objectLayer.populateMetadata(elem);
      }
      else if (name.equalsIgnoreCase("subLayer"))
      {
        SubLayerInfo layer = new SubLayerInfo("subLayer");
        layer.populateMetadata(elem);
        m_subLayers.add(layer);
      }
    }
  }

  boolean validate() throws GeoRasterException
  {
    // The object layer is optional. The first invalid layer throws, so the method never returns
    // false.
    if (m_objectLayer != null)
      m_objectLayer.validate();
    for (int i=0;i<m_subLayers.size();i++)
      ((SubLayerInfo)m_subLayers.elementAt(i)).validate();
    return true;
  }

  protected String getXMLString( String indent ) throws GeoRasterException
  {
    String xml = indent + "<layerInfo>\n";
    if (m_layerDimension != null)
      xml += indent + "  " + "<layerDimension>" + m_layerDimension + "</layerDimension>\n";
    if (m_objectLayer != null)
      xml += m_objectLayer.getXMLString(indent + "  ");
    for (int i=0;i<m_subLayers.size();i++)
      xml += ((SubLayerInfo)m_subLayers.elementAt(i)).getXMLString(indent + "  ");
    return xml + indent + "</layerInfo>\n";
  }

  /**
   * Same layout as the other metadata blocks; the sub-layers form one "subLayer" array.
   */
  protected String getJSONString( String indent ) throws GeoRasterException
  {
    String json = indent + "\"layerInfo\":\n" + indent + "      {\n";
    String member = indent + "          ";
    // A comma goes only between members that are present. With none present, the object is written
    // with nothing between its braces.
    String separator = "";
    if (m_layerDimension != null)
    {
      json += member + "\"layerDimension\":\"" + m_layerDimension + "\"";
      separator = ",\n";
    }
    if (m_objectLayer != null)
    {
      json += separator + m_objectLayer.getJSONString(member, "objectLayer");
      separator = ",\n";
    }
    if (m_subLayers.size() > 0)
    {
      json += separator + member + "\"subLayer\":\n" + member + "      [\n";
      for (int i=0;i<m_subLayers.size();i++)
        json += (i > 0 ? ",\n" : "") +
                ((SubLayerInfo)m_subLayers.elementAt(i)).getJSONString(member + "          ", null);
      json += "\n" + member + "      ]";
    }
    return json + "\n" + indent + "      }";
  }
}

/*
 * Holds the temporal reference part of GeoRaster metadata: an isReferenced flag, a list of
 * description lines, begin and end timestamps and a resolution description. populateMetadata fills
 * these fields from a DOM node after resetting them all, and getXMLString and getJSONString write
 * them back out. Both writers return an empty string while isReferenced is null, and validate
 * rejects that same state. When the source had an isReferenced element with no text, a separate
 * flag records this so that the XML output writes the element back empty.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import oracle.sql.TIMESTAMP;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: TemporalReferenceInfo</p>
 *
 * <p>Description: Class for organizing temporal reference info for the GeoRaster metadata</p>
 *
 */
public class TemporalReferenceInfo {
    /**
     * @label geoRasterMeta
     */
    private JGeoRasterMeta m_geoRasterMeta = null;

    /**
     * Null means unset; both writers then drop the whole section.
     */
    private Boolean m_isReferenced;
    /**
     * Set only when populateMetadata finds an empty isReferenced element; it makes the writers
     * treat that false as a default rather than an explicit value.
     */
    private boolean m_isReferencedDefault = false;
    /**
     * The initializer is overridden by initialize(), which the public constructor calls, so the
     * list starts as null until it is set or populated.
     */
    private Vector m_description = new Vector();
    private TIMESTAMP m_beginDateTime;
    private TIMESTAMP m_endDateTime;
    private String m_temporalResolutionDescription;

    /**
     * Private, so instances can only be created through the constructor that takes the owning
     * metadata.
     */
    private TemporalReferenceInfo() {
    }

    protected TemporalReferenceInfo(JGeoRasterMeta geoRasterMeta) {
        m_geoRasterMeta = geoRasterMeta;
        initialize();
    }

    public Boolean isReferenced() {
        return m_isReferenced;
    }

    public void setReferenced(Boolean value) {
        m_isReferenced = value;
    }

    /**
     * Returns a new array, so changing it does not change the stored list; it is null until
     * setDescription or populateMetadata creates the list.
     */
    public String [] getDescription() {
        if (m_description == null) {
            return null;
        }
        String []description = new String[m_description.size()];
        for (int i = 0; i < m_description.size(); i++) {
            description[i] = (String) m_description.elementAt(i);
        }
        return description;
    }

    public void setDescription(String []description) {
        // A null argument is ignored and leaves the current entries in place; it does not clear
        // them.
        if (description == null) {
            return;
        }
        if (m_description == null) {
            m_description = new Vector();
        }
        // Replaces the earlier entries instead of appending to them.
        m_description.removeAllElements();
        for (int i = 0; i < description.length; i++) {
            m_description.add(description[i]);
        }
    }

    public TIMESTAMP getBeginDateTime() {
        return m_beginDateTime;
    }

    public void setBeginDateTime(TIMESTAMP beginDateTime) {
        m_beginDateTime = beginDateTime;
    }

    public TIMESTAMP getEndDateTime() {
        return m_endDateTime;
    }

    public void setEndDateTime(TIMESTAMP endDateTime) {
        m_endDateTime = endDateTime;
    }

    public String getTemporalResolutionDescription() {
        return m_temporalResolutionDescription;
    }

    public void setTemporalResolutionDescription(String value) {
        m_temporalResolutionDescription = value;
    }

    /**
     * Resets every field, including the empty-element flag, so repeated populateMetadata calls
     * never carry values over.
     */
    protected void initialize() {
        m_isReferenced = null;
        m_isReferencedDefault = false;
        m_description = null;
        m_beginDateTime = null;
        m_endDateTime = null;
        m_temporalResolutionDescription = null;
    }

    /**
     * Only isReferenced is required; the other fields may stay null.
     */
    boolean validate() throws GeoRasterException {
    	if (m_isReferenced == null) {
	        throw new GeoRasterException("Invalid metadata::temporalReferenceInfo::isReferenced");
	    }
	    return true;
    }

    protected String getJSONString(String indent) throws GeoRasterException {
        String ret = "", ind = "", str = "";

        // temporal reference info
        str += ind + indent + "\"temporalReferenceInfo\":\n"; ind += "      ";
        str += indent + ind + "{\n"; ind += "    ";

        // isReferenced
        if (m_isReferenced == null) {
           // Returning here discards the header already built in str.
           return ""; // optional nested elements
        } else if (!m_isReferenced && m_isReferencedDefault) {
          str += indent + indent + ind + "\"isReferenced\":false";
        } else {
          str += indent + ind + "\"isReferenced\":" + m_isReferenced.booleanValue();
        }

        // description
        if (m_description != null) {
         // The entries are joined with no separator into one string, as ObjectInfo writes them.
         String description = "";
         for (int i = 0; i < m_description.size(); i++) {
           description += m_description.elementAt(i);
         }
         str += ",\n" + indent + indent + ind + "\"description\":\"" +
                    JGeoRasterMeta.escapeJSON(description) + "\"";
        }

        // beginDateTime
        if (m_beginDateTime != null) {
          str += ",\n" + indent + indent + ind + "\"beginDateTime\":\"" +
                    m_beginDateTime.toString() + "\"";
        }

        // endDateTime
        if (m_endDateTime != null) {
          str += ",\n" + indent + indent + ind + "\"endDateTime\":\"" +
                    m_endDateTime.toString() + "\"";
        }

        // temporalResolutionDescription
        if (m_temporalResolutionDescription != null) {
          str += ",\n" + indent + indent + ind + "\"temporalResolutionDescription\":\"" +
                    JGeoRasterMeta.escapeJSON(m_temporalResolutionDescription) + "\"";
        }

        ret += str;
        // Removes the four spaces added after the brace so the closing brace lines up with the
        // opening one; with indent "  ", ind goes from ten spaces back to six and the line becomes
        // "\n" + eight spaces + "}".
        ret += "\n" + indent + (ind = ind.substring(0, ind.length() - 4)) + "}";

        return ret;
    }

    protected String getXMLString(String indent) throws GeoRasterException {
        String ret = "";

        // temporal reference info
        ret += indent + "<temporalReferenceInfo>\n";

        // isReferenced
        if (m_isReferenced == null) {
           return ""; // optional nested elements
        } else if (!m_isReferenced && m_isReferencedDefault) {
          // Writes an empty element so that a document read with an empty isReferenced keeps that
          // form.
          ret += indent + "  " + "<isReferenced>" +
                "</isReferenced>\n";
        } else {
          ret += indent + "  " + "<isReferenced>" +
                      m_isReferenced.booleanValue() +
                      "</isReferenced>\n";
        }

        // description
        if (m_description != null) {
         // Unlike the JSON form, each entry gets its own description element.
         for (int i = 0; i < m_description.size(); i++) {
          ret += indent + "  " +  "<description>" + JGeoRasterMeta.escapeXML((String) m_description.elementAt(i)) + "</description>\n";
         }
        }

        // beginDateTime
        if (m_beginDateTime != null) {
         ret += indent + "  " +  "<beginDateTime>" +
                m_beginDateTime.toString() + "</beginDateTime>\n";
        }

        // endDateTime
        if (m_endDateTime != null) {
         ret += indent + "  " +  "<endDateTime>" +
                m_endDateTime.toString() + "</endDateTime>\n";
        }

        // temporalResolutionDescription
        if (m_temporalResolutionDescription != null) {
         ret += indent + "  " +  "<temporalResolutionDescription>" +
                JGeoRasterMeta.escapeXML(m_temporalResolutionDescription) + "</temporalResolutionDescription>\n";
        }

        ret += indent + "</temporalReferenceInfo>\n";

        return ret;
    }

    protected void populateMetadata(Node Md) {
        initialize();

        if (Md == null) {
            return;
        }

        // Only element children are handled; text and comment nodes are skipped, and names are
        // compared without regard to case.
        NodeList nl = Md.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                Element el = (Element) nl.item(i);
                String name = el.getNodeName();
                // Only the first child's value is taken, so an element with no content gives null.
                String value = el.getFirstChild() == null  ?
                               null : el.getFirstChild().getNodeValue();
                try {
                    if (name.equalsIgnoreCase("isReferenced")) {
                        if (value == null) {
                            m_isReferenced = new Boolean(false);
                            m_isReferencedDefault = true;
                        } else {
                          // The Boolean is true only for the text "true" in any case; any other
                          // text, such as "yes" or "1", gives false.
                          m_isReferenced = new Boolean(value);
                        }
                    } else
                    if (name.equalsIgnoreCase("description")) {
                      if (m_description == null) {
                          m_description = new Vector();
                      }
                      // Repeated description elements build up in order, and an empty one adds a
                      // null entry.
                      m_description.add(value);
                    } else
                    if (name.equalsIgnoreCase("beginDateTime")) {
                      // If parsing throws, the catch below skips the assignment, so the field
                      // keeps its earlier value; a later duplicate element overwrites an earlier
                      // one.
                      m_beginDateTime = new TIMESTAMP(value);
                    } else
                    if (name.equalsIgnoreCase("endDateTime")) {
                      m_endDateTime = new TIMESTAMP(value);
                    } else
                    if (name.equalsIgnoreCase(
                           "temporalResolutionDescription")) {
                      m_temporalResolutionDescription = value;
                    }
                } catch (Exception e) {
                    // Errors on one element are ignored and the loop goes on with the next; the
                    // stack trace is printed only when the debug flag is set.
                    if (JGeoRaster.m_debug) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

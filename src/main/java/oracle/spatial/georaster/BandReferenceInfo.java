/*
 * Holds one band-reference metadata block for a raster. It reads the block from a DOM element,
 * checks the required fields and writes it back as XML or JSON. populateMetadata first resets
 * every field through initialize, then fills fields from child elements, passing nested elements
 * to ResolutionType, ExtentType and the inner BandReferenceType list of SegmentationDataType
 * entries. The two *Default flags record that an empty isReferenced or spectralUnit element was
 * read and a value was put in its place, so XML output can write an empty tag again. validate and
 * both writers throw GeoRasterException when isReferenced or spectralUnit is missing.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BandReferenceInfo
{
  private JGeoRasterMeta    m_geoRasterMeta = null;
  /**
   * Fields marked (M) are the ones that validate and both writers insist on; fields marked (O) are
   * written only when non-null.
   */
  private Boolean           m_isReferenced;                     // (M)
  /**
   * True only after an empty isReferenced element was read; m_isReferenced then holds false, and
   * the XML writer emits an empty tag instead of false.
   */
  private boolean           m_isReferencedDefault = false;
  private String            m_description;                      // (O)
  private String            m_radiometricResolutionDescription; // (O)
  private String            m_spectralUnit;	                    // (M) (MICROMETER)
  /**
   * True only after an empty spectralUnit element was read, in which case m_spectralUnit holds
   * "MICROMETER" and the XML writer emits an empty tag.
   */
  private boolean           m_spectralUnitDefault = false;
  private Double            m_spectralTolerance;                // (O)
  private String            m_spectralResolutionDescription;    // (O)
  /**
   * Per-axis minimum resolution; only the S axis is reachable through the public setter and the
   * private getter.
   */
  private ResolutionType    m_minSpectralResolution;            // (O){XYZTS Resolution}
  private ExtentType        m_spectralExtent;                   // (M){min,max}
  /**
   * Ordered list of per-band segmentation entries, filled from "bands" children.
   */
  private BandReferenceType m_bandReference;                    // (O)

  /**
   * Being private, this constructor keeps outside code from creating an instance whose nested
   * holders were never built by initialize.
   */
  private BandReferenceInfo() {}

  /**
   * initialize must run here because setters such as setSpectralExtent_Min and
   * setSpectralResolution write into the nested holders and would throw NullPointerException on a
   * null holder.
   */
  protected BandReferenceInfo( JGeoRasterMeta   geoRasterMeta )
  {
    m_geoRasterMeta = geoRasterMeta;
    initialize();
  }

  public Boolean isReferenced()
  {
    return m_isReferenced;
  }

  protected void setReferenced( Boolean isReferenced )
  {
    m_isReferenced = isReferenced;
  }

  public String getDescription()
  {
    return m_description;
  }

  protected void setDescription( String description )
  {
    m_description = description;
  }

  public String getRadiometricResolutionDescription()
  {
    return m_radiometricResolutionDescription;
  }

  protected void setRadiometricResolutionDescription( String radiometricResolutionDescription )
  {
    m_radiometricResolutionDescription = radiometricResolutionDescription;
  }

  public String getSpectralUnit()
  {
    return m_spectralUnit;
  }

  public void setSpectralUnit( String spectralUnit )
  {
    m_spectralUnit = spectralUnit;
  }

  public Double getSpectralTolerance()
  {
    return m_spectralTolerance;
  }

  protected void setSpectralTolerance( Double spectralTolerance )
  {
    m_spectralTolerance = spectralTolerance;
  }

  public String getSpectralResolutionDescription()
  {
    return m_spectralResolutionDescription;
  }

  protected void setSpectralResolutionDescription( String spectralResolutionDescription )
  {
    m_spectralResolutionDescription = spectralResolutionDescription;
  }

  /**
   * Same value as getMinSpectralResolution("S").
   */
  private Double getSpectralResolution()
  {
    return m_minSpectralResolution.m_sResolution;
  }

  /**
   * Matches the axis letter exactly and case-sensitively: "S" returns the spectral value, while
   * "s" or "W" returns null. A null argument throws NullPointerException from equals.
   */
  protected Double getMinSpectralResolution( String resolution )
  {
    if (resolution.equals("X"))
      return m_minSpectralResolution.m_xResolution;
    else if (resolution.equals("Y"))
      return m_minSpectralResolution.m_yResolution;
    else if (resolution.equals("Z"))
      return m_minSpectralResolution.m_zResolution;
    else if (resolution.equals("T"))
      return m_minSpectralResolution.m_tResolution;
    else if (resolution.equals("S"))
      return m_minSpectralResolution.m_sResolution;
    else
      return null;
  }

  /**
   * Changes only the S axis; the X, Y, Z and T values stay as they were.
   */
  public void setSpectralResolution( double resolution )
  {
    m_minSpectralResolution.m_sResolution = new Double(resolution);
  }

  /**
   * An unknown or lower-case letter changes nothing; for example ("Q", 1.0) is silently ignored.
   */
  protected void setMinSpectralResolution( String resolution, double val )
  {
    if (resolution.equals("X"))
      m_minSpectralResolution.m_xResolution = new Double(val);
    else if (resolution.equals("Y"))
      m_minSpectralResolution.m_yResolution = new Double(val);
    else if (resolution.equals("Z"))
      m_minSpectralResolution.m_zResolution = new Double(val);
    else if (resolution.equals("T"))
      m_minSpectralResolution.m_tResolution = new Double(val);
    else if (resolution.equals("S"))
      m_minSpectralResolution.m_sResolution = new Double(val);
  }

  /**
   * Null until a min child of spectralExtent has been read or set.
   */
  public Double getSpectralExtent_Min()
  {
    return m_spectralExtent.m_min;
  }

  protected void setSpectralExtent_Min( Double spectralExtent_Min )
  {
    m_spectralExtent.m_min = spectralExtent_Min;
  }

  public Double getSpectralExtent_Max()
  {
    return m_spectralExtent.m_max;
  }

  protected void setSpectralExtent_Max( Double spectralExtent_Max )
  {
    m_spectralExtent.m_max = spectralExtent_Max;
  }

  /**
   * Flattens each band into four consecutive entries: total segment number, first segment number,
   * extent min and extent max. Two bands give eight entries, with band k starting at index 4k. An
   * empty band list gives an empty Vector.
   */
  public Vector getBandReference()
  {
    Vector v = new Vector();
    for (int x=0;x<m_bandReference.m_bands.size();x++)
    {
      SegmentationDataType bd  = (SegmentationDataType)m_bandReference.m_bands.elementAt(x);
      v.add(bd.getTotalSegNumber());
      v.add(bd.getFirstSegNumber());
      v.add(bd.getExtent_Min());
      v.add(bd.getExtent_Max());
    }
    return v;
  }

  /**
   * Returns every field to the unread state and replaces the nested holders with fresh ones, so a
   * second populateMetadata does not keep values from an earlier element.
   */
  protected void initialize()
  {
    m_isReferenced                     = null;
    m_isReferencedDefault              = false;
    m_description                      = null;
    m_radiometricResolutionDescription = null;
    m_spectralUnit                     = null;
    m_spectralUnitDefault              = false;
    m_spectralTolerance                = null;
    m_spectralResolutionDescription    = null;
    m_minSpectralResolution          = new ResolutionType("minSpectralResolution");
    m_spectralExtent                   = new ExtentType("spectralExtent");
    m_bandReference                  = new BandReferenceType();
  }
  
  /**
   * A missing isReferenced or spectralUnit throws, but a nested check that returns false is passed
   * back as false, so callers must handle both outcomes. minSpectralResolution is not checked
   * here.
   */
  boolean validate() throws GeoRasterException
  {
    if (m_isReferenced == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");
    if (m_spectralUnit == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");
    if (m_spectralExtent == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
    if (m_spectralExtent.validate() == false)
      return false;
    if (m_bandReference != null)
      if (m_bandReference.validate() == false)
        return false;

    return true;
  }

  /**
   * Throws on missing isReferenced, spectralUnit or spectralExtent, so a half-built object never
   * yields partial JSON. String values are written inside quotes with JSON escaping.
   */
  protected String getJSONString( String indent ) throws GeoRasterException
  {
    String tag1 = "";
    String tag2 = "";
    String tag3 = "";

    // tag2 is a fixed six-space offset. With indent "" the key starts at column 0, the opening
    // brace at column 6 and each member at column 10.
    tag1 += indent + "\"bandReferenceInfo\":\n";
    tag2 += "      ";
    String retString = tag1 + indent + tag2 + "{\n";
    tag3 = indent + tag2 + "    ";

    if (m_isReferenced == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");
    else {
      // An empty isReferenced element and an explicit false both produce false in JSON; the
      // default flag changes only the XML output.
      if ((m_isReferenced.booleanValue() == false) && (m_isReferencedDefault == true)) {
	retString += tag3 + "\"isReferenced\":false";
      }
      else {
	retString += tag3 + "\"isReferenced\":" + m_isReferenced.booleanValue();
      }
    }

    // isReferenced is always written first, so each later member can safely begin with ",\n" and
    // no leading-comma bookkeeping is needed.
    if (m_description != null)
      retString += ",\n" +
                   tag3 +
                   "\"description\":" + "\"" + JGeoRasterMeta.escapeJSON(m_description) + "\"";

    if (m_radiometricResolutionDescription != null)
      retString += ",\n" +
                   tag3 +
                   "\"radiometricResolutionDescription\":" + "\"" + JGeoRasterMeta.escapeJSON(m_radiometricResolutionDescription) + "\"";

    if (m_spectralUnit == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");
    else {
      // An explicit unit keeps its own spelling, for example "nanometer", while a substituted
      // default is written as MICROMETER.
      if ((m_spectralUnit.equalsIgnoreCase("MICROMETER") == true) &&
	  (m_spectralUnitDefault == true)) {
	retString += ",\n" + tag3 + "\"spectralUnit\":\"" + "MICROMETER" + "\"";
      }
      else {
	retString += ",\n" + tag3 + "\"spectralUnit\":\"" + JGeoRasterMeta.escapeJSON(m_spectralUnit) + "\"";
      }
    }

    // Written as a bare JSON number using Java's double text, so 0.05 gives 0.05 and 1e-5 gives
    // 1.0E-5.
    if (m_spectralTolerance != null)
      retString += ",\n" +
                   tag3 +
                   "\"spectralTolerance\":" + m_spectralTolerance.doubleValue();

    if (m_spectralResolutionDescription != null)
      retString += ",\n" +
                   tag3 +
                   "\"spectralResolutionDescription\":" + "\"" + JGeoRasterMeta.escapeJSON(m_spectralResolutionDescription) + "\"";

    // The nested JSON is built twice, once to test whether it is empty and once to append it; an
    // empty result leaves the minSpectralResolution key out entirely.
    if (m_minSpectralResolution != null && m_minSpectralResolution.getJSONString(tag3, "minSpectralResolution").length() > 0)
      retString += ",\n" + m_minSpectralResolution.getJSONString(tag3, "minSpectralResolution");

    if (m_spectralExtent == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
    else {
      // The extent is always emitted, and its own writer throws if min or max is missing.
      retString += ",\n" + m_spectralExtent.getJSONString(tag3, "spectralExtent");
    }

    // Even an empty band list writes the bandReference key with an empty array.
    if (m_bandReference != null)
 	retString += ",\n" + m_bandReference.getJSONString(tag3, "bandReference");

    // The closing brace lines up with the opening brace at indent plus six spaces.
    return retString + "\n" + indent + tag2 + "}";
  }

  /**
   * Same field order and same required fields as the JSON writer; text is written with XML
   * escaping.
   */
  String getXMLString( String indent ) throws GeoRasterException
  {
    // Each element sits on its own line, and children are indented two spaces deeper than the
    // bandReferenceInfo tag.
    String retString = "";
    retString += indent + "<bandReferenceInfo>\n";

    if (m_isReferenced == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");
    else {
      // An empty element read as input is written back as an empty tag, so a read-then-write round
      // trip keeps it empty; an explicit false is written as <isReferenced>false</isReferenced>.
      if ((m_isReferenced.booleanValue() == false) && (m_isReferencedDefault == true)) {
	retString += indent +
                     "  " +
                     "<isReferenced></isReferenced>\n";
      }
      else {
	retString += indent +
                     "  " +
                     "<isReferenced>" + m_isReferenced.booleanValue() + "</isReferenced>\n";
      }
    }

    if (m_description != null)
      retString += indent +
                   "  " +
                   "<description>" + JGeoRasterMeta.escapeXML(m_description) + "</description>\n";

    if (m_radiometricResolutionDescription != null)
      retString += indent +
                   "  " +
                   "<radiometricResolutionDescription>" +
                   JGeoRasterMeta.escapeXML(m_radiometricResolutionDescription) +
                   "</radiometricResolutionDescription>\n";

    if (m_spectralUnit == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");
    else {
      // Writes an empty tag only when the unit came from an empty element; an explicit
      // "MICROMETER" is written out in full.
      if ((m_spectralUnit.equalsIgnoreCase("MICROMETER") == true) &&
	  (m_spectralUnitDefault == true)) {
	retString += indent +
                     "  " +
                     "<spectralUnit></spectralUnit>\n";
      }
      else {
	retString += indent +
                     "  " +
                     "<spectralUnit>" + JGeoRasterMeta.escapeXML(m_spectralUnit) + "</spectralUnit>\n";
      }
    }

    // Uses Java's double text, so a tolerance of 2 is written as 2.0.
    if (m_spectralTolerance != null)
      retString += indent +
                   "  " +
                   "<spectralTolerance>" +
		   m_spectralTolerance.doubleValue() +
		   "</spectralTolerance>\n";

    if (m_spectralResolutionDescription != null)
      retString += indent +
                   "  " +
                   "<spectralResolutionDescription>" +
                   JGeoRasterMeta.escapeXML(m_spectralResolutionDescription) +
	  	   "</spectralResolutionDescription>\n";

    // Unlike the JSON path, no emptiness test is made here, so whatever the resolution holder
    // returns is appended.
    if (m_minSpectralResolution != null)
      retString += m_minSpectralResolution.getXMLString(indent + "  ");

    if (m_spectralExtent == null)
      throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
    else {
      retString += m_spectralExtent.getXMLString(indent + "  ");
    }

    if (m_bandReference != null)
      retString += m_bandReference.getXMLString(indent + "  ");

    retString += indent + "</bandReferenceInfo>\n";

    return retString;
  }

  protected void populateMetadata( Node xNode )
  {
    // Resetting before reading means any element that is missing from the new node leaves its
    // field null or empty.
    initialize();

    // A null node leaves the object in the freshly reset state, which validate then rejects
    // because isReferenced is missing.
    if (xNode==null)
      return;

    // Only direct child elements are examined. Names are matched case-insensitively, unknown names
    // are skipped, and a later duplicate of a scalar element overwrites the earlier value.
    NodeList nodeList = ((Element)xNode).getChildNodes();
    for (int x=0;x<nodeList.getLength();x++)
    {
      if (nodeList.item(x) instanceof Element)
      {
        Element elem = (Element)nodeList.item(x);
        String  name = elem.getNodeName();
        // Takes only the first child's text; an element with no children gives null, which
        // triggers the default handling below.
        String value = (elem.getFirstChild()==null) ? null : elem.getFirstChild().getNodeValue();
        try
        {
          // new Boolean(value) is true only for "true" in any case; any other text, such as "yes",
          // gives false without setting the default flag.
          if (name.equalsIgnoreCase("isReferenced")) {
	    if (value == null) {
              m_isReferenced = new Boolean(false);
	      m_isReferencedDefault = true;
	    }
	    else
	      m_isReferenced = new Boolean(value);
          }
          else if (name.equalsIgnoreCase("description"))
            m_description = value;
          else if (name.equalsIgnoreCase("radiometricResolutionDescription"))
            m_radiometricResolutionDescription = value;
          else if (name.equalsIgnoreCase("spectralUnit")) {
	    if (value == null) {
              m_spectralUnit = "MICROMETER";
	      m_spectralUnitDefault = true;
	    }
	    else
	      m_spectralUnit = value;
          }
          else if (name.equalsIgnoreCase("spectralTolerance"))
            m_spectralTolerance = new Double(value);
          else if (name.equalsIgnoreCase("spectralResolutionDescription"))
            m_spectralResolutionDescription = value;
          else if (name.equalsIgnoreCase("minSpectralResolution"))
            m_minSpectralResolution.populateMetadata( elem );
          else if (name.equalsIgnoreCase("spectralExtent"))
            m_spectralExtent.populateMetadata( elem );
          else if (name.equalsIgnoreCase("bandReference"))
            m_bandReference.populateMetadata( elem );
        }
        catch( Exception e )
        {
          // Each child's failure is caught separately, so one bad value does not stop the loop;
          // the stack trace is printed only when the debug flag is set.
          if ( JGeoRaster.m_debug )
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the ordered band entries, one SegmentationDataType for each "bands" child.
   */
  class BandReferenceType
  {
    Vector m_bands = new Vector();

    void populateMetadata( Node xNode ) throws GeoRasterException
    {
      // Clearing first makes each call replace the list instead of appending to it.
      m_bands.removeAllElements();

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
            if (name.equalsIgnoreCase("bands"))
            {
              // The entry is added before it is populated, so if population throws, the partly
              // filled entry stays in the list.
              SegmentationDataType band = new SegmentationDataType("bands");
              m_bands.add(band);
              band.populateMetadata( elem );
            }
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
      String retString = tag1 + indent + tag2 + "[\n";
      tag3 = indent + tag2 + "    ";

      for (int x=0;x<m_bands.size();x++)
      {
        SegmentationDataType bandSpec = (SegmentationDataType)m_bands.elementAt(x);
	// Commas go only between entries. An empty list yields the key, a "[" line and a "]" line with
	// nothing between them.
	if (x==0)
	  retString += bandSpec.getJSONString( tag3, null );
	else
	  retString += ",\n" + bandSpec.getJSONString( tag3, null );
      }
      return retString + "\n" + indent + tag2 + "]";
    }

    String getXMLString( String indent ) throws GeoRasterException
    {
      String retString = "";
      retString += indent + "<bandReference>\n";

      for (int x=0;x<m_bands.size();x++)
      {
        SegmentationDataType bandSpec = (SegmentationDataType)m_bands.elementAt(x);
        retString += bandSpec.getXMLString( indent + "  " );
      }
      return retString + indent + "</bandReference>\n";
    }

    /**
     * Stops at the first entry whose validate returns false; an empty list counts as valid.
     */
    boolean validate() throws GeoRasterException
    {
      for (int x=0;x<m_bands.size();x++)
      {
	SegmentationDataType bandSpec = (SegmentationDataType)m_bands.elementAt(x);
	if (bandSpec.validate() == false)
	  return false;
      }
      return true;
    }
  }
}

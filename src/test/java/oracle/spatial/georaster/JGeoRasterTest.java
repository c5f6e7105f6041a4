/*
 * Tests JGeoRaster and JGeoRasterMeta on a 300 x 500, three-band 16BIT_S raster whose band-1
 * sub-layer carries a two-entry colour map. The tests cover loading the object and the system-data
 * lookup it runs, writing the metadata as XML and JSON and reloading it, escaping of markup in
 * text values, validation of a bad cell depth, and a grayscale and histogram set on a layer. setUp
 * resets MemoryDatabase and sets version 11.2, and the loaded raster reports that version in its
 * version fields.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import memdb.MemoryDatabase;
import memdb.Recorded;
import org.junit.Before;
import org.junit.Test;

public class JGeoRasterTest
{
  /**
   * Only entry 1 has an alpha attribute, so the test can check that alpha 200 is read back.
   */
  private static final String COLORMAP =
    "<colorMap><colors><cell value=\"0\" red=\"0\" green=\"0\" blue=\"0\"/>" +
    "<cell value=\"1\" red=\"255\" green=\"128\" blue=\"0\" alpha=\"200\"/></colors></colorMap>";

  private String m_xml;

  @Before
  public void setUp()
  {
    MemoryDatabase.reset();
    MemoryDatabase.setVersion(11, 2);
    // The colour map goes right after band 1's layerID, which is where TestRasters leaves room for
    // extra layer elements.
    m_xml = TestRasters.metadata(300, 500, 3, "16BIT_S")
              .replace("<layerID>band 1</layerID>", "<layerID>band 1</layerID>" + COLORMAP);
  }

  @Test
  public void loadsRasterObjectAndReadsItsMetadata() throws Exception
  {
    JGeoRaster raster = TestRasters.load(300, 500, m_xml);

    // The all_sdo_geor_sysdata lookup binds the raster data table at 1 and the raster ID at 2. The
    // ID arrives as a BigDecimal, so compareTo tests the value whatever its scale.
    Recorded lookup = MemoryDatabase.last("all_sdo_geor_sysdata");
    assertEquals("RDT_1", lookup.binds.get(1));
    assertEquals(0, BigDecimal.valueOf(7).compareTo((BigDecimal)lookup.binds.get(2)));
    // Schema, table and column names come from the sysdata row that TestRasters.load registers.
    assertEquals("TESTUSER", raster.getSchemaName());
    assertEquals("IMAGES", raster.getGeoRasterTable());
    assertEquals("RASTER", raster.getGeoRasterColumn());
    assertEquals("RDT_1", raster.getRasterDataTable());
    assertEquals(7.0, raster.getRasterID().doubleValue(), 0);
    assertEquals(11, raster.m_dbMajorVersion);
    assertEquals(2, raster.m_dbMinorVersion);

    JGeoRasterMeta meta = raster.getMetadataObject();
    assertEquals(21001, meta.getObjectInfo().getRasterType().intValue());
    RasterInfo info = meta.getRasterInfo();
    assertEquals(300L, info.getDimensionSize(RasterInfo.ROW_DIMENSION).longValue());
    assertEquals(500L, info.getDimensionSize(RasterInfo.COLUMN_DIMENSION).longValue());
    assertEquals(3L, info.getDimensionSize(RasterInfo.BAND_DIMENSION).longValue());
    assertEquals("16BIT_S", info.getCellDepth());
    assertEquals(16, info.getCellDepthBits());
    assertEquals("REGULAR", info.getBlockingType());
    // Blocks are min(300, 256) = 256 rows, and 500 columns in 256-column blocks make (500 + 255) /
    // 256 = 2 column blocks.
    assertEquals(256L, info.getBlockSize(RasterInfo.ROW_DIMENSION).longValue());
    assertEquals(2L, info.getTotalBlockNumber(RasterInfo.COLUMN_DIMENSION).longValue());
    assertEquals(TestRasters.SRID, meta.getSpatialReferenceInfo().getModelSRID().intValue());

    LayerInfo layers = meta.getLayerInfo();
    // The object layer is number 0 and the sub-layers are 1 to 3, so getSubLayer takes the layer
    // number: getSubLayer(2) is "band 2".
    assertEquals(0, layers.getObjectLayer().getLayerNumber().intValue());
    assertEquals(3, layers.getSubLayers().size());
    assertEquals("band 2", layers.getSubLayer(2).getLayerID());
    // Index 1 is the entry written second, with cell value 1.
    GeorColormapEntry[] colors = layers.getSubLayer(1).getColormap().getColormapEntries();
    assertEquals(2, colors.length);
    assertEquals(1.0, colors[1].getCellValue(), 0);
    assertEquals(255, colors[1].getRed());
    assertEquals(128, colors[1].getGreen());
    assertEquals(200.0, colors[1].getAlpha(), 0);
    // GeorColormap(1) creates one entry. Reading back red 7 shows that setColormap replaced the
    // layer's map with this object.
    GeorColormap replaced = new GeorColormap(1);
    replaced.getColormapEntries()[0].setRed(7);
    layers.getSubLayer(1).setColormap(replaced);
    assertEquals(7, layers.getSubLayer(1).getColormap().getColormapEntries()[0].getRed());
    // Only band 1 was given a colour map, so band 2 has none.
    assertNull(layers.getSubLayer(2).getColormap());
    assertFalse(meta.hasBitmapMask(1));
    assertTrue(meta.validate());
  }

  @Test
  public void writesMetadataBackAsXmlAndJson() throws Exception
  {
    String bins = "<binFunction type=\"LINEAR\"><binFunctionData><totalSegmentNumber>4" +
      "</totalSegmentNumber><firstSegmentNumber>0</firstSegmentNumber><extent><min>0</min>" +
      "<max>255</max></extent></binFunctionData><binTableName>BINS</binTableName></binFunction>";
    String band3 = "<scalingFunction><a0>0.5</a0><a1>2</a1><b0>1</b0><b1>0</b1></scalingFunction>" +
      "<grayScale><grays><cell value=\"0\" gray=\"9\"/></grays></grayScale>";
    // Replacing " <layerInfo>" inserts the temporal and band reference elements before layerInfo;
    // the string ends by restoring that tag.
    String references = "<temporalReferenceInfo><isReferenced>true</isReferenced><description>" +
      "acquisition pass</description></temporalReferenceInfo><bandReferenceInfo><isReferenced>true" +
      "</isReferenced><spectralUnit>MICROMETER</spectralUnit><spectralExtent><min>0.4</min>" +
      "<max>0.7</max></spectralExtent></bandReferenceInfo>\n <layerInfo>";
    // The GCP model is placed inside spatialReferenceInfo by replacing its closing tag.
    String gcps = "<gcpGeoreferenceModel FFMethod=\"Affine\"><gcp ID=\"g1\" type=\"ControlPoint\" " +
      "row=\"10\" column=\"20\" x=\"1040\" y=\"4980\"/></gcpGeoreferenceModel></spatialReferenceInfo>";
    JGeoRasterMeta meta = TestRasters.load(300, 500,
        m_xml.replace("<layerID>band 2</layerID>", "<layerID>band 2</layerID>" + bins)
             .replace("<layerID>band 3</layerID>", "<layerID>band 3</layerID>" + band3)
             .replace(" <layerInfo>", references).replace("</spatialReferenceInfo>", gcps))
        .getMetadataObject();
    String xml = meta.getXMLString();
    String json = meta.getJSONString();
    assertTrue(json.contains("\"binTableName\":\"BINS\""));
    assertTrue(json.contains("\"binDefinition\":"));

    // Writing the reloaded metadata must give the same XML string, so the writer is stable over a
    // write and read round trip.
    JGeoRasterMeta again = TestRasters.load(300, 500, xml).getMetadataObject();
    assertEquals(xml, again.getXMLString());
    assertEquals("16BIT_S", again.getRasterInfo().getCellDepth());
    assertEquals(500L, again.getRasterInfo().getDimensionSize(1).longValue());
    assertEquals(TestRasters.SRID, again.getSpatialReferenceInfo().getModelSRID().intValue());
    assertEquals(128, again.getLayerInfo().getSubLayer(1).getColormap().getColormapEntries()[1].getGreen());
    assertTrue(again.validate());

    // The JSON is indented by two spaces, with no space after a key's colon.
    assertTrue(json.startsWith("{\n  \"georasterMetadata\":"));
    assertTrue(json.contains("\"cellDepth\":\"16BIT_S\""));
    assertTrue(json.contains("\"SRID\":32615"));
    assertTrue(json.contains("\"layerID\":\"band 3\""));
    assertTrue(json.contains("\"red\":255"));
    assertTrue(xml.contains("<description>acquisition pass</description>") &&
               json.contains("\"description\":\"acquisition pass\""));
    // The scaling coefficient a0 is written as the number 0.5, followed by a comma and a line
    // break.
    assertTrue(json.contains("\"a0\":0.5,\n"));
    assertTrue(json.contains("\"grays\":"));
    assertTrue(json.matches("(?s).*\"spectralUnit\":\"MICROMETER\",\\s*\"spectralExtent\".*"));
    // The last GCP's y closes the gcp object, the gcp array, the GCP model and
    // spatialReferenceInfo, and temporalReferenceInfo follows. The JSON therefore keeps the
    // spatial section before the temporal one.
    assertTrue(json.matches("(?s).*\"y\":4980.0\\s*}\\s*]\\s*}\\s*},\\s*\"temporalReferenceInfo\".*"));
    // The running count of opening and closing brackets must never go below zero and must end at
    // zero, so each bracket opened is closed after it.
    int depth = 0;
    for (char c : json.toCharArray())
    {
      if (c == '{' || c == '[') depth++;
      if (c == '}' || c == ']') depth--;
      assertTrue(depth >= 0);
    }
    assertEquals(0, depth);
  }

  @Test
  public void markupInTextSurvivesXmlAndJson() throws Exception
  {
    // These are XML entities; once parsed, the text reads a & "b" <c>.
    String text = "a &amp; \"b\" &lt;c&gt;";
    JGeoRasterMeta meta = TestRasters.load(300, 500, m_xml
        .replace("<isBlank>", "<ID>" + text + "</ID><description>" + text + "</description><isBlank>")
        .replace("<layerID>band 2</layerID>", "<layerID>" + text + "</layerID>")).getMetadataObject();
    String xml = meta.getXMLString();
    JGeoRasterMeta again = TestRasters.load(300, 500, xml).getMetadataObject();
    // The written XML must re-escape the text, because reloading it gives the same string and the
    // decoded layer ID.
    assertEquals(xml, again.getXMLString());
    assertEquals("a & \"b\" <c>", again.getLayerInfo().getSubLayer(2).getLayerID());
    String json = meta.getJSONString();
    // In the JSON only the quotes are escaped, with backslashes; & and < appear literally.
    assertTrue(json.contains("\"ID\":\"a & \\\"b\\\" <c>\""));
    assertTrue(json.contains("\"layerID\":\"a & \\\"b\\\" <c>\""));
  }

  @Test
  public void invalidCellDepthFailsValidation() throws Exception
  {
    // Loading accepts the cell depth 9BIT; only validate rejects it, by throwing
    // GeoRasterException with the message checked below.
    JGeoRasterMeta meta = TestRasters.load(10, 10, TestRasters.metadata(10, 10, 1, "9BIT"))
                            .getMetadataObject();
    try
    {
      meta.validate();
      fail("validate accepted cell depth 9BIT");
    }
    catch (GeoRasterException e)
    {
      assertEquals("The rasterInfo/cellDepth is not valid.", e.getMessage());
    }
  }

  @Test
  public void histogramAndGrayscaleSetOnALayerReadBack() throws Exception
  {
    JGeoRasterMeta meta = TestRasters.load(300, 500, m_xml).getMetadataObject();
    SubLayerInfo layer = meta.getLayerInfo().getSubLayer(2);
    GeorGrayscale grayscale = new GeorGrayscale(1);
    grayscale.getGrayscale()[0].setCellValue(3);
    grayscale.getGrayscale()[0].setGray(99);
    layer.setGrayscale(grayscale);
    // The grayscale set on the layer appears in the XML written afterwards, so setGrayscale
    // changes the metadata that getXMLString serialises.
    SubLayerInfo again = TestRasters.load(300, 500, meta.getXMLString()).getMetadataObject()
                           .getLayerInfo().getSubLayer(2);
    assertEquals(3.0, again.getGrayscale().getGrayscale()[0].getCellValue(), 0);
    assertEquals(99, again.getGrayscale().getGrayscale()[0].getGray());

    // GeorHistogram(2) has two entries. The histogram is checked on the same object only: a value
    // set with setValue is read with getCellValue.
    GeorHistogram histogram = new GeorHistogram(2);
    histogram.getValueAndCount()[1].setValue(5);
    histogram.getValueAndCount()[1].setCount(42);
    layer.setHistogram(histogram);
    assertEquals(5.0, layer.getHistogram().getValueAndCount()[1].getCellValue(), 0);
    assertEquals(42, layer.getHistogram().getValueAndCount()[1].getCount());
  }
}

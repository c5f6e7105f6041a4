/*
 * Loads rasters through TestRasters and checks how SpatialReferenceInfo converts between cell and
 * model coordinates. Three models are covered: the default affine model at pyramid levels 0 and 1,
 * a first-order polynomial model with offsets and scales, and a second-order model that is
 * reported as unknown type and keeps its RMS attributes. MemoryDatabase is reset before each test
 * so every load starts from empty recorded state.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import memdb.MemoryDatabase;
import org.junit.Before;
import org.junit.Test;

public class GeoreferenceTest
{
  @Before
  public void setUp()
  {
    MemoryDatabase.reset();
  }

  @Test
  public void affineModelMapsCellsAndModelCoordinates() throws Exception
  {
    SpatialReferenceInfo srs = TestRasters.raster(100, 200, 1, "8BIT_U")
                                 .getMetadataObject().getSpatialReferenceInfo();
    assertEquals(SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE, srs.getGeoreferenceType());
    // x = 1000 + 2 * column, y = 5000 - 2 * row
    assertArrayEquals(new double[] {1040, 4980}, srs.getModelCoordinate(10, 20, 0), 1e-9);
    // Arguments are row, column and pyramid level. At level 1 the cell (10, 20) is level-0 cell
    // (20, 40), so x = 1000 + 2 * 40 = 1080 and y = 5000 - 2 * 20 = 4960.
    assertArrayEquals(new double[] {1080, 4960}, srs.getModelCoordinate(10, 20, 1), 1e-9);
    assertArrayEquals(new double[] {10, 20}, srs.getCellCoordinate(1040, 4980, 0), 1e-9);
    // The inverse at level 1 halves the level-0 cell, so (10, 20) becomes (5, 10).
    assertArrayEquals(new double[] {5, 10}, srs.getCellCoordinate(1040, 4980, 1), 1e-9);
    // With offsets and scales: row = 50 - 20 Y, column = 80 + 20 X, X = (x - 600000) / 1000,
    // Y = (y - 4500000) / 1000
    String model = TestRasters.polynomialModel("0 0 600000 4500000 0 1 1 1000 1000 1",
                                               "2 1 3", "50 0 -20", "2 1 3", "80 20 0");
    // The replaceAll swaps the default polynomialModel element for the one built above; (?s) lets
    // .* match across line breaks.
    srs = TestRasters.load(200, 200, TestRasters.metadata(200, 200, 1, "8BIT_U")
            .replaceAll("(?s)  <polynomialModel.*</polynomialModel>\n", model))
            .getMetadataObject().getSpatialReferenceInfo();
    // Row 70 gives 50 - 20Y = 70, so Y = -1 and y = 4500000 - 1000 = 4499000. Column 90 gives 80 +
    // 20X = 90, so X = 0.5 and x = 600500.
    assertArrayEquals(new double[] {600500, 4499000}, srs.getModelCoordinate(70, 90, 0), 1e-6);
  }

  @Test
  public void functionalFittingModelMapsCellsAndModelCoordinates() throws Exception
  {
    // With X = (x - 1000) / 100 and Y = (y - 5000) / 100:
    // row = 50 - 40 Y + 5 Y^2, column = 100 + 40 X + 3 X^2 (terms 1, X, Y, X^2, XY, Y^2)
    String model = TestRasters.polynomialModel("0 0 1000 5000 0 1 1 100 100 1",
                                               "2 2 6", "50 0 -40 0 0 5",
                                               "2 2 6", "100 40 0 3 0 0")
                     .replace("<polynomialModel", "<polynomialModel rowRMS=\"0.25\" totalRMS=\"0.4\"");
    String xml = TestRasters.metadata(200, 200, 1, "8BIT_U")
                   .replaceAll("(?s)  <polynomialModel.*</polynomialModel>\n", model);
    SpatialReferenceInfo srs = TestRasters.load(200, 200, xml)
                                 .getMetadataObject().getSpatialReferenceInfo();
    // The squared terms make the model non-affine, so the type is reported as unknown.
    assertEquals(SpatialReferenceInfo.GEOREFERENCE_TYPE_UNKNOWN, srs.getGeoreferenceType());
    // x = 1050, y = 4950: X = 0.5, Y = -0.5, row = 50 + 20 + 1.25, column = 100 + 20 + 0.75
    assertArrayEquals(new double[] {71.25, 120.75}, srs.getCellCoordinate(1050, 4950, 0), 1e-9);
    assertArrayEquals(new double[] {1050, 4950}, srs.getModelCoordinate(71.25, 120.75, 0), 1e-6);
    // Setting the model that was just read and reading it again must keep the rowRMS attribute
    // that came from the XML.
    srs.setFunctionFittingModel(srs.getFunctionalFittingModel());
    assertEquals(0.25, srs.getFunctionalFittingModel().getRowRMS(), 0);
  }
}

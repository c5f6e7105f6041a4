package oracle.spatial.georaster;

import java.sql.Struct;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an GeoRaster object's spatial reference metadata.
 *
 * An application must use the getSpatialReferenceInfo() method of
 * oracle.spatial.georaster.JGeoRasterMeta object to retrieve an 
 * instance of this class and use the set methods to create metadata
 * objects to georeference a raster image.
 */
public class SpatialReferenceInfo {
	
	/** GeoRaster dimension reference X.
	 */
	public static final String MODEL_DIMENSION_X = "X";

	/** GeoRaster dimension reference Y.
	 */
	public static final String MODEL_DIMENSION_Y = "Y";

	/** GeoRaster dimension reference Z.
	 */
	public static final String MODEL_DIMENSION_Z = "Z";

	/** GeoRaster dimension reference T.
	 */
	public static final String MODEL_DIMENSION_T = "T";

	/** GeoRaster dimension reference S.
	 */
	public static final String MODEL_DIMENSION_S = "S";

	
	/** Undefined georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_UNKNOWN = 0;

	/** Affine transform georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_AFFINE = 1;

	/** Direct Linear Transform georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_DLT = 2;

	/** Rational Polynomial georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_RPC = 3;

	/** Quadratic Affine georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL = 4;

	/** Cubic Affine georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_CUBICPOLYNOMIAL = 5;

	/** Quadratic Rational Polynomial georeference type.
	 */
	public static final int GEOREFERENCE_TYPE_QUADRATICRATIONAL = 6;

	
	/** Control points used to generate a Direct Linear Transform (DLT) type 
	 * georeference model
	 */
	public static final int GCPPOINT_TYPE_CONTROLPOINT = 0;

	/** Check points used to assess the performance of an estimated DLT type 
	 * georeference model
	 */
	public static final int GCPPOINT_TYPE_CHECKPOINT = 1;

	
	/** The model coordinates associated with a GCP have been measured by 
	 * traditional survey or other means
	 */
	public static final int GCPPOINT_STATUS_MEASURED = 0;

	/** The model coordinates for a GCP are not available
	 */
	public static final int GCPPOINT_STATUS_REMOVED = 1;

	/** The model coordinates  for a GCP are estimated from a previously  
	 * estimated DLT model
	 */
	public static final int GCPPOINT_STATUS_ESTIMATED = 2;

	/** The estimated model coordinates for a GCP are validated
	 */
	public static final int GCPPOINT_STATUS_VALIDATED = 3;

	/** The model coordinates for a GCP are not available
	 */
	public static final int GCPPOINT_STATUS_INVALID = 4;

	
	/** Flag to identify rigorous model and store it in metadata
	 */
	public static final int MDGRX_SRM_RIGOROUS = 1;

	/** Flag to identify stored functional model and store it in metadata
	 */
	public static final int MDGRX_SRM_STOREDFUNC = 2;

	/** Flag to identify functional fitting model and store it in metadata
	 */
	public static final int MDGRX_SRM_FUNCFITTING = 4;

	
	/**
	 * Owner of this object. It provides raster info, the model SRID and the database connection
	 * for the coordinate methods.
	 */
	private JGeoRasterMeta m_geoRasterMeta = null;
	private Boolean m_isReferenced;
	private boolean m_isReferencedDefault = false;
	private Boolean m_isRectified;
	private Boolean m_isOrthoRectified;
	private String m_description;
	private Integer m_SRID;
	private boolean m_SRIDDefault = false;
	private Integer m_verticalSRID;
	private String m_modelDimensionDescription;
	private ResolutionType m_spatialResolution;
	private Double m_spatialTolerance;
	private String m_modelCoordinateLocation;
	/**
	 * Bit mask of the MDGRX_SRM flags. 0 means no model type is recorded.
	 */
	private int m_modelType;
	private RationalPolynomialType m_polynomialModel;
	private String m_gcpTableName;
	private GCPGeoreferenceType m_gcpGeoreferenceModel;
	
	
	@SuppressWarnings("unused")
	private SpatialReferenceInfo() {
	}

	/**
	 * The owning metadata object supplies the raster info (dimension sizes and ULT) and the
	 * JGeoRaster connection used by the coordinate methods.
	 */
	protected SpatialReferenceInfo(JGeoRasterMeta  geoRasterMeta) {
		m_geoRasterMeta = geoRasterMeta;
		initialize();
	}

	/**
	 * This method is to get the isReferenced flag value
	 * @return return the isReferenced flag value
	 */
	public Boolean isReferenced() {
		return m_isReferenced;
	}

	/**
	 * This method is to set the isReferenced flag,
	 * true: the GeoRaster object is georeferenced
	 * false: the GeoRaster object is NOT georeferenced
	 * @param isReferenced flag value
	 */
	public void setReferenced(Boolean isReferenced) {
		m_isReferenced = isReferenced;
	}

	/**
	 * This method is to get the isRectified flag value
	 * @return return the isRectified flag value
	 */
	public Boolean isRectified() {
		return m_isRectified;
	}

	/**
	 * This method is to set the isRectified flag,
	 * true: the GeoRaster object is rectified
	 * false: the GeoRaster object is NOT rectified
	 * @param isRectified flag value
	 */
	public void setRectified(Boolean isRectified) {
		m_isRectified = isRectified;
	}

	/**
	 * This method is to get the isOrthoRectified flag value
	 * @return return the isOrthoRectified flag value
	 */
	public Boolean isOrthoRectified() {
		return m_isOrthoRectified;
	}

	/**
	 * This method is to set the isOrthoRectified flag,
	 * true: the GeoRaster object is orthorectified
	 * false: the GeoRaster object is NOT orthorectified
	 * @param isOrthoRectified flag value
	 */
	public void setOrthoRectified(Boolean isOrthoRectified) {
		m_isOrthoRectified = isOrthoRectified;
	}

	/**
	 * This method is to get the description of geographic reference
	 * @return return the description of geographic reference
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * This method is to set the description of geographic reference
	 * @param description This parameter specify the new description
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	/**
	 * This method is to get the model space SRID value
	 * @return return the model space SRID value
	 */
	public Integer getModelSRID() {
		return m_SRID;
	}
	
	/**
	 * This method is to set the model space SRID,  a positive number
	 * @param SRID This parameter specify the new model space SRID
	 */
	public void setModelSRID(Integer SRID) {
		m_SRID = SRID;
	}

	/**
	 * This method is to get the vertical SRID value
	 * @return return the vertical SRID value
	 */
	public Integer getVerticalSRID() {
		return m_verticalSRID;
	}

	/**
	 * This method is to set the vertical SRID value
	 * @param verticalSRID This parameter specify the new vertical SRID
	 */
	protected void setVerticalSRID(Integer verticalSRID) {
		m_verticalSRID = verticalSRID;
	}

	/**
	 * This method is to get the model dimension description value
	 * @return return the model dimension description value
	 */
	public String getModelDimensionDescription() {
		return m_modelDimensionDescription;
	}
	
	/**
	 * This method is to set the model dimension description
	 * @param modelDimensionDescription
	 * This parameter specify the new model dimension description
	 */
	public void setModelDimensionDescription(String modelDimensionDescription) {
		m_modelDimensionDescription = modelDimensionDescription;
	}

	/**
	 * This method is to get the spatial resolution for a given model dimension
	 * @param dimension This parameter specify the model dimension
	 * @return return the spatial resolution value for a given model dimension
	 */
	public Double getSpatialResolution(String dimension) {
		// A dimension outside X, Y, Z, T and S returns null. A null dimension throws
		// NullPointerException from equals.
		if (dimension.equals(MODEL_DIMENSION_X))
			return m_spatialResolution.m_xResolution;
		else if (dimension.equals(MODEL_DIMENSION_Y))
			return m_spatialResolution.m_yResolution;
		else if (dimension.equals(MODEL_DIMENSION_Z))
			return m_spatialResolution.m_zResolution;
		else if (dimension.equals(MODEL_DIMENSION_T))
			return m_spatialResolution.m_tResolution;
		else if (dimension.equals(MODEL_DIMENSION_S))
			return m_spatialResolution.m_sResolution;
		else {
			return null;
		}
	}

	/**
	 * This method is to compute spatial resolution at a pyramid level
	 * @param level This parameter specify the pyramid level
	 * @return return spatial resolutions in X and Y directions after build pyramid
	 */
	public double[] computeSpatialResolutions(int level) {
		// Dimension 1 is taken as rows and dimension 0 as columns. The ULT coordinates default to
		// 0 when unset.
		long nrows = m_geoRasterMeta.getRasterInfo().getDimensionSize(1);
		long ncols = m_geoRasterMeta.getRasterInfo().getDimensionSize(0);
		long u = 0;
		if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0)!= null) {
			u = m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
		}
		long v = 0;
		if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1)!= null) {
			v = m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
		}

		// Get cell center coordinate C(u+ncols/2,v).
		// Get cell center coordinate C(u+ncols/2,v+nrows-1).
		//   Compute the distance DELTA(C), DELTA(C)/(nrows-1) for  resX
		// Get cell center coordinate C(u,v+nrows/2).
		// Get the cell center coordinate C(u+ncols-1,v+nrows/2).
		//   Compute the distance DELTA(C), DELTA(C)/(ncols-1) for  resY
		
		double[] center_00 = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(u+ncols/2, v+0, 0);
		double[] center_0n = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(u+0, v+nrows/2, 0);
		double[] center_n0 = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(u+ncols/2, v+nrows-1, 0);
		double[] center_nn = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(u+ncols-1, v+nrows/2, 0);
		double[] lev0ResolutionXY = new double[2];
		double dx = center_n0[0] - center_00[0];
		double dy = center_n0[1] - center_00[1];
		// Model distance from the top-middle cell to the bottom-middle cell, divided by the row
		// steps between them. Example: 101 rows spanning 50 units gives 50 / 100 = 0.5. A raster
		// with one row divides by zero.
		lev0ResolutionXY[0] = Math.sqrt(dx*dx+dy*dy) / (nrows-1);
		dx = center_nn[0] - center_0n[0];
		dy = center_nn[1] - center_0n[1];
        lev0ResolutionXY[1] = Math.sqrt(dx*dx+dy*dy) / (ncols-1);

        // A negative level returns the level-0 values without scaling.
        if (level < 0) {
        	return lev0ResolutionXY;
        }
		double[] levNResolutionXY = new double[2];
		// Each pyramid level doubles the cell size. Example: 0.5 at level 0 becomes 0.5 * 2^2 =
		// 2.0 at level 2.
		levNResolutionXY[0] = lev0ResolutionXY[0] * Math.pow(2, level);
		levNResolutionXY[1] = lev0ResolutionXY[1] * Math.pow(2, level);
		return levNResolutionXY;
	}

	/**
	 * This method is to set spatial resolution for a given model dimension
	 *
	 * <br>
	 * @param dimension This parameter specify the model dimension
	 * @param resolution This parameter specify the new spatial resolution for a model dimension
	 */
	public void setSpatialResolution(String dimension, Double resolution) {
		// Unrecognised dimension names are ignored without error.
		if (dimension.equals(MODEL_DIMENSION_X)) {
			m_spatialResolution.m_xResolution = resolution;
		}
		else if (dimension.equals(MODEL_DIMENSION_Y)) {
			m_spatialResolution.m_yResolution = resolution;
		}
		else if (dimension.equals(MODEL_DIMENSION_Z)) {
			m_spatialResolution.m_zResolution = resolution;
		}
		else if (dimension.equals(MODEL_DIMENSION_T)) {
			m_spatialResolution.m_tResolution = resolution;
		}
		else if (dimension.equals(MODEL_DIMENSION_S)) {
			m_spatialResolution.m_sResolution = resolution;
		}
	}

	/**
	 * This method is to get the model space spatial tolerance
	 * @return return the model space spatial tolerance
	 */
	public Double getSpatialTolerance() {
		return m_spatialTolerance;
	}

	/**
	 * This method is to set the model space spatial tolerance
	 * @param spatialTolerance This parameter specify the model space spatial tolerance
	 */
	public void setSpatialTolerance(Double spatialTolerance) {
		m_spatialTolerance = spatialTolerance;
	}

	/**
	 * This method is to get the model coordinate location
	 * @return return the model coordinate location
	 */
	public String getModelCoordinateLocation() {
		return m_modelCoordinateLocation;
	}
	
	/**
	 * This method is to set the model coordinate location, "CENTER" or "BOUNDARY"
	 * @param modelCoordinateLocation the model coordinate location
	 */
	public void setModelCoordinateLocation(String modelCoordinateLocation) {
		m_modelCoordinateLocation = modelCoordinateLocation;
	}
	
	/**
	 * This method is to get the model type
	 * @return return the model type
	 */
	public int getModelType() {
		return m_modelType;
	}

	/**
	 * This method is to set the model type
	 * @param modelType the model type
	 */
	public void setModelType(int modelType) {
		m_modelType = modelType;
	}

	protected Double getPolynomialRowOff() {
		return m_polynomialModel.m_rowOff;
	}

	protected void setPolynomialRowOff(Double rowOff) {
		m_polynomialModel.m_rowOff = rowOff;
	}

	protected Double getPolynomialColumnOff() {
		return m_polynomialModel.m_columnOff;
	}

	protected void setPolynomialColumnOff(Double columnOff) {
		m_polynomialModel.m_columnOff = columnOff;
	}

	protected Double getPolynomialXOff() {
		return m_polynomialModel.m_xOff;
	}

	protected void setPolynomialXOff(Double xOff) {
		m_polynomialModel.m_xOff = xOff;
	}

	protected Double getPolynomialYOff() {
		return m_polynomialModel.m_yOff;
	}

	protected void setPolynomialYOff(Double yOff) {
		m_polynomialModel.m_yOff = yOff;
	}

	protected Double getPolynomialZOff() {
		return m_polynomialModel.m_zOff;
	}

	protected void setPolynomialZOff(Double zOff) {
		m_polynomialModel.m_zOff = zOff;
	}

	protected Double getPolynomialRowScale() {
		return m_polynomialModel.m_rowScale;
	}

	protected void setPolynomialRowScale(Double rowScale) {
		m_polynomialModel.m_rowScale = rowScale;
	}

	protected Double getPolynomialColumnScale() {
		return m_polynomialModel.m_columnScale;
	}

	protected void setPolynomialColumnScale(Double columnScale) {
		m_polynomialModel.m_columnScale = columnScale;
	}

	protected Double getPolynomialXScale() {
		return m_polynomialModel.m_xScale;
	}

	protected void setPolynomialXScale(Double xScale) {
		m_polynomialModel.m_xScale = xScale;
	}

	protected Double getPolynomialYScale() {
		return m_polynomialModel.m_yScale;
	}

	protected void setPolynomialYScale(Double yScale) {
		m_polynomialModel.m_yScale = yScale;
	}

	protected Double getPolynomialZScale() {
		return m_polynomialModel.m_zScale;
	}

	protected void setPolynomialZScale(Double zScale) {
		m_polynomialModel.m_zScale = zScale;
	}

	protected Double getPolynomialRowRMS() {
		return m_polynomialModel.m_rowRMS;
	}

	protected void setPolynomialRowRMS(Double rowRMS) {
		m_polynomialModel.m_rowRMS = rowRMS;
	}

	protected Double getPolynomialColumnRMS() {
		return m_polynomialModel.m_columnRMS;
	}

	protected void setPolynomialColumnRMS(Double columnRMS) {
		m_polynomialModel.m_columnRMS = columnRMS;
	}

	protected Double getPolynomialTotalRMS() {
		return m_polynomialModel.m_totalRMS;
	}

	protected void setPolynomialTotalRMS(Double totalRMS) {
		m_polynomialModel.m_totalRMS = totalRMS;
	}

	protected Integer get_pPolynomial_pType() {
		return m_polynomialModel.m_pPolynomial.m_pType;
	}
	
	/**
	 * Setting pType explicitly clears the default flag, so the value is always serialized.
	 */
	protected void set_pPolynomial_pType(Integer pType) {
		m_polynomialModel.m_pPolynomial.m_pType = pType;
		m_polynomialModel.m_pPolynomial.m_pTypeDefault = false;
	}
	
	protected Integer get_pPolynomial_nVars() {
		return m_polynomialModel.m_pPolynomial.m_nVars;
	}

	protected void set_pPolynomial_nVars(Integer nVars) {
		m_polynomialModel.m_pPolynomial.m_nVars = nVars;
	}

	protected Integer get_pPolynomial_order() {
		return m_polynomialModel.m_pPolynomial.m_order;
	}

	protected void set_pPolynomial_order(Integer order) {
		m_polynomialModel.m_pPolynomial.m_order = order;
	}

	protected Integer get_pPolynomial_nCoefficients() {
		return m_polynomialModel.m_pPolynomial.m_nCoefficients;
	}

	protected void set_pPolynomial_polynomial_nCoefficients(Integer nCoefficients) {
		m_polynomialModel.m_pPolynomial.m_nCoefficients = nCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected Vector get_pPolynomial_polynomialCoefficients() {
		return m_polynomialModel.m_pPolynomial.m_polynomialCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected void set_pPolynomial_polynomialCoefficients(Vector polynomialCoefficients) {
		m_polynomialModel.m_pPolynomial.m_polynomialCoefficients = polynomialCoefficients;
	}

	protected Integer get_qPolynomial_pType() {
		return m_polynomialModel.m_qPolynomial.m_pType;
	}
	
	protected void set_qPolynomial_pType(Integer pType) {
		m_polynomialModel.m_qPolynomial.m_pType = pType;
		m_polynomialModel.m_qPolynomial.m_pTypeDefault = false;
	}
	
	protected Integer get_qPolynomial_nVars() {
		return m_polynomialModel.m_qPolynomial.m_nVars;
	}

	protected void set_qPolynomial_nVars(Integer nVars) {
		m_polynomialModel.m_qPolynomial.m_nVars = nVars;
	}

	protected Integer get_qPolynomial_order() {
		return m_polynomialModel.m_qPolynomial.m_order;
	}

	protected void set_qPolynomial_order(Integer order) {
		m_polynomialModel.m_qPolynomial.m_order = order;
	}

	protected Integer get_qPolynomial_nCoefficients() {
		return m_polynomialModel.m_qPolynomial.m_nCoefficients;
	}

	protected void set_qPolynomial_polynomial_nCoefficients(Integer nCoefficients) {
		m_polynomialModel.m_qPolynomial.m_nCoefficients = nCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected Vector get_qPolynomial_polynomialCoefficients() {
		return m_polynomialModel.m_qPolynomial.m_polynomialCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected void set_qPolynomial_polynomialCoefficients(Vector polynomialCoefficients) {
		m_polynomialModel.m_qPolynomial.m_polynomialCoefficients = polynomialCoefficients;
	}

	protected Integer get_rPolynomial_pType() {
		return m_polynomialModel.m_rPolynomial.m_pType;
	}
	
	protected void set_rPolynomial_pType(Integer pType) {
		m_polynomialModel.m_rPolynomial.m_pType = pType;
		m_polynomialModel.m_rPolynomial.m_pTypeDefault = false;
	}
	
	protected Integer get_rPolynomial_nVars() {
		return m_polynomialModel.m_rPolynomial.m_nVars;
	}

	protected void set_rPolynomial_nVars(Integer nVars) {
		m_polynomialModel.m_rPolynomial.m_nVars = nVars;
	}

	protected Integer get_rPolynomial_order() {
		return m_polynomialModel.m_rPolynomial.m_order;
	}

	protected void set_rPolynomial_order(Integer order) {
		m_polynomialModel.m_rPolynomial.m_order = order;
	}

	protected Integer get_rPolynomial_nCoefficients() {
		return m_polynomialModel.m_rPolynomial.m_nCoefficients;
	}

	protected void set_rPolynomial_polynomial_nCoefficients(Integer nCoefficients) {
		m_polynomialModel.m_rPolynomial.m_nCoefficients = nCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected Vector get_rPolynomial_polynomialCoefficients() {
		return m_polynomialModel.m_rPolynomial.m_polynomialCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected void set_rPolynomial_polynomialCoefficients(Vector polynomialCoefficients) {
		m_polynomialModel.m_rPolynomial.m_polynomialCoefficients = polynomialCoefficients;
	}

	protected Integer get_sPolynomial_pType() {
		return m_polynomialModel.m_sPolynomial.m_pType;
	}
	
	protected void set_sPolynomial_pType(Integer pType) {
		m_polynomialModel.m_sPolynomial.m_pType = pType;
		m_polynomialModel.m_sPolynomial.m_pTypeDefault = false;
	}
	
	protected Integer get_sPolynomial_nVars() {
		return m_polynomialModel.m_sPolynomial.m_nVars;
	}

	protected void set_sPolynomial_nVars(Integer nVars) {
		m_polynomialModel.m_sPolynomial.m_nVars = nVars;
	}

	protected Integer get_sPolynomial_order() {
		return m_polynomialModel.m_sPolynomial.m_order;
	}

	protected void set_sPolynomial_order(Integer order) {
		m_polynomialModel.m_sPolynomial.m_order = order;
	}

	protected Integer get_sPolynomial_nCoefficients() {
		return m_polynomialModel.m_sPolynomial.m_nCoefficients;
	}

	protected void set_sPolynomial_polynomial_nCoefficients(Integer nCoefficients) {
		m_polynomialModel.m_sPolynomial.m_nCoefficients = nCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected Vector get_sPolynomial_polynomialCoefficients() {
		return m_polynomialModel.m_sPolynomial.m_polynomialCoefficients;
	}

	@SuppressWarnings("unchecked")
	protected void set_sPolynomial_polynomialCoefficients(Vector polynomialCoefficients) {
		m_polynomialModel.m_sPolynomial.m_polynomialCoefficients = polynomialCoefficients;
	}

	public int getGcpFFMethod() {
		// -1 signals that no GCP georeference model or fitting method exists yet.
		if (m_gcpGeoreferenceModel == null || m_gcpGeoreferenceModel.m_FFMethod == null)
			return -1;
		return m_gcpGeoreferenceModel.m_FFMethod;
	}

	/**
	 * Setting the method creates the GCP model if needed, so it can precede setGcpPoints.
	 */
	public void setGcpFFMethod(int ffMethod) {
		if (m_gcpGeoreferenceModel != null) {
			m_gcpGeoreferenceModel.m_FFMethod = ffMethod;
			return;
		}
		
		// The m_gcpGeorefencemodel may be null.
		m_gcpGeoreferenceModel = new GCPGeoreferenceType();
		m_gcpGeoreferenceModel.m_FFMethod = ffMethod;
		return;
	}

	@SuppressWarnings("unchecked")
	public Vector getGcpPoints() {
		// Null is returned both when no model exists and when its GCP list is empty, never an
		// empty Vector.
		if (m_gcpGeoreferenceModel == null)
			return null;

		Vector gcpPoints = new Vector();
		Vector gcps = m_gcpGeoreferenceModel.m_gcp;
		if (gcps == null || gcps.size() == 0)
			return null;

		// Each GCPType is copied into a new GCPPoint. Null entries stay null at the same index, so
		// positions line up with the stored list.
		for (int i=0; i<gcps.size(); i++) {
			GCPPoint gcpPoint = null;
			
			GCPType gcpType = (GCPType)gcps.elementAt(i);
			if (gcpType != null) {
				// Create a gcpPoint object and populates the values
				// from the gcpType object.
				gcpPoint = new GCPPoint(gcpType.m_type, gcpType.m_cellDimension, gcpType.m_modelDimension);
				
				gcpPoint.setID(gcpType.m_ID);
				gcpPoint.setDescription(gcpType.m_description);
				gcpPoint.setRow(gcpType.m_row);
				gcpPoint.setColumn(gcpType.m_column);
				gcpPoint.setVertical(gcpType.m_vertical);
				gcpPoint.setX(gcpType.m_x);
				gcpPoint.setY(gcpType.m_y);
				gcpPoint.setZ(gcpType.m_z);
				gcpPoint.setXRMS(gcpType.m_xRMS);
				gcpPoint.setYRMS(gcpType.m_yRMS);
				gcpPoint.setZRMS(gcpType.m_zRMS);
				gcpPoint.setStatus(gcpType.m_status);
			}
			// Add gcpPoint object to the results.
			gcpPoints.add(gcpPoint);
		}
		return gcpPoints;
	}

	@SuppressWarnings("unchecked")
	public void setGcpPoints(Vector gcpPoints) {
		// A null or empty argument leaves the existing GCPs untouched. It does not clear them.
		if (gcpPoints == null || gcpPoints.size() < 1)
			return;
		if (m_gcpGeoreferenceModel == null)
			m_gcpGeoreferenceModel = new GCPGeoreferenceType();
		
		// Builds a fresh list that replaces the stored one wholesale. Null points are kept as null
		// entries.
		Vector gcpTypes = new Vector();

		for(int i=0; i<gcpPoints.size(); i++) {
			GCPType gcpType = null;

			GCPPoint gcpPoint = (GCPPoint)gcpPoints.elementAt(i);
			if (gcpPoint != null) {
				// Create a gcpType object and populate the values
				// from gcpPoint object.
				gcpType = new GCPType();
				gcpType.m_type = gcpPoint.getGCPPointType();
				gcpType.m_cellDimension = gcpPoint.getcellDimension();
				gcpType.m_modelDimension = gcpPoint.getModelDimension();
				gcpType.m_ID = gcpPoint.getID();
				gcpType.m_description = gcpPoint.getDescription();
				gcpType.m_row = gcpPoint.getRow();
				gcpType.m_column = gcpPoint.getColumn();
				gcpType.m_vertical = gcpPoint.getVertical();
				gcpType.m_x = gcpPoint.getX();
				gcpType.m_y = gcpPoint.getY();
				gcpType.m_z = gcpPoint.getZ();
				gcpType.m_xRMS = gcpPoint.getXRMS();
				gcpType.m_yRMS = gcpPoint.getYRMS();
				gcpType.m_zRMS = gcpPoint.getZRMS();
				gcpType.m_status = gcpPoint.getStatus();
			}
			// add gcpType object to the results.
			gcpTypes.add(gcpType);
		}
		m_gcpGeoreferenceModel.m_gcp = gcpTypes;

		return;
	}

	@SuppressWarnings("unchecked")
	public void addGcpPoints(Vector gcpPoints) {
		if (gcpPoints == null || gcpPoints.size() < 1)
			return;
		if (m_gcpGeoreferenceModel == null)
			m_gcpGeoreferenceModel = new GCPGeoreferenceType();
		
		// Appends into the stored list in place, after any existing points.
		Vector gcpTypes = m_gcpGeoreferenceModel.m_gcp;
		if (gcpTypes == null)
			gcpTypes = new Vector();

		for(int i=0; i<gcpPoints.size(); i++) {
			GCPType gcpType = null;

			GCPPoint gcpPoint = (GCPPoint)gcpPoints.elementAt(i);
			if (gcpPoint != null) {
				gcpType = new GCPType();
				gcpType.m_type = gcpPoint.getGCPPointType();
				gcpType.m_cellDimension = gcpPoint.getcellDimension();
				gcpType.m_modelDimension = gcpPoint.getModelDimension();
				gcpType.m_ID = gcpPoint.getID();
				gcpType.m_description = gcpPoint.getDescription();
				gcpType.m_row = gcpPoint.getRow();
				gcpType.m_column = gcpPoint.getColumn();
				gcpType.m_vertical = gcpPoint.getVertical();
				gcpType.m_x = gcpPoint.getX();
				gcpType.m_y = gcpPoint.getY();
				gcpType.m_z = gcpPoint.getZ();
				gcpType.m_xRMS = gcpPoint.getXRMS();
				gcpType.m_yRMS = gcpPoint.getYRMS();
				gcpType.m_zRMS = gcpPoint.getZRMS();
				gcpType.m_status = gcpPoint.getStatus();
			}
			// add gcpType object to the results.
			gcpTypes.add(gcpType);
		}
		return;
	}

	public String getGcpTableName() {
		return m_gcpTableName;
	}

	public void setGcpTableName(String gcpTableName) {
		m_gcpTableName = gcpTableName;
	}

	
	/** It returns a Functional Fitting model that is generated
	 *  from the polynomialModel metadata
	 * @return a functional fitting modeling
	 */
	public GeorFunctionalFittingModel getFunctionalFittingModel() {
		// Packs each polynomial into a Vector laid out as [pType, nVars, order, nCoefficients, c0,
		// c1, ...]. setFunctionFittingModel unpacks the same layout from index 4.
		GeorFunctionalFittingModel ff = new GeorFunctionalFittingModel();

		// Set polynomialModel
		ff.setRowOff(getPolynomialRowOff());
		ff.setRowScale(getPolynomialRowScale());
		ff.setRowRMS(getPolynomialRowRMS());
		ff.setColumnOff(getPolynomialColumnOff());
		ff.setColumnScale(getPolynomialColumnScale());
		ff.setColumnRMS(getPolynomialColumnRMS());
		ff.setXOff(getPolynomialXOff());
		ff.setXScale(getPolynomialXScale());
		ff.setYOff(getPolynomialYOff());
		ff.setYScale(getPolynomialYScale());
		ff.setZOff(getPolynomialZOff());
		ff.setZScale(getPolynomialZScale());
		ff.setTotalRMS(getPolynomialTotalRMS());

		// Set p polynomial
		Vector numerator = new Vector();
		numerator.add(get_pPolynomial_pType());
		numerator.add(get_pPolynomial_nVars());
		numerator.add(get_pPolynomial_order());
		numerator.add(get_pPolynomial_nCoefficients());
		Vector cofficents = get_pPolynomial_polynomialCoefficients();
		// A polynomial with no coefficients contributes only its four header values.
		for (int i=0; i<cofficents.size(); i++)
			numerator.add(cofficents.elementAt(i));
		ff.setRowNumerator(numerator);

		// Set q polynomial
		Vector denominator = new Vector();
		denominator.add(get_qPolynomial_pType());
		denominator.add(get_qPolynomial_nVars());
		denominator.add(get_qPolynomial_order());
		denominator.add(get_qPolynomial_nCoefficients());
		cofficents = get_qPolynomial_polynomialCoefficients();
		for (int i=0; i<cofficents.size(); i++)
			denominator.add(cofficents.elementAt(i));
		ff.setRowDenominator(denominator);

		// Set r polynomial
		numerator = new Vector();
		numerator.add(get_rPolynomial_pType());
		numerator.add(get_rPolynomial_nVars());
		numerator.add(get_rPolynomial_order());
		numerator.add(get_rPolynomial_nCoefficients());
		cofficents = get_rPolynomial_polynomialCoefficients();
		for (int i=0; i<cofficents.size(); i++)
			numerator.add(cofficents.elementAt(i));
		ff.setColNumerator(numerator);

		// Set s polynomial
		denominator = new Vector();
		denominator.add(get_sPolynomial_pType());
		denominator.add(get_sPolynomial_nVars());
		denominator.add(get_sPolynomial_order());
		denominator.add(get_sPolynomial_nCoefficients());
		cofficents = get_sPolynomial_polynomialCoefficients();
		for (int i=0; i<cofficents.size(); i++)
			denominator.add(cofficents.elementAt(i));
		ff.setColDenominator(denominator);

		return ff;
	}

	/** Set Oracle MDSYS.SDO_GEORASTER spatialReferenceInfo polynomial parameters
	 *  based on the six affine parameters of a world file, which map a cell
	 *  (row, column) to the model coordinate (x, y) as
	 *  x = dx * column + rx * row + tx
	 *  y = ry * column + dy * row + ty
	 * @param dx x scale (pixel size in X direction in map units/pixel)
	 * @param rx rotation term of x, usually zero (map units)
	 * @param tx x of the upper left cell (ULT)
	 * @param ry rotation term of y, usually zero (map units)
	 * @param dy y scale (pixel size in Y direction in map units, usually negative)
	 * @param ty y of the upper left cell (ULT)
	 * @throws GeoRasterException if the affine transform cannot be inverted
	 */
	public void setWorldFile(double dx, double rx, double tx, double ry, double dy, double ty)
		throws GeoRasterException {
		// Set p/q/r/s offset/scale polynomial parameters
		setPolynomialRowOff(new Double(0.0));
		setPolynomialRowScale(new Double(1.0));
		setPolynomialColumnOff(new Double(0.0));
		setPolynomialColumnScale(new Double(1.0));
		setPolynomialXOff(new Double(0.0));
		setPolynomialXScale(new Double(1.0));
		setPolynomialYOff(new Double(0.0));
		setPolynomialYScale(new Double(1.0));
		setPolynomialZOff(new Double(0.0));
		setPolynomialZScale(new Double(1.0));

		// Determinant of the affine transform
		double denominator = dx * dy - rx *  ry;
		if (denominator == 0.0)
			throw new GeoRasterException("-13464;The specified World File has incorrect parameters");

		// Set p polynomial parameters
		double p0 = (tx * ry - dx * ty) / denominator;
		double p1 = -ry / denominator;
		double p2 = dx / denominator;
		Vector pCofficents = new Vector();
		pCofficents.add(new Double(p0));
		pCofficents.add(new Double(p1));
		pCofficents.add(new Double(p2));
		set_pPolynomial_pType(new Integer(1));
		set_pPolynomial_nVars(new Integer(2));
		set_pPolynomial_order(new Integer(1));
		set_pPolynomial_polynomial_nCoefficients(new Integer(3));
		set_pPolynomial_polynomialCoefficients(pCofficents);

		
		// Set q polynomial parameters
		Vector qCofficents = new Vector();
		qCofficents.add(new Double(1.0));
		set_qPolynomial_pType(new Integer(1));
		set_qPolynomial_nVars(new Integer(0));
		set_qPolynomial_order(new Integer(0));
		set_qPolynomial_polynomial_nCoefficients(new Integer(1));
		set_qPolynomial_polynomialCoefficients(qCofficents);

		// Set r polynomial parameters
		double r0 = -(tx * dy - rx * ty) / denominator;
		double r1 = dy / denominator;
		double r2 = -rx / denominator;
		Vector rCofficents = new Vector();
		rCofficents.add(new Double(r0));
		rCofficents.add(new Double(r1));
		rCofficents.add(new Double(r2));
		set_rPolynomial_pType(new Integer(1));
		set_rPolynomial_nVars(new Integer(2));
		set_rPolynomial_order(new Integer(1));
		set_rPolynomial_polynomial_nCoefficients(new Integer(3));
		set_rPolynomial_polynomialCoefficients(rCofficents);

		// Set s polynomial parameters
		Vector sCofficents = new Vector();
		sCofficents.add(new Double(1.0));
		set_sPolynomial_pType(new Integer(1));
		set_sPolynomial_nVars(new Integer(0));
		set_sPolynomial_order(new Integer(0));
		set_sPolynomial_polynomial_nCoefficients(new Integer(1));
		set_sPolynomial_polynomialCoefficients(sCofficents);
	}
	
	/** Set polynomial model parameters of Oracle Spatial MDSYS.SDO_GEORASTER metadata.
	 * @param ffModel - Functional Fitting Model
	 */
	public void setFunctionFittingModel(GeorFunctionalFittingModel ffModel) {
		setPolynomialRowOff(new Double(ffModel.getRowOff()));
		setPolynomialRowScale(new Double(ffModel.getRowScale()));
		setPolynomialRowRMS(ffModel.getRowRMS());
		setPolynomialColumnOff(new Double(ffModel.getColumnOff()));
		setPolynomialColumnScale(new Double(ffModel.getColumnScale()));
		setPolynomialColumnRMS(ffModel.getColumnRMS());
		setPolynomialXOff(new Double(ffModel.getXOff()));
		setPolynomialXScale(new Double(ffModel.getXScale()));
		setPolynomialYOff(new Double(ffModel.getYOff()));
		setPolynomialYScale(new Double(ffModel.getYScale()));
		setPolynomialZOff(new Double(ffModel.getZOff()));
		setPolynomialZScale(new Double(ffModel.getZScale()));
		setPolynomialTotalRMS(ffModel.getTotalRMS());

		// Set p polynomial
		Vector numerator = ffModel.getRowNumerator();
		// The casts require Integer header entries at indexes 0 to 3. A shorter vector or other
		// types throw here, leaving the earlier polynomials already updated.
		set_pPolynomial_pType((Integer)numerator.elementAt(0));
		set_pPolynomial_nVars((Integer)numerator.elementAt(1));
		set_pPolynomial_order((Integer)numerator.elementAt(2));
		set_pPolynomial_polynomial_nCoefficients((Integer)numerator.elementAt(3));
		Vector cofficents = new Vector();
		// Everything from index 4 onward is taken as coefficients. The count is not checked
		// against nCoefficients.
		for (int i=4; i<numerator.size(); i++) {
			cofficents.add(numerator.elementAt(i));
		}
		set_pPolynomial_polynomialCoefficients(cofficents);

		// Set q polynomial
		numerator = ffModel.getRowDenominator();
		set_qPolynomial_pType((Integer)numerator.elementAt(0));
		set_qPolynomial_nVars((Integer)numerator.elementAt(1));
		set_qPolynomial_order((Integer)numerator.elementAt(2));
		set_qPolynomial_polynomial_nCoefficients((Integer)numerator.elementAt(3));
		cofficents = new Vector();
		for (int i=4; i<numerator.size(); i++) {
			cofficents.add(numerator.elementAt(i));
		}
		set_qPolynomial_polynomialCoefficients(cofficents);

		// Set r polynomial
		numerator = ffModel.getColNumerator();
		set_rPolynomial_pType((Integer)numerator.elementAt(0));
		set_rPolynomial_nVars((Integer)numerator.elementAt(1));
		set_rPolynomial_order((Integer)numerator.elementAt(2));
		set_rPolynomial_polynomial_nCoefficients((Integer)numerator.elementAt(3));
		cofficents = new Vector();
		for (int i=4; i<numerator.size(); i++) {
			cofficents.add(numerator.elementAt(i));
		}
		set_rPolynomial_polynomialCoefficients(cofficents);
		
		// Set s polynomial
		numerator = ffModel.getColDenominator();
		set_sPolynomial_pType((Integer)numerator.elementAt(0));
		set_sPolynomial_nVars((Integer)numerator.elementAt(1));
		set_sPolynomial_order((Integer)numerator.elementAt(2));
		set_sPolynomial_polynomial_nCoefficients((Integer)numerator.elementAt(3));
		cofficents = new Vector();
		for (int i=4; i<numerator.size(); i++) {
			cofficents.add(numerator.elementAt(i));
		}
		set_sPolynomial_polynomialCoefficients(cofficents);
	}

	/** Returns transform model type based on p/q/r/s polynomial parameter
	*  1 : Affine Linear
	*  2 : DLT - Affine Projective
	*  3 : Rational Polynomial
	*  0 : Undefined
	* @return the transform model type, values defined in this class
	*/
	public int getGeoreferenceType() {
		// Unboxing these Integers throws NullPointerException if nVars or order was never set. A
		// polynomial loaded without those attributes cannot be classified.
		int pType = get_pPolynomial_pType();
		int qType = get_qPolynomial_pType();
		int rType = get_rPolynomial_pType();
		int sType = get_sPolynomial_pType();
		
		int pVar = get_pPolynomial_nVars();
		int qVar = get_qPolynomial_nVars();
		int rVar = get_rPolynomial_nVars();
		int sVar = get_sPolynomial_nVars();
		
		int pOder = get_pPolynomial_order();
		int qOder = get_qPolynomial_order();
		int rOder = get_rPolynomial_order();
		int sOder = get_sPolynomial_order();
		
		// Affine shape: the numerators p and r have 2 variables and order 1, and the denominators
		// q and s have order 0. nVars of q and s is not checked here. pType 1 and 2 are both
		// accepted.
		if ((pType == 1 || pType == 2) && pVar == 2 &&
			pOder == 1 &&
			(qType == 1 || qType == 2) &&
			qOder == 0 &&
			(rType == 1 || rType == 2) && rVar == 2 &&
			rOder == 1 &&
			(sType == 1 || sType == 2) &&
			sOder == 0) {
	   		return GEOREFERENCE_TYPE_AFFINE;
		}
		
		// DLT shape: all four polynomials have 3 variables and order 1, so each row or column
		// value is a ratio of linear terms.
		if ((pType == 1 || pType == 2) && pVar == 3 &&
			pOder == 1 &&
			(qType == 1 || qType == 2) && qVar == 3 &&
			qOder == 1 &&
			(rType == 1 || rType == 2) && rVar == 3 &&
			rOder == 1 &&
			(sType == 1 || sType == 2) && sVar == 3 &&
			sOder == 1) {
	   		return GEOREFERENCE_TYPE_DLT;
		}

		// RPC shape is checked after the affine and DLT shapes. Unlike them it accepts only pType
		// 1, and it needs order 3 with 3 variables in all four polynomials.
		if (pType == 1 && pVar==3 &&
			pOder == 3 &&
			qType == 1 && qVar==3 &&
			qOder == 3 &&
			rType == 1 && rVar==3 &&
			rOder == 3 &&
			sType == 1 && sVar==3 &&
			sOder == 3) {
	   		return GEOREFERENCE_TYPE_RPC;
		}

		return GEOREFERENCE_TYPE_UNKNOWN;
	}

	/** Returns Model coordinate position from a specified image X,Y cell coordinates.
	 * @param x the x-Position in cell space
	 * @param y the y-Position in cell space
	 * @param levelNumber - Number of the pyramid level
	 * @return the model coordinate, or null if the object is not georeferenced,
	 * the level is negative or the affine transform cannot be inverted
	 */
	public double[] getModelCoordinate(double x, double y, long levelNumber) {
		if (this.isReferenced() == false || levelNumber < 0)
			return null;

		double[] modCoord = null;
		// The scale factor is 2^levelNumber, held as an int. Example: level 2 gives 4.
		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;

		// With CENTER the model coordinate refers to the cell centre. The shift keeps centres
		// aligned across pyramid levels: at level 2, cell 3 becomes (3 + 0.5) * 4 - 0.5 = 13.5 at
		// level 0. With any other value, or none, the corner is scaled directly: 3 * 4 = 12.
		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER")) {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			x = (x+0.5) * (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			y = (y+0.5) * (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			x *= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			y *= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}

		// Only the affine type is solved in closed form here. Every other type is handed to the
		// functional fitting model's inverse transform.
		if (getGeoreferenceType() == GEOREFERENCE_TYPE_AFFINE) {
			modCoord = new double[2];
	
			Vector pCofficents = get_pPolynomial_polynomialCoefficients();
			double p0 = ((Double)pCofficents.elementAt(0)).doubleValue();
			double p1 = ((Double)pCofficents.elementAt(1)).doubleValue();
			double p2 = ((Double)pCofficents.elementAt(2)).doubleValue();
	
			Vector rCofficents = get_rPolynomial_polynomialCoefficients();
			double r0 = ((Double)rCofficents.elementAt(0)).doubleValue();
			double r1 = ((Double)rCofficents.elementAt(1)).doubleValue();
			double r2 = ((Double)rCofficents.elementAt(2)).doubleValue();

			// Determinant of the linear part of the p and r polynomials. When it is zero the two
			// equations are dependent and there is no unique model point, so the method returns
			// null instead of dividing.
			double determinant = p1 * r2 - p2 * r1;
			if (determinant == 0.0) {
				return null;
			}
		
			// Solve the affine p and r polynomials in the normalized coordinates that
			// getCellCoordinate uses, then scale the solution back to the model coordinate
			x = (x - getPolynomialRowOff().doubleValue()) / getPolynomialRowScale().doubleValue();
			y = (y - getPolynomialColumnOff().doubleValue()) / getPolynomialColumnScale().doubleValue();
			modCoord[0] = (r2*x - p2*y - (p0*r2 - p2*r0)) / (determinant) *
				getPolynomialXScale().doubleValue() + getPolynomialXOff().doubleValue();

			modCoord[1] = (r1*x - p1*y - (p0*r1 - p1*r0)) / -(determinant) *
				getPolynomialYScale().doubleValue() + getPolynomialYOff().doubleValue();
		}
		else {
			// This rebuilds a GeorFunctionalFittingModel from the current polynomial fields on
			// every call.
			modCoord = getFunctionalFittingModel().inverseTransform2D(x, y);
		}
		return modCoord;
	}

	/** Returns the 3D Model coordinate from a specified image X,Y cell coordinates.
	 * @param x the x-Position in cell space
	 * @param y the y-Position in cell space
	 * @param levelNumber - Number of the pyramid level
	 * @param z the z-Position in model space
	 * @return the double array of the 3D model coordinate
	 */
	public double[] getModelCoordinate(double x, double y, long levelNumber, double z) {
		if (this.isReferenced() == false || levelNumber < 0)
			return null;

		double[] modCoord = null;
		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;
		
		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER")) {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			x = (x+0.5) * (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			y = (y+0.5) * (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			x *= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				x += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			y *= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				y += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}

		// The 3D overload always uses the functional fitting inverse, even for affine models. z is
		// passed through unchanged.
		modCoord = getFunctionalFittingModel().inverseTransform3D(x, y, z);
		return modCoord;
	}

	/** Returns Model coordinate geometry from a specified image cell geometry object.
	 * @param cellGeometry 2D image geometry object
	 * @param levelNumber - Number of the pyramid level
	 * @param targetSRID - the target model coordinate system SRID
	 * @return the model geometry, or null if the database call fails
	 */
	public JGeometry getModelCoordinate(JGeometry cellGeometry, int levelNumber, int targetSRID)
		throws Exception {
		// Check if this raster is georeferenced.
		if (this.isReferenced() == false) {
			// Only Boolean.FALSE is rejected here. A null isReferenced fails on unboxing instead.
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
		}

		// if SRID of geometry is not zero, then raised exception
		if (cellGeometry.getSRID() != 0) {
			// An input with a nonzero SRID is taken to be outside cell space, so it is refused
			// rather than double-transformed.
			throw new GeoRasterException("The geometry is not in the cell space.");
		}

		// Check that the target SRID is positive.
		if (targetSRID <= 0) {
			throw new GeoRasterException("Invalid target SRID.");
		}

		// If the database is 11g or later, then call SDO_GEOR.getModelCoordinate function
		JGeoRaster jGeoRaster = m_geoRasterMeta.m_jGeoRaster;
		OracleCallableStatement cstmt = null;

		try {
			// The server function SDO_GEOR.getModelCoordinate is used only when the database major
			// version is 11 or higher. Lower versions fall through to the client-side computation
			// below.
			int major = jGeoRaster.getConnection().getMetaData().getDatabaseMajorVersion();
			if (major >= 11) {
				OracleConnection conn = (OracleConnection) jGeoRaster.getConnection();

				StringBuffer sbSelect = new StringBuffer();
				// The column, schema and table names come from the JGeoRaster and are concatenated
				// into the block text. The level number is also appended as text. The raster id
				// and the data table name are bound as parameters.
				sbSelect.append("declare\n");
				sbSelect.append("   geor  sdo_georaster;\n");
				sbSelect.append("begin \n");
				sbSelect.append("   select a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(" into geor from "); 
				sbSelect.append(jGeoRaster.getSchemaName());
				sbSelect.append(".");
				sbSelect.append(jGeoRaster.getGeoRasterTable());
				sbSelect.append(" a where a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterid=?");
				sbSelect.append(" ");
				sbSelect.append(" and a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterdatatable =?;\n");
				sbSelect.append("   SDO_GEOR.getModelCoordinate(geor,"); 
				sbSelect.append(levelNumber);
				sbSelect.append(",?,?);\n");
				sbSelect.append("end;\n");
				cstmt = (OracleCallableStatement) conn.prepareCall(sbSelect.toString());
				cstmt.setDouble(1, jGeoRaster.getRasterID().doubleValue()); // rasterObject
				// The raster data table name is upper-cased before it is compared with the stored
				// rasterdatatable value.
				cstmt.setString(2, jGeoRaster.getRasterDataTable().toUpperCase()); // rasterTable
				Object struct = JGeometry.storeJS(cellGeometry, conn);
				cstmt.setObject(3, struct);   // Geometry
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				// Out parameter 4 is read back as a geometry with the model coordinates that the
				// server computed.
				JGeometry result = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(4)));
				cstmt.close();
				cstmt = null;
				return result;
			}
		}
		catch (Exception ex) {
			// In this overload any failure on the server path makes the whole method return null.
			// It does not fall back to the client-side computation.
			return null;
		}
		finally {
			// Runs whether the call returned or failed. When cstmt is already null (closed above,
			// or never prepared), the NullPointerException from close is swallowed by the empty
			// catch.
			try {
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
		}

		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;

		// Client-side fallback. Each (x, y) ordinate pair is mapped in place, and pairs whose
		// mapping returns null keep their cell values.
		double[] dims = cellGeometry.getOrdinatesArray();
		double[] results = new double[2];
		for (int i=0; i<dims.length/2; i++) {
			double[] coordinate = getModelCoordinate(dims[2*i], dims[2*i+1], levelNumber);
			if (coordinate != null) {
				dims[2*i] = coordinate[0];
				dims[2*i+1] = coordinate[1];
			}
		}

		// Reference has transform defined
		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null) {
			// Check if this raster is georeferenced.
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
		}
		else {
			int modSRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
			
			// transform model coordinate SRID to target SRID
			JGeometry modelResult = JGeometry.createLinearPolygon(dims, 2, modSRID);
			// No database round trip is needed when the model SRID already equals the target.
			if (modSRID == targetSRID)
				return modelResult;
			
			JGeometry result = null;
			try {
				OracleConnection conn = (OracleConnection) m_geoRasterMeta.m_jGeoRaster.getConnection();
				// sdo_cs.transform reprojects the model geometry to the target SRID. The literal 2
				// in the call text is passed as its second argument. Any failure leaves result
				// null, and null is returned.
				cstmt = (OracleCallableStatement) conn.prepareCall(
						"declare\n" +
						"  geometry  sdo_geometry;\n" +
						"begin\n" +
						"    geometry:=mdsys.sdo_cs.transform(?,2,?);\n" +
						"    ?:=geometry;\n" +
						"end;");

				Object struct = JGeometry.storeJS(modelResult, conn);
				cstmt.setObject(1, struct);     // Geometry
				cstmt.setInt(2, targetSRID);    // target SRID
				cstmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				result = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
			finally {
				try {
					cstmt.close();
					cstmt = null;
				}
				catch (Exception ex) {
				}
			}

			return result;
		}
	}

	/** Returns Model coordinate geometry from a specified image cell geometry object.
	 * @param cellGeometry 2D image geometry object
	 * @param levelNumber - Number of the pyramid level
	 * @param targetSRID - the target model coordinate system SRID
	 * @param z - z coordinate positioin in model coordinate system
	 * @return the model geometry, or null if the coordinate transformation fails
	 */
	public JGeometry getModelCoordinate(JGeometry cellGeometry, int levelNumber, int targetSRID, double z)
	throws Exception {
		// Check if this raster is georeferenced.
		if (this.isReferenced() == false) {
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
		}

		// if SRID of geometry is not zero, then raised exception
		if (cellGeometry.getSRID() != 0) {
			throw new GeoRasterException("The geometry is not in the cell space.");
		}

		// Check that the target SRID is positive.
		if (targetSRID <= 0) {
			throw new GeoRasterException("Invalid target SRID.");
		}

		// If the database is 11g or later, then call SDO_GEOR.getModelCoordinate function
		JGeoRaster jGeoRaster = m_geoRasterMeta.m_jGeoRaster;
		OracleCallableStatement cstmt = null;

		// Same server-first flow as the 2D overload. The difference is that a failure here is
		// swallowed and execution continues with the client-side computation.
		try {
			int major = jGeoRaster.getConnection().getMetaData().getDatabaseMajorVersion();
			if (major >= 11) {
				OracleConnection conn = (OracleConnection) jGeoRaster.getConnection();

				StringBuffer sbSelect = new StringBuffer();
				sbSelect.append("declare\n");
				sbSelect.append("   geor  sdo_georaster;\n");
				sbSelect.append("begin \n");
				sbSelect.append("   select a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(" into geor from "); 
				sbSelect.append(jGeoRaster.getSchemaName());
				sbSelect.append(".");
				sbSelect.append(jGeoRaster.getGeoRasterTable());
				sbSelect.append(" a where a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterid=?");
				sbSelect.append(" ");
				sbSelect.append(" and a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterdatatable =?;\n");
				sbSelect.append("   SDO_GEOR.getModelCoordinate(geor,"); 
				sbSelect.append(levelNumber);
				// The fifth placeholder receives z as an Oracle NUMBER, bound below after the out
				// parameter.
				sbSelect.append(",?,?,?);\n");
				sbSelect.append("end;\n");
				cstmt = (OracleCallableStatement) conn.prepareCall(sbSelect.toString());
				cstmt.setDouble(1, jGeoRaster.getRasterID().doubleValue()); // rasterObject
				cstmt.setString(2, jGeoRaster.getRasterDataTable().toUpperCase()); // rasterTable
				Object struct = JGeometry.storeJS(cellGeometry, conn);
				cstmt.setObject(3, struct);   // Geometry
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.setNUMBER(5, new NUMBER(z)); // z value
				cstmt.executeQuery();
				JGeometry result = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
				cstmt.close();
				cstmt = null;
				return result;
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
		}

		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;

		double[] dims = cellGeometry.getOrdinatesArray();
		double[] results = new double[2];
		for (int i=0; i<dims.length/2; i++) {
			// The client path uses the 3D per-point overload with the same z for every vertex.
			double[] coordinate = getModelCoordinate(dims[2*i], dims[2*i+1], levelNumber, z);
			if (coordinate != null) {
				dims[2*i] = coordinate[0];
				dims[2*i+1] = coordinate[1];
			}
		}

		// Reference has transform defined
		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null) {
			// Check if this raster is georeferenced.
			throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
		}
		else {
			int modSRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
			
			// transform model coordinate SRID to target SRID
			JGeometry modelResult = JGeometry.createLinearPolygon(dims, 2, modSRID);
			if (modSRID == targetSRID)
				return modelResult;
			
			JGeometry result = null;
			try {
				OracleConnection conn = (OracleConnection) m_geoRasterMeta.m_jGeoRaster.getConnection();
				cstmt = (OracleCallableStatement) conn.prepareCall(
						"declare\n" +
						"  geometry  sdo_geometry;\n" +
						"begin\n" +
						"    geometry:=mdsys.sdo_cs.transform(?,2,?);\n" +
						"    ?:=geometry;\n" +
						"end;");

				Object struct = JGeometry.storeJS(modelResult, conn);
				cstmt.setObject(1, struct);     // Geometry
				cstmt.setInt(2, targetSRID);    // target SRID
				cstmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				result = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
			finally {
				try {
					cstmt.close();
					cstmt = null;
				}
				catch (Exception ex) {
				}
			}

			return result;
		}
	}

	/** Returns image cell coordinate position from specified model x_POSITION,y_POSITION coordinates.
	 * @param x X Position in model space
	 * @param y Y Position in model space
	 * @param levelNumber Number of the pyramid level
	 * @return the double array of the image cell coordinate
	 */
	public double[] getCellCoordinate(double x, double y, long levelNumber) {
		if (this.isReferenced() == false)
			return null;
		// Negative pyramid levels have no cell space, so null is returned as in
		// getModelCoordinate.
		if (levelNumber < 0)
			return null;

		double[] value = new double[2];

		// The forward transform gives level-0 cell coordinates. The block below maps them down to
		// the requested level.
		double[] pixelCoord = getFunctionalFittingModel().directTransform2D(x, y); 

		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;

		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER")) {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			// This is the inverse of the scaling in getModelCoordinate. Example: level-0 centre
			// 13.5 at level 2 gives (13.5 + 0.5) / 4 - 0.5 = 3.
			pixelCoord[0] = (pixelCoord[0] + 0.5) / (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			pixelCoord[1] = (pixelCoord[1] + 0.5) / (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			// In corner mode the level-0 offset from ULT is simply divided. Example: 12 / 4 = 3 at
			// level 2.
			pixelCoord[0] /= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			pixelCoord[1] /= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		return pixelCoord;
	}

	/** Returns image cell coordinate position from specified model x_POSITION,y_POSITION coordinates.
	 * @param x X Position in model space
	 * @param y Y Position in model space
	 * @param levelNumber Number of the pyramid level
	 * @param z Z Position in model space
	 * @return the double array of the image cell coordinate
	 */
	public double[] getCellCoordinate(double x, double y, long levelNumber, double z) {
		if (this.isReferenced() == false)
			return null;
		if (levelNumber < 0)
			return null;

		double[] value = new double[2];
		
		double[] pixelCoord = getFunctionalFittingModel().directTransform3D(x, y, z); 

		int scaleFactor = 1;
		for (int i=0; i<levelNumber; i++)
			scaleFactor *= 2;

		if (m_modelCoordinateLocation != null && m_modelCoordinateLocation.equalsIgnoreCase("CENTER")) {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			pixelCoord[0] = (pixelCoord[0] + 0.5) / (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			pixelCoord[1] = (pixelCoord[1] + 0.5) / (double)scaleFactor - 0.5;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		else {
			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();
			
			pixelCoord[0] /= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
				pixelCoord[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0).doubleValue();

			// Relative to (0,0)
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();

			pixelCoord[1] /= (double)scaleFactor;
			
			if (m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
				pixelCoord[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1).doubleValue();
		}
		return pixelCoord;
	}

	/** Returns JGeometry object in image space coordinate given the JGeometry object in model space coordinate.
	 * @param modelGeometry - the JGeometry object in model space coordinate
	 * @param levelNumber - Number of the pyramid level
	 * @return the JGeometry object in image space coordinate
	 */
	public JGeometry getCellCoordinate(JGeometry modelGeometry, int levelNumber) {
		// A null geometry, or one with SRID 0, is treated as already in cell space and returned
		// unchanged.
		if ((modelGeometry == null) ||
				(modelGeometry.getSRID() == 0)) {
			return modelGeometry;
		}

		// Use the 11g function SDO_GEOR.getCellCoordinate
		OracleCallableStatement cstmt = null;
		// Server path for version 11 and later. Any failure here is swallowed and the client path
		// below runs instead.
		try {
			JGeoRaster jGeoRaster = m_geoRasterMeta.m_jGeoRaster;
			int major = jGeoRaster.getConnection().getMetaData().getDatabaseMajorVersion();
			if (major>=11) {
				OracleConnection conn = (OracleConnection) jGeoRaster.getConnection();

				StringBuffer sbSelect = new StringBuffer();
				sbSelect.append("declare\n");
				sbSelect.append("   geor  sdo_georaster;\n");
				sbSelect.append("begin \n");
				sbSelect.append("   select a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(" into geor from ");
				sbSelect.append(jGeoRaster.getSchemaName());
				sbSelect.append(".");
				sbSelect.append(jGeoRaster.getGeoRasterTable());
				sbSelect.append(" a where a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterid=?");
				sbSelect.append(" ");
				sbSelect.append(" and a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterdatatable =?;\n");
				sbSelect.append("   SDO_GEOR.getCellCoordinate(geor,"); 
				sbSelect.append(levelNumber);
				sbSelect.append(",?,?);\n");
				sbSelect.append("end;\n");
				cstmt = (OracleCallableStatement) conn.prepareCall(sbSelect.toString());
				cstmt.setDouble(1, jGeoRaster.getRasterID().doubleValue()); // rasterObject
				cstmt.setString(2, jGeoRaster.getRasterDataTable().toUpperCase()); // rasterTable
				Object struct = JGeometry.storeJS(modelGeometry, conn);
				cstmt.setObject(3, struct);   // Geometry
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				JGeometry result = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
				cstmt.close();
				cstmt = null;
				return result;
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
		}

		// The model SRID
		int modSRID = 0;
		// A missing model SRID is treated as 0.
		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() != null) {
			modSRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
		}
		
		// Check if the geometry object has different SRID from the model SRID
		// If yes, transform the modeGeometry object to have the same SRID with
		// the model SRID
		if (modSRID != modelGeometry.getSRID()) {
			JGeometry result = null;
			try {
				OracleConnection conn = (OracleConnection) m_geoRasterMeta.m_jGeoRaster.getConnection();
				cstmt = (OracleCallableStatement) conn.prepareCall(
						"declare\n" +
						"  geometry  sdo_geometry;\n" +
						"begin\n" +
						"    geometry:=mdsys.sdo_cs.transform(?,2,?);\n" +
						"    ?:=geometry;\n" +
						"end;");

				Object struct = JGeometry.storeJS(modelGeometry, conn);
				cstmt.setObject(1, struct);     // Geometry
				cstmt.setInt(2, modSRID);    // target SRID
				cstmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				result = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
				return null;
			}
			finally {
				try {
					cstmt.close();
					cstmt = null;
				}
				catch (Exception ex) {
				}
			}
			
			modelGeometry = result;
		}

		double[] dims = modelGeometry.getOrdinatesArray();
		double[] results = new double[2];
		// Each ordinate pair is replaced by its cell coordinate. The result is a 2D polygon with
		// SRID 0, which marks cell space.
		for (int i=0; i<dims.length/2; i++) {
			results = getCellCoordinate(dims[2*i], dims[2*i+1], levelNumber);
			dims[2*i] = results[0];
			dims[2*i+1] = results[1];
		}
		return JGeometry.createLinearPolygon(dims, 2, 0);
	}

	/** Returns JGeometry object in image space coordinate given the JGeometry 
	 * object in model space coordinate.
	 * @param modelGeometry - the JGeometry object in model space coordinate
	 * @param levelNumber - Number of the pyramid level
	 * @param zPosition - Z Position in model space
	 * @return the JGeometry object in image space coordinate
	 */
	public JGeometry getCellCoordinate(JGeometry modelGeometry, int levelNumber, double zPosition) {
		if ((modelGeometry == null) ||
				(modelGeometry.getSRID() == 0)) {
			return modelGeometry;
		}

		// Use the 11g function SDO_GEOR.getCellCoordinate
		OracleCallableStatement cstmt = null;
		try {
			JGeoRaster jGeoRaster = m_geoRasterMeta.m_jGeoRaster;
			int major = jGeoRaster.getConnection().getMetaData().getDatabaseMajorVersion();
			if (major>=11) {
				OracleConnection conn = (OracleConnection) jGeoRaster.getConnection();

				StringBuffer sbSelect = new StringBuffer();
				sbSelect.append("declare\n");
				sbSelect.append("   geor  sdo_georaster;\n");
				sbSelect.append("begin \n");
				sbSelect.append("   select a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(" into geor from "); 
				sbSelect.append(jGeoRaster.getSchemaName());
				sbSelect.append(".");
				sbSelect.append(jGeoRaster.getGeoRasterTable());
				sbSelect.append(" a where a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterid=?");
				sbSelect.append(" ");
				sbSelect.append(" and a.");
				sbSelect.append(jGeoRaster.getGeoRasterColumn());
				sbSelect.append(".rasterdatatable =?;\n");
				sbSelect.append("   SDO_GEOR.getCellCoordinate(geor,"); 
				sbSelect.append(levelNumber);
				// The fourth SDO_GEOR.getCellCoordinate argument is passed as the literal null,
				// and z is bound as the fifth.
				sbSelect.append(",?,?,null,?);\n");
				sbSelect.append("end;\n");
				cstmt = (OracleCallableStatement) conn.prepareCall(sbSelect.toString());
				cstmt.setDouble(1, jGeoRaster.getRasterID().doubleValue()); // rasterObject
				cstmt.setString(2, jGeoRaster.getRasterDataTable().toUpperCase()); // rasterTable
				Object struct = JGeometry.storeJS(modelGeometry, conn);
				cstmt.setObject(3, struct);   // Geometry
				cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.setNUMBER(5, new NUMBER(zPosition));
				cstmt.executeQuery();
				JGeometry result = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
				cstmt.close();
				cstmt = null;
				return result;
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
			}
		}

		int modSRID = 0;
		if (m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null)
			modSRID = 0;
		else {
			modSRID = m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID().intValue();
		}

		if (modSRID != modelGeometry.getSRID()) {
			JGeometry result = null;
			try {
				OracleConnection conn = (OracleConnection) m_geoRasterMeta.m_jGeoRaster.getConnection();
				cstmt = (OracleCallableStatement) conn.prepareCall(
						"declare\n" +
						"  geometry  sdo_geometry;\n" +
						"begin\n" +
						"    geometry:=mdsys.sdo_cs.transform(?,2,?);\n" +
						"    ?:=geometry;\n" +
						"end;");

				Object struct = JGeometry.storeJS(modelGeometry, conn);
				cstmt.setObject(1, struct);     // Geometry
				cstmt.setInt(2, modSRID);    // target SRID
				cstmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
				cstmt.executeQuery();
				result = JGeometry.loadJS((Struct)cstmt.getObject(3));
				cstmt.close();
				cstmt = null;
			}
			catch (Exception ex) {
				return null;
			}
			finally {
				try {
					cstmt.close();
					cstmt = null;
				}
				catch (Exception ex) {
				}
			}

			modelGeometry = result;
		}

		double[] dims = modelGeometry.getOrdinatesArray();
		double[] results = new double[2];
		for (int i=0; i<dims.length/2; i++) {
			results = getCellCoordinate(dims[2*i], dims[2*i+1], levelNumber, zPosition);
			dims[2*i] = results[0];
			dims[2*i+1] = results[1];
		}
		return JGeometry.createLinearPolygon(dims, 2, 0);
	}

	/**
	 * Resets every field to the unparsed state. The resolution and polynomial holders are
	 * recreated, so the polynomial getters and setters never see a null holder. The GCP model, by
	 * contrast, is null until one is parsed or set.
	 */
	protected void initialize() {
		m_isReferenced = null;
		m_isReferencedDefault = false;
		m_isRectified = null;
		m_isOrthoRectified = null;
		m_description = null;
		m_SRID = null;
		m_SRIDDefault = false;
		m_verticalSRID = null;
		m_modelDimensionDescription = null;
		m_spatialResolution = new ResolutionType("spatialResolution");
		m_spatialTolerance = null;
		m_modelCoordinateLocation = null;
		m_modelType = 0;
		m_polynomialModel = new RationalPolynomialType();
		m_gcpTableName = null;
		m_gcpGeoreferenceModel = null;
	}
	
	/**
	 * Rebuilds every field from a spatialReferenceInfo element. initialize runs first, so fields
	 * missing from the XML end up null or at their defaults rather than keeping earlier values. A
	 * null node leaves the object fully reset.
	 */
	protected void populateMetadata(Node node) {
		// initialize member variables to null
		initialize();

		if (node == null) {
			return;
		}

		Element elem = (Element)node;
		NodeList child = elem.getChildNodes();
		String nodeName;
		String value;

		for (int i=0; i<child.getLength(); i++) {
			if ((child.item(i) instanceof Element) == false) {
				continue;  // Ignor non-element node
			}
			elem = (Element)child.item(i);
			nodeName = elem.getNodeName();
			// Only the first child's text is read. An element with no child yields a null value.
			value = (elem.getFirstChild() == null) ? null : elem.getFirstChild().getNodeValue();

			// Each field is parsed in its own try block. A value that fails to parse leaves only
			// that field at its initialized value, and the rest of the element is still read.
			try {
				if (nodeName.equalsIgnoreCase("isReferenced")) {
					// An empty isReferenced element becomes false, and the Default flag records
					// this. Both serializers then write an empty element or false, so the record
					// round-trips.
					if (value == null) {
						m_isReferenced = new Boolean(false);
						m_isReferencedDefault = true;
					}
					else {
						// Boolean(String) is true only for a case-insensitive "true". Any other
						// text gives false.
						m_isReferenced = new Boolean(value);
					}
				}
				else if (nodeName.equalsIgnoreCase("isRectified")) {
					m_isRectified = new Boolean(value);
				}
				else if (nodeName.equalsIgnoreCase("isOrthoRectified")) {
					m_isOrthoRectified = new Boolean(value);
				}
				else if (nodeName.equalsIgnoreCase("description")) {
					m_description = value;
				}
				else if (nodeName.equalsIgnoreCase("SRID")) {
					// An empty SRID element becomes 0 and is flagged as defaulted. getJSONString
					// refuses only a null SRID, so 0 is written.
					if (value == null) {
						m_SRID = new Integer(0);
						m_SRIDDefault = true;
					}
					else {
						m_SRID = new Integer(value);
					}
				}
				else if (nodeName.equalsIgnoreCase("verticalSRID")) {
					m_verticalSRID = new Integer(value);
				}
				else if (nodeName.equalsIgnoreCase("modelDimensionDescription")) {
					m_modelDimensionDescription = value;
				}
				else if (nodeName.equalsIgnoreCase("spatialResolution")) {
					// populate spatial resolution
		        	m_spatialResolution.populateMetadata(elem);
				}
				else if (nodeName.equalsIgnoreCase("spatialTolerance")) {
					m_spatialTolerance = new Double(value);
				}
				else if (nodeName.equalsIgnoreCase("modelCoordinateLocation")) {
					m_modelCoordinateLocation = value;
				}
				else if (nodeName.equalsIgnoreCase("modelType")) {
					// modelType is a bit mask. Repeated modelType elements are ORed together, and
					// the serializers emit one element per set bit. Unrecognised values add
					// nothing.
					if (value.equalsIgnoreCase("RigorousModel")) {
						m_modelType |= MDGRX_SRM_RIGOROUS;
					}
					else if (value.equalsIgnoreCase("StoredFunction")) {
						m_modelType |= MDGRX_SRM_STOREDFUNC;
					}
					else if (value.equalsIgnoreCase("FunctionalFitting")) {
						m_modelType |= MDGRX_SRM_FUNCFITTING;
					}
				}
				else if (nodeName.equalsIgnoreCase("polynomialModel")) {
		        	// populate polynomialModel metadata
					m_polynomialModel.populateMetadata(elem);
				}
				else if (nodeName.equalsIgnoreCase("gcpTableName")) {
					m_gcpTableName = value;
				}
				else if (nodeName.equalsIgnoreCase("gcpGeoreferenceModel")) {
					// populate gcpGeoreferenceModel
					m_gcpGeoreferenceModel = new GCPGeoreferenceType();
					m_gcpGeoreferenceModel.populateMetadata(elem);
		        }
			}
			catch (Exception ex) {
				// ignore any error to parse from string to double/int/...
			}
		}
	}

	/**
	 * isReferenced is required. The polynomial model is always present after initialize, so its
	 * required offsets, scales and polynomials are checked too.
	 */
	protected boolean validate() throws GeoRasterException {
		if (m_isReferenced == null) {
			throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
		}

		// validate polynomial
		if (m_polynomialModel != null) {
			m_polynomialModel.validate();
		}
				
		return true;
	}

	protected String getJSONString(String indent) throws GeoRasterException {
		String categoryName = "spatialReferenceInfo";
		String jsonString = "";

		jsonString += indent + "\"" + categoryName + "\":\n";
		jsonString += indent + "      " + "{\n";
		// Children are indented 10 spaces deeper. The closing brace strips 4 of those spaces, so
		// it lines up with the opening brace, which sits 6 spaces in.
		indent += "          ";

		//
		// validate isReferenced
		if (m_isReferenced == null)
			throw new GeoRasterException("Invalid metadata::" + categoryName + "::" + "isReferenced");

		// A defaulted false is written as false, exactly like an explicit false, in JSON. Only the
		// XML writer differs, writing an empty element.
		if (m_isReferenced == false && m_isReferencedDefault==true)
			jsonString += indent + "\"isReferenced\":false";
		else
			jsonString += indent + "\"isReferenced\":" + m_isReferenced.booleanValue();

		// isRectified
		if (m_isRectified != null)
			jsonString += ",\n" + indent + "\"isRectified\":" + m_isRectified.booleanValue();

		// isOrthoRectified
		if (m_isOrthoRectified != null)
			jsonString += ",\n" + indent + "\"isOrthoRectified\":" + m_isOrthoRectified.booleanValue();

		// description
		if (m_description != null)
			jsonString += ",\n" + indent + "\"description\":\"" + JGeoRasterMeta.escapeJSON(m_description)+"\"";

		// validate SRID
		if (m_SRID == null)
			throw new GeoRasterException("Invalid metadata::" + categoryName + "::" + "SRID");
		else
			jsonString += ",\n" + indent + "\"SRID\":" + m_SRID.longValue();

		// verticalSRID
		if (m_verticalSRID != null)
			jsonString += ",\n" + indent + "\"verticalSRID\":" + m_verticalSRID.longValue();

		// modelDimensionDescription
		if (m_modelDimensionDescription != null)
			jsonString += ",\n" + indent + "\"modelDimensionDescription\":\"" + JGeoRasterMeta.escapeJSON(m_modelDimensionDescription)+"\"";

		// spatialResolution;
		if (m_spatialResolution != null && m_spatialResolution.getJSONString(indent,"spatialResolution").length()>0)
			jsonString += ",\n" + m_spatialResolution.getJSONString(indent,"spatialResolution");

		// spatialToleranc
		if (m_spatialTolerance != null)
			jsonString += ",\n" + indent + "\"spatialTolerance\":" + m_spatialTolerance.doubleValue();

		// modelCoordinateLocatio
		if (m_modelCoordinateLocation != null)
			jsonString += ",\n" + indent + "\"modelCoordinateLocation\":\"" + m_modelCoordinateLocation+"\"";

		// modelType
		if (m_modelType != 0) {
			// Each set bit becomes its own modelType entry. A mask of 3 therefore yields both
			// RigorousModel and StoredFunction.
			if ((m_modelType & MDGRX_SRM_RIGOROUS) != 0)
				jsonString += ",\n" + indent + "\"modelType\":\"RigorousModel\"";
			if ((m_modelType & MDGRX_SRM_STOREDFUNC) != 0)
				jsonString += ",\n" + indent + "\"modelType\":\"StoredFunction\"";
			if ((m_modelType & MDGRX_SRM_FUNCFITTING) != 0)
				jsonString += ",\n" + indent + "\"modelType\":\"FunctionalFitting\"";
		}
			
		// polynomialModel
		if (m_polynomialModel != null) {
			jsonString += ",\n" + m_polynomialModel.getJSONString(indent, "polynomialModel");
		}
		
		// gcpTableName
		if (m_gcpTableName != null)
			jsonString += ",\n" + indent + "\"gcpTableName\":\"" + m_gcpTableName+"\"";

		// gcpGeoreferencModel
		if (m_gcpGeoreferenceModel != null) {
			jsonString += ",\n" + m_gcpGeoreferenceModel.getJSONString(indent, "gcpGeoreferenceModel");
		}

		// Removing 4 of the 10 added spaces puts the brace under the opening brace.
		jsonString += "\n" + indent.substring(0,indent.length()-4) + "}";

		return jsonString;
	}

	protected String getXMLString(String indent) throws GeoRasterException {
		String markName = "spatialReferenceInfo";
		String xmlString = "";

		xmlString += indent + "<" + markName + ">\n";

		// validate isReferenced
		if (m_isReferenced == null)
			throw new GeoRasterException("Invalid metadata::" + markName + "::" + "isReferenced");
		
		// A defaulted false is written as an empty element, so it reads back as defaulted again.
		if (m_isReferenced == false && m_isReferencedDefault==true) {
			xmlString += indent + "  " + "<isReferenced" + ">" + "</isReferenced" + ">\n";
		}
		else {
			xmlString += indent + "  " + "<isReferenced" + ">" + m_isReferenced.booleanValue() + "</isReferenced" + ">\n";
		}

		// isRectified
		if (m_isRectified != null)
			xmlString += indent + "  " + "<isRectified" + ">" + m_isRectified.booleanValue() + "</isRectified" + ">\n";
		
		// isOrthoRectified
		if (m_isOrthoRectified != null)
			xmlString += indent + "  " + "<isOrthoRectified" + ">" + m_isOrthoRectified.booleanValue() + "</isOrthoRectified" + ">\n";
		
		// description
		if (m_description != null)
			xmlString += indent + "  " + "<description" + ">" + JGeoRasterMeta.escapeXML(m_description) + "</description" + ">\n";

		// SRID
		if (m_SRID != null)
			xmlString += indent + "  " + "<SRID" + ">" + m_SRID.longValue() + "</SRID" + ">\n";

		// verticalSRID
		if (m_verticalSRID != null)
			xmlString += indent + "  " + "<verticalSRID" + ">" + m_verticalSRID.longValue() + "</verticalSRID" + ">\n";
		
		// modelDimensionDescription
		if (m_modelDimensionDescription != null)
			xmlString += indent + "  " + "<modelDimensionDescription" + ">" + JGeoRasterMeta.escapeXML(m_modelDimensionDescription) + "</modelDimensionDescription" + ">\n";

		// spatialResolution
		if (m_spatialResolution != null) {
			xmlString += m_spatialResolution.getXMLString(indent + "  ");
		}

		// spatialTolerance
		if (m_spatialTolerance != null)
			xmlString += indent + "  " + "<spatialTolerance" + ">" + m_spatialTolerance.doubleValue() + "</spatialTolerance" + ">\n";

		// modelCoordinateLocation
		if (m_modelCoordinateLocation != null)
			xmlString += indent + "  " + "<modelCoordinateLocation" + ">" + m_modelCoordinateLocation + "</modelCoordinateLocation" + ">\n";

		if (m_modelType != 0) {
			// modelType
			if ((m_modelType & MDGRX_SRM_RIGOROUS) != 0)
				xmlString += indent + "  " + "<modelType" + ">" + "RigorousModel" + "</modelType" + ">\n";
			if ((m_modelType & MDGRX_SRM_STOREDFUNC) != 0)
				xmlString += indent + "  " + "<modelType" + ">" + "StoredFunction" + "</modelType" + ">\n";
			if ((m_modelType & MDGRX_SRM_FUNCFITTING) != 0)
				xmlString += indent + "  " + "<modelType" + ">" + "FunctionalFitting" + "</modelType" + ">\n";
		}
		
		// polynomialModel
		if (m_polynomialModel != null) {
			xmlString += m_polynomialModel.getXMLString(indent + "  ");
		}
		
		// write the GCP table name
		if (m_gcpTableName != null)
			xmlString += indent + "  " + "<gcpTableName" + ">" + m_gcpTableName + "</gcpTableName" + ">\n";

		// write the GCP georeference model as a root element
		if (m_gcpGeoreferenceModel != null) {
			xmlString += m_gcpGeoreferenceModel.getXMLString(indent + "  ");
		}

		xmlString += indent + "</" + markName + ">\n";

		return xmlString;
	}

	// Nested Classes
	class RationalPolynomialType {
		/**
		 * The p, q, r and s polynomials are always allocated, so the null checks in validate and
		 * the serializers cannot fire unless a field is reassigned.
		 */
		PolynomialType m_pPolynomial = new PolynomialType();
		PolynomialType m_qPolynomial = new PolynomialType();
		PolynomialType m_rPolynomial = new PolynomialType();
		PolynomialType m_sPolynomial = new PolynomialType();

		Double m_rowOff = null;
		Double m_columnOff = null;
		Double m_xOff = null;
		Double m_yOff = null;
		Double m_zOff = null;

		Double m_rowScale = null;
		Double m_columnScale = null;
		Double m_xScale = null;
		Double m_yScale = null;
		Double m_zScale = null;

		Double m_rowRMS = null;
		Double m_columnRMS = null;
		Double m_totalRMS = null;
	    Double m_xRMS = null;
	    Double m_yRMS = null;
	    Double m_zRMS = null;
		Double m_totalModelRMS = null;

		// nothing to initialized
		RationalPolynomialType() {};

		// verify all fields have been defined
		boolean validate() throws GeoRasterException {
	        if (m_rowOff == null)
	        	throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
	        if (m_columnOff == null)
	        	throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
	        if (m_xOff == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
	        if (m_yOff == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
	        if (m_zOff == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
	        
	        if (m_rowScale == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
	        if (m_columnScale == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
	        if (m_xScale == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
	        if (m_yScale == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
	        if (m_zScale == null)
	            throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");

	        // verify the pPolynomial
	        if (m_pPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
	        }
	        else {
	        	m_pPolynomial.validate("pPolynomial");
	        }

	        // verify the qPolynomial
            if (m_qPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
            }
            else {
            	m_qPolynomial.validate("qPolynomial");
            }
            
	        // verify the rPolynomial
	        if (m_rPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
	        }
	        else {
	        	m_rPolynomial.validate("rPolynomial");
	        }
	        
            // verify the sPolynomial
            if (m_sPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
            }
            else {
            	m_sPolynomial.validate("sPolynomial");
            }

            return true;
	    }

		/** Returns the JSON string of this object
		* @param indent - the indent of this string
		* @param name - the name of this Object
		* @return the JSON string of this object
		*/
		protected String getJSONString(String indent, String name) throws GeoRasterException {
			String jsonString = "";

			jsonString += indent + "\"" + name + "\":\n";
			jsonString += indent + "      " + "{\n";
			indent += "          ";

			// rowOff
			if (m_rowOff == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
			jsonString += indent + "\"rowOff\":" + m_rowOff.doubleValue();
			
			// columnOff
			if (m_columnOff == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
			jsonString += ",\n" + indent + "\"columnOff\":" + m_columnOff.doubleValue();
			
			// xOff
			if (m_xOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
			}
			jsonString += ",\n" + indent + "\"xOff\":" + m_xOff.doubleValue();
			
			// yOff
			if (m_yOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
			}
			jsonString += ",\n" + indent + "\"yOff\":" + m_yOff.doubleValue();
			
			// zOff
			if (m_zOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
			}
			jsonString += ",\n" + indent + "\"zOff\":" + m_zOff.doubleValue();
			
			// rowScale
			if (m_rowScale == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
			jsonString += ",\n" + indent + "\"rowScale\":" + m_rowScale.doubleValue();
			
			// columnScale
			if (m_columnScale == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
			jsonString += ",\n" + indent + "\"columnScale\":" + m_columnScale.doubleValue();
			
			// xScale
			if (m_xScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
			}
			jsonString += ",\n" + indent + "\"xScale\":" + m_xScale.doubleValue();
			
			// yScale
			if (m_yScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
			}
			jsonString += ",\n" + indent + "\"yScale\":" + m_yScale.doubleValue();
			
			// zScale
			if (m_zScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
			}
			jsonString += ",\n" + indent + "\"zScale\":" + m_zScale.doubleValue();
			
			// rowRMS
			if (m_rowRMS != null)
				jsonString += ",\n" + indent + "\"rowRMS\":" + m_rowRMS.doubleValue();
			// columnRMS
			if (m_columnRMS != null)
				jsonString += ",\n" + indent + "\"columnRMS\":" + m_columnRMS.doubleValue();
			// totalRMS
			if (m_totalRMS != null)
				jsonString += ",\n" + indent + "\"totalRMS\":" + m_totalRMS.doubleValue();
			// xRMS
			if (m_xRMS != null)
				jsonString += ",\n" + indent + "\"xRMS\":" + m_xRMS.doubleValue();
			// yRMS
			if (m_yRMS != null)
				jsonString += ",\n" + indent + "\"yRMS\":" + m_yRMS.doubleValue();
			// zRMS
			if (m_zRMS != null)
				jsonString += ",\n" + indent + "\"zRMS\":" + m_zRMS.doubleValue();
			// totalModelRMS
			if (m_totalModelRMS != null)
				jsonString += ",\n" + indent + "\"totalModelRMS\":" + m_totalModelRMS.doubleValue();

	        // pPolynomial
	        if (m_pPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
	        }
	        else {
	        	jsonString += ",\n" + m_pPolynomial.getJSONString(indent, "pPolynomial");
	        }

            // qPolynomial
            if (m_qPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
            }
            else {
            	jsonString += ",\n" + m_qPolynomial.getJSONString(indent, "qPolynomial");
            }
			
            // rPolynomial
	        if (m_rPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
	        }
	        else {
	        	jsonString += ",\n" + m_rPolynomial.getJSONString(indent, "rPolynomial");
	        }
	        
            // sPolynomial
            if (m_sPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
            }
            else {
            	jsonString += ",\n" + m_sPolynomial.getJSONString(indent, "sPolynomial");
            }
			
			jsonString += "\n" + indent.substring(0,indent.length()-4) + "}";

			return jsonString;
		}

		/** Returns the XML string of this object
		 * @param indent - the indent of this string
		 * @return the XML string of this object
		 */
		String getXMLString(String indent) throws GeoRasterException {
			String markName = "polynomialModel";
			String xmlString = "";

			// The offsets, scales and RMS values are written as attributes of the polynomialModel
			// element. The four polynomials follow as child elements.
			xmlString += indent + "<" + markName + " ";

			// rowOff
			if (m_rowOff == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
			xmlString += " rowOff=\"" + m_rowOff.doubleValue() + "\"";
			
			// columnOff
			if (m_columnOff == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
			xmlString += " columnOff=\"" + m_columnOff.doubleValue() + "\"";
			
			// xOff
			if (m_xOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
			}
			xmlString += " xOff=\"" + m_xOff.doubleValue() + "\"";
			
			// yOff
			if (m_yOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
			}
			xmlString += " yOff=\"" + m_yOff.doubleValue() + "\"";
			
			// zOff
			if (m_zOff == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
			}
			xmlString += " zOff=\"" + m_zOff.doubleValue() + "\"";
			
			// rowScale
			if (m_rowScale == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
			xmlString += " rowScale=\"" + m_rowScale.doubleValue() + "\"";
			
			// columnScale
			if (m_columnScale == null)
				throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
			xmlString += " columnScale=\"" + m_columnScale.doubleValue() + "\"";
			
			// xScale
			if (m_xScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
			}
			xmlString += " xScale=\"" + m_xScale.doubleValue() + "\"";
			
			// yScale
			if (m_yScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
			}
			xmlString += " yScale=\"" + m_yScale.doubleValue() + "\"";
			
			// zScale
			if (m_zScale == null) {
				throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
			}
			xmlString += " zScale=\"" + m_zScale.doubleValue() + "\"";
			
			// rowRMS
			if (m_rowRMS != null)
				xmlString += " rowRMS=\"" + m_rowRMS.doubleValue() + "\"";
			// columnRMS
			if (m_columnRMS != null)
				xmlString += " columnRMS=\"" + m_columnRMS.doubleValue() + "\"";
			// totalRMS
			if (m_totalRMS != null)
				xmlString += " totalRMS=\"" + m_totalRMS.doubleValue() + "\"";
			// xRMS
			if (m_xRMS != null)
				xmlString += " xRMS=\"" + m_xRMS.doubleValue() + "\"";
			// yRMS
			if (m_yRMS != null)
				xmlString += " yRMS=\"" + m_yRMS.doubleValue() + "\"";
			// zRMS
			if (m_zRMS != null)
				xmlString += " yRMS=\"" + m_zRMS.doubleValue() + "\"";
			// totalModelRMS
			if (m_totalModelRMS != null)
				xmlString += " totalModelRMS=\"" + m_totalModelRMS.doubleValue() + "\"";

			xmlString += ">\n";
			
	        // pPolynomial
	        if (m_pPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
	        }
	        else {
	        	xmlString += m_pPolynomial.getXMLString(indent + "  ", "pPolynomial");
	        }

            // qPolynomial
            if (m_qPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
            }
            else {
            	xmlString += m_qPolynomial.getXMLString(indent + "  ", "qPolynomial");
            }
			
            // rPolynomial
	        if (m_rPolynomial == null) {
		        throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
	        }
	        else {
	        	xmlString += m_rPolynomial.getXMLString(indent + "  ", "rPolynomial");
	        }
	        
            // sPolynomial
            if (m_sPolynomial == null) {
    	        throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
            }
            else {
            	xmlString += m_sPolynomial.getXMLString(indent + "  ", "sPolynomial");
            }
			
			xmlString += indent + "</" + markName + ">\n";

			return xmlString;
		}

		void populateMetadata(Node node) throws GeoRasterException {
			Element elem = (Element) node;

			NamedNodeMap attrMap = elem.getAttributes();
			Node attrNode;
			String nodeName;
			String value;
			for (int i = 0; i < attrMap.getLength(); i++) {
				attrNode = attrMap.item(i);

				nodeName = attrNode.getNodeName();
				// Attribute text is taken from the attribute's first child node.
				value = (attrNode.getFirstChild() == null) ? null
						: attrNode.getFirstChild().getNodeValue();

				try {
					// Attribute names match case-insensitively. Unknown attributes, and values
					// that fail to parse, are ignored.
					if (nodeName.equalsIgnoreCase("rowOff")) {
						m_rowOff = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("columnOff")) {
						m_columnOff = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("xOff")) {
						m_xOff = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("yOff")) {
						m_yOff = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("zOff")) {
						m_zOff = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("rowScale")) {
						m_rowScale = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("columnScale")) {
						m_columnScale = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("xScale")) {
						m_xScale = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("yScale")) {
						m_yScale = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("zScale")) {
						m_zScale = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("rowRMS")) {
						m_rowRMS = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("columnRMS")) {
						m_columnRMS = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("totalRMS")) {
						m_totalRMS = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("xRMS")) {
						m_xRMS = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("yRMS")) {
						m_yRMS = new Double(value);
					}
					else if (nodeName.equalsIgnoreCase("totalModelRMS")) {
						m_totalModelRMS = new Double(value);
					}
					
				} catch (Exception e) {
					// ignore any error to parse from string to double/int/...
				}
			}
			
			// Check the children of the root element (polynomialModel)
			NodeList childList = elem.getChildNodes();
			Element celement;
			String childName;

			for (int i = 0; i < childList.getLength(); i++) {
				if ((childList.item(i) instanceof Element) == false) {
					continue; // Ignor non-element node
				}
				
				celement = (Element)childList.item(i);
				childName = celement.getNodeName();

				// A failure in one polynomial child does not stop the remaining children from
				// being read.
				try {
					if (childName.equalsIgnoreCase("pPolynomial")) {
						// populate p polynomial
						m_pPolynomial.populateMetadata(celement);
					}
					else if (childName.equalsIgnoreCase("qPolynomial")) {
						// populate q polynomial
						m_qPolynomial.populateMetadata(celement);
					}
					else if (childName.equalsIgnoreCase("rPolynomial")) {
						// populate r polynomial
						m_rPolynomial.populateMetadata(celement);
					}
					else if (childName.equalsIgnoreCase("sPolynomial")) {
						// populate s polynomial
						m_sPolynomial.populateMetadata(celement);
					}
				}
				catch (Exception ex) {
					// ignor any exception for now
				}
			}
		}
	}

	/**
	 * One polynomial: pType, the variable count, the order, the coefficient count and the
	 * coefficient list. In every serialized and vector form the coefficients follow the four
	 * header values.
	 */
	class PolynomialType{
		Vector m_polynomialCoefficients = new Vector();

		Integer m_pType = new Integer(1);
		boolean m_pTypeDefault = true;
		
		Integer m_nVars = null;
		Integer m_order = null;
		Integer m_nCoefficients = null;
		
		/**
		 * The constructor clears the pType default flag. A freshly created polynomial therefore
		 * writes its pType of 1 in XML and JSON unless that flag is set again.
		 */
		PolynomialType(){
			m_pTypeDefault = false;
		}

		// all fields must be populated
		boolean validate(String name) throws GeoRasterException {
	        // pType is not required because it always has a value. The coefficient count is not
	        // compared with the list length.
	        if (m_nVars == null || m_order == null ||
	        		m_nCoefficients == null || m_polynomialCoefficients == null) {
	        	throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
	        }
	        return true;
		}

		/** Returns the JSON string of this object
		* @param indent - the indent of this string
		* @param name - the name of this Object
		* @return the JSON string of this object
		*/
		String getJSONString(String indent, String name) throws GeoRasterException {
			String jsonString = "";

			jsonString += indent + "\"" + name + "\":\n";
			jsonString += indent + "      " + "{\n";
			indent += "          ";

			// all fields are required
	        if (m_nVars == null || m_order == null ||
	        		m_nCoefficients == null || m_polynomialCoefficients == null) {
	        	throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
	        }

			boolean firstValue = true;
			// pType
			if (m_pType != null && m_pTypeDefault==false) {
				jsonString += indent + "\"pType\":" + m_pType.intValue();
				firstValue = false;
			}
			
			// nVars
			if (firstValue == false)
				jsonString += ",\n";
			jsonString += indent + "\"nVars\":" + m_nVars.intValue();

			// order
			jsonString += ",\n" + indent + "\"order\":" + m_order.intValue();

			// nCoefficients
			jsonString += ",\n" + indent + "\"nCoefficients\":" + m_nCoefficients.intValue();

			// populate polynomialCoefficients - the sample values are followed
			jsonString += ",\n" + indent + "\"polynomialCoefficients\":" + "[";
			for (int i=0; i<m_polynomialCoefficients.size(); i++) {
				if (i==0)
					jsonString += ((Double)m_polynomialCoefficients.elementAt(i)).doubleValue();
				else {
					jsonString += "," + ((Double)m_polynomialCoefficients.elementAt(i)).doubleValue();
				}
			}
			jsonString += "]";
			
			jsonString += "\n" + indent.substring(0,indent.length()-4) + "}";

			return jsonString;
		}

		/** Returns the XML string of this object
		 * @param indent - the indent of this string
		 * @param name - the name of this Object
		 * @return the XML string of this object
		 */
		String getXMLString(String indent, String name) throws GeoRasterException {
			String xmlString = "";

	        if (m_nVars == null || m_order == null ||
	        		m_nCoefficients == null || m_polynomialCoefficients == null) {
	        	throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
	        }

			xmlString += indent + "<" + name;
			if (m_pType != null && m_pTypeDefault==false) {
				xmlString += " pType=\"" + m_pType.intValue() + "\"";
			}
				xmlString += " nVars=\"" + m_nVars.intValue() + "\"";
				xmlString += " order=\"" + m_order.intValue() + "\"";
				xmlString += " nCoefficients=\"" + m_nCoefficients.intValue() + "\"";
				xmlString += ">\n";
				// Coefficients are space-separated inside one element, which is the format
				// populateMetadata tokenises.
				xmlString += "<" + "polynomialCoefficients" + ">";
				for (int i=0; i<m_polynomialCoefficients.size(); i++) {
					if (i==0)
						xmlString += ((Double)m_polynomialCoefficients.elementAt(i)).doubleValue();
					else
						xmlString += " " + ((Double)m_polynomialCoefficients.elementAt(i)).doubleValue();
				}
				xmlString += "</" + "polynomialCoefficients" + ">\n";
			xmlString += indent + "</" + name + ">\n";

			return xmlString;
		}

		@SuppressWarnings("unchecked")
		void populateMetadata(Node node) throws GeoRasterException {
			Element elem = (Element)node;
			
			// initialize the array
			m_polynomialCoefficients.removeAllElements();

			NamedNodeMap attrMap = elem.getAttributes();
			Node attrNode;
			String nodeName;
			String value;
			for (int i = 0; i < attrMap.getLength(); i++) {
				attrNode = attrMap.item(i);

				nodeName = attrNode.getNodeName();
				value = attrNode.getNodeValue();

				try {
				    // populate pType
				    if (nodeName.equals("pType")) {
				        m_pType = new Integer(value);
				        m_pTypeDefault = false;
				    }
				    // populate nVars
				    else if (nodeName.equals("nVars")) {
				        m_nVars = new Integer(value);
				    }
				    // populate order
				    else if (nodeName.equals("order")) {
				        m_order = new Integer(value);
				    }
				    // populate nCoefficients
				    else if (nodeName.equals("nCoefficients")) {
				        m_nCoefficients = new Integer(value);
				    }
				} 
				catch (Exception ex) {
				    // ignore any error to parse from string to double/int/...
				}
			}

			NodeList nList = elem.getChildNodes();
			Element element;
			String name;
			for (int i = 0; i < nList.getLength(); i++) {
				if ((nList.item(i) instanceof Element) == false) {
					continue; // Ignor non-element node
				}
				element = (Element)nList.item(i);
				name = element.getNodeName();
				value = (element.getFirstChild() == null) ? null: element.getFirstChild().getNodeValue();

				try {
		        	// populate polynomialCoefficients - the sample values are followed
					if (name.equalsIgnoreCase("polynomialCoefficients") && value != null) {
				        // StringTokenizer splits on whitespace. A token that fails to parse stops
				        // the loop, keeping only the coefficients read before it.
				        StringTokenizer tokens = new StringTokenizer(value);
				        while (tokens.hasMoreTokens()) {
				        	m_polynomialCoefficients.addElement(new Double(Double.parseDouble(tokens.nextToken())));
				        }
		            }
				}
				catch (Exception ex) {
					// ignor any exception for now
				}
			}
		}
	}
	
	/**
	 * One ground control point as stored in metadata. row, column, x and y default to 0.0. The
	 * other fields stay null when absent and are omitted on output.
	 */
	class GCPType {
		String m_ID = null;
		String m_description = null;
		Integer m_type = null;
		Integer m_cellDimension = null;
		double m_row = 0.0;
		double m_column = 0.0;
		Integer m_vertical = null;
		Integer m_modelDimension = null;
		double m_x = 0.0;
		double m_y = 0.0;
		Double m_z = null;
	    Double m_xRMS = null;
	    Double m_yRMS = null;
	    Double m_zRMS = null;
	    Integer m_status = null;

		// Verify all the required elements exists
		boolean validate(String name) throws GeoRasterException {
	        // type, cellDimension and modelDimension are the required fields.
	        if (m_type == null || m_cellDimension == null || m_modelDimension == null) {
	        	throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
	        }
	        return true;
		}

		/** Returns the JSON string of this object
		* @param indent - the indent of this string
		* @param name - the name of this Object
		* @return the JSON string of this object
		*/
		String getJSONString(String indent, String name) throws GeoRasterException {
			String jsonString = "";

			jsonString += indent + "{\n";
			indent += "    ";

			boolean firstValue = true;
			// ID
			if (m_ID != null) {
				jsonString += indent + "\"ID\":\"" + JGeoRasterMeta.escapeJSON(m_ID) + "\"";
				firstValue = false;
			}

			// description
			if (m_description != null) {
				if (firstValue == false) {
					jsonString += ",\n";
				}
				jsonString += indent + "\"description\":\"" + JGeoRasterMeta.escapeJSON(m_description) + "\"";
				firstValue = false;
			}

			// type
			if (m_type != null) {
				if (firstValue == false) {
					jsonString += ",\n";
				}
				
				// A type outside the two known constants writes nothing, and no comma separator is
				// left behind.
				switch (m_type.intValue()) {
				    case GCPPOINT_TYPE_CONTROLPOINT:
				    	jsonString += indent + "\"gcpPointType\":\"ControlPoint\"";
				    	break;
				    case GCPPOINT_TYPE_CHECKPOINT:
				    	jsonString += indent + "\"gcpPointType\":\"CheckPoint\"";
				    	break;
				}
			}

			// cellDimension
			if (m_cellDimension != null)
				jsonString += ",\n" + indent + "\"cellDimension\":" + m_cellDimension.intValue();
			// row
			jsonString += ",\n" + indent + "\"row\":" + m_row;
			// column
			jsonString += ",\n" + indent + "\"column\":" + m_column;

			// vertical
			if (m_vertical != null)
				jsonString += ",\n" + indent + "\"vertical\":" + m_vertical.intValue();
			
			// modelDimension
			if (m_modelDimension != null)
				jsonString += ",\n" + indent + "\"modelDimension\":" + m_modelDimension.intValue();
			
			// x
			jsonString += ",\n" + indent + "\"x\":" + m_x;
			// y
			jsonString += ",\n" + indent + "\"y\":" + m_y;
			// z
			if (m_z != null)
				jsonString += ",\n" + indent + "\"z\":" + m_z;

			// xRMS
			if (m_xRMS != null)
				jsonString += ",\n" + indent + "\"xRMS\":" + m_xRMS.doubleValue();
			// yRMS
			if (m_yRMS != null)
				jsonString += ",\n" + indent + "\"yRMS\":" + m_yRMS.doubleValue();
			// zRMS
			if (m_zRMS != null)
				jsonString += ",\n" + indent + "\"zRMS\":" + m_zRMS.doubleValue();

			// status
			if (m_status != null) {
				// Status values outside the five constants are silently omitted.
				switch (m_status.intValue()) {
				    case GCPPOINT_STATUS_MEASURED:
				    	jsonString += ",\n" + indent + "\"status\":\"Measured\"";
				    	break;
				    case GCPPOINT_STATUS_REMOVED:
				    	jsonString += ",\n" + indent + "\"status\":\"Removed\"";
				    	break;
				    case GCPPOINT_STATUS_ESTIMATED:
				    	jsonString += ",\n" + indent + "\"status\":\"Estimated\"";
				    	break;
				    case GCPPOINT_STATUS_VALIDATED:
				    	jsonString += ",\n" + indent + "\"status\":\"Validated\"";
				    	break;
				    case GCPPOINT_STATUS_INVALID:
				    	jsonString += ",\n" + indent + "\"status\":\"Invalid\"";
				    	break;
				}
			}

			jsonString += "\n" + indent.substring(0,indent.length()-4) + "}";

			return jsonString;
		}

		/** Returns the XML string of this object
		 * @param indent - the indent of this string
		 * @param name - the name of this Object
		 * @return the XML string of this object
		 */
		String getXMLString(String indent, String name) throws GeoRasterException {
			String xmlString = "";

			xmlString += indent + "<" + name;

			// ID
			if (m_ID != null) {
				xmlString += " ID=\"" + JGeoRasterMeta.escapeXML(m_ID) + "\"";
			}

			// description
			if (m_description != null) {
				xmlString += " description=\"" + JGeoRasterMeta.escapeXML(m_description) + "\"";
			}

			// type
			if (m_type != null) {
				switch (m_type.intValue()) {
				    case GCPPOINT_TYPE_CONTROLPOINT:
				    	xmlString += " type=\"ControlPoint\"";
				    	break;
				    case GCPPOINT_TYPE_CHECKPOINT:
				    	xmlString += " type=\"CheckPoint\"";
				    	break;
				}
			}

			// cellDimension
			if (m_cellDimension != null)
				xmlString += " cellDimension=\"" + m_cellDimension.intValue() + "\"";
			// row
			xmlString += " row=\"" + m_row + "\"";
			// column
			xmlString += " column=\"" + m_column + "\"";

			// vertical
			if (m_vertical != null)
				xmlString += " vertical=\"" + m_vertical.intValue() + "\"";
			
			// modelDimension
			if (m_modelDimension != null)
				xmlString += " modelDimension=\"" + m_modelDimension.intValue() + "\"";
			
			// x
			xmlString += " x=\"" + m_x + "\"";
			// y
			xmlString += " y=\"" + m_y + "\"";
			// z
			if (m_z != null)
				xmlString += " z=\"" + m_z.doubleValue() + "\"";

			// xRMS
			if (m_xRMS != null)
				xmlString += " xRMS=\"" + m_xRMS.doubleValue() + "\"";
			// yRMS
			if (m_yRMS != null)
				xmlString += " yRMS=\"" + m_yRMS.doubleValue() + "\"";
			// zRMS
			if (m_zRMS != null)
				xmlString += " zRMS=\"" + m_zRMS.doubleValue() + "\"";

			// status
			if (m_status != null) {
				switch (m_status.intValue()) {
				    case GCPPOINT_STATUS_MEASURED:
				    	xmlString += " status=\"Measured\"";
				    	break;
				    case GCPPOINT_STATUS_REMOVED:
				    	xmlString += " status=\"Removed\"";
				    	break;
				    case GCPPOINT_STATUS_ESTIMATED:
				    	xmlString += " status=\"Estimated\"";
				    	break;
				    case GCPPOINT_STATUS_VALIDATED:
				    	xmlString += " status=\"Validated\"";
				    	break;
				    case GCPPOINT_STATUS_INVALID:
				    	xmlString += " status=\"Invalid\"";
				    	break;
				}
			}

			xmlString += ">\n";
			xmlString += indent + "</" + name + ">\n";

			return xmlString;
		}

		void populateMetadata(Node node) throws GeoRasterException {
			Element elem = (Element)node;

			NamedNodeMap attrMap = elem.getAttributes();
			Node attrNode;
			String nodeName;
			String value;

			for (int i = 0; i < attrMap.getLength(); i++) {
				attrNode = attrMap.item(i);

				nodeName = attrNode.getNodeName();
				value = attrNode.getNodeValue();

				try {
					// populate ID
					if (nodeName.equalsIgnoreCase("ID")) {
						m_ID = value;
					}
					// populate description
					else if (nodeName.equalsIgnoreCase("description")) {
						m_description = value;
					}
					// populate type
					else if (nodeName.equalsIgnoreCase("type")) {
						// Any type other than CheckPoint, case-insensitively, becomes a control
						// point.
						if (value.equalsIgnoreCase("CheckPoint")) {
							m_type = new Integer(GCPPOINT_TYPE_CHECKPOINT);
						}
						else {
							m_type = new Integer(GCPPOINT_TYPE_CONTROLPOINT);
						}
					}
					// populate cellDimension
					else if (nodeName.equalsIgnoreCase("cellDimension")) {
						m_cellDimension = Integer.parseInt(value);
					}
					// populate row
					else if (nodeName.equalsIgnoreCase("row")) {
						m_row = Double.parseDouble(value);
					}
					// populate column
					else if (nodeName.equalsIgnoreCase("column")) {
						m_column = Double.parseDouble(value);
					}
					// populate vertical
					else if (nodeName.equalsIgnoreCase("vertical")) {
						m_vertical = Integer.parseInt(value);
					}
					// populate modelDimension
					else if (nodeName.equalsIgnoreCase("modelDimension")) {
						m_modelDimension = Integer.parseInt(value);
					}
					// populate x
					else if (nodeName.equalsIgnoreCase("x")) {
						m_x = Double.parseDouble(value);
					}
					// populate y
					else if (nodeName.equalsIgnoreCase("y")) {
						m_y = Double.parseDouble(value);
					}
					// populate z
					else if (nodeName.equalsIgnoreCase("z")) {
						m_z = Double.parseDouble(value);
					}
					// populate xRms
					else if (nodeName.equalsIgnoreCase("xRms")) {
						m_xRMS = Double.parseDouble(value);
					}
					// populate yRms
					else if (nodeName.equalsIgnoreCase("yRms")) {
						m_yRMS = Double.parseDouble(value);
					}
					// populate zRms
					else if (nodeName.equalsIgnoreCase("zRms")) {
						m_zRMS = Double.parseDouble(value);
					}
					// populate status
					else if (nodeName.equalsIgnoreCase("status")) {
						// An unrecognised status string leaves m_status unchanged.
						if (value.equalsIgnoreCase("Estimated"))
							m_status = new Integer(GCPPOINT_STATUS_ESTIMATED);
						else if (value.equalsIgnoreCase("Invalid"))
							m_status = new Integer(GCPPOINT_STATUS_INVALID);
						else if (value.equalsIgnoreCase("Measured"))
							m_status = new Integer(GCPPOINT_STATUS_MEASURED);
						else if (value.equalsIgnoreCase("Removed"))
							m_status = new Integer(GCPPOINT_STATUS_REMOVED);
						else if (value.equalsIgnoreCase("Validated"))
							m_status = new Integer(GCPPOINT_STATUS_VALIDATED);
					}
				} catch (Exception ex) {
					// ignore any error to parse from string to double/int/...
				}
			}
		}
	}

	/**
	 * Holds the fitting method and the list of GCPs. The list is allocated up front and may
	 * contain null entries when set from a list with nulls.
	 */
	class GCPGeoreferenceType {
		Integer m_FFMethod = null;
		Vector m_gcp = new Vector();

		// Verify all the required elements exists
		boolean validate(String name) throws GeoRasterException {
			// Verify all the gcp points
			for (int i=0; i<m_gcp.size(); i++)
				((GCPType)m_gcp.elementAt(i)).validate(name);
				
			return true;
		}
		
		/** Returns the JSON string of this object
		* @param indent - the indent of this string
		* @param name - the name of this Object
		* @return the JSON string of this object
		*/
		protected String getJSONString(String indent, String name) throws GeoRasterException {
			String jsonString = "";

			jsonString += indent + "\"" + name + "\":\n";
			jsonString += indent + "      " + "{\n";
			indent += "          ";

			// FFMethod
			if (m_FFMethod != null) {
				// The FFMethod codes reuse the GEOREFERENCE_TYPE constants. Unknown codes write no
				// key but still add the comma that follows.
				switch (m_FFMethod.intValue()) {
				    case GEOREFERENCE_TYPE_AFFINE:
						jsonString += indent + "\"FFMethod\":\"Affine\"";
				    	break;
				    case GEOREFERENCE_TYPE_DLT:
						jsonString += indent + "\"FFMethod\":\"DLT\"";
				    	break;
				    case GEOREFERENCE_TYPE_RPC:
						jsonString += indent + "\"FFMethod\":\"RPC\"";
				    	break;
				    case GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL:
						jsonString += indent + "\"FFMethod\":\"QuadraticPolynomial\"";
				    	break;
				    case GEOREFERENCE_TYPE_CUBICPOLYNOMIAL:
						jsonString += indent + "\"FFMethod\":\"CubicPolynomial\"";
				    	break;
				    case GEOREFERENCE_TYPE_QUADRATICRATIONAL:
						jsonString += indent + "\"FFMethod\":\"QuadraticRational\"";
				    	break;
				}

				jsonString += ",\n";
			}

			// write gcp points
			jsonString += indent + "\"" + "gcp" + "\":\n";
			jsonString += indent + "      " + "[\n";

			for (int i=0; i<m_gcp.size(); i++) {
				if (i==0)
					jsonString += ((GCPType)m_gcp.elementAt(i)).getJSONString(indent + "        ", "gcp");
				else {
					jsonString += ",\n" + ((GCPType)m_gcp.elementAt(i)).getJSONString(indent + "        ", "gcp");
				}
			}
			
			jsonString += indent  + "      ]";

			jsonString += "\n" + indent.substring(0,indent.length()-4) + "}";

			return jsonString;
		}
		
		/** Returns the XML string of this object
		 * @param indent - the indent of this string
		 * @return the XML string of this object
		 */
		String getXMLString(String indent) throws GeoRasterException {
			String markName = "gcpGeoreferenceModel";
			String xmlString = "";

			// write the root element - gcpGeoreferenceModel
			xmlString += indent + "<" + markName;
			
			if (m_FFMethod != null) {
				switch (m_FFMethod.intValue()) {
				    case GEOREFERENCE_TYPE_AFFINE:
						xmlString += " FFMethod=\"Affine\"";
				    	break;
				    case GEOREFERENCE_TYPE_DLT:
						xmlString += " FFMethod=\"DLT\"";
				    	break;
				    case GEOREFERENCE_TYPE_RPC:
						xmlString += " FFMethod=\"RPC\"";
				    	break;
				    case GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL:
						xmlString += " FFMethod=\"QuadraticPolynomial\"";
				    	break;
				    case GEOREFERENCE_TYPE_CUBICPOLYNOMIAL:
						xmlString += " FFMethod=\"CubicPolynomial\"";
				    	break;
				    case GEOREFERENCE_TYPE_QUADRATICRATIONAL:
						xmlString += " FFMethod=\"QuadraticRational\"";
				    	break;
				}
			}
			
			xmlString += ">\n";

			// write the child element - gcp
			for (int i=0; i<m_gcp.size(); i++) {
				xmlString += ((GCPType)m_gcp.elementAt(i)).getXMLString(indent + "  ", "gcp");
			}

			// write the closing tag for the root element
			xmlString += indent + "</" + markName + ">\n";

			return xmlString;
		}

		@SuppressWarnings("unchecked")
		void populateMetadata(Node node) throws GeoRasterException {
			Element elem = (Element)node;
			
			// initialize the array
			m_gcp.removeAllElements();

			NamedNodeMap attrMap = elem.getAttributes();
			Node attrNode;
			String nodeName;
			String value;
			for (int i = 0; i < attrMap.getLength(); i++) {
				attrNode = attrMap.item(i);

				nodeName = attrNode.getNodeName();
				value = attrNode.getNodeValue();

				try {
					if (nodeName.equalsIgnoreCase("FFMethod")) {
						// An unrecognised FFMethod string leaves the field unchanged.
						if (value.equalsIgnoreCase("Affine"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_AFFINE);
						else if (value.equalsIgnoreCase("DLT"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_DLT);
						else if (value.equalsIgnoreCase("CubicPolynomial"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_CUBICPOLYNOMIAL);
						else if (value.equalsIgnoreCase("QuadraticPolynomial"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL);
						else if (value.equalsIgnoreCase("QuadraticRational"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_QUADRATICRATIONAL);
						else if (value.equalsIgnoreCase("RPC"))
							m_FFMethod = new Integer(GEOREFERENCE_TYPE_RPC);
					}
				} catch (Exception ex) {
					// ignor any error to parse from string to double/int/...
				}
			}

			// Check the children of the root element (gcpGeoreferenceModel)
			NodeList childList = elem.getChildNodes();
			Element celement;
			String childName;

			for (int i = 0; i < childList.getLength(); i++) {
				if ((childList.item(i) instanceof Element) == false) {
					continue; // Ignor non-element node
				}
				
				celement = (Element)childList.item(i);
				childName = celement.getNodeName();

				try {
					if (childName.equalsIgnoreCase("gcp")) {
						// populate GCP
						GCPType gcp = new GCPType();
						// The GCP is added before it is populated. A parse failure therefore still
						// leaves a partly filled entry in the list.
						m_gcp.add(gcp);
						gcp.populateMetadata(celement);
					}
				}
				catch (Exception ex) {
					// ignor any exception for now
				}
			}
		}
	}
}

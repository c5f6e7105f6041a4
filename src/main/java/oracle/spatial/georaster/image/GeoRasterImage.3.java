package oracle.spatial.georaster.image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Vector;
import javax.media.jai.TiledImage;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;

/**
 * This class renders an input GeoRaster as an image.
 * The image could be returned in different ways, at any resolution level
 * and for the specified dimensions.
 */
public class GeoRasterImage {

    /**
     * Set once isVM routes every public request through getRasterImageVM.
     */
    private JGeoRaster m_georaster = null;
    private boolean isVM = false;
    /**
     * Zero means no IP operation. Any other value makes the first getRasterImage overload force
     * "BIP" and use buildDataBufferIP.
     */
    private int m_IP_operation = 0;
    /**
     * Holds only NodataMapping elements. The loops cast each element without checking.
     */
    private Vector m_nodataMapping = new Vector();
    /**
     * Subclasses may set this. getOutArea returns it as is, so it can be null.
     */
    protected JGeometry m_outArea = null;
    /**
     * Overwritten at the start of every non-VM getRasterImage call with whether any mapping is
     * transparent.
     */
    private boolean setTransparent = false;
    
    /**
     * Non-static inner class, so instances need an enclosing GeoRasterImage. m_isRange tells
     * whether m_nodata_end is meaningful.
     */
    public class NodataMapping {
        public double m_nodata_start;
        public double m_nodata_end;
        /**
         * Boxed so that null can stand for having no replacement value.
         */
        public Double m_new_value;
        public boolean m_isTransparent;
        public boolean m_isRange;
        
        public NodataMapping (double nodata_start, double nodata_end, Double new_value, boolean isTransparent) {
            m_nodata_start = nodata_start;
            m_nodata_end = nodata_end;
            m_new_value = new_value;
            m_isTransparent = isTransparent;
            m_isRange = true;
        }
        
        public NodataMapping (double nodata_start, Double new_value, boolean isTransparent) {
            m_nodata_start = nodata_start;
            m_new_value = new_value;
            m_isTransparent = isTransparent;
            // m_nodata_end stays at its default 0.0 for a single value. Read it only when
            // m_isRange is true.
            m_isRange = false;
        }  
    }

    //// Public methods ////
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector of double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String compression, int quality, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// When isVM is set, every request is handed to getRasterImageVM with the caller's raw
    	// bounds. No clamping, transparency or interleaving step below applies to it.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, null, compression, quality, null, longParams, doubleParams);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        // Each pyramid level halves both dimensions, so the factor is 2^level. For example, level
        // 2 on a width of 1000 gives 1000/4 = 250 columns, and the end column is clamped to 249.
        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        // Negative starts are clamped to 0. Ends are only clamped from above, so a start past the
        // clamped end still reaches the size calculation below.
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	// Stops at the first mapping flagged transparent. The field is reset first, so a flag from
    	// an earlier call never carries over.
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	// Any transparent mapping or a non-zero IP operation forces "BIP" over the stored
    	// interleaving. The same Int is passed to the JPEG decompressor below, so the decoded
    	// layout matches what was requested.
    	if (setTransparent || m_IP_operation != 0)
    		Int = "BIP";

    	// Note: We cannot use getRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expend the number of bands to 8

    	if ((hasColormap() || hasGrayscale()) && m_IP_operation == 0 || cellDepthBits >= 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				getBandsString(), numberOfBands, cellDepth, compression, Int, quality, longParams, doubleParams);

    		// Compression names are matched case-sensitively. "NONE" or any other value leaves the
    		// subset as returned. A null compression throws NullPointerException here.
    		if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    		else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    		else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);
    	} 
    	else {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				getBandsString(), numberOfBands, "8BIT_U", compression, Int, quality, longParams, doubleParams);

    		if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    		else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    		else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);
    	}
    	
    	// An empty result gives null rather than an exception. Only a failed buffer or sample
    	// model build throws.
    	if (subset == null)
    		return null;

    	// Bounds are inclusive on both sides. Columns 0 to 249 give 250.
    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer;

        // A non-zero IP operation selects buildDataBufferIP. Both builders get false as the last
        // argument, while the band-list overloads pass true.
        if (m_IP_operation != 0)
        	dataBuffer = this.buildDataBufferIP(subset, dimCol, dimRow, false);
        else
        	dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, false);

        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = getSampleModel(dimCol, dimRow);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        ColorModel cmodel = getColorModel();
        // The origin is (0,0), so pixel coordinates in the returned image are relative to the
        // clamped start cell, not to raster cell coordinates.
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));
        return new BufferedImage(cmodel, raster, false , null);
    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, long[] longParams)
            throws GeoRasterException, IOException 	{

    	// The VM path gets the band list but no compression, quality 0 and no double parameters.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, null, 0, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
        String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
        // Quality is fixed at 75 and every request below asks for "NONE", so this overload never
        // decompresses.
        int quality = 75;
    	byte[] subset;

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	// Only a transparent mapping forces "BIP" here. These overloads have no IP operation
    	// check.
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, null);
    	} else {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, "NONE", Int, quality, longParams, null);
    	}

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        // The subset is sized by the requested band list, and true is passed to both
        // buildDataBuffer and getSampleModel. Those two calls must agree on layout, or
        // createWritableRaster below rejects the pair.
        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        // Images with more than 3 bands, or multi-band data promoted to 8 bits, are returned as a
        // JAI TiledImage with no colour model. Only the remaining cases ask getColorModel for a
        // model.
        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	// The tile size is taken from the sample model, which is dimCol by dimRow, so the
        	// image is one tile at grid offset (0,0). setData copies the raster into it.
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {

        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	// Packed sub-byte pixels go into a TYPE_BYTE_BINARY image. The colour model must then
        	// be an IndexColorModel, or the cast throws ClassCastException.
        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		// The int casts assume each side fits in an int. BufferedImage rejects widths or
        		// heights that are zero or negative.
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// Same flow as the overload above, with doubleParams added to the subset request.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, null, 0, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

    	int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
        String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
        int quality = 75;
    	byte[] subset;

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, doubleParams);
    	} else {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, "NONE", Int, quality, longParams, doubleParams);
    	}

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, String compression, int quality, long[] longParams)
            throws GeoRasterException, IOException 	{

    	// Unlike the band-list overloads without compression, this one honours the caller's
    	// compression and quality.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, compression, quality, null, longParams, null);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

        int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		// The promoted 8-bit path requests "NONE", while the other branch passes the caller's
    		// compression.
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, null);
    	} else
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, compression, Int, quality, longParams, null);

    	// Decompression is chosen from the compression argument alone. It runs after either branch
    	// and is given the total band count, not the requested one.
    	if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    	else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    	else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));

        	BufferedImage image;

        	if (sampleModel instanceof MultiPixelPackedSampleModel) {
        		image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
        		image.setData(raster);
        	}
        	else {
        		image = new BufferedImage(cmodel, raster, false , null);
        	}

        	return image;
        }

    }
    
    /**
     * Gets the raster as image from the input infromation.
     * @param level Resolution level to return
     * @param startRow Top row coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param startCol Left column coordinate (upper left) of the raster layer, referring to the requested resolution level
     * @param endRow Bottom row coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param endCol Right column coordinate (lower right) of the raster layer, referring to the requested resolution level
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getRasterImage(int level, long startRow, long startCol, long endRow, long endCol,
            String bands, String compression, int quality, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException 	{

    	// Same flow as the overload above, with doubleParams passed to the VM path and to the
    	// subset request.
    	if (isVM)
    		return getRasterImageVM(level, startRow, startCol, endRow, endCol, bands, compression, quality, null, longParams, doubleParams);

    	long localStartCol = startCol;
        long localStartRow = startRow;
        long localEndCol = endCol;
        long localEndRow = endRow;

        int pyramidFactor = (int)Math.pow(2.0, level);
        if (localEndCol > ((int)(this.getDimension().getWidth()/pyramidFactor)-1))
        	localEndCol = (int)(this.getDimension().getWidth()/pyramidFactor)-1;
        if (localEndRow > ((int)(this.getDimension().getHeight()/pyramidFactor)-1))
        	localEndRow = (int)(this.getDimension().getHeight()/pyramidFactor)-1;
        if (localStartCol < 0) localStartCol = 0;
        if (localStartRow < 0) localStartRow = 0;

        int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cellDepth = m_georaster.getMetadataObject().getRasterInfo().getCellDepth();
    	byte[] subset;
    	String Int = m_georaster.getMetadataObject().getRasterInfo().getInterleaving();

    	int numberOfBands = getTotalBandNumber();

    	// Set interleaving parameter
    	setTransparent = false;
    	for (int i=0; i < m_nodataMapping.size() && !setTransparent; i++) {
    		setTransparent = ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
    	}
    	if (setTransparent)
    		Int = "BIP";

    	// Note: We cannot use getSpecificRasterSubset in this case
    	//       Because for cell depth equals to 4BIT_U we need to expand the number of bands to 8
    	if (getBandsNumber(bands) > 1 && cellDepthBits < 8) {
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, "8BIT_U", "NONE", Int, quality, longParams, doubleParams);
    	} else
    		subset = m_georaster.getRasterObject().getRasterSubset(
    				level, localStartRow, localStartCol, localEndRow, localEndCol,
    				bands, numberOfBands, cellDepth, compression, Int, quality, longParams, doubleParams);

    	if (compression.equals("DEFLATE")) subset = decompressDataDeflate(subset);
    	else if (compression.equals("JPEG-B")) subset = decompressDataJPEG("JPEG-B", subset, getTotalBandNumber(), Int, quality);
    	else if (compression.equals("JPEG-F")) subset = decompressDataJPEG("JPEG-F", subset, getTotalBandNumber(), Int, quality);

    	if (subset == null)
    		return null;

    	long dimCol = localEndCol - localStartCol+1;
        long dimRow = localEndRow - localStartRow+1;

        DataBuffer dataBuffer = this.buildDataBuffer(subset, dimCol, dimRow, true);
        if (dataBuffer == null){
            throw new GeoRasterException("-13463;error constructing data buffer");
        }

        SampleModel sampleModel = this.getSampleModel(dimCol, dimRow, getBandsNumber(bands), true);
        if (sampleModel == null){
            throw new GeoRasterException("-13463;error reconstructing sample model");
        }

        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));

        if (getBandsNumber(bands) > 3 || (getBandsNumber(bands) > 1 && cellDepthBits < 8)) {
        	TiledImage image = new TiledImage(0, 0, (int)dimCol, (int)dimRow, 0, 0, sampleModel, (ColorModel)null);
        	image.setData(raster);
        	return image;
        }
        else {
        	ColorModel cmodel = this.getColorModel(this.getBandsNumber(bands));
            BufferedImage image;

            if (sampleModel instanceof MultiPixelPackedSampleModel) {
            	image = new BufferedImage((int)dimCol, (int)dimRow, BufferedImage.TYPE_BYTE_BINARY, (IndexColorModel)cmodel);
            	image.setData(raster);
            }
            else {
            	image = new BufferedImage(cmodel, raster, false , null);
            }

            return image;
        }
    }
    
    /**
     * Gets an area of the georaster in a specific pyramid level in the GeoRaster coordinate system.
     * @return Area of the input geometry
     */
   public JGeometry getOutArea() {
    	// Returns the field itself, not a copy.
    	return m_outArea;
    }
    
    /**
     * Gets the reprojected raster as image from the input infromation.
     * @param level Resolution level to return
     * @param inputArea Area of the output window
     * @param bands List of bands to return, separated by commas
     * @param ipOperation Type of operation to be performed in the algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getReprojectedRasterImage(int level, JGeometry inputArea, String bands, int ipOperation,
            long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException	{
    	
    	// Null or non-2D areas give null rather than an exception.
    	if (inputArea == null || inputArea.getDimensions() != 2) return null;

    	// The MBR is taken in cell space at the given level and read as min column, min row, max
    	// column, max row. The long casts truncate toward zero, so 12.7 becomes 12 and -0.5
    	// becomes 0.
    	double m_mbr[] = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(inputArea, level).getMBR();
    	long startCol = (long)(m_mbr[0]);
    	long startRow = (long)(m_mbr[1]);
    	long endCol = (long)(m_mbr[2]);
    	long endRow = (long)(m_mbr[3]);
    	
    	// The VM path gets the cell bounds before the upper-left offsets are removed, with the IP
    	// operation passed as a decimal string.
    	if (isVM)
    		return getRasterImageVM(level, startCol, startRow, endCol, endRow, null, null, 0, Integer.toString(ipOperation), longParams, doubleParams);

    	// A null upper-left coordinate means no shift. Otherwise cell coordinates become relative
    	// to it. For example, an upper-left column of 100 turns cell column 150 into 50. Rows and
    	// columns are checked independently.
    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
        	startCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        	endCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    	}
    	
    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
        	startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        	endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    	}
        
		// Bounds are passed column first and row first, then handed to the cell-bound overload
		// with the IP operation.
		return getReprojectedRasterImage(level, startCol, startRow, endCol, endRow, bands, ipOperation, longParams, doubleParams);

    }
    
    /**
     * Gets the reprojected raster as image from the input infromation.
     * @param level Resolution level to return
     * @param inputArea Area of the output window
     * @param bands List of bands to return, separated by commas
     * @param compression Current support options: DEFLATE, JPEG-B (baseline JPEG), JPEG-F (lossless JPEG) or NONE
     * @param quality JPEG quality used on algorithm
     * @param ipOperation Type of operation to be performed in the algorithm
     * @param longParams a vector of long numbers used on the processing algorithm (optional)
     * @param doubleParams a vector double numbers used on the processing algorithm (optional)
     * @return Sub area of the raster in RenderedImage format
     * @throws GeoRasterException When it is not possible to build the RenderedImage
     * @throws IOException When an SQL error occurs
     */
    public RenderedImage getReprojectedRasterImage(int level, JGeometry inputArea, String bands,
    		String compression, int quality, int ipOperation, long[] longParams, double[] doubleParams)
            throws GeoRasterException, IOException	{
    	
    	if (inputArea == null || inputArea.getDimensions() != 2) return null;

    	// Same MBR conversion and truncation as the overload above, at the given level.
    	double m_mbr[] = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(inputArea, level).getMBR();
    	long startCol = (long)(m_mbr[0]);
    	long startRow = (long)(m_mbr[1]);
    	long endCol = (long)(m_mbr[2]);
    	long endRow = (long)(m_mbr[3]);
    	
    	// Here the VM path also gets the caller's compression and quality.
    	if (isVM)
    		return getRasterImageVM(level, startCol, startRow, endCol, endRow, null, compression, quality, Integer.toString(ipOperation), longParams, doubleParams);

    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
        	startCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        	endCol -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    	}
    	
    	if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
        	startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        	endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    	}
        
		// This call passes both the requested bands and the full band string from
		// getBandsString().
		return getReprojectedRasterImage(level, startCol, startRow, endCol, endRow, bands, this.getBandsString(), compression, quality, ipOperation, longParams, doubleParams);

    }

}

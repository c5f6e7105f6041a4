package oracle.spatial.georaster.compress;

import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.DataBufferFloat;
import javax.media.jai.JAI;
import javax.media.jai.TiledImage;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ord.media.img.Codecs;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.compress.codec.BlobDecodeParam;
import oracle.spatial.georaster.compress.codec.BlobImage;
import oracle.spatial.georaster.compress.codec.BlobImageDecoder;
import oracle.spatial.georaster.rasterio.stream.BlobOutputStream;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * The compression and decompression interface is achieved by methods that
 * perform the operation in place on BLOBs, and methods that receive and
 * return a byte array. Those methods have internal methods for each
 * compression type such as JPEG, JPEG2000 and Deflate.
 * 
 * Implemented compression types:
 * 
 * JPEG : Joint Photographic Experts Group
 * 
 * JP2 : JPEG 2000
 * 
 * Deflate : Lossless compression codec
 */
public class Compressor {
	/**
	 * Format codes passed down to the JPEG and JPEG 2000 helpers. UNDEFINED marks a method string
	 * that matched neither "JP2-C" nor "JP2-F", and the JP2 dispatchers test for it before
	 * choosing a codec.
	 */
	static final public int JPEG_ABBREV = 0; // JPEG abbreviated format
	static final public int JPEG_FULL = 1; // JPEG full format
	static final public int JP2_CO = 2; // JP2 codestream only
	static final public int JP2_FULL = 3; // JP2 full format
	static final public int UNDEFINED = 4; // Undefined
	
	/**
	 * Band Sequential, that is, RRRRRRR...GGGGGGG...BBBBBBB...
	 */
	public static final int INTLVG_BSQ = 1;
	/**
	 * Band Interleaved by Pixel, that is, RGBRGBRGB.
	 */
	public static final int INTLVG_BIP = 2;
	/**
	 * Band Interleaved by Line, where for each line, each of the bands for
	 * the line are grouped together, that is for bands
	 * 
	 * RRRRRRRRRR GGGGGG BBBBBBBBBBBB RRRRRRRRRR GGGGGG BBBBBBBBBBBB
	 * 
	 * The first two lines of data are as represented
	 */
	public static final int INTLVG_BIL = 3;

	/**
	 * 16777216 is 2^24 bytes, that is 16 MiB.
	 */
	public static final int MAX_BUFFER_SIZE = 16777216;

	/**
	 * Cell depth codes. getCellDepthStr, getCellDepthCode, getCellDepthVal and getDataBufferType
	 * all switch on these exact values, so a new code has to be added to all four.
	 */
	public static final int CDT_1BIT = 0;
	public static final int CDT_2BIT = 1;
	public static final int CDT_4BIT = 2;
	public static final int CDT_8BIT_U = 3;
	public static final int CDT_8BIT_S = 4;
	public static final int CDT_16BIT_U = 5;
	public static final int CDT_16BIT_S = 6;
	public static final int CDT_32BIT_U = 7;
	public static final int CDT_32BIT_S = 8;
	public static final int CDT_32BIT_REAL = 9;

	/**
	 * Kept as a public constant; nothing in this class reads it.
	 */
	public static final int BITMAP_MASK_OFFSET = -99999;

	/**
	 * Holds the JAI instance from oracle.ord.media.img.Operations when that class is present,
	 * otherwise JAI.getDefaultInstance().
	 */
	private static JAI jai = null;

	// Indicates if debug messages are to be printed
	private static boolean _debug = false;

	/**
	 * The shared JPEG writer and reader are used by every call in this class. Each call replaces
	 * their output or input stream with setOutput or setInput before use, so state from the
	 * previous call is never reused.
	 */
	static ImageWriter writer; // image writers an readers
	static ImageReader reader;

	// initiate JPEG writers and readers
	static {

		// The JAI instance is looked up by reflection, so this class still loads when Operations
		// is absent. Any failure, not only a missing class, falls back to the default instance.
		try {
			// by default, it is okay to use javax.media.jai
			jai = (JAI) Class.forName("oracle.ord.media.img.Operations")
					.getMethod("getDefaultJAIInstance").invoke(null);
		} catch (Exception e) {
			// but if Operations no found, use the default
			jai = JAI.getDefaultInstance();
		}
		// Register the decoder and encoder modules to work with jai.
		try {
			// Codec registration runs privileged. A PrivilegedActionException is swallowed, so
			// class loading never fails here; later decodes would then rely on whatever codecs
			// were already registered.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					// "false"-do not override the existing registration
					// So that the framework only register the non-existing
					// operation in the registry, keep others' current
					// registration order.
					Codecs.registerCodecs(false);
					// The return value is ignored; run() must simply return some Object.
					return "TRUE";
				}
			});
		} catch (PrivilegedActionException e) {
		}

		writer = null;
		reader = null;

		// Takes the first registered JPEG writer. If none exists, writer stays null and every JPEG
		// compression will fail with a NullPointerException, which is reported as a "-13485;"
		// message.
		Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
		if (iter.hasNext()) {
			writer = (ImageWriter) iter.next();
		}

		// Set up the image reader
		Iterator iterReaders = ImageIO.getImageReadersByFormatName("jpeg");

		// Takes the first registered JPEG reader. If none exists, reader stays null and JPEG
		// decompression fails the same way.
		if (iterReaders.hasNext()) {
			reader = (ImageReader) iterReaders.next();
		}
	}

	/* *************************************
	 * Method to retrieve the correspondent string for a cellDepth code
	 * @param cellDepth Cell depth code
	 * @return Cell depth string
	 */
	public static String getCellDepthStr( int cellDepth )
	{
		// Unknown codes map to an empty string instead of throwing, because this result is used
		// inside error messages.
		switch( cellDepth )
		{
			case CDT_1BIT:
				return "1BIT";
			case CDT_2BIT:
				return "2BIT";
			case CDT_4BIT:
				return "4BIT";
			case CDT_8BIT_U:
				return "8BIT_U";
			case CDT_8BIT_S:
				return "8BIT_S";
			case CDT_16BIT_U:
				return "16BIT_U";
			case CDT_16BIT_S:
				return "16BIT_S";
			case CDT_32BIT_U:
				return "32BIT_U";
			case CDT_32BIT_S:
				return "32BIT_S";
			case CDT_32BIT_REAL:
				return "32BIT_REAL";
			default:				
				return "";
		}
	}

	/**
	 * This method return associated data buffer type with the cellDepth
	 * @param cellDepth Cell depth code
	 * @return Data buffer type
	 */
	public static int getDataBufferType( int cellDepth ) throws GeoRasterException
	{
		// Every depth of 8 bits or less is held in a byte buffer. Sub-byte depths stay packed
		// there, several pixels per byte. Signed and unsigned 32-bit both use TYPE_INT.
		switch( cellDepth )
		{
			case CDT_1BIT:
			case CDT_2BIT:
			case CDT_4BIT:
			case CDT_8BIT_U:
			case CDT_8BIT_S:
				return DataBuffer.TYPE_BYTE;
			case CDT_16BIT_U:
				return DataBuffer.TYPE_USHORT;
			case CDT_16BIT_S:
				return DataBuffer.TYPE_SHORT;
			case CDT_32BIT_U:
			case CDT_32BIT_S:
				return DataBuffer.TYPE_INT;					
			case CDT_32BIT_REAL:
				return DataBuffer.TYPE_FLOAT;      
			default:
				// The message starts with the numeric code followed by ";", the same format used
				// by every error string this class returns.
				throw new GeoRasterException("-13466; Unsupported celldepth.");
		}
	}

	/**
	 * This method converts the cell depth string into a cellDepth code
	 * @param cellDepthStr The cell depth string
	 * @return The cell depth code
	 */
	public static int getCellDepthCode( String cellDepthStr ) throws GeoRasterException
	{
		/*--------------------------------
		 * Get the cellDepth value and code 
		 */
		if (cellDepthStr.compareTo("1BIT") == 0)
			return CDT_1BIT;
		
		else if (cellDepthStr.compareTo("2BIT") == 0)
			return CDT_2BIT;
			
		else if (cellDepthStr.compareTo("4BIT") == 0)
			return CDT_4BIT;
			
		else if (cellDepthStr.compareTo("8BIT_U") == 0)
			return CDT_8BIT_U;
		
		else if (cellDepthStr.compareTo("8BIT_S") == 0)
			return CDT_8BIT_S;

		else if (cellDepthStr.compareTo("16BIT_U") == 0)
			return CDT_16BIT_U;
		
		else if (cellDepthStr.compareTo("16BIT_S") == 0)
			return CDT_16BIT_S;
		
		else if (cellDepthStr.compareTo("32BIT_U") == 0)
			return CDT_32BIT_U;
		
		else if (cellDepthStr.compareTo("32BIT_S") == 0)
			return CDT_32BIT_S;
		
		else if (cellDepthStr.compareTo("32BIT_REAL") == 0)
			return CDT_32BIT_REAL;
				
		// Matching is exact and case-sensitive: "8bit_u" is rejected. A null cellDepthStr throws
		// NullPointerException rather than GeoRasterException.
		throw new GeoRasterException("-13466; Unsupported celldepth: " + cellDepthStr );
	}

	/**
	 * This method converts the cell depth code into the value of the bits for each pixel
	 * in a single band 
	 * @param cellDepth    The cell depth code
	 * @return The pixel value in bits
	 */
	public static int getCellDepthVal( int cellDepth ) throws GeoRasterException
	{
		// Returns bits per sample of one band. Callers multiply by width*height*bands and divide
		// by 8 to size byte buffers, for example 256*256*3*8/8 = 196608 bytes.
		switch( cellDepth )
		{
			case CDT_1BIT:
				return 1;

			case CDT_2BIT:
				return 2;

			case CDT_4BIT:
				return 4;

			case CDT_8BIT_U:
			case CDT_8BIT_S:
				return 8;

			case CDT_16BIT_U:
			case CDT_16BIT_S:				
				return 16;

			case CDT_32BIT_U:
			case CDT_32BIT_S:
			case CDT_32BIT_REAL:				
				return 32;

			default:				
				throw new GeoRasterException("-13466; Unsupported celldepth.");				
		}
	}

	/**
	 * This method decompresses an image BLOB into a target BLOB.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: (JP2-C | JP2-F)
	 * @param rdt1         The GeoRaster data table name
	 * @param rid1         The raster identification
	 * @param dstBlobs     +-An array with one position that contains
	 *                     +-      The destination BLOB to store the uncompressed image
	 * @param pLevel       The pyramid level being compressed, for all pyramid levels
	 *                     means -1
	 * @param cellDepth    The cell depth code of the block being decompressed
	 * @param numBands     The number of bands of the block being decompressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The 1/compression ratio.
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param startPixY    Starting y pixel coordinate to perform the decompression
	 * @param startPixX    Starting x pixel coordinate to perform the decompression
	 * @param endPixY      Ending y pixel coordinate to perform the decompression
	 * @param endPixX      Ending x pixel coordinate to perform the decompression
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 * @param ultx         The sdo_gr_georaster.ultx of the georaster being decompressed,
	 *                     this parameter is only valid for JP2K compressions
	 * @param ulty         The sdo_gr_georaster.ulty of the georaster being decompressed,
	 *                     this parameter is only valid for JP2K compressions
	 * 
	 * @return             If the process does not throw an exception, the string 'NONE'
	 *                     is returned, otherwise the method returns the localized 
	 *                     exception message.
	 */
	public static String decompressData(String method, final String rdt1,
			final NUMBER rid1, final oracle.sql.BLOB[] dstBlobs,
			final int pLevel, final int cellDepth, final long numBands,
			final int interleaving, final float cratio, final int resolution,
			final long startPixY, final long startPixX, final long endPixY,
			final long endPixX, final String bands, final long rowBlockSize,
			final long columnBlockSize, final long ultx, final long ulty) {

		// Copies the arguments into locals for the anonymous PrivilegedExceptionAction below; the
		// worker itself takes the X/Y pairs in a different order.
		final String methodL = method;
		final String rdt1L = rdt1;
		final NUMBER rid1L = rid1;
		final BLOB[] dstL = dstBlobs;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final int resolutionL = resolution;
		final long startPixXL = startPixX;
		final long startPixYL = startPixY;
		final long endPixXL = endPixX;
		final long endPixYL = endPixY;
		final String bandsL = bands;
		final long rowBlockSizeL = rowBlockSize;
		final long columnBlockSizeL = columnBlockSize;
		final long ultxL = ultx;
		final long ulty1L = ulty;

		try {
			// Runs the work with this class's own permissions through doPrivileged, so callers
			// with fewer permissions can still open the default connection and the codecs. Any
			// checked exception thrown inside is unwrapped and only its localized message is
			// returned.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							// Note the argument order: the worker takes startPixX before
							// startPixY, while this method takes Y first. The names are matched up
							// here, so do not reorder them by position.
							return decompressDataPrivilege(methodL, rdt1L,
									rid1L, dstL, pLevelL, cellDepthL, numBandsL,
									interleavingL, cratioL, resolutionL,
									startPixXL, startPixYL, endPixXL, endPixYL,
									bandsL, rowBlockSizeL, columnBlockSizeL,
									ultxL, ulty1L);
						}
					});
		} catch (PrivilegedActionException e) {
			// The worker catches its own exceptions and returns them as strings, so this path is
			// reached only for checked exceptions that escape it.
			return e.getException().getLocalizedMessage();

		}

	}

	/**
	 * This method is used to perform the secure decompression of the image
	 * BLOB
	 * 
	 * @param method       The method used to compress the RASTER BLOB: (JP2-C | JP2-F)
	 * @param rdt1         The GeoRaster data table name
	 * @param rid1         The raster identification
	 * @param dstBlobs     +-An array with one position that contains
	 *                     +-The destination BLOB to store the uncompressed image
	 * @param pLevel       The pyramid level being compressed, for all pyramid levels
	 *                     means -1
	 * @param cellDepth    The cell depth code of the block being decompressed
	 * @param numBands     The number of bands of the block being decompressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The 1/compression ratio.
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 * @param ultx         The sdo_gr_georaster.ultx of the georaster being decompressed,
	 *                     this parameter is only valid for JP2K compressions
	 * @param ulty         The sdo_gr_georaster.ulty of the georaster being decompressed,
	 *                     this parameter is only valid for JP2K compressions
	 * 
	 * @return             If the process does not throw an exception, the string 'NONE'
	 *                     is returned, otherwise the method returns the localized 
	 *                     exception message.
	 *                                         
	 */
	private static String decompressDataPrivilege(String method,
			String rdt1, NUMBER rid1, BLOB[] dstBlobs, int pLevel,
			int cellDepth, long numBands, int interleaving, float cratio,
			int resolution, long startPixX, long startPixY, long endPixX,
			long endPixY, String bands, long rowBlockSize, long columnBlockSize,
			long ultx, long ulty) {
		int format;
		String returnString = "NONE";

		// Start as UNDEFINED; only the two JP2 method names below change it.
		format = UNDEFINED; // format is equal 4 (undefined)

		/* ----------------------
		 * Get JP2 request format
		 */
		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		// Only JPEG 2000 is handled on this path. Any other method falls through to "-13484;".
		if (format != UNDEFINED) {
			// JPEG 2000 decompression
			Connection con = null;

			try {
				// "jdbc:default:connection" is the server-side internal connection of the current
				// session, so this code is expected to run inside the database.
				con = DriverManager.getConnection("jdbc:default:connection");
				// Only the first element of dstBlobs is used as the output BLOB; an empty array
				// throws and is reported as "-13485;...".
				returnString = GeorJP2Interface.getInstance(con).decompressDataJP2(
						format, con, rdt1, rid1, dstBlobs[0], pLevel,
						cellDepth, numBands, interleaving, cratio, resolution,
						startPixY, startPixX, endPixY, endPixX, bands,
						rowBlockSize, columnBlockSize, ultx, ulty);
			} catch (Exception e) {

				// Turns the exception into "code;message". A GeoRasterException keeps its own
				// code; anything else gets "-13485;" in front.
				returnString = handleCompressException(e);

			} finally {
				// A failure to close replaces any earlier result string, including "NONE", with
				// the close error.
				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
						returnString = handleCompressException(e);
					}
				}
			}

			return returnString;
		}

		// The method named no JP2 format.
		return "-13484;";
	}

	/**
	 * This method decompresses an image BLOB into a target BLOB.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: (JP2-C | JP2-F)
	 * @param rdt1         The GeoRaster data table name for the compressed data
	 * @param rid1         The raster identification for the compressed data
	 * @param rdt2         The GeoRaster data table name for the decompressed data
	 * @param rid2         The raster identification for the decompressed data
	 * @param pLevel       The pyramid level being compressed, for all pyramid levels
	 *                     means -1
	 * @param cellDepth    The cell depth code of the block being decompressed
	 * @param numBands     The number of bands of the block being decompressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The 1/compression ratio.
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param startPixX    Starting x pixel coordinate to perform the decompression
	 * @param startPixY    Starting y pixel coordinate to perform the decompression
	 * @param endPixX      Ending x pixel coordinate to perform the decompression
	 * @param endPixY      Ending y pixel coordinate to perform the decompression
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 * 
	 * @return             If the process does not throw an exception, the string 'NONE'
	 *                     is returned, otherwise the method returns the localized 
	 *                     exception message.
	 */
	public static String decompressData(String method,
			final String rdt1, final NUMBER rid1, final String rdt2,
			final NUMBER rid2, final int pLevel, final int cellDepth,
			final long numBands, final int interleaving,
			final float cratio, final int resolution, final long startPixX,
			final long startPixY, final long endPixX, final long endPixY,
			final String bands) {
		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final String rdt1L = rdt1;
		final NUMBER rid1L = rid1;
		final String rdt2L = rdt2;
		final NUMBER rid2L = rid2;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final int resolutionL = resolution; 
		final long startPixXL = startPixX;
		final long startPixYL = startPixY;
		final long endPixXL = endPixX;
		final long endPixYL = endPixY;
		final String bandsL = bands;
		try {
			// Runs the table-to-table JPEG 2000 decompression with this class's permissions, and
			// returns the localized message of any checked exception that escapes.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return decompressDataPrivilege(methodL, rdt1L,
									rid1L, rdt2L, rid2L, pLevelL, cellDepthL,
									numBandsL, interleavingL, cratioL,
									resolutionL, startPixXL, startPixYL,
									endPixXL, endPixYL, bandsL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getLocalizedMessage();
		}
	}

	/* ***********************************************************************
	 * This method is used to perform the secure decompression of the image
	 * BLOB
	 * @param method       The method used to compress the RASTER BLOB: (JP2-C | JP2-F)
	 * @param rdt1         The GeoRaster data table name for the compressed data
	 * @param rid1         The raster identification for the compressed data
	 * @param rdt2         The GeoRaster data table name for the decompressed data
	 * @param rid2         The raster identification for the decompressed data
	 * @param pLevel       The pyramid level being compressed, for all pyramid levels
	 *                     means -1
	 * @param cellDepth    The cell depth code of the block being decompressed
	 * @param numBands     The number of bands of the block being decompressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The 1/compression ratio.
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param startPixX    Starting x pixel coordinate to perform the decompression
	 * @param startPixY    Starting y pixel coordinate to perform the decompression
	 * @param endPixX      Ending x pixel coordinate to perform the decompression
	 * @param endPixY      Ending y pixel coordinate to perform the decompression
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 */
	private static String decompressDataPrivilege(String method,
			String rdt1, NUMBER rid1, String rdt2, NUMBER rid2,
			int pLevel, int cellDepth, long numBands, int interleaving,
			float cratio, int resolution, long startPixX, long startPixY,
			long endPixX, long endPixY, String bands) {
		// Same JP2-only dispatch as the single-BLOB version, but source and target are given as
		// table name and raster id.
		int format;
		String returnString = "NONE";

		format = UNDEFINED; // format is equal 4 (undefined)

		/* ----------------------
		 * Get JP2 request format
		 */
		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		if (format != UNDEFINED) {
			// JPEG 2000 decompression
			Connection con = null;

			try {
				// The connection is opened per call and closed in finally, including when the
				// codec throws.
				con = DriverManager.getConnection("jdbc:default:connection");
				returnString = GeorJP2Interface.getInstance(con).decompressDataJP2(
						format, con, rdt1, rid1, rdt2, rid2, pLevel, cellDepth,
						numBands, interleaving, cratio, resolution, startPixX,
						startPixY, endPixX, endPixY, bands);

			} catch (Exception e) {

				returnString = handleCompressException(e);

			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
						returnString = handleCompressException(e);
					}
				}
			}

			return returnString;
		}
		// Neither "JP2-C" nor "JP2-F" matched.
		return "-13484;";

	}

	/**
	 * This method is used to perfom the decompression of an image BLOB and save
	 * the results in another BLOB table
	 * 
	 * @param method       -
	 *            The method used to compress the RASTER BLOB: JPEG |
	 *            JPEG-F | DEFLATE
	 * @param rdt1         -
	 *            The GeoRaster data table name for the decompressed data
	 * @param rid1         -
	 *            The raster identification for the decompressed data
	 * @param rdt2         -
	 *            The GeoRaster data table name with the compressed data
	 * @param rid2         -
	 *            The raster identification with the compressed data
	 * @param pLevel       -
	 *            The pyramid level being compressed, if it is -1 means for all
	 *            pyramid levels
	 * @param cellDepth    -
	 *            The int cell dept code.
	 * @param numBands     -
	 *            The numBands of the block being decompressed
	 * @param interleaving -
	 *            The pixel interleaving type
	 * @param quality      -
	 *            The quality factor.
	 * @return 'NONE' or the exception message
	 */
	public static String decompressData(String method, final String rdt1,
			final NUMBER rid1, final String rdt2, final NUMBER rid2,
			final int pLevel, final int cellDepth, final long numBands,
			final int interleaving, final int quality) {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final String rdt1L = rdt1;
		final NUMBER rid1L = rid1;
		final String rdt2L = rdt2;
		final NUMBER rid2L = rid2;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;
		try {
			// Runs the table-based JPEG/Deflate decompression with this class's permissions. This
			// wrapper returns getMessage(), not the localized message.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return decompressDataPrivilege(methodL, rdt1L,
									rid1L, rdt2L, rid2L, pLevelL, cellDepthL,
									numBandsL, interleavingL, qualityL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getMessage();
		}

	}

	/**
	 * This method is used to perfom the decompression of an image BLOB and save
	 * the results in another BLOB table
	 * 
	 * @param method       -
	 *            The method used to compress the RASTER BLOB: JPEG |
	 *            JPEG-F | DEFLATE
	 * @param rdt1         -
	 *            The GeoRaster data table name for the decompressed data
	 * @param rid1         -
	 *            The raster identification for the decompressed data
	 * @param rdt2         -
	 *            The GeoRaster data table name with the compressed data
	 * @param rid2         -
	 *            The raster identification with the compressed data
	 * @param pLevel       -
	 *            The pyramid level being compressed, if it is -1 means for all
	 *            pyramid levels
	 * @param cellDepth    -
	 *            The int cell dept code.
	 * @param numBands     -
	 *            The numBands of the block being decompressed
	 * @param interleaving -
	 *            The pixel interleaving type
	 * @param quality      -
	 *            The quality factor.
	 * @return 'NONE' or the exception message
	 */
	private static String decompressDataPrivilege(String method,
			String rdt1, NUMBER rid1, String rdt2, NUMBER rid2,
			int pLevel, int cellDepth, long numBands, int interleaving, int quality) {

		// JPEG abbreviated streams carry no tables. The tables are rebuilt from quality in
		// decompressDataJPEG, so quality must match the value used at compression.
		if (method.toUpperCase().compareTo("JPEG") == 0) {

			return decompressDataJPEG(JPEG_ABBREV, rdt1, rid1, rdt2, rid2,
					pLevel, cellDepth, numBands, interleaving, quality);

		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0) {

			// Deflate ignores cellDepth, bands, interleaving and quality; only the table, raster
			// id and pyramid level are used.
			return decompressDataDeflate(rdt1, rid1, rdt2, rid2, pLevel);

		}

		if (method.toUpperCase().compareTo("JPEG-F") == 0) {

			// JPEG-F streams carry their own tables; the quality argument is still passed on but
			// is not needed to decode them.
			return decompressDataJPEG(JPEG_FULL, rdt1, rid1, rdt2, rid2,
					pLevel, cellDepth, numBands, interleaving, quality);
		}

		// An unknown method returns "NONE", which looks like success, and nothing is decompressed.
		// This differs from the JP2 dispatchers, which return "-13484;".
		return "NONE";

	}

	/**
	 * This method decompresses the bytes of a BLOB table into another BLOB
	 * table.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: JP2-C
	 *            and JP2-F
	 * @param srcBlob      The source BLOB instance for the compressed image.
	 * @param dstBlobs     +-The destination array with one position for BLOB to store
	 *                     +-The decompressed image
	 * @param cellDepth    cell depth code
	 * @param numBands     The number of bands in the data
	 * @param interleaving The interleaving type of the source data
	 * @param cratio       The 1/compression ratio. Valid only for JPEG2000 and GeoJP2
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param startPixX    Starting x pixel coordinate to perform the decompression
	 * @param startPixY    Starting y pixel coordinate to perform the decompression
	 * @param endPixX      Ending x pixel coordinate to perform the decompression
	 * @param endPixY      Ending y pixel coordinate to perform the decompression
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 */
	public static String decompressData(String method, final BLOB srcBlob,
			final BLOB[] dstBlobs, final int cellDepth, final long numBands,
			final int interleaving, final float cratio, final int resolution,
			final long startPixX, final long startPixY, final long endPixX,
			final long endPixY, final String bands) {
		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final BLOB srcL = srcBlob;
		final BLOB[] dstL = dstBlobs;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final int resolutionL = resolution;
		final long startPixXL = startPixX;
		final long startPixYL = startPixY;
		final long endPixXL = endPixX;
		final long endPixYL = endPixY;
		final String bandsL = bands;
		try {
			// Runs the single-BLOB JPEG 2000 decompression with this class's permissions; checked
			// exceptions come back as their localized message.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return decompressDataPrivilege(methodL, srcL, dstL,
									cellDepthL, numBandsL, interleavingL,
									cratioL, resolutionL, startPixXL,
									startPixYL, endPixXL, endPixYL, bandsL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getLocalizedMessage();
		}

	}

	/**
	 * This method decompresses the bytes of a BLOB table into another BLOB
	 * table.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: JP2-C
	 *            and JP2-F
	 * @param srcBlob      The source BLOB instance for the compressed image.
	 * @param dstBlobs     +-The destination array with one position for BLOB to store
	 *                     +-The decompressed image
	 * @param cellDepth    cell depth code
	 * @param numBands     The number of bands in the data
	 * @param interleaving The interleaving type of the source data
	 * @param cratio       The 1/compression ratio. Valid only for JPEG2000 and GeoJP2
	 * @param resolution   The resolution passed to the JPEG 2000 codec
	 * @param startPixX    Starting x pixel coordinate to perform the decompression
	 * @param startPixY    Starting y pixel coordinate to perform the decompression
	 * @param endPixX      Ending x pixel coordinate to perform the decompression
	 * @param endPixY      Ending y pixel coordinate to perform the decompression
	 * @param bands        The band combination to perform the decompression, this parameter
	 *                     is only valid for JP2K compressions
	 */
	private static String decompressDataPrivilege(String method, BLOB srcBlob,
			BLOB[] dstBlobs, int cellDepth, long numBands, int interleaving,
			float cratio, int resolution, long startPixX, long startPixY,
			long endPixX, long endPixY, String bands) {
		// BLOB-to-BLOB JPEG 2000 dispatch; the connection is needed only to get the
		// GeorJP2Interface instance.
		int format;
		String returnString = "NONE";

		format = UNDEFINED; // format is equal 4 (undefined)

		/* ----------------------
		 * Get JP2 request format
		 */
		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		if (format != UNDEFINED) {
			// JPEG 2000 decompression
			Connection con = null;

			try {
				// Opened even though both BLOBs are already given, because getInstance needs a
				// connection.
				con = DriverManager.getConnection("jdbc:default:connection");
				returnString = GeorJP2Interface.getInstance(con).decompressDataJP2(
						format, srcBlob, dstBlobs[0], cellDepth, numBands,
						interleaving, cratio, resolution, startPixX, startPixY,
						endPixX, endPixY, bands);

			} catch (Exception e) {

				returnString = handleCompressException(e);

			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
						returnString = handleCompressException(e);
					}
				}
			}

			return returnString;

		}

		// Neither JP2 method name matched.
		return "-13484;";

	}

	/**
	 * This method decompresses the bytes of a BLOB table into another BLOB
	 * table.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: JPEG,
	 *            JPEG-F and DEFLATE
	 * @param srcBlob      The source BLOB instance for the compressed image.
	 * @param dstBlobs     +- The destination array with one position for BLOB to store
	 *                     +- The decompressed image
	 * @param cellDepth    cell depth code
	 * @param numBands     The number of bands in the data
	 * @param interleaving The interleaving type of the source data
	 * @param quality      The quality factor
	 */
	public static String decompressData(String method, final BLOB srcBlob,
			final BLOB[] dstBlobs, final int cellDepth, final long numBands,
			final int interleaving, final int quality) {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final BLOB srcL = srcBlob;
		final BLOB[] dstL = dstBlobs;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;
		try {
			// Runs the single-BLOB JPEG/Deflate decompression with this class's permissions.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return decompressDataPrivilege(methodL, srcL, dstL,
									cellDepthL, numBandsL, interleavingL,
									qualityL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getLocalizedMessage();
		}

	}

	/**
	 * This method decompresses the bytes of a BLOB table into another BLOB
	 * table.
	 * 
	 * @param method       The method used to compress the RASTER BLOB: JPEG,
	 *            JPEG-F and DEFLATE
	 * @param srcBlob      The source BLOB instance for the compressed image.
	 * @param dstBlobs     +- The destination array with one position for BLOB to store
	 *                     +- The decompressed image
	 * @param cellDepth    cell depth code
	 * @param numBands     The number of bands in the data
	 * @param interleaving The interleaving type of the source data
	 * @param quality      The quality factor
	 */
	private static String decompressDataPrivilege(String method, BLOB srcBlob,
			BLOB[] dstBlobs, int cellDepth, long numBands, int interleaving,
			int quality) {

		// Only dstBlobs[0] is written; further elements are ignored.
		if (method.toUpperCase().compareTo("JPEG") == 0) {

			return decompressDataJPEG(JPEG_ABBREV, srcBlob, dstBlobs[0],
					cellDepth, numBands, interleaving, quality);

		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0) {

			return decompressDataDeflate(srcBlob, dstBlobs[0]);

		}

		if (method.toUpperCase().compareTo("JPEG-F") == 0) {

			return decompressDataJPEG(JPEG_FULL, srcBlob, dstBlobs[0],
					cellDepth, numBands, interleaving, quality);

		}

		// An unknown method returns "NONE" without touching the destination BLOB.
		return "NONE";

	}

	/**
	 * This method uncompresses the JPEG blocks found in a result set.
	 * 
	 * @param mode         The JPEG format type, ABBREV or FULL
	 * @param rs           The result set to be decompressed
	 * @param filterRid    The filter to check if the raster id is the desired
	 * @param dstRdt       The table that stores the decompressed data
	 * @param dstRid       The raster identification
	 * @param pyramidLevel The pyramid level for the block being compressed, for all
	 *                     pyramid levels means -1
	 * @param cellDepth    The cell depth code
	 * @param numBands     The number of bands
	 * @param interleaving The pixel interleaving type
	 * @param quality      The quality factor
	 * @return The name of the exception or "NONE" if it hasn't been any
	 *         exception
	 */
	public static String decompressDataJPEGP(int mode, ResultSet rs,
			NUMBER filterRid, String dstRdt, NUMBER dstRid, int pyramidLevel,
			int cellDepth, long numBands, int interleaving, int quality) {

		// Rows of rs are read as: 1 raster id, 2 pyramid level, 3 band block, 4 row block, 5
		// column block, 6 compressed BLOB. The caller must build rs with that column order.
		String returnString = "NONE";
		Connection con = null;
		PreparedStatement pdstmt = null;
		ResultSet prs = null;
		int count = 0;

		try {

			// The result set may hold blocks of several rasters. Rows whose raster id differs from
			// filterRid are skipped, so the same rs can be shared across rasters.
			while (rs.next()) {
				// Check if the rs returned is from the desired raster
				if (rs.getInt(1) != filterRid.intValue()) {
					continue;
				}

				long startTime = 0, time;
				count++;

				// A new default connection handle is taken for every matching row. Only the
				// statement and result set are closed inside the loop; the connection is closed at
				// the end or on the failure paths.
				con = DriverManager
						.getConnection("jdbc:default:connection:");

				// Negative pyramid levels hold deflated blocks
				int isDeflated = 0;
				// A negative pyramid level marks a block stored with Deflate instead of JPEG, so
				// such blocks go to the inflater regardless of mode.
				int pLevel2 = rs.getInt(2);
				if (pLevel2 < 0) {
					isDeflated = 1;
				}

				// Debug-only row count, printed to standard output.
				if (_debug) {
					pdstmt = con
							.prepareStatement("select count(*) from mdsys.SDO_GR_RDT_1");
					prs = pdstmt.executeQuery();
					if (prs.next()) {
						System.out.println("#############^^^^^^^^^-->"
								+ prs.getInt(1));
					}
					prs.close();
					pdstmt.close();
				}

				// The table name cannot be a bind variable, so it is checked with
				// qualifiedTableName before it is concatenated into the SQL. FOR UPDATE locks the
				// target row so its BLOB can be written.
				String updateSQL = "select rasterblock from "
						+ qualifiedTableName(con, dstRdt)
						+ " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ? for update";
				pdstmt = con.prepareStatement(updateSQL);

				if (_debug) {
					System.out.println(dstRid.intValue() + "<-##jd#*******####->"
							+ updateSQL);
				}

				((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
				((OraclePreparedStatement) pdstmt).setInt(2, pLevel2);

				// The target row is chosen by the same band/row/column block numbers as the source
				// row, so source and target rasters must share the same blocking.
				int band = rs.getInt(3);
				int rowBlocknumber = rs.getInt(4);
				int colBlocknumber = rs.getInt(5);

				if (_debug) {
					System.out.println("##jd#start####" + rowBlocknumber
							+ "###" + colBlocknumber + "####" + band);
				}

				((OraclePreparedStatement) pdstmt).setInt(3, band);
				((OraclePreparedStatement) pdstmt).setInt(4, rowBlocknumber);
				((OraclePreparedStatement) pdstmt).setInt(5, colBlocknumber);
				prs = pdstmt.executeQuery();

				/* --------------------------------------------------------
				 * Perform the decompression
				 */
				if (prs.next()) {
					// The compressed data comes from the incoming rs row, and the decompressed
					// bytes are written into the locked target BLOB.
					oracle.sql.BLOB compressed_block = (oracle.sql.BLOB) rs
							.getBlob(6);
					oracle.sql.BLOB raster_block = (oracle.sql.BLOB) prs.getBlob(1);

					// Uncompress the data
					if (compressed_block.length() > 0) {
						if (isDeflated != 0) {
							returnString = decompressDataDeflate(
									compressed_block, raster_block);

						} else {

							returnString = decompressDataJPEG(mode,
									compressed_block, raster_block, cellDepth,
									numBands, interleaving, quality);
						}
						// Stops at the first failing block and returns its message. Blocks already
						// written stay written; there is no rollback here.
						if (returnString.toUpperCase().compareTo("NONE") != 0) {
							/* *********************************************
							 * Oracle.close
							 */
							rs.close();
							prs.close();
							pdstmt.close();
							con.close();
							return returnString;
						}
					}

				} else {

					// No matching target row for a source block is an error; "-13485;" is thrown
					// and returned through handleCompressException.
					rs.close();
					prs.close();
					pdstmt.close();
					con.close();
					throw new GeoRasterException("-13485;");

				}
				prs.close();
				pdstmt.close();
				if (_debug) {
					System.out.println("##jd#done####" + rowBlocknumber
							+ "###" + colBlocknumber + "####" + band);
				}
			}

			/* *********************************************
			 * Oracle.close
			 */
			rs.close();
			con.close();

		} catch (Exception e) {

			if (_debug) {
				e.printStackTrace();
			}
			try {
				// Best-effort cleanup. Any of these handles may still be null, or already closed,
				// so each close is wrapped and its failure ignored.
				pdstmt.close();
			} catch (Exception ec) {
			}

			try {
				rs.close();
			} catch (Exception ec) {
			}

			try {
				prs.close();
			} catch (Exception ec) {
			}
			try {
				con.close();
			} catch (Exception ec) {
			}

			// The original exception, not a cleanup failure, decides the returned message.
			returnString = handleCompressException(e);

		}

		return returnString;
	}

	/* ***********************************************************************
	 * This method uncompresses the JPEG blocks of one BLOB table into another
	 * BLOB table.
	 * @param mode The JPEG format type, ABBREV or FULL
	 * @param dstRdt The table with the compressed data
	 * @param dstRid The raster identification of the compressed data
	 * @param rdt    The table that stores the decompressed data
	 * @param rid    The raster indentification of the decompressed data
	 * @param pyramidLevel The pyramid level for the block being compressed, for 
	 *                      all pyramid levels means -1
	 * @param cellDepth The cell depth code
	 * @param numBands The number of bands
	 * @param interleaving The pixel interleaving type
	 * @param quality The quality factor
	 */
	public static String decompressDataJPEG(int mode, String dstRdt,
			NUMBER dstRid, String rdt, NUMBER rid, int pyramidLevel,
			int cellDepth, long numBands, int interleaving, int quality) {
		// Despite the names, the blocks listed from rdt are the target BLOBs being written, and
		// the matching rows read from dstRdt supply the compressed data.
		String returnString = "NONE";

		Connection con = null;
		PreparedStatement listStmt = null;
		PreparedStatement pdstmt = null;
		ResultSet listRs = null;
		ResultSet prs = null;

		try {

			con = DriverManager
					.getConnection("jdbc:default:connection:");
			// Both names are checked through dbms_assert before they are used to build SQL text.
			rdt = qualifiedTableName(con, rdt);
			dstRdt = qualifiedTableName(con, dstRdt);
			// If the pyramid level is -1, then need to decompress all levels,
			// otherwise only the desired pyramid level
			if (pyramidLevel != -1) {
				listStmt = con
						.prepareStatement("select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from "
								+ rdt
								+ " where rasterid = ? and pyramidlevel = ? for update");

				((OraclePreparedStatement) listStmt).setNUMBER(1, rid);
				listStmt.setInt(2, pyramidLevel);
			} else {
				listStmt = con
						.prepareStatement("select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from "
								+ rdt
								+ " where rasterid = ? for update");

				((OraclePreparedStatement) listStmt).setNUMBER(1, rid);
			}

			// These rows are locked FOR UPDATE because their BLOBs are written below.
			listRs = listStmt.executeQuery();

			String updateSQL = "select rasterblock from "
					+ dstRdt
					+ " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ?";
			// One statement is prepared and re-bound for every row instead of being prepared once
			// per block.
			pdstmt = con.prepareStatement(updateSQL);

			while (listRs.next()) {
				int pLevel;

				int isDeflated = 0;

				// With a fixed level the deflate marker is never set: a negative pyramidLevel
				// passed in is decoded as JPEG.
				if (pyramidLevel != -1) {
					pLevel = pyramidLevel;
					((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
					pdstmt.setInt(2, pLevel);
					pdstmt.setInt(3, listRs.getInt(2));
					pdstmt.setInt(4, listRs.getInt(3));
					pdstmt.setInt(5, listRs.getInt(4));
				} else {
					pLevel = listRs.getInt(2);
					// Only in the all-levels pass does a negative stored level select Deflate.
					if (pLevel < 0) {
						isDeflated = 1;
					}
					((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
					pdstmt.setInt(2, pLevel);
					pdstmt.setInt(3, listRs.getInt(3));
					pdstmt.setInt(4, listRs.getInt(4));
					pdstmt.setInt(5, listRs.getInt(5));
				}

				prs = pdstmt.executeQuery();

				if (prs.next()) {

					oracle.sql.BLOB compressed_block = (oracle.sql.BLOB) prs
							.getBlob(1);
					oracle.sql.BLOB raster_block = (oracle.sql.BLOB) listRs
							.getBlob(1);
					// Uncompress the data
					if (compressed_block.length() > 0) {
						String deflateResult = "NONE";
						if (isDeflated != 0) {
							deflateResult = decompressDataDeflate(
									compressed_block, raster_block);

						} else {

							deflateResult = decompressDataJPEG(mode,
									compressed_block, raster_block, cellDepth,
									numBands, interleaving, quality);
						}
						// The first failure closes everything and is returned. Earlier blocks keep
						// their decompressed data.
						if (deflateResult.toUpperCase().compareTo("NONE") != 0) {
							/* *********************************************
							 * Oracle.close
							 */
							prs.close();
							listRs.close();
							pdstmt.close();
							listStmt.close();
							con.close();
							return deflateResult;
						}
					}

				} else {

					// A target block with no matching compressed row aborts the whole pass with
					// "-13485;".
					prs.close();
					listRs.close();
					pdstmt.close();
					listStmt.close();
					con.close();
					throw new GeoRasterException("-13485;");

				}

			}

			/* *********************************************
			 * Oracle.close
			 */
			prs.close();
			listRs.close();
			pdstmt.close();
			listStmt.close();
			con.close();

		} catch (Exception e) {

			try {
				pdstmt.close();
			} catch (Exception ec) {
			}
			try {
				listStmt.close();
			} catch (Exception ec) {
			}
			try {
				prs.close();
			} catch (Exception ec) {
			}
			try {
				listRs.close();
			} catch (Exception ec) {
			}
			try {
				con.close();
			} catch (Exception ec) {
			}

			returnString = handleCompressException(e);

		}

		return returnString;
	}

	/**
	 * This method converts a byte array from BIP to BSQ.
	 */
	public static byte[] cvtBIPtoBSQ(byte[] source, long contentWidth,
			long contentHeight, long numBands) {

		// Converts pixel-interleaved bytes to band-sequential, one byte per sample. Example with
		// width 2, height 1, 3 bands: R0 G0 B0 R1 G1 B1 becomes R0 R1 G0 G1 B0 B1.
		byte[] out = new byte[source.length];

		int i = 0, j = 0, g = 0, k = 0;

		for (int c = 0; c < source.length; c++) {

			// k counts bytes within the current source row. After width*numBands bytes the next
			// image row starts: i is the row, and g, the column, resets.
			if (k == contentWidth * numBands) {
				k = 0;
				i++;
				g = 0;
			}

			// Copy the bytes from source array to destination array

			out[(int) (j * contentWidth * contentHeight + i * contentWidth + g)] = source[c];

			// j is the band of the current byte; after numBands bytes it wraps and the column g
			// advances.
			j++;
			k++;
			if (j == numBands) {
				j = 0;
				g++;
			}

		}
		return out;

	}

	/**
	 * This method converts a byte array from BIP to BIL.
	 */
	public static byte[] cvtBIPtoBIL(byte[] source, long contentWidth,
			long numBands) {

		// Converts pixel-interleaved bytes to band-interleaved-by-line. Example with width 2, 3
		// bands, one row: R0 G0 B0 R1 G1 B1 becomes R0 R1 G0 G1 B0 B1, and each further row
		// follows as its own R, G and B lines.
		byte[] out = new byte[source.length];

		int i = 0, j = 0, g = 0, k = 0;

		for (int c = 0; c < source.length; c++) {

			if (k == contentWidth * numBands) {
				k = 0;

				// i counts output lines, not image rows. Each image row fills numBands lines of
				// width bytes, so it advances by numBands.
				i += numBands;
				g = 0;
			}

			// Copy the bytes from source array to destination array

			out[(int) ((i + j) * contentWidth + g)] = source[c];

			j++;
			k++;

			if (j == numBands) {
				j = 0;
				g++;
			}

		}
		return out;

	}

	/**
	 * This method uncompresses the DEFLATE blocks found in a result set
	 * 
	 * @param rs        The result set with the compressed blocks
	 * @param filterRid The filter to check if the raster id is the desired
	 * @param dstRdt    The table that stores the decompressed data
	 * @param dstRid    The raster identification
	 */
	public static String decompressDataDeflateP(ResultSet rs, NUMBER filterRid,
			String dstRdt, NUMBER dstRid) {

		// Same column layout of rs as decompressDataJPEGP: id, level, band, row, column,
		// compressed BLOB.
		String returnString = "NONE";

		Connection con = null;
		PreparedStatement pdstmt = null;
		ResultSet prs = null;

		try {

			// Unlike the JPEG version, one connection is used for all rows.
			con = DriverManager
					.getConnection("jdbc:default:connection:");

			while (rs.next()) {

				// Rows of other rasters are skipped.
				if (rs.getInt(1) != filterRid.intValue()) {
					continue;
				}
				// Re-prepared for every matching row; the checked table name is concatenated into
				// the SQL.
				String updateSQL = "select rasterblock from "
						+ qualifiedTableName(con, dstRdt)
						+ " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ? for update";

				pdstmt = con.prepareStatement(updateSQL);

				int band = rs.getInt(3);
				int rowBlocknumber = rs.getInt(4);
				int colBlocknumber = rs.getInt(5);
				if (_debug) {
					System.out.println("###start####" + rowBlocknumber + "###"
							+ colBlocknumber + "####" + band);
				}

				((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
				((OraclePreparedStatement) pdstmt).setInt(2, rs.getInt(2));
				((OraclePreparedStatement) pdstmt).setInt(3, band);
				((OraclePreparedStatement) pdstmt).setInt(4, rowBlocknumber);
				((OraclePreparedStatement) pdstmt).setInt(5, colBlocknumber);
				prs = pdstmt.executeQuery();

				if (prs.next()) {

					oracle.sql.BLOB compressed_block = (oracle.sql.BLOB) rs
							.getBlob(6);

					oracle.sql.BLOB raster_block = (oracle.sql.BLOB) prs.getBlob(1);

					// Empty compressed blocks are left untouched.
					if (compressed_block.length() > 0) {
						String deflateResult = decompressDataDeflate(
								compressed_block, raster_block);
						// The first failing block ends the pass and its message is returned.
						if (deflateResult.toUpperCase().compareTo("NONE") != 0) {
							/* *********************************************
							 * Oracle.close
							 */
							rs.close();
							prs.close();
							pdstmt.close();
							con.close();

							return deflateResult;
						}
					}

					prs.close();
					pdstmt.close();

					if (_debug) {
						System.out.println("###Done####" + rowBlocknumber
								+ "###" + colBlocknumber + "####" + band);
					}

				} else {

					/* *********************************************
					 * Oracle.close
					 */
					rs.close();
					prs.close();
					pdstmt.close();
					con.close();
					throw new GeoRasterException("-13485;");

				}
			}

			/* *********************************************
			 * Oracle.close
			 */
			rs.close();
			con.close();

		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			try {
				pdstmt.close();
			} catch (Exception ec) {
			}

			try {
				rs.close();
			} catch (Exception ec) {
			}

			try {
				prs.close();
			} catch (Exception ec) {
			}
			try {
				con.close();
			} catch (Exception ec) {
			}

			returnString = handleCompressException(e);

		}

		return returnString;
	}

	/**
	 * This method uncompresses the DEFLATE blocks of one BLOB table into
	 * another BLOB table
	 * 
	 * @param dstRdt       The table with the compressed data
	 * @param dstRid       The raster identification of the compressed data
	 * @param rdt          The table that stores the decompressed data
	 * @param rid          The raster identification of the decompressed data
	 * @param pyramidLevel The pyramid level, for all pyramid levels means -1
	 */
	public static String decompressDataDeflate(String dstRdt, NUMBER dstRid,
			String rdt, NUMBER rid, int pyramidLevel) {

		// Table-to-table Deflate decompression. As in decompressDataJPEG, rdt/rid name the blocks
		// written and dstRdt/dstRid the compressed source.
		String returnString = "NONE";
		Connection con = null;
		PreparedStatement listStmt = null;
		PreparedStatement pdstmt = null;
		ResultSet listRs = null;
		ResultSet prs = null;

		int pLevel;

		try {

			con = DriverManager
					.getConnection("jdbc:default:connection:");
			rdt = qualifiedTableName(con, rdt);
			dstRdt = qualifiedTableName(con, dstRdt);

			// If the pyramid level is -1, then need to decompress all levels,
			// otherwise only the desired pyramid level
			if (pyramidLevel != -1) {
				listStmt = con
						.prepareStatement("select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from "
								+ rdt
								+ " where rasterid = ? and pyramidlevel = ? for update");

				((OraclePreparedStatement) listStmt).setNUMBER(1, rid);
				listStmt.setInt(2, pyramidLevel);
			} else {
				listStmt = con
						.prepareStatement("select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from "
								+ rdt
								+ " where rasterid = ? for update");

				((OraclePreparedStatement) listStmt).setNUMBER(1, rid);
			}

			// The listed target rows are locked FOR UPDATE for writing.
			listRs = listStmt.executeQuery();

			String updateSQL = "select rasterblock from "
					+ dstRdt
					+ " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ?";
			pdstmt = con.prepareStatement(updateSQL);

			while (listRs.next()) {

				if (pyramidLevel != -1) {
					pLevel = pyramidLevel;
					((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
					pdstmt.setInt(2, pLevel);
					pdstmt.setInt(3, listRs.getInt(2));
					pdstmt.setInt(4, listRs.getInt(3));
					pdstmt.setInt(5, listRs.getInt(4));
				} else {
					pLevel = listRs.getInt(2);

					((OraclePreparedStatement) pdstmt).setNUMBER(1, dstRid);
					pdstmt.setInt(2, pLevel);
					pdstmt.setInt(3, listRs.getInt(3));
					pdstmt.setInt(4, listRs.getInt(4));
					pdstmt.setInt(5, listRs.getInt(5));
				}

				prs = pdstmt.executeQuery();

				if (prs.next()) {

					oracle.sql.BLOB compressed_block = (oracle.sql.BLOB) prs
							.getBlob(1);
					oracle.sql.BLOB raster_block = (oracle.sql.BLOB) listRs
							.getBlob(1);
					// Uncompress the data
					if (compressed_block.length() > 0) {
						String deflateResult = decompressDataDeflate(
								compressed_block, raster_block);

						if (deflateResult.toUpperCase().compareTo("NONE") != 0) {
							/* *********************************************
							 * Oracle.close
							 */
							prs.close();
							listRs.close();
							pdstmt.close();
							listStmt.close();

							con.close();

							return deflateResult;
						}
					}

				} else {

					/* *********************************************
					 * Oracle.close
					 */
					prs.close();
					listRs.close();
					pdstmt.close();
					listStmt.close();
					con.close();

					throw new GeoRasterException("-13485;");

				}

			}

			/* *********************************************
			 * Oracle.close
			 */
			prs.close();
			listRs.close();
			pdstmt.close();
			listStmt.close();
			con.close();

		} catch (Exception e) {

			try {
				pdstmt.close();
			} catch (Exception ec) {
			}
			try {
				listStmt.close();
			} catch (Exception ec) {
			}
			try {
				prs.close();
			} catch (Exception ec) {
			}
			try {
				listRs.close();
			} catch (Exception ec) {
			}
			try {
				con.close();
			} catch (Exception ec) {
			}

			returnString = handleCompressException(e);

		}

		return returnString;
	}

	/**
	 * This method uncompresses the DEFLATE format byte stream
	 * 
	 * @param compressed_block The BLOB with the compressed data
	 * @param raster_block     The BLOB to store the uncompressed data
	 */
	public static String decompressDataDeflate(
			oracle.sql.BLOB compressed_block, oracle.sql.BLOB raster_block) {
		String returnString = "NONE";
		Inflater infl = null;
		InputStream is = null;
		OutputStream out = null;
		InflaterInputStream inflaterIS = null;
		int readLen;

		// false expects the zlib header and checksum, matching Deflater(5, false) used by the
		// compress side.
		infl = new Inflater(false);

		try {
			is = compressed_block.getBinaryStream();
			out = raster_block.getBinaryOutputStream();
			// The copy buffer and the inflater's input buffer are both sized to the BLOB's
			// preferred chunk size.
			byte[] inBytes = new byte[raster_block.getBufferSize()];

			inflaterIS = new InflaterInputStream(is, infl, raster_block.getBufferSize());
			// Streams the output chunk by chunk, so the whole decompressed block is never held in
			// memory.
			while ((readLen = inflaterIS.read(inBytes, 0, raster_block.getBufferSize())) != -1) {
				out.write(inBytes, 0, readLen);
			}

			inflaterIS.close();

			is.close();
			// Frees the inflater's native memory; the exception path does not call end().
			infl.end();
			out.close();
			is = null;

			out = null;
			inBytes = null;
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ic) {
			}
			try {
				out.close();
			} catch (Exception ic) {
			}
			is = null;

			out = null;

			returnString = handleCompressException(e);
		}
		return returnString;

	}

	/**
	 * This is JPEG scaling function for a given quality factor
	 * 
	 * @param q Quality Factor
	 */
	public static double jpegQualityScaling(double q) {
		double qval;

		// Maps a quality fraction to a quantization table scale factor. The fraction is clamped to
		// (0, 1]: 0 or below becomes 0.01, which gives 0.5/0.01 = 50.
		if (q <= 0)
			q = 0.01f;
		if (q > 1)
			q = 1;

		// Below 0.5 the scale is 0.5/q (q = 0.25 gives 2.0, coarser tables). From 0.5 up it falls
		// linearly as 2-2q (q = 0.75 gives 0.5, q = 1 gives 0).
		if (q < 0.5f)
			qval = 0.5f / q;
		else
			qval = 2 - q * 2;

		return qval;

	}

	/**
	 * This method returns an image reader
	 * 
	 * @param iis input stream
	 */
	public static ImageReader getJPEGImageReader(ImageInputStream iis)
			throws Exception {
		ImageReader imageReader = null;

		// Unlike the shared reader, this returns a fresh reader. It throws NoSuchElementException
		// when no JPEG reader is registered.
		Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
		imageReader = (ImageReader) readers.next();
		// true marks the stream as seek-forward-only, so the reader may discard data it has
		// passed.
		imageReader.setInput(iis, true);

		return imageReader;
	}

	/**
	 * This method uncompresses the JPEG format byte stream
	 * 
	 * @param format       The JPEG format type: abbreviated (0) or full (1)
	 * @param srcBlob      The BLOB with the compressed data
	 * @param dstBlob      The BLOB to store the uncompressed data
	 * @param cellDepth    The cell depth code
	 * @param numBands     The number of bands
	 * @param interleaving The pixel interleaving type
	 * @param quality      The quality factor
	 */
	public static String decompressDataJPEG(int format, BLOB srcBlob,
			oracle.sql.BLOB dstBlob, int cellDepth, long numBands,
			int interleaving, int quality) {

		/* --------------------------------
		 * Variable declaration
		 */
		InputStream compressedStream = null; // compressed input stream
		OutputStream dbb = null; // destination BLOB
		ImageInputStream iis = null;
		ImageReadParam jpegReadParam = null;
		Raster imagRaster = null;
		// Band count truncated to int; it sizes the per-band table arrays and the source band
		// list.
		int numBnds = (int) numBands;

		String returnString = "NONE";

		try {
			// Uses the shared static reader; its input is replaced below for this BLOB.
			jpegReadParam = reader.getDefaultReadParam();
			compressedStream = srcBlob.getBinaryStream();
			dbb = dstBlob.getBinaryOutputStream();

			iis = ImageIO.createImageInputStream(compressedStream);

			reader.setInput(iis, true);

			// set up the quantization tables and Huffman tables
			JPEGQTable[] qTbls = new JPEGQTable[numBnds];
			JPEGHuffmanTable[] dcHT = new JPEGHuffmanTable[numBnds];
			JPEGHuffmanTable[] acHT = new JPEGHuffmanTable[numBnds];

			// quality is a percentage, so 75 becomes 0.75 before scaling. It must equal the value
			// used at compression, or abbreviated streams decode with the wrong tables.
			double val = jpegQualityScaling(quality / 100.0);

			// The abbreviated format gets its decoding tables here
			if (format == JPEG_ABBREV) {
				for (int i = 0; i < numBnds; i++) {
					qTbls[i] = JPEGQTable.K2Chrominance.getScaledInstance(
							(float) val, true);

					dcHT[i] = JPEGHuffmanTable.StdDCChrominance;
					acHT[i] = JPEGHuffmanTable.StdACChrominance;

				}

				((JPEGImageReadParam) jpegReadParam).setDecodeTables(qTbls,
						dcHT, acHT);

			}

			/* ----------------------------------------------------------------
			 * Set the source bands, with three bands the order is reversed
			 */
			int sourceBands[] = new int[(int) numBands];
			int lastBand = sourceBands.length - 1;
			for (int i = 0; i < numBands; i++) {
				if (numBands == 3) {
					sourceBands[i] = lastBand;
					lastBand--;
				}
				else {
					sourceBands[i] = i;
				}
			}

			((JPEGImageReadParam)jpegReadParam).setSourceBands(sourceBands);				

			// The whole image is decoded into one Raster before the cell depth is checked, so an
			// unsupported depth still costs a full decode.
			imagRaster = reader.read(0, jpegReadParam).getData();

			// Only unsigned 8-bit output is written.
			if (cellDepth != CDT_8BIT_U) {
				throw new GeoRasterException("-13463;Celldepth not supported: "
						+ getCellDepthStr(cellDepth));
			}
				
				byte[] outBuffer = null;

				// The decoded samples are taken as bytes. An int buffer is flattened with
				// convertIntToByteArray, four big-endian bytes per element. Any other buffer type
				// leaves outBuffer null and fails below.
				if (imagRaster.getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE) {
					DataBufferByte dataBuffer = (DataBufferByte) imagRaster.getDataBuffer();
					outBuffer = dataBuffer.getData();
					
				} else if(imagRaster.getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
					DataBufferInt  dataBuffer = (DataBufferInt)imagRaster.getDataBuffer();
					int[] outInt = dataBuffer.getData();
					outBuffer = convertIntToByteArray(outInt);
					outInt = null;
				}
				
				// Band Interleaving    
				if (interleaving == INTLVG_BIL)
				{
			        outBuffer = Compressor.cvtBIPtoBIL( outBuffer, 
						imagRaster.getWidth(), // data width
						numBnds // number of bands
						);
				}
				else if (interleaving == INTLVG_BSQ)
				{
			        outBuffer = Compressor.cvtBIPtoBSQ( outBuffer,    //source raster
						imagRaster.getWidth(),      // data width
						imagRaster.getHeight(),     // data height
						numBnds                  // number of bands
						);
				}

				// Writes in chunks of the BLOB's preferred size. Example: size 32768 and 70000
				// bytes give two full chunks (offsets 0 and 32768), then a 4464-byte remainder
				// from offset 65536.
				int defaultSize = dstBlob.getBufferSize();
				byte[] inBytes = new byte[defaultSize];
				
				int offset = 0;
				int length = 0;
				int writtenBytes = outBuffer.length;
				// <= lets the last full chunk through when the length is an exact multiple of the
				// chunk size; the remainder branch then writes nothing.
				while (offset <= outBuffer.length - defaultSize)
				{
					System.arraycopy(outBuffer, offset, inBytes, 0, defaultSize);
					dbb.write(inBytes);
					offset += defaultSize;
				}
				
				if (offset < outBuffer.length)
				{
					System.arraycopy(outBuffer, offset, inBytes, 0, outBuffer.length - offset); 
					dbb.write(inBytes, 0, outBuffer.length - offset);
				}
				outBuffer = null;
				jpegReadParam = null;
				qTbls = null;
				dcHT = null;
				acHT = null;
				// Streams are closed in order only on success. The catch block closes them again,
				// ignoring failures, because some may still be null.
				compressedStream.close();
				compressedStream = null;
				dbb.close();
				dbb = null;
				iis.close();
				iis = null;
				
		} catch (Exception ep) {

			try {
				compressedStream.close();
			} catch (Exception ec) {
			}
			try {
				dbb.close();
			} catch (Exception ec) {
			}

			try {
				iis.close();
			} catch (Exception ec) {
			}

			compressedStream = null;

			dbb = null;

			iis = null;

			returnString = handleCompressException(ep);

		}
		return returnString;

	}

	/* ********************************************************************
	 * Converts a short array into a byte array
	 * @param data The short array to be converted
	 */
	public static byte[] convertShortToByteArray(short[] data)
			throws IOException {

		// Each short becomes 2 big-endian bytes, so the output is exactly data.length*2 bytes.
		ByteArrayOutputStream b_out = new ByteArrayOutputStream(data.length * 2);
		DataOutputStream d_out = new DataOutputStream(b_out);

		for (int i = 0; i < data.length; i++) {
			d_out.writeShort(data[i]);

		}

		byte[] response = b_out.toByteArray();

		d_out.close();
		b_out.close();

		d_out = null;
		b_out = null;

		return response;
	}

	/* ********************************************************************
	 * Converts a float array into a byte array
	 * @param data The float array to be converted
	 */
	public static byte[] convertFloatToByteArray(float[] data)
			throws IOException {

		// Each float becomes 4 big-endian IEEE 754 bytes. The initial capacity of length*2 is only
		// a hint; the stream grows to length*4.
		ByteArrayOutputStream b_out = new ByteArrayOutputStream(data.length * 2);
		DataOutputStream d_out = new DataOutputStream(b_out);

		for (int i = 0; i < data.length; i++) {
			d_out.writeFloat(data[i]);

		}

		byte[] response = b_out.toByteArray();

		d_out.close();
		b_out.close();

		d_out = null;
		b_out = null;

		return response;
	}

	/* ********************************************************************
	 * Converts an int array into a byte array
	 * @param data The int array to be converted
	 */
	public static byte[] convertIntToByteArray(int[] data) throws IOException {

		// Each int becomes 4 big-endian bytes, so n ints yield 4n bytes.
		ByteArrayOutputStream b_out = new ByteArrayOutputStream(data.length * 4);
		DataOutputStream d_out = new DataOutputStream(b_out);

		for (int i = 0; i < data.length; i++) {
			d_out.writeInt(data[i]);

		}

		byte[] response = b_out.toByteArray();

		b_out.close();
		d_out.close();

		b_out = null;
		d_out = null;

		return response;
	}

    /* ***********************************************************************
     * This method compress a image BLOB and save the results in another BLOB 
     * table.
     * @param method The method used to compress the RASTER BLOB: (JP2-C | JP2-F).
     * @param rdt1   The source table name
     * @param rid1   The source raster id
     * @param rdt2   The destine table name
     * @param rid2   The destine Raster id
     * @param pLevel The pyramid level being compressed
     * @param cellDepth The cell Depth code.
     * @param width         The width of the data
     * @param height        The height of the data
     * @param numBands   The numBands of the block being compressed.
     * @param interleaving  The pixel interleaving type
     * @param cratio -  The cratio = 1/compression ratio. Valid only for JPEG2K and GeoJP2.
     * @param colorspace The color space<br>
     * 					+ - " ", means default<br>
     * 					+ - jpegcolorspace, means JPEG2000 jpeg color space<br>
     * 					+ - graycolorspace, means JPEG2000 grey space<br>
     * 					+ - rgbcolorspace , means JPEG2000 rgb color space<br>
     * 					+ - ycbccolorspace, means JPEG2000 ycbc space<br>
     * @param rowDim The image height.
     * @param colDim The image width.
     * @return If the process does not throw an exception, the string 'NONE'
     *         is returned, otherwise the method returns the 
     *         exception message.
     * 					 
     */
	public static String compressData(String method, final String rdt1,
			final NUMBER rid1, final String rdt2, final NUMBER rid2,
			final int pLevel, final int cellDepth, final long width,
			final long height, final long numBands, final int interleaving,
			final float cratio, final String colorspace, final long rowDim,
			final long colDim) {
		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final String rdt1L = rdt1;
		final NUMBER rid1L = rid1;
		final String rdt2L = rdt2;
		final NUMBER rid2L = rid2;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final String colorspaceL = colorspace;
		final long rowDimL = rowDim;
		final long colDimL = colDim;
		try {
			// Runs the table-to-table JPEG 2000 compression with this class's permissions;
			// escaping checked exceptions come back as getMessage().
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, rdt1L, rid1L,
									rdt2L, rid2L, pLevelL, cellDepthL, widthL,
									heightL, numBandsL, interleavingL, cratioL,
									colorspaceL, rowDimL, colDimL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getMessage();
		}
	}

	/* ***********************************************************************
	 * This method is used to perfom secure compression of a image BLOB and 
	 * save the results in another BLOB table.
	 * @param method The method used to compress the RASTER BLOB: (JP2-C | JP2-F).
	 * @param rdt1   The source table name
	 * @param rid1   The source Raster id
	 * @param rdt2   The destine table name
	 * @param rid2   The destine raster id
	 * @param pLevel The pyramid level being compressed
	 * @param cellDepth The cell Depth code.
	 * @param width         The width of the data
	 * @param height        The height of the data
	 * @param numBands      The numBands of the block being compressed.
	 * @param interleaving  The pixel interleaving type
	 * @param cratio -  The cratio = 1/compression ratio. Valid only for JPEG2K and GeoJP2.
	 * @param colorspace The color space<br>
	 * 					+ - " ", means default<br>
	 * 					+ - jpegcolorspace, means JPEG2000 jpeg color space<br>
	 * 					+ - graycolorspace, means JPEG2000 grey space<br>
	 * 					+ - rgbcolorspace , means JPEG2000 rgb color space<br>
	 * 					+ - ycbccolorspace, means JPEG2000 ycbc space<br>
	 * @param rowDim The image height.
	 * @param colDim The image width.
	 */
	public static String compressDataPrivilege(String method,
			String rdt1, NUMBER rid1, String rdt2, NUMBER rid2,
			int pLevel, int cellDepth, long width, long height, long numBands,
			int interleaving, float cratio, String colorspace, long rowDim,
			long colDim) {
		// JP2-only dispatch for table-to-table compression; any other method returns "-13484;".
		int format;
		String returnString = "NONE";

		format = UNDEFINED; // format is equal 4 (undefined)

		/* ----------------------
		 * Get JP2 request format
		 */
		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		if (format != UNDEFINED) {
			// JPEG 2000 compression
			 	Connection con = null;

				try {
					// The default server-side connection is closed in finally whatever the codec
					// does.
					con = DriverManager
							.getConnection("jdbc:default:connection");
					returnString = GeorJP2Interface.getInstance(con).compressDataJP2(
							format, con, rdt1, rid1, rdt2, rid2, pLevel,
							cellDepth, width, height, numBands, interleaving, cratio,
							colorspace, rowDim, colDim);

				} catch (Exception e) {

					returnString = handleCompressException(e);

				} finally {
						if (con != null) {
							try {
								con.close();
							} catch (SQLException e) {
								// A close failure overwrites the codec's result.
								returnString = handleCompressException(e);
							}
						}
					
				}

			 
			return returnString;
		}

		return "-13484;";
	}

	/* *********************************************************************
	 * This method is used to perform the compression of an image and store
	 * the results into another blob table.
	 * @param method -   The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
	 * @param rdt1       The GeoRaster data table name of the data to be compressed.
	 * @param rid1       The RASTER identification of the data to be compressed.
     * @param rdt2       The GeoRaster data table name for the compressed data
     * @param rid2       The GeoRaster destine row identification
	 * @param pLevel -   The pyramid level being compressed, if it is -1 means for all pyramid levels.
	 * @param cellDepth -The int cell depth code.
     * @param width -    The width of the band block being compressed
     * @param height -   The height of the band block being compressed
     * @param numBands - The numBands of the block being compressed
     * @param interleaving - The pixel interleaving type
     * @param quality -  The quality factor
	 * @param rowDim -   The image height
	 * @param colDim -   The image width
     * @return -         If the process does not throw an exception, the string 'NONE'
     *                   is returned, otherwise the method returns the 
     *                   exception message. 
	 */
	public static String compressData(String method, final String rdt1,
			final NUMBER rid1, final String rdt2, final NUMBER rid2,
			final int pLevel, final int cellDepth, final long width,
			final long height, final long numBands, final int interleaving,
			final int quality, final long rowDim, final long colDim) {
		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final String rdt1L = rdt1;
		final NUMBER rid1L = rid1;
		final String rdt2L = rdt2;
		final NUMBER rid2L = rid2;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;
		final long rowDimL = rowDim;
		final long colDimL = colDim;

		try {
			// Runs the table-based JPEG/Deflate compression with this class's permissions.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, rdt1L, rid1L,
									rdt2L, rid2L, pLevelL, cellDepthL, widthL,
									heightL, numBandsL, interleavingL,
									qualityL, rowDimL, colDimL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getMessage();
		}

	}

	/**
	 * This method is used to perform the compression of an image and store
	 * the results into another blob table.
	 * @param method -   The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
	 * @param rdt1       The GeoRaster data table name of the data to be compressed.
	 * @param rid1       The RASTER identification of the data to be compressed.
     * @param rdt2       The GeoRaster data table name for the compressed data
     * @param rid2       The GeoRaster destine row identification
	 * @param pLevel -   The pyramid level being compressed, if it is -1 means for all pyramid levels.
	 * @param cellDepth -The int cell depth code.
     * @param width -    The width of the band block being compressed
     * @param height -   The height of the band block being compressed
     * @param numBands - The numBands of the block being compressed
     * @param interleaving - The pixel interleaving type
     * @param quality -  The quality factor
	 * @param rowDim -   The image height
	 * @param colDim -   The image width
     * @return -         If the process does not throw an exception, the string 'NONE'
     *                   is returned, otherwise the method returns the 
     *                   exception message. 
     */
    private static String compressDataPrivilege( String method, 
    									 String rdt1,
										 NUMBER rid1,
										 String rdt2,
										 NUMBER rid2,
    									 int pLevel,    
    									 int cellDepth,
									     long width,
									     long height,
    									 long numBands,
    									 int interleaving,    
    									 int quality,
    									 long rowDim,
    								     long colDim
    									 )
    {

		// "JPEG" selects the abbreviated format, in which the tables are not stored with each
		// block.
		if (method.toUpperCase().compareTo("JPEG") == 0 ) 
		{   
    		return compressDataJPEG( JPEG_ABBREV, 
				rdt1, rid1, rdt2, rid2, 
				pLevel, cellDepth,      
    		    width, height, numBands, interleaving, quality, rowDim, colDim
    		    );
		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0 ) 
		{   
			// Deflate needs only table names, raster ids and the level; the image geometry
			// arguments are not used.
			return compressDataDeflate( rdt1, rid1, rdt2, rid2, pLevel );
			
		}
		
		if ( method.toUpperCase().compareTo("JPEG-F") == 0 )
		{   
    		return compressDataJPEG( JPEG_FULL, 
				rdt1, rid1, rdt2, rid2, 
				pLevel, cellDepth,      
    		    width, height, numBands, interleaving, quality, rowDim, colDim
    		    );
		}
		
		// An unknown method returns "NONE" and compresses nothing.
		return "NONE";
		
    
    }

    /**
     * This method is used to perfom compression of a image BLOB and save the
     * results in another BLOB table. 
	 * @param method -   The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
     * @param rs		+- A ResultSet instance with the raster BLOB rows to be
     *                   +compressed
	 * @param rid1       The RASTER identification of the data to be compressed.
     * @param rdt2       The GeoRaster data table name for the compressed data
     * @param rid2       The GeoRaster destine row identification
	 * @param pLevel -   The pyramid level being compressed, if it is -1 means for all pyramid levels.
	 * @param cellDepth -The int cell depth code.
     * @param width -    The width of the band block being compressed
     * @param height -   The height of the band block being compressed
     * @param numBands - The numBands of the block being compressed
     * @param interleaving - The pixel interleaving type
     * @param quality -  The quality factor
	 * @param rowDim -   The image height
	 * @param colDim -   The image width
     * @return -         If the process does not throw an exception, the string 'NONE'
     *                   is returned, otherwise the method returns the 
     *                   exception message. 
     */
    public static String compressDataP( String method,
    									 final ResultSet rs,
										 final NUMBER rid1,
										 final String rdt2,
										 final NUMBER rid2,
    									 final int pLevel,    
    									 final int cellDepth,   
    									 final long width,
    									 final long height,
    									 final long numBands,
    									 final int interleaving,    
    									 final int quality,
    									 final long rowDim,
    								     final long colDim
    									 )
    {
    	// Copies the arguments into locals for the anonymous action below.
    	final String methodL = method;
    	final ResultSet rsSrcL = rs;
    	final NUMBER  rid1L = rid1;
    	final String rdt2L = rdt2;
    	final NUMBER rid2L = rid2;
    	final int  pLevelL = pLevel;
    	final int  cellDepthL = cellDepth;
    	final long  widthL = width;
    	final long heightL = height;
    	final long numBandsL = numBands;
    	final int interleavingL = interleaving;
    	final int qualityL = quality;
    	final long rowDimL = rowDim;
    	final long colDimL = colDim;
    	
		try {
 		   // Runs the result-set-driven compression with this class's permissions.
 		   return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			    
	          public Object run() throws java.sql.SQLException,java.io.IOException,Exception
	          {
	    		    return compressDataPrivilege( methodL,
	 	           		rsSrcL,
	    				rid1L,
	    				rdt2L, 
	    				rid2L,
	    				pLevelL,
	    				cellDepthL,
	    				widthL,
						heightL,
						numBandsL,
						interleavingL,
	    				qualityL,
	    				rowDimL,
	    				colDimL
	    				);
	    				    		 	        	      
	    	      }
		     });
	        } catch( PrivilegedActionException e ) 
	         {
			    return e.getException().getMessage();
			 }
    
    }
    
    /**
     * This method is used to perfom compression of a image BLOB and save the
     * results in another BLOB table. 
     * @param method -   The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
     * @param rs         The ResultSet with the raster rows to be compressed
     * @param rid1     	The RASTER identification of the data to be compressed.
     * @param rdt2       The GeoRaster data table name for the compressed data
     * @param rid2       The GeoRaster destine row identification
     * @param pLevel -   The pyramid level being compressed, if it is -1 means for all pyramid levels.
     * @param cellDepth -The int cell depth code.
     * @param width -    The width of the band block being compressed
     * @param height -   The height of the band block being compressed
     * @param numBands - The numBands of the block being compressed
     * @param interleaving - The pixel interleaving type
     * @param quality -  The quality factor
     * @param rowDim -   The image height
     * @param colDim -   The image width
     * @return -         If the process does not throw an exception, the string 'NONE'
     *                   is returned, otherwise the method returns the 
     *                   exception message. 
     */
     private static String compressDataPrivilege( String method,
    	 						 ResultSet rs,
								 NUMBER rid1,
								 String rdt2,
								 NUMBER rid2,
    	 						 int pLevel,    
    	 						 int cellDepth,   
    	 						 long width,
								 long height,
    	 						 long numBands,
    	 						 int interleaving,    
    	 						 int quality,
    	 						 long rowDim,
    							 long colDim
    									 )
    {
 
		// Dispatch for the result-set variants; an unknown method returns "NONE" without reading
		// rs.
		if (method.toUpperCase().compareTo("JPEG") == 0 ) 
		{   
    		return compressDataJPEGP( JPEG_ABBREV, 
				rs, rid1, rdt2, rid2, 
				pLevel, cellDepth,      
    		    width, height, numBands, interleaving, quality, rowDim, colDim
    		    );
		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0 ) 
		{	
			return compressDataDeflateP( rs, rid1, rdt2, rid2 );
		
		}
		
		if ( method.toUpperCase().compareTo("JPEG-F") == 0 )
		{   
    		return compressDataJPEGP( JPEG_FULL, 
				rs, rid1, rdt2, rid2, 
				pLevel, cellDepth,      
    		    width, height, numBands, interleaving, quality, rowDim, colDim
    		    );
		}
		
		return "NONE";
		
    
    }

    /**
     * This method is used to perform the decompression from one blob table to 
     * other blob table.
     * @param method	The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
     * @param rs        The ResultSet with the compressed blocks
     * @param rid1      The raster identification of the compressed data
     * @param rdt2      The GeoRaster data table name for the decompressed data
     * @param rid2		The GeoRaster destine row identification
     * @param pLevel    The pyramid level for the block being uncompressed, for all 
     *                  pyramid levels means -1
     * @param cellDepth The cell depth code
     * @param numBands	The number of bands
     * @param interleaving The pixel interleaving type.
     * @param quality   The quality factor.
     * @return The name of the exception or "NONE" if it hasn't been any exception
     */
	public static String decompressDataP( String method,
    					final ResultSet rs,
						final NUMBER rid1,
						final String rdt2,
						final NUMBER rid2,
    					final int pLevel,    
    					final int cellDepth,   
    					final long numBands,
    					final int interleaving,    
    					final int quality
    									 )
	{
		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final ResultSet rdt1L = rs;
		final NUMBER rid1L = rid1;
		final String rdt2L = rdt2;
		final NUMBER rid2L = rid2;
		final int pLevelL = pLevel;
		final int cellDepthL = cellDepth;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;
		try {
			// Runs the result-set-driven decompression with this class's permissions.
			return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			
			  public Object run() throws java.sql.SQLException,java.io.IOException,Exception
			  {
				   return decompressDataPPrivilege( methodL,
							rdt1L,
							rid1L,
							rdt2L,
							rid2L,
							pLevelL,
							cellDepthL,
							numBandsL,
							interleavingL,
							qualityL
							);
								    		 	        	      
			  }
			});
		} catch( PrivilegedActionException e ) 
		{
			return e.getException().getMessage();
		}
		
	}

    /**
     * This method is used to perform the decompression from one blob table to 
     * other blob table.
     * @param method	The method used to compress the RASTER BLOB: JPEG, JPEG-F and DEFLATE.
     * @param rs        The ResultSet with the compressed blocks
     * @param rid1      The raster identification of the compressed data
     * @param rdt2      The GeoRaster data table name for the decompressed data
     * @param rid2		The GeoRaster destine row identification
     * @param pLevel    The pyramid level for the block being uncompressed, for all 
     *                  pyramid levels means -1
     * @param cellDepth The cell depth code
     * @param numBands	The number of bands
     * @param interleaving The pixel interleaving type.
     * @param quality   The quality factor.
     * @return The name of the exception or "NONE" if it hasn't been any exception
     */
	private static String  decompressDataPPrivilege( String method,
											 ResultSet rs, 
                                             NUMBER rid1,
											 String rdt2,
											 NUMBER rid2,    
                                             int pLevel,
                                             int cellDepth,   
                                             long numBands,
											 int interleaving,    
                                             int quality
                                                     )
    {

		// Result-set decompression dispatch; an unknown method returns "NONE" without reading rs.
		if (method.toUpperCase().compareTo("JPEG") == 0 ) 
		{   
			
			return decompressDataJPEGP( JPEG_ABBREV,
				rs, rid1, rdt2, rid2,
				pLevel, cellDepth,
				numBands, interleaving, quality
			);

		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0 ) 
		{   
			return decompressDataDeflateP( rs, rid1, rdt2, rid2);
		}
		
		if ( method.toUpperCase().compareTo("JPEG-F") == 0 )
		{   
			return decompressDataJPEGP( JPEG_FULL, 
				rs, rid1, rdt2, rid2,
				pLevel, cellDepth,
				numBands, interleaving, quality
			);
		}
		
		return "NONE";
		
    
    
    }

    /**
     * This method is used to perfom compression of the image blocks of one
     * BLOB table and save the results in another BLOB table. 
     * @param mode      The JPEG format type, ABBREV or FULL
     * @param rdt1      The GeoRaster data table name of the data to be compressed
     * @param rid1      The raster identification of the data to be compressed
     * @param rdt2      The GeoRaster data table name for the compressed data
     * @param rid2		The GeoRaster destine row identification
     * @param pLevel    The pyramid level being compressed, for all pyramid levels
     *                  means -1
     * @param cellDepth The cell depth code
     * @param width		The width of the data
     * @param height	The height of the data
     * @param numBands	The number of bands
     * @param interleaving The pixel interleaving type
     * @param quality   The quality factor.
     * @param rowDim 	The image height
     * @param colDim 	The image width
     * @return The name of the exception or "NONE" if it hasn't been any exception
     */
	public static String compressDataJPEG( int mode,
								 String rdt1,
								 NUMBER rid1,
								 String rdt2,
								 NUMBER rid2,
								 int pLevel,
								 int cellDepth,
								 long width,
								 long height,
								 long numBands,
								 int interleaving,
								 int quality,
								 long rowDim,
								 long colDim
								 )
	{
		// rdt2/rid2 rows are the destinations written with compressed data, and rdt1/rid1 rows
		// supply the raw blocks.
		String returnString = "NONE";

		PreparedStatement pdstmt = null;
		PreparedStatement dstmt = null;
		ResultSet prs = null;
		ResultSet rs = null;

		Connection con = null;

		// The default block size is width x height. It is replaced per row only in the all-levels
		// pass.
		long scaledWidth = width;
		long scaledHeight = height;

		try
		{
			con = DriverManager.getConnection ("jdbc:default:connection:");

			// Both names are validated before being concatenated into SQL.
			rdt1 = qualifiedTableName(con, rdt1);
			rdt2 = qualifiedTableName(con, rdt2);
			// If the pyramid level is -1, then need to compress all levels, otherwise only the
			// desired pyramid level
			if (pLevel != -1)
			{
				dstmt = con.prepareStatement("select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from "+rdt2+" where rasterid = ? and pyramidlevel = ? for update");

				((OraclePreparedStatement)dstmt).setNUMBER(1, rid2);
				dstmt.setInt(2, pLevel);
			}
			else
			{
				// In the all-levels pass the rows are ordered by level and block numbers and
				// locked FOR UPDATE for writing.
				dstmt = con.prepareStatement("select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from "+rdt2+" where rasterid = ? order by pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber for update");

				((OraclePreparedStatement)dstmt).setNUMBER(1, rid2);
			}
			// Holds the locks on every destination row until the transaction ends.
			rs = dstmt.executeQuery();

			// Loop through each row to compress the requested levels
			String updateSQL =  "select rasterblock from "+rdt1+" where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ?";

			pdstmt = con.prepareStatement(updateSQL);

			while ( rs.next() )
			{
				int curLevel;
				// Reset per row, so a deflated block does not affect the next one.
				boolean isDeflated = false;

				// With a fixed level, no deflate marker and no scaled size are applied; every
				// block is JPEG-encoded at width x height.
				if (pLevel != -1)
				{
					curLevel = pLevel;
					((OraclePreparedStatement)pdstmt).setNUMBER(1, rid1);
					pdstmt.setInt(2, curLevel);
					pdstmt.setInt(3, rs.getInt(2));
					pdstmt.setInt(4, rs.getInt(3));
					pdstmt.setInt(5, rs.getInt(4));
				}
				else
				{
					curLevel = rs.getInt(2);
					// Negative pyramid levels hold deflated blocks
					if (curLevel < 0)
					{
						isDeflated = true;
					}

					((OraclePreparedStatement)pdstmt).setNUMBER(1, rid1);
					pdstmt.setInt(2, curLevel);
					pdstmt.setInt(3, rs.getInt(3));
					pdstmt.setInt(4, rs.getInt(4));
					pdstmt.setInt(5, rs.getInt(5));

					// Blocks of reduced pyramid levels use the scaled image size
					if (!isDeflated)
					{
						// Pyramid level n holds the image reduced by 2^n. Example: colDim 1000 at
						// level 3 gives 1000/8 = 125 columns.
						int scale = (int) Math.pow(2, curLevel);
						long levelWidth = colDim / scale;
						long levelHeight = rowDim / scale;
						// The reduced size is used only when it fits in half the block in both
						// directions; otherwise the full block size is kept. Example: a 125x100
						// level in a 512x512 block is encoded as 125x100, while a 300-wide level
						// stays 512x512.
						if (curLevel > 0 && levelWidth <= width/2 && levelHeight <= height/2)
						{
							scaledWidth = levelWidth;
							scaledHeight = levelHeight;
						}
						else
						{
							scaledWidth = width;
							scaledHeight = height;
						}
					}
				}

				prs = pdstmt.executeQuery();

				// A destination block with no source row aborts with "-13485;".
				if ( !prs.next() )
				{
					/* *********************************************
					 * Oracle.close
					 */
					prs.close();
					rs.close();
					pdstmt.close();
					dstmt.close();
					con.close();

					throw new GeoRasterException( "-13485;" );
				}

				oracle.sql.BLOB raster_block = (oracle.sql.BLOB)prs.getBlob(1);

				oracle.sql.BLOB compressed_block = (oracle.sql.BLOB)rs.getBlob(1);

				// Compress the data
				if ( raster_block.length() > 0 )
				{
					String compressResult;
					if (isDeflated)
					{
						compressResult = compressDataDeflate( raster_block, compressed_block );
					}
					else
					{
						compressResult = compressDataJPEGScalable( mode,
								raster_block,
								compressed_block,
								cellDepth,
								scaledWidth,
								scaledHeight,
								numBands,
								interleaving,
								quality
								);
					}
					// The first failing block closes everything and returns its message; earlier
					// blocks keep their compressed data.
					if (compressResult.toUpperCase().compareTo("NONE") !=0)
					{
						/* *********************************************
						 * Oracle.close
						 */
						prs.close();
						rs.close();
						pdstmt.close();
						dstmt.close();
						con.close();

						return compressResult;
					}
				}
			}

			/* *********************************************
			 * Oracle.close
			 */
			try
			{
				prs.close();
				rs.close();
				pdstmt.close();
				dstmt.close();
				con.close();
				return returnString;
			}
			catch( Exception e )
			{
				throw new GeoRasterException( "-13485;" );
			}

		}
		catch( Exception e )
		{

			// Best-effort cleanup; each handle may be null or already closed.
			try{ pdstmt.close(); } catch( Exception ec ){ }
			try{ dstmt.close(); } catch( Exception ec ){ }
			try{ prs.close(); } catch( Exception ec ){ }
			try{ rs.close(); } catch( Exception ec ){ }
			try{ con.close(); } catch( Exception ec ){ }

			returnString = handleCompressException( e );

		}

		return returnString;
	}

    /**
     * This method is used to perfom compression of a image BLOB and save the
     * results in another BLOB table. 
     * @param mode      The JPEG format type, ABBREV or FULL
	 * @param rs 		The ResultSet with the georaster rows for compression
	 * @param rid1      The raster identification of the data to be compressed
	 * @param rdt2      The GeoRaster data table name for the compressed data
	 * @param rid2		The GeoRaster destine row identification
	 * @param pLevel    The pyramid level for the block being compressed, for all 
	 *                  pyramid levels means -1
	 * @param cellDepth The cell depth code
	 * @param width		The width of the data
	 * @param height	The height of the data
	 * @param numBands	The number of bands
	 * @param interleaving The pixel interleaving type.
	 * @param quality   The quality factor.
	 * @param rowDim 	The image height
	 * @param colDim 	The image width
	 * @return The name of the exception or "NONE" if it hasn't been any exception
	 */
	public static String compressDataJPEGP( int mode,
								 ResultSet rs,
                                 NUMBER rid1,
								 String rdt2,
								 NUMBER rid2,
                                 int pLevel,
                                 int cellDepth,   
                                 long width,
                                 long height,
                                 long numBands,
                                 int interleaving,    
                                 int quality,
                                 long rowDim,
                                 long colDim
                                                     )
    {

    	// Rows of rs are: 1 raster id, 2 pyramid level, 3 band, 4 row, 5 column, 6 raw BLOB. The
    	// compressed result goes into rdt2/rid2.
    	String returnString = "NONE"; 
    	PreparedStatement pdstmt = null;
    	ResultSet prs = null;
    	
    	long scaledWidth, scaledHeight;
	
		int count = 0;
    	
    	Connection con = null;
    	
		boolean isDeflated = false;
		
    	try 
    	{
    		
    	
    		while (rs.next()) 
    		{	
    			// Check if the rs returned is from the desired raster
    			if(rs.getInt(1) != rid1.intValue()) continue;
    				
        		scaledWidth = 0;
        		scaledHeight = 0;
        		count++;
        			
          		// A new default connection handle is taken for every matching row.
          		con = DriverManager.getConnection ("jdbc:default:connection:");
              	            	
	     		// Negative pyramid levels hold deflated blocks
	     		isDeflated = false;
	     		int pLevel2 = rs.getInt(2);
	     		// A negative level marks a block that is compressed with Deflate instead of JPEG.
	     		if(pLevel2 <0){
	     			isDeflated = true;
	     		}
	     		
    			// Get the block to be inserted
 	     		String updateSQL =  "select rasterblock from "+qualifiedTableName(con, rdt2)+" where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ? for update";
    			pdstmt = con.prepareStatement(updateSQL);
                
    			((OraclePreparedStatement)pdstmt).setNUMBER(1, rid2);
	     		((OraclePreparedStatement)pdstmt).setInt(2, pLevel2);
    			int band = rs.getInt(3);
    			int rowBlocknumber = rs.getInt(4);
    			int colBlocknumber = rs.getInt(5);
    			if( _debug )
    			{
    				System.out.println("##J#start####"+rowBlocknumber+"###"+colBlocknumber+"####"+band);
    			}
   			((OraclePreparedStatement)pdstmt).setInt(3, band);
	 		((OraclePreparedStatement)pdstmt).setInt(4, rowBlocknumber);
	 		((OraclePreparedStatement)pdstmt).setInt(5, colBlocknumber);
    			prs = pdstmt.executeQuery();
   			
        		// Blocks of reduced pyramid levels use the scaled image size
        		if (!isDeflated)
    			{
        			// Same pyramid size rule as compressDataJPEG. Level 0, a negative level, or a
        			// reduced size larger than half the block keeps width x height.
        			int scale = (int) Math.pow(2,pLevel2);
        			scaledWidth = colDim / scale;
        			scaledHeight = rowDim / scale;
        			if (pLevel2 <= 0 || scaledWidth > width/2 || scaledHeight > height/2 )
        			{
        				scaledWidth = width;
        				scaledHeight = height;
        			}  
        			
        		}
   			
   			//--------------------------------------------------------
   			// Perform the compression
	 		if ( prs.next() )
        		{
	 			oracle.sql.BLOB raster_block = (oracle.sql.BLOB)rs.getBlob(6);
       		
	 			oracle.sql.BLOB compressed_block = (oracle.sql.BLOB)prs.getBlob(1);
                	
	 			// Compress the data
	 			if (raster_block.length() > 0)
        			{
	 				if (isDeflated)
        				{
	 					returnString = compressDataDeflate( raster_block, compressed_block );
        				}else
        				{ 	
	 					returnString = compressDataJPEGScalable( mode, 
	 							raster_block,	
									compressed_block,
									cellDepth,
	        		                scaledWidth,
	        		                scaledHeight,
		  							numBands,
									interleaving,
									quality
     						);
        				}
        				// The first failure ends the pass and its message is returned.
        				if (returnString.toUpperCase().compareTo("NONE") !=0)
        				{
        					/* *********************************************
        					 * Oracle.close
        					 */
        					rs.close();
        					prs.close();
 		                   	pdstmt.close();
		                 	con.close();
        					return returnString;
        				}
        			
	 			}
                                                          
	 		} else 
        		{
      			
        			/* *********************************************
        			 * Oracle.close
        			 */
        			rs.close();
	 			prs.close();
	 			pdstmt.close();
	 			con.close();
				throw new GeoRasterException( "-13485;" );
        		
        		}
	 		prs.close();
	 		pdstmt.close();
        		if( _debug )
	 			System.out.println("##J#end####"+rowBlocknumber+"###"+colBlocknumber+"####"+band);
        	}       
    	/* *********************************************
    	 * Oracle.close
    	 */
    	rs.close();
    	con.close();    	

    } catch( Exception e ) 
    {
				if( _debug ) e.printStackTrace();
       
				try{ pdstmt.close(); } catch( Exception ec ){ } 
				try{ rs.close(); } catch( Exception ec ){ }     	
				try{ prs.close(); } catch( Exception ec ){ }    	
				try{ con.close(); } catch( Exception ec ){ } 
				returnString = handleCompressException( e );
	}
        		
	return returnString;
    }
	
    /**
     * This method is used to perfom deflate compression of the image blocks of
     * one BLOB table and save the results in another BLOB table. 
	 * @param rdt1      The GeoRaster data table name of the data to be compressed
     * @param rid1      The raster identification of the data to be compressed
     * @param rdt2      The GeoRaster data table name for the compressed data
     * @param rid2		The GeoRaster destine row identification
     * @param pLevel    The pyramid level being compressed, for all pyramid levels
     *                  means -1
     */
	public static String compressDataDeflate( String rdt1,
								  NUMBER rid1,
    	 						  String rdt2,
								  NUMBER rid2,
    	 						  int pLevel
									)
    {
    	// Table-to-table Deflate: raw blocks from rdt1/rid1 are compressed into the locked rows of
    	// rdt2/rid2.
    	String returnString = "NONE"; 

    	PreparedStatement pdstmt = null;
    	PreparedStatement dstmt = null;
    	ResultSet prs = null;
    	ResultSet rs = null;

    	
    	Connection con = null;
    	
		int curLevel = 0;
    	
		try 
		{
			
	    	// Get the connection
			con = DriverManager.getConnection ("jdbc:default:connection:");
			
        	// Both names are validated before being concatenated into SQL.
        	rdt1 = qualifiedTableName(con, rdt1);
        	rdt2 = qualifiedTableName(con, rdt2);
        	// If the pyramid level is -1, then need to compress all levels, otherwise only the
        	// desired pyramid level
        	if (pLevel != -1)
        	{
        		dstmt = con.prepareStatement("select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from "+rdt2+" where rasterid = ? and pyramidlevel = ? for update");

            	((OraclePreparedStatement)dstmt).setNUMBER(1, rid2);
            	dstmt.setInt(2, pLevel);
            } 
            else
            {
            	dstmt = con.prepareStatement("select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from "+rdt2+" where rasterid = ? for update");
            
            	((OraclePreparedStatement)dstmt).setNUMBER(1, rid2);
            }
            // The destination rows are listed and locked; each one is then matched to its source
            // block.
            rs = dstmt.executeQuery();		
            
            // Loop through each row to compress the requested levels
           	String updateSQL =  "select rasterblock from "+rdt1+" where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ?";
           	
          	pdstmt = con.prepareStatement(updateSQL);

			while ( rs.next() )
        	{
				
        		
				// With a fixed level the block numbers are columns 2 to 4; otherwise they are
				// columns 3 to 5 after pyramidlevel.
				if (pLevel != -1)
				{
					curLevel = pLevel;
		   			((OraclePreparedStatement)pdstmt).setNUMBER(1, rid1);
			 		pdstmt.setInt(2, curLevel);
		    		pdstmt.setInt(3, rs.getInt(2));
			 		pdstmt.setInt(4, rs.getInt(3));
			 		pdstmt.setInt(5, rs.getInt(4));  				
				}
	        	else
	        	{
	        		curLevel = rs.getInt(2);
                			
		   			((OraclePreparedStatement)pdstmt).setNUMBER(1, rid1);
			 		pdstmt.setInt(2, curLevel);
		    		pdstmt.setInt(3, rs.getInt(3));
			 		pdstmt.setInt(4, rs.getInt(4));
			 		pdstmt.setInt(5, rs.getInt(5));

	        	}

   				prs = pdstmt.executeQuery();   
				
		 		if ( prs.next() )
	        	{
		 			oracle.sql.BLOB raster_block = (oracle.sql.BLOB)prs.getBlob(1);
		 			
			 		oracle.sql.BLOB compressed_block = (oracle.sql.BLOB)rs.getBlob(1);

	        		// Compress the data
	                if ( raster_block.length() > 0 )
	                {
               			returnString = compressDataDeflate( raster_block, compressed_block );
		        		if (returnString.toUpperCase().compareTo("NONE") !=0)
		        		{
		        			/* *********************************************
		        			 * Oracle.close
		        			 */
		        			prs.close();
		        			rs.close();
		        			pdstmt.close();
		        			dstmt.close();
		 		            con.close();
		 		            
		        			return returnString;
		        		}
		        	
		 			}
 		                                                      
		 		} else 
	        	{
	      			
	        		/* *********************************************
	        		 * Oracle.close
	        		 */
	        		prs.close();
	        		rs.close();
	        		pdstmt.close();
	        		dstmt.close();
	 		        con.close();
	 		        
	     			throw new GeoRasterException( "-13485;" );
		        
	        	}
	            	
        	}       
			/* *********************************************
			 * Oracle.close
			 */
			prs.close();
			rs.close();
			pdstmt.close();
			dstmt.close();
			con.close();

		} 
		catch( Exception e )
		{ 
			
			try{ pdstmt.close(); } catch( Exception ec ){ }
			try{ dstmt.close(); } catch( Exception ec ){ }
			try{ prs.close(); } catch( Exception ec ){ }
			try{ rs.close(); } catch( Exception ec ){ }    	
			try{ con.close(); } catch( Exception ec ){ }    	

			returnString = handleCompressException( e );
			
		} 
		
		return returnString;
    }
    
    /**
     * This method is used to perfom compression of a image BLOB and save the
     * results in another BLOB table. 
     * @param rs         The ResultSet with the raster rows to be compressed
     * @param rid1       The RASTER identification of the data to be compressed.
     * @param rdt2      The GeoRaster data table name for the compressed data
     * @param rid2		The GeoRaster destine row identification
     */
	public static String compressDataDeflateP( ResultSet rs,
								 NUMBER rid1,
								 String rdt2,
								 NUMBER rid2
									)
	{

		// Rows of rs are: id, level, band, row, column, raw BLOB at column 6. The compressed data
		// goes into the matching locked row of rdt2.
		String returnString = "NONE"; 
	
		Connection con = null;
		PreparedStatement pdstmt = null;
		ResultSet prs = null;

		try 
		{

			con = DriverManager.getConnection ("jdbc:default:connection:");
			
            // Debug-only row count printed to standard output.
            if( _debug )
            {
                pdstmt = con.prepareStatement( "select count(*) from mdsys.SDO_GR_RDT_1");
                prs = pdstmt.executeQuery();
                if (prs.next())
                {
                    System.out.println("##222###########^^^^^^^^^-->"+prs.getInt(1));
                }
                prs.close();
                pdstmt.close();
            }
            
            while ( rs.next() )
	    	{
				// Check if the rs returned is from the desired raster
				if(rs.getInt(1) != rid1.intValue()) continue;


            	// Get the block to be inserted
         		String updateSQL =  "select rasterblock from "+qualifiedTableName(con, rdt2)+" where rasterid = ? and pyramidlevel = ? and bandblocknumber = ?  and rowblocknumber = ? and columnblocknumber = ? for update";

            	pdstmt = con.prepareStatement(updateSQL);

	    		int band = rs.getInt(3);
	    		int rowBlocknumber = rs.getInt(4);
	    		int colBlocknumber = rs.getInt(5);
                if( _debug )
                {
                        System.out.println("###start####"+rowBlocknumber+"###"+colBlocknumber+"####"+band);
                    }
	    		
		   		((OraclePreparedStatement)pdstmt).setNUMBER(1, rid2);
		 		((OraclePreparedStatement)pdstmt).setInt(2, rs.getInt(2));
		 		((OraclePreparedStatement)pdstmt).setInt(3, band);
		 		((OraclePreparedStatement)pdstmt).setInt(4, rowBlocknumber);
		 		((OraclePreparedStatement)pdstmt).setInt(5, colBlocknumber);
		 		
                prs = pdstmt.executeQuery();   
           

		 		if ( prs.next() )
            	{
		 			// Here compressed_block holds the raw source from rs, and raster_block is the
		 			// destination; the names are the reverse of their roles.
		 			oracle.sql.BLOB compressed_block = (oracle.sql.BLOB)rs.getBlob(6);
		 			oracle.sql.BLOB raster_block = (oracle.sql.BLOB)prs.getBlob(1);
	  		                	
			 		// Compress the data
                    if ( compressed_block.length() > 0 )
                    {
		                returnString = compressDataDeflate( compressed_block, raster_block );

		            
		        		if (returnString.toUpperCase().compareTo("NONE") !=0)
		        		{
		        			/* *********************************************
		        			 * Oracle.close
		        			 */
		        			rs.close();
		        			prs.close();
                    		pdstmt.close();
		                 	con.close();
							return returnString;
		        		}
		        	
		 			}
                	                                                      
		 		} else 
            	{
          			
            		/* *********************************************
            		 * Oracle.close
            		 */
            		rs.close();
            		prs.close();
            		pdstmt.close();
		 	        con.close();
				
	     			throw new GeoRasterException( "-13485;" );
		        
            	}    	
		 		prs.close();
                pdstmt.close();

		 		if( _debug )
		 		{
		 			System.out.println("###Done####"+rowBlocknumber+"###"+colBlocknumber+"####"+band);
		 		}
		 		
		 		
            	
	    	}       
			/* *********************************************
			 * Oracle.close
			 */
	    	rs.close();
	 		con.close();

		} 
		catch( Exception e )
		{ 
			if( _debug )
			{
				e.printStackTrace();
			}
			try{ pdstmt.close(); } catch( Exception ec ){ }
			try{ rs.close(); } catch( Exception ec ){ }    	
			try{ prs.close(); } catch( Exception ec ){ }    	
			try{ con.close(); } catch( Exception ec ){ } 			

			returnString = handleCompressException( e );
			
		} 
		
		return returnString;
	}

	/* *************************************
	 * This method compress a image BLOB and save the results in another BLOB.
	 * 
	 * @param method The method used to compress the RASTER BLOB: (JP2-C | JP2-F).
	 * @param srcBlob   The source BLOB.
	 * @param dstBlobs  An array with one position for the destination BLOB.
	 * @param cellDepth - The int cell dept code.
	 * @param width     The width of the data.
	 * @param height    The height of the data.
	 * @param numBands  The numBands of the block being compressed.
	 * @param interleaving - The pixel interleaving type
	 * @param cratio - The cratio=1/compression ratio. Valid only for JPEG2K and GeoJP2.
	 * @param colorspace The colorspace parameter. Valid only for JPEG2K and GeoJP2.
	 * 					 
	 */
	public static String compressData(String method, final BLOB srcBlob,
			final oracle.sql.BLOB[] dstBlobs, final int cellDepth,
			final long width, final long height, final long numBands,
			final int interleaving, final float cratio, final String colorspace) {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final BLOB srcL = srcBlob;
		final BLOB[] dstL = dstBlobs;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final String colorspaceL = colorspace;

		try {
			// Runs the BLOB-to-BLOB JPEG 2000 compression with this class's permissions.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, srcL, dstL,
									cellDepthL, widthL, heightL, numBandsL,
									interleavingL, cratioL, colorspaceL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getLocalizedMessage();
		}

	}

	/**
	 * This method compress a image BLOB and save the results in another BLOB.
	 * 
	 * @param method       The method used to compress the RASTER
	 *            BLOB: (JP2-C | JP2-F).
	 * @param srcBlob      The source BLOB.
	 * @param dstBlobs     An array with one position for the destination BLOB.
	 * @param cellDepth    The int cell dept code.
	 * @param width        The width of the data
	 * @param height       The height of the data
	 * @param numBands     The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The cratio = 1/compression ratio. Valid only for
	 *            JPEG2K and GeoJP2.
	 * @param colorspace   The colorspace parameter. Valid only for JPEG2K and
	 *            GeoJP2.
	 */
	private static String compressDataPrivilege(String method, BLOB srcBlob,
			final oracle.sql.BLOB[] dstBlobs, final int cellDepth,
			final long width, final long height, final long numBands,
			final int interleaving, final float cratio, final String colorspace) {

		/* ----------------------
		 * Get JP2 request format
		 */
		int format = UNDEFINED;

		// JP2-only dispatch; any other method returns "-13484;".
		String returnString = "NONE";

		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		if (format != UNDEFINED) {
			// JPEG 2000 compression
			Connection con = null;
			try {

				con = DriverManager.getConnection("jdbc:default:connection");

				// Uses the scalable JP2 path, which streams from the source BLOB into dstBlobs[0].
				returnString = GeorJP2Interface.getInstance(con).compressDataJP2Scalable(
						format, srcBlob, dstBlobs[0], cellDepth, width, height,
						numBands, interleaving, cratio, colorspace);

			} catch (Exception e) {

				returnString = handleCompressException(e);
			} finally {
				if (con != null)
					try {
						// A close failure replaces the codec result.
						con.close();
					} catch (SQLException e) {
						returnString = handleCompressException(e);
					}
			}

			return returnString;
		}

		return "-13484;";

	}

	/**
	 * This method compress a image BLOB and save the results in another BLOB.
	 * 
	 * @param method The method used to compress the RASTER BLOB:
	 *            (JPEG | JPEG-F | DEFLATE).
	 * @param srcBlob The source BLOB.
	 * @param dstBlobs An array with one position for the destination BLOB.
	 * @param cellDepth The int cell dept code.
	 * @param width The width of the data
	 * @param height The height of the data
	 * @param numBands The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param quality The quality factor.
	 */
	public static String compressData(String method, final BLOB srcBlob,
			final oracle.sql.BLOB[] dstBlobs, final int cellDepth,
			final long width, final long height, final long numBands,
			final int interleaving, final int quality) {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final BLOB srcL = srcBlob;
		final BLOB[] dstL = dstBlobs;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;

		try {
			// Runs the BLOB-to-BLOB JPEG/Deflate compression with this class's permissions.
			return (String) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, srcL, dstL,
									cellDepthL, widthL, heightL, numBandsL,
									interleavingL, qualityL);

						}
					});
		} catch (PrivilegedActionException e) {
			return e.getException().getMessage();
		}

	}

	/**
	 * This method compress a image BLOB and save the results in another BLOB.
	 * 
	 * @param method       The method used to compress the RASTER
	 *            BLOB: (JPEG | JPEG-F | DEFLATE).
	 * @param srcBlob      The source BLOB.
	 * @param dstBlobs     An array with one position for the destination BLOB.
	 * @param cellDepth    The int cell dept code.
	 * @param width        The width of the data
	 * @param height       The height of the data
	 * @param numBands     The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param quality      The quality factor.
	 */
	private static String compressDataPrivilege(String method, BLOB srcBlob,
			BLOB[] dstBlobs, int cellDepth, long width, long height,
			long numBands, int interleaving, int quality) {

		if (method.toUpperCase().compareTo("JPEG") == 0) {

			// BLOB-to-BLOB JPEG always goes through the streaming encoder, which reads tiles from
			// the BLOB instead of loading the whole block.
			return compressDataJPEGScalable(JPEG_ABBREV, srcBlob,
					dstBlobs[0], cellDepth, width, height, numBands,
					interleaving, quality);

		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0) {

			return compressDataDeflate(srcBlob, dstBlobs[0]);

		}

		if (method.toUpperCase().compareTo("JPEG-F") == 0) {

			return compressDataJPEGScalable(JPEG_FULL, srcBlob,
					dstBlobs[0], cellDepth, width, height, numBands,
					interleaving, quality);
		}

		// An unknown method returns "NONE" and leaves dstBlobs[0] untouched.
		return "NONE";

	}

	/**
	 * This method compresses a byte array and returns the compressed bytes.
	 * 
	 * @param method       The method used to compress the data: (JP2-C | JP2-F).
	 * @param srcBlob      The data to compress.
	 * @param con          The database connection.
	 * @param cellDepth    The int cell dept code.
	 * @param width        The width of the data
	 * @param height       The height of the data
	 * @param numBands     The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The cratio = 1/compression ratio. Valid only for
	 *            JPEG2K and GeoJP2.
	 * @param colorspace   The colorspace parameter. Valid only for JPEG2K and
	 *            GeoJP2.
	 * @param bufferSize   The buffer size
	 */
	public static byte[] compressData(String method, final byte[] srcBlob,
			final Connection con, final int cellDepth, final long width,
			final long height, final long numBands, final int interleaving,
			final float cratio, final String colorspace, final int bufferSize)
			throws GeoRasterException, java.lang.Exception {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final byte[] srcL = srcBlob;
		final Connection connL = con;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final float cratioL = cratio;
		final String colorspaceL = colorspace;
		final int bufferSizeL = bufferSize;
		try {
			// Byte-array variant: checked exceptions are rethrown unwrapped instead of being
			// turned into strings.
			return (byte[]) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, srcL, connL,
									cellDepthL, widthL, heightL, numBandsL,
									interleavingL, cratioL, colorspaceL,
									bufferSizeL);

						}
					});
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}

	}

	/**
	 * This method compresses a byte array and returns the compressed bytes.
	 * 
	 * @param method       The method used to compress the data: (JP2-C | JP2-F).
	 * @param srcBlob      The data to compress.
	 * @param con          The database connection.
	 * @param cellDepth    The int cell dept code.
	 * @param width        The width of the data
	 * @param height       The height of the data
	 * @param numBands     The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param cratio       The cratio = 1/compression ratio. Valid only for
	 *            JPEG2K and GeoJP2.
	 * @param colorspace   The colorspace parameter. Valid only for JPEG2K and
	 *            GeoJP2.
	 * @param bufferSize   The buffer size
	 * @return A byte array
	 */
	private static byte[] compressDataPrivilege(String method, byte[] srcBlob,
			Connection con, int cellDepth, long width, long height,
			long numBands, int interleaving, float cratio, String colorspace,
			int bufferSize) throws GeoRasterException, Exception {

		// JP2-only dispatch. Other methods throw "-13484;"; bufferSize is not passed to the codec.
		int format = UNDEFINED;

		if (method.toUpperCase().compareTo("JP2-C") == 0) {
			format = JP2_CO;
		}

		if (method.toUpperCase().compareTo("JP2-F") == 0) {
			format = JP2_FULL;
		}
		if (format != UNDEFINED) {
			// JPEG 2000 compression
			try {

				return GeorJP2Interface.getInstance(con).compressDataJP2(format,
						srcBlob, cellDepth, width, height, numBands,
						interleaving, cratio, colorspace);

			} catch (Exception e) {

				// Always throws: a GeoRasterException as is, anything else wrapped with "-13485;".
				// The return null below is never reached after a failure.
				handleCompressExceptionIE(e);
			}
			return null;
		}

		throw new GeoRasterException("-13484;");

	}

	/**
	 * This method compresses a byte array and returns the compressed bytes.
	 * 
	 * @param method       The method used to compress the data:
	 *            (JPEG-B | JPEG-F | DEFLATE).
	 * @param srcBlob      The data to compress.
	 * @param cellDepth    The int cell dept code.
	 * @param width        The width of the data
	 * @param height       The height of the data
	 * @param numBands     The numBands of the block being compressed
	 * @param interleaving The pixel interleaving type
	 * @param quality      The quality factor.
	 * @param bufferSize   The buffer size used by the deflate compression
	 */
	public static byte[] compressData(String method, final byte[] srcBlob,
			final int cellDepth, final long width, final long height,
			final long numBands, final int interleaving, final int quality,
			final int bufferSize) throws GeoRasterException, Exception {

		// Copies the arguments into locals for the anonymous action below.
		final String methodL = method;
		final byte[] srcL = srcBlob;
		final int cellDepthL = cellDepth;
		final long widthL = width;
		final long heightL = height;
		final long numBandsL = numBands;
		final int interleavingL = interleaving;
		final int qualityL = quality;
		final int bufferSizeL = bufferSize;
		try {
			// Byte-array variant: checked exceptions from the worker are rethrown as they are.
			return (byte[]) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public Object run() throws java.sql.SQLException,
								java.io.IOException, Exception {
							return compressDataPrivilege(methodL, srcL,
									cellDepthL, widthL, heightL, numBandsL,
									interleavingL, qualityL, bufferSizeL);

						}
					});
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}

	}

	private static byte[] compressDataPrivilege(String method, byte[] srcBlob,
			int cellDepth, long width, long height, long numBands,
			int interleaving, int quality, int bufferSize)
			throws GeoRasterException, Exception {

		// The byte-array path expects "JPEG-B" for the abbreviated format, not "JPEG" as the BLOB
		// paths do.
		if (method.toUpperCase().compareTo("JPEG-B") == 0) {

			return compressDataJPEG(JPEG_ABBREV, srcBlob, cellDepth, width,
					height, numBands, interleaving, quality);

		}

		if (method.toUpperCase().compareTo("DEFLATE") == 0) {

			return compressDataDeflate(srcBlob, bufferSize);

		}

		if (method.toUpperCase().compareTo("JPEG-F") == 0) {

			return compressDataJPEG(JPEG_FULL, srcBlob, cellDepth, width,
					height, numBands, interleaving, quality);

		}

		// An unknown method returns null rather than throwing.
		return null;

	}

	/**
	 * This method compresses a byte array with DEFLATE
	 * 
	 * @param srcBlob    The data to compress
	 * @param bufferSize The buffer size
	 * @return The compressed data
	 */
	public static byte[] compressDataDeflate(byte[] srcBlob, int bufferSize)
			throws GeoRasterException, Exception {

		String returnString = "NONE";
		InputStream is = null;
		OutputStream out = null;
		DeflaterOutputStream dout = null;
		out = null;
		int readLen;

		try {

			// Inputs over 1,000,000,000 bytes are refused with "-13483;" before any buffer is
			// allocated.
			if (srcBlob.length > 1000000000) {
				throw new GeoRasterException("-13483;");
			}

			is = new ByteArrayInputStream(srcBlob);
			out = new ByteArrayOutputStream();
			// bufferSize sizes both the read chunk and the deflater's output buffer; it must be
			// positive or the allocation or stream constructor throws.
			byte[] inBytes = new byte[bufferSize];

			readLen = 0;
			// Level 5 with nowrap=false writes a zlib header and checksum, the form that
			// decompressDataDeflate's Inflater(false) expects.
			Deflater def = new Deflater(5, false);
			dout = new DeflaterOutputStream(out, def, bufferSize);

			while ((readLen = is.read(inBytes)) != -1) {
				dout.write(inBytes, 0, readLen);

			}
			// finish() must come before toByteArray(), or the final compressed bytes and the
			// checksum are missing.
			dout.finish();
			
			is.close();
			dout.close();
			srcBlob = ((ByteArrayOutputStream) out).toByteArray();
			out.close();
			is = null;
			
			out = null;
			inBytes = null;

			return srcBlob;
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ic) {
			}
			try {
				out.close();
			} catch (Exception ic) {
			}
			try {
				dout.close();
			} catch (Exception ic) {
			}
			is = null;
			out = null;

			// Always throws, so the null return is unreachable after an error.
			handleCompressExceptionIE(e);
			return null;
		}

	}

	/**
	 * This method compresses a BLOB with DEFLATE
	 * 
	 * @param srcBlob The source BLOB to compress
	 * @param dstBlob The destination BLOB to store the compressed data
	 */
	public static String compressDataDeflate(BLOB srcBlob,
			oracle.sql.BLOB dstBlob) {

		String returnString = "NONE";
		InputStream is = null;
		OutputStream out = null;
		DeflaterOutputStream dout = null;
		out = null;
		int readLen;

		try {

			// Sources over 1,000,000,000 bytes are refused with "-13483;".
			if (srcBlob.length() > 1000000000) {
				throw new GeoRasterException("-13483;");
			}

			is = srcBlob.getBinaryStream();
			out = ((oracle.sql.BLOB) dstBlob).getBinaryOutputStream();
			// The copy buffer and the deflater buffer use the destination BLOB's preferred chunk
			// size.
			byte[] inBytes = new byte[((oracle.sql.BLOB) dstBlob)
					.getBufferSize()];

			readLen = 0;
			// Same level and zlib wrapping as the byte-array Deflate, so both decode with
			// Inflater(false).
			Deflater def = new Deflater(5, false);
			dout = new DeflaterOutputStream(out, def,
					((oracle.sql.BLOB) dstBlob).getBufferSize());

			while ((readLen = is.read(inBytes)) != -1) {
				dout.write(inBytes, 0, readLen);

			}

			is.close();
			dout.flush();
			// finish() writes the remaining compressed data and the checksum before the streams
			// are closed.
			dout.finish();
			dout.close();
			// Frees the deflater's native memory; the exception path does not call end().
			def.end();
			((OutputStream) out).close();
			is = null;
			
			out = null;

		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ic) {
			}
			try {
				out.close();
			} catch (Exception ic) {
			}
			try {
				dout.close();
			} catch (Exception ic) {
			}
			is = null;
			out = null;
			returnString = handleCompressException(e);
		}
		return returnString;

	}

    /**
     * This method compress a image BLOB and save the results in another BLOB.
     * 
     * @param format - The JPEG format type:<br>
     * 					JPEG-abbrev | JPEG-full.
     * @param srcBlob - The source BLOB instance.
     * @param dstBlob - The destination BLOB. The JPEG compressed image
     * @param cellDepth - The int cell dept code.
     * @param width     The width of the data.
     * @param height    The height of the data.
     * @param numBands  The numBands of the block being compressed.
     * @param interleaving - The pixel interleaving type
     * @param quality - The quality factor.
     */
    public static String compressDataJPEGScalable( 
    								int format,
									oracle.sql.BLOB srcBlob,
									oracle.sql.BLOB dstBlob,
									int cellDepth,
									long width,
									long height,
									long numBands,
									int interleaving,
									int quality
									)
	{
		
         ImageOutputStream ios = null;
         ImageWriteParam jpegWriteParam = null;
    	
		String returnString = "NONE";
		InputStream is = null;   
		OutputStream dbb = null; 
		SeekableStream seekStream = null;
        
        // The source is decoded as 8x8 tiles, so the encoder pulls the block piece by piece
        // instead of as one buffer.
        int tileW = 8;
        int tileH = 8;
    	int numBnds = (int)numBands;
    	
    	// At most four table slots are created, because JPEG is encoded here with 1, 3 or 4 bands
    	// only.
    	int numBnds2 = Math.min( numBnds, 4 );
    	
    	// 1 uses the GeoRaster write parameters, 0 the default JPEG tables
		int gwg = 1;
    	
    	try 
    	{
    	
    		int bitDepth = Compressor.getCellDepthVal( cellDepth );
      	  	int maxLength = 50000000;

			  
			  // Blocks over 50,000,000 bytes are refused with "-13483;".
			  if( srcBlob.length() > maxLength )
			  {
				  throw new GeoRasterException( "-13483;" );
			  }

			  if( gwg == 0 ) 
			  {
	    		jpegWriteParam = writer.getDefaultWriteParam();

			  }
			  else
			  {
				jpegWriteParam = new GRImageWriteParam();
			  }

	 		  JPEGQTable qTbls[] = new JPEGQTable[ numBnds2 ];
			  JPEGHuffmanTable dcHT[] = new JPEGHuffmanTable[ numBnds2 ];
			  JPEGHuffmanTable acHT[] = new JPEGHuffmanTable[ numBnds2 ];
    		
			  // Scale factor of the quantization tables
				double val = jpegQualityScaling( quality/100.0 );
				 
			if( gwg == 0 )
			{
			for( int i = 0; i < Math.min( numBnds, 4 ); i++ )
			{
				qTbls[ i ] =  JPEGQTable.K2Chrominance.getScaledInstance
				    (   (float)val, 
				    	true
				    );

				dcHT[ i ] = JPEGHuffmanTable.StdDCChrominance;
				acHT[ i ] = JPEGHuffmanTable.StdACChrominance;
	 				    	
			}
 				    	
			((JPEGImageWriteParam)jpegWriteParam).setEncodeTables( qTbls, 
			                                                         dcHT, 
			                                                         acHT 
    													           );
			}
			else if (gwg == 1)
			{
				// Explicit mode is required for setCompressionQuality to take effect. quality is a
				// percentage, so 75 becomes 0.75.
				jpegWriteParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
				((GRImageWriteParam)jpegWriteParam).setCompressionQuality( (float)(quality/100.0) );
			}

					// Open the raster image BLOB and the compressed stream
					is = srcBlob.getBinaryStream();    
				   	// The encoder writes straight into the destination BLOB through
				   	// BlobOutputStream; dbb is never opened on this path.
				   	ios = new BlobOutputStream( (oracle.sql.BLOB)dstBlob );
				   	writer.setOutput( ios );
					// true lets the stream cache what it has read, so the decoder can seek
					// backwards within the BLOB.
					seekStream = 
						SeekableStream.wrapInputStream(is, true);
						
					
					// Get the correct libraries for the appropriate parameters
					SampleModel sampleModel = getSampleModel( 
						width, 
						height, 
						numBands, 
						interleaving, 
						cellDepth 					  );

					if (sampleModel == null)
					{
						throw new GeoRasterException("-13485;");
					}					
                    					      
					// number of bits of each band
					int bandOffsets[] = null;
					// The bits given for each band in the color model equal the cell depth, for
					// example 8,8,8 for three 8-bit bands.
					bandOffsets = new int[(int)numBands];
					for (int b=0; b < (int)numBands; b++)
					{
						bandOffsets[b] = bitDepth;
					}	
					int cstype = ColorSpace.CS_sRGB;
					
					// One band is encoded as gray, three as sRGB, and four as sRGB with an alpha
					// band.
					if (numBnds == 1)
                    {
                         	cstype = ColorSpace.CS_GRAY;
                    }
                                                                     
					boolean hasAlpha = false;
					if (numBnds == 4)
					{
						hasAlpha = true;
					}
					ColorSpace cs = ColorSpace.getInstance( cstype );

					// Two bands, or more than four, are rejected. The check comes after the color
					// space is chosen, but before the color model is built.
					if (numBnds > 4 || numBnds==2)
					{
						throw new GeoRasterException( 
								"-13466; Number of bands not supported for " +
								"JPEG compression: " + numBnds  
								);
					}
													   								   
					// The constructor arguments are bits per band, alpha flag, not premultiplied,
					// transparency 1 (OPAQUE), and the buffer type from the cell depth.
					ComponentColorModel cModel
								= new ComponentColorModel
										( cs,
									    	   bandOffsets,
									    	   hasAlpha,
												   false,
												   1,
												   getDataBufferType( cellDepth )
							 			    );
					
					BlobImage decodeImageB = null;

					//Create an image decode parameter block
					BlobDecodeParam decodeParamB = null;

                    decodeParamB = new BlobDecodeParam();


						// The decoder is given the full block size and the sample and color
						// models, so it reads the raw bytes without converting them.
						decodeParamB.setWidth(width);
						decodeParamB.setHeight(height);
						
						// This would read the image without convertion
						decodeParamB.setSampleModel( sampleModel );
						decodeParamB.setColorModel( cModel );
						
					
					decodeParamB.setTileWidth(tileW);
					decodeParamB.setTileHeight(tileH);
					
					//Set the interleaving for Block data
					decodeParamB.setInterleaving( interleaving );
							
					//set the cell depth for optimization
					decodeParamB.setCellDepth( cellDepth );

					decodeParamB.setNumBands( (int)numBands );

					//Create the decoder of the raster block
					ImageDecoder dec = new BlobImageDecoder
								( seekStream,
						  		  decodeParamB 
						  		);
					
                    // Decodes lazily as a rendered image; tiles are read from the BLOB while the
                    // writer pulls them.
                    decodeImageB = (BlobImage) dec.decodeAsRenderedImage(0);
                         
                    IIOImage iioImage = null;
                    if (gwg == 1)
                    {
                    	// The default metadata is built from the image's own type, so the JPEG
                    	// header matches its bands and depth.
                    	ImageTypeSpecifier spi =  new ImageTypeSpecifier(decodeImageB);
                    	javax.imageio.metadata.IIOMetadata mde = writer.getDefaultImageMetadata( spi, 
								   jpegWriteParam );
                        iioImage = new IIOImage(decodeImageB, null, mde );
                    }
                    else
                    {
                        iioImage = new IIOImage(decodeImageB, null, null ); 
                    }
                    // The writer reads the image and writes the compressed stream into the BLOB.
                    // The mode argument is not consulted on this path, so abbreviated and full
                    // requests produce the same output.
                    writer.write(null, 
                             iioImage,
							 jpegWriteParam);
                    /* ********************************************************************
                     * Close all opened objects to avoid memory leak
                     */
                    jpegWriteParam = null;
                    qTbls = null;
                    dcHT = null;
                    acHT = null;
					decodeParamB = null;
					sampleModel = null;
					decodeImageB = null;
					cModel = null;
				  	bandOffsets = null;

				   if( ios != null ) 
				   {
					 // Flushing before close pushes the last buffered bytes into the destination
					 // BLOB.
					 ios.flush();
				     ios.close();
				   }
				   ios = null;
				   
                   /* ***************************************************************
                    * Close all opened objects to avoid memory leak
                    */
				   if( seekStream != null )
				   {
					seekStream.close();
				   }
				   seekStream = null;
				   
                   /* ***************************************************************
                    * Close all opened objects to avoid memory leak
                    */
				   if( is != null )
				   {
					is.close();
				   }
				   is = null;
				   
                   /* ***************************************************************
                    * Close all opened objects to avoid memory leak
                    */
				   if( dbb != null )
				   {
					dbb.close();
				   }
				   dbb = null;
				   
					returnString = "NONE";

    	} catch( Exception ep ) 
    	{
     	   /* ***************************************************************
    	    * Close all opened objects to avoid memory leak
    	    */
			try{ if( ios != null ) { ios.close(); } }
			catch( IOException e1 ){ handleCompressException( e1 ); }
			   
	   		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try { if( seekStream != null ) { seekStream.close(); } }
			 catch( IOException e1 ){ handleCompressException( e1 ); }
					   		 
	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( is != null ) { is.close(); } }
			 catch( IOException e1 ){ handleCompressException( e1 ); }
			
	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( dbb != null ) { dbb.close(); } }
			 catch( IOException e1 ){ handleCompressException( e1 ); }
	   	   
			 seekStream = null;
			 ios = null; 
			 is = null;
			 dbb = null;
			 
		    returnString = handleCompressException( ep );
		
        }
            	
        return returnString;

    }

	
    /* ***********************************************************************
     * This method compress a image BLOB and save the results in another BLOB.
     * 
     * @param mode - The JPEG format type:<br>
     * 					JPEG-abbrev | JPEG-full.
     * @param srcBlob - The source BLOB instance.
     * @param dstBlob - The destination BLOB. The JPEG compressed image
     * @param cellDepth - The int cell dept code.
     * @param width     The width of the data.
     * @param height    The height of the data.
     * @param numBands  The numBands of the block being compressed.
     * @param interleaving - The pixel interleaving type
     * @param quality - The quality factor.
     */
    public static String compressDataJPEG( 
    									 int mode,
										 BLOB  srcBlob,
										 oracle.sql.BLOB dstBlob,
										 int cellDepth,
										 long width,
										 long height,
										 long numBands,
										 int interleaving,
										 int quality
										 )
    {
    
         ImageOutputStream ios = null;
         ImageWriteParam jpegWriteParam = null;
         ByteArrayOutputStream buf = null;
    	
		String returnString = "NONE";
		InputStream is = null;   
		OutputStream dbb = null; 
		
    	// This variant loads the whole block into memory, encodes it into a byte buffer, then
    	// copies the buffer to the BLOB.
    	int numBnds = (int)numBands;
    	
    	int numBnds2 = Math.min( numBnds, 4 );
    	
    	// 1 uses the GeoRaster write parameters, 0 the default JPEG tables
    	int gwg = 1;
    	
    	try 
    	{
    	
    		int bitDepth = Compressor.getCellDepthVal( cellDepth );
      	  	int maxLength = 50000000;

			  
			  // Blocks over 50,000,000 bytes are refused with "-13483;".
			  if( srcBlob.length() > maxLength )
			  {
				  throw new GeoRasterException( "-13483;" );
			  }
			  
			  if( gwg == 0 ) 
			  {
	    		jpegWriteParam = writer.getDefaultWriteParam();
			  }
			  else
			  {
				jpegWriteParam = new GRImageWriteParam();
			  }

	 		  JPEGQTable qTbls[] = new JPEGQTable[ numBnds2 ];
			  JPEGHuffmanTable dcHT[] = new JPEGHuffmanTable[ numBnds2 ];
			  JPEGHuffmanTable acHT[] = new JPEGHuffmanTable[ numBnds2 ];
    		
			  // Scale factor of the quantization tables
				double val = jpegQualityScaling( quality/100.0 );
				 
	 			if( gwg == 0 )
	 			{
	 				for( int i = 0; i < Math.min( numBnds, 4 ); i++ )
	 				{
					qTbls[ i ] =  JPEGQTable.K2Chrominance.getScaledInstance
					    (   (float)val, 
					    	true
					    );

					dcHT[ i ] = JPEGHuffmanTable.StdDCChrominance;
					acHT[ i ] = JPEGHuffmanTable.StdACChrominance;
		 				    	
	 				}
 				    	
	 				((JPEGImageWriteParam)jpegWriteParam).setEncodeTables( qTbls, 
	 																		 dcHT, 
								                                             acHT 
															           );
	 			}
				else if (gwg == 1)
				{
					// Explicit mode is required for the quality setting to apply.
					jpegWriteParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
					((GRImageWriteParam)jpegWriteParam).setCompressionQuality( (float)(quality/100.0) );
				}

					// Open the raster image BLOB and the compressed stream
					is = srcBlob.getBinaryStream();    
					// The encoder writes into memory first; the result is copied to the BLOB only
					// after the write succeeds.
					dbb = dstBlob.getBinaryOutputStream();
					buf= new ByteArrayOutputStream();
					ios = ImageIO.createImageOutputStream(buf);
					writer.setOutput(ios);
					
					// Sized from the geometry, not from the BLOB length. Example: 256x256, 3
					// bands, 8 bits gives 196608 bytes. A shorter BLOB leaves the tail
					// zero-filled.
					byte[] inBytes = new byte[(int)(width * height * numBands * bitDepth/8)];
					
					/** 
					 * Read the image into a byte array
					 */		
					int readLen = 0;														
					int offset = 0;
					// A single read may return fewer bytes, so reading repeats until the buffer is
					// full or the stream ends.
					while( offset < inBytes.length &&
						   (readLen = is.read(inBytes, offset, inBytes.length - offset) ) != -1 )
					{
						offset += readLen;
					}
					
					is.close();  // close the input stream
					
					
					// Get the correct libraries for the appropriate parameters
					SampleModel sampleModel = Compressor.getSampleModel
					( 
						width, 
						height, 
						numBands, 
						interleaving, 
						cellDepth 					  
					);

					if (sampleModel == null)
                    {
                        throw new GeoRasterException("-13485;");
                    }					
					
					// Builds a buffer of the type matching the cell depth from the raw bytes. A
					// 16-bit or 32-bit source is read as big-endian.
					DataBuffer dataB = Compressor.buildDataBuffer( 
						inBytes, 
						width, 
						height, 
						cellDepth, 
						numBands );
					
                    if (dataB == null)
                    {
                    		throw new GeoRasterException("-13485;");
                    }
					
					// The raster starts at (0,0) and uses the sample model to interpret dataB.
					WritableRaster raster = 
						Raster.createWritableRaster(sampleModel, dataB, new Point(0,0));
                    					      
					// number of bits of each band
					int bandOffsets[] = null;
					bandOffsets = new int[(int)numBands];
					for (int b=0; b < (int)numBands; b++)
					{
						bandOffsets[b] = bitDepth;
					}	
					int cstype = ColorSpace.CS_sRGB;
					
					if (numBnds == 1)
                    {
                         	cstype = ColorSpace.CS_GRAY;
                    }
                                                                     
					boolean hasAlpha = false;
					if (numBnds == 4)
					{
						hasAlpha = true;
					}
					ColorSpace cs = ColorSpace.getInstance( cstype );

					// Two bands, or more than four, are rejected.
					if (numBnds > 4 || numBnds==2)
					{
						throw new GeoRasterException( 
								"-13466; Number of bands not supported for " +
								"JPEG compression " + numBnds  
								);
					}
					
					ComponentColorModel cModel;				   								   
					cModel = new ComponentColorModel
										( cs,
									    	   bandOffsets,
						   					   hasAlpha,
											   false,
											   1,
											   Compressor.getDataBufferType( cellDepth )
									 );

                    //Load the data to image					
					TiledImage myImage = new TiledImage(raster.getMinX(),
                                               raster.getMinY(),
                                               raster.getWidth(),
                                               raster.getHeight(),
                                               raster.getMinX(),
                                               raster.getMinY(),
											   sampleModel, 
                                               cModel);
                    
					myImage.setData(raster);
					IIOImage iioImage = null;
					if (gwg == 1)
	                {
	                	ImageTypeSpecifier spi =  new ImageTypeSpecifier(myImage);
	                	javax.imageio.metadata.IIOMetadata mde = writer.getDefaultImageMetadata( spi, 
	                			   jpegWriteParam );
	                    iioImage = new IIOImage(myImage, null, mde );
	                }
	                else
	                {
	                    iioImage = new IIOImage(myImage, null, null ); 
	                }
                    try
                    {
	                    // An OutOfMemoryError while encoding is turned into "-13483;", the same
	                    // code as an oversized block.
	                    writer.write(null, 
	                             iioImage,
								 jpegWriteParam );
                    }
                    catch (OutOfMemoryError e)
                    {
                    	throw new GeoRasterException("-13483;");
                    }
                    // The destination BLOB receives the encoded bytes only after the whole image
                    // has been encoded.
                    buf.writeTo(dbb);
                    /* ********************************************************************
                     * Close all opened objects to avoid memory leak
                     */
                    jpegWriteParam = null;
                    qTbls = null;
                    dcHT = null;
                    acHT = null;
                    inBytes = null;
					sampleModel = null;
					iioImage = null;
					myImage = null;
					cModel = null;
					raster = null;
					dataB = null;
					bandOffsets = null;
					dbb.close();
					dbb = null;
					buf.close();
					buf = null;
					is = null;
					ios.close();
					returnString = "NONE";

    	} catch( Exception ep ) 
    	{
     	   /* ***************************************************************
    	    * Close all opened objects to avoid memory leak
    	    */
			try{ if( buf != null ) { buf.close(); } }
			catch( Exception e1 ){  }

	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( is != null ) { is.close(); } }
			 catch( Exception e1 ){  }
			 
	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( dbb != null ) { dbb.close(); } }
			 catch( Exception e1 ){  }
			 
	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( ios != null ) { ios.close(); } }
			 catch( Exception e1 ){  }
			 
			 buf = null;
			 is = null;
			 dbb = null;
			 ios = null;

			returnString = handleCompressException( ep );
        	
        }
            	
        return returnString;

    }

	
    /**
     * This method compresses an image byte array and returns the compressed
     * bytes.
     * 
     * @param mode - The JPEG format type:<br>
     * 					JPEG-abbrev | JPEG-full.
     * @param srcBlob - The source data.
     * @param cellDepth - The int cell dept code.
     * @param width     The width of the data.
     * @param height    The height of the data.
     * @param numBands  The numBands of the block being compressed.
     * @param interleaving - The pixel interleaving type
     * @param quality - The quality factor.
     */
    public static byte[] compressDataJPEG( 
    									 int mode,
										 byte[]  srcBlob,
										 int cellDepth,
										 long width,
										 long height,
										 long numBands,
										 int interleaving,
										 int quality
										 ) throws GeoRasterException, Exception
    {
    
         // Byte-array JPEG: encodes srcBlob in memory and returns the compressed bytes, or throws.
         ImageOutputStream ios = null;
         ImageWriteParam jpegWriteParam = null;
         ByteArrayOutputStream buf = null;
    	
		byte[] returnCompressedArray = null;

    	int numBnds = (int)numBands;
    	// Evaluated before the try, so an unknown cell depth throws "-13466" directly instead of
    	// going through handleCompressExceptionIE.
    	int bitDepth = Compressor.getCellDepthVal( cellDepth );
    	
    	int numBnds2 = Math.min( numBnds, 4 );
    	
    	// 1 uses the GeoRaster write parameters, 0 the default JPEG tables
    	int gwg = 1;
    	
    	try 
    	{
    	
			  int maxLength = 50000000;

			  // Inputs over 50,000,000 bytes are refused with "-13483;".
			  if( srcBlob.length > maxLength )
			  {
				  throw new GeoRasterException( "-13483;" );
			  }
			  
			  if( gwg == 0 ) 
			  {
	    		jpegWriteParam = writer.getDefaultWriteParam();
			  }
			  else
			  {
				jpegWriteParam = new GRImageWriteParam();
			  }

	 		  JPEGQTable qTbls[] = new JPEGQTable[ numBnds2 ];
			  JPEGHuffmanTable dcHT[] = new JPEGHuffmanTable[ numBnds2 ];
			  JPEGHuffmanTable acHT[] = new JPEGHuffmanTable[ numBnds2 ];
    		
			  // Scale factor of the quantization tables
				double val = jpegQualityScaling( quality/100.0 );
				 
	 			if( gwg == 0 )
	 			{
	 				// Unlike the BLOB variants, this unused table branch would use the luminance
	 				// table.
	 				for( int i = 0; i < Math.min( numBnds, 4 ); i++ )
	 				{
					qTbls[ i ] =  JPEGQTable.K1Luminance.getScaledInstance
					    (   (float)val, 
					    	true
					    );

					dcHT[ i ] = JPEGHuffmanTable.StdDCChrominance;
					acHT[ i ] = JPEGHuffmanTable.StdACChrominance;
		 				    	
	 				}
 				    	
	 				((JPEGImageWriteParam)jpegWriteParam).setEncodeTables( qTbls, 
	 																		 dcHT, 
								                                             acHT 
															           );
	 			}
				else if (gwg == 1)
				{
					// Explicit mode is required for the quality setting to apply; the mode
					// argument is not consulted.
					jpegWriteParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
					((GRImageWriteParam)jpegWriteParam).setCompressionQuality( (float)(quality/100.0) );
				}

					// Open the compressed stream
					buf = new ByteArrayOutputStream();
					ios = ImageIO.createImageOutputStream(buf);
					writer.setOutput(ios);
					
					// Get the correct libraries for the appropriate parameters
					SampleModel sampleModel = Compressor.getSampleModel
					( 
						width, 
						height, 
						numBands, 
						interleaving, 
						cellDepth 					  
					);

					if (sampleModel == null)
                    {
                        throw new GeoRasterException("-13485;");
                    }					
					
					// srcBlob must hold at least width*height*bands*bits/8 bytes, laid out as
					// interleaving says.
					DataBuffer dataB = Compressor.buildDataBuffer( 
						srcBlob, 
						width, 
						height, 
						cellDepth, 
						numBands );
					
                    if (dataB == null)
                    {
                    		throw new GeoRasterException("-13485;");
                    }
					
					WritableRaster raster = 
						Raster.createWritableRaster(sampleModel, dataB, new Point(0,0));
                    					      
					// number of bits of each band
					int bandOffsets[] = null;
					bandOffsets = new int[(int)numBands];
					for (int b=0; b < (int)numBands; b++)
					{
						bandOffsets[b] = bitDepth;
					}	
					int cstype = ColorSpace.CS_sRGB;
					
					if (numBnds == 1)
                    {
                         	cstype = ColorSpace.CS_GRAY;
                    }
                    
                    TiledImage myImage;
                    
					boolean hasAlpha = false;
					if (numBnds == 4)
					{
						hasAlpha = true;
					}
					ColorSpace cs = ColorSpace.getInstance( cstype );

					// Two bands, or more than four, are rejected.
					if (numBnds > 4 || numBnds==2)
					{
						throw new GeoRasterException( 
								"-13466; Number of bands not supported " +
								"for JPEG compression: " + numBnds  
								);
					}
					
					ComponentColorModel cModel;				   								   
					cModel = new ComponentColorModel
										( cs,
									    	   bandOffsets,
						   					   hasAlpha,
											   false,
											   1,
											   Compressor.getDataBufferType( cellDepth )
									 );
              				
						myImage = new TiledImage 
							( raster.getMinX(),
                              raster.getMinY(),
                              raster.getWidth(),
                              raster.getHeight(),
                              raster.getMinX(),
                              raster.getMinY(),
						      sampleModel,
                              cModel
							);

						myImage.setData( raster );

                    
					IIOImage iioImage = null;

					if (gwg == 1)
					{
				
					ImageTypeSpecifier spi =  new ImageTypeSpecifier( myImage );
					javax.imageio.metadata.IIOMetadata mde =
						writer.getDefaultImageMetadata( spi, 
							jpegWriteParam );
                    iioImage = new IIOImage( myImage, null, mde );
					}
					else	   
					{
					iioImage = new IIOImage( myImage, null, null ); 
					}
					writer.write( null, 
                             iioImage,
							 jpegWriteParam );
				   
				   // Taken after write() returns, so it holds the complete JPEG stream.
				   returnCompressedArray = buf.toByteArray(); 
					/*
					 * Close all opened objects to avoid memory leak
					 */
					jpegWriteParam = null;
					qTbls = null;
					dcHT = null;
					acHT = null;
					sampleModel = null;
					iioImage = null;
					myImage = null;
					raster = null;
					dataB = null;
					bandOffsets = null;
					buf.close();
					buf = null;
					ios.close();

    	} catch( Exception ep ) 
    	{
     	   /* ***************************************************************
    	    * Close all opened objects to avoid memory leak
    	    */
			try{ if( buf != null ) { buf.close(); } }
			catch( Exception e1 ){  }

	  		/* ******************************************************
	   	    * Close all opened objects to avoid memory leak
	   	    */
			 try{ if( ios != null ) { ios.close(); } }
			 catch( Exception e1 ){  }
			 
			 buf = null;
			 ios = null;
			 
			 // Always throws, so null is returned only if nothing failed and nothing was written.
			 handleCompressExceptionIE( ep );
			 
        	
        }
            	
        return returnCompressedArray;

    }

	

     /**
      * Prints a table 8 values per line, for example a quantization table as an 8x8 grid.
      */
     private static void printTable( int [] tbls )
     {
     	for (int i=0; i < tbls.length;i++)
     	{
     		System.out.print (tbls[i]+",");
     		if (i%8 == 7)
     		{
     			System.out.println();
     		}
     	}
     }
  
     /**
      * Builds the sample model that maps width x height x bands samples onto a flat buffer laid
      * out as BSQ, BIP or BIL. Any other interleaving value falls back to pixel-interleaved.
      */
     public static SampleModel getSampleModel( 
			long width,
			long height,
			long numBands,
			int interleaving,
			int cellDepth   ) throws GeoRasterException
     {
			//  set the buffer type
			int interleavingL = interleaving;
			int bufferType = getDataBufferType( cellDepth );
			int bitDepth = getCellDepthVal( cellDepth );
			
			int offsets[] = null;
			int indexLastBand;
			
			int numBnds = (int)numBands;
			int wd = (int)width;
			int hd = (int)height;
		
			// set the band offsets  
			indexLastBand = numBnds -1;
			offsets = new int[numBnds];
			for (int i=0; i < numBands;i++)
			{
				if (numBands == 3)
				{
					offsets[i] = i ;
				}
				else
				{
					offsets[i] = i;
				}
			}
			SampleModel sampleModel = null;
			
			boolean isPacked = false;
			if (bitDepth < 8)
			{
				isPacked = true;
			}
			
			//Interleaving params
			// Assume BIP (Default)
			int pixelStride = numBnds;
			// The default strides assume BIP: numBnds samples per pixel and numBnds*width samples
			// per line.
			int scanlineStride = pixelStride * wd;
			
			
			
			switch (interleavingL)
			{
				case Compressor.INTLVG_BSQ: // BSQ
					
					// A single band below 8 bits is packed several pixels per byte. The line
					// stride is counted in data elements, for example 1 bit x 256 pixels / 8 = 32
					// bytes per line.
					if (numBnds == 1  && isPacked)
					{
						int pixelBitStride = Compressor.getPixelBitStride( bitDepth );
						
						int scanLineBiStride = pixelBitStride*wd;
						int dataElementSize = 32;
						int bytesStride;
						
						if (pixelBitStride <= 8 )
						{
							bytesStride = scanLineBiStride/8;
						}
						else if ( pixelBitStride <= 16 )
						{
							bytesStride = scanLineBiStride/16;
						}
						else if (pixelBitStride <= 32 )
						{
							bytesStride = scanLineBiStride/32;
						}
						else
						{
							throw new GeoRasterException( "-13467; " +
								"The celldepth is not supported for this operation.");
						}
						
						
						sampleModel = new MultiPixelPackedSampleModel
						(
							bufferType,
							wd,
							hd,
							pixelBitStride,
							bytesStride,
							0
						);				
					}
					else
					{
						// BSQ: neighbouring samples of a band are adjacent, and each band plane
						// follows the previous one. Example: 256x256 at 8 bits gives band offsets
						// 0, 65536, 131072.
						pixelStride = 1;
						scanlineStride = wd;
						if (isPacked)
						{
							pixelStride = pixelStride*bitDepth/8;
							scanlineStride = scanlineStride*bitDepth/8;
						}
							
						for( int i = 0; i < offsets.length; i++)
						{	
							offsets[i] = offsets[i]* scanlineStride * hd;
						}
						sampleModel = new ComponentSampleModelJAI
						( 
						  	bufferType, 
						  	wd, 
						  	hd, 
						  	pixelStride, 
						  	scanlineStride, 
						  	offsets
					    );
					}
						
					break;
				case Compressor.INTLVG_BIP: // BIP

					if (numBnds == 1  && isPacked)
					{
						int pixelBitStride = Compressor.getPixelBitStride( bitDepth );
						int scanLineBiStride = pixelBitStride*wd;
						int dataElementSize = 32;
						int bytesStride;
						
						if (pixelBitStride <= 8 )
						{
							bytesStride = scanLineBiStride/8;
						}
						else if ( pixelBitStride <= 16 )
						{
							bytesStride = scanLineBiStride/16;
						}
						else if (pixelBitStride <= 32 )
						{
							bytesStride = scanLineBiStride/32;
						}
						else
						{
							throw new GeoRasterException( "-13467; " +
								"The celldepth is not supported for this operation.");
						}
						
						
						sampleModel = new MultiPixelPackedSampleModel
						(
							bufferType,
							wd,
							hd,
							pixelBitStride,
							bytesStride,
							0
						);				
					}
					else
					{
						// BIP: the samples of one pixel are adjacent; a line holds bands x width
						// samples.
						pixelStride = numBnds;
						scanlineStride = pixelStride * wd;
						if (isPacked)
						{
							pixelStride = pixelStride*bitDepth/8;
							scanlineStride = scanlineStride*bitDepth/8;
							sampleModel = new ComponentSampleModelJAI
								( 
								  bufferType, 
								  wd, 
								  hd, 
								  pixelStride, 
								  scanlineStride, 
								  offsets
								 );
						}
						else{
							sampleModel = new PixelInterleavedSampleModel
							( 
								bufferType, 
							  	wd, 
							  	hd, 
							  	pixelStride, 
							  	scanlineStride, 
							  	offsets
							 );
						}
						
					}

					break;
				case Compressor.INTLVG_BIL:// BIL
					if (numBnds == 1  && isPacked)
					{
						int pixelBitStride = Compressor.getPixelBitStride( bitDepth );
						int scanLineBiStride = pixelBitStride*wd;
						int dataElementSize = 32;
						int bytesStride;
						
						if (pixelBitStride <= 8 )
						{
							bytesStride = scanLineBiStride/8;
						}
						else if ( pixelBitStride <= 16 )
						{
							bytesStride = scanLineBiStride/16;
						}
						else if (pixelBitStride <= 32 )
						{
							bytesStride = scanLineBiStride/32;
						}
						else
						{
							throw new GeoRasterException( "-13467; " +
								"The celldepth is not supported " +
								"for this operation.");
						}
						
						
						sampleModel = new MultiPixelPackedSampleModel
						(
							bufferType,
							wd,
							hd,
							pixelBitStride,
							bytesStride,
							0
						);				
					}
					else
					{
						// BIL: each line stores all of one band's samples, then the next band's.
						// Band i of a row starts i*width samples in, for example 0, 256, 512 for
						// width 256 and 3 bands.
						pixelStride = 1;
						scanlineStride = numBnds * wd;

						if (isPacked)
						{
							pixelStride = pixelStride*bitDepth/8;
							scanlineStride = scanlineStride*bitDepth/8;
						}
							
						for( int i = 0; i < offsets.length; i++)
						{	
							offsets[i] = offsets[i]* scanlineStride/numBnds;
						}
						sampleModel = new ComponentSampleModelJAI
						( 
						  	bufferType, 
						  	wd, 
						  	hd, 
						  	pixelStride, 
						  	scanlineStride, 
						  	offsets
					    );
					}

					

			break;
			default:

			pixelStride = numBnds;	
			sampleModel = new PixelInterleavedSampleModel
			( 
				bufferType, 
		  		wd,
		  		hd,
		  		pixelStride, 
		  		pixelStride*wd,
		  		offsets
		    );
		}
				
		return sampleModel;
     }
     
	static String qualifiedTableName(Connection con, String name)
			throws SQLException {
		// The name is checked by dbms_assert.qualified_sql_name, which raises an error for
		// anything that is not a valid qualified SQL name. Only names that pass this check are
		// concatenated into SQL text.
		CallableStatement cs = con.prepareCall(
				"begin ? := sys.dbms_assert.qualified_sql_name(?); end;");
		try {
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, name);
			cs.execute();
			return cs.getString(1);
		} finally {
			// The statement is closed even when the check raises.
			cs.close();
		}
	}

	/**
	 * The number of bits from one pixel to the next equals the cell depth, since packed data has a
	 * single band here.
	 */
	private static int getPixelBitStride(int bitDepth)
	{
		return bitDepth;
	}	
     
	public static DataBuffer buildDataBuffer( byte[] inBytes, 
											long width,
											long height,
											int  cellDepth,
											long numBands )
	throws GeoRasterException , IOException
	{
		//------------------------------------------
		DataBuffer dataB = null;
    	// Only converts the bytes; the buffer type follows the cell depth, for example
    	// DataBufferUShort for 16BIT_U.
    	dataB = 
    			Compressor.convertToCellDepth  
    			( cellDepth, 
    				inBytes, 
    				width, 
    				height, 
    				numBands 
    			);
    	return dataB;
	}

	/**
	 * This method converts a byte array to a DataBuffer base on the cell depth.
	 * 
	 * @param cellDepth       cell depth code
	 * @param bytes           byte array to be converted
	 * @param width           width
	 * @param height          height
	 * @param numBands        number of bands
	 * @return DataBuffer     return a DataBuffer
	 */
	private static DataBuffer convertToCellDepth(int cellDepth, byte[] bytes,
			long width, long height, long numBands) throws GeoRasterException,
			IOException {
		// DataInputStream reads multi-byte samples in big-endian order.
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);

		int cellDepthVal = Compressor.getCellDepthVal(cellDepth);

		// 8-bit data wraps the caller's array without copying; the declared size is
		// width*height*bands.
		if (cellDepthVal == 8) {
			dis.close();
			bais.close();
			dis = null;
			bais = null;

			return new DataBufferByte(bytes, (int)(width * height
                                                           * numBands));
		} else {

			if (cellDepthVal < 8) {

				dis.close();
				bais.close();
				dis = null;
				bais = null;

				// Packed depths declare (width*height*bands*bits)/8 bytes. Example: 256x256x1 at 1
				// bit gives 8192.
				return new DataBufferByte(bytes, (int)(width * height
                                                               * numBands * cellDepthVal) / 8);
			}

		}

		if (cellDepth == CDT_16BIT_U) {/* 16BIT (Unsigned) */
			// Decodes 2 bytes per sample in big-endian order. The declared buffer size comes from
			// the geometry, not from the array length.
			short shortData[] = new short[bytes.length / 2];
			for (int k = 0; k < shortData.length; k++) {
				shortData[k] = dis.readShort();
			}

			dis.close();
			bais.close();
			dis = null;
			bais = null;

			return new DataBufferUShort((short[]) shortData,
					(int)(width * height * numBands));
		}

		if (cellDepth == CDT_16BIT_S) { /* 16BIT (Signed) */
			short shortData[] = new short[bytes.length / 2];
			for (int k = 0; k < shortData.length; k++) {
				shortData[k] = dis.readShort();
			}

			dis.close();
			bais.close();
			dis = null;
			bais = null;

			return new DataBufferShort((short[]) shortData,
					(int)(width * height * numBands));

		}

		if (cellDepth == CDT_32BIT_U || cellDepth == CDT_32BIT_S) {
			// Decodes 4 big-endian bytes per sample, for both signed and unsigned 32-bit data.
			int shortData[] = new int[bytes.length / 4];
			for (int k = 0; k < shortData.length; k++) {
				shortData[k] = dis.readInt();
			}

			dis.close();
			bais.close();
			dis = null;
			bais = null;

			return new DataBufferInt((int[]) shortData, (int)(width * height
					* numBands));
		}

		if (cellDepth == CDT_32BIT_REAL) {
			// Decodes 4 bytes per sample as IEEE 754 floats in big-endian order.
			float shortData[] = new float[bytes.length / 4];
			for (int k = 0; k < shortData.length; k++) {
				shortData[k] = dis.readFloat();
			}
			dis.close();
			bais.close();

			dis = null;
			bais = null;

			return new DataBufferFloat((float[]) shortData, (int)(width * height * numBands));
		}

	    /* *********************************************************************
		 * Closed all opened resources to avoid memory leaks before trowing an 
		 * exception
		 */
		dis.close();
		bais.close();
		dis = null;
		bais = null;

		// Reached only for a cell depth of 9 to 31 bits, which getCellDepthVal never returns for a
		// known code.
		throw new GeoRasterException(
				"-13467; The celldepth of the GeoRaster data is not " +
				"supported for this operation.");
	}

    /* *********************************************************************
     * Handles the exception generated in the method calls
     * @param The generated exception
     */
    public static String  handleCompressException( Exception e )
    {
		String message = "";

    	String str = e.getClass().getName();

    	// Compares by class name, so any exception class whose name ends in GeoRasterException
    	// keeps its message unchanged, for example "-13483;".
    	if (str.trim().endsWith("GeoRasterException"))
    	{
			 message = e.getMessage();
    		 message = (message == null?"":message);    		 
    	}
    	else
    	{
			 // Other exceptions become "-13485;" plus their message, or just "-13485;" when the
			 // message is null.
			 message = e.getMessage();
    		 message = (message == null?"":message);    		 
    		 message = "-13485;" + message;
    	}

		return message;
    }
    
    /* *********************************************************************
     * Handles the exception generated in the method calls
     * @param The generated exception
     */
    public static void  handleCompressExceptionIE( Exception e )
    throws java.lang.Exception,GeoRasterException
    {

    	String str = e.getClass().getName();

		/* *********************************************************************
		 * Handles the user defined exception, such as: GeoRasterException
		 */
    	if (str.trim().endsWith("GeoRasterException"))
    	{	
			throw e;
    	}
		/* *********************************************************************
		 * Get any other internal generated exception
		 */
		else
		{
			// Anything else is rethrown as a GeoRasterException whose message is "-13485;"
			// followed by the original message, or by nothing when that message is null.
			String message = e.getMessage();
			message = (message == null?"":message);
			message = "-13485;" + message;
			 
			throw new GeoRasterException( message );
		}
		
    }

}

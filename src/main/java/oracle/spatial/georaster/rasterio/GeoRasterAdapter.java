package oracle.spatial.georaster.rasterio;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;

import oracle.jdbc.OracleConnection;
import oracle.ord.media.img.Codecs;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.ObjectInfo;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.compress.Compressor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * Holds only static fields and, apart from getGeoRasterAdapter, only static methods; an instance
 * is created just to reach that factory, as in new
 * GeoRasterAdapter().getGeoRasterAdapter().load(...).
 */
public class GeoRasterAdapter
{

    /**
     * Shared JAI instance that creates every "stream" decode and every "bandcombine" operation in
     * this class; the static initializer below chooses it once per class load.
     */
    private static JAI jai;
    /**
     * Runs once when the class is loaded, so jai and the codec registration are in place before
     * any import or export method can run.
     */
    static
    {
        try
        {
            // The media library's JAI instance is looked up by reflection, so this class still
            // loads when that library is absent; any failure there (class missing, method missing
            // or the invoked method throwing) falls through to the catch.
            Class opclass = Class.forName("oracle.ord.media.img.Operations");
            jai     = (JAI)opclass.getMethod("getDefaultJAIInstance").invoke(null);
        }
        catch (Exception e)
        {
            // Fallback used whenever the reflective lookup fails; later code cannot tell which
            // instance was chosen.
            jai     = JAI.getDefaultInstance();
        }
        try
        {
            // Codec registration runs privileged; a PrivilegedActionException is swallowed, so a
            // failed registration leaves no trace here and only affects later decoding or
            // encoding.
            java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<String>() {
                public String run() { Codecs.registerCodecs(false); return "TRUE"; }
            });
        }
        catch (java.security.PrivilegedActionException e) { }
    }

    ///Variable to track whether client side or server side method is being called
    static boolean serverside = false;

    /**
     * Each row starts with a keyword accepted by parseStorageParam, followed by its allowed
     * values. Only literal values such as TRUE or NONE are checked against these lists; "num" and
     * the tuple entries only describe the expected form. parseStorageParam reaches the value lists
     * by fixed row index (0 blocking, 2 compression, 4 geotiff, 7 colorspace, 8 raster), so
     * inserting or reordering rows changes which list validates which keyword.
     */
    static final String[][] importKeywords = {
        {"blocking", "optimalpadding", "false", "true"},
        {"blocksize", "(num,num)", "(num,num,num)"},
        {"compression", "JPEG-B", "JPEG-F", "DEFLATE", "NONE"},
        {"quality", "num"},
        {"geotiff", "false", "true"},
        {"spatialextent", "false", "true"},
        {"ratio", "num"},
        {"colorspace", "MULTI", "RGB"},
        {"raster", "false", "true"},
        {"srid", "num"}
    };
    /**
     * Keywords accepted by getImageWithSubset; only the first column is used to validate keys, and
     * row 4 is read by index to check colorspace values. Keys are compared case-insensitively
     * because the parameter text is lowercased before parsing.
     */
    static final String[][] exportKeywords = {
        {"pLevel", "num"},
        {"cropArea", "(num,num,num,num)"},
        {"layerNumbers", "(num-num,num-num)"},
	{"ratio", "num"},
	{"colorspace", "MULTI", "RGB"}
    };

    /**
     * exportNodecomp accepts only these keywords; any other key makes it return false, so the
     * caller decodes the image and exports it instead of copying the stored bytes.
     */
    static final String[][] ndcJP2ExportKeywords = {
        {"pLevel", "num"}
    };

    // detected type of the source image data
    protected static final int NONE = 0;
    /**
     * Set when the top 16 bits of the first int carry the JPEG start-of-image pattern; with JPEG-F
     * compression doImport may then store the JPEG stream without decoding it.
     */
    protected static final int JPEGFILE = 1;
    /**
     * Set only when the first int is 12 and the next two ints match the signature constants;
     * doImport never sends this type through the JAI decoder.
     */
    protected static final int JP2FILE = 2;

    /**
     * Factory used by every load path here; callers chain load(...) on the returned adapter to
     * read the GeoRaster object they target.
     */
    public JGeoRasterAdapter getGeoRasterAdapter()
    {
      return new JGeoRasterAdapter();
    }

    /**
     * Turns an import failure into the string returned by the public loadFromBlob and loadFromFile
     * methods. A GeoRasterException message, already of the form "code;text", is passed through;
     * any other exception gets the "-13464;" prefix, e.g. an SQLException with message "closed"
     * becomes "-13464;closed". A null message counts as empty. The class is matched by the suffix
     * of its name, so any class named ...GeoRasterException is passed through too.
     */
    private static String handleImportException(Exception e){
      String errorMessage = e.getClass().getName();
      String oracleError = "";
      
      if (errorMessage.trim().endsWith("GeoRasterException")) {
        oracleError = e.getMessage();
        if (oracleError == null) {
          oracleError = "";
        }
      } else {
        oracleError = e.getMessage();
        if (oracleError == null) {
          oracleError = "";
        }
        oracleError = "-13464;" + oracleError;
      }
      
      return oracleError;
    }

    /**
     * Imports the data stored inside a BLOB object and stores it in a GeoRaster object.
     * @param sourceFormat  Source image format.
     * @param sourceBlob  BLOB where the image data to be imported is stored.
     * @param rparams Additional import parameters. This parameter allows the following possibilities:<ul>
     * 		<li><b>blocking:</b> This indicates whether to block the GeoRaster object or not.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>TRUE</i></td><td>Block image.</td></tr>
     *				  <tr><td><i>FALSE</i></td><td>Do not block image.</td></tr>
     *				  <tr><td><i>OPTIMALPADDING</i></td><td>Optimize the blocking of the image.</td></tr>
     *          </table></li>
     *		<li><b>blocksize:</b> This indicates the dimensions of the blocks to be used in blocking the GeoRaster object.
     *			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>(blocksizeY, blocksizeX)</i></td><td>The dimensions of the blocks to be used in blocking the GeoRaster object.</td></tr>
     *				  <tr><td><i>(blocksizeY, blocksizeX, blocksizeBand)</i></td><td>The dimensions of the blocks to be used in blocking the GeoRaster object.</td></tr>
     *          </table></li>
     *		<li><b>compression:</b> This indicates which compression format to use when storing pixel values.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>JPEG-F</i></td><td>Use JPEG compression.</td></tr>
     *				  <tr><td><i>JPEG-B</i></td><td>Treated as JPEG-F.</td></tr>
     *				  <tr><td><i>DEFLATE</i></td><td>Use deflate compression.</td></tr>
     *				  <tr><td><i>NONE</i></td><td>Do not compress the image.</td></tr>
     *        </table></li>
     *		<li><b>quality:</b> This indicates the compression quality to apply to JPEG compression.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>number</i></td><td>The compression quality. Can be between 0 and 100.</td></tr>
     *        </table></li>
     *		<li><b>ratio</b> This indicates the compression ratio to apply to JP2 compression.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>number</i></td><td>The compression ratio. Must not be less than 0.</td></tr>
     *		</table></li>
     * 		<li><b>colorspace</b> This indicates the color space to associate with the JP2 import operation.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>MULTI</i></td><td>A color space of MULTIBAND will be associated with the imported data.</td></tr>
     *				  <tr><td><i>RGB</i></td><td>A color space of RGB will be associated with the imported data.</td></tr>
     *		</table></li>
     * 		<li><b>geotiff:</b> This indicates whether the source image is handled as a GeoTIFF image.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>TRUE</i></td><td>The source is handled as a GeoTIFF image.</td></tr>
     *				  <tr><td><i>FALSE</i></td><td>The source is not handled as a GeoTIFF image.</td></tr>
     *		</table></li>
     * 		<li><b>spatialextent:</b> This indicates whether the spatial extent of the source file should be used 
     *                                as the spatial extent setting for the GeoRaster object being imported, if possible.
     * 			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>TRUE</i></td><td>The spatial extent of the source file should be used as the spatial extent setting for the GeoRaster object being imported.</td></tr>
     *				  <tr><td><i>FALSE</i></td><td>The spatial extent of the source file should not be used as the spatial extent setting for the GeoRaster object in question.</td></tr>
     *		</table></li>
     * 		<li><b>raster:</b> This indicates whether a GeoTIFF image is imported as raster data or only its georeferencing is applied.
     			<table border=1 width=100%>
     *			  <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     *				  <tr><td><i>TRUE</i></td><td>The supplied GeoTIFF image is imported as raster data.</td></tr>
     *				  <tr><td><i>FALSE</i></td><td>Only the georeferencing of the supplied GeoTIFF image is applied.</td></tr>
     *		</table></li>
     *          <li><b>srid:</b> This indicates the SRS system ID to be associated with the imported data.</li>
     * </ul>
     * @param georaster  GeoRaster object that will be used to store the image data; replaced by the updated object.
     * @return "NONE" on success, otherwise the error message.
     * @throws GeoRasterException  If the GeoRaster object is null, or the source object is null.
     */
    public static String loadFromBlob(String sourceFormat, BLOB sourceBlob,
                            String rparams, STRUCT[] georaster)
                            throws GeoRasterException
    {
        final String sourceFormat_L = sourceFormat;
        final String rparams_L = rparams;
        final STRUCT[] georaster_L = georaster;
        final BLOB sourceBlob_L = sourceBlob;
        // Both the target and the source are checked before a connection is opened; this exception
        // reaches the caller directly instead of being turned into the returned string.
        if (georaster_L[0] == null || sourceBlob_L == null)
        {
          throw new GeoRasterException("-13482;");
        }
        String sError = "NONE";
        try
        {
          Connection conn_L;
          // jdbc:default:connection: is the connection of the database session running this Java
          // code, so these String-returning entry points are meant to be called from inside the
          // database.
          conn_L = DriverManager.getConnection("jdbc:default:connection:");
          // Set before the call so that parameter and format errors throw instead of printing; it
          // is reset only in the catch, so after a successful import it stays true.
          serverside = true;
          // Resolves to the private seven-argument loadFromBlob with no header; the updated STRUCT
          // replaces element 0 of the caller's array, which is how the result is returned besides
          // the "NONE" string.
          georaster_L[0] = loadFromBlob(sourceFormat_L, sourceBlob_L, null, null, rparams_L, georaster_L[0], conn_L);
        }
        catch (Exception e)
        {
          serverside = false;
          sError = handleImportException(e);
        }
        return sError;
    }

    /**
     * Imports the data stored inside a BLOB object and stores it in a GeoRaster object, using header data from a CLOB.
     * @param sourceFormat  Source image format.
     * @param sourceBlob  BLOB where the image data to be imported is stored.
     * @param hsourceFormat  Source header format.
     * @param hsourceClob  CLOB where the header data to be imported is stored.
     * @param rparams Specifies additional parameters applicable for the import operation. This parameter is same as that of 
     * the loadFromBlob(String srcFormat, BLOB srcBlob, String rparams, STRUCT[] georaster) call.
     * @param georaster  GeoRaster object that will be used to store the image data; replaced by the updated object.
     * @return "NONE" on success, otherwise the error message.
     * @throws GeoRasterException  If the GeoRaster object is null, or the source object is null.
     */
    public static String loadFromBlob(String sourceFormat, BLOB sourceBlob,
                            String hsourceFormat, CLOB hsourceClob,
                            String rparams, STRUCT[] georaster)
                            throws GeoRasterException
    {
        String sError = "NONE";
        // Same precondition as the four-argument version: the GeoRaster element and the image BLOB
        // must both be present, so a call with only a header CLOB is rejected here.
        if (georaster[0] == null || sourceBlob == null)
        {
          throw new GeoRasterException("-13482;");
        }
        try
        {
          Connection conn_L;
          conn_L = DriverManager.getConnection("jdbc:default:connection:");
          serverside = true;
          // Unlike the four-argument version, this one passes the header format and CLOB on, and
          // resets serverside after success as well as after failure.
          georaster[0] = loadFromBlob(sourceFormat, sourceBlob,
                                      hsourceFormat, hsourceClob,
                                      rparams, georaster[0],
                                      conn_L );
        }
        catch (Exception e)
        {
          serverside = false;
          sError = handleImportException(e);
        }
        serverside = false;
        return sError;
    }

    /**
     * Runs loadFromBlobPrivileged inside AccessController.doPrivileged; the checked exception the
     * worker throws arrives wrapped in PrivilegedActionException and is rethrown unwrapped, so
     * callers and handleImportException see the original type and message.
     */
    private static STRUCT loadFromBlob(final String iSourceFormatL, final BLOB iSourceBlobL,
                                       final String hSourceFormatL, final CLOB hSourceClobL,
                                       final String storageParamL, final STRUCT georL,
                                       final Connection connL) throws Exception
    {
    STRUCT ret = null;

      try
      {
        ret = AccessController.doPrivileged(new PrivilegedExceptionAction<STRUCT>() {
             public STRUCT run() throws SQLException, IOException, Exception { return GeoRasterAdapter.loadFromBlobPrivileged(iSourceFormatL, iSourceBlobL, hSourceFormatL, hSourceClobL, storageParamL, georL, connL); }
           });
      }
      catch (PrivilegedActionException e)
      {
        throw e.getException();
      }
      return ret;
    }
 
    /**
     * Imports one GeoRaster object from a BLOB image, or from a header CLOB alone when the BLOB is
     * null. With a BLOB it detects the format from the first bytes, parses the storage parameters
     * and may read GeoTIFF georeferencing. It then either applies georeferencing only or runs
     * doImport on the stream. An OutOfMemoryError becomes GeoRasterException "-13483;", and the
     * result is passed through JGeoRaster.getOracleSTRUCT.
     */
    private static STRUCT loadFromBlobPrivileged(String sourceFormat, BLOB sourceBlob,
                                       String hsourceFormat, CLOB hsourceClob,
                                       String rparams, STRUCT georaster,
                                       Connection conn)
      throws Exception
    {
      Connection conn_L = conn;
      GeoRasterSRSAdapter gsrs = null;
      JGeoRasterAdapter adapter = null;
      STRUCT updatedgeor = null;
      try
      {
        boolean headerClob = false;

        // At least one of the two LOBs is required; a null image BLOB with a header CLOB selects
        // the header-only path below.
        if (sourceBlob == null && hsourceClob == null)
          throw new GeoRasterException("-13464;No source LOB specified.");
        if (sourceBlob == null)
          headerClob = true;

        DecimalFormat resfmt = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
        resfmt.applyPattern( "0.#################E0" ); // 15 positions but need first one to be a digit, e.g. 0.0579122470987127 -> 5.791224709871E-2
        resfmt.setMaximumFractionDigits(15);
    
        if (hsourceClob != null)
        {
	  try
          {
            // The header parser is chosen by hsourceFormat; on a failure the stack trace is
            // printed and gsrs stays null.
            gsrs=GeoRasterSRSAdapter.create(hsourceFormat, hsourceClob);
          }
          catch (SQLException jgx)
          {
            jgx.printStackTrace();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          gsrs.getSRID();
        }
        if (georaster == null)
        {
          throw new GeoRasterException("-13482;");
        }

        int fileType = NONE;
        
        if (headerClob)
        {
          // Header-only path: load the existing object, copy the header's SRS into it, apply the
          // storage parameters, then setValsWFOnly and store(conn) save it without any call to
          // doImport.
          adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
          
          // A missing metadata object means no GeoRaster was found for the raster id and raster
          // data table, which are both quoted in the message.
          if (adapter.getMetadataObject() == null)
          {
            throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
          }
          gsrs.setSRS(adapter.m_jgeor);
          adapter = parseStorageParam(rparams, adapter);
          adapter.setValsWFOnly(conn);

          updatedgeor = adapter.store(conn);
        }
        else
        {
          // Parameters are parsed here so the GeoTIFF branch below can read the srid and raster
          // settings; since rparams is passed to doImport as well, they are parsed onto the same
          // adapter a second time there.
          adapter = parseStorageParam(rparams, new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside));

          InputStream blobChannel = sourceBlob.getBinaryStream();

          // The true argument asks the wrapper to support seeking backwards, which the seek(0)
          // after format detection relies on.
          SeekableStream stream = SeekableStream.wrapInputStream(blobChannel, true);
          int firstInt = stream.readInt();
          // When the first byte has its top bit set, toBinaryString returns all 32 digits, so the
          // prefix test below compares the top 16 bits of the first four bytes with the bit
          // pattern.
          String binaryInt = Integer.toBinaryString(firstInt);
          // JPEG start-of-image marker
          if (binaryInt.startsWith("1111111111011000"))
          {
            fileType = JPEGFILE;
          }
          else if (firstInt == 12)
          {
            // JPEG 2000 signature box
            boolean jp2kflag = true;
            // A first int of 12 is not enough on its own: the next two ints must match the fixed
            // signature constants, otherwise fileType stays NONE and doImport decodes the data
            // through JAI.
            int length = stream.readInt();
            int marker = stream.readInt();
            if (length != 0x6A502020) jp2kflag = false;
            else if (marker != 0x0D0A870A) jp2kflag = false;

            if ( jp2kflag ) fileType = JP2FILE;
          }
          // Rewinds after reading up to twelve bytes, so GeoTIFF parsing and the import both start
          // at the first byte.
          stream.seek(0);
	// GeoTIFF georeferencing starts from the SRID of the header CLOB if one was parsed, otherwise
	// from the adapter, where parseStorageParam stored any srid parameter; a successful parse
	// replaces gsrs.
	if ( sourceFormat.toUpperCase().compareTo("GEOTIFF") == 0 )
        {
          int srid;
          if ( gsrs != null ) {srid=gsrs.getSRID();} else {srid=adapter.getSRID();}
          GeoRasterSRSAdapter gsrsTiff = new GeoRasterSRSAdapter();
          gsrsTiff.setSRID(srid);
          try{
            gsrsTiff.parseGeotiff(stream, conn);
            gsrsTiff.getSRID();
            gsrs = gsrsTiff;
          }catch(GeoRasterException e)
          {
            // Errors whose message starts with "-13498;" are rethrown with a fixed message; every
            // other GeoRasterException from the parser passes through unchanged.
            if (e.getMessage().startsWith("-13498;"))
            {
              throw new GeoRasterException("-13498;The geotiff libraries were not found.");
            }
            else
            {
              throw e;
            }
          }
        } // geotiff processing

          // GeoTIFF without raster import: only the georeferencing is applied
          if ( sourceFormat.toUpperCase().compareTo("GEOTIFF") == 0 && !adapter.getGtfRaster() )
          {
            // Reached only for GEOTIFF sources with raster=false; the same missing-object check as
            // the header-only path applies, since only metadata is rewritten and no pixels are
            // read.
            if (adapter.getMetadataObject() == null)
            {
              throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
            }
            adapter.setSRS(gsrs); //sets georaster RAW structure values to be valid later
            adapter.setValsWFOnly(conn);

            updatedgeor = adapter.store(conn);
          }
          else
          {

            // overwriteHandler is called on the adapter before doImport stores any raster data.
            adapter.overwriteHandler(conn);

            // The single-STRUCT doImport overload is chosen because georaster is one STRUCT here;
            // gsrs carries the header or GeoTIFF georeferencing, or null when neither was given.
            updatedgeor = doImport(
                   stream,
                   adapter,
                   rparams,
                   gsrs,
                   georaster,
                   conn_L,
                   fileType);
	  }

          stream.close();
          blobChannel.close();
        }
      }
      catch (OutOfMemoryError oome)
      {
        // Running out of memory while decoding or storing is reported as GeoRasterException
        // "-13483;" instead of propagating as an Error.
        throw new GeoRasterException("-13483;");
      }
      return JGeoRaster.getOracleSTRUCT(updatedgeor);
    }

    /**
     * Imports a stream into an array of GeoRaster objects [see loadFromBlob(String, BLOB, String, STRUCT[])].
     */
    public static STRUCT[] doImport(SeekableStream stream,
                            JGeoRasterAdapter adapter,
                            String storageParam,
                            GeoRasterSRSAdapter gsrs,
                            STRUCT[] georaster,
                            Connection conn_L,
                            int fileType)
                            throws GeoRasterException, Exception
    {
	// Imports the same stream into each element in order. After each one,
	// adapter.moveToNextImageJP2 is called with the shared serverside flag, so element k is stored
	// from whatever the adapter is positioned on after k such calls. A non-null storageParam is
	// parsed again for every element.
	for ( int ncnt=0; ncnt < georaster.length; ++ncnt)
	{
	  georaster[ncnt] = doImport(
                   stream,
                   adapter,
                   storageParam,
                   gsrs,
                   georaster[ncnt],
                   conn_L,
                   fileType);
	  adapter.moveToNextImageJP2(conn_L, serverside);
	}
    	// The caller's array is filled in place and also returned.
    	return georaster;
    }

    /**
     * Imports a stream [see loadFromBlob(String, BLOB, String, STRUCT[])].
     * @param stream The input stream where the image data to be imported is stored.
     */
    public static STRUCT doImport(SeekableStream stream,
                            JGeoRasterAdapter adapter,
                            String storageParam,
                            GeoRasterSRSAdapter gsrs,
                            STRUCT georaster,
                            Connection conn_L,
                            int fileType)
                            throws GeoRasterException, Exception
    {
      // done records whether the stream was stored through storeFromStream; when it stays false
      // the image is decoded by the JAI "stream" operation below.
      STRUCT updatedgeor = null;
      boolean done = false;
      // Callers that already parsed the parameters pass null; non-null text is applied to the same
      // adapter again.
      if ( storageParam != null )
      {
        adapter = parseStorageParam(storageParam, adapter);
      }
      // parseStorageParam returns null after printing a message for a bad quality, ratio, srid or
      // block size when serverside is false; the import is then skipped and null returned.
      if ( adapter == null )
      {
          return null;
      }

      // for JPEG and JP2k
      if (fileType == JPEGFILE)
      {
        // A JPEG source with target compression JPEG-F is stored as its compressed stream unless
        // blocking is fully specified. All three block sizes must be set, and blockSizeB is only
        // set by a three-value blocksize. So blocksize=(512,512) still stores the stream directly,
        // while blocksize=(512,512,3) falls through to decoding and re-blocking.
        if ( adapter.getCompressionFormat().compareTo(RasterInfo.COMPRESSION_JPEG_F) == 0 )
        {
          if ( adapter.getMustBlock() &&
               adapter.getBlockSizeX() != -1 && 
               adapter.getBlockSizeY() != -1 &&
               adapter.getBlockSizeB() != -1 )
          {
            done = false;
          }
          else
          {
            updatedgeor = adapter.storeFromStream(conn_L, stream, gsrs, georaster, "JPEG", true);
	    done = true;
          }
        }
      }
      else if (fileType == JP2FILE)
      {
        // JP2 input is refused whenever the shared flag marks the call as coming from the database
        // side.
        if ( serverside )
        {
          throw new GeoRasterException("-13484;JP2 format is not supported in server side functions");
        }
        // JP2-F keeps the JP2 stream and cannot be combined with explicit three-value blocking.
        // Any other compression goes through storeFromStream with false as its last argument. So
        // every path for JP2 input either stores through storeFromStream or throws, and none
        // reaches the JAI decoder.
        if ( adapter.getCompressionFormat().compareTo(RasterInfo.COMPRESSION_JP2_F) == 0 )
        {
          if ( adapter.getMustBlock() &&
               adapter.getBlockSizeX() != -1 && 
               adapter.getBlockSizeY() != -1 &&
               adapter.getBlockSizeB() != -1 )
          {
            throw new GeoRasterException("-13485;Blocking is not supported for this operation.");
          }
          else
          {
            updatedgeor = adapter.storeFromStream(conn_L, stream, gsrs, georaster, "JP2", true);
	    done = true;
          }
        }
        else // need to store the JP2 if file format is not preserved.
        {
            updatedgeor = adapter.storeFromStream(conn_L, stream, gsrs, georaster, "JP2", false);
	    done = true;
        }
      }
      // Reached for NONE file types and for JPEG sources that did not qualify above; the whole
      // stream is decoded by the JAI "stream" operation and then stored through adapter.store.
      if ( !done )
      {
        RenderedOp op = null;
        try
        {
          ParameterBlock iparam = new ParameterBlock();
          iparam.add(stream);
          op = jai.create("stream", iparam);
          if (op == null)
          {
            throw new GeoRasterException("-13464; The input image data could not be parsed. The image may be corrupt or its format may be unsupported.");
          }
          // A decoded JPEG is relaid by toRGB; any other image passes through fixOrdBandOffset,
          // which only changes byte images of three or four bands whose offsets are not 0, 1, 2.
          if (fileType == JPEGFILE)
          {
              RenderedOp rgbOp = toRGB(op);
	      updatedgeor = adapter.store(conn_L, rgbOp, gsrs, georaster);
              rgbOp.dispose();
          }
          else
          {
              op = fixOrdBandOffset(op);
	      updatedgeor = adapter.store(conn_L, op, gsrs, georaster);
          }
        }
        finally
        {
          // The JAI node is disposed even when store throws; the image cannot be used after this
          // method returns.
          if (op != null)
          {
            op.dispose();
          }
        }
      }
      return updatedgeor;
    }

    // lays out a 3-band image with the band offsets 0, 1, 2
    public static RenderedOp toRGB(RenderedOp op)
    {
      // Images with any other band count are returned unchanged; for three bands the sample model
      // must be a ComponentSampleModel, or the casts below throw ClassCastException.
      if ( op.getSampleModel().getNumBands() != 3 ) return op;
      // Identity band-combine matrix: JAI's bandcombine takes one row per output band and one
      // column per source band plus a trailing constant column, so each output band copies its own
      // source band and adds 0.
      double[][] matrix = {{1.0,0.0,0.0,0.0},{0.0,1.0,0.0,0.0},
                           {0.0,0.0,1.0,0.0}};
      int[] bandoffsets = {0, 1, 2};
      int pixelstride = ((ComponentSampleModel)op.getSampleModel()).getPixelStride();

      int scanlineStride = ((ComponentSampleModel)op.getSampleModel()).getScanlineStride();
 
      // Same data type, size, pixel stride and scanline stride as the source; only the band
      // offsets are forced to 0, 1, 2, and passing this model as an image-layout hint makes the
      // bandcombine output use it.
      ComponentSampleModel csm =
        new ComponentSampleModel(op.getSampleModel().getDataType(),
                                 op.getSampleModel().getWidth(),
                                 op.getSampleModel().getHeight(),
                                 pixelstride,
                                 scanlineStride,
                                 bandoffsets);
      ImageLayout jailayout = new ImageLayout();
      jailayout.setSampleModel(csm);


      ParameterBlock pb = new ParameterBlock();
      pb.addSource(op);
      pb.add(matrix);
      RenderingHints jairhints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, jailayout);
      // A new node is returned; doImport disposes both it and the original op after storing.
      op = jai.create("bandcombine", pb, jairhints);
      return op;
    }

    // reorders byte images of 3 or 4 bands into consecutive band offsets
    public static RenderedOp fixOrdBandOffset(RenderedOp op)
    {
      // Data type 0 is DataBuffer.TYPE_BYTE; other data types, and band counts outside 3 to 4, are
      // returned unchanged.
      if ( op.getSampleModel().getDataType() != 0 ) return op; // has to be byte type
      if ( op.getSampleModel().getNumBands() < 3 ) return op;
      if ( op.getSampleModel().getNumBands() > 4 ) return op;
      int[] bandoffsets = ((ComponentSampleModel)op.getSampleModel()).getBandOffsets();
      // Only the first three offsets are checked, so a 4-band image whose first three offsets are
      // 0, 1, 2 is returned as is.
      if (bandoffsets[0] == 0 && bandoffsets[1] == 1 && bandoffsets[2] == 2)
      {
        return op; // already in order
      }
      // The offsets become 0..n-1, e.g. a 3-band layout with offsets {2,1,0} becomes {0,1,2}; each
      // band keeps its sample values, only their position within each pixel changes.
      for (int j=0; j < bandoffsets.length; ++j)
      {
        bandoffsets[j] = j;
      }
      // Identity matrix of n rows and n+1 columns; for 4 bands row 2 is {0,0,1,0,0}, the last
      // column being bandcombine's constant term.
      double[][] matrix = new double[bandoffsets.length][bandoffsets.length+1];
      for (int j=0; j < bandoffsets.length; ++j)
        {
          for (int k=0; k < bandoffsets.length+1; ++k)
          {
            matrix[j][k] = (double)(j==k?1.0:0.0);
          }
        }
      int pixelstride = ((ComponentSampleModel)op.getSampleModel()).getPixelStride();

      int scanlineStride = ((ComponentSampleModel)op.getSampleModel()).getScanlineStride();
      // Built as a pixel-interleaved model keeping the source's pixel and scanline strides, and
      // passed as a layout hint so the bandcombine result adopts the consecutive offsets.
      SampleModel csm = RasterFactory.createPixelInterleavedSampleModel(op.getSampleModel().getDataType(),
                                 op.getSampleModel().getWidth(),
                                 op.getSampleModel().getHeight(),
                                 pixelstride,
                                 scanlineStride,
                                 bandoffsets);
      ImageLayout jailayout = new ImageLayout();
      jailayout.setSampleModel(csm);
      RenderingHints jairhints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, jailayout);

      ParameterBlock pb = new ParameterBlock();
      pb.addSource(op);
      pb.add(matrix);
      op = jai.create("bandcombine", pb, jairhints);
      return op;
    }

    /**
     * Parses import storage parameters such as "blocking=true, blocksize=(512,512),
     * compression=DEFLATE" and applies them to the adapter, which is returned. Unknown keywords
     * and invalid literal values throw GeoRasterException. Badly formed numbers for quality,
     * ratio, srid or block sizes print a message and return null when serverside is false, and
     * throw otherwise. Null or blank text returns the adapter untouched.
     */
    public static JGeoRasterAdapter parseStorageParam(String rparams, JGeoRasterAdapter adapter) throws Exception
    {
      if (rparams == null) return adapter;
      rparams = rparams.trim();
      if (rparams.compareTo("") == 0) return adapter;
      int blockSizeX=-1;
      int blockSizeY=-1;
      int blockSizeB=-1;
      boolean nocomma = true; // testing for comma not in parentheses
      int srid = 0;
      boolean noBlockingSpec = true; // neither blocking nor blocksize given
      boolean mustBlock = false;

      // Each comma or space outside parentheses is replaced by ';' in place; the string length
      // stays the same, so ncnt stays aligned. Commas inside parentheses survive, so
      // "blocking=true, blocksize=(512,512)" becomes "blocking=true;;blocksize=(512,512)".
      for ( int ncnt=0; ncnt < rparams.length(); ++ncnt )
      {
        char current = rparams.charAt(ncnt);
        if ( current == '(' )
        {
          nocomma = false; // is a paren so no comma test
        }
        if ( current == ')' )
        {
          nocomma = true; // are outside paren
        }
        if ( nocomma && ( current == ',' || current == ' ' ) )
        {
          String tempr = rparams.substring(0,ncnt);
          tempr += ";";
          tempr += rparams.substring(ncnt+1);
          rparams=tempr;
        }
      }
      // Semicolons become line breaks so Properties.load reads one key=value per line and skips
      // the empty lines left by ", ". Lowercasing makes the keys match importKeywords, and it is
      // why values are compared with toUpperCase below.
      rparams=rparams.replace(';','\n');
      rparams=rparams.toLowerCase();

      Properties prop = new Properties();
      ByteArrayInputStream rparamsstr = new ByteArrayInputStream(rparams.getBytes());

      try
      {
        prop.load(rparamsstr);

        boolean verified = true;
        // Every key must equal the first entry of some importKeywords row; the scan stops at the
        // first unknown key, which is then quoted in the "-13407;" message.
        Iterator listofnames = prop.keySet().iterator();
        String current = "";
        while (listofnames.hasNext())
        {
                current = (String)listofnames.next();
                 current = current.trim();

                boolean validParam = false;
                for( int j = 0; j < importKeywords.length; ++j)
                {
                    if ( current.toLowerCase().compareTo(importKeywords[j][0]) == 0 )
                    {
                        validParam = true;
                        break;
                    }
                }
                if ( !validParam )
                {
                    verified = false;
                    break;
                }
        }
        if (!verified)
        {
            throw new GeoRasterException("-13407;: "+current);
        }
        // Text made only of separators yields no properties, so none of the settings below,
        // including the block settings, touch the adapter.
        if (!prop.isEmpty())
        {
          // spatialextent accepts only true or false, in any case; any other value throws instead
          // of being ignored.
          String tempStr = prop.getProperty("spatialextent");
          if ( tempStr != null )
          {
            String value = tempStr.trim();

	    if ( value.toUpperCase().compareTo("TRUE") == 0 )
            {
              adapter.setSpExtFlag(true);
            }
            else
            {
                if ( value.toUpperCase().compareTo("FALSE") == 0 )
                {
                    adapter.setSpExtFlag(false);
                }
                else
                {
                    throw new GeoRasterException("-13407;: Invalid value for spatialextent parameter: " + value);
                }
            }
          }

          // compression must be one of the values in importKeywords row 2; JPEG-B is rewritten to
          // JPEG-F before it is stored, so the adapter never holds JPEG-B.
          tempStr = prop.getProperty("compression");
          if (tempStr != null)
          {
                String value = tempStr.trim();
                boolean valid = false;

                for( int j = 1; j < importKeywords[2].length; ++j)
                {
                    if ( value.toUpperCase().compareTo(importKeywords[2][j]) == 0 )
                    {
                        valid = true;
                        break;
                    }
                }
                if ( !valid ) throw new GeoRasterException("-13484;"+value);
                if (value.toUpperCase().compareTo("JPEG-B")==0) value = "JPEG-F";
            adapter.setCompressionFormat(value.toUpperCase());

            // quality is read only when compression appears in the same text and resolves to
            // JPEG-F; a quality without compression is ignored. E.g. quality=75 sets 75, while
            // quality=150 or quality=high prints a message and returns null client-side, or throws
            // server-side.
            tempStr = prop.getProperty("quality");
            if ( ( tempStr != null ) &&
                 ( ( value.toUpperCase().compareTo("JPEG-B") == 0 ) ||
                   ( value.toUpperCase().compareTo("JPEG-F") == 0 ) ) )
            {
              try
              {
                int iNCompressionQuality = Integer.parseInt(tempStr.trim());
                if ( iNCompressionQuality < 0 || iNCompressionQuality > 100 )
                {
                    if ( !serverside )
                    {
                        System.out.println("The compression quality value specified is outside the range between 0 and 100.");
                        return null;
                    }
                    else
                    {
                        throw new GeoRasterException("-13485; The compression quality value specified is outside the range between 0 and 100.");
                    }
                }
                adapter.setCompressionQuality(iNCompressionQuality);
              }
              catch (NumberFormatException nfe)
              {
                if ( !serverside )
                {
                    System.out.println("The compression quality value specified is invalid.");
                    return null;
                }
                else
                {
                    throw new GeoRasterException("-13485; The compression quality value specified is invalid.");
                }
              }
            } //compression quality

            tempStr = prop.getProperty("ratio");
            if ( ( tempStr != null ) &&
                 ( ( value.toUpperCase().compareTo("JP2-C") == 0 ) ||
                   ( value.toUpperCase().compareTo("JP2-F") == 0 ) ) )
            {
              try
              {
                float fCompressionRatio = Float.parseFloat(tempStr.trim());
                if ( fCompressionRatio < 0 )
                {
                    if ( !serverside )
                    {
                        System.out.println("The compression ratio value specified is less than 0.");
                        return null;
                    }
                    else
                    {
                        throw new GeoRasterException("-13485; The compression ratio value specified is less than 0.");
                    }
                }
                adapter.setCompressionRatio(fCompressionRatio);
              }
              catch (NumberFormatException nfe)
              {
                if ( !serverside )
                {
                    System.out.println("The compression ratio value specified is not recognized to be a number.");
                    return null;
                }
                else
                {
                    throw new GeoRasterException("-13485; The compression ratio value specified is not recognized to be a number.");
                }
              }
            } //compression ratio
          }

            // colorspace is handled independently of compression and must be MULTI or RGB, the
            // values in importKeywords row 7.
            tempStr = prop.getProperty("colorspace");
            if (tempStr != null)
            {
                String value = tempStr.trim();
                boolean valid = false;

                for( int j = 1; j < importKeywords[7].length; ++j)
                {
                    if ( value.toUpperCase().compareTo(importKeywords[7][j]) == 0 )
                    {
                        valid = true;
                        break;
                    }
                }
                if ( !valid ) throw new GeoRasterException("-13407;: Invalid value for colorspace storage parameter: "+value);
                adapter.setJP2ColorSpace(value.toUpperCase());
            }

          // geotiff accepts only true or false; in loadFromFilePrivileged, true makes a file with
          // TIFF directories go through GeoTIFF parsing even when srcFormat is not GEOTIFF.
          tempStr = prop.getProperty("geotiff");
          if ( tempStr != null )
          {
	    boolean setGeotiff = false;
            String value = tempStr.trim();
            boolean valid = false;
            for( int j = 1; j < importKeywords[4].length; ++j)
            {
                if ( value.toLowerCase().compareTo(importKeywords[4][j]) == 0 )
                {
                    valid = true;
                    break;
                }
            }
            if ( !valid ) throw new GeoRasterException("-13407;: Invalid value for geotiff storage parameter: "+value);
            if ( value.toUpperCase().compareTo("TRUE") == 0 )
            {
              setGeotiff = true;
            } else if ( value.toUpperCase().compareTo("FALSE") == 0 )
            {
              setGeotiff = false;
            }
	    adapter.setIsGeotiff(setGeotiff);
          }
          // raster accepts only true or false; raster=false makes GeoTIFF imports apply only the
          // georeferencing instead of importing pixels.
          tempStr = prop.getProperty("raster");
          if ( tempStr != null )
          {
	    boolean setRaster = true;
            String value = tempStr.trim();
            boolean valid = false;
            for( int j = 1; j < importKeywords[8].length; ++j)
            {
                if ( value.toLowerCase().compareTo(importKeywords[8][j]) == 0 )
                {
                    valid = true;
                    break;
                }
            }
            if ( !valid ) throw new GeoRasterException("-13407;: Invalid value for raster storage parameter: "+value);
            if ( value.toUpperCase().compareTo("TRUE") == 0 )
            {
              setRaster = true;
            } else if ( value.toUpperCase().compareTo("FALSE") == 0 )
            {
              setRaster = false;
            }
            adapter.setGtfRaster(setRaster);
          }

          // srid must parse as an int; it is stored on the adapter, where the GeoTIFF import paths
          // read it back as the starting SRID when no header gave one.
          tempStr = prop.getProperty("srid");
          if ( tempStr != null )
          {
            try
            {
                srid = Integer.parseInt(tempStr.trim());
                adapter.setSRID(srid);
            }
            catch (NumberFormatException nfe)
            {
                if ( !serverside )
                {
                    System.out.println("The srid value specified is invalid.");
                    return null;
                }
                else
                {
                    throw new GeoRasterException("-13407; The srid value specified is invalid.");
                }
            }
          }

          // After validation, blocking is matched by its first letter: T means block, F means no
          // blocking, and O means block with adapter.optimizeBlock set.
          tempStr = prop.getProperty("blocking");
          if(tempStr != null)
          {
            String value = tempStr.trim();
            boolean valid = false;
            for( int j = 1; j < importKeywords[0].length; ++j)
            {
                if ( value.toLowerCase().compareTo(importKeywords[0][j]) == 0 )
                {
                    valid = true;
                    break;
                }
            }
            if (!valid) throw new GeoRasterException("-13408;");
            if ( value.toUpperCase().startsWith("T") )
            {
                noBlockingSpec = false;
                mustBlock = true;
            }
            else
            if ( value.toUpperCase().startsWith("F") )
            {
                mustBlock = false;
                noBlockingSpec = false;
            }
            else
            if ( value.toUpperCase().startsWith("O") )
            {
                mustBlock = true;
                noBlockingSpec = false;
		adapter.optimizeBlock = true;
            }
          }
          // blocksize is read only when blocking is true, optimalpadding or absent, so
          // blocking=false with a blocksize ignores the sizes. The text is split on parentheses
          // and commas: "(512,256)" gives rows 512 then columns 256, i.e. blockSizeY=512 and
          // blockSizeX=256. A third value sets blockSizeB; a single value, a fourth value or a
          // size of 0 or less throws.
          if ( mustBlock || noBlockingSpec )
          {
            try
            {
              tempStr = prop.getProperty("blocksize");
              if (tempStr != null)
              {
                String blockingSpec = tempStr.trim();
                // Giving blocksize alone also turns blocking on.
                noBlockingSpec = false;
                mustBlock = true;
                StringTokenizer st = new StringTokenizer(blockingSpec, "(,)");
                if (st.countTokens() < 2) throw new GeoRasterException("-13408;");
                
                String rowBlockSizeText = st.nextToken().trim();
                String columnBlockSizeText = st.nextToken().trim();
                String bandBlockSizeText = null;
                if (st.hasMoreTokens())
                {
                  bandBlockSizeText = st.nextToken().trim();
                  if (st.hasMoreTokens())
                  {
                    throw new GeoRasterException("-13408;");
                  }
                }
                blockSizeX = Integer.parseInt(columnBlockSizeText);
                if (blockSizeX <= 0) throw new GeoRasterException("-13408;");
                blockSizeY = Integer.parseInt(rowBlockSizeText);
                if (blockSizeY <= 0) throw new GeoRasterException("-13408;");
                if (bandBlockSizeText != null)
                {
                  blockSizeB = Integer.parseInt(bandBlockSizeText);
                  if (blockSizeB <= 0) throw new GeoRasterException("-13408;");
                }
              }
	    }
	    catch (NumberFormatException nfe)
            {
              if ( !serverside )
              {
                System.out.println("Invalid blocking specification: one or more block sizes were not recognized to be numeric values.");
                return null;
              }
	      else
              {
                throw new GeoRasterException("-13408;");
	      }
            }
          }
          // Blocking without sizes defaults to 256 by 256; having just one of the two sizes
          // throws.
          if ( mustBlock )
          {
              if (blockSizeX == -1 && blockSizeY == -1) 
              {
                blockSizeX = 256;
                blockSizeY = 256;
              }
              else
              {
                if ( blockSizeX == -1 || blockSizeY == -1 )
                {
                  throw new GeoRasterException("-13408;");
                }
              }
          }
          // With neither blocking nor blocksize given, all three sizes go back to -1 while
          // mustBlock becomes true; doImport's direct-store tests treat sizes of -1 as not fully
          // blocked.
          if (noBlockingSpec)
          {
            blockSizeX = -1;
            blockSizeY = -1;
            blockSizeB = -1;
	    mustBlock = true;
	  }
          // These four setters run whenever at least one property was parsed, so they overwrite
          // the block settings of the loaded adapter even when the text only set, say, srid.
          adapter.setBlockSizeX(blockSizeX);
          adapter.setBlockSizeY(blockSizeY);
          adapter.setBlockSizeB(blockSizeB);
          adapter.setMustBlock(mustBlock);
        } // is !prop.isEmpty()
      }
      catch(Exception ex)
      {
          throw ex;
      }
      finally
      {
          if ( rparamsstr != null ) rparamsstr.close();
          rparamsstr = null;
      }
      return adapter;
    }

    /**
     * Imports file data and stores it in a GeoRaster object.
     * @param srcFormat  Source image format.
     * @param unused  Not used.
     * @param srcFileName  Name of the file where the image data to be imported is stored.
     * @param rparams Specifies additional parameters applicable for the import operation. This parameter is same as that of 
     * the loadFromBlob(String srcFormat, BLOB srcBlob, String rparams, STRUCT[] georaster) call.
     * @param georaster  GeoRaster object that will be used to store the image data; replaced by the updated object.
     * @return "NONE" on success, otherwise the error message.
     * @throws GeoRasterException If the GeoRaster object is null.
     * @throws IOException if the source file read was unsuccessful.
     */
    public static String loadFromFile(String srcFormat, String unused,
                            String srcFileName, String rparams, STRUCT[] georaster)
                            throws GeoRasterException, IOException
    {
      String sError = "NONE";
      // Only the target element is checked here; the file name is checked inside the worker, and
      // the second argument is ignored.
      if (georaster[0] == null)
      {
          throw new GeoRasterException("-13482;");
      }
      try
      {
        Connection conn_L;
        conn_L = DriverManager.getConnection("jdbc:default:connection:");
        serverside = true;
        // Calls the seven-argument STRUCT overload, which runs the file import privileged;
        // serverside stays true after a success.
        georaster[0] = loadFromFile(srcFormat, srcFileName, null, null, rparams, georaster[0], conn_L);
      } 
      catch (Exception e)
      {
        serverside = false;
        sError = handleImportException(e);
      }
      return sError;
    }

    /**
     * Imports file data and stores it in a GeoRaster object using header data provided in a separate world file.
     * @param srcFormat Source image format.
     * @param unused1 Not used.
     * @param srcFileName  Name of the file where the image data to be imported is stored.
     * @param hsrcFormat  Source header format.
     * @param unused2 Not used.
     * @param hsrcFileName  Name of the header file which is to be imported.
     * @param rparams Specifies additional parameters applicable for the import operation. This parameter is same as that of 
     * the loadFromBlob(String srcFormat, BLOB srcBlob, String rparams, STRUCT[] georaster) call.
     * @param georaster  GeoRaster object that will be used to store the image data; replaced by the updated object.
     * @return "NONE" on success, otherwise the error message.
     * @throws GeoRasterException  If the GeoRaster object is null.
     * @throws IOException  If a source file read was unsuccessful.
     */
    public static String loadFromFile(String srcFormat, String unused1,
                            String srcFileName, String hsrcFormat, String unused2,
                            String hsrcFileName, String rparams, STRUCT[] georaster)
                            throws GeoRasterException, IOException
    {
	String sError = "NONE";
	if (georaster[0] == null) throw new GeoRasterException("-13482;");
        try
        {
          // Here serverside is set before connecting and reset to false after success as well as
          // after failure.
          serverside = true;
          Connection conn_L;
          conn_L = DriverManager.getConnection("jdbc:default:connection:");
          // hsrcFileName may carry ",srid" to force the SRID; see the header handling in
          // loadFromFilePrivileged.
          georaster[0] = loadFromFile(srcFormat, srcFileName, hsrcFormat, hsrcFileName, rparams, georaster[0], conn_L);
	  serverside = false;
        }
        catch(Exception ex)
        {
	  serverside = false;
          sError = handleImportException(ex);
        }
	return sError;
    }

    /**
     * Imports file data and stores it in a GeoRaster object.
     * @param srcFormat Source image format.
     * @param srcFileName  the name of the file where the image data to be imported is stored.
     * @param rparams Specifies additional parameters applicable for the import operation. This parameter is same as that of 
     * the loadFromBlob(String srcFormat, BLOB srcBlob, String rparams, STRUCT[] georaster) call.
     * @param georaster  GeoRaster object that will be used to store the image data.
     * @param conn  Database connection.
     * @return New version of the GeoRaster object that contains the imported image data.
     */
    public static STRUCT loadFromFile(String srcFormat,
                            String srcFileName, String rparams, STRUCT georaster, Connection conn)
                            throws SQLException, IOException, Exception
    {
        // The seven-argument overload it calls already wraps the work in doPrivileged and converts
        // its result with getOracleSTRUCT; that result is converted once more here.
        return JGeoRaster.getOracleSTRUCT(loadFromFile(srcFormat, srcFileName, null, null, rparams, georaster, conn));
    }


    /**
     * Truncates the base-2 logarithm and checks that 2 to that power gives the number back: 12
     * gives 3.58..., truncated to 3, and 8 differs from 12, so false; 1 gives 2^0 = 1, so true.
     * For a negative number the logarithm is NaN, which converts to 0, so 2^0 = 1 and the result
     * is false.
     */
    private static boolean isPowerOfTwo(int number)
    {
      double lognum = Math.log(number);
      double twolog = Math.log(2);
      if ((int)Math.pow( 2, (int)( lognum / twolog ) ) == number)
      {
        return true;
      }
      return false;
    }

    /**
     * Imports a JP2 file into an array of GeoRaster objects [see loadFromFile(String, String, String, STRUCT, Connection)].
     */
    public static STRUCT[] loadFromFile(String srcFormat, String srcFileName,
                            String hsrcFormat, String hsrcFileName,
                            String rparams, STRUCT[] georaster, Connection conn)
                            throws Exception, GeoRasterException
    {
        // Array import for JP2 sources: a JPEG signature, a GEOTIFF format and a header-only call
        // are rejected, and every element of georaster must be non-null before the file is read.
        // The storage parameters are parsed once onto the adapter loaded for the whole array, and
        // doImport gets null so it does not parse them per element.
        STRUCT[] updatedgeor = null;
        JGeoRasterAdapter adapter = null;
        GeoRasterSRSAdapter gsrs = null;
        boolean isTiff = false;
        int fileType = NONE;
        FileSeekableStream stream = null;
        try
        {
          boolean wFilesrc = false;

          // An empty image name is accepted only when a header name is given; it marks a
          // header-only call, which this method rejects further down.
          if ((srcFileName == null) || (srcFileName.trim().compareTo("") == 0))
          {
            if ((hsrcFileName == null) || (hsrcFileName.trim().compareTo("") == 0))
            {
              throw new GeoRasterException("-13464;No source file specified.");
            }
            wFilesrc = true;
          }

          DecimalFormat resfmt = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
          resfmt.applyPattern( "0.#################E0" ); // 15 positions but need first one to be a digit, e.g. 0.0579122470987127 -> 5.791224709871E-2
          resfmt.setMaximumFractionDigits(15);
    
          int nDefaultSRID = 0;
          // A header name of the form "name,srid" is split: "scene.tfw,32610" reads scene.tfw and
          // forces SRID 32610. With any other token count the name is used whole and the SRID
          // comes from the parsed header; a non-numeric SRID fails with NumberFormatException.
          if ((hsrcFileName != null)&&(hsrcFileName.compareTo("") != 0))
          {
            // "<header file name>,<srid>" sets the SRID explicitly
            StringTokenizer st = new StringTokenizer(hsrcFileName,",");
            if(st.countTokens() == 2)
            {
	      	String tempfileName = st.nextToken().trim();
	      	nDefaultSRID = Integer.parseInt(st.nextToken().trim());
	      	hsrcFileName = tempfileName;
            }
            gsrs = GeoRasterSRSAdapter.create(hsrcFormat, hsrcFileName);
            // An explicit SRID wins over the header's own, and the chosen one is written back into
            // gsrs.
            if ( nDefaultSRID == 0 ) nDefaultSRID = gsrs.getSRID();
            gsrs.setSRID(nDefaultSRID);
          }

          for (int k=0; k < georaster.length; ++k)
          {
              if (georaster[k] == null )
              {
                 throw new GeoRasterException("-13482;");
              }
          }

          if(!wFilesrc)
          {
            // One adapter is loaded for the whole array; the file must be readable before it is
            // opened.
            JGeoRasterAdapter loaded = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
            File file = new File(srcFileName);
            if (!file.canRead())
            {
              throw new GeoRasterException("-13464; File not found or cannot be read.");
            }
            stream = new FileSeekableStream(file);
            int firstInt = stream.readInt();
            String binaryInt = Integer.toBinaryString(firstInt);
            // JPEG start-of-image marker
            if (binaryInt.startsWith("1111111111011000"))
            {
              throw new GeoRasterException("-13464;This operation is supported only for JP2 format input files.");
            }
            if (firstInt == 12)
            {
              // JPEG 2000 signature box
              boolean jp2kflag = true;
              int length = stream.readInt();
              int marker = stream.readInt();
              if (length != 0x6A502020) jp2kflag = false;
              else if (marker != 0x0D0A870A) jp2kflag = false;

              if ( jp2kflag ) fileType = JP2FILE;
            }
            else
            {
                stream.seek(0);
                // isTiff is never set to true in this method, so only the srcFormat test below can
                // reject a GeoTIFF here.
                isTiff = false;
            }
            stream.seek(0);
            adapter = parseStorageParam( rparams, loaded );
            if ( srcFormat.toUpperCase().compareTo("GEOTIFF") == 0 || (adapter.isGeotiff() && isTiff))
            {
              throw new GeoRasterException("-13464;This operation is supported only for JP2 format input files.");
            }
          }
          if (wFilesrc)
          {
            throw new GeoRasterException("-13464;Importing only world file currently not supported for this operation.");
          }

          // overwriteHandler and the explicit SRID are applied once, before the array doImport
          // stores each element.
          adapter.overwriteHandler(conn);
          if ( nDefaultSRID != 0 ) adapter.setSRID(nDefaultSRID);

          // fileType is JP2FILE when the signature matched, which sends each element through
          // storeFromStream; otherwise it stays NONE and doImport decodes the stream through JAI.
          updatedgeor = doImport (stream,
                            adapter,
                            null,
                            gsrs,
                            georaster,
                            conn,
                            fileType);
          stream.close();
        }
        catch (OutOfMemoryError oome)
        {
          // Client-side, out-of-memory prints a message and returns null; server-side it becomes
          // "-13483;".
          if ( !serverside )
          {
            System.out.println("Insufficient memory for the specified GeoRaster data.");
            return null;
          }
          else
          {
            throw new GeoRasterException("-13483;");
          }
        }
        catch (Exception e)
        {
          if ( !serverside )
          {
            String errorMessage = e.getClass().getName();
            if (errorMessage.trim().endsWith("GeoRasterException"))
            {
              String oracleError = e.getMessage();
              // The last character of the message is dropped before it is appended to "ORA":
              // "-13482;" prints "ORA-13482", while "-13464;No source file specified." prints
              // "ORA-13464;No source file specified".
              oracleError = oracleError.substring(0,oracleError.length()-1);
              System.out.println("Error occurred. Please refer to oracle error code ORA"+oracleError);
            }else{
                System.out.println(errorMessage+": "+e.getMessage());
            }
            return null;
          }
          else
          {
            throw e;
          }
        }
        catch (Error er)
        {
          // Other Errors are printed client-side, and server-side become GeoRasterExceptions with
          // the "-13464;" prefix and the Error's message.
          if ( !serverside )
          {
            System.out.println(er.getClass().getName()+": "+er.getMessage());
            return null;
          }
          else
          {
            throw new GeoRasterException("-13464;"+ er.getMessage());
          }
        }
        return updatedgeor;
    }

    /**
     * Imports file data and stores it in a GeoRaster object.
     * @param srcFormat  Source image format.
     * @param srcFileName  Name of the file where the image data to be imported is stored.
     * @param hsrcFormat  Source header format.
     * @param hsrcFileName Name of the header file which is to be imported, optionally followed by ",srid".
     * @param rparams Specifies additional parameters applicable for the import operation. This parameter is same as that of 
     * the loadFromBlob(String srcFormat, BLOB srcBlob, String rparams, STRUCT[] georaster) call.
     * @param georaster  GeoRaster object that will be used to store the image data.
     * @param conn  Database connection.
     * @return New version of the GeoRaster object that contains the imported image data.
     */
    public static STRUCT loadFromFile(String srcFormat, String srcFileName,
                            String hsrcFormat, String hsrcFileName,
                            String rparams, STRUCT georaster, Connection conn)
                            throws SQLException, IOException, Exception
    {
        // The final copies are captured by the anonymous action; the worker runs inside
        // doPrivileged and its exception is rethrown unwrapped.
        final String iFileFormatL = srcFormat;
        final String iFileNameL = srcFileName;
        final String hFileFormatL = hsrcFormat;
        final String hFileNameL = hsrcFileName;
        final String storageParamL = rparams;
        final STRUCT georL = georaster;
        final Connection connL = conn;
        try
        {
          return AccessController.doPrivileged(new PrivilegedExceptionAction<STRUCT>() {
               public STRUCT run() throws SQLException, IOException, Exception { return GeoRasterAdapter.loadFromFilePrivileged(iFileFormatL, iFileNameL, hFileFormatL, hFileNameL, storageParamL, georL, connL); }
             });
        }
        catch (PrivilegedActionException e)
        {
          throw e.getException();
        }
    }

    /**
     * Imports one image file, or applies only georeferencing from a header file or GeoTIFF tags.
     * The file type is taken from the leading bytes: JPEG (client-side only), JP2, or a TIFF
     * directory. GeoTIFF tags are parsed when srcFormat is GEOTIFF, or when geotiff=true and the
     * file is a TIFF. Then either only the metadata is stored or doImport imports the pixels, and
     * errors are handled by serverside as in the array version.
     */
    private static STRUCT loadFromFilePrivileged(String srcFormat, String srcFileName,
                            String hsrcFormat, String hsrcFileName,
                            String rparams, STRUCT georaster, Connection conn)
                            throws SQLException, IOException, Exception
    {
        STRUCT updatedgeor = null;
        JGeoRasterAdapter adapter = null;
        GeoRasterSRSAdapter gsrs = null;
        boolean isTiff = false;
        // gtfParsed records that the adapter was loaded and parsed in the GeoTIFF branch, so the
        // georeference-only path does not reload it and lose those settings.
        boolean gtfParsed = false;
        FileSeekableStream stream = null;

        try
        {
          boolean wFilesrc = false;

          if ((srcFileName == null) || (srcFileName.trim().compareTo("") == 0))
          {
            if ((hsrcFileName == null) || (hsrcFileName.trim().compareTo("") == 0))
            {
              throw new GeoRasterException("-13464;No source file specified.");
            }
            wFilesrc = true;
          }

          DecimalFormat resfmt = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
          resfmt.applyPattern( "0.#################E0" ); // 15 positions but need first one to be a digit, e.g. 0.0579122470987127 -> 5.791224709871E-2
          resfmt.setMaximumFractionDigits(15);
    
          int nDefaultSRID = 0;
          if ((hsrcFileName != null)&&(hsrcFileName.compareTo("") != 0))
          {
            // "<header file name>,<srid>" sets the SRID explicitly
            StringTokenizer st = new StringTokenizer(hsrcFileName,",");
            if(st.countTokens() == 2)
            {
	      	String tempfileName = st.nextToken().trim();
	      	nDefaultSRID = Integer.parseInt(st.nextToken().trim());
	      	hsrcFileName = tempfileName;
            }
            gsrs = GeoRasterSRSAdapter.create(hsrcFormat, hsrcFileName);
            if ( nDefaultSRID == 0 ) nDefaultSRID = gsrs.getSRID();
            gsrs.setSRID(nDefaultSRID);
          }

          // The target is checked only after the header file was read, so a bad header name fails
          // first.
          if (georaster == null)
          {
                throw new GeoRasterException("-13482;");
          }

          int fileType = NONE;
          if(!wFilesrc)
          {
            JGeoRasterAdapter loaded = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);

            File file = new File(srcFileName);
            if (!file.canRead())
            {
              throw new GeoRasterException("-13464; File not found or cannot be read.");
            }
            stream = new FileSeekableStream(file);
            int firstInt = stream.readInt();
            String binaryInt = Integer.toBinaryString(firstInt);
            // JPEG start-of-image marker
            if (binaryInt.startsWith("1111111111011000"))
            {
              // JPEG files are imported only client-side; server-side the message points to a
              // separate loader.
              if ( serverside )
              {
                throw new GeoRasterException("-13484; JPEG file format not supported, use GeoRasterLoader instead.");
              }
              else
              {
                fileType = JPEGFILE;
              }
            }
            else if (firstInt == 12)
            {
              // JPEG 2000 signature box
              boolean jp2kflag = true;
              int length = stream.readInt();
              int marker = stream.readInt();
              if (length != 0x6A502020) jp2kflag = false;
              else if (marker != 0x0D0A870A) jp2kflag = false;

              if ( jp2kflag ) fileType = JP2FILE;
            }
            else
            {
              // For any other signature the stream is rewound and probed for TIFF directories; any
              // exception while probing just means the file is not a TIFF.
              stream.seek(0);
              // check to see if there is a tiff here
              try
              {
                int count = TIFFDirectory.getNumDirectories(stream);
                if(count > 0) isTiff = true;
              }
              catch (Exception e)
              {
                isTiff = false;
              }
            }

            // Rewinds again so GeoTIFF parsing and the import read the file from its first byte.
            stream.seek(0);
            adapter = parseStorageParam(rparams, loaded);
            // The starting SRID comes from the header file if one was given, otherwise from the
            // adapter, which holds any srid parameter parsed just above.
            if ( srcFormat.toUpperCase().compareTo("GEOTIFF") == 0 || (adapter.isGeotiff() && isTiff))
            {
              gtfParsed = true;
              int srid;
              if ( gsrs != null ) srid=gsrs.getSRID(); else srid=adapter.getSRID();

              GeoRasterSRSAdapter gsrsTiff = new GeoRasterSRSAdapter();
              gsrsTiff.setSRID(srid);
              try{
                  gsrsTiff.parseGeotiff(stream, conn);
                  // The SRID found by parsing becomes nDefaultSRID and is later set on the adapter
                  // on either path.
                  nDefaultSRID = gsrsTiff.getSRID();
                  gsrs = gsrsTiff;
                  // GeoTIFF without raster import: only the georeferencing is applied
                  if (!adapter.getGtfRaster()) wFilesrc = true;
              }catch(GeoRasterException e)
              {
                if (e.getMessage().startsWith("-13498;"))
                {
                  throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                }
                else
                {
                  throw e;
                }
              }
            } // end "if" geotiff parsing
          }
          // Georeference-only path, reached with no image file name or with raster=false on a
          // GeoTIFF. gsrs is set here, from the header file or the GeoTIFF parse. Without a
          // GeoTIFF parse the adapter is loaded now, because the image branch above was skipped.
          if(wFilesrc)
          {
            if ( !gtfParsed )
            {
              adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
            }

            if ( nDefaultSRID == 0 ) nDefaultSRID = gsrs.getSRID();
            adapter.setSRID(nDefaultSRID);
              
            if (adapter.getMetadataObject() == null)
            {
                throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
            }
            adapter.setSRS(gsrs);
            // The storage parameters are applied after the SRS is copied in; setValsWFOnly and
            // store(conn) then save the object without calling doImport.
            adapter = parseStorageParam(rparams, adapter);
            adapter.setValsWFOnly(conn);
            updatedgeor = adapter.store(conn);
          }
          else
          {
		// Image path: the explicit or GeoTIFF SRID, if any, is set after overwriteHandler and
		// before doImport, which gets null parameters because they were parsed above.
		adapter.overwriteHandler(conn);
                if ( nDefaultSRID != 0 ) adapter.setSRID(nDefaultSRID);

                updatedgeor = doImport(
                   stream,
                   adapter,
                   null,
                   gsrs,
                   georaster,
                   conn,
                   fileType);

              stream.close();
          }
        }
        catch (OutOfMemoryError oome)
        {
          if ( !serverside )
          {
            System.out.println("Insufficient memory for the specified GeoRaster data.");
            return null;
          }
          else
          {
            throw new GeoRasterException("-13483;");
          }
        }
        catch (Exception e)
        {
          if ( !serverside )
          {
            String errorMessage = e.getClass().getName();
            if (errorMessage.trim().endsWith("GeoRasterException"))
            {
              String oracleError = e.getMessage();
              oracleError = oracleError.substring(0,oracleError.length()-1);
              System.out.println("Error occurred. Please refer to oracle error code ORA"+oracleError);
            }
            else
            {
              System.out.println(errorMessage+": "+e.getMessage());
            }
            return null;
          }
          else
          {
            throw e;
          }
        }
        catch (Error er)
        {
          if ( !serverside )
          {
            System.out.println(er.getClass().getName()+": "+er.getMessage());
            return null;
          }
          else
          {
            throw new GeoRasterException("-13464;"+ er.getMessage());
          }
        }

        return JGeoRaster.getOracleSTRUCT(updatedgeor);
    }

    /**
     * Same mapping as handleImportException, except that non-GeoRasterException failures get the
     * "-13463;" prefix, e.g. an IOException "disk full" becomes "-13463;disk full".
     */
    private static String handleExportException(Exception e){
      String errorMessage = e.getClass().getName();
      String oracleError = "";
      
      if (errorMessage.trim().endsWith("GeoRasterException")) {
        oracleError = e.getMessage();
        if (oracleError == null) {
          oracleError = "";
        }
      } else {
        oracleError = e.getMessage();
        if (oracleError == null) {
          oracleError = "";
        }
        oracleError = "-13463;" + oracleError;
      }
      
      return oracleError;
    }

    /**
     * Writes the stored compressed data to a file without decompressing it.
     * @return false if the subset parameter contains other keywords than pLevel.
     */
    public static boolean exportNodecomp(String subsetParam, String destFileName, JGeoRasterAdapter adapter, Connection conn)
                            throws Exception, IOException
    {
      // Null subset text is treated as empty, which yields no keys and pyramid level 0.
      String params = (subsetParam == null) ? "" : subsetParam.trim();
      boolean nocomma = true; // testing for comma not in parentheses
      // Same separator rewrite as parseStorageParam, so "pLevel=1, cropArea=(0,0,9,9)" yields the
      // keys plevel and croparea; croparea is not allowed here, so that text makes the method
      // return false.
      for ( int ncnt=0; ncnt < params.length(); ++ncnt )
      {
        char current = params.charAt(ncnt);
        if ( current == '(' )
        {
          nocomma = false;
        }
        if ( current == ')' )
        {
          nocomma = true;
        }
        if ( nocomma && ( current == ',' || current == ' ' ) )
        {
          String tempr = params.substring(0,ncnt);
          tempr += ";";
          params = tempr + params.substring(ncnt+1);
        }
      }
      params = params.replace(';','\n').toLowerCase();
      Properties prop = new Properties();
      ByteArrayInputStream paramsstr = new ByteArrayInputStream(params.getBytes());
      prop.load(paramsstr);
      int pyramidLevel;
      FileOutputStream out;
      try
      {
        Iterator listofnames = prop.keySet().iterator();
        boolean verified = true;
        while (listofnames.hasNext())
        {
          String current = ((String)listofnames.next()).trim();
          boolean validParam = false;
          for ( int j = 0; j < ndcJP2ExportKeywords.length; ++j )
          {
            if ( current.toLowerCase().compareTo(ndcJP2ExportKeywords[j][0].toLowerCase()) == 0 )
            {
              validParam = true;
              break;
            }
          }
          if ( !validParam )
          {
            verified = false;
            break;
          }
        }
        if (!verified)
        {
          return false;
        }
        // A missing pLevel defaults to 0; a negative level throws "-13414;", and a non-numeric one
        // throws NumberFormatException after the byte stream is closed.
        pyramidLevel = Integer.parseInt(prop.getProperty("plevel", String.valueOf(0)).trim());
        if (pyramidLevel < 0)
        {
          throw new GeoRasterException("-13414;");
        }
        paramsstr.close();
        out = null;
      }
      catch (Exception e)
      {
        paramsstr.close();
        throw e;
      }
      try
      {
        // FileOutputStream creates or truncates the destination before adapter.exportNodecomp
        // writes the stored data for the chosen pyramid level into it; on IOException the stream
        // is closed and the exception rethrown.
        out = new FileOutputStream(destFileName);
        adapter.exportNodecomp(conn, pyramidLevel, out);
        out.close();
        return true;
      }
      catch (IOException e)
      {
        if (out != null)
        {
          out.close();
        }
        throw e;
      }
    }

    // true if the raster is stored in a single block
    public static boolean canExpNodecomp(JGeoRasterAdapter adapter)
    {
      // A missing band block count counts as one band block; the row and column block counts must
      // also be exactly 1. E.g. a 512 by 512 raster stored as one 512 by 512 block qualifies,
      // while one stored as four 256 by 256 blocks does not.
      int bandBlocks = 1;
      if (adapter.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(RasterInfo.BAND_DIMENSION) != null)
      {
        bandBlocks = adapter.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(RasterInfo.BAND_DIMENSION).intValue();
      }
      if (adapter.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(RasterInfo.ROW_DIMENSION).longValue() == 1L
          && adapter.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(RasterInfo.COLUMN_DIMENSION).longValue() == 1L
          && bandBlocks == 1)
      {
        return true;
      }
      return false;
    }

    /**
     * Reads the image of a GeoRaster object, applying the pLevel, cropArea, layerNumbers, ratio and colorspace
     * settings of the subset parameter.
     */
    public static RenderedImage getImageWithSubset(String subsetParam, JGeoRasterAdapter adapter, Connection conn,
                            String destFormat) throws Exception
    {
      // Default band selection: "0" for a single band and "0-(n-1)" for n bands, e.g. "0-3" for
      // four bands.
      int numLayers = 1;
      if (adapter.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.BAND_DIMENSION) != null)
      {
        numLayers = adapter.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.BAND_DIMENSION).intValue();
      }
      String layerNumbers = "0";
      if (numLayers > 1)
      {
        layerNumbers = layerNumbers + "-" + (numLayers - 1);
      }
      ObjectInfo objectInfo = adapter.m_jgeor.getMetadataObject().getObjectInfo();
      // For exactly three bands with default red, green and blue all set, their one-based numbers
      // become zero-based in that order: defaults 3, 2, 1 select "2,1,0".
      if (numLayers == 3 && objectInfo.getDefaultRed() != null && objectInfo.getDefaultGreen() != null
          && objectInfo.getDefaultBlue() != null)
      {
        layerNumbers = (objectInfo.getDefaultRed().intValue() - 1) + "," + (objectInfo.getDefaultGreen().intValue() - 1) + ","
                       + (objectInfo.getDefaultBlue().intValue() - 1);
      }
      if (subsetParam != null && subsetParam.compareTo("") != 0)
      {
        String params = subsetParam.trim();
        // bands collects the zero-based indices picked by layerNumbers, one slot per band of the
        // raster.
        int[] bands = new int[adapter.getNumBands()];
        boolean nocomma = true; // testing for comma not in parentheses
        // Same separator rewrite as parseStorageParam, keeping commas inside the cropArea and
        // layerNumbers parentheses.
        for ( int ncnt=0; ncnt < params.length(); ++ncnt )
        {
          char current = params.charAt(ncnt);
          if ( current == '(' )
          {
            nocomma = false;
          }
          if ( current == ')' )
          {
            nocomma = true;
          }
          if ( nocomma && ( current == ',' || current == ' ' ) )
          {
            String tempr = params.substring(0,ncnt);
            tempr += ";";
            params = tempr + params.substring(ncnt+1);
          }
        }
        params = params.replace(';','\n').toLowerCase();
        Properties prop = new Properties();
        ByteArrayInputStream paramsstr = new ByteArrayInputStream(params.getBytes());
        prop.load(paramsstr);
        try
        {
          Iterator listofnames = prop.keySet().iterator();
          boolean verified = true;
          while (listofnames.hasNext())
          {
            String current = ((String)listofnames.next()).trim();
            boolean validParam = false;
            for ( int j = 0; j < exportKeywords.length; ++j )
            {
              if ( current.toLowerCase().compareTo(exportKeywords[j][0].toLowerCase()) == 0 )
              {
                validParam = true;
                break;
              }
            }
            if ( !validParam )
            {
              verified = false;
              break;
            }
          }
          if (!verified)
          {
            throw new GeoRasterException("-13407;");
          }
          // pLevel defaults to 0 and selects the pyramid level that is read; a negative value
          // throws "-13414;".
          int pyramidLevel = Integer.parseInt(prop.getProperty("plevel", String.valueOf(0)).trim());
          if (pyramidLevel < 0)
          {
            throw new GeoRasterException("-13414;");
          }
          // ratio and colorspace are applied to the adapter only when exporting to JP2; for other
          // formats they are accepted as keys but ignored.
          String tempStr = prop.getProperty("ratio");
          if (tempStr != null && destFormat.toUpperCase().compareTo("JP2") == 0)
          {
            try
            {
              float fCompressionRatio = Float.parseFloat(tempStr.trim());
              if ( fCompressionRatio < 0 )
              {
                if ( !serverside )
                {
                  System.out.println("The compression ratio value specified is less than 0.");
                  return null;
                }
                throw new GeoRasterException("-13485; The compression ratio value specified is less than 0.");
              }
              adapter.setCompressionRatio(fCompressionRatio);
            }
            catch (NumberFormatException nfe)
            {
              if ( !serverside )
              {
                System.out.println("The compression ratio value specified is not recognized to be a number.");
                return null;
              }
              throw new GeoRasterException("-13485; The compression ratio value specified is not recognized to be a number.");
            }
          }
          tempStr = prop.getProperty("colorspace");
          if (tempStr != null && destFormat.toUpperCase().compareTo("JP2") == 0)
          {
            String value = tempStr.trim();
            boolean valid = false;
            for ( int j = 1; j < exportKeywords[4].length; ++j )
            {
              if ( value.toUpperCase().compareTo(exportKeywords[4][j]) == 0 )
              {
                valid = true;
                break;
              }
            }
            if ( !valid ) throw new GeoRasterException("-13407;: Invalid value for colorspace storage parameter: " + value);
            adapter.setJP2ColorSpace(value.toUpperCase());
          }
          // cropArea is "(startRow,startCol,endRow,endCol)": "(0,0,511,1023)" passes startRow 0,
          // startCol 0, endRow 511 and endCol 1023 to getRasterImage. Without it the full
          // geometric width and height are used.
          tempStr = prop.getProperty("croparea", null);
          int startRow;
          int startCol;
          int endRow;
          int endCol;
          if (tempStr != null)
          {
            StringTokenizer st = new StringTokenizer(tempStr.trim(), "(,)");
            String first = st.nextToken().trim();
            try
            {
              startRow = Integer.parseInt(first);
              startCol = Integer.parseInt(st.nextToken().trim());
              endRow = Integer.parseInt(st.nextToken().trim());
              endCol = Integer.parseInt(st.nextToken().trim());
            }
            catch (NumberFormatException nfe)
            {
              throw new GeoRasterException("-13426;");
            }
          }
          else
          {
            startCol = 0;
            startRow = 0;
            endCol = (int)adapter.getGeometricDimension().getWidth();
            endRow = (int)adapter.getGeometricDimension().getHeight();
          }
          // If start is not below end in either direction, the area is empty or inverted and
          // "-13426;" is thrown below.
          if (startCol < endCol && startRow < endRow)
          {
            // When layerNumbers is given, all bands are read and the selection is made afterwards
            // with bandcombine, so the default RGB order above no longer applies.
            String layers = prop.getProperty("layernumbers", "").trim();
            if (layers != null && !layers.trim().equals(""))
            {
              layerNumbers = "0-" + (numLayers - 1);
            }
            // The crop start is stored on the adapter; the BLOB export reads it back for
            // world-file and GeoTIFF georeferencing, so this method must run before those steps.
            adapter.setExptStartPixX(startCol);
            adapter.setExptStartPixY(startRow);
            RenderedImage rasterImage = adapter.m_jgeor.getGeoRasterImageObject()
                .getRasterImage(pyramidLevel, startRow, startCol, endRow, endCol, layerNumbers, new long[4]);
            // Without layerNumbers the image as read is returned directly.
            if (layers.equals(""))
            {
              paramsstr.close();
              return rasterImage;
            }
            // Band numbers in the parameter are one-based: "(1-2,4)" splits into "1-2" and "4",
            // giving zero-based bands 0, 1 and 3. A number out of range, a reversed range such as
            // "3-1", a part with more than one dash or a non-number throws "-13410;".
            StringTokenizer layerTokens = new StringTokenizer(layers, "(,)");
            int bandCount = 0;
            while (layerTokens.hasMoreTokens())
            {
              String layer = layerTokens.nextToken().trim();
              StringTokenizer rangeTokens = new StringTokenizer(layer, "-");
              if (rangeTokens.countTokens() == 1)
              {
                try
                {
                  int band = Integer.parseInt(layer) - 1;
                  if (band < adapter.getNumBands() && band >= 0)
                  {
                    bands[bandCount] = band;
                    bandCount++;
                    continue;
                  }
                  throw new GeoRasterException("-13410;");
                }
                catch (NumberFormatException nfe)
                {
                  throw new GeoRasterException("-13410;");
                }
              }
              if (rangeTokens.countTokens() > 2)
              {
                throw new GeoRasterException("-13410;");
              }
              String firstBand = rangeTokens.nextToken().trim();
              String lastBand = rangeTokens.nextToken().trim();
              try
              {
                int from = Integer.parseInt(firstBand) - 1;
                int to = Integer.parseInt(lastBand) - 1;
                if (from < adapter.getNumBands() && to < adapter.getNumBands() && from >= 0 && to >= 0)
                {
                  if (from > to)
                  {
                    throw new GeoRasterException("-13410;");
                  }
                  for (int band = from; band <= to; band++)
                  {
                    bands[bandCount] = band;
                    bandCount++;
                  }
                  continue;
                }
                throw new GeoRasterException("-13410;");
              }
              catch (NumberFormatException nfe)
              {
                throw new GeoRasterException("-13410;");
              }
            }
            // One matrix row per selected band plus a trailing constant column: for bands 0, 1, 3
            // of four, the rows are {1,0,0,0,0}, {0,1,0,0,0} and {0,0,0,1,0}, and the output band
            // offsets are 0, 1, 2.
            double[][] matrix = new double[bandCount][adapter.getNumBands() + 1];
            int[] bandoffsets = new int[bandCount];
            int lastOffset = bandCount - 1;
            int src = 0;
            for (int row = 0; row < bandCount; row++)
            {
              int col;
              for (col = 0; col < adapter.getNumBands(); col++)
              {
                if (col == bands[src])
                {
                  bandoffsets[row] = src % bandCount;
                  matrix[row][col] = 1.0;
                }
                else
                {
                  matrix[row][col] = 0.0;
                }
              }
              matrix[row][col] = 0.0;
              if (src >= adapter.getNumBands())
              {
                bandoffsets[row] = lastOffset;
                lastOffset--;
              }
              src++;
            }
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(rasterImage);
            pb.add(matrix);
            ImageLayout jailayout = new ImageLayout();
            // The output is pixel-interleaved with pixel stride bandCount and scanline stride
            // width times bandCount, so three selected bands of a 100-pixel-wide image give
            // strides 3 and 300.
            jailayout.setSampleModel(new ComponentSampleModel(rasterImage.getSampleModel().getDataType(),
                rasterImage.getSampleModel().getWidth(), rasterImage.getSampleModel().getHeight(),
                bandCount, rasterImage.getSampleModel().getWidth() * bandCount, bandoffsets));
            RenderingHints jairhints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, jailayout);
            RenderedOp op = jai.create("bandcombine", pb, jairhints);
            paramsstr.close();
            return op;
          }
          throw new GeoRasterException("-13426;");
        }
        catch (Exception e)
        {
          paramsstr.close();
          throw e;
        }
      }
      // With no subset text the whole raster is read at pyramid level 0 from row and column 0,
      // using the default band selection.
      long columns = adapter.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.COLUMN_DIMENSION).longValue();
      long rows = adapter.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(RasterInfo.ROW_DIMENSION).longValue();
      return adapter.m_jgeor.getGeoRasterImageObject()
          .getRasterImage(0, 0L, 0L, (int)rows, (int)columns, layerNumbers, new long[4]);
    }

    /**
     * Exports a GeoRaster object into a BLOB and/or a header CLOB.
     * @return "NONE" on success, otherwise the error message.
     */
    public static String exportFromDB(String destFormat, BLOB[] destBlob, String destHeaderFormat, CLOB[] destHeader,
					  String subsetParam, STRUCT georaster)
    {
        final String destFormat_L = destFormat;
        final String destHeaderFormat_L = destHeaderFormat;
        final String subsetParam_L = subsetParam;
        final STRUCT georaster_L = georaster;
        final CLOB[] destHeader_L = destHeader;
        final BLOB[] destBlob_L = destBlob;
        String sError = "";
        try
          {
            // The worker catches its own failures and returns a "code;text" string; the catch here
            // returns the unwrapped exception's message without any prefix.
            sError = java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<String>() {
               public String run() throws java.sql.SQLException, IOException, Exception  { return GeoRasterAdapter.exportFromDBPrivilege(destFormat_L, destBlob_L, destHeaderFormat_L, destHeader_L, subsetParam_L, georaster_L); }
               });
          }
          catch (java.security.PrivilegedActionException e) { sError = e.getException().getMessage(); }
        return sError;
    }

    /**
     * Exports to database LOBs: an optional DGRPC header into destHeader[0], an image into
     * destBlob[0], and otherwise an optional world file into destHeader[0]. It marks the call as
     * server-side, so JP2 output is refused and failures come back as a returned "code;text"
     * string from handleExportException. Success returns "NONE", and serverside is reset only on
     * failure.
     */
    private static String exportFromDBPrivilege(String destFormat, BLOB[] destBlob, String destHeaderFormat, CLOB[] destHeader, String subsetParam, STRUCT georaster)
    {
        DecimalFormat resfmt = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
        resfmt.applyPattern( "0.#################E0" ); // 15 positions but need first one to be a digit, e.g. 0.0579122470987127 -> 5.791224709871E-2
        resfmt.setMaximumFractionDigits(15);
        String sError = "NONE";
        GeoRasterGeoTIFFInterface grgtiffi = null;
	boolean setGeotiff = false;
        serverside = true;

        try
        {
          try
          {
            Connection conn = DriverManager.getConnection("jdbc:default:connection:");
            // GEOTIFF selects the GeoTIFF writer below; JP2 is rejected here because serverside
            // was set to true at the start of this method.
            if (destFormat != null)
            {
                if (destFormat.toUpperCase().compareTo("GEOTIFF") == 0)
                {
                    setGeotiff = true;
                }
                if (destFormat.toUpperCase().compareTo("JP2") == 0 && serverside)
                {
                    throw new GeoRasterException("-13484;JP2 format is not supported in server side functions");
                }
            }

            // DGRPC writes RPC text into destHeader[0]. With no BLOB that ends the export;
            // otherwise destHeader is cleared, so the world-file step below is skipped and only
            // the image is written.
            if (destHeaderFormat != null && destHeaderFormat.toUpperCase().equals("DGRPC"))
            {
              JGeoRasterAdapter adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
              if (destHeader == null || adapter == null)
              {
                throw new GeoRasterException("-13484; DGRPC header format specified, but source GeoRaster data or destination CLOB was null.");
      	      }
              if (adapter.getMetadataObject() == null)
              {
                  throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
              }
              GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
              if(gsrs == null)
              {
                throw new GeoRasterException("-13463;No DGRPC data found for export.");
              }
	      int nPyramidLevel = 0;
	      int cropCol = 0;
	      int cropRow = 0;
	      if (subsetParam != null && subsetParam.length() > 0)
	      {
		// All whitespace is removed first, then pLevel and cropArea are found by regular
		// expression in the uppercased text. "pLevel=2, cropArea=(10,20,300,400)" gives pyramid
		// level 2, crop row 10 and crop column 20. A value that does not match or parse leaves the
		// default 0.
		subsetParam=Pattern.compile("\\s*").matcher(subsetParam).replaceAll("");
                Matcher matcher = Pattern.compile("PLEVEL=\\d+").matcher(subsetParam.toUpperCase());
                if(matcher.find())
                {
                  String slevel = matcher.group();
                  slevel = slevel.substring(slevel.indexOf("=")+1);
                  try{
                    nPyramidLevel = Integer.parseInt(slevel);
                  }
                  catch (Exception e)
                  {
                  }
                }
                matcher = Pattern.compile("CROPAREA=\\(\\d+,\\d+,\\d+,\\d+\\)").matcher(subsetParam.toUpperCase());
                if(matcher.find())
                {
                  String scroparea = matcher.group();
                  scroparea = scroparea.substring(scroparea.indexOf("(")+1);
                  try{
                    cropRow = Integer.parseInt(scroparea.substring(0,scroparea.indexOf(",")));
                    scroparea = scroparea.substring(scroparea.indexOf(",")+1);
                    cropCol = Integer.parseInt(scroparea.substring(0,scroparea.indexOf(",")));
                  }catch (Exception e)
                  {
                  }
                }
              }
              // The RPB text is generated for the crop origin shifted by the raster's upper-left
              // row and column coordinates at the chosen pyramid level, and written from the first
              // character of the CLOB.
              destHeader[0].putString(1L, gsrs.getRPBString(
                  cropCol + adapter.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(RasterInfo.COLUMN_DIMENSION).longValue(),
                  cropRow + adapter.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(RasterInfo.ROW_DIMENSION).longValue(),
                  nPyramidLevel));
              if (destBlob == null)
              {
                  return sError;   // finished exporting DGRPC
              }
              destHeader = null;
            }

            boolean noblob = false;

            // At least one destination is needed. A GeoTIFF needs the BLOB, and with no BLOB only
            // a world file can be written, marked by noblob.
            if (destBlob == null && destHeader == null)
	      throw new GeoRasterException("-13463;No destination LOB specified.");
            if (destBlob == null)
            {
              if (setGeotiff)
              {
	        throw new GeoRasterException("-13463;No destination LOB specified.");
              }
              noblob = true;
            }
            
            JGeoRasterAdapter adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
            try
            {
                RenderedImage image = null;
                if (!noblob)
                {
                    // The image is read, and with it the crop start stored on the adapter, before
                    // any georeferencing is written; a null image, returned only client-side, is
                    // turned into an error here.
                    image = getImageWithSubset(subsetParam, adapter, conn, destFormat);
                    if (image == null)
                    {
                        throw new GeoRasterException("-13463;");
                    }
                }

                // GeoTIFF output falls back to the plain path when the object has no SRS or no
                // GeoTIFF interface instance is returned; a "-13498;" error is rethrown with a
                // fixed message.
                if ( setGeotiff )
                {
                  GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
                  if (gsrs != null)
                  {
                    gsrs.setExpToGtf(true);
                    try
                    {
                      grgtiffi = GeoRasterGeoTIFFInterface.getInstance(null, conn, gsrs);
                      if (grgtiffi == null) setGeotiff = false;
                    }catch(GeoRasterException e)
                    {
                      if (e.getMessage().startsWith("-13498;"))
                      {
                        throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                      }
                      else
                      {
                        throw e;
                      }
                    }
                  }
                  else
                  {
		    setGeotiff = false;
                  }
                }
                if (!setGeotiff)
                {
                     // World-file export writes six newline-separated values from calcSRS at the
                     // crop start recorded by getImageWithSubset; only WORLDFILE is accepted as
                     // header format. With no BLOB no image was read, so the start comes from the
                     // freshly loaded adapter.
                     if ((destHeaderFormat != null) && (destHeader != null)) 
                     {
                        if (destHeaderFormat.toUpperCase().compareTo("WORLDFILE") != 0)
                            throw new GeoRasterException("-13484;The specified geoheader destination file format is not supported: "+destHeaderFormat);

                        GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
                        if(gsrs == null)
                        {
                           throw new GeoRasterException("-13463;No world file data found for export.");
                        }
                        double[] dRA = gsrs.calcSRS(adapter.getExptStartPixY(), adapter.getExptStartPixX());
                        String tempPixClob = "";
                        tempPixClob += calcFormat(dRA[0], resfmt)+"\n";
                        tempPixClob += calcFormat(dRA[1], resfmt)+"\n";
                        tempPixClob += calcFormat(dRA[2], resfmt)+"\n";
                        tempPixClob += calcFormat(dRA[3], resfmt)+"\n";
                        tempPixClob += calcFormat(dRA[4], resfmt)+"\n";
                        tempPixClob += calcFormat(dRA[5], resfmt);
                        destHeader[0].putString(1L, tempPixClob);
                    }
                    else if ( noblob )
                    {
                        // With noblob and no usable world-file destination there is nothing left
                        // to export.
                        throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name were not specified.");
                    }
                }

                if ( setGeotiff )
                {
                  try
                  {
                    // The GeoTIFF is written into the BLOB with its georeferencing shifted to the
                    // crop start recorded by getImageWithSubset.
                    grgtiffi.writeGeotiff(image, destBlob[0], adapter.getExptStartPixY(), adapter.getExptStartPixX());
                  } catch(GeoRasterException e)
                  {
                    if (e.getMessage().startsWith("-13498;"))
                    {
                      throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                    }
                    else
                    {
                      throw e;
                    }
                  }
                }
                if (!noblob && !setGeotiff)
                {
                  if (destFormat.toUpperCase().compareTo("JP2") == 0)
                  {
		      int cellBitType = Compressor.getCellDepthCode( adapter.getCellDepthText() );
		      new JP2Writer(destBlob[0], image, adapter.getCompressionRatio(), adapter.getJP2ColorSpace(), cellBitType, image.getWidth(), image.getHeight(), image.getSampleModel().getNumBands(), conn);
                  } else
                  {
                    // Other formats are encoded by BLOBWriter, and the BLOB it returns replaces
                    // destBlob[0] so the caller sees it.
                    destBlob[0] = exportToBlob(image, (OracleConnection)conn, destBlob[0], destFormat);
                  }
                }
            }
            catch (OutOfMemoryError oome)
            {
                throw new GeoRasterException("-13483;");
            }
          }
          catch (Error er)
          {
            // Errors other than out-of-memory are printed and turned into GeoRasterExceptions with
            // the "-13463;" prefix, which the outer catch converts into the returned string.
            er.printStackTrace();
            throw new GeoRasterException("-13463;"+ er.getMessage());
          }
        }
        catch(Exception e)
        {
	  serverside = false;
          sError = handleExportException(e);
      	}
        return sError;
    }

    /**
     * Chooses between two renderings of a world-file value. The test counts the characters of the
     * plain string of |number| minus one: 30.0 ("30.0", 3) and 0.25 stay as Double.toString.
     * 0.0579122470987127 (18 characters, 17 > 15) goes through resfmt, provided the signed value
     * is below 10^14, which any negative value satisfies.
     */
    public static String calcFormat(double number, DecimalFormat resfmt)
    {
      // long digit strings are written with the decimal format, others as plain doubles
      if (String.valueOf(Math.abs(number)).length()-1 > 15 && number < Math.pow(10,14))
      {
        return resfmt.format(number).toString();
      }
      else
      {
        return Double.toString(number);
      }
    }

    /**
     * Exports a GeoRaster object into a BLOB [see exportFromDB(String, BLOB[], String, CLOB[], String, STRUCT)].
     */
    public static String exportFromDB(String destFormat, BLOB destBlob[], String subsetParam, STRUCT georaster)
                          throws Exception
    {
      // Same as the six-argument version with no header format and no header CLOB, so only the
      // image goes to destBlob[0].
      return exportFromDB(destFormat,destBlob,null,null,subsetParam,georaster);
    }

    /**
     * Exports a GeoRaster object to a file and an optional header file.
     * @return "NONE" on success, otherwise the error message.
     */
    public static String exportFromDB(String destFormat, String unused1,
                          String destFileName, String destHeaderFormat, String unused2,
                          String destHeaderName, String subsetParam, STRUCT georaster)
                          throws Exception
    {
        // Connects with the session's default connection and marks the call server-side, so JP2
        // output is refused and failures are thrown into this catch instead of printed; serverside
        // is reset only on failure.
        String sError = "NONE";
        try
        {
          Connection conn = DriverManager.getConnection("jdbc:default:connection:");
          serverside = true;
          // Runs through the seven-argument file export, which executes the worker inside
          // doPrivileged.
          exportFromDB(destFormat, destFileName, destHeaderFormat, destHeaderName, subsetParam, georaster, conn);
        }
        catch(Exception e)
        {
          serverside = false;
          sError = handleExportException(e);
        }
        return sError;
    }

    /**
     * Exports a GeoRaster object to a file.
     * @return "NONE" on success, otherwise the error message.
     */
    public static String exportFromDB(String destFormat, String unused,
                          String destFileName, String subsetParam, STRUCT georaster)
                          throws Exception
    {
        String sError = "NONE";
        try
        {
          Connection conn = DriverManager.getConnection("jdbc:default:connection:");
          serverside = true;
          // Same as the eight-argument version with no header format or header name, so only the
          // image file is written.
          exportFromDB(destFormat, destFileName, null, null, subsetParam, georaster, conn);
        }
        catch(Exception e)
        {
          serverside = false;
          sError = handleExportException(e);
        }
        return sError;
    }

    public static void exportFromDB(String destFormat, String destFileName, String destHeaderFormat,
                          String destHeaderName, String subsetParam, STRUCT georaster, Connection conn)
                          throws SQLException, IOException, GeoRasterException, Exception
    {
        // The final copies are captured by the anonymous action; "TRUE" is only the action's
        // return value and is discarded, and the worker's exception is rethrown unwrapped.
        final String fileFormatL = destFormat;
        final String fileNameL = destFileName;
        final String wfFormatL = destHeaderFormat;
        final String wfNameL = destHeaderName;
        final String subsetParamL = subsetParam;
        final STRUCT georL = georaster;
        final Connection connL = conn;
        try
        {
          AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
               public String run() throws SQLException, IOException, Exception
               {
                 GeoRasterAdapter.exportFromDBPrivilege(fileFormatL, fileNameL, wfFormatL, wfNameL, subsetParamL, georL, connL);
                 return "TRUE";
               }
             });
        }
        catch (PrivilegedActionException e)
        {
          throw e.getException();
        }
    }

    /**
     * Exports to files: an optional DGRPC .rpb file, an optional world file named after the header
     * name plus an extension derived from the format, and the image, copied without decoding when
     * possible. pLevel and cropArea are extracted by regular expression up front for the header
     * files, while the image reads them again through getImageWithSubset. Client-side failures
     * print a message and return; server-side ones are thrown.
     */
    public static void exportFromDBPrivilege(String destFormat, String destFileName, String destHeaderFormat,
                          String destHeaderName, String subsetParam, STRUCT georaster, Connection conn)
                          throws SQLException, IOException, GeoRasterException, Exception
    {
        RenderedImage image = null;
        boolean setFile = false;
        GeoRasterGeoTIFFInterface grgtiffi = null;
        boolean setGeotiff = false;
        int nPyramidLevel = 0; 
        int cropCol = 0;
        int cropRow = 0;

        // Same whitespace removal and regular-expression extraction as the BLOB export; the crop
        // row and column serve as the origin for the RPB and world files.
        if (subsetParam != null && subsetParam.length() > 0)
        {
          subsetParam=Pattern.compile("\\s*").matcher(subsetParam).replaceAll("");
          Matcher matcher = Pattern.compile("PLEVEL=\\d+").matcher(subsetParam.toUpperCase());
          if(matcher.find())
          {
            String slevel = matcher.group();
            slevel = slevel.substring(slevel.indexOf("=")+1);
            try{
              nPyramidLevel = Integer.parseInt(slevel);
            }
            catch (Exception e)
            {
            }
          }
          matcher = Pattern.compile("CROPAREA=\\(\\d+,\\d+,\\d+,\\d+\\)").matcher(subsetParam.toUpperCase());
          if(matcher.find())
          {
            String scroparea = matcher.group();
            scroparea = scroparea.substring(scroparea.indexOf("(")+1);
            try{
              cropRow = Integer.parseInt(scroparea.substring(0,scroparea.indexOf(",")));
              scroparea = scroparea.substring(scroparea.indexOf(",")+1);
              cropCol = Integer.parseInt(scroparea.substring(0,scroparea.indexOf(",")));
            }catch (Exception e)
            {
            }
          }
        }

        if (destHeaderFormat != null && destHeaderFormat.toUpperCase().equals("DGRPC"))
        {
          JGeoRasterAdapter adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
          if ((destHeaderName == null) || (adapter == null))
          {
            throw new GeoRasterException("-13484;DGRPC geoheader format specified, but source GeoRaster data or destination DGRPC file name was null.");
      	  }
          if (adapter.getMetadataObject() == null)
          {
            throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
          }
          // The .rpb extension is appended unless the name already ends with it in any case:
          // "scene" becomes "scene.rpb", while "scene.RPB" is kept.
          String ext = "rpb";
          if(!destHeaderName.toLowerCase().endsWith("." + ext))
            destHeaderName = destHeaderName + "." + ext;
          File rpbFile = new File(destHeaderName);
          BufferedWriter out = new BufferedWriter(new FileWriter(rpbFile));
          GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
          if(gsrs == null)
          {
            throw new GeoRasterException("-13463;No DGRPC file data found for export.");
          }
          out.write(gsrs.getRPBString(
              cropCol + adapter.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(RasterInfo.COLUMN_DIMENSION).longValue(),
              cropRow + adapter.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(RasterInfo.ROW_DIMENSION).longValue(),
              nPyramidLevel));
          out.flush();
          out.close();
          // With no image file name the export ends after the RPB file; otherwise the header
          // settings are cleared, so no world file is written afterwards.
          if (destFileName == null || destFileName.trim().equals(""))
	  {
            return;   // finished exporting DGRPC
          }
          destHeaderFormat = null;
          destHeaderName= null;
        }
        // END DGRPC

        boolean isJP2 = false;
        boolean isJPEG = false;
        try
        {
          // GEOTIFF selects the GeoTIFF writer, JP2 is refused server-side, and the JP2 and JPEG
          // flags enable the copy of stored data without decoding further down.
          if (destFormat != null)
          {
            if (destFormat.toUpperCase().compareTo("GEOTIFF") == 0)
            {
              setGeotiff = true;
            }
            else if (destFormat.toUpperCase().compareTo("JP2") == 0)
            {
              if (serverside)
              {
                throw new GeoRasterException("-13484;JP2 format is not supported in server side functions");
              }
              isJP2 = true;
            }
            else if (destFormat.toUpperCase().compareTo("JPEG") == 0)
            {
              isJPEG = true;
            }
          }

          // without a destination file only the world file is written
          if ((destFileName == null) || (destFileName.trim().compareTo("") == 0))
          {
            // A header-only export needs a header name and cannot be a GeoTIFF; setFile then skips
            // all image steps.
            if ((destHeaderName == null) || (destHeaderName.trim().compareTo("") == 0) || setGeotiff)
            {
                throw new GeoRasterException("-13463;No destination file specified.");
            }
            setFile = true;
          }
          DecimalFormat resfmt = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
          resfmt.applyPattern( "0.#################E0" ); // 15 positions but need first one to be a digit, e.g. 0.0579122470987127 -> 5.791224709871E-2
          resfmt.setMaximumFractionDigits(15);

          // The adapter is loaded once and must have metadata before any georeferencing or image
          // is produced.
          JGeoRasterAdapter adapter = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster, conn, false, serverside);
          if (adapter.getMetadataObject() == null)
          {
            throw new GeoRasterException("-13463;No georaster object was found at rasterid = " + adapter.getRasterIdNumber().stringValue()+", RDT = "+adapter.getRasterDataTable()+".");
          }

          // Same GeoTIFF fallback as the BLOB export: no SRS or no interface instance turns the
          // output into the plain writer path.
          if ( setGeotiff )
          {
            GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
            if (gsrs != null)
            {
              gsrs.setExpToGtf(true);
              try{
                grgtiffi = GeoRasterGeoTIFFInterface.getInstance(null, conn, gsrs);
                if (grgtiffi == null) setGeotiff = false;
              }catch(GeoRasterException e)
              {
                if (e.getMessage().startsWith("-13498;"))
                {
                  throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                }
                else
                {
                  throw e;
                }
              }
            }
            else
            {
		setGeotiff = false;
            }
          }

          if(!setGeotiff)
          {
             // World file: only WORLDFILE is accepted as header format, and a non-empty destFormat
             // is needed to derive the extension; in a header-only call a missing piece throws.
             if ((destHeaderFormat != null) && (destHeaderName != null))
             {
                if (destHeaderFormat.toUpperCase().compareTo("WORLDFILE") != 0)
                    throw new GeoRasterException("-13484;The specified geoheader destination file format is not supported: "+destHeaderFormat);

                if (destHeaderName.trim().compareTo("") == 0 && setFile)
                    throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name was not specified.");

                if (destFormat != null)
                {
                  if (destFormat.trim().compareTo("") != 0)
                  {
                    // world file extension: first and last letter of the format plus "w"
                    String format = destFormat.toLowerCase();
                    String ext = "." + format.substring(0, 1) + format.substring(format.length() - 1) + "w";
                    // Example extensions: TIFF gives ".tfw", JPEG ".jgw", PNG ".pgw" and JP2
                    // ".j2w", and the file written is destHeaderName plus that extension.
                    GeoRasterSRSAdapter gsrs = new GeoRasterSRSAdapter().getSRS(adapter.m_jgeor);
                    if(gsrs == null)
                    {
                       throw new GeoRasterException("-13463;No world file data found for export.");
                    }
                    // calcSRS takes the crop row and column parsed by regular expression, because
                    // no image has been read at this point.
                    double[] dRA = gsrs.calcSRS(cropRow, cropCol);
                    File hdrFile = new File(destHeaderName + ext);
                    BufferedWriter out = new BufferedWriter(new FileWriter(hdrFile));
                    out.write(calcFormat(dRA[0], resfmt)); out.newLine();
                    out.write(calcFormat(dRA[1], resfmt)); out.newLine();
                    out.write(calcFormat(dRA[2], resfmt)); out.newLine();
                    out.write(calcFormat(dRA[3], resfmt)); out.newLine();
                    out.write(calcFormat(dRA[4], resfmt)); out.newLine();
                    out.write(calcFormat(dRA[5], resfmt));
                    out.flush();
                    out.close();
                  }
                  else if (setFile)
                  {
                    throw new GeoRasterException("-13484;");
                  }
                }
                else if (setFile)
                {
                  throw new GeoRasterException("-13484;");
                }
             } else if ( setFile )
             {
                throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name were not specified.");
             }
          }

          if (!setFile)
          {
            // The stored data is copied unchanged only when the requested format matches the
            // stored compression (JP2 with JP2-F, JPEG with JPEG-F) and the raster is a single
            // block. If the subset text has keys other than pLevel, exportNodecomp returns false
            // and the image is decoded instead.
            if (isJP2 && adapter.m_jgeor.getMetadataObject().getRasterInfo().getCompressionType()
                    .compareTo(RasterInfo.COMPRESSION_JP2_F) == 0 && canExpNodecomp(adapter))
            {
              if (exportNodecomp(subsetParam, destFileName, adapter, conn))
              {
                return;
              }
              image = getImageWithSubset(subsetParam, adapter, conn, destFormat);
              // A null image means getImageWithSubset already printed a client-side error, so the
              // export just stops.
              if (image == null)
              {
                return;
              }
            }
            else if (isJPEG && adapter.m_jgeor.getMetadataObject().getRasterInfo().getCompressionType()
                    .compareTo(RasterInfo.COMPRESSION_JPEG_F) == 0 && canExpNodecomp(adapter))
            {
              if (exportNodecomp(subsetParam, destFileName, adapter, conn))
              {
                return;
              }
              image = getImageWithSubset(subsetParam, adapter, conn, destFormat);
              if (image == null)
              {
                return;
              }
            }
            else
            {
              image = getImageWithSubset(subsetParam, adapter, conn, destFormat);
              if (image == null)
              {
                return;
              }
            }
          }

          if ( setGeotiff )
          {
            try
            {
              // The GeoTIFF file is written with its georeferencing shifted to the crop start that
              // getImageWithSubset recorded on the adapter.
              grgtiffi.writeGeotiff(image, destFileName, adapter.getExptStartPixY(), adapter.getExptStartPixX());
            } catch(GeoRasterException e)
            {
              if (e.getMessage().startsWith("-13498;"))
              {
                throw new GeoRasterException("-13498;The geotiff libraries were not found.");
              }
              else
              {
                throw e;
              }
            }
          }
          // With setFile true the image stays null and nothing more is written. JP2 goes to
          // JP2Writer with the adapter's ratio, colour space and cell depth code; every other
          // format goes to exportToFile.
          if (!setFile && !setGeotiff)
          {
            if (destFormat.toUpperCase().compareTo("JP2") == 0)
            {
	  	int cellBitType = Compressor.getCellDepthCode( adapter.getCellDepthText() );
              new JP2Writer(destFileName, image, adapter.getCompressionRatio(), adapter.getJP2ColorSpace(), cellBitType, image.getWidth(), image.getHeight(), image.getSampleModel().getNumBands(), conn);
              return;
            }
            exportToFile(destFormat, image, destFileName);
          }
        } // end try block
        catch(OutOfMemoryError oome)
        {
          // Client-side, out-of-memory prints a message and returns; server-side it becomes
          // "-13483;".
          if ( !serverside )
          {
            System.out.println("Insufficient memory for the specified GeoRaster data.");
            return;
          }
          else
          {
            throw new GeoRasterException("-13483;");
          }
        }
        catch(Exception e)
        {
          if ( !serverside )
          {
            String errorMessage = e.getClass().getName();
            if (errorMessage.trim().endsWith("GeoRasterException"))
            {
              String oracleError = e.getMessage();
              // As in the import workers, the last character of the message is dropped, so
              // "-13463;" prints "ORA-13463".
              oracleError = oracleError.substring(0,oracleError.length()-1);
              System.out.println("Error occurred. Please refer to oracle error code ORA"+oracleError);
            }else{
                System.out.println(errorMessage+": "+e.getMessage());
            }
            return;
          }
          else
          {
            throw e;
          }
        }
        catch (Error er)
        {
          if ( !serverside )
          {
            System.out.println(er.getClass().getName()+": "+er.getMessage());
            return;
          }
          else
          {
            throw new GeoRasterException("-13463;"+ er.getMessage());
          }
        }
    }

    public static void exportFromDB(String destFormat, String destFileName, String subsetParam, STRUCT georaster,
                          Connection conn)
                          throws SQLException, IOException, GeoRasterException, Exception
    {
        // Same as the full file export with no header format or header name.
        exportFromDB(destFormat, destFileName, null, null, subsetParam, georaster, conn);
    }

    public static Graphics exportToJava2D(Image image)
    {
        // For a java.awt.Image this works only for off-screen images, as getGraphics is defined by
        // AWT.
        return image.getGraphics();
    }

    public static BLOB exportToBlob(RenderedImage image, OracleConnection conn, BLOB destBlob, String destFormat)
                          throws IOException, SQLException, GeoRasterException
    {
        // Encoding and writing are done by BLOBWriter.encodeImage; the callers store the returned
        // BLOB back into their destination array.
        return BLOBWriter.encodeImage(image, conn, destBlob, destFormat);
    }

    public static void exportToFile(String destFormat, RenderedImage image, String destFileName)
                          throws IOException, GeoRasterException
    {
        // Dispatches on the uppercased format. TIFF and GEOTIFF share the TIFF writer, with no
        // georeferencing passed, and JPEG is written with quality 1.0. JP2 is written client-side
        // only, with ratio 0, no colour space and cell depth -1. GIF, WBMP and unknown names throw
        // "-13484;".
        String format = destFormat.toUpperCase();
        if (format.compareTo("TIFF") == 0 || format.compareTo("GEOTIFF") == 0)
        {
          new TIFFWriter(image, destFileName);
        }
        else if (format.compareTo("JPEG") == 0)
        {
          new JPEGWriter(destFileName, image, 1.0F);
        }
        else if (format.compareTo("JP2") == 0)
        {
          if (serverside)
          {
            throw new GeoRasterException("-13484;JP2 format is not supported in server side functions");
          }
          new JP2Writer(destFileName, image, 0F, null, -1, image.getWidth(), image.getHeight(), image.getSampleModel().getNumBands(), null);
        }
        else if (format.compareTo("GIF") == 0)
        {
          throw new GeoRasterException("-13484;");
        }
        else if (format.compareTo("BMP") == 0)
        {
          new BMPWriter(image, destFileName);
        }
        else if (format.compareTo("WBMP") == 0)
        {
          throw new GeoRasterException("-13484;");
        }
        else if (format.compareTo("PNG") == 0)
        {
          new PNGWriter(image, destFileName);
        }
        else
        {
          throw new GeoRasterException("-13484;");
        }
    }

    /**
     * Prints a JAI node's parameters, size, tiling, sample and colour models and the details of
     * tile (0,0) to standard output; data type 0 is DataBuffer.TYPE_BYTE.
     */
    public static void printImage(RenderedOp op)
    {
        System.out.println("  ParameterBlock: " + op.getParameterBlock().toString());
        System.out.println("\nImage Metadata are as follows: ");
        if (op.getSampleModel().getDataType() == 0)
        {
          System.out.println("  cell data is buffered as type BYTE");
        }
        else
        {
          System.out.println("  cell data is NOT buffered into type BYTE");
        }
        System.out.println("  Image row number:  " + op.getHeight());
        System.out.println("  Image col number:  " + op.getWidth());
        System.out.println("  MinX:  " + op.getMinX());
        System.out.println("  MinY:  " + op.getMinY());
        System.out.println("  MaxX:  " + op.getMaxX());
        System.out.println("  MaxY:  " + op.getMaxY());
        int numXTiles = op.getNumXTiles();
        int numYTiles = op.getNumYTiles();
        System.out.println("  X Tile Num:  " + numXTiles);
        System.out.println("  Y Tile Num:  " + numYTiles);
        System.out.println("  Tile width:  " + op.getTileWidth());
        System.out.println("  Tile height:  " + op.getTileHeight());
        SampleModel sampleModel = op.getSampleModel();
        ColorModel colorModel = op.getColorModel();
        int numBands = op.getNumBands();
        System.out.println("  Image SampleModel: " + sampleModel.toString());
        System.out.println("          DataType: " + sampleModel.getDataType());
        System.out.println("          Height: " + sampleModel.getHeight());
        System.out.println("          Width: " + sampleModel.getWidth());
        System.out.println("          NumBand: " + sampleModel.getNumBands());
        System.out.println("  ColorModel: " + colorModel.toString());
        System.out.println("  number of bands: " + numBands);
        System.out.println("\nTest of a tile:");
        // Fetching tile (0,0) makes JAI compute that tile, so this can be costly for deferred
        // operations.
        Raster tile = op.getTile(0, 0);
        System.out.println("  Raster Info:" + tile.toString());
        System.out.println("  Tile SampleModel: " + tile.getSampleModel().toString());
        System.out.println("          DataType: " + tile.getSampleModel().getDataType());
        System.out.println("          Height: " + tile.getSampleModel().getHeight());
        System.out.println("          Width: " + tile.getSampleModel().getWidth());
        System.out.println("          NumBand: " + tile.getSampleModel().getNumBands());
        System.out.println("  X translate: " + tile.getSampleModelTranslateX());
        System.out.println("  Y translate: " + tile.getSampleModelTranslateY());
        System.out.println("  MinX:  " + tile.getMinX());
        System.out.println("  MinY:  " + tile.getMinY());
        System.out.println("  Bounding Rect:  " + tile.getBounds());
        // Raster.getSample takes x, y and band, so these read the pixel at x=1, y=5 of the tile
        // for bands 0 to 2, or band 0 for a single band; two-band images print no samples.
        if (numBands >= 3)
        {
          System.out.println(tile.getSample(1, 5, 0));
          System.out.println(tile.getSample(1, 5, 1));
          System.out.println(tile.getSample(1, 5, 2));
        }
        if (numBands == 1)
        {
          System.out.println(tile.getSample(1, 5, 0));
        }
    }
}

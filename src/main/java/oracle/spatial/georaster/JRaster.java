package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Represents the subset or the sub-region of a GeoRaster data.
 * 
 */
public class JRaster 
{
  /**
   * Source of the connection, database version, table and column names and metadata for every
   * statement built here.
   */
  private JGeoRaster m_georaster;
  
  /**
   * GeoRaster pyramid level where the sub-region is located
   */
  protected int m_pyramidLevel=0;
  
  /**
   * Sub-region start row
   */
  protected long m_startRow;
  
  /**
   * Sub-region start column
   */
  protected long m_startColumn;
  
  /**
   * Sub-region end row
   */
  protected long m_endRow;

  /**
   * Sub-region end column
   */
  protected long m_endColumn;

  /**
   * Cell-Coordinate of the actual returned rectangular area
   *
   */
  protected JGeometry m_outArea=null;
  
  /**
   * Number of bytes moved per read or write on BLOB streams.
   */
  private int CHUNKSIZE = 4096;

  static String getValidateProcStr()
  {
    // The returned text is a declaration section, so it goes between "declare" and "begin" of any
    // block that later calls validate. validate first looks up the owner, table and column of the
    // RDT/RID in all_sdo_geor_sysdata, with double quotes stripped from the RDT name. It then
    // reads the GeoRaster object from that column, appending forUpdate (empty or " for update") to
    // the query. Any error, including no matching row, returns null instead of raising, so callers
    // must test for null. The owner, table and column stay in the SdoGeorAggrPKG_out_* variables
    // for a later getUpdateStmtStr.
    return
      "  SdoGeorAggrPKG_out_owner varchar2(132);\n"+
      "  SdoGeorAggrPKG_out_table_name varchar2(132);\n"+
      "  SdoGeorAggrPKG_out_column_name varchar2(3000);\n"+
      "  SdoGeorAggrPKG_error_message varchar2(300):='';\n"+
      "  Function validate(rdt varchar2,rid number,owner out varchar2,tableName out varchar2,colName out varchar2,forUpdate varchar2) return sdo_georaster\n"+
      "  is\n"+
      "    num number;\n"+
      "    geor sdo_georaster;\n"+
      "  begin\n"+
      "    EXECUTE IMMEDIATE 'select owner,table_name,column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id=:2' into owner,tableName,colName using replace(rdt,'\"'),rid;\n"+
      "    execute immediate 'SELECT t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||\n"+
      "      ' FROM '||SYS.DBMS_ASSERT.ENQUOTE_NAME(owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(tableName)||' t where t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERDATATABLE=:1 and t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERID=:2'||forUpdate into geor using replace(rdt,'\"'),rid;\n"+
      "    return geor;\n"+
      "  Exception \n"+
      "       when others  \n"+
      "       then  \n"+
      "          return null; \n"+
      "  end;\n";
  }

  /**
   * Builds PL/SQL that assigns the validated GeoRaster object to varName. It needs the
   * declarations from getValidateProcStr in the same block. A null sdoGeoRaster either sets the
   * variable to null (canBeNull) or throws GeoRasterException before any SQL runs. For an unknown
   * RDT/RID the generated code stores an "Invalid RDT:RID==>" message and raises storage_error;
   * the handler from getExceptionStmtStr hands that message back.
   */
  String getValidateStmtStr(Connection conn, SdoGeoRaster sdoGeoRaster, String varName, boolean canBeNull, boolean forUpdate) throws Exception {
    String varStmtStr="";
    if(sdoGeoRaster==null)
    {
      if(!canBeNull)
        throw new GeoRasterException("RDT/RID is invalid.");
      else
        varStmtStr+="  "+varName+":=null;\n";
    }
    else
    {
      String forUpdateStr = "";
      if(forUpdate ) forUpdateStr=" for update";
      // The raster ID is written as a Java double: ID 12 becomes 12.0 and 12345678 becomes
      // 1.2345678E7, and both parse as numeric literals in PL/SQL.
      varStmtStr+=
      "  "+ varName+":=validate('"+
          Util.enquoteTableName(conn,sdoGeoRaster.getRasterDataTable().replaceAll("\"", "")) +
          "',"+sdoGeoRaster.getRasterID().doubleValue()+","+
          "SdoGeorAggrPKG_out_owner,"+
          "SdoGeorAggrPKG_out_table_name,"+
          "SdoGeorAggrPKG_out_column_name,'"+
          forUpdateStr+"');\n"+
      "  if("+varName+" is null)\n"+
      "  then\n"+
      "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,sdoGeoRaster.getRasterDataTable().replaceAll("\"", ""))+":"+sdoGeoRaster.getRasterID().doubleValue()+"';\n"+
      "    raise storage_error;\n"+
      "  end if;\n";
    }
    return varStmtStr;
  } 

  /**
   * Validates every element in order into varName and appends each to arrayName with extend. So
   * arrayName must be an initialized collection in the caller's declarations, or extend raises
   * COLLECTION_IS_NULL. The first invalid element stops the block. An empty array yields an empty
   * string with no statements. A null array throws GeoRasterException, and a null element throws
   * NullPointerException.
   */
  String getValidateStmtStr(Connection conn, SdoGeoRaster[] sdoGeoRasters, String arrayName, String varName) throws Exception {
    String varStmtStr="";
    if(sdoGeoRasters==null)
    {
      throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");
    }
    else
    {
      for(int index=0; index<sdoGeoRasters.length; index++)
      {
        varStmtStr+=
        "  "+ varName+":=validate('"+
            Util.enquoteTableName(conn,sdoGeoRasters[index].getRasterDataTable().replaceAll("\"", "")) +
            "',"+sdoGeoRasters[index].getRasterID().doubleValue()+","+
            "SdoGeorAggrPKG_out_owner,"+
            "SdoGeorAggrPKG_out_table_name,"+
            "SdoGeorAggrPKG_out_column_name,'');\n"+
        "  if("+varName+" is null)\n"+
        "  then\n"+
        "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,sdoGeoRasters[index].getRasterDataTable().replaceAll("\"", ""))+":"+sdoGeoRasters[index].getRasterID().doubleValue()+"';\n"+
        "    raise storage_error;\n"+
        "  end if;\n"+
        "  "+arrayName+".extend;\n"+
        "  "+arrayName+"("+arrayName+".last):="+varName+";\n";
      }
    }
    return varStmtStr;    
  }

  /**
   * Writes varName back to the row found by the most recent validate call, because owner, table
   * and column come from the SdoGeorAggrPKG_out_* variables. It must therefore follow validate of
   * the same raster in the same block. The RDT name is passed with blanks, single quotes and
   * double quotes removed.
   */
  static String getUpdateStmtStr(Connection conn, SdoGeoRaster sdoGeoRaster, String varName) throws Exception {
    return
      "  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid=:2 and a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using "
        +
          varName+","+sdoGeoRaster.getRasterID().doubleValue()+",'"+ 
          Util.enquoteTableName(conn,sdoGeoRaster.getRasterDataTable())
          .replaceAll(" ","").replaceAll("'","").replaceAll("\"","")+"';\n";
  }

  static String getExceptionStmtStr()
  {
    // Exception section for blocks built with getValidateStmtStr. storage_error is ORA-06500,
    // sqlcode -6500. For that error the message set before the raise is kept; any other error
    // replaces it with sqlerrm. The trailing ? receives the message, so it is always the last bind
    // index of the block, and callers register it as VARCHAR. When the block succeeds this section
    // never runs and the parameter stays null.
    return
      "  Exception \n"+
      "       when others  \n"+
      "       then  \n"+
      "          if(sqlcode!=-6500) \n"+
      "          then \n"+
      "            SdoGeorAggrPKG_error_message:=sqlerrm; \n"+
      "          end if;\n"+
      "          ?:=SdoGeorAggrPKG_error_message; \n";
  }  
  /**
   * Checks that a schema, table or column name is a plain or double-quoted SQL identifier
   * before it is placed into a statement.
   */
  private static String sqlName(String name)
  {
    // A quoted name passes unchanged only when it is longer than two characters and the first
    // double quote after position 0 is the closing one. That rules out any quote inside it:
    // "\"Raster Tab\"" passes, while "\"a\"b\"" and "\"\"" fall through to the unquoted check and
    // fail.
    if(name!=null && name.length()>2 && name.startsWith("\"") && name.endsWith("\"")
       && name.indexOf('"',1)==name.length()-1)
      return name;
    // An unquoted name must start with a letter and go on with letters, digits, '_', '$' or '#'.
    // So "RDT_1" passes, and "1RDT", "A.B" and "A B" throw. Character.isLetter also accepts
    // non-ASCII letters. Null or empty throws IllegalArgumentException.
    if(name==null || name.length()==0 || !Character.isLetter(name.charAt(0)))
      throw new IllegalArgumentException("Invalid SQL name: "+name);
    for(int i=1; i<name.length(); i++)
    {
      char c = name.charAt(i);
      if(!Character.isLetterOrDigit(c) && c!='_' && c!='$' && c!='#')
        throw new IllegalArgumentException("Invalid SQL name: "+name);
    }
    return name;
  }

  /**
   * Returns the value as a SQL string literal.
   */
  private static String quoteLiteral(String value)
  {
    // Each single quote is doubled so the value stays one literal: AB'C becomes 'AB''C'. A null
    // value throws NullPointerException.
    return "'"+value.replace("'","''")+"'";
  }

  protected JRaster(JGeoRaster georaster)
  {
    m_georaster = georaster;
  }

  /**
   * Gets cell-Coordinate of the actual returned rectangular area
   * @return Cell-Coordinate of the actual returned rectangular area
   */
  public JGeometry getOutArea()
  {
     // Set by the re-projection methods after their database call; null until one has got that
     // far.
     return m_outArea;
  }


  /**
   * Re-projects a window of the GeoRaster object
   * @param level Pyramid level where the area will be extracted
   * @param geometry Geometry to define the area to be processed
   * @param resampling resampling method for re-projection
   * @param bandNumbers the value passed as the band selection of the re-projection
   * @param numBands number of bands for the returned raster data
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param targetSrid Target SRID
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NULL values
   * @return raster data in a byte array
   */
  public byte[] getReprojectedRasterSubset(int level, JGeometry geometry, 
      String resampling, String bandNumbers, int numBands, 
      String cellDepth, String compression, 
      String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  { 
     // Only a 2-D geometry is accepted; null or any other dimension returns null without a
     // database call.
     if(geometry==null || geometry.getDimensions()!=2) return null;

     // Cell-space MBR of the geometry at this level, read as {minRow, minColumn, maxRow,
     // maxColumn}. The long casts truncate toward zero, so 12.9 becomes 12.
     double[] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();

     long minRow = (long)box[0]; 
     long minColumn = (long)box[1]; 
     long maxRow = (long)box[2]; 
     long maxColumn = (long)box[3]; 

     // The ULT offset is subtracted because the window overload adds it back, so the window sent
     // to the database equals the MBR. For example, rows 1000.0..1099.0 with ULT row 1000 become
     // 0..99 here and 1000..1099 again there. A null ULT coordinate leaves that axis as it is.
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
     { 
       minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
       maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
     }

     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
     { 
       minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
       maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
     }

     return getReprojectedRasterSubset(level, minRow, minColumn, maxRow, maxColumn, 
                                 resampling, bandNumbers, numBands, cellDepth, compression, 
                                 interleaving, quality, targetSrid, actualWindow, optionValues); 
  } 
  
  /**
   * Re-projects a rectangular window (in cell coordinates) of the GeoRaster object 
   * @param level Pyramid level where the area will be extracted
   * @param minRow starting row of the rectangular window
   * @param minColumn starting column of the rectangular window
   * @param maxRow ending row of the rectangular window
   * @param maxColumn ending column of the rectangular window
   * @param resampling resampling method for re-projection
   * @param bandNumbers the value passed as the band selection of the re-projection
   * @param numBands number of bands for the returned raster data
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param targetSrid Target SRID
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NullValues
   * @return raster data in a byte array, or null if the database version is older than 11 or the operation fails
   */
  public byte[] getReprojectedRasterSubset(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
     String resampling, String bandNumbers, int numBands, 
     String cellDepth, String compression, 
     String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  {
    // The window arguments are relative to the upper-left corner, and adding the ULT coordinates
    // gives the absolute cell coordinates written into the SQL. With ULT (row 100, column 200),
    // minRow 0 and minColumn 5 give startRow 100 and startColumn 205. A missing ULT coordinate
    // counts as 0.
    long ULT_column = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    {
      ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long ULT_row = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    {
      ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }    
    
    long startRow = minRow+ULT_row;
    long endRow = maxRow+ULT_row;
    long startColumn = minColumn+ULT_column;
    long endColumn = maxColumn+ULT_column; 

    InputStream is = null; 
    ByteArrayOutputStream baos = null;
    CallableStatement cstmt=null;
    Blob blob=null;  
    
    Connection conn = m_georaster.getConnection();

    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();
    
    /*
    bits per cell of the requested cell depth, 1 if unknown
    */   
    int bitsPerCell = 1;
    if(cellDepth.equals("1BIT")) { bitsPerCell = 1; }
    else if(cellDepth.equals("2BIT")) { bitsPerCell = 2; }
    else if(cellDepth.equals("4BIT")) { bitsPerCell = 4; }
    else if(cellDepth.equals("8BIT_U")) { bitsPerCell = 8; }
    else if(cellDepth.equals("8BIT_S")) { bitsPerCell = 8; }
    else if(cellDepth.equals("16BIT_U")) { bitsPerCell = 16; }
    else if(cellDepth.equals("16BIT_S")) { bitsPerCell = 16; }
    else if(cellDepth.equals("32BIT_U")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_S")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_REAL")) { bitsPerCell = 32; }
    else if(cellDepth.equals("64BIT_REAL")) { bitsPerCell = 64; }
    else if(cellDepth.equals("64BIT_COMPLEX")) { bitsPerCell = 64; }
    else if(cellDepth.equals("128BIT_COMPLEX")) { bitsPerCell = 128; }
  
    String prefix = "";

    String options;
    // cellDepth goes into the options only when it differs, ignoring case, from the raster's own
    // depth. Compression NONE, interleaving BSQ and 8BIT_U on a 16BIT_U raster give
    // "compression=NONE,cellDepth=8BIT_U,interleaving=BSQ".
    if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
      options = "compression="+compression+",interleaving="+interleaving;
    }
    else
    {
      options = "compression="+compression+",cellDepth="+cellDepth+",interleaving="+interleaving;
    }
    
    // quality is sent only for JPEG-B and JPEG-F compression.
    if(compression!=null && (compression.equals("JPEG-B")||compression.equals("JPEG-F")))
    {
       options += (",quality="+quality);
    }
    
    // Records the requested level and absolute window on this object under its lock. The read loop
    // of the byte-array getRasterSubset compares its own window with these fields and gives up
    // when a later call on the same object has replaced them.
    synchronized(this) 
    {
      m_pyramidLevel = level;
      m_startRow=startRow;
      m_startColumn=startColumn;
      m_endRow=endRow;
      m_endColumn=endColumn;
    } 

    
    try {
      // A name that fails sqlName throws inside the try, so the method returns null rather than
      // passing the exception on.
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      // Re-projection is issued only for database version 11 or later; older versions return null
      // below.
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        // options_array starts with a comma because it follows the oWin argument, and ",null"
        // passes an explicit NULL. {0, 255} gives ",sdo_number_array(0.0,255.0)". An empty array
        // throws at optionValues[0], which the catch below turns into a null result.
        String options_array=",null";
        if(optionValues!=null)
        {
          options_array=",sdo_number_array("+optionValues[0];
          for(int x=1; x<optionValues.length; x++)
            options_array+=","+optionValues[x];
          options_array+=")";
        }
          
        // The ? markers are numbered in text order: 1 raster ID, 2 RDT name, 3 level, 4 bands, 5
        // resampling string, 6 options, 7 BLOB, 8-11 the returned window, 12 the output geometry.
        // Moving a marker means renumbering the binds below. The window itself is written as
        // literals. The select compares UPPER(rasterdatatable) with the bound name, so a name
        // holding lower-case letters never matches.
        cstmt = 
          conn.prepareCall("declare\n"+
                           "  gr sdo_georaster;\n"+
                           "  lb blob;\n"+
                           "  oArea sdo_geometry;\n"+
                           "  oWin sdo_number_array;\n"+
                           "begin\n"+
                           "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
                           "dbms_lob.createtemporary(lb,true);\n"+
                           "select a."+geoRasterColumnName+" into gr from "+
                           schema+"."+geoRasterTableName+" a "+
                           "where a."+geoRasterColumnName+".rasterid = ? and "+
                           "UPPER(a."+geoRasterColumnName+
                           ".rasterdatatable) = ?;\n"+
                           "sdo_geor.reproject(gr,"+
                           "?, sdo_number_array("+startRow+"," +
                           startColumn+","+
                           endRow+"," +
                           endColumn+"),"+
                           "?"+
                           ",?,?,"+targetSrid+",lb,oArea,oWin"+options_array+");\n"+
                           "?:=lb;\n"+
                           "?:=oWin(1);\n"+
                           "?:=oWin(2);\n"+
                           "?:=oWin(3);\n"+
                           "?:=oWin(4);\n"+
                           "?:=oArea;\n"+
                           "end;\n"
                          );
        ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
        cstmt.setString(2,rasterDataTableName);
        cstmt.setLong(3,level);
        cstmt.setString(4,bandNumbers);
        cstmt.setString(5,"resampling="+resampling);
        cstmt.setString(6,options);
        cstmt.registerOutParameter(7,java.sql.Types.BLOB);
        cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(10,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(11,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(12,java.sql.Types.STRUCT,"MDSYS.SDO_GEOMETRY");
        cstmt.execute();
        blob = cstmt.getBlob(7);
        // From here on, the window is the one the database returned, in absolute cell coordinates,
        // and actualWindow receives those values rather than the requested ones.
        startRow=cstmt.getLong(8);
        startColumn=cstmt.getLong(9);
        endRow=cstmt.getLong(10);
        endColumn=cstmt.getLong(11);
        // m_outArea keeps the output area of the most recent re-projection, as returned by
        // getOutArea.
        m_outArea=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(12)));
        if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
        {
          actualWindow[0]=startRow;
          actualWindow[1]=startColumn;
          actualWindow[2]=endRow;
          actualWindow[3]=endColumn;
        }
      }
      else
      { 
        // re-projection needs database version 11 or later
        return null;
      } 
      // A null locator gives a null result before any stream is opened.
      if(blob==null) return null;
       
      is = blob.getBinaryStream();
      long rasterSubsetSize = ((endRow-startRow+1)*(endColumn-startColumn+1)*numBands*bitsPerCell+7)/8;
      baos=new ByteArrayOutputStream();

      int chunk = CHUNKSIZE;
      byte[] buffer = new byte[chunk];
      int length = chunk;
      long read = 0;

      // Reads CHUNKSIZE bytes at a time until read returns -1. The whole BLOB ends up in memory.
      while(length>0)
      { 
         length = is.read(buffer, 0, chunk);
         read += length;
         if(length>0)
           baos.write(buffer, 0, length);
      }
      return baos.toByteArray();
    } catch(Exception e){ 
         return null;
    } finally {
       // Each release has its own try, so a failure, including a NullPointerException for an
       // object an earlier step never created, does not skip the following releases. blob.free
       // releases the LOB the database call handed back.
       try{
         is.close();
         baos.close();
       } catch(Exception e){if(m_georaster.m_debug)e.printStackTrace();}
       try{
         blob.free();
       }catch(Exception e){if(m_georaster.m_debug)e.printStackTrace();}
       try{
         cstmt.close();
       }
       catch(Exception ee){ return null; }
    }
  }

  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int level, JGeometry geometry, 
      String resampling, String bandNumbers, 
      String cellDepth, String compression, 
      String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  {
    // The cast to oracle.sql.BLOB throws ClassCastException for any other Blob implementation; a
    // null result passes through as null.
    return (BLOB)getReprojectedRasterSubsetBlobJS(level, geometry, resampling, bandNumbers, cellDepth, compression,
                                                  interleaving, quality, targetSrid, actualWindow, optionValues);
  }

  /**
   * Re-projects a window of the GeoRaster object
   * @param level Pyramid level where the area will be extracted
   * @param geometry Geometry to define the area to be processed
   * @param resampling resampling method for re-projection
   * @param bandNumbers the value passed as the band selection of the re-projection
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param targetSrid Target SRID
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NULL values
   * @return an LOB locator containing the re-projected raster data, or null
   */
  public Blob getReprojectedRasterSubsetBlobJS(int level, JGeometry geometry, 
      String resampling, String bandNumbers, 
      String cellDepth, String compression, 
      String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  {
     // Only a 2-D geometry is accepted; null or any other dimension returns null without a
     // database call.
     if(geometry==null || geometry.getDimensions()!=2) return null;

     double[] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();

     long minRow = (long)box[0]; 
     long minColumn = (long)box[1]; 
     long maxRow = (long)box[2]; 
     long maxColumn = (long)box[3]; 

     // Subtracted here and added back in the window overload, so the database sees the MBR
     // unchanged.
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
     { 
       minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
       maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
     }

     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
     { 
       minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
       maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
     }

     return getReprojectedRasterSubsetBlob(level, minRow, minColumn, maxRow, maxColumn, 
                                 resampling, bandNumbers, cellDepth, compression, 
                                 interleaving, quality, targetSrid, actualWindow, optionValues); 
  }

  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
     String resampling, String bandNumbers, 
     String cellDepth, String compression, 
     String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  {
    return (BLOB)getReprojectedRasterSubsetBlobJS(level, minRow, minColumn, maxRow, maxColumn, resampling, bandNumbers,
                                                  cellDepth, compression, interleaving, quality, targetSrid,
                                                  actualWindow, optionValues);
  }

  /**
   * Re-projects a rectangular window (in cell coordinates) of the GeoRaster object 
   * @param level Pyramid level where the area will be extracted
   * @param minRow starting row of the rectangular window
   * @param minColumn starting column of the rectangular window
   * @param maxRow ending row of the rectangular window
   * @param maxColumn ending column of the rectangular window
   * @param resampling resampling method for re-projection
   * @param bandNumbers the value passed as the band selection of the re-projection
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param targetSrid Target SRID
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NullValues
   * @return an LOB locator containing the re-projected raster data, or null if the database version is older than 11 or the operation fails
   */
  public Blob getReprojectedRasterSubsetBlobJS(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
     String resampling, String bandNumbers, 
     String cellDepth, String compression, 
     String interleaving, int quality, int targetSrid, long[] actualWindow, double[] optionValues) 
  {
    // Adds the ULT offset as in getReprojectedRasterSubset; a missing coordinate counts as 0.
    long ULT_column = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    {
      ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long ULT_row = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    {
      ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }    
    
    long startRow = minRow+ULT_row;
    long endRow = maxRow+ULT_row;
    long startColumn = minColumn+ULT_column;
    long endColumn = maxColumn+ULT_column; 

    InputStream is = null; 
    ByteArrayOutputStream baos = null;
    CallableStatement cstmt=null;
    Blob blob=null;  
    
    Connection conn = m_georaster.getConnection();

    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();
    
    int bitsPerCell = 1;
    if(cellDepth.equals("1BIT")) { bitsPerCell = 1; }
    else if(cellDepth.equals("2BIT")) { bitsPerCell = 2; }
    else if(cellDepth.equals("4BIT")) { bitsPerCell = 4; }
    else if(cellDepth.equals("8BIT_U")) { bitsPerCell = 8; }
    else if(cellDepth.equals("8BIT_S")) { bitsPerCell = 8; }
    else if(cellDepth.equals("16BIT_U")) { bitsPerCell = 16; }
    else if(cellDepth.equals("16BIT_S")) { bitsPerCell = 16; }
    else if(cellDepth.equals("32BIT_U")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_S")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_REAL")) { bitsPerCell = 32; }
    else if(cellDepth.equals("64BIT_REAL")) { bitsPerCell = 64; }
    else if(cellDepth.equals("64BIT_COMPLEX")) { bitsPerCell = 64; }
    else if(cellDepth.equals("128BIT_COMPLEX")) { bitsPerCell = 128; }
  
    String prefix = "";

    String options;
    if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
      options = "compression="+compression+",interleaving="+interleaving;
    }
    else
    {
      options = "compression="+compression+",cellDepth="+cellDepth+",interleaving="+interleaving;
    }
    
    if(compression!=null && (compression.equals("JPEG-B")||compression.equals("JPEG-F")))
    {
       options += (",quality="+quality);
    }
    
    synchronized(this) 
    {
      m_pyramidLevel = level;
      m_startRow=startRow;
      m_startColumn=startColumn;
      m_endRow=endRow;
      m_endColumn=endColumn;
    } 

    // outBlob is set only just before the successful return. The finally block uses it to free the
    // BLOB only on failure.
    Blob outBlob = null;
    try {
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      // The version test sits inside the try, so both a rejected name above and an old database
      // end in a null result.
      if(m_georaster.m_dbMajorVersion < 11)
      {
        // re-projection needs database version 11 or later
        return null;
      }
      String options_array=",null";
      if(optionValues!=null)
      {
        options_array=",sdo_number_array("+optionValues[0];
        for(int x=1; x<optionValues.length; x++)
          options_array+=","+optionValues[x];
        options_array+=")";
      }
        
      // Same block and bind numbering as in getReprojectedRasterSubset: 1 raster ID, 2 RDT name, 3
      // level, 4 bands, 5 resampling, 6 options, 7 BLOB, 8-11 window, 12 geometry.
      cstmt = 
        conn.prepareCall("declare\n"+
                         "  gr sdo_georaster;\n"+
                         "  lb blob;\n"+
                         "  oArea sdo_geometry;\n"+
                         "  oWin sdo_number_array;\n"+
                         "begin\n"+
                         "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
                         "dbms_lob.createtemporary(lb,true);\n"+
                         "select a."+geoRasterColumnName+" into gr from "+
                         schema+"."+geoRasterTableName+" a "+
                         "where a."+geoRasterColumnName+".rasterid = ? and "+
                         "UPPER(a."+geoRasterColumnName+
                         ".rasterdatatable) = ?;\n"+
                         "sdo_geor.reproject(gr,"+
                         "?, sdo_number_array("+startRow+"," +
                         startColumn+","+
                         endRow+"," +
                         endColumn+"),"+
                         "?"+
                         ",?,?,"+targetSrid+",lb,oArea,oWin"+options_array+");\n"+
                         "?:=lb;\n"+
                         "?:=oWin(1);\n"+
                         "?:=oWin(2);\n"+
                         "?:=oWin(3);\n"+
                         "?:=oWin(4);\n"+
                         "?:=oArea;\n"+
                         "end;\n"
                        );
      ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
      cstmt.setString(2,rasterDataTableName);
      cstmt.setLong(3,level);
      cstmt.setString(4,bandNumbers);
      cstmt.setString(5,"resampling="+resampling);
      cstmt.setString(6,options);
      cstmt.registerOutParameter(7,java.sql.Types.BLOB);
      cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(10,java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(11,java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(12,java.sql.Types.STRUCT,"MDSYS.SDO_GEOMETRY");
      cstmt.execute();
      blob = cstmt.getBlob(7);
      startRow=cstmt.getLong(8);
      startColumn=cstmt.getLong(9);
      endRow=cstmt.getLong(10);
      endColumn=cstmt.getLong(11);
      m_outArea=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(12)));
      if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
      {
        actualWindow[0]=startRow;
        actualWindow[1]=startColumn;
        actualWindow[2]=endRow;
        actualWindow[3]=endColumn;
      }
      outBlob = blob;
      return outBlob;
    } catch(Exception e){ 
         return null;
    } finally {
       try{
         is.close();
         baos.close();
       } catch(Exception e){if(m_georaster.m_debug)e.printStackTrace();}
       // the returned locator must stay usable, so only a failed call releases it
       if(outBlob==null)
       {
         try{
           blob.free();
         }catch(Exception e){}
       }
       try{
         cstmt.close();
       }
       catch(Exception ee){ return null; }
    }
  }

  @Deprecated
  public BLOB getRasterSubsetBlob(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
                                  String bandNumbers, String cellDepth, String compression, 
                                  String interleaving, int quality, long [] actualWindow, double [] optionValues)
  {
    return (BLOB)getRasterSubsetBlobJS(level, minRow, minColumn, maxRow, maxColumn, bandNumbers, cellDepth, compression,
                                       interleaving, quality, actualWindow, optionValues);
  }

  /**
   * Returns a rectangular subset (in cell coordinates) of the GeoRaster data
   * @param level Pyramid level where the area will be extracted
   * @param minRow starting row of the rectangular window
   * @param minColumn starting column of the rectangular window
   * @param maxRow ending row of the rectangular window
   * @param maxColumn ending column of the rectangular window
   * @param bandNumbers the value passed as the band selection of the subset
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NullValues
   * @return an LOB locator containing the subset raster data, or null if the operation fails
   */
  public Blob getRasterSubsetBlobJS(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
                                    String bandNumbers, String cellDepth, String compression, 
                                    String interleaving, int quality, long [] actualWindow, double [] optionValues)
  {
    // Adds the ULT offset as in getReprojectedRasterSubset; a missing coordinate counts as 0.
    long ULT_column = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    {
      ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long ULT_row = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    {
      ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }    
    
    long startRow = minRow+ULT_row;
    long endRow = maxRow+ULT_row;
    long startColumn = minColumn+ULT_column;
    long endColumn = maxColumn+ULT_column; 

    CallableStatement cstmt=null;
    Connection conn = m_georaster.getConnection();
    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();

    // Unlike the other subset methods, cellDepth is always part of the options here.
    String options = "compression="+compression+",cellDepth="+cellDepth+",interleaving="+interleaving;
    if(compression!=null && (compression.equals("JPEG-B")||compression.equals("JPEG-F")))
    {
       options += (",quality="+quality);
    }

    try {
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      String stmtStr;
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        // In this method an absent optionValues omits the argument entirely instead of passing
        // NULL.
        String options_array="";
        if(optionValues!=null)
        {
          options_array=",sdo_number_array("+optionValues[0];
          for(int x=1; x<optionValues.length; x++)
            options_array+=","+optionValues[x];
          options_array+=")";
        }

        // Version 11 form binds: 1 raster ID, 2 RDT name, 3 level, 4 bands, 5 options, 6 BLOB, 7-10
        // returned window. The older form below keeps the first six and has no window outputs, so
        // binds 7-10 are registered only for version 11 or later.
        stmtStr = 
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "  lb blob;\n"+
          "  oWin sdo_number_array;\n"+
          "begin\n"+
          "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
          "dbms_lob.createtemporary(lb,true);\n"+
          "select a."+geoRasterColumnName+" into gr from "+
          schema+"."+geoRasterTableName+" a "+
          "where a."+geoRasterColumnName+".rasterid = ? and "+
          "UPPER(a."+geoRasterColumnName+
          ".rasterdatatable) = ?;\n"+
          "sdo_geor.getRasterSubset(gr,?"+
          ", sdo_number_array("+startRow+","+
          startColumn+","+
          endRow+","+
          endColumn+"),?,lb,oWin,?"+options_array+");\n"+
          "?:=lb;\n"+
          "?:=oWin(1);\n"+
          "?:=oWin(2);\n"+
          "?:=oWin(3);\n"+
          "?:=oWin(4);\n"+
          "end;\n";
      }
      else
      {
        stmtStr = 
          "declare\n"+
          "gr sdo_georaster;\n"+
          "lb blob;\n"+
          "begin\n"+
          "dbms_lob.createtemporary(lb,true);\n"+
          "select a."+geoRasterColumnName+" into gr from "+
          schema+"."+geoRasterTableName+" a "+
          "where a."+geoRasterColumnName+".rasterid = ? and "+
          "UPPER(a."+geoRasterColumnName+
          ".rasterdatatable) = ?;\n"+
          "sdo_geor.getRasterSubset(gr,?,sdo_number_array("+startRow+","+
          startColumn+","+
          endRow+","+
          endColumn+"),"+
          "?,lb,?);\n"+
          "?:=lb;\n"+
          "end;\n";
      }
      cstmt = conn.prepareCall(stmtStr);
      ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
      cstmt.setString(2,rasterDataTableName);
      cstmt.setLong(3,level);
      cstmt.setString(4,bandNumbers);
      cstmt.setString(5,options);
      cstmt.registerOutParameter(6,java.sql.Types.BLOB);
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        cstmt.registerOutParameter(7,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(10,java.sql.Types.NUMERIC);
      }
      cstmt.execute();
      Blob blob = cstmt.getBlob(6);
      // Only with version 11 or later and an actualWindow of at least four elements is the
      // database's own window copied out.
      if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
      {
        actualWindow[0]=cstmt.getLong(7);
        actualWindow[1]=cstmt.getLong(8);
        actualWindow[2]=cstmt.getLong(9);
        actualWindow[3]=cstmt.getLong(10);
      }
      else if(actualWindow!=null && actualWindow.length>=4)
      {
        // Without a database window (before version 11), the
        // window is estimated here. It is shifted back to ULT-relative coordinates and clipped to
        // the level's extent, whose size is the full size divided by 2^level using integer
        // division. With 1001 rows at level 2 the factor is 4, the level has 250 rows, an end row
        // past 249 is cut to 249, and a negative start becomes 0. A missing dimension size counts
        // as 0, which clips the end to -1.
        long outStartRow = startRow - ULT_row;
        long outEndRow = endRow - ULT_row;
        long outStartColumn = startColumn - ULT_column;
        long outEndColumn = endColumn - ULT_column;
        long dim_0 = 0;
        long dim_1 = 0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
        {
          dim_0 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
        {
          dim_1 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }
        int factor = (int)Math.pow(2,level);
        if(outStartRow<0) outStartRow = 0;
        if(outEndRow>dim_0/factor-1) outEndRow = dim_0/factor-1;
        if(outStartColumn<0) outStartColumn = 0;
        if(outEndColumn>dim_1/factor-1) outEndColumn = dim_1/factor-1;
        actualWindow[0]=outStartRow;
        actualWindow[1]=outStartColumn;
        actualWindow[2]=outEndRow;
        actualWindow[3]=outEndColumn;
      }
      return blob;
    } catch(Exception e){ 
       return null;
    } finally {
       try{cstmt.close();}catch(Exception e){}
    }
  }

  @Deprecated
  BLOB getRasterSubsetBlob(int level, JGeometry geometry, String bandNumbers, String cellDepth, String compression, 
                           String interleaving, int quality, long [] actualWindow, double [] optionValues)
  {
    return (BLOB)getRasterSubsetBlobJS(level, geometry, bandNumbers, cellDepth, compression, interleaving, quality,
                                       actualWindow, optionValues);
  }

  public Blob getRasterSubsetBlobJS(int level, JGeometry geometry, String bandNumbers, String cellDepth, String compression, 
                                    String interleaving, int quality, long [] actualWindow, double [] optionValues)
  {
    // Only a 2-D geometry is accepted; null or any other dimension returns null.
    if(geometry==null || geometry.getDimensions()!=2) return null;

    double [] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
 
    long minRow = (long)box[0]; 
    long minColumn = (long)box[1]; 
    long maxRow = (long)box[2]; 
    long maxColumn = (long)box[3]; 
      
    // Subtracted here and added back in the window overload, so the database sees the MBR
    // unchanged.
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    { 
      minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
     
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    { 
      minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    return getRasterSubsetBlobJS(level, minRow, minColumn, maxRow, maxColumn, bandNumbers, cellDepth, compression,
                                 interleaving, quality, actualWindow, optionValues);
  }
  
  /**
   * Gets a subset from re-projected GeoRaster data
   * @param level the pyramid level where the data will be extracted, the first level is 0
   * @param geometry Rectangular geometry to define extracted area
   * @param bandNumbers the value passed as the band selection of the subset
   * @param resampling method for re-projection
   * @param optionValues numbner of values for NULL
   * @param clipFlag true or false
   * @return  an LOB locator that containing the re-projected raster data, or null if the operation fails
   */
  public Blob getRasterSubset(int level, JGeometry geometry, 
                                  String bandNumbers, String resampling,double [] optionValues,String clipFlag) 
  { 
    if(geometry==null || geometry.getDimensions()!=2) return null;

    CallableStatement cstmt=null;
    Connection conn = m_georaster.getConnection();
    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();
    // clipFlag is compared ignoring case, and only "FALSE" changes the clip argument. A null
    // clipFlag throws NullPointerException before the try.
    String clip="'true'";
    if(clipFlag.equalsIgnoreCase("FALSE"))
    clip="'FALSE'";
       
       
  
    try {
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      // No leading comma here because the value sits between two fixed arguments; null passes
      // NULL.
      String options_array="null";
      if(optionValues!=null)
      {
        options_array="sdo_number_array("+optionValues[0];
        for(int x=1; x<optionValues.length; x++)
          options_array+=","+optionValues[x];
        options_array+=")";
      }
        
      // Binds in marker order: 1 raster ID, 2 RDT name, 3 window geometry, 4 level, 5 bands, 6
      // resampling, 7 BLOB. So the bands fill the argument after the window, and resampling fills the
      // one after lb. The returned locator is never freed here.
      cstmt = 
         conn.prepareCall("declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  lb blob;\n"+
                          "  oWin sdo_geometry;\n"+
                          "begin\n"+
                          "dbms_lob.createtemporary(lb,true);\n"+
                          "select a."+geoRasterColumnName+" into gr from "+
                          schema+"."+geoRasterTableName+" a "+
                          "where a."+geoRasterColumnName+".rasterid = ? and "+
                          "UPPER(a."+geoRasterColumnName+
                          ".rasterdatatable) = ?;\n"+
                          "oWin:=?;\n"+
                          "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,?,"+options_array+","+clip+");\n"+
                          "?:=lb;\n"+
                          "end;\n"
                         );
       
       ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
       cstmt.setString(2,rasterDataTableName);
       cstmt.setObject(3,JGeometry.store(geometry,conn));
       cstmt.setLong(4,level);
       cstmt.setString(5,bandNumbers);
       cstmt.setString(6,resampling);
       cstmt.registerOutParameter(7,java.sql.Types.BLOB); 
       cstmt.execute();
       return cstmt.getBlob(7);
    } catch(Exception e){ 
       return null;
    } finally {
       try{cstmt.close();}catch(Exception e){}
    }
  }

  public Blob getRasterSubset(int level, JGeometry geometry,  String bandNumbers, long [] winSubRegion, String resampling,double [] optionValues,String clipFlag)
  {

    if(geometry==null || geometry.getDimensions()!=2) return null;

    CallableStatement cstmt=null;
    Connection conn = m_georaster.getConnection();
    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();
    // Same clip rule: only "FALSE", in any case, changes the value; null throws before the try.
    String clip="'true'";
    if(clipFlag.equalsIgnoreCase("FALSE"))
    clip="'FALSE'";
    try
    {
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      String options_array="null";
      if(optionValues!=null)
      {
        options_array="sdo_number_array("+optionValues[0];
        for(int x=1; x<optionValues.length; x++)
          options_array+=","+optionValues[x];
        options_array+=")";
      }

      // Same binds as the other geometry form, plus 8-11 for outWin. winSubRegion receives those
      // only when it has at least four elements.
      cstmt =
         conn.prepareCall("declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  lb blob;\n"+
                          "  oWin sdo_geometry;\n"+
                          "  outWin sdo_number_array;\n"+
                          "begin\n"+
                          "dbms_lob.createtemporary(lb,true);\n"+
                          "select a."+geoRasterColumnName+" into gr from "+
                          schema+"."+geoRasterTableName+" a "+
                          "where a."+geoRasterColumnName+".rasterid = ? and "+
                          "UPPER(a."+geoRasterColumnName+".rasterdatatable) = ?;\n"+
                          "oWin:=?;\n"+
                          "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,outWin,?,"+options_array+","+clip+");\n"+
                          "?:=lb;\n"+
                          "?:=outWin(1);\n"+
                          "?:=outWin(2);\n"+
                          "?:=outWin(3);\n"+
                          "?:=outWin(4);\n"+
                          "end;\n");

       ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
       cstmt.setString(2,rasterDataTableName);
       cstmt.setObject(3,JGeometry.store(geometry,conn));
       cstmt.setLong(4,level);
       cstmt.setString(5,bandNumbers);
       cstmt.setString(6,resampling);
       cstmt.registerOutParameter(7,java.sql.Types.BLOB);
       cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
       cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
       cstmt.registerOutParameter(10,java.sql.Types.NUMERIC);
       cstmt.registerOutParameter(11,java.sql.Types.NUMERIC);
       cstmt.execute();

       Blob blob = cstmt.getBlob(7);
       long startRow=cstmt.getLong(8);
       long startColumn=cstmt.getLong(9);
       long endRow=cstmt.getLong(10);
       long endColumn=cstmt.getLong(11);
       if(winSubRegion!=null && winSubRegion.length>=4)
       {
        winSubRegion[0]=startRow;
        winSubRegion[1]=startColumn;
        winSubRegion[2]=endRow;
        winSubRegion[3]=endColumn;
       }
       return blob;
    }
    catch(Exception e)
    {
       return null;
    }
    finally
    {
       try{cstmt.close();}catch(Exception e){}
    }
  }

  /**
   * Returns a rectangular subset of the GeoRaster data
   * @param level Pyramid level where the area will be extracted
   * @param geometry Geometry to define the area to be processed
   * @param bandNumbers the value passed as the band selection of the subset
   * @param numBands Number of bands
   * @param cellDepth Requested cell depth of the extracted subset, for example, &apos;8BIT_U&apos;, &apos;32BIT_REAL&apos;
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param actualWindow If this array not null, then the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues null values
   * @return subset raster data in a byte array
   */
  public byte[] getRasterSubset(int level, JGeometry geometry, 
                                  String bandNumbers, 
                                  int numBands, 
                                  String cellDepth, String compression, 
                                  String interleaving, int quality, long [] actualWindow,double [] optionValues) 
  { 
    // Only a 2-D geometry is accepted; null or any other dimension returns null.
    if(geometry==null || geometry.getDimensions()!=2) return null;

    double [] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
 
    long minRow = (long)box[0]; 
    long minColumn = (long)box[1]; 
    long maxRow = (long)box[2]; 
    long maxColumn = (long)box[3]; 
      
    // Subtracted here and added back in the window overload, so the database sees the MBR
    // unchanged.
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    { 
      minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
     
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    { 
      minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
      
    return getRasterSubset(level, minRow, minColumn, maxRow, maxColumn, bandNumbers, numBands, cellDepth, compression, interleaving, quality, actualWindow, optionValues);
  }
  
 
  
  /**
   * Returns a rectangular subset (in cell coordinates) of the GeoRaster data
   * @param level Pyramid level where the area will be extracted
   * @param minRow starting row of the rectangular window
   * @param minColumn starting column of the rectangular window
   * @param maxRow ending row of the rectangular window
   * @param maxColumn ending column of the rectangular window
   * @param bandNumbers the value passed as the band selection of the subset
   * @param numBands Number of bands
   * @param cellDepth cell depth for the returned raster data
   * @param compression compression type
   * @param interleaving interleaving type
   * @param quality quality value for JPEG compression
   * @param actualWindow If this array not null, the returned values are cell-coordinates of the actual extracted rectangular area
   * @param optionValues NullValues
   * @return subset raster data in a byte array, or null if the operation fails or the requested area changed meanwhile
   */
  public byte[] getRasterSubset(int level, long minRow, long minColumn, long maxRow, long maxColumn, 
                                  String bandNumbers, int numBands, 
                                  String cellDepth, String compression, 
                                  String interleaving, int quality, long [] actualWindow,double [] optionValues) 
  { 
    // Adds the ULT offset as in getReprojectedRasterSubset; a missing coordinate counts as 0.
    long ULT_column = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    {
      ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long ULT_row = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    {
      ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }    
    
    long startRow = minRow+ULT_row;
    long endRow = maxRow+ULT_row;
    long startColumn = minColumn+ULT_column;
    long endColumn = maxColumn+ULT_column; 

    InputStream is = null; 
    ByteArrayOutputStream baos = null;
    CallableStatement cstmt=null;
    Blob blob=null;  
    Connection conn = m_georaster.getConnection();
    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();

    /*
    bits per cell of the requested cell depth, 1 if unknown
    */   
    int bitsPerCell = 1;
    if(cellDepth.equals("1BIT")) { bitsPerCell = 1; }
    else if(cellDepth.equals("2BIT")) { bitsPerCell = 2; }
    else if(cellDepth.equals("4BIT")) { bitsPerCell = 4; }
    else if(cellDepth.equals("8BIT_U")) { bitsPerCell = 8; }
    else if(cellDepth.equals("8BIT_S")) { bitsPerCell = 8; }
    else if(cellDepth.equals("16BIT_U")) { bitsPerCell = 16; }
    else if(cellDepth.equals("16BIT_S")) { bitsPerCell = 16; }
    else if(cellDepth.equals("32BIT_U")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_S")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_REAL")) { bitsPerCell = 32; }
    else if(cellDepth.equals("64BIT_REAL")) { bitsPerCell = 64; }
    else if(cellDepth.equals("64BIT_COMPLEX")) { bitsPerCell = 64; }
    else if(cellDepth.equals("128BIT_COMPLEX")) { bitsPerCell = 128; }
  
    String prefix = "";

    String options;
    if(cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
      options = "compression="+compression+",interleaving="+interleaving;
    }
    else
    {
      options = "compression="+compression+",cellDepth="+cellDepth+",interleaving="+interleaving;
    }
    
    if(compression.equals("JPEG-B")||compression.equals("JPEG-F"))
    {
       options += (",quality="+quality);
    }
    
    options.replaceAll("'","");

    // These fields are what the read loop below compares against on every chunk.
    synchronized(this) 
    {
      m_pyramidLevel = level;
      m_startRow=startRow;
      m_startColumn=startColumn;
      m_endRow=endRow;
      m_endColumn=endColumn;
    } 
      
    try {
      schema = sqlName(schema);
      geoRasterTableName = sqlName(geoRasterTableName);
      geoRasterColumnName = sqlName(geoRasterColumnName);
      String stmtStr = null;
      // Three statement shapes. Version 11 or later passes options and returns the window. An
      // earlier version with minor version 2 or more passes options only. Any other version passes
      // neither, which makes the BLOB bind 5 instead of 6. The bind and read code below must
      // follow the same three cases.
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        String options_array=",null";
        if(optionValues!=null)
        {
          options_array=",sdo_number_array("+optionValues[0];
          for(int x=1; x<optionValues.length; x++)
            options_array+=","+optionValues[x];
          options_array+=")";
        }

        stmtStr = 
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "  lb blob;\n"+
          "  oWin sdo_number_array;\n"+
          "begin\n"+
          "oWin:=sdo_number_array("+startRow+","+startColumn+","+endRow+","+endColumn+");\n"+
          "dbms_lob.createtemporary(lb,true);\n"+
          "select a."+geoRasterColumnName+" into gr from "+
          schema+"."+geoRasterTableName+" a "+
          "where a."+geoRasterColumnName+".rasterid = ? and "+
          "UPPER(a."+geoRasterColumnName+
          ".rasterdatatable) = ?;\n"+
          "sdo_geor.getRasterSubset(gr,"+
          "?"+", sdo_number_array("+startRow+"," +
          startColumn+","+
          endRow+"," +
          endColumn+"),"+
          "?,lb,oWin,?"+options_array+");\n"+
                           "?:=lb;\n"+
                           "?:=oWin(1);\n"+
                           "?:=oWin(2);\n"+
                           "?:=oWin(3);\n"+
                           "?:=oWin(4);\n"+
                           "end;\n";
      }
      else if(m_georaster.m_dbMinorVersion >= 2) 
      {
        /*--------------------------------------------------- 
        Before version 11 with storage options
        ---------------------------------------------------*/
        stmtStr= 
          "declare\n"+
          "gr sdo_georaster;\n"+
          "lb blob;\n"+
          "begin\n"+
          "dbms_lob.createtemporary(lb,true);\n"+
          "select a."+geoRasterColumnName+" into gr from "+
          schema+"."+geoRasterTableName+" a "+
          "where a."+geoRasterColumnName+".rasterid = ? and "+
          "UPPER(a."+geoRasterColumnName+
          ".rasterdatatable) = ?;\n"+
          "sdo_geor.getRasterSubset(gr,"+
          "?"+", sdo_number_array("+startRow+"," +
          startColumn+","+
          endRow+"," +
          endColumn+"),"+
          "?, lb ,?);\n"+
          "?:=lb;\n"+
          "end;\n";
      }
      else
      {
        /*--------------------------------------------------- 
        Before version 11 without storage options
        ---------------------------------------------------*/
        stmtStr= 
          "declare\n"+
          "gr sdo_georaster;\n"+
          "lb blob;\n"+
          "begin\n"+
          "dbms_lob.createtemporary(lb,true);\n"+
          "select a."+geoRasterColumnName+" into gr from "+
          schema+"."+geoRasterTableName+" a "+
          "where a."+geoRasterColumnName+".rasterid = ? and "+
          "UPPER(a."+geoRasterColumnName+
          ".rasterdatatable) = ?;\n"+
          "sdo_geor.getRasterSubset(gr,"+
          "?"+", sdo_number_array("+startRow+"," +
          startColumn+","+
          endRow+"," +
          endColumn+"),"+
          "?"+", lb);\n"+
          "?:=lb;\n"+
          "end;\n";
      }
       
       cstmt = conn.prepareCall(stmtStr);
       ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
       cstmt.setString(2,rasterDataTableName);
       cstmt.setLong(3,level);
       cstmt.setString(4,bandNumbers);
       
       // Mirrors the version choice above: wherever the statement has an options argument, options
       // is bind 5 and the BLOB bind 6.
       if(m_georaster.m_dbMajorVersion >= 11 || m_georaster.m_dbMinorVersion >= 2) 
       {
         cstmt.setString(5,options);
         cstmt.registerOutParameter(6,java.sql.Types.BLOB);
         
       }
       else
       {
    	   cstmt.registerOutParameter(5,java.sql.Types.BLOB);
       }
       
       if(m_georaster.m_dbMajorVersion >= 11) 
       {
         cstmt.registerOutParameter(7,java.sql.Types.NUMERIC);
         cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
         cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
         cstmt.registerOutParameter(10,java.sql.Types.NUMERIC);
       }
       
       cstmt.execute();
       
       // Only the statement without options returns the BLOB in bind 5.
       if(m_georaster.m_dbMajorVersion < 11 &&
    		   m_georaster.m_dbMinorVersion < 2)
       {
         blob = cstmt.getBlob(5); 
       }
       else
       {
         blob = cstmt.getBlob(6);  
       }
       
        if(m_georaster.m_dbMajorVersion >= 11) 
        {
		
          startRow=cstmt.getLong(7);
          startColumn=cstmt.getLong(8);
          endRow=cstmt.getLong(9);
          endColumn=cstmt.getLong(10);
		  
	 	}
	 	if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
		{
		  actualWindow[0]=startRow;
		  actualWindow[1]=startColumn;
		  actualWindow[2]=endRow;
		  actualWindow[3]=endColumn;
		}
		else if(actualWindow!=null && actualWindow.length>=4)
		{
		  // Same local estimate as in getRasterSubsetBlobJS: shift back by the ULT offset, then
		  // clip to the level's extent, e.g. 1000 rows at level 2 allow rows 0..249.
		  startRow -= ULT_row;
		  endRow -= ULT_row;
		  startColumn -= ULT_column;
		  endColumn -= ULT_column;
		  long dim_0 = 0;
		  long dim_1 = 0;
		  if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
		  {
			dim_0 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
		  }
		  if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
		  {
			dim_1 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
		  }
		  int factor = (int)Math.pow(2,level);
		  if(startRow<0) startRow = 0;
		  if(endRow>dim_0/factor-1) endRow = dim_0/factor-1;
		  if(startColumn<0) startColumn = 0;
		  if(endColumn>dim_1/factor-1) endColumn = dim_1/factor-1;
		  actualWindow[0]=startRow;
		  actualWindow[1]=startColumn;
		  actualWindow[2]=endRow;
		  actualWindow[3]=endColumn;
		}
      // A null locator gives a null result; the window has already been written to actualWindow by
      // then.
      if(blob==null) return null;
       
      is = blob.getBinaryStream();
      long rasterSubsetSize = ((endRow-startRow+1)*(endColumn-startColumn+1)*numBands*bitsPerCell+7)/8;
      baos=new ByteArrayOutputStream();

      int chunk = CHUNKSIZE;
      byte[] buffer = new byte[chunk];
      int length = chunk;

      // Reads CHUNKSIZE bytes at a time into memory until read returns -1 or the recorded
      // sub-region no longer matches this call's request.
      while(length>0)
      { 
         // stop when another request changed the current sub-region
         if((level==m_pyramidLevel) && (minRow+ULT_row==m_startRow)&&(minColumn+ULT_column==m_startColumn)
          &&(maxRow+ULT_row==m_endRow) && (maxColumn+ULT_column==m_endColumn))
            length = is.read(buffer, 0, chunk);
         else
            return null;
         
         if(length>0)
           baos.write(buffer, 0, length);
      }
      return baos.toByteArray();
    } catch(Exception e){ 
         return null;
    } finally {
       try{
         is.close();
         baos.close();
       } catch(Exception e){if(m_georaster.m_debug)e.printStackTrace();}
       try{
         blob.free();
       }catch(Exception e){if(m_georaster.m_debug)e.printStackTrace();}
       try{
         cstmt.close();
       }
       catch(Exception ee){ return null; }
    }
  }

  
  /**
   * Gets an array of cell values of a multi-dimensional raster with unknown data type. The raster data type is unknown in the sense to the application program.
   * @param level Pyramid level where the data will be extracted. The first level is 0
   * @param geometry Rectangular geometry to define extracted area
   * @param bandNumbers the value passed as the band selection of the subset
   * @param outArray an OUT parameter
   * @param options storage options
   * @param optionValues NULL values
   * @param clipFlag true or false 
   * @return array of cell-values in the native data type of the raster
   * @throws Exception if an error occurred
   */
  public BigDecimal[] getRasterSubsetDataArray(int level, JGeometry geometry, 
      String bandNumbers, BigDecimal[] outArray, String options, double[] optionValues, boolean clipFlag) throws Exception
  {
      // The raster is read through the validate helper rather than a direct query. So an unknown
      // RDT/RID comes back as the "Invalid RDT:RID==>" message in bind 9 and is thrown as
      // Exception. Binds: 1 level, 2 geometry, 3 bands, 4 and 5 output arrays, 6 options, 7
      // optionValues, 8 clip flag, 9 error message.
      Connection con = m_georaster.getConnection();
      
      CallableStatement cstmt = con.prepareCall(

          "declare\n"+
          "  gr  sdo_georaster;\n"+

          getValidateProcStr()+

          "begin\n"+
            getValidateStmtStr(con,new SdoGeoRaster(m_georaster),"gr",false,false)+

          "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?,?);\n"+

            getExceptionStmtStr()+

          "end;"
          );
      // cstmtClosed keeps the finally block from closing again a statement that the success or
      // error-message path already closed.
      boolean cstmtClosed = false;
      try {
          cstmt.setInt(1, level);
          if (geometry != null)
              cstmt.setObject(2, JGeometry.storeJS(geometry, con));
          else
              cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
          if (bandNumbers != null)
              cstmt.setString(3, bandNumbers);
          else
              cstmt.setNull(3, Types.VARCHAR);
          cstmt.registerOutParameter(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          cstmt.registerOutParameter(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          if (options != null)
              cstmt.setString(6, options);
          else
              cstmt.setNull(6, Types.VARCHAR);
          if (geometry != null)
              cstmt.setArray(7, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", con), con, optionValues));
          else
              cstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          if (clipFlag)
              cstmt.setString(8, "True");
          else
              cstmt.setString(8, "False");
          cstmt.registerOutParameter(9,Types.VARCHAR);
          cstmt.execute();
          String errMsg = cstmt.getString(9);
          // A non-null message other than the text "null" means the block failed, and it is
          // rethrown with that message.
          if(errMsg != null && !errMsg.equals("null"))
          {
            cstmt.close();
            cstmtClosed = true;
            throw new Exception(errMsg);
          }
          BigDecimal[] bdArray = (BigDecimal[])cstmt.getArray(4).getArray();
          BigDecimal[] outWindow = (BigDecimal[])cstmt.getArray(5).getArray();
          outArray[0] = outWindow[0];
          outArray[1] = outWindow[1];
          outArray[2] = outWindow[2];
          outArray[3] = outWindow[3];
          cstmt.close();    
          cstmtClosed = true;
          return bdArray;
      } finally {
          if(!cstmtClosed)
            cstmt.close();
      }
  }

  /**
   * Gets an array of cell values of a multi-dimensional raster with unknown data type. The raster data type is unknown in the sense to the application program.
   * @param level Pyramid level where the data will be extracted. The first level is 0
   * @param winSubRegion array of cell-coordinates of the rectangular window being retrieved
   * @param bandNumbers the value passed as the band selection of the subset
   * @param outWin an OUT parameter
   * @param options storage options
   * @param optionValues numbner of values for NULL
   * @return native-type array at pyramid level
   * @throws Exception if an error occurred
   */
  public BigDecimal [] getRasterSubsetDataArray(int level, long [] winSubRegion, String bandNumbers, BigDecimal [] outWin, String options, double[] optionValues) throws Exception
  {
      // Same validate scheme as the geometry form. Binds: 1 level, 2 window array, 3 bands, 4 and 5
      // output arrays, 6 options, 7 optionValues, 8 error message.
      Connection con = m_georaster.getConnection();

      CallableStatement cstmt = con.prepareCall(
          "declare\n"+
          "  gr  sdo_georaster;\n"+

          getValidateProcStr()+

          "begin\n"+
            getValidateStmtStr(con,new SdoGeoRaster(m_georaster),"gr",false,false)+

          "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?);\n"+

            getExceptionStmtStr()+

          "end;"
          );
      boolean cstmtClosed = false;
      try {
          cstmt.setInt(1, level);
          if (winSubRegion != null)
              cstmt.setArray(2,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",con),con,winSubRegion));
          else
              cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          if (bandNumbers != null)
              cstmt.setString(3, bandNumbers);
          else
              cstmt.setNull(3, Types.VARCHAR);
          cstmt.registerOutParameter(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
          cstmt.registerOutParameter(5,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
          if(options != null)
              cstmt.setString(6, options);
          else
              cstmt.setNull(6, Types.VARCHAR);
          if(winSubRegion != null)
            cstmt.setArray(7,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",con),con,optionValues));
          else
            cstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          cstmt.registerOutParameter(8,Types.VARCHAR);
          cstmt.execute();
          String errMsg = cstmt.getString(8);
          // Same failure test as in the geometry form: any message other than null or "null" is
          // thrown.
          if(errMsg != null && !errMsg.equals("null"))
          {
            cstmt.close();
            cstmtClosed = true;
            throw new Exception(errMsg);
          }
          BigDecimal[] bdArray = (BigDecimal[])cstmt.getArray(4).getArray();
                            
          BigDecimal[] outWindow = (BigDecimal[])cstmt.getArray(5).getArray();
          outWin[0] = outWindow[0];
          outWin[1] = outWindow[1];
          outWin[2] = outWindow[2];
          outWin[3] = outWindow[3];
          cstmt.close();
          cstmtClosed = true;
          return bdArray;
      } finally {
          if(!cstmtClosed)
            cstmt.close();
      }
  }

  @Deprecated
  BLOB getBitmapMaskSubsetBlob(int level, JGeometry geometry, int bit_position, String cellDepth, String compression, long [] actualWindow)
  {
    return (BLOB)getBitmapMaskSubsetBlobJS(level, geometry, bit_position, cellDepth, compression, actualWindow);
  }
  public Blob getBitmapMaskSubsetBlobJS(int level, JGeometry geometry, int bit_position, String cellDepth, String compression, long [] actualWindow)
  {
    // Only a 2-D geometry is accepted; null or any other dimension returns null.
    if(geometry==null || geometry.getDimensions()!=2) return null;

    double [] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
 
    long minRow = (long)box[0]; 
    long minColumn = (long)box[1]; 
    long maxRow = (long)box[2]; 
    long maxColumn = (long)box[3]; 
      
    // Subtracted here and added back in the window overload, so the database sees the MBR
    // unchanged.
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    { 
      minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
     
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    { 
      minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
      
      
    return getBitmapMaskSubsetBlobJS(level, minRow, minColumn, maxRow, maxColumn, bit_position, cellDepth, compression, actualWindow);
  }
  
  /**
   * Extract subset of a mask object
   * @param level the pyramid level where the data will be extracted, the first level is 0
   * @param minRow starting row of the rectangular window
   * @param minColumn starting column of the rectangular window
   * @param maxRow ending row of the rectangular window
   * @param maxColumn ending column of the rectangular window
   * @param bit_position the bit position in the mask value
   * @param cellDepth cell depth of the returned data
   * @param compression compression type
   * @param actualWindow holds the actual subset window (start_row, start_col, end_row, end_col)
   */
  @Deprecated
  public BLOB getBitmapMaskSubsetBlob(
                                 int level, long minRow, long minColumn, 
                                 long maxRow, long maxColumn, 
                                 int bit_position, String cellDepth, String compression, 
                                 long [] actualWindow)
  {
    return (BLOB)getBitmapMaskSubsetBlobJS(level, minRow, minColumn, maxRow, maxColumn, 
                                           bit_position, cellDepth, compression, actualWindow);
  }
  public Blob getBitmapMaskSubsetBlobJS(
      int level, long minRow, long minColumn, 
      long maxRow, long maxColumn, 
      int bit_position, String cellDepth, String compression, 
      long [] actualWindow)
  {
    // Adds the ULT offset as in getReprojectedRasterSubset; a missing coordinate counts as 0.
    long ULT_column = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
    {
      ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long ULT_row = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
    {
      ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }    
    
    long startRow = minRow+ULT_row;
    long endRow = maxRow+ULT_row;
    long startColumn = minColumn+ULT_column;
    long endColumn = maxColumn+ULT_column; 

    CallableStatement cstmt=null;
    Blob blob=null;
    Connection conn = m_georaster.getConnection();
    String schema = m_georaster.getSchemaName();
    String geoRasterTableName = m_georaster.getGeoRasterTable();
    String geoRasterColumnName = m_georaster.getGeoRasterColumn();
    NUMBER rasterID=m_georaster.getRasterID();
    String rasterDataTableName=m_georaster.getRasterDataTable();

    // cellDepth is always sent for masks, and quality is never added.
    String options="compression="+compression+",cellDepth="+cellDepth;
    // quotes are stripped because the options are embedded in a SQL literal
    options=options.replaceAll("'","");
    String cellDepth1="'"+options+"'";
  
    
    try {
      
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        // Binds: 1 raster ID, 2 RDT name with blanks trimmed, 3 bit position, 4 level, 5 BLOB, and
        // on version 11 or later 6-9 for the returned window. The options are a quoted literal,
        // not a bind.
        cstmt = conn.prepareCall("declare\n"+
                  "  gr sdo_georaster;\n"+
                  "  lb blob;\n"+
                  "  oWin sdo_number_array;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a."+sqlName(geoRasterColumnName)+" into gr from "+
                  sqlName(schema)+"."+sqlName(geoRasterTableName)+" a "+
                  "where a."+sqlName(geoRasterColumnName)+".rasterid = ? and "+
                  "UPPER(a."+sqlName(geoRasterColumnName)+
                  ".rasterdatatable) = ?;\n"+
                  "sdo_geor.getBitmapMaskSubset(gr,?, ?"+", sdo_number_array("+startRow+"," +
                  startColumn+","+
                  endRow+"," +
                  endColumn+"),"+
                  "lb,oWin,"+cellDepth1+");\n"+
                  "?:=lb;\n"+
                  "?:=oWin(1);\n"+
                  "?:=oWin(2);\n"+
                  "?:=oWin(3);\n"+
                  "?:=oWin(4);\n"+
                  "end;\n"
                  );
      }
      else
      {
        cstmt = conn.prepareCall("declare\n"+
                  "gr sdo_georaster;\n"+
                  "lb blob;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a."+sqlName(geoRasterColumnName)+" into gr from "+
                  sqlName(schema)+"."+sqlName(geoRasterTableName)+" a "+
                  "where a."+sqlName(geoRasterColumnName)+".rasterid = ? and "+
                  "UPPER(a."+sqlName(geoRasterColumnName)+
                  ".rasterdatatable) = ?;\n"+
                  "sdo_geor.getBitmapMaskSubset(gr,?, ?"+", sdo_number_array("+startRow+"," +
                  startColumn+","+
                  endRow+"," +
                  endColumn+"),"+
                  "lb ,"+cellDepth1+");\n"+
                  "?:=lb;\n"+
                  "end;\n"
                  );
      }
      ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
      // The RDT name is trimmed before binding because surrounding blanks would defeat the
      // UPPER(...) = ? match.
      cstmt.setString(2,rasterDataTableName.trim());
      cstmt.setInt(3,bit_position);
      cstmt.setInt(4,level);
      cstmt.registerOutParameter(5,java.sql.Types.BLOB);
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        cstmt.registerOutParameter(6,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(7,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(9,java.sql.Types.NUMERIC);
      }
      
      cstmt.execute();
      blob = cstmt.getBlob(5);

      if(m_georaster.m_dbMajorVersion >= 11)
  	  {
        startRow=cstmt.getLong(6);
        startColumn=cstmt.getLong(7);
        endRow=cstmt.getLong(8);
        endColumn=cstmt.getLong(9);
  	  }
    
  	  if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
  	  {
        actualWindow[0]=startRow;
        actualWindow[1]=startColumn;
        actualWindow[2]=endRow;
        actualWindow[3]=endColumn;
  	  }
  	  else if(actualWindow!=null && actualWindow.length>=4)
  	  {
        // Same local estimate as in getRasterSubsetBlobJS: shift back by ULT, clip the start to 0
        // and the end to size/2^level - 1.
        startRow -= ULT_row;
        endRow -= ULT_row;
        startColumn -= ULT_column;
        endColumn -= ULT_column;
        long dim_0 = 0;
        long dim_1 = 0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
        {
          dim_0 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
        {
          dim_1 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }
        int factor = (int)Math.pow(2,level);
        if(startRow<0) startRow = 0;
        if(endRow>dim_0/factor-1) endRow = dim_0/factor-1;
        if(startColumn<0) startColumn = 0;
        if(endColumn>dim_1/factor-1) endColumn = dim_1/factor-1;
        actualWindow[0]=startRow;
        actualWindow[1]=startColumn;
        actualWindow[2]=endRow;
        actualWindow[3]=endColumn;
  	  }

      return blob; 
    } catch(Exception e){ 
       return null;
    } finally {
       try{
         cstmt.close();
       }
       catch(Exception ee){}
    }
  }
  
  /**
   * Retrieve a bitmap Mask SubRegion.
   *
   * @param level  the pyramid level where the data will be extracted, the first level is 0
   * @param geometry a JGeometry rectangle to identify the subset to be extracted
   * @param bit_position the bit position in the mask value
   * @param cellDepth cell depth data type of the returned 2-D raster image
   * @param compression compression type
   * @param quality not used
   * @param actualWindow holds the actual subset window
   */
  public byte[] getBitmapMaskSubset(
                                 int level, JGeometry geometry, int bit_position, String cellDepth, String compression, int quality, long [] actualWindow)
  {
     // Only a 2-D geometry is accepted; null or any other dimension returns null.
     if(geometry==null || geometry.getDimensions()!=2) return null;

     double [] box = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
 
     long minRow = (long)box[0]; 
     long minColumn = (long)box[1]; 
     long maxRow = (long)box[2]; 
     long maxColumn = (long)box[3]; 
      
     // Subtracted here and added back in the window overload, so the database sees the MBR
     // unchanged.
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
     { 
       minRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
       maxRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
     }
     
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
     { 
       minColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
       maxColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
     }
      
      
     return getBitmapMaskSubset(level, minRow, minColumn, maxRow, maxColumn, bit_position, cellDepth, compression, actualWindow);
  }
  
  public byte[] getBitmapMaskSubset(
                                 int level, long minRow, long minColumn, 
                                 long maxRow, long maxColumn, int bit_position, 
                                 String cellDepth, String compression, long [] actualWindow)
  {
     // Adds the ULT offset as in getReprojectedRasterSubset; a missing coordinate counts as 0.
     long ULT_column = 0;
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1)!=null)
     {
       ULT_column = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
     }

     long ULT_row = 0;
     if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0)!=null)
     {
       ULT_row = (long)m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
     }    
    
     long startRow = minRow+ULT_row;
     long endRow = maxRow+ULT_row;
     long startColumn = minColumn+ULT_column;
     long endColumn = maxColumn+ULT_column; 

     InputStream is = null; 
     CallableStatement cstmt=null;
     Blob blob=null;
     Connection conn = m_georaster.getConnection();
     String schema = m_georaster.getSchemaName();
     String geoRasterTableName = m_georaster.getGeoRasterTable();
     String geoRasterColumnName = m_georaster.getGeoRasterColumn();
     NUMBER rasterID=m_georaster.getRasterID();
     String rasterDataTableName=m_georaster.getRasterDataTable();

     String options="compression="+compression+",cellDepth="+cellDepth;
     // quotes are stripped because the options are embedded in a SQL literal
     options=options.replaceAll("'","");
     String cellDepth1="'"+options+"'";
  
    // Unknown cellDepth values keep 1 bit per cell. A null cellDepth throws NullPointerException
    // here, before the try.
    int bitsPerCell = 1;
    if(cellDepth.equals("1BIT")) { bitsPerCell = 1; }
    else if(cellDepth.equals("2BIT")) { bitsPerCell = 2; }
    else if(cellDepth.equals("4BIT")) { bitsPerCell = 4; }
    else if(cellDepth.equals("8BIT_U")) { bitsPerCell = 8; }
    else if(cellDepth.equals("8BIT_S")) { bitsPerCell = 8; }
    else if(cellDepth.equals("16BIT_U")) { bitsPerCell = 16; }
    else if(cellDepth.equals("16BIT_S")) { bitsPerCell = 16; }
    else if(cellDepth.equals("32BIT_U")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_S")) { bitsPerCell = 32; }
    else if(cellDepth.equals("32BIT_REAL")) { bitsPerCell = 32; }
    else if(cellDepth.equals("64BIT_REAL")) { bitsPerCell = 64; }
    else if(cellDepth.equals("64BIT_COMPLEX")) { bitsPerCell = 64; }
    else if(cellDepth.equals("128BIT_COMPLEX")) { bitsPerCell = 128; }
  
    
    try {
      
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        // Here bit_position is written into the text. So bind 3 is the level, 4 the BLOB and 5-8
        // the window, one less than in getBitmapMaskSubsetBlobJS.
        cstmt = conn.prepareCall("declare\n"+
                  "  gr sdo_georaster;\n"+
                  "  lb blob;\n"+
                  "  oWin sdo_number_array;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a."+sqlName(geoRasterColumnName)+" into gr from "+
                  sqlName(schema)+"."+sqlName(geoRasterTableName)+" a "+
                  "where a."+sqlName(geoRasterColumnName)+".rasterid = ? and "+
                  "UPPER(a."+sqlName(geoRasterColumnName)+
                  ".rasterdatatable) = ?;\n"+
                  "sdo_geor.getBitmapMaskSubset(gr,"+ bit_position+", ?"+", sdo_number_array("+startRow+"," +
                  startColumn+","+
                  endRow+"," +
                  endColumn+"),"+
                  "lb,oWin,"+cellDepth1+");\n"+
                  "?:=lb;\n"+
                  "?:=oWin(1);\n"+
                  "?:=oWin(2);\n"+
                  "?:=oWin(3);\n"+
                  "?:=oWin(4);\n"+
                  "end;\n"
                  );
      }
      else
      {
        cstmt = conn.prepareCall("declare\n"+
                  "gr sdo_georaster;\n"+
                  "lb blob;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a."+sqlName(geoRasterColumnName)+" into gr from "+
                  sqlName(schema)+"."+sqlName(geoRasterTableName)+" a "+
                  "where a."+sqlName(geoRasterColumnName)+".rasterid = ? and "+
                  "UPPER(a."+sqlName(geoRasterColumnName)+".rasterdatatable) = ?;\n"+
                  "sdo_geor.getBitmapMaskSubset(gr,"+bit_position+", ?"+", sdo_number_array("+
                  startRow+","+startColumn+","+endRow+","+endColumn+"),"+"lb ,"+cellDepth1+");\n"+
                  "?:=lb;\n"+
                  "end;\n"
                  );
      }
      ((OracleCallableStatement)cstmt).setNUMBER(1,rasterID);
      cstmt.setString(2,rasterDataTableName.trim());
      cstmt.setInt(3,level);
      cstmt.registerOutParameter(4,java.sql.Types.BLOB);
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        cstmt.registerOutParameter(5,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(6,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(7,java.sql.Types.NUMERIC);
        cstmt.registerOutParameter(8,java.sql.Types.NUMERIC);
      }           
      cstmt.execute();
      
      blob = cstmt.getBlob(4);

      if(m_georaster.m_dbMajorVersion >= 11)
  	  {
        startRow=cstmt.getLong(5);
        startColumn=cstmt.getLong(6);
        endRow=cstmt.getLong(7);
        endColumn=cstmt.getLong(8);
  	  }
    
  	  if(m_georaster.m_dbMajorVersion >= 11 && actualWindow!=null && actualWindow.length>=4)
  	  {
  		  
        actualWindow[0]=startRow;
        actualWindow[1]=startColumn;
        actualWindow[2]=endRow;
        actualWindow[3]=endColumn;
  	  }
  	  else
  	  {
        // Same local estimate as in getRasterSubsetBlobJS. The clipped window is also what sizes
        // the buffer below.
        startRow -= ULT_row;
        endRow -= ULT_row;
        startColumn -= ULT_column;
        endColumn -= ULT_column;
        long dim_0 = 0;
        long dim_1 = 0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0)!=null)
        {
          dim_0 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1)!=null)
        {
          dim_1 = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }
        int factor = (int)Math.pow(2,level);
        if(startRow<0) startRow = 0;
        if(endRow>dim_0/factor-1) endRow = dim_0/factor-1;
        if(startColumn<0) startColumn = 0;
        if(endColumn>dim_1/factor-1) endColumn = dim_1/factor-1;
        if(actualWindow!=null && actualWindow.length>=4)
        {
          actualWindow[0]=startRow;
          actualWindow[1]=startColumn;
          actualWindow[2]=endRow;
          actualWindow[3]=endColumn;
        }
  	  }
       
      if(blob==null) return null;

      is=blob.getBinaryStream();

      // The buffer size comes from the final window with a single band: rows × columns ×
      // bitsPerCell bits, rounded up to whole bytes. Rows 0..9 and columns 0..15 at 1BIT give 160
      // bits, so (160+7)/8 = 20 bytes; a 3×3 window at 1BIT gives 9 bits, so 2 bytes. The int cast
      // assumes the size fits in an int.
      byte[] left = new byte[(int)(((endRow-startRow+1)*(endColumn-startColumn+1)*bitsPerCell+7)/8)];
      int chunk = CHUNKSIZE;
      int length = chunk;

      // The buffer is filled in CHUNKSIZE pieces, the last piece being the remainder: 5000 bytes
      // are read as 4096 then 904. When the size is an exact multiple of the chunk, the extra
      // iteration reads 0 bytes.
      for(int i=0; i<left.length/chunk+1; i++)
      {
        if(left.length<=chunk*(i+1))
          length = left.length-chunk*i;
        else
          length = chunk;
        
        int off = chunk*i, n;
        while(length>0 && (n=is.read(left, off, length))>0) { off+=n; length-=n; }
      }
      
      return left;
    } catch(Exception e){ 
         if(m_georaster.m_debug)e.printStackTrace();
         return null;
    } finally {
       
      try
      {
    	  is.close();
      } 
      catch(Exception ee)
      {
        if(m_georaster.m_debug)ee.printStackTrace();
      }
      try
      {
    	blob.free();
      }
      catch(Exception ee)
      {
        if(m_georaster.m_debug)ee.printStackTrace();
      }
      try{
         cstmt.close();
       }
       catch(Exception ee)
       {
    	   if(m_georaster.m_debug)ee.printStackTrace();
    	   return null;
      }
    }
    

  }

  /**
   * Drop all raster blocks 
   */
  public void dropAllRasterBlocks() throws Exception
  {
    // Deletes the blocks of this raster ID at every pyramid level; other rasters stored in the
    // same RDT keep theirs.
    String sql="delete from "+sqlName(m_georaster.getSchemaName())+"."+
               sqlName(m_georaster.getRasterDataTable())+" where rasterID=?";   
    PreparedStatement pstmt=m_georaster.getConnection().prepareStatement(sql);
    ((OraclePreparedStatement)pstmt).setNUMBER(1,m_georaster.getRasterID());
    pstmt.execute();
    pstmt.close();
  }
    

  /**
   * Initialize a raster block. This method also returns an LOB locator for the raster block.
   * @param level  the pyramid level in which the raster block resides
   * @param block  the raster block&apos;s band coordinate
   * @param blockRow  the raster block&apos;s row coordinate
   * @param blockColumn  the raster block&apos;s column coordinate
   * @param geometry extent geometry object of the raster block
   * @return an LOB locator to the new block
   * @throws Exception if error occurs
   */
  public BLOB initRasterBlock(int level, int block, int blockRow, int blockColumn, JGeometry geometry) throws Exception 
  {
    return (BLOB)initRasterBlockJS(level, block, blockRow, blockColumn, geometry);
  }

  public Blob initRasterBlockJS(int level, int block, int blockRow, int blockColumn, JGeometry geometry) throws Exception 
  {
    // Adds one block row with an empty BLOB and returns its SDO_RASTER, whose locator
    // storeRasterBlock or appendRasterBlock then write into. Binds 1-6 are raster ID, level, band
    // block, row block, column block and block MBR, followed by EMPTY_BLOB(). The insert has no
    // column list, so these are matched to the table's column order.
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(
        "begin\n"+
           "  insert into "+sqlName(m_georaster.getSchemaName())+"."+
                           Util.enquoteTableName(m_georaster.getConnection(),m_georaster.getRasterDataTable())+
                           " values (?,?,?,?,?,?, EMPTY_BLOB()) "+
        "   RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n"+
        "end;\n"
        );
    ((OracleCallableStatement)cstmt).setNUMBER(1,m_georaster.getRasterID());
    cstmt.setInt(2,level);
    cstmt.setInt(3,block);
    cstmt.setInt(4,blockRow);
    cstmt.setInt(5,blockColumn);
    cstmt.setObject(6,JGeometry.storeJS(geometry, m_georaster.getConnection()));
    cstmt.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_RASTER");
    cstmt.execute();
    // attribute 6 of SDO_RASTER is the raster block
    Blob blob = (Blob)JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)).getAttributes()[6];
    cstmt.close();
    return blob;
  }
  
  /**
   * Rewinds iis to its most recent mark (a no-op without one) and copies it into the BLOB from the
   * first byte, in CHUNKSIZE pieces, until a read returns 0 or -1. The stream is closed here, so
   * the caller must not use it afterwards.
   */
  public void storeRasterBlock(ImageInputStream iis, Blob blob) throws Exception 
  {
    int chunk = CHUNKSIZE;
    OutputStream os = blob.setBinaryStream(1);
    byte[] b=new byte[chunk];
    iis.reset();
    int length = iis.read(b, 0, chunk);

    while(length>0)
    {
      os.write(b, 0, length);
      length = iis.read(b, 0, chunk);
    }
    
    os.flush();
    os.close();
    iis.close();
  }
  
  /**
   * Store the raw raster data in a BLOB raster block
   * @param b Byte array of the raster data
   * @param blob BLOB locator of the raster block
   */
  public void storeRasterBlock(byte [] b, Blob blob) throws Exception 
  {
    int chunk = CHUNKSIZE;
    // JDBC BLOB positions start at 1, so writing starts at the first byte. 10000 bytes are written
    // as 4096, 4096 and 1808; an empty array writes nothing.
    OutputStream os = blob.setBinaryStream(1);

    for(int i=0; i<b.length; i+=chunk)
    {
      if(i+chunk>b.length)
        os.write(b,i,b.length-i);
      else
        os.write(b,i,chunk);
    }
    os.flush();
    os.close();
  }

  
  public void appendRasterBlock(byte [] b, Blob blob) throws Exception
  {
    int chunk = CHUNKSIZE;
    // Starting at length()+1 appends after the last byte: a 100-byte block receives the new data
    // from byte 101 on.
    OutputStream os = blob.setBinaryStream(blob.length()+1);
    for(int i=0; i<b.length; i+=chunk)
    {
      if(i+chunk>b.length)
        os.write(b,i,b.length-i);
      else
        os.write(b,i,chunk);
    }
    os.flush();
    os.close();

  }
      
  /**
   * Change cell-value of a pixel of a 2-Dimensional raster image and update the raster block.
   * @param row Cell-row coordinate of the pixel
   * @param column Cell-column coordinate of the pixel
   * @param bandnumber band selection passed to the database
   * @param newCellValue the new cell value
   * @param values null values
   */
  public void changeCellValue(long row, long column, String bandnumber, 
                               double newCellValue, double[] values) 
                                 throws Exception 
  {
    // A single cell is a window whose start and end are the same cell. The band string and the new
    // value are passed on unchanged.
    changeCellValue(row, column, row, column, bandnumber, newCellValue, values);
  }
  
  /**
   * Change cell-values of a rectangular area of a 2-Dimensional raster image and update the raster block.
   * @param row1 Start row coordinate of the pixel
   * @param column1 Start column coordinate of the pixel
   * @param row2 End row coordinate of the pixel
   * @param column2 End column coordinate of the pixel
   * @param bandNumbers band selection passed to the database
   * @param newCellValue the new cell value
   * @param values null values
   */
  public void changeCellValue(long row1, long column1, long row2, long column2, 
                               String bandNumbers, double newCellValue, 
                               double[] values) 
                               throws Exception 
  {
    // The window and the new value are written as literals, and only the band selection is bound.
    // A null or empty values omits the last argument; {0,255} appends
    // ",sdo_number_array(0.0,255.0)".
    String sdo_window = "sdo_number_array("+row1+","+column1+","+row2+","+column2+")";
    String options_array="";
    if(values!=null && values.length>0)
    {
      String VALUES = ",sdo_number_array(";
      for(int i=0; i<values.length; i++)
      {
        VALUES += (i>0?",":"")+values[i]; 
      }
      options_array=VALUES+")";
    }    
    // "for update" locks the GeoRaster row while its cells are changed.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr "+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+"  for update;\n"+
       "   sdo_geor.changeCellValue(gr,"+sdo_window+",?,"+
       newCellValue+options_array+
       ");\n"+
       "end;";
    PreparedStatement pstmt = m_georaster.getConnection().prepareStatement(script);
    pstmt.setString(1,bandNumbers);
    pstmt.execute();
    pstmt.close();
  }
  
  /**
   * Change cell-value of a pixel of a 2-Dimensional raster image and update the raster block.
   * @param pt JGeometry object which defines the cell-point
   * @param bandNumbers band selection passed to the database
   * @param newCellValue the new cell value
   * @param values null values
   */
  public void changeCellValue(JGeometry pt, 
                               String bandNumbers, double newCellValue, 
                               double[] values) 
                                 throws Exception 
  { 
    // Null or empty values omits the last argument, as in the window form.
    String options_array="";
    if(values!=null && values.length>0)
    {
      String VALUES = ",sdo_number_array(";
      for(int i=0; i<values.length; i++)
      {
        VALUES += (i>0?",":"")+values[i]; 
      }
      options_array=VALUES+")";
    }
    // Bind 1 is the point geometry and bind 2 the band selection; the row is locked for the
    // change.
    String script = 
       "declare\n"+
       "gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr "+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+"  for update;\n"+
       "  sdo_geor.changeCellValue(gr,?,?,"+
       newCellValue+options_array+
       ");\n"+
       "end;";
    
    PreparedStatement pstmt = m_georaster.getConnection().prepareStatement(script);
    pstmt.setObject(1,JGeometry.storeJS(pt, m_georaster.getConnection()));
    pstmt.setString(2,bandNumbers);
    pstmt.execute();
    pstmt.close();
  }
  
  /**
   * Get cell-value of a pixel of a 2-dimensional raster image 
   * @param pt JGeometry object which defines the cell-point
   * @param level level, the first level is 0
   * @param bandnumber band number
   * @return a double, but may be cast into a different type calling to Double.doubleToLongBits and etc.
   */
  public double getCellValue(JGeometry pt, int level, int bandnumber) throws Exception 
  { 
    // Bind 1 receives the value and bind 2 the point geometry; level and band number are literals.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       ";\n"+
       "   ?:=sdo_geor.getCellValue(gr,"+level+",?,"+
       bandnumber+
       ");\n"+
       "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
    cstmt.registerOutParameter(1,java.sql.Types.DOUBLE);
    cstmt.setObject(2,JGeometry.storeJS(pt, m_georaster.getConnection()));
    cstmt.execute();
    double cellValue = cstmt.getDouble(1);
    cstmt.close();
    return cellValue;
  }
  
  /**
   * Get cell-value of a pixel of a 2-dimensional raster image 
   * @param row first argument passed to sdo_geor.getCellValue
   * @param column second argument passed to sdo_geor.getCellValue
   * @param bandnumber third argument passed to sdo_geor.getCellValue
   * @param level fourth argument passed to sdo_geor.getCellValue
   * @return a double, but may be cast into a different type calling to Double.doubleToLongBits and etc.
   */
  public double getCellValue(int row, int column, int bandnumber, int level) throws Exception 
  { 
    // The only bind is the returned value; all coordinates are literals.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       " ;\n"+
       "   ?:=sdo_geor.getCellValue(gr,"+row+","+column+","+bandnumber+","+level+");\n"+
       "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
    cstmt.registerOutParameter(1,java.sql.Types.DOUBLE);
    cstmt.execute();
    double cellValue = cstmt.getDouble(1);
    cstmt.close();
    return cellValue;
  }
  
  /**
   * Get values of cell located by a JGeometry object from the specified band in the multi-band georaster
   * @param geometry The location of the cell
   * @param level The pyramid level
   * @param bandnumber The bands the cell values are read from
   * @throws Exception if the database version is not supported or an error occurs
   * @return BigDecimal Array
   */
  public BigDecimal[] getCellValues(JGeometry geometry, int level, String bandnumber) 
      throws Exception
  {
      if ((m_georaster.m_dbMajorVersion < 11) || 
            (m_georaster.m_dbMajorVersion == 11 && m_georaster.m_dbMinorVersion < 2))
        throw GeoRasterException.getVersionException(
          (m_georaster.m_dbMajorVersion+"."+m_georaster.m_dbMinorVersion));

      // Bind 1 receives an array of cell values, bind 2 the point geometry and bind 3 the band
      // selection.
      String script = 
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "begin\n"+
          "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
          "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
               sqlName(m_georaster.getGeoRasterTable())+" a "+ 
          "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
               "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
          "a."+sqlName(m_georaster.getGeoRasterColumn())+
          ".RASTERDATATABLE="+
          quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
          " ;\n"+
          "   ?:=sdo_geor.getCellValue(gr,"+level+",?,?);\n"+
          "end;";

      CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
      cstmt.registerOutParameter(1,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.setObject(2,JGeometry.storeJS(geometry, m_georaster.getConnection()));
      cstmt.setString(3,bandnumber);
      cstmt.execute();

      BigDecimal [] cellValues = (BigDecimal [])cstmt.getArray(1).getArray();
      cstmt.close();

      return cellValues;
  }

  /**
   * Get values of cell located by a pair of coordinate(row, column) of a multi-band georaster
   * @param row first argument passed to sdo_geor.getCellValue
   * @param column second argument passed to sdo_geor.getCellValue
   * @param level third argument passed to sdo_geor.getCellValue
   * @param bandnumber The bands the cell values are read from
   * @throws Exception if the database version is not supported or an error occurs
   * @return BigDecimal Array
   */
  public BigDecimal[] getCellValues(int row, int column, int level, String bandnumber)
      throws Exception
  {
      if ((m_georaster.m_dbMajorVersion < 11) ||
            (m_georaster.m_dbMajorVersion == 11 && m_georaster.m_dbMinorVersion < 2))
        throw GeoRasterException.getVersionException(
          (m_georaster.m_dbMajorVersion+"."+m_georaster.m_dbMinorVersion));

      // Bind 1 receives an SDO_NUMBER_ARRAY and bind 2 the band selection; row, column and level
      // are literals.
      String script = 
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "begin\n"+
          "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
          "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
               sqlName(m_georaster.getGeoRasterTable())+" a "+ 
          "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
               "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
          "a."+sqlName(m_georaster.getGeoRasterColumn())+
          ".RASTERDATATABLE="+
          quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
          ";\n"+
          "   ?:=sdo_geor.getCellValue(gr,"+row+","+column+","+level+",?);\n"+
          "end;";

      CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
      cstmt.registerOutParameter(1,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.setString(2,bandnumber);
      cstmt.execute();

      BigDecimal [] cellValues = (BigDecimal [])cstmt.getArray(1).getArray();
      cstmt.close();

      return cellValues;
  }

  /**
   * Generate block&apos;s MBR for a raster GeoRaster object.
   * The method is to be used for the GeoRaster object when a raster block is updated.
   */
  public void generateBlockMBR() throws Exception 
  {

    // sdo_geor.generateBlockMBR works on the PL/SQL copy in gr, so the UPDATE writes the object
    // back to its row; without it the change would stay in the variable.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       ";\n"+
       "   sdo_geor.generateBlockMBR(gr);\n"+
       "   UPDATE "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "SET a."+sqlName(m_georaster.getGeoRasterColumn())+"=gr "+
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
        "a."+sqlName(m_georaster.getGeoRasterColumn())+
        ".RASTERDATATABLE="+
        quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
        ";\n"+
        "end;";
    
    PreparedStatement pstmt = m_georaster.getConnection().prepareStatement(script);
    pstmt.execute();
    pstmt.close();
  }
  
  /**
   * Get mask value from a bit place of mask object in GeoReaster
   * @param row Cell-row coordinate of the pixel
   * @param column Cell-column coordinate of the pixel
   * @param bitposition mask bit position
   * @param level pyramid level
   */
  public byte getBitmapMaskValue(int row, int column, int bitposition, int level) throws Exception 
  { 

    // The GeoRaster row is selected for update; bind 1 receives the mask value.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       " for update;\n"+
       "   ?:=sdo_geor.getBitmapMaskValue(gr,"+row+","+column+","+bitposition+","+level+");\n"+
       "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
    cstmt.registerOutParameter(1,java.sql.Types.DOUBLE);
    cstmt.execute();
    byte bitValue = cstmt.getByte(1);
    cstmt.close();
    return bitValue;
  } 

  /**
   * Get mask value from a bit place of mask object in GeoReaster
   * @param row Cell-row coordinate of the pixel
   * @param column Cell-column coordinate of the pixel
   * @param geometry mask bit geometry
   */
  public byte getBitmapMaskValue(int row, int column, JGeometry geometry) throws Exception 
  { 

    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
       "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
       "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       " for update;\n"+
       "   ?:=sdo_geor.getBitmapMaskValue(gr,"+row+","+column+",?);\n"+
       "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
    cstmt.registerOutParameter(1,java.sql.Types.DOUBLE);
    cstmt.setObject(2,JGeometry.storeJS(geometry, m_georaster.getConnection()));
    cstmt.execute();
    byte bitValue = cstmt.getByte(1);
    cstmt.close();
    return bitValue;
  } 

  /**
   * Returns an LOB locator to the raster block specified by the parameters
   * @param level The pyramid level where the block is to be found, the first pyramid level is 0
   * @param block The band block number
   * @param blockRow The row block number
   * @param blockColumn The column block number
   * @param forUpdate Whether the block will be locked for update
   * @param createSpatialIndex whether a spatial index is requested
   * @return an LOB locator to the raster block
   * @throws Exception if error occurs
   */
  @Deprecated
  BLOB getRasterBlockLocator(int level, long block, long blockRow, long blockColumn, boolean forUpdate, boolean createSpatialIndex) 
  throws Exception 
  {
    return (BLOB)getRasterBlockLocatorJS(level, block, blockRow, blockColumn, forUpdate, createSpatialIndex);
  }

  public Blob getRasterBlockLocatorJS(int level, long block, long blockRow, long blockColumn, 
                                    boolean forUpdate, boolean createSpatialIndex) 
    throws Exception 
  { 

    // The block is looked up while the GeoRaster row is locked. The two flags are passed as the
    // strings 'TRUE' and 'FALSE', and the only bind is the returned locator.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
	   "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
	   "   FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+"   and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       " for update;\n"+

        "   sdo_geor.getRasterBlockLocator(gr,"+level+","+block+","+blockRow+","+blockColumn+","+
        "?,"+(forUpdate?"'TRUE'":"'FALSE'")+","+(createSpatialIndex?"'TRUE'":"'FALSE'")+
        ");\n"+

       "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
    cstmt.registerOutParameter(1,java.sql.Types.BLOB);
    cstmt.execute();
    Blob blob = cstmt.getBlob(1);
    cstmt.close();
    return blob;
  } 
  
  public byte [] getRasterBlock(int level, long block, long blockRow, long blockColumn, 
      boolean forUpdate, boolean createSpatialIndex) 
      throws Exception 
  { 
      String script = 
          "declare\n"+
          "  gr sdo_georaster;\n"+
          "begin\n"+
          "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
          "   FROM "+sqlName(m_georaster.getSchemaName())+"."+
          sqlName(m_georaster.getGeoRasterTable())+" a "+ 
          "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
          "rasterid="+m_georaster.getRasterID().doubleValue()+"   and "+ 
          "a."+sqlName(m_georaster.getGeoRasterColumn())+
          ".RASTERDATATABLE="+
          quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
          " for update;\n"+

          "   sdo_geor.getRasterBlockLocator(gr,"+level+","+block+","+blockRow+","+blockColumn+","+
          "?,"+(forUpdate?"'TRUE'":"'FALSE'")+","+(createSpatialIndex?"'TRUE'":"'FALSE'")+
          ");\n"+

          "end;";

      CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
      cstmt.registerOutParameter(1,java.sql.Types.BLOB);
      cstmt.execute();
      Blob blob = cstmt.getBlob(1);
      // The bytes are copied while the statement is still open. The int cast limits this to blocks
      // whose length fits in an int.
      byte[] bytes =  blob.getBytes(1, (int)blob.length());
      cstmt.close();
      return bytes;
  }
  
  /**
   * Gets a locator to a BLOB object that contains the raw raster data of the georaster object.
   * @param level the pyramid level where the data will be extracted, the first level is 0
   * @param storageParam storage parameters, bound after the BLOB in sdo_geor.getRasterData
   * @param values optional number array appended to the call
   * @return BLOB locator which contains the raster data
   */
  @Deprecated
  public BLOB getRasterData(int level,String storageParam, double [] values) 
                                  throws Exception 
  {
    return (BLOB)getRasterDataJS(level,storageParam, values);
  }
  public Blob getRasterDataJS(int level,String storageParam, double [] values) 
  throws Exception 
  {
    // values goes after the two binds with a leading comma; null or empty omits it.
    String options_array="";
    if(values!=null && values.length>0)
    {
      options_array = ",sdo_number_array("+values[0];
      for(int i=1; i<values.length; i++)
      {
        options_array += ","+values[i]; 
      }
      options_array += ")";
    }
    
    // Bind 1 receives the BLOB locator and bind 2 the storage parameters.
    String script = 
       "declare\n"+
       "  gr sdo_georaster;\n"+
       "begin\n"+
	   "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
	   "   FROM "+sqlName(m_georaster.getSchemaName())+"."+
            sqlName(m_georaster.getGeoRasterTable())+" a "+ 
       "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
            "rasterid="+m_georaster.getRasterID().doubleValue()+"   and "+ 
       "a."+sqlName(m_georaster.getGeoRasterColumn())+
       ".RASTERDATATABLE="+
       quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
       " for update;\n"+
        "   sdo_geor.getRasterData(gr,"+
        level+","+
        "?,"+
        "?"+options_array+");\n"+
        "end;";
    
    CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);

    cstmt.registerOutParameter(1,java.sql.Types.BLOB);
    cstmt.setString(2,storageParam);


    cstmt.execute();
    Blob blob = cstmt.getBlob(1);

    cstmt.close();
    return blob;
  } 
  
  

  
  /**
   * Set bit mask value to GeoRaster object
   * @param level the pyramid level where the mask object will be applied to, the first level is 0
   * @param raster - A GeoRaster object that contains mask data object
   * @param position value bound as the last argument of sdo_geor.setBitmapMask
   */
  public void setBitmapMask(int level, JGeoRaster raster, String position) throws Exception 
  { 
    // Only the target row is locked. gr1 is read without a lock and is not written. The changed gr
    // is written back with the UPDATE at the end, and position is the only bind.
    String script = 
           "declare\n"+
           "  gr sdo_georaster;\n"+
           "  gr1 sdo_georaster;\n"+
           "begin\n"+
           "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
           "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
           sqlName(m_georaster.getGeoRasterTable())+" a "+ 
           "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
           "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
           "a."+sqlName(m_georaster.getGeoRasterColumn())+
           ".RASTERDATATABLE="+
           quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
           " for update;\n"+
           "   SELECT a."+sqlName(raster.getGeoRasterColumn())+" into gr1"+
           "  FROM "+sqlName(raster.getSchemaName())+"."+
           sqlName(raster.getGeoRasterTable())+" a "+ 
           "WHERE a."+sqlName(raster.getGeoRasterColumn())+"."+
           "rasterid="+raster.getRasterID().doubleValue()+" and "+ 
           "a."+sqlName(raster.getGeoRasterColumn())+
           ".RASTERDATATABLE="+
           quoteLiteral(raster.getRasterDataTable().toUpperCase())+
           ";\n"+
           "   sdo_geor.setBitmapMask(gr,"+level+",gr1,?);\n"+
           "   UPDATE "+sqlName(m_georaster.getSchemaName())+"."+
           sqlName(m_georaster.getGeoRasterTable())+" a "+ 
           "SET a."+sqlName(m_georaster.getGeoRasterColumn())+"=gr "+
           "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
           "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+ 
           "a."+sqlName(m_georaster.getGeoRasterColumn())+
           ".RASTERDATATABLE="+
           quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
           ";\n"+
           "end;";

    PreparedStatement pstmt = m_georaster.getConnection().prepareStatement(script);
    pstmt.setString(1,position);
    pstmt.execute();
    pstmt.close();
  }
  
  
  /**
    validate the MBRs of all raster blocks
    @return if the MBRs are all valid
    */
   public boolean validateBlockMBR() throws Exception
   {
     String script =
        "declare\n"+
        "  gr sdo_georaster;\n"+
        "begin\n"+
                "   SELECT a."+sqlName(m_georaster.getGeoRasterColumn())+" into gr"+
                "  FROM "+sqlName(m_georaster.getSchemaName())+"."+
                         sqlName(m_georaster.getGeoRasterTable())+" a "+
                "WHERE a."+sqlName(m_georaster.getGeoRasterColumn())+"."+
                "rasterid="+m_georaster.getRasterID().doubleValue()+" and "+
                "a."+sqlName(m_georaster.getGeoRasterColumn())+
                ".RASTERDATATABLE="+
                quoteLiteral(m_georaster.getRasterDataTable().toUpperCase())+
                " ;\n"+
                "   ?:=sdo_geor.validateBlockMBR(gr);\n"+
                "end;";

     CallableStatement cstmt = m_georaster.getConnection().prepareCall(script);
     cstmt.registerOutParameter(1,java.sql.Types.VARCHAR);
     cstmt.execute();
     // True only when the function returns the text TRUE, in any case.
     boolean valid = cstmt.getString(1).toUpperCase().equals("TRUE");
     cstmt.close();       
     return valid;
   }
    
  /**
   * Creates rows in raster data table for all possible blocks in pyramid layers
   * @exception Exception exception when initializing RDT 
   */
  public void initRDT() throws Exception
  {
    // Recreates the block rows of this raster in a single anonymous block. It first deletes all
    // rows of the raster ID, then inserts an empty block for every band block, row block and
    // column block of each level. Running it twice therefore leaves one set of rows.
    long blockWidth = 0;
    long blockHeight = 0;
    long blockNumber = 0;
      
    long originalWidth=0;
    long originalHeight=0;
    long originalBands=0;
    boolean hasImageBlock;
    long numberLevels;
      
    try
    {
      originalWidth  = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
      originalHeight = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
      originalBands  = (long)m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2);
      hasImageBlock  = !m_georaster.getMetadataObject().getRasterInfo().getBlockingType().equalsIgnoreCase("NONE");
      numberLevels   = (long)m_georaster.getMetadataObject().getRasterInfo().getPyramidMaxLevel();
      if(hasImageBlock)
      {
        blockWidth = (long)m_georaster.getMetadataObject().getRasterInfo().getBlockSize(1);
        blockHeight = (long)m_georaster.getMetadataObject().getRasterInfo().getBlockSize(0);
        // Without a band block size, all bands share one block, so only one band block number is
        // used.
        if(m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2)==null)
          blockNumber = originalBands;
        else
          blockNumber = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2);
      }
    }
    catch(Exception e) {
      // Any failure reading the metadata, such as a missing dimension or block size, becomes a
      // GeoRasterException.
      throw new GeoRasterException("");
    }
    NUMBER rasterID=m_georaster.getRasterID();
    // Both names pass sqlName first, so an invalid schema or RDT name throws before any SQL is
    // built.
    String table=sqlName(m_georaster.getSchemaName())+"."+sqlName(m_georaster.getRasterDataTable());
    String stmt="begin\ndelete from "+table+" where rasterID="+
      rasterID.doubleValue()+";\n";
      
    // Every insert is appended as separate text, so the statement grows with the total block count
    // across all levels.
    for(int level=0; level<=numberLevels; level++)
    {
      // Unblocked rasters get one row per level, with band, row and column block numbers all 0.
      if(!hasImageBlock)
        stmt+="insert into "+table+" values("+
              rasterID.doubleValue()+","+level+
              ",0"+",0,0,null, EMPTY_BLOB()); \n";
      else
      {
        // Level size is the original size divided by 2^level and rounded up; the block count is
        // that divided by the block size and rounded up. With 1000×600 cells, 3 bands and
        // 256×256×1 blocks, level 1 is 500×300 cells: 2 column blocks × 2 row blocks × 3 band
        // blocks = 12 rows. An odd size rounds up, so 1001 columns at level 1 give 501.
        long scale = 1;
        for(int i=0; i<level; i++) scale*=2;
          
        long width = (long)Math.ceil(originalWidth/(double)scale);
        long height = (long)Math.ceil(originalHeight/(double)scale);
  
        long widthNumber = (long)Math.ceil((double)width/blockWidth);
        long heightNumber = (long)Math.ceil((double)height/blockHeight);
        long numberNumber = (long)Math.ceil((double)originalBands/(double)blockNumber);
        for(int i=0; i<heightNumber; i++)
        {
          for(int j=0; j<widthNumber; j++)
          {
            for(int k=0; k<numberNumber; k++)
              stmt+="insert into "+table+" values("+
                    rasterID.doubleValue()+","+level+
                    ","+k+
                    ","+i+","+j+
                    ",null, EMPTY_BLOB()); \n";
          }
        }
      }
    }
    stmt+="end;\n";
    CallableStatement cstmt =
      m_georaster.getConnection().prepareCall(stmt);
    cstmt.execute();
    cstmt.close();
  }
}

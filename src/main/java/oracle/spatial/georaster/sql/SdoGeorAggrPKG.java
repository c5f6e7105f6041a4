/*
 * Wraps the database's sdo_geor_aggr mosaic and append routines in Java methods. Each method
 * builds one anonymous PL/SQL block, binds its question-mark placeholders by position on a
 * CallableStatement from the held connection, runs it and reads back any out values. Blocks that
 * touch a stored raster declare a local validate function (getValidateProcStr) and call it through
 * text from getValidateStmtStr, which finds the raster by data table and raster id and leaves its
 * owner, table and column in three block variables. getUpdateStmtStr writes a changed raster back
 * using those variables, so it must come after the destination's validate call.
 * getExceptionStmtStr closes such blocks by passing any error text out through the last
 * placeholder, which the Java side raises as an Exception.
 */
package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Instances hold nothing but a connection; every method rebuilds its SQL text and prepares a new
 * statement on each call, so one instance can serve many operations in sequence on the same
 * session.
 */
public class SdoGeorAggrPKG
{
  /**
   * Connection each method prepares its statement on and passes to every ARRAY, STRUCT and
   * descriptor it builds, so the bound objects belong to the same session that runs the block.
   */
  private java.sql.Connection   m_connection;
  /**
   * Counts catalog rows in all_sdo_geor_sysdata for a raster id bound first and a raster data
   * table name bound second.
   */
  private static final String   QUERY1 =
    "select count(*) from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
  /**
   * Same filter and bind order as QUERY1, but returns the owner, table and column that hold the
   * matching raster object.
   */
  private static final String   QUERY2 =
    "select owner,table_name, column_name from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
  /**
   * Thrown by getValidateStmtStr when a raster that the operation requires is passed as null.
   */
  private static final String   ERROR1 = "RDT/RID is invalid.";
  private static final String   ERROR2 =
    "Can not find a GeoRaster object with specified rdt and rid.";
  private static final String   ERROR3 =
    "Multiple GeoRaster objects associated with specified rdt and rid.";

  private String                m_schemaName;
  private String                m_tableName;
  private String                m_columnName;

  /**
   * Returns declarations to paste into a block's declare section. validate strips double quotes
   * from rdt, reads owner, table and column for that rdt and rid from all_sdo_geor_sysdata, then
   * selects the raster column from that table, quoting each name with DBMS_ASSERT.ENQUOTE_NAME.
   * forUpdate is appended as raw text, so passing ' for update' locks the selected row. Any error,
   * including no matching row or several rows, makes validate return null instead of raising. The
   * three SdoGeorAggrPKG_out_ variables live at block level and are overwritten by every validate
   * call, so they always describe the raster looked up most recently.
   */
  static String getValidateProcStr()
  {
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
   * Emits the statements that fill targetVar. For a null raster it throws ERROR1 when allowNull is
   * false, or else assigns NULL without calling validate, which leaves the out variables
   * untouched. Otherwise it calls validate and, on a null result, stores an 'Invalid RDT:RID==>'
   * message and raises storage_error, so the handler from getExceptionStmtStr keeps that message.
   * Example: targetVar gr, raster id 7, forUpdate true yields gr:=validate('<rdt text>',7.0,...,'
   * for update'), because the id is written in Double's string form.
   */
  static String getValidateStmtStr(Connection conn,
                                  SdoGeoRaster raster,
                                  String targetVar,
                                  boolean allowNull,
                                  boolean forUpdate) throws Exception
  {
    String s;
    if (raster == null)
    {
      if (!allowNull)
        throw new GeoRasterException(ERROR1);
      s="  "+targetVar+":=null;\n";
    }
    else
    {
      // This text is passed verbatim as validate's last argument and appended to its SELECT; the
      // empty default leaves the row unlocked.
      String sForUpdate="";
      if (forUpdate)
        sForUpdate=" for update";
      // Double quotes are removed from the data table name before Util.enquoteTableName, and the
      // same text is repeated in the error message, so a failure names the exact pair that was
      // looked up.
      s="  "+targetVar+":=validate('"+Util.enquoteTableName(conn, raster.getRasterDataTable().replaceAll("\"", ""))+"',"+raster.getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'"+sForUpdate+"');\n"+
        "  if("+targetVar+" is null)\n"+
        "  then\n"+
        "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn, raster.getRasterDataTable().replaceAll("\"", ""))+":"+raster.getRasterID().doubleValue()+"';\n"+
        "    raise storage_error;\n"+
        "  end if;\n";
    }
    return s;
  }

  /**
   * Array form: for each raster it repeats the single-raster check with no row lock. It then
   * appends the validated object to the PL/SQL collection collVar using extend and an assignment
   * to its last slot, so the collection keeps the order of the Java array. The calling block must
   * initialize collVar before this text runs, because extend needs an initialized collection. An
   * empty array yields an empty string, a null array throws, and a null element throws
   * NullPointerException when its data table is read.
   */
  static String getValidateStmtStr(Connection conn,
                                  SdoGeoRaster[] rasters,
                                  String collVar,
                                  String targetVar) throws Exception
  {
    String s="";
    if (rasters == null)
      throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");

    for(int i=0; i<rasters.length; i++)
    {
      // targetVar is reused as a scratch variable for every element; only the collection keeps
      // each validated raster.
      s += "  "+targetVar+":=validate('"+Util.enquoteTableName(conn, rasters[i].getRasterDataTable().replaceAll("\"", ""))+"',"+rasters[i].getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'');\n"+
        "  if("+targetVar+" is null)\n"+
        "  then\n"+
        "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn, rasters[i].getRasterDataTable().replaceAll("\"", ""))+":"+rasters[i].getRasterID().doubleValue()+"';\n"+
        "    raise storage_error;\n"+
        "  end if;\n"+
        "  "+collVar+".extend;\n"+
        "  "+collVar+"("+collVar+".last):="+targetVar+";\n";
    }
    return s;
  }

  /**
   * Emits a dynamic UPDATE that writes targetVar back into the row found by the latest validate
   * call, since owner, table and column come from the SdoGeorAggrPKG_out_ variables and not from
   * raster. The WHERE clause matches rasterid and RASTERDATATABLE inside the object column. The
   * rdt bound as :3 is enquoteTableName's output with spaces, single quotes and double quotes
   * removed, and the rid is Double text such as 7.0. Callers place this after all validate calls,
   * with the destination validated last.
   */
  static String getUpdateStmtStr(Connection conn,
                                SdoGeoRaster raster,
                                String targetVar) throws Exception
  {
    String s="  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid=:2 and a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using "+
      targetVar+","+
      raster.getRasterID().doubleValue()+",'"+
      Util.enquoteTableName(conn, raster.getRasterDataTable()).replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "")+"';\n";
    return s;
  }

  /**
   * Returns the start of an exception section without the closing end;. sqlcode -6500 is
   * STORAGE_ERROR, which the validate checks raise on purpose, so their message survives; any
   * other error replaces it with sqlerrm. Because the handler catches everything, execute does not
   * throw for database errors in these blocks. The final ?:= is the highest-numbered placeholder
   * in every block that uses it, and it is assigned only when an error occurs, so on success Java
   * reads null.
   */
  static String getExceptionStmtStr()
  {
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
   * Stores the connection without checking it; a null connection makes later calls fail by the
   * time they prepare a statement.
   */
  public SdoGeorAggrPKG(java.sql.Connection conn)
  {
    m_connection=conn;
  }

  /**
   * Affects only later calls; a statement already prepared keeps the connection it was created on.
   */
  public void setConnection(java.sql.Connection conn)
  {
    m_connection=conn;
  }

  public java.sql.Connection getConnection()
  {
    return m_connection;
  }

  /**
   * Validates the source into gr1 without a lock and the destination into gr with FOR UPDATE, in
   * that order, so the out variables name the destination when the UPDATE runs.
   * sdo_geor_aggr.append changes gr inside the block and the UPDATE stores it. The block issues no
   * commit, so the change and the row lock stay in the caller's transaction. Placeholders: 1
   * nStartBand, 2 strOptions, 3 coordinates, 4 error text out. Both rasters must be non-null, or
   * getValidateStmtStr throws before any statement is prepared.
   */
  public void append(SdoGeoRaster  destRaster,
                    SdoGeoRaster   srcRaster,
                    Integer        nStartBand,
                    String         strOptions,
                    double[]       coordinates) throws Exception
  {
    String sql = "declare\n"+
"  gr sdo_georaster;\n"+
"  gr1 sdo_georaster;\n"+
getValidateProcStr()+
"begin\n"+
       getValidateStmtStr(m_connection, srcRaster, "gr1", false, false)+
       getValidateStmtStr(m_connection, destRaster, "gr", false, true)+
"   sdo_geor_aggr.append(gr,gr1,?,?,?);\n"+
       getUpdateStmtStr(m_connection, destRaster, "gr")+
       getExceptionStmtStr()+
"end;";
    // The SQL is fully built before prepareCall, so errors from the helpers are thrown while there
    // is still no statement to close.
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      // A null Integer is bound as a DECIMAL-typed NULL, so the PL/SQL number argument receives
      // NULL.
      if (nStartBand!=null)
        st.setInt(1, nStartBand);
      else
        st.setNull(1, java.sql.Types.DECIMAL);

      if (strOptions!=null)
        st.setString(2, strOptions);
      else
        st.setNull(2, java.sql.Types.VARCHAR);

      if (coordinates!=null)
      {
        // coordinates travel as an MDSYS.SDO_NUMBER_ARRAY built on the same connection; a null
        // array is bound as a typed NULL of that SQL type.
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, coordinates);
        st.setArray(3, arr);
      }
      else
        st.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // Placeholder 4 exists only in the exception section, so it stays null unless the block
      // caught an error.
      st.registerOutParameter(4, java.sql.Types.VARCHAR);
      st.execute();
      String s=st.getString(4);
      // Null and the literal text "null" both mean success; any other text is the block's error
      // message and is raised here as a plain Exception.
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      st.close();
    }
    finally
    {
      // The statement is closed again on every exit path; JDBC defines close on an already closed
      // statement as having no effect, so the earlier explicit closes do no harm.
      if (st!=null)
        st.close();
    }
  }

  /**
   * Calls sdo_geor_aggr.getMosaicExtent with the table owner and name (placeholders 1 and 2) and
   * an optional band count (3), then reads the SDO_GEOMETRY from out placeholder 4. The block has
   * no exception section, so database errors reach the caller as SQLException from execute.
   */
  public JGeometry getMosaicExtent(String  owner,
                                  String  table,
                                  Integer nbands) throws Exception
  {
    String sql = "declare\n"+
"  extent sdo_geometry;\n"+
"begin\n"+
"   extent:=sdo_geor_aggr.getMosaicExtent(?,?,?);\n"+
"   ?:=extent;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, owner);
      st.setString(2, table);
      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      st.registerOutParameter(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.execute();
      // The driver's object is passed through JGeoRaster.getOracleSTRUCT and then decoded by
      // JGeometry.load into the returned geometry.
      Object o=st.getObject(4);
      JGeometry jg=JGeometry.load(JGeoRaster.getOracleSTRUCT(o));
      st.close();
      return jg;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * The query text bound at placeholder 1 is opened as a SYS_REFCURSOR with OPEN ... FOR, so it
   * runs as dynamic SQL inside the block exactly as given. The cursor is handed to
   * getMosaicExtent; placeholder 2 is the band count and 3 the returned geometry.
   */
  public JGeometry getMosaicExtent(String  query,
                                  Integer nbands) throws Exception
  {
    String sql = "declare\n"+
"  extent sdo_geometry;\n"+
"  mycursor   sys_refcursor;\n"+
"begin\n"+
"   OPEN mycursor FOR ?;\n"+
"   extent:=sdo_geor_aggr.getMosaicExtent(mycursor,?);\n"+
"   ?:=extent;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.DECIMAL);

      st.registerOutParameter(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.execute();
      Object o=st.getObject(3);
      JGeometry jg=JGeometry.load(JGeoRaster.getOracleSTRUCT(o));
      st.close();
      return jg;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * The package returns an sdo_range_array, and the block copies lb and ub of its first two
   * elements into DOUBLE out placeholders 3 to 6. The result keeps that order: [0] first lb, [1]
   * first ub, [2] second lb, [3] second ub. A collection with fewer than two elements makes the
   * indexing raise inside the block, which reaches Java as SQLException. A NULL bound value is
   * read back by getDouble as 0.
   */
  public double[] getMosaicResolutions(String query,
                                      String srid) throws Exception
  {
    double[] resArray=new double[4];
    String sql = "declare\n"+
"  resolutions sdo_range_array;\n"+
"  mycursor   sys_refcursor;\n"+
"begin\n"+
"   OPEN mycursor FOR ?;\n"+
"   resolutions:=sdo_geor_aggr.getMosaicResolutions(mycursor,?);\n"+
"   ?:=resolutions(1).lb;\n"+
"   ?:=resolutions(1).ub;\n"+
"   ?:=resolutions(2).lb;\n"+
"   ?:=resolutions(2).ub;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      // srid is sent as text; a null value binds a VARCHAR NULL.
      if (srid!=null)
      st.setString(2, srid);
      else
        st.setNull(2, java.sql.Types.VARCHAR);

      st.registerOutParameter(3, java.sql.Types.DOUBLE);
      st.registerOutParameter(4, java.sql.Types.DOUBLE);
      st.registerOutParameter(5, java.sql.Types.DOUBLE);
      st.registerOutParameter(6, java.sql.Types.DOUBLE);

      st.execute();
      resArray[0]=st.getDouble(3);
      resArray[1]=st.getDouble(4);
      resArray[2]=st.getDouble(5);
      resArray[3]=st.getDouble(6);
      st.close();
      return resArray;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Same as the query form, but the mosaic is named by owner and table (placeholders 1 and 2) with
   * srid at 3, which moves the four outs to placeholders 4 to 7.
   */
  public double[] getMosaicResolutions(String owner,
                                      String table,
                                      String srid) throws Exception
  {
    double[] resArray=new double[4];
    String sql = "declare\n"+
"  resolutions sdo_range_array;\n"+
"begin\n"+
"   resolutions:=sdo_geor_aggr.getMosaicResolutions(?,?,?);\n"+
"   ?:=resolutions(1).lb;\n"+
"   ?:=resolutions(1).ub;\n"+
"   ?:=resolutions(2).lb;\n"+
"   ?:=resolutions(2).ub;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, owner);
      st.setString(2, table);

      if (srid!=null)
        st.setString(3, srid);
      else
        st.setNull(3, java.sql.Types.VARCHAR);

      st.registerOutParameter(4, java.sql.Types.DOUBLE);
      st.registerOutParameter(5, java.sql.Types.DOUBLE);
      st.registerOutParameter(6, java.sql.Types.DOUBLE);
      st.registerOutParameter(7, java.sql.Types.DOUBLE);

      st.execute();
      resArray[0]=st.getDouble(4);
      resArray[1]=st.getDouble(5);
      resArray[2]=st.getDouble(6);
      resArray[3]=st.getDouble(7);
      st.close();
      return resArray;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Placeholders: 1 query, 2 to 12 the inputs in parameter order from nbands to blockDimension, 13
   * extent geometry out, 14 resolutions out, 15 format, 16 ullr, 17 the BLOB. The subset is
   * written into lb, a temporary LOB the block creates first and passes directly between
   * placeholders 12 and 13, and it comes back through 17. jgExtent needs at least one slot,
   * resArray four, and the returned resolution array four numbers, or an
   * ArrayIndexOutOfBoundsException follows.
   */
  public Blob getMosaicSubset(String query,
                             Integer nbands,
                             Integer nrows,
                             Integer ncolumns,
                             JGeometry jgToleranceWin,
                             JGeometry jgAnyinteract,
                             boolean inputDefaultBandRows,
                             boolean outputDefaultBandRows,
                             String  xCoefficients,
                             double[] extent,
                             String  sRID,
                             String  blockDimension,
                             JGeometry[] jgExtent,
                             java.math.BigDecimal[] resArray,
                             String  format,
                             double[] ullr) throws Exception
  {
    // Without an exception section, any error from the package surfaces as SQLException from
    // execute, and the temporary LOB is then never returned.
    String sql = "declare\n"+
"  mycursor   sys_refcursor;\n"+
"  lb blob;\n"+
"begin\n"+
"   dbms_lob.createtemporary(lb,true);\n"+
"   OPEN mycursor FOR ?;\n"+
"   sdo_geor_aggr.getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?);\n"+
"   ?:=lb;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.DECIMAL);

      if (nrows!=null)
        st.setInt(3, nrows);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (ncolumns!=null)
        st.setInt(4, ncolumns);
      else
        st.setNull(4, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(5, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(5, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(6, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // The two booleans go over as the strings "True" and "False", not as SQL boolean values.
      if (inputDefaultBandRows)
        st.setString(7,"True");
      else
        st.setString(7,"False");

      if (outputDefaultBandRows)
        st.setString(8,"True");
      else
        st.setString(8,"False");

      if (xCoefficients!=null)
        st.setString(9, xCoefficients);
      else
        st.setNull(9, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(10, arr);
      }
      else
        st.setNull(10, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(11, sRID);
      else
        st.setNull(11, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(12, blockDimension);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      // The outs sit between the inputs in the order the call text lists them, so every index must
      // stay aligned with its question mark in the call string.
      st.registerOutParameter(13, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.registerOutParameter(14, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(15, format);
      else
        st.setNull(15, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(16, arr);
      }
      else
        st.setNull(16, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      st.registerOutParameter(17, java.sql.Types.BLOB);

      st.execute();
      Object o=st.getObject(13);
      // jgExtent[0] is written before the resolutions are copied, so a failure in the copy leaves
      // the extent already set.
      jgExtent[0]=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(o));
      java.sql.Array arrRes=st.getArray(14);
      // The code casts the driver's array to BigDecimal[]; only the first four numbers are copied
      // into the caller's resArray.
      java.math.BigDecimal[] res=(java.math.BigDecimal[])arrRes.getArray();
      resArray[0]=res[0];
      resArray[1]=res[1];
      resArray[2]=res[2];
      resArray[3]=res[3];
      Blob blob=st.getBlob(17);
      st.close();
      return blob;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Adds an optional output raster, target resolutions, null values and histograms to the query
   * form, and wraps the block with the validate and exception helpers. A null outRaster makes gr
   * NULL; otherwise gr is fetched without a lock, and a missing raster ends the block with the
   * 'Invalid RDT:RID' message. The block emits no UPDATE for gr. Placeholders: 1 query, 2 nbands,
   * 3 zsrc, 4 width, 5 height, 6 to 13 tolerance window through blockDimension, 14 and 15 outs, 16
   * format, 17 ullr, 18 resolutions, 19 nullvalue, 20 histograms, 21 BLOB, 22 error text.
   */
  public Blob getMosaicSubset(String       query,
                             Integer       nbands,
                             String        zsrc,
                             Integer       width,
                             Integer       height,
                             JGeometry     jgToleranceWin,
                             JGeometry     jgAnyinteract,
                             boolean       inputDefaultBandRows,
                             boolean       outputDefaultBandRows,
                             String        xCoefficients,
                             double[]      extent,
                             String        sRID,
                             String        blockDimension,
                             JGeometry[]   jgExtent,
                             java.math.BigDecimal[] resArray,
                             String        format,
                             double[]      ullr,
                             SdoGeoRaster  outRaster,
                             double[] resolutions,
                             double[] nullvalue,
                             GeorHistogram[] histograms) throws Exception
  {
    String existing="";
    Blob blob=null;

    // The outRaster check runs before the cursor is opened, so an invalid outRaster ends the block
    // before the query executes.
    String sql = "declare\n"+
"  mycursor   sys_refcursor;\n"+
"  lb blob;\n"+
"  gr sdo_georaster;\n"+
getValidateProcStr()+
"begin\n"+
"   dbms_lob.createtemporary(lb,true);\n"+
       getValidateStmtStr(m_connection, outRaster, "gr", true, false)+
"   OPEN mycursor FOR ?;\n"+
"   sdo_geor_aggr.getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?,gr,?,?,?);\n"+
"   ?:=lb;\n"+
       getExceptionStmtStr()+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.DECIMAL);

      if (zsrc!=null)
        st.setString(3,zsrc);
      else
        st.setNull(3, java.sql.Types.VARCHAR);

      if (width!=null)
        st.setInt(4, width);
      else
        st.setNull(4, java.sql.Types.DECIMAL);

      if (height!=null)
        st.setInt(5, height);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(6, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(7, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(8,"True");
      else
        st.setString(8,"False");

      if (outputDefaultBandRows)
        st.setString(9,"True");
      else
        st.setString(9,"False");

      if (xCoefficients!=null)
        st.setString(10, xCoefficients);
      else
        st.setNull(10, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(11, arr);
      }
      else
        st.setNull(11, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(12, sRID);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(13, blockDimension);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      st.registerOutParameter(14, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.registerOutParameter(15, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(16, format);
      else
        st.setNull(16, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(17, arr);
      }
      else
        st.setNull(17, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // Registration order does not matter to JDBC, only the index, so these outs can be
      // registered before the remaining inputs are bound.
      st.registerOutParameter(21, java.sql.Types.BLOB);
      st.registerOutParameter(22, java.sql.Types.VARCHAR);

      if (resolutions!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, resolutions);
        st.setArray(18, arr);
      }
      else
        st.setNull(18, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (nullvalue!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, nullvalue);
        st.setArray(19, arr);
      }
      else
        st.setNull(19, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // Histograms become an MDSYS.SDO_GEOR_HISTOGRAM_ARRAY through getHistoArray; a null Java
      // array binds a typed NULL of that SQL type.
      if (histograms!=null)
      {
        st.setArray(20, getHistoArray(histograms));
      }
      else
        st.setNull(20, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      st.execute();
      String s=st.getString(22);
      // The error text is checked before the other out values are read. If the database reported
      // an error, the extent and resolutions are never copied into the caller's arrays.
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      // Every out value is read and converted before the caller's jgExtent and resArray are
      // touched, so a failure while reading leaves both arrays unchanged.
      Object o=st.getObject(14);
      Struct struct=JGeoRaster.getOracleSTRUCTJS(o);
      java.sql.Array arrRes=st.getArray(15);
      java.math.BigDecimal[] res=(java.math.BigDecimal[])arrRes.getArray();
      blob=st.getBlob(21);
      jgExtent[0]=JGeometry.loadJS(struct);
      resArray[0]=res[0];
      resArray[1]=res[1];
      resArray[2]=res[2];
      resArray[3]=res[3];
      st.close();
      return blob;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Same as the first query form, except the mosaic is given by schema and table (placeholders 1
   * and 2) with no cursor, which shifts every later placeholder up by one: 3 nbands through 13
   * blockDimension, 14 and 15 outs, 16 format, 17 ullr, 18 BLOB. The declared resolutions variable
   * is not bound. Errors still come back as SQLException.
   */
  public Blob getMosaicSubset(String       schema,
                             String       table,
                             Integer       nbands,
                             Integer       nrows,
                             Integer       ncolumns,
                             JGeometry     jgToleranceWin,
                             JGeometry     jgAnyinteract,
                             boolean       inputDefaultBandRows,
                             boolean       outputDefaultBandRows,
                             String        xCoefficients,
                             double[]      extent,
                             String        sRID,
                             String        blockDimension,
                             JGeometry[]   jgExtent,
                             java.math.BigDecimal[] resArray,
                             String        format,
                             double[]      ullr) throws Exception
  {
    String sql = "declare\n"+
"  resolutions sdo_range_array;\n"+
"  lb blob;\n"+
"begin\n"+
"   dbms_lob.createtemporary(lb,true);\n"+
"   sdo_geor_aggr.getMosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?);\n"+
"   ?:=lb;\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1,schema);
      st.setString(2, table);
      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (nrows!=null)
        st.setInt(4, nrows);
      else
        st.setNull(4, java.sql.Types.DECIMAL);

      if (ncolumns!=null)
        st.setInt(5, ncolumns);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(6, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(7, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(8,"True");
      else
        st.setString(8,"False");

      if (outputDefaultBandRows)
        st.setString(9,"True");
      else
        st.setString(9,"False");

      if (xCoefficients!=null)
        st.setString(10, xCoefficients);
      else
        st.setNull(10, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(11, arr);
      }
      else
        st.setNull(11, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(12, sRID);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(13, blockDimension);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      st.registerOutParameter(14, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.registerOutParameter(15, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(16, format);
      else
        st.setNull(16, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(17, arr);
      }
      else
        st.setNull(17, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      st.registerOutParameter(18, java.sql.Types.BLOB);

      st.execute();
      Object o=st.getObject(14);
      jgExtent[0]=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(o));
      java.sql.Array arrRes=st.getArray(15);
      java.math.BigDecimal[] res=(java.math.BigDecimal[])arrRes.getArray();
      resArray[0]=res[0];
      resArray[1]=res[1];
      resArray[2]=res[2];
      resArray[3]=res[3];
      Blob blob=st.getBlob(18);
      st.close();
      return blob;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Table form with an output raster. Placeholders: 1 schema, 2 table, 3 nbands, 4 zsrc, 5 width,
   * 6 height, 7 to 14 tolerance window through blockDimension, 15 and 16 outs, 17 format, 18 ullr,
   * 19 resolutions, 20 nullvalue, 21 histograms, 22 BLOB, 23 error text. As in the query form, a
   * null outRaster is passed as NULL, errors return through 23 instead of as SQLException, and all
   * outs are read before the caller's arrays are filled.
   */
  public Blob getMosaicSubset(String schema,
                             String table,
                             Integer nbands,
                             String  zsrc,
                             Integer width,
                             Integer height,
                             JGeometry jgToleranceWin,
                             JGeometry jgAnyinteract,
                             boolean inputDefaultBandRows,
                             boolean outputDefaultBandRows,
                             String  xCoefficients,
                             double[] extent,
                             String  sRID,
                             String  blockDimension,
                             JGeometry[] jgExtent,
                             java.math.BigDecimal[] resArray,
                             String  format,
                             double[] ullr,
                             SdoGeoRaster outRaster,
                             double[] resolutions,
                             double[] nullvalue,
                             GeorHistogram[] histograms) throws Exception
  {
    String sql = "declare\n"+
"  mycursor   sys_refcursor;\n"+
"  lb blob;\n"+
"  gr sdo_georaster;\n"+
getValidateProcStr()+
"begin\n"+
"   dbms_lob.createtemporary(lb,true);\n"+
       getValidateStmtStr(m_connection, outRaster, "gr", true, false)+
"   sdo_geor_aggr.getMosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?,gr,?,?,?);\n"+
"   ?:=lb;\n"+
       getExceptionStmtStr()+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1,schema);
      st.setString(2,table);

      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (zsrc!=null)
        st.setString(4,zsrc);
      else
        st.setNull(4,java.sql.Types.VARCHAR);

      if (width!=null)
        st.setInt(5, width);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (height!=null)
        st.setInt(6, height);
      else
        st.setNull(6, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(7, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(8, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(8, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(9, "True");
      else
        st.setString(9, "False");

      if (outputDefaultBandRows)
        st.setString(10, "True");
      else
        st.setString(10, "False");

      if (xCoefficients!=null)
        st.setString(11, xCoefficients);
      else
        st.setNull(11, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(12, arr);
      }
      else
        st.setNull(12, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(13, sRID);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(14, blockDimension);
      else
        st.setNull(14, java.sql.Types.VARCHAR);

      st.registerOutParameter(15, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      st.registerOutParameter(16, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(17, format);
      else
        st.setNull(17, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(18, arr);
      }
      else
        st.setNull(18, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (resolutions!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, resolutions);
        st.setArray(19, arr);
      }
      else
        st.setNull(19, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (nullvalue!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, nullvalue);
        st.setArray(20, arr);
      }
      else
        st.setNull(20, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (histograms!=null)
      {
        st.setArray(21, getHistoArray(histograms));
      }
      else
        st.setNull(21, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      st.registerOutParameter(22, java.sql.Types.BLOB);
      st.registerOutParameter(23, java.sql.Types.VARCHAR);

      st.execute();
      // Placeholder 23 is set only by the exception section, so a null value here means the block
      // finished its main body.
      String s=st.getString(23);
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }

      Object o=st.getObject(15);
      Struct struct=JGeoRaster.getOracleSTRUCTJS(o);
      java.sql.Array arrRes=st.getArray(16);
      java.math.BigDecimal[] res=(java.math.BigDecimal[])arrRes.getArray();
      Blob blob=st.getBlob(22);
      jgExtent[0]=JGeometry.loadJS(struct);
      resArray[0]=res[0];
      resArray[1]=res[1];
      resArray[2]=res[2];
      resArray[3]=res[3];
      st.close();
      return blob;
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Mosaics the rasters selected by query into destRaster and stores the result. The block opens
   * the query cursor, validates destRaster into gr1 with FOR UPDATE, calls
   * sdo_geor_aggr.mosaicSubset on gr1 and writes gr1 back through getUpdateStmtStr. Errors return
   * through placeholder 16. Placeholders: 1 query, 2 nbands, 3 nrows, 4 ncolumns, 5 to 12
   * tolerance window through blockDimension, 13 format, 14 ullr, 15 parallel. destRaster must not
   * be null.
   */
  public void mosaicSubset(String       query,
                          Integer       nbands,
                          Integer       nrows,
                          Integer       ncolumns,
                          JGeometry     jgToleranceWin,
                          JGeometry     jgAnyinteract,
                          boolean       inputDefaultBandRows,
                          boolean       outputDefaultBandRows,
                          String        xCoefficients,
                          double[]      extent,
                          String        sRID,
                          String        blockDimension,
                          String        format,
                          SdoGeoRaster destRaster,
                          double[]      ullr,
                          int           parallel) throws Exception
  {
    // Values above 1 become the option text "parallel=N", so 4 gives "parallel=4"; 1, 0 or a
    // negative value bind NULL instead.
    String sParallel=null;
    if(parallel>1)
      sParallel="parallel="+parallel;

    // The query cursor is opened before destRaster is checked, so the query runs even when
    // validation then ends the block.
    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
"  mycursor   sys_refcursor;\n"+
getValidateProcStr()+
"begin\n"+
"   OPEN mycursor FOR ?;\n"+
       getValidateStmtStr(m_connection, destRaster, "gr1", false, true)+
"   sdo_geor_aggr.mosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n"+
       getUpdateStmtStr(m_connection, destRaster, "gr1")+
       getExceptionStmtStr()+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.INTEGER);

      if (nrows!=null)
        st.setInt(3, nrows);
      else
        st.setNull(3, java.sql.Types.INTEGER);

      if (ncolumns!=null)
        st.setInt(4, ncolumns);
      else
        st.setNull(4, java.sql.Types.INTEGER);

      if (jgToleranceWin!=null)
        st.setObject(5, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(5, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(6, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(7,"True");
      else
        st.setString(7,"False");

      if (outputDefaultBandRows)
        st.setString(8,"True");
      else
        st.setString(8,"False");

      if (xCoefficients!=null)
        st.setString(9, xCoefficients);
      else
        st.setNull(9, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(10, arr);
      }
      else
        st.setNull(10, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(11, sRID);
      else
        st.setNull(11, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(12, blockDimension);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      if (format!=null)
        st.setString(13, format);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(14, arr);
      }
      else
        st.setNull(14, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sParallel!=null)
        st.setString(15, sParallel);
      else
        st.setNull(15, java.sql.Types.VARCHAR);

      // This index exists only in the exception section; it stays null after a successful run,
      // including the UPDATE.
      st.registerOutParameter(16, java.sql.Types.VARCHAR);
      st.execute();
      String s=st.getString(16);
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Replaces row and column counts with zsrc, width and height, and adds an optional second raster
   * gr plus resolutions, null values and histograms. outRaster is validated before destRaster, so
   * the out variables name the destination when gr1 is written back; swapping the two calls would
   * aim the UPDATE at outRaster's table and column. Placeholders: 1 query, 2 nbands, 3 zsrc, 4
   * width, 5 height, 6 to 13 tolerance window through blockDimension, 14 format, 15 ullr, 16
   * parallel, 17 resolutions, 18 nullvalue, 19 histograms, 20 error text.
   */
  public void mosaicSubset(String       query,
                          Integer       nbands,
                          String        zsrc,
                          Integer       width,
                          Integer       height,
                          JGeometry     jgToleranceWin,
                          JGeometry     jgAnyinteract,
                          boolean       inputDefaultBandRows,
                          boolean       outputDefaultBandRows,
                          String        xCoefficients,
                          double[]      extent,
                          String        sRID,
                          String        blockDimension,
                          String        format,
                          SdoGeoRaster destRaster,
                          double[]      ullr,
                          int           parallel,
                          SdoGeoRaster outRaster,
                          double[] resolutions,
                          double[] nullvalue,
                          GeorHistogram[] histograms) throws Exception
  {
    String sParallel=null;
    if(parallel>1)
      sParallel="parallel="+parallel;
    String existing="";

    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
"  gr  sdo_georaster;\n"+
"  mycursor   sys_refcursor;\n"+
      getValidateProcStr()+
"begin\n"+
"   OPEN mycursor FOR ?;\n"+
       getValidateStmtStr(m_connection, outRaster, "gr", true, false)+
       getValidateStmtStr(m_connection, destRaster, "gr1", false, true)+
"   sdo_geor_aggr.mosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?,gr,?,?,?);\n"+
       getUpdateStmtStr(m_connection, destRaster,"gr1")+
       getExceptionStmtStr()+
"end;";

    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.DECIMAL);

      if (zsrc!=null)
        st.setString(3,zsrc);
      else
        st.setNull(3,java.sql.Types.VARCHAR);

      if (width!=null)
        st.setInt(4, width);
      else
        st.setNull(4, java.sql.Types.DECIMAL);

      if (height!=null)
        st.setInt(5, height);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(6, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(7, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(8,"True");
      else
        st.setString(8,"False");

      if (outputDefaultBandRows)
        st.setString(9,"True");
      else
        st.setString(9,"False");

      if (xCoefficients!=null)
        st.setString(10, xCoefficients);
      else
        st.setNull(10, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(11, arr);
      }
      else
        st.setNull(11, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(12, sRID);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(13, blockDimension);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      if (format!=null)
        st.setString(14, format);
      else
        st.setNull(14, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(15, arr);
      }
      else
        st.setNull(15, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sParallel!=null)
        st.setString(16, sParallel);
      else
        st.setNull(16, java.sql.Types.VARCHAR);
      if (resolutions!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, resolutions);
        st.setArray(17, arr);
      }
      else
        st.setNull(17, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (nullvalue!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, nullvalue);
        st.setArray(18, arr);
      }
      else
        st.setNull(18, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (histograms!=null)
      {
        st.setArray(19, getHistoArray(histograms));
      }
      else
        st.setNull(19, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");
      st.registerOutParameter(20, java.sql.Types.VARCHAR);
      st.execute();
      String s=st.getString(20);
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Table form of the basic mosaicSubset, with no cursor, so the locked destRaster lookup is the
   * block's first step. Placeholders: 1 schema, 2 table, 3 nbands, 4 nrows, 5 ncolumns, 6 to 13
   * tolerance window through blockDimension, 14 format, 15 ullr, 16 parallel, 17 error text. The
   * result is written back by the same UPDATE text as the query form.
   */
  public void mosaicSubset(String       schema,
                          String       table,
                          Integer       nbands,
                          Integer       nrows,
                          Integer       ncolumns,
                          JGeometry     jgToleranceWin,
                          JGeometry     jgAnyinteract,
                          boolean       inputDefaultBandRows,
                          boolean       outputDefaultBandRows,
                          String        xCoefficients,
                          double[]      extent,
                          String        sRID,
                          String        blockDimension,
                          String        format,
                          SdoGeoRaster destRaster,
                          double[]      ullr,
                          int           parallel) throws Exception
  {
    String sParallel=null;
    if(parallel>1)
      sParallel="parallel="+parallel;

    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
getValidateProcStr()+
"begin\n"+
       getValidateStmtStr(m_connection, destRaster, "gr1", false, true)+
"   sdo_geor_aggr.mosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n"+
       getUpdateStmtStr(m_connection, destRaster, "gr1")+
       getExceptionStmtStr()+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, schema);
      st.setString(2, table);
      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (nrows!=null)
        st.setInt(4, nrows);
      else
        st.setNull(4, java.sql.Types.DECIMAL);

      if (ncolumns!=null)
        st.setInt(5, ncolumns);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(6, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(7, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");


      if (inputDefaultBandRows)
        st.setString(8, "True");
      else
        st.setString(8, "False");

      if (outputDefaultBandRows)
        st.setString(9, "True");
      else
        st.setString(9, "False");

      if (xCoefficients!=null)
        st.setString(10, xCoefficients);
      else
        st.setNull(10, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(11, arr);
      }
      else
        st.setNull(11, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(12, sRID);
      else
        st.setNull(12, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(13, blockDimension);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      if (format!=null)
        st.setString(14, format);
      else
        st.setNull(14, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(15, arr);
      }
      else
        st.setNull(15, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sParallel!=null)
        st.setString(16, sParallel);
      else
        st.setNull(16, java.sql.Types.VARCHAR);

      st.registerOutParameter(17, java.sql.Types.VARCHAR);
      st.execute();
      String s=st.getString(17);
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Table form with an output raster. The same validate order as the query form keeps the out
   * variables on destRaster for the UPDATE. Placeholders: 1 schema, 2 table, 3 nbands, 4 zsrc, 5
   * width, 6 height, 7 to 14 tolerance window through blockDimension, 15 format, 16 ullr, 17
   * parallel, 18 resolutions, 19 nullvalue, 20 histograms, 21 error text.
   */
  public void mosaicSubset(String       schema,
                          String       table,
                          Integer       nbands,
                          String        zsrc,
                          Integer       width,
                          Integer       height,
                          JGeometry     jgToleranceWin,
                          JGeometry     jgAnyinteract,
                          boolean       inputDefaultBandRows,
                          boolean       outputDefaultBandRows,
                          String        xCoefficients,
                          double[]      extent,
                          String        sRID,
                          String        blockDimension,
                          String        format,
                          SdoGeoRaster destRaster,
                          double[]      ullr,
                          int           parallel,
                          SdoGeoRaster outRaster,
                          double[] resolutions,
                          double[] nullvalue,
                          GeorHistogram[] histograms) throws Exception
  {
    String sParallel=null;
    if(parallel>1)
      sParallel="parallel="+parallel;

    String existing="";

    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
"  gr  sdo_georaster;\n"+
"  mycursor   sys_refcursor;\n"+
      getValidateProcStr()+
"begin\n"+
       getValidateStmtStr(m_connection, outRaster, "gr", true, false)+
       getValidateStmtStr(m_connection, destRaster, "gr1", false, true)+
"   sdo_geor_aggr.mosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?,gr,?,?,?);\n"+
       getUpdateStmtStr(m_connection, destRaster,"gr1")+
       getExceptionStmtStr()+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, schema);
      st.setString(2, table);
      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (zsrc!=null)
        st.setString(4,zsrc);
      else
        st.setNull(4,java.sql.Types.VARCHAR);

      if (width!=null)
        st.setInt(5, width);
      else
        st.setNull(5, java.sql.Types.DECIMAL);

      if (height!=null)
        st.setInt(6, height);
      else
        st.setNull(6, java.sql.Types.DECIMAL);

      if (jgToleranceWin!=null)
        st.setObject(7, JGeometry.storeJS(jgToleranceWin,m_connection));
      else
        st.setNull(7, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (jgAnyinteract!=null)
        st.setObject(8, JGeometry.storeJS(jgAnyinteract,m_connection));
      else
        st.setNull(8, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (inputDefaultBandRows)
        st.setString(9,"True");
      else
        st.setString(9,"False");

      if (outputDefaultBandRows)
        st.setString(10,"True");
      else
        st.setString(10,"False");

      if (xCoefficients!=null)
        st.setString(11, xCoefficients);
      else
        st.setNull(11, java.sql.Types.VARCHAR);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(12, arr);
      }
      else
        st.setNull(12, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sRID!=null)
        st.setString(13, sRID);
      else
        st.setNull(13, java.sql.Types.VARCHAR);

      if (blockDimension!=null)
        st.setString(14, blockDimension);
      else
        st.setNull(14, java.sql.Types.VARCHAR);

      if (format!=null)
        st.setString(15, format);
      else
        st.setNull(15, java.sql.Types.VARCHAR);

      if (ullr!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, ullr);
        st.setArray(16, arr);
      }
      else
        st.setNull(16, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (sParallel!=null)
        st.setString(17, sParallel);
      else
        st.setNull(17, java.sql.Types.VARCHAR);
      if (resolutions!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, resolutions);
        st.setArray(18, arr);
      }
      else
        st.setNull(18, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (nullvalue!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, nullvalue);
        st.setArray(19, arr);
      }
      else
        st.setNull(19, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (histograms!=null)
      {
        st.setArray(20, getHistoArray(histograms));
      }
      else
        st.setNull(20, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      st.registerOutParameter(21, java.sql.Types.VARCHAR);
      st.execute();
      String s=st.getString(21);
      if (s!=null&&!s.equals("null"))
      {
        st.close();
        throw new Exception(s);
      }
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Runs the package's check for a mosaic of the queried rasters with band count, extent, format
   * and parallel text. Here parallel is bound as given, not built from a number as in
   * mosaicSubset. The block has no exception section and no outs, so any problem the check raises
   * comes back as SQLException from execute, and a normal return means the block completed.
   */
  public void validateForMosaicSubset(String query,
                                      Integer nbands,
                                      double[] extent,
                                      String format,
                                      String parallel) throws Exception
  {
    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
"  mycursor   sys_refcursor;\n"+
"begin\n"+
"   OPEN mycursor FOR ?;\n"+
"   sdo_geor_aggr.validateForMosaicSubset(mycursor,?,?,?,?);\n"+
"end;";
    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, query);
      if (nbands!=null)
        st.setInt(2, nbands);
      else
        st.setNull(2, java.sql.Types.DECIMAL);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(3, arr);
      }
      else
        st.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(4, format);
      else
        st.setNull(4, java.sql.Types.VARCHAR);

      if (parallel!=null)
        st.setString(5, parallel);
      else
        st.setNull(5, java.sql.Types.VARCHAR);

      st.execute();
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Owner and table form of the check. Placeholders: 1 owner, 2 table, 3 nbands, 4 extent, 5
   * format, 6 parallel. Errors come back as SQLException.
   */
  public void validateForMosaicSubset(String       owner,
                                      String       table,
                                      Integer       nbands,
                                      double[]      extent,
                                      String        format,
                                      String        parallel) throws Exception
  {
    String sql = "declare\n"+
"  gr1 sdo_georaster;\n"+
"begin\n"+
"   sdo_geor_aggr.validateForMosaicSubset(?,?,?,?,?,?);\n"+
"end;";

    java.sql.CallableStatement st = m_connection.prepareCall(sql);

    try
    {
      st.setString(1, owner);
      st.setString(2, table);
      if (nbands!=null)
        st.setInt(3, nbands);
      else
        st.setNull(3, java.sql.Types.DECIMAL);

      if (extent!=null)
      {
        oracle.sql.ARRAY arr=new oracle.sql.ARRAY(oracle.sql.ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, extent);
        st.setArray(4, arr);
      }
      else
        st.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (format!=null)
        st.setString(5, format);
      else
        st.setNull(5, java.sql.Types.VARCHAR);

      if (parallel!=null)
        st.setString(6, parallel);
      else
        st.setNull(6, java.sql.Types.VARCHAR);

      st.execute();
      st.close();
    }
    finally
    {
      if (st!=null)
        st.close();
    }
  }

  /**
   * Builds one MDSYS.SDO_GEOR_HISTOGRAM per element, with a values SDO_NUMBER_ARRAY as its first
   * attribute and a counts SDO_NUMBER_ARRAY as its second, and wraps them in an
   * MDSYS.SDO_GEOR_HISTOGRAM_ARRAY in the same order, so two histograms give two structs. It
   * returns null for a null or empty input, a null element, or an element whose getValueAndCount
   * array is empty, dropping any structs already built.
   */
  ARRAY getHistoArray(final GeorHistogram[] histArray) throws Exception
  {
    if(histArray==null)
      return null;
    int numband=histArray.length;
    if(numband<1)
      return null;
    STRUCT[] stArr=new STRUCT[numband];
    // attrs is refilled with the current element's two arrays right before each STRUCT is created
    // from it.
    Object[] attrs= new Object[2];
    for(int i=0; i<numband; i++)
    {
      if(histArray[i]==null)
        return null;
      // Emptiness is judged by getValueAndCount's length, while the struct attributes come from
      // getValues and getCounts.
      int nvalues=histArray[i].getValueAndCount().length;
      if(nvalues<1)
        return null;
      ARRAY valueArray =new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, histArray[i].getValues());
      ARRAY countArray =new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, histArray[i].getCounts());
      attrs[0]=valueArray;
      attrs[1]=countArray;
      STRUCT histStruct=new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOR_HISTOGRAM", m_connection), m_connection, attrs);
      stArr[i]=histStruct;
    }
    // The array descriptor is looked up on the same connection used for the element structs, so
    // the collection and its elements belong to one session.
    ARRAY result = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_GEOR_HISTOGRAM_ARRAY", m_connection), m_connection, stArr);
    return result;
  }

}

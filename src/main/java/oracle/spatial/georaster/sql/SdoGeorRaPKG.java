/*
 * Wraps the database package sdo_geor_ra for raster analysis: each public method builds an
 * anonymous PL/SQL block, prepares it on the shared connection, binds its arguments to the ?
 * markers in the order they appear, executes it, and turns any error text read back from an out
 * marker into an Exception. Declarations, validation statements, the write-back of an output
 * raster and the exception section all come from static string helpers of SdoGeorAggrPKG, which
 * receive the connection and the raster objects. Java nulls are bound as typed SQL NULLs, booleans
 * as the strings "True" or "False", and a parallel degree above 1 as a "parallel=N" option. Every
 * method closes its statement on both the success and the failure path.
 */
package oracle.spatial.georaster.sql;

import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * The only state that calls share is m_connection. The methods are independent of one another and
 * can be called in any order on one instance, each building and closing its own statement.
 */
public class SdoGeorRaPKG
{
  /**
   * Read on every call, both to prepare the block and to create the ARRAY descriptors and geometry
   * structs. Replacing it with setConnection changes where all later calls run.
   */
  private Connection m_connection;

  /**
   * Its two markers take a raster id and then an RDT table name, and it returns how many sysdata
   * rows match that pair.
   */
  private final String QUERY1 =
    "select count(*) from all_sdo_geor_sysdata where raster_id=? and " +
    "rdt_table_name=?";

  /**
   * Takes the same two markers as QUERY1 in the same order, but returns the owner, table and
   * column name of each matching row.
   */
  private final String QUERY2 =
    "select owner,table_name, column_name from all_sdo_geor_sysdata where "+
    "raster_id=? and rdt_table_name=?";

  /**
   * Fixed message texts for three cases: an invalid RDT, no matching GeoRaster, and more than one
   * match.
   */
  private final String ERROR1 = "RDT is invalid.";
  private final String ERROR2 =
    "Can not find a GeoRaster object with specified rdt and rid.";
  private final String ERROR3 =
    "Multiple GeoRaster objects associated with specified rdt and rid.";

  private String m_schemaName;
  private String m_tableName;
  private String m_columnName;

  /**
   * Public operator codes, numbered consecutively from 0 to 11 in alphabetical order of name.
   */
  public static final int OPERATOR_ABSOLUTE = 0;
  public static final int OPERATOR_ADD = 1;
  public static final int OPERATOR_ADDCONST = 2;
  public static final int OPERATOR_DIVIDE = 3;
  public static final int OPERATOR_DIVIDECONST = 4;
  public static final int OPERATOR_EXP = 5;
  public static final int OPERATOR_INVERT = 6;
  public static final int OPERATOR_LOG = 7;
  public static final int OPERATOR_MULTIPLY = 8;
  public static final int OPERATOR_MULTIPLYCONST = 9;
  public static final int OPERATOR_SUBTRACT = 10;
  public static final int OPERATOR_SUBTRACTCONST = 11;


  /**
   * Keeps the connection exactly as given. Nothing is checked here, so a closed or null connection
   * only shows up on the first call that builds a block.
   */
  public SdoGeorRaPKG(Connection connection)
  {
    m_connection  = connection;
  }

  /**
   * Set connection.
   */
  public void setConnection(Connection conn)
  {
    // A call already in progress keeps the statement it prepared on the old connection. Only calls
    // made after this use conn.
    this.m_connection = conn;
  }

  public Connection getConnection()
  {
    return this.m_connection;
  }

    /**
   * Reclassifies the cell values of the input image to new values,
   * based on the input classification schemes.
   *
   * @param GR_IN   A Georaster object required.
   * @param bandNo  The band number.
   * @param originalValues values of input image. It's SDO_NUMBER_ARRAY
   * @param mappedValues values of output image. It's SDO_NUMBER_ARRAY
   * @param REG_WINDOW      Set of pixel values "minCol,minRow,maxCol,maxRow".
   * @param GR_OUT          Output Georaster object
   * @param addcolmap       TRUE/FALSE.
   * @param UFACTOR         Numeric factor passed to sdo_geor_ra.classify.
   * @param parallelDegree  Degree of parallelism; values greater than 1
   *                        run in parallel.
   */
  public void classify(SdoGeoRaster GR_IN, String bandNo, double[] originalValues,
    double[] mappedValues, String REG_WINDOW, SdoGeoRaster GR_OUT,
    boolean addcolmap, double UFACTOR, int parallelDegree) throws Exception
  {
    // PROC is spliced between the local variable declarations and begin, so whatever it declares
    // is visible to every statement in the block.
    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // errorToken starts as a non-null placeholder. It is overwritten from the out marker before it
    // is ever tested.
    String parallelParam = null, errorToken="error";
    // Example: parallelDegree 4 gives "parallel=4". A degree of 1, 0 or any negative value leaves
    // parallelParam null, and it is later bound as a SQL NULL VARCHAR.
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    // The literal text holds seven markers: range values 1, mapped values 2, band 3, window 4,
    // addcolmap 5, UFACTOR 6, parallel option 7. Marker 8, registered as the out error text, is
    // not in these lines, so it must come from the spliced helper text.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      "  rangeArray SDO_NUMBER_ARRAY;\n"+
      "  valueArray SDO_NUMBER_ARRAY;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   rangeArray:=?;\n"+
      "   valueArray:=?;\n"+
      "   sdo_geor_ra.classify(gr,?,rangeArray,valueArray,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    // The helper strings are all built before prepareCall runs. If a helper throws, no statement
    // exists yet and nothing needs closing.
    CallableStatement cstmt = m_connection.prepareCall(CmdString);

    try {

    try {
      // A null Java array becomes a typed NULL. setNull with OracleTypes.ARRAY needs the SQL type
      // name, here MDSYS.SDO_NUMBER_ARRAY.
      if (originalValues != null) {
        // A fresh descriptor is created on the current connection on each call. The doubles are
        // sent in their Java array order.
        cstmt.setArray(1, new ARRAY(
          ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
            m_connection, originalValues));
      } else {
        cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mappedValues != null) {
         cstmt.setArray(2, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
             m_connection, mappedValues));
      } else {
         cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
       }

      if (bandNo != null) {
         cstmt.setString(3, bandNo);
      } else {
         cstmt.setNull(3, java.sql.Types.VARCHAR);
      }
      if (REG_WINDOW != null) {
         cstmt.setString(4, REG_WINDOW);
      } else {
         cstmt.setNull(4, java.sql.Types.VARCHAR);
      }
      // The flag is sent as the text "True" or "False", not as a SQL boolean.
      if (addcolmap)
         cstmt.setString(5, "True");
      else
         cstmt.setString(5, "False");

      cstmt.setDouble(6, UFACTOR);
      if (parallelParam != null)
        cstmt.setString(7, parallelParam);
      else
         cstmt.setNull(7, java.sql.Types.VARCHAR);

      // This out marker carries the error text that the spliced exception section writes. It must
      // be registered before execute.
      cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);

      cstmt.execute();
      // This line is reached only if execute returned normally. A SQLException from the block
      // skips this check and leaves through the catch below.
      errorToken = cstmt.getString(8);

      // Both a real NULL and the literal four-letter string "null" mean success. Any other text
      // becomes the message of a plain Exception.
      if ( errorToken != null && ! errorToken.equals("null"))
      {
        // The statement is closed before the throw, but cstmt keeps its reference, so the finally
        // block calls close again. JDBC defines a second close as having no effect.
        cstmt.close();
        throw new Exception(errorToken);
      }
      cstmt.close();
      // Setting cstmt to null after a normal close tells the finally block there is nothing left
      // to release.
      cstmt = null;
    }
    catch(java.sql.SQLException e1)
    {
      // SQLExceptions pass through unchanged. The outer finally still closes the statement.
      throw e1;
      
    }
    }
    finally{
      // This covers the paths that skip the normal close: a SQLException, or a runtime failure
      // while creating an ARRAY.
      if (cstmt != null) {
        cstmt.close();
    	}	  
    }
  }

  /**
   * Reclassifies the cell values of the input raster to new values,
   * based on the input classification schemes.
   *
   * @param georArray  A SdoGeoRaster object array required
   * @param bandNo  The band number.
   * @param originalValues values of input raster. It's SDO_NUMBER_ARRAY
   * @param mappedValues values of output raster. It's SDO_NUMBER_ARRAY
   * @param REG_WINDOW      Set of pixel values "minCol,minRow,maxCol,maxRow".
   * @param GR_OUT          Output Georaster object
   * @param addcolmap       TRUE/FALSE.
   * @param UFACTOR         Numeric factor passed to sdo_geor_ra.classify.
   * @param parallelDegree  Degree of parallelism; values greater than 1
   *                        run in parallel.
   */
  public void classify(SdoGeoRaster[] georArray, String bandNo, double[] originalValues,
    double[] mappedValues, String REG_WINDOW, SdoGeoRaster GR_OUT,
    boolean addcolmap, double UFACTOR, int parallelDegree) throws Exception
  {
    // Same flow as the single-raster form. The only difference is that the inputs come from a
    // georaster array instead of one raster.
    String parallelParam=null, errorToken="error";;
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // In PL/SQL a declared nested table is atomically null until it is constructed, so georArray
    // is built empty before the array helper runs. That helper receives the collection name
    // georArray and the scratch variable gr. The marker numbering matches the single-raster form:
    // arrays 1 and 2, band 3, window 4, addcolmap 5, UFACTOR 6, parallel 7, error text 8.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      "  rangeArray SDO_NUMBER_ARRAY;\n"+
      "  valueArray SDO_NUMBER_ARRAY;\n"+
      "  georArray sdo_georaster_array;\n"+
      PROC+
      "begin\n"+
      "   georArray:=sdo_georaster_array();\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georArray, "georArray", "gr")+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   rangeArray:=?;\n"+
      "   valueArray:=?;\n"+
      "   sdo_geor_ra.classify(georArray,?,rangeArray,valueArray,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    // The helper text for every element of georArray is already built into CmdString at this
    // point, so a large array gives a correspondingly long block.
    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {
      // Null handling is the same as in the single-raster form: a null array is sent as a typed
      // NULL of MDSYS.SDO_NUMBER_ARRAY, not an empty collection.
      if (originalValues != null) {
           cstmt.setArray(1, new ARRAY(
              ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
                m_connection, originalValues));
         } else {
           cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }

         if (mappedValues != null) {
            cstmt.setArray(2, new ARRAY(
              ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
                m_connection, mappedValues));
         } else {
            cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          }

         if (bandNo != null) {
            cstmt.setString(3, bandNo);
         } else {
            cstmt.setNull(3, java.sql.Types.VARCHAR);
         }
         if (REG_WINDOW != null) {
            cstmt.setString(4, REG_WINDOW);
         } else {
            cstmt.setNull(4, java.sql.Types.VARCHAR);
         }
         // "True" or "False" go to marker 5, the fifth ? in the classify call text.
         if (addcolmap)
            cstmt.setString(5, "True");
         else
            cstmt.setString(5, "False");

         cstmt.setDouble(6, UFACTOR);
         if (parallelParam != null)
           cstmt.setString(7, parallelParam);
         else
            cstmt.setNull(7, java.sql.Types.VARCHAR);

         // Index 8 has to stay in step with the number of ? markers. Adding a marker before it
         // would move the error text to a different index.
         cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);

         cstmt.execute();
         errorToken = cstmt.getString(8);
         // The same success rule applies here: null or the text "null" means no error.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
           // This close is followed by a second one in finally, which has no effect.
           cstmt.close();
           throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt = null;
      }
      catch(java.sql.SQLException e1)
      {
      	throw e1;
      }
    }
    finally{
      // This releases the statement when execute or a bind failed before the normal close.
      if (cstmt != null) {
        cstmt.close();
      }	
    }

  }


  /**
 * @param REF_CUR   A cursor (query string) of georaster objects required.
 * @param bandNo  The band number.
 * @param originalValues values of input raster. It's SDO_NUMBER_ARRAY
 * @param mappedValues values of output raster. It's SDO_NUMBER_ARRAY
 * @param REG_WINDOW      Set of pixel values "minCol,minRow,maxCol,maxRow".
 * @param GR_OUT          Output Georaster object
 * @param addcolmap       TRUE/FALSE.
 * @param UFACTOR         Numeric factor passed to sdo_geor_ra.classify.
 * @param parallelDegree  Degree of parallelism; values greater than 1
 *                        run in parallel.
 */
public void classify(String REF_CUR, String bandNo, double[] originalValues,
  double[] mappedValues, String REG_WINDOW, SdoGeoRaster GR_OUT,
  boolean addcolmap, double UFACTOR, int parallelDegree) throws Exception
  {
    // This form sends the rasters as the text of a query, which the block opens as a cursor,
    // instead of sending raster objects.
    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    // OPEN mycursor FOR ? comes after the two array assignments, so the query text is marker 3,
    // not marker 1. That makes band 4, window 5, addcolmap 6, UFACTOR 7, parallel 8 and error text
    // 9. Only the output raster goes through a validation helper.
    String CmdString =
      "declare\n"+
      "  gr1 sdo_georaster;\n"+
      "  rangeArray SDO_NUMBER_ARRAY;\n"+
      "  valueArray SDO_NUMBER_ARRAY;\n"+
      "  mycursor   sys_refcursor;\n"+
      PROC+
      "begin\n"+
      "   rangeArray:=?;\n"+
      "   valueArray:=?;\n"+
      "   OPEN mycursor FOR ?;\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.classify(mycursor,?,rangeArray,valueArray,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

      // Only GR_OUT contributes helper-built validation and update text here. The input rasters
      // reach the database solely through the query string.
      CallableStatement cstmt = m_connection.prepareCall(CmdString);
      try {
      try {
        // Arrays still take markers 1 and 2 because their assignments come first in the block
        // text.
        if (originalValues != null) {
            cstmt.setArray(1, new ARRAY(
              ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
              m_connection, originalValues));
        } else {
            cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
  
        if (mappedValues != null) {
           cstmt.setArray(2, new ARRAY(
             ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
               m_connection, mappedValues));
        } else {
           cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // The query is sent as plain text and opened dynamically by the block. A null is passed on
        // as a SQL NULL VARCHAR instead of being rejected in Java.
        if (REF_CUR != null) {
           cstmt.setString(3, REF_CUR);
        } else {
           cstmt.setNull(3, java.sql.Types.VARCHAR);
        }
        if (bandNo != null) {
           cstmt.setString(4, bandNo);
        } else {
           cstmt.setNull(4, java.sql.Types.VARCHAR);
        }
        if (REG_WINDOW != null) {
           cstmt.setString(5, REG_WINDOW);
        } else {
           cstmt.setNull(5, java.sql.Types.VARCHAR);
        }
        // With the cursor marker in third place, every later flag shifts up by one compared with
        // the raster forms. That is why this flag is marker 6.
        if (addcolmap)
           cstmt.setString(6, "True");
        else
           cstmt.setString(6, "False");

        cstmt.setDouble(7, UFACTOR);
        if (parallelParam != null)
           cstmt.setString(8, parallelParam);
        else
           cstmt.setNull(8, java.sql.Types.VARCHAR);

        // Error text is marker 9 in this form, one later than in the two other classify forms.
        cstmt.registerOutParameter(9, java.sql.Types.VARCHAR);

        cstmt.execute();
        errorToken = cstmt.getString(9);
        // A non-empty message other than "null" is thrown as a plain Exception after the statement
        // is closed.
        if ( errorToken != null && ! errorToken.equals("null"))
        {
          cstmt.close();
          throw new Exception(errorToken);
        }
        cstmt.close();
        cstmt = null;
        }
	catch(java.sql.SQLException e1)
        {
          // SQLExceptions from binding or execute are rethrown as they are, and the finally block
          // below closes the statement.
          throw e1;
      }
    }
    finally{
      // The statement is closed here when any earlier step failed before the normal close.
      if (cstmt != null) {
	cstmt.close();
      }
    }

  }


  /**
   * Calls sdo_geor_ra.findcells on the input GeoRaster and stores the
   * result in the output GeoRaster.
   *
   * @param GR_IN   Input Georaster object required
   * @param BAND_NO The band number.
   * @param REG_WINDOW  Set of pixel values "minCol,minRow,maxCol,maxRow".
   * @param GR_OUT      Output Georaster Object
   * @param values      Values passed as SDO_NUMBER_ARRAY.
   * @param option      TRUE/FALSE.
   * @param parallelDegree Degree of parallelism; values greater than 1
   *                    run in parallel.
   */
  public void findCells(SdoGeoRaster GR_IN, String BAND_NO, String REG_WINDOW,
       SdoGeoRaster GR_OUT, double[] values, boolean option, int parallelDegree) throws Exception
  {
    // Builds a block with input gr and output gr1, calls findcells, then writes gr1 back through
    // the update helper.
    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    // The markers are band 1, window 2, values 3, option 4, parallel 5, and error text 6 from the
    // helper text.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.findcells(gr,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

      CallableStatement cstmt = m_connection.prepareCall(CmdString);
      try {

      try {
         // A null band or window reaches findcells as SQL NULL. No default is chosen in Java.
         if (BAND_NO != null) {
            cstmt.setString(1, BAND_NO);
         } else {
            cstmt.setNull(1, java.sql.Types.VARCHAR);
         }

         if (REG_WINDOW != null) {
            cstmt.setString(2, REG_WINDOW);
         } else {
            cstmt.setNull(2, java.sql.Types.VARCHAR);
         }

         // values is sent as MDSYS.SDO_NUMBER_ARRAY in Java order, or as a typed NULL when absent.
         if (values != null) {
            cstmt.setArray(3, new ARRAY(
              ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
              m_connection, values));
         } else {
            cstmt.setNull(3, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // option goes over as the string "True" or "False".
         if (option)
            cstmt.setString(4, "True");
         else
            cstmt.setString(4, "False");

        // For example, a parallelDegree of 2 is sent as "parallel=2". Any degree of 1 or less is
        // sent as NULL.
        if (parallelParam != null)
           cstmt.setString(5, parallelParam);
        else
           cstmt.setNull(5, java.sql.Types.VARCHAR);

         // The error text is the sixth marker, after the five inputs.
         cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);

         cstmt.execute();

         errorToken = cstmt.getString(6);
         // Any message other than null or "null" is thrown as a plain Exception.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
            cstmt.close();
            throw new Exception(errorToken);
         }

         // After a normal close, the null reference stops the finally block from closing again.
         cstmt.close();
         cstmt = null;
      }
      catch(java.sql.SQLException e1)
      {
      	  // SQLExceptions are not wrapped, so callers can catch them apart from the Exception that
      	  // carries the error text.
      	  throw e1;
      	  	
      }
     }
      finally{
	 // Releases the statement if a bind or execute failed.
	 if (cstmt != null) {
           cstmt.close();
         }
	 	  
      }

  }

  /**
   * Returns true if sdo_geor_ra.isOverlap reports 'true' for the rasters,
   * and false otherwise.
   */
  public boolean isOverlap(SdoGeoRaster gr1, SdoGeoRaster gr2, Double noData) throws Exception
  {
    // ret stays false unless the database returns a string equal to "true", ignoring case.
    boolean ret = false;
    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The Java gr1 becomes the PL/SQL variable gr, and the Java gr2 becomes the PL/SQL gr1; both
    // are validated with false, false. ?:= makes marker 1 the function's out result, noData is
    // marker 2, and marker 3 comes from the helper text as error text. No update helper is added
    // because nothing is written.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr2, "gr1", false, false)+
      "   ?:=sdo_geor_ra.isOverlap(gr,gr1,?);\n"+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
      // The result marker is registered first because it is the first ? in the text.
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);

      // A null noData is sent as a SQL NULL DOUBLE.
      if (noData != null)
         cstmt.setDouble(2, noData.doubleValue());
      else
         cstmt.setNull(2, java.sql.Types.DOUBLE);

      // The error text is checked before the result is read, so a reported error is thrown instead
      // of turning into false.
      cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
      cstmt.execute();
      String errorToken = cstmt.getString(3);
      if ( errorToken != null && ! errorToken.equals("null"))
      {
        cstmt.close();
        throw new Exception(errorToken);
      }
      // The result must be read before close, because a closed statement no longer gives out
      // values.
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt=null;

      // The check ignores case: "TRUE", "true" and "True" all give true, and any other text gives
      // false.
      if (result.equalsIgnoreCase("true"))
        ret = true;
      else
        ret = false;
    }
    finally{
      // Closes the statement if execute or an error check threw before the normal close.
      if (cstmt != null) {
        cstmt.close();
      }
    }

    return ret;
  }
  /**
   * Array form of the overlap test. The collection is built from every raster in georArray through
   * the array helper, and the marker layout is result 1, noData 2, error text 3.
   */
  public boolean isOverlap(SdoGeoRaster[] georArray, Double noData) throws Exception
  {
    boolean ret= false;
    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The collection is constructed empty before the helper text that follows it, since an
    // unconstructed PL/SQL nested table is atomically null.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      "  georArray sdo_georaster_array;\n"+
      PROC+
      "begin\n"+
      "   georArray:=sdo_georaster_array();\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georArray, "georArray", "gr")+
      "   ?:=sdo_geor_ra.isOverlap(georArray,?);\n"+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
      // The result must be registered at index 1 because ?:= comes first in the block.
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      if (noData != null)
         cstmt.setDouble(2, noData.doubleValue());
      else
         cstmt.setNull(2, java.sql.Types.DOUBLE);

      cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
      cstmt.execute();
      // A non-null error other than "null" aborts the call before the result is looked at.
      String errorToken = cstmt.getString(3);
      if ( errorToken != null && ! errorToken.equals("null"))
      {
        cstmt.close();
        throw new Exception(errorToken);
      }

      String result = cstmt.getString(1);
      cstmt.close();
      cstmt=null;

      // The result is compared ignoring case, exactly as in the two-raster form.
      if (result.equalsIgnoreCase("true"))
        ret = true;
      else
        ret = false;
    }
    finally{
      // Releases the statement on any failure path.
      if (cstmt != null) {
         cstmt.close();
      }
    }
    return ret;
  }


  /**
   * Returns true if sdo_geor_ra.isOverlap reports 'true' for the rasters
   * selected by the cursor query, and false otherwise.
   */
  public boolean isOverlap(String REF_CUR, Double noData) throws Exception
  {
    // ret keeps false until the result string has been compared.
    boolean ret = false;
    // This form uses no helper text at all, so there is no validation and no exception section.
    // The block has exactly three markers, query 1, result 2 and noData 3, and database errors
    // reach the caller only as SQLException.
    String CmdString =
      "declare\n"+
      "  mycursor   sys_refcursor;\n"+
      "begin\n"+
      "   OPEN mycursor FOR ?;\n"+
      "   ?:=sdo_geor_ra.isOverlap(mycursor,?);\n"+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {

      // A null query string is passed on as a SQL NULL VARCHAR.
      if (REF_CUR != null) {
        cstmt.setString(1, REF_CUR);
      } else {
        cstmt.setNull(1, java.sql.Types.VARCHAR);
      }
      // The result marker is second here because OPEN mycursor FOR ? comes before the assignment.
      cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
      if (noData != null)
        cstmt.setDouble(3, noData.doubleValue());
      else
        cstmt.setNull(3, java.sql.Types.DOUBLE);

      // There is no error-text marker to read, so a failure can only come out of execute as a
      // SQLException.
      cstmt.execute();

      String result = cstmt.getString(2);
      cstmt.close();
      cstmt=null;

      // Case is ignored, so any spelling of "true" gives true and every other string gives false.
      if (result.equalsIgnoreCase("true"))
        ret = true;
      else
        ret = false;
    }
    finally{
       // The statement is closed here if execute threw.
       if (cstmt != null) {
          cstmt.close();
       }
    }
    return ret;
  }



  /**
   * Runs sdo_geor_ra.rasterMathOp over the rasters selected by the query REF_CUR and writes the
   * result into GR_OUT. Marks in order: query 1, cell functions 2, band 3, option 4,
   * constant 5, parallel option 6, error text 7.
   */
  public void rasterMathOp(String REF_CUR, String[] cellFunctions, String bandNo,
                        SdoGeoRaster GR_OUT, boolean option, Double constant, int parallelDegree) throws Exception
  {
    // The parallel option is worked out the same way as in the other methods: "parallel=N" only
    // when N is greater than 1.
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The query is the first marker because OPEN comes before the output validation and the call.
    String CmdString =
      "declare\n"+
      "  gr1 sdo_georaster;\n"+
      "  mycursor   sys_refcursor;\n"+
      PROC+
      "begin\n"+
      "   OPEN mycursor FOR ?;\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {

      // A null query is not rejected here. It goes to the database as a SQL NULL VARCHAR.
      if (REF_CUR != null) {
         cstmt.setString(1, REF_CUR);
      } else {
         cstmt.setNull(1, java.sql.Types.VARCHAR);
      }

      // cellFunctions is the only argument rejected in Java. A null throws a plain Exception
      // before execute, which passes the SQLException catch, and the finally block still closes
      // the prepared statement.
      if (cellFunctions != null) {
         // The function strings are sent as MDSYS.SDO_STRING2_ARRAY in Java order.
         cstmt.setArray(2, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_STRING2_ARRAY", m_connection ),
             m_connection, cellFunctions));
      }
      else
         throw new Exception("Parameter operation can't be null.");

      if (bandNo != null) {
         cstmt.setString(3, bandNo);
      } else {
         cstmt.setNull(3, java.sql.Types.VARCHAR);
      }
      if (option)
         cstmt.setString(4, "True");
      else{
         cstmt.setString(4, "False");
               }
      // A null constant is sent as SQL NULL. Otherwise its double value is sent.
      if (constant != null)
           cstmt.setDouble(5, constant.doubleValue());
        else
          cstmt.setNull(5, java.sql.Types.DOUBLE);

      if (parallelParam != null)
              cstmt.setString(6, parallelParam);
           else
              cstmt.setNull(6, java.sql.Types.VARCHAR);

       // Error text is marker 7, after the query and the five arguments of the call.
       cstmt.registerOutParameter(7, java.sql.Types.VARCHAR);
         cstmt.execute();

         // If this is neither null nor "null", it becomes the message of the thrown Exception.
         errorToken = cstmt.getString(7);
         if ( errorToken != null && ! errorToken.equals("null"))
         {
            cstmt.close();
            throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt=null;
      }
    catch(java.sql.SQLException e1)
    {
    	  // Database errors are rethrown without being wrapped.
    	  throw e1;
    	  	
     }
    }
    finally{
      // The statement is closed here whenever the normal close was skipped, including when
      // cellFunctions was null.
      if (cstmt != null) {
         cstmt.close();
      }
    }
  }


  /**
   * Array form of rasterMathOp. Marker order is cell functions 1, band 2, option 3, constant 4,
   * parallel 5, and error text 6 from the helper text.
   */
  public void rasterMathOp(SdoGeoRaster[] georArray, String[] cellFunctions, String bandNo,
                        SdoGeoRaster GR_OUT, boolean option, Double constant, int parallelDegree) throws Exception
  {
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The inputs are validated into the georArray collection through gr, and the output goes
    // through the false, true validation into gr1. Both happen before the call, and the update
    // helper runs after it.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  georArray sdo_georaster_array;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      "   georArray:=sdo_georaster_array();\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georArray, "georArray", "gr")+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.rasterMathOp(georArray,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {

      // A null cellFunctions throws before anything is bound. The finally block closes the
      // statement.
      if (cellFunctions != null) {
         cstmt.setArray(1, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_STRING2_ARRAY", m_connection ),
             m_connection, cellFunctions));
      }
      else
         throw new Exception("Parameter operation can't be null.");

      // A null band is passed on as SQL NULL. Any band selection is left to the database.
      if (bandNo != null) {
         cstmt.setString(2, bandNo);
      } else {
         cstmt.setNull(2, java.sql.Types.VARCHAR);
      }

      if (option)
         cstmt.setString(3, "True");
      else{
         cstmt.setString(3, "False");
               }
      if (constant != null)
           cstmt.setDouble(4, constant.doubleValue());
        else
          cstmt.setNull(4, java.sql.Types.DOUBLE);

      if (parallelParam != null)
              cstmt.setString(5, parallelParam);
           else
              cstmt.setNull(5, java.sql.Types.VARCHAR);

       // The error marker index follows the five inputs of the call.
       cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
        cstmt.execute();

         errorToken = cstmt.getString(6);
         // Anything other than null or "null" is thrown with that text as its message.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
            cstmt.close();
            throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt=null;
          }
          catch(java.sql.SQLException e1)
          {
         	  throw e1;
         	  	
          }
          
    }
    finally{
      // Handles the early-exit paths, including the null cellFunctions case.
      if (cstmt != null) {
        cstmt.close();
      }	
    }	
  }


  /**
   * Single-raster form of rasterMathOp. It uses the same marker order as the array form: functions
   * 1, band 2, option 3, constant 4, parallel 5, error 6.
   */
  public void rasterMathOp(SdoGeoRaster GR_IN, String[] cellFunctions, String bandNo,
                           SdoGeoRaster GR_OUT, boolean option, Double constant, int parallelDegree) throws Exception
  {
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The input goes into gr with false, false and the output into gr1 with false, true. The call
    // passes only gr and gr1.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.rasterMathOp(gr,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {
       
    
      // A null function list is refused in Java with the same message as the other rasterMathOp
      // forms.
      if (cellFunctions != null) {
        cstmt.setArray(1, new ARRAY(
          ArrayDescriptor.createDescriptor( "MDSYS.SDO_STRING2_ARRAY", m_connection ),
            m_connection, cellFunctions));
      }
      else
         throw new Exception("Parameter operation can't be null.");

      if (bandNo != null) {
         cstmt.setString(2, bandNo);
      } else {
         cstmt.setNull(2, java.sql.Types.VARCHAR);
      }

      if (option)
         cstmt.setString(3, "True");
      else{
         cstmt.setString(3, "False");
              }
      // A null constant is sent as SQL NULL DOUBLE.
      if (constant != null)
           cstmt.setDouble(4, constant.doubleValue());
        else
          cstmt.setNull(4, java.sql.Types.DOUBLE);

      if (parallelParam != null)
              cstmt.setString(5, parallelParam);
           else
              cstmt.setNull(5, java.sql.Types.VARCHAR);

       // The error text is read from marker 6 after execute.
       cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
        cstmt.execute();

         errorToken = cstmt.getString(6);
         // Only null or the literal "null" count as success.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
            cstmt.close();
            throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt=null;
         }
         catch(java.sql.SQLException e1)
         {
      	  throw e1;
      	  	
         }
         
    }
    finally{
      // Closes the statement on the error paths.
      if (cstmt != null) {
        cstmt.close();
      }	
    }	
  }


  /**
   * Two-input form of rasterMathOp. GR_IN1 and GR_IN2 are the inputs (gr, gr0) and
   * GR_OUT is the output (gr1). Marks in order: noData 1, band 2, window 3, values 4,
   * pyramid 5, epsilon 6, parallel option 7, error text 8.
   */
  public void rasterMathOp(SdoGeoRaster GR_IN1, SdoGeoRaster GR_IN2, Double no_data,
                        int bandNo, String REG_WINDOW,SdoGeoRaster GR_OUT,
                        double[] values, boolean pyramid, Double epsilon, int parallelDegree) throws Exception
  {
    // For example, parallelDegree 8 gives "parallel=8". Degrees 1 or below send NULL.
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // GR_IN2 is the only raster in this class validated with true as the fourth helper argument.
    // The first input uses false, false and the output uses false, true.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN2, "gr0", true, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1",false, true)+
      "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,gr1,?,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {

      // noData is optional. A null is sent as SQL NULL DOUBLE.
      if (no_data != null) {
        cstmt.setDouble(1, no_data.doubleValue());
      } else {
        cstmt.setNull(1, java.sql.Types.DOUBLE);
      }

      // bandNo is a primitive int, so a band is always sent. setLong widens it; for example, 2
      // goes as the long 2.
      cstmt.setLong(2, bandNo);

      if (REG_WINDOW != null) {
        cstmt.setString(3, REG_WINDOW);
      } else {
        cstmt.setNull(3, java.sql.Types.VARCHAR);
      }

      // values becomes an MDSYS.SDO_NUMBER_ARRAY, or a typed NULL when absent.
      if (values != null) {
        cstmt.setArray(4, new ARRAY(
          ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
            m_connection, values));
      } else {
         cstmt.setNull(4, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      // The pyramid flag is sent as the text "True" or "False".
      if (pyramid)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      // A null epsilon is sent as SQL NULL, and a non-null one as its double value.
      if (epsilon != null)
        cstmt.setDouble(6, epsilon.doubleValue());
      else
        cstmt.setNull(6, java.sql.Types.DOUBLE);

      if (parallelParam != null)
          cstmt.setString(7, parallelParam);
      else
          cstmt.setNull(7, java.sql.Types.VARCHAR);

      // The error text is marker 8, after the seven inputs.
      cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);

      cstmt.execute();

      errorToken = cstmt.getString(8);
      // A non-null message other than "null" is thrown after closing.
      if ( errorToken != null && ! errorToken.equals("null"))
      {
         cstmt.close();
         throw new Exception(errorToken);
      }
      cstmt.close();
      cstmt=null;
      }
      
      
      catch(java.sql.SQLException e1)
      {
          // SQLExceptions pass through as they are.
          throw e1;
      
      }
    }
    finally{
      // Closes the statement on the failure paths.
      if (cstmt != null) {
        cstmt.close();
      }	
    }	
  }


  /**
   * Changes GR_IN itself. There is no output raster, so no update helper follows the call.
   */
  public void rasterUpdate(SdoGeoRaster GR_IN, Integer bandNo, String[] names,
                           String[][] varray, double[] numArray, boolean pyramid, int parallelDegree) throws Exception
  {
    // parallelParam is null unless parallelDegree is greater than 1.
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // There are seven markers: band 1, names 2, varray 3, numArray 4, pyramid 5, parallel 6, and
    // error text 7 from the helper text.
    String CmdString =
      "declare\n"+
      "  gr sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN, "gr", false, false)+
      "   sdo_geor_ra.rasterUpdate(gr,?,?,?,?,?,?);\n"+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {

      // bandNo is an Integer, so null is allowed and becomes SQL NULL INTEGER. A value is sent
      // with setLong.
      if (bandNo != null) {
        cstmt.setLong(1, bandNo.intValue());
      } else {
        cstmt.setNull(1, java.sql.Types.INTEGER);
      }

      // names is sent as MDSYS.SDO_STRING2_ARRAY, or a typed NULL of that type.
      if (names != null) {
         cstmt.setArray(2, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_STRING2_ARRAY", m_connection ),
             m_connection, names));
      } else {
         cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
      }

      // The whole String[][] is passed to the ARRAY constructor as typed
      // MDSYS.SDO_STRING2_ARRAYSET. A null is sent as a NULL of the same type.
      if (varray != null) {
         cstmt.setArray(3, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_STRING2_ARRAYSET", m_connection ),
             m_connection, varray));
      } else {
         cstmt.setNull(3, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
      }

      // numArray uses the same number array type as the other methods.
      if (numArray != null) {
         cstmt.setArray(4, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
             m_connection, numArray));
      } else {
         cstmt.setNull(4, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (pyramid)
         cstmt.setString(5, "True");
      else
         cstmt.setString(5, "False");

      if (parallelParam != null)
              cstmt.setString(6, parallelParam);
         else
              cstmt.setNull(6, java.sql.Types.VARCHAR);

      // The error text is marker 7.
      cstmt.registerOutParameter(7, java.sql.Types.VARCHAR);
      cstmt.execute();

      errorToken = cstmt.getString(7);
      // A reported error is thrown as a plain Exception after the statement is closed.
      if ( errorToken != null && ! errorToken.equals("null"))
      {
         cstmt.close();
         throw new Exception(errorToken);
      }
      cstmt.close();
      cstmt=null;
     }
     catch(java.sql.SQLException e1)
     {
    	  // SQL errors are rethrown unchanged.
    	  throw e1;
    	  	
      }
    }
    finally{
      // Closes the statement if the normal close was skipped.
      if (cstmt != null) {
           cstmt.close();
      	}
     	  
    }
  }


  /**
   * Compares two inputs, gr and gr0 (both validated with false, false), and writes the result into
   * gr1, which the update helper then handles.
   */
  public void diff(SdoGeoRaster GR_IN1, SdoGeoRaster GR_IN2,double[] values,
                                   String bandNo, SdoGeoRaster GR_OUT, boolean pyramid, Double constant, int parallelDegree) throws Exception
  {
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The markers are values 1, band 2, pyramid 3, constant 4, parallel 5, and error text 6.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN2, "gr0", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.diff(gr,gr0,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
            SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {
      // A null values array is sent as a typed NULL, not as an empty array.
      if (values != null) {
          cstmt.setArray(1, new ARRAY(
            ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
              m_connection, values));
        } else {
            cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }

        if (bandNo != null) {
           cstmt.setString(2, bandNo);
        } else {
           cstmt.setNull(2, java.sql.Types.VARCHAR);
        }
        if (pyramid)
           cstmt.setString(3, "True");
        else
           cstmt.setString(3, "False");

         // constant is optional. Null becomes SQL NULL DOUBLE.
         if (constant != null)
           cstmt.setDouble(4, constant.doubleValue());
         else
           cstmt.setNull(4, java.sql.Types.DOUBLE);

         if (parallelParam != null)
              cstmt.setString(5, parallelParam);
         else
              cstmt.setNull(5, java.sql.Types.VARCHAR);

         // The error marker comes right after the five inputs.
         cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
         cstmt.execute();

         errorToken = cstmt.getString(6);
         // Only null or "null" lets the method return normally.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
           cstmt.close();
           throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt=null;
      }
      catch(java.sql.SQLException e1)
      {
     	  // Database errors are rethrown without wrapping.
     	  throw e1;
     	  	
       }
    }
    finally{
    	// Releases the statement on any early exit.
    	if (cstmt != null) {
     	 cstmt.close();
       }
      	  
    }
  }


  /**
   * Geometry form of diff. Compared with the values form, it takes a geometry in place of the
   * number array and adds a window flag.
   */
  public void diff(SdoGeoRaster GR_IN1, SdoGeoRaster GR_IN2, JGeometry GEOM_IN,
                                   String bandNo, SdoGeoRaster GR_OUT, boolean pyramid, Double constant, boolean window, int parallelDegree) throws Exception
  {
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The markers are geometry 1, band 2, pyramid 3, constant 4, window 5, parallel 6, and error
    // text 7.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN2, "gr0", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.diff(gr,gr0,?,?,gr1,?,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {

      // JGeometry.storeJS turns the geometry into a database STRUCT on this connection. A null
      // geometry is sent as a NULL of MDSYS.SDO_GEOMETRY.
      if (GEOM_IN != null) {
          cstmt.setObject(1, JGeometry.storeJS(GEOM_IN, m_connection));
        } else {
          cstmt.setNull(1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        }
        if (bandNo != null) {
           cstmt.setString(2, bandNo);
        } else {
           cstmt.setNull(2, java.sql.Types.VARCHAR);
        }
        if (pyramid)
           cstmt.setString(3, "True");
        else
           cstmt.setString(3, "False");

         if (constant != null)
           cstmt.setDouble(4, constant.doubleValue());
         else
           cstmt.setNull(4, java.sql.Types.DOUBLE);

         // The window flag goes over as "True" or "False", just like pyramid.
         if (window)
           cstmt.setString(5, "True");
         else
           cstmt.setString(5, "False");

         if (parallelParam != null)
              cstmt.setString(6, parallelParam);
           else
              cstmt.setNull(6, java.sql.Types.VARCHAR);

         // The error text is marker 7, one later than in the values form.
         cstmt.registerOutParameter(7, java.sql.Types.VARCHAR);
         cstmt.execute();

         errorToken = cstmt.getString(7);
         // A non-null message other than "null" is thrown after the statement is closed.
         if ( errorToken != null && ! errorToken.equals("null"))
         {
           cstmt.close();
           throw new Exception(errorToken);
         }
         cstmt.close();
         cstmt = null;
      }
      catch(java.sql.SQLException e1)
      {
     	  throw e1;
      	  	
      }
    }
    finally{	
      // Closes the statement when a bind, the geometry conversion or execute failed.
      if (cstmt != null) {
        cstmt.close();
     }
      	   
    }
  }


  /**
   * Same shape as the values form of diff, but it calls sdo_geor_ra.over.
   */
  public void over(SdoGeoRaster GR_IN1, SdoGeoRaster GR_IN2, double[] values,
                                   String bandNo, SdoGeoRaster GR_OUT, boolean pyramid, Double constant, int parallelDegree) throws Exception
  {

    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The markers are values 1, band 2, pyramid 3, constant 4, parallel 5, and error text 6 from
    // the helper text.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_IN2, "gr0", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.over(gr,gr0,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {
      // values is sent in Java order as MDSYS.SDO_NUMBER_ARRAY, or as a typed NULL.
      if (values != null) {
          cstmt.setArray(1, new ARRAY(
            ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
              m_connection, values));
       } else {
          cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
       }

      if (bandNo != null) {
         cstmt.setString(2, bandNo);
      } else {
         cstmt.setNull(2, java.sql.Types.VARCHAR);
      }
      if (pyramid)
         cstmt.setString(3, "True");
      else
         cstmt.setString(3, "False");

      if (constant != null)
         cstmt.setDouble(4, constant.doubleValue());
      else
         cstmt.setNull(4, java.sql.Types.DOUBLE);

      if (parallelParam != null)
              cstmt.setString(5, parallelParam);
      else
              cstmt.setNull(5, java.sql.Types.VARCHAR);

         // The error text is registered at index 6.
         cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
         cstmt.execute();

      errorToken = cstmt.getString(6);
      // Any message other than null or "null" ends the call with an Exception.
      if ( errorToken != null && ! errorToken.equals("null"))
      {
        cstmt.close();
        throw new Exception(errorToken);
      }
      cstmt.close();
      cstmt = null;
      }
      catch(java.sql.SQLException e1)
      {
     	  throw e1;
     	  	
      }
      }
    finally
    {
    	// Closes the statement on the failure paths.
    	if (cstmt != null) {
     	 cstmt.close();
        }
      	   
    }
  }


  /**
   * Geometry form of over. Its marker layout matches the geometry form of diff.
   */
  public void over(SdoGeoRaster GR_IN1, SdoGeoRaster GR_IN2, JGeometry GEOM_IN,
                                    String bandNo, SdoGeoRaster GR_OUT, boolean pyramid, Double constant, boolean window, int parallelDegree) throws Exception
  {
    String parallelParam = null, errorToken="error";
    if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

    String PROC = SdoGeorAggrPKG.getValidateProcStr();
    // The markers are geometry 1, band 2, pyramid 3, constant 4, window 5, parallel 6, and error
    // text 7.
    String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr0 sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      PROC+
      "begin\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,GR_IN1, "gr", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,GR_IN2, "gr0", false, false)+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.over(gr,gr0,?,?,gr1,?,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

    CallableStatement cstmt = m_connection.prepareCall(CmdString);
    try {
    try {
      // The geometry is converted on the current connection. A null is sent as a NULL of
      // MDSYS.SDO_GEOMETRY.
      if (GEOM_IN != null) {
          cstmt.setObject(1, JGeometry.storeJS(GEOM_IN, m_connection));
       } else {
          cstmt.setNull(1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
       }

       if (bandNo != null) {
          cstmt.setString(2, bandNo);
       } else {
          cstmt.setNull(2, java.sql.Types.VARCHAR);
       }
       if (pyramid)
          cstmt.setString(3, "True");
       else
          cstmt.setString(3, "False");

       if (constant != null)
          cstmt.setDouble(4, constant.doubleValue());
        else
          cstmt.setNull(4, java.sql.Types.DOUBLE);

       // window is the fifth marker, after constant.
       if (window)
          cstmt.setString(5, "True");
       else
          cstmt.setString(5, "False");

       if (parallelParam != null)
              cstmt.setString(6, parallelParam);
          else
              cstmt.setNull(6, java.sql.Types.VARCHAR);

         // The error text is marker 7.
         cstmt.registerOutParameter(7, java.sql.Types.VARCHAR);
       cstmt.execute();

       errorToken = cstmt.getString(7);
       // Null or "null" means success. Any other text is thrown.
       if ( errorToken != null && ! errorToken.equals("null"))
        {
         cstmt.close();
         throw new Exception(errorToken);
        }
        cstmt.close();
        cstmt=null;
        }
        catch(java.sql.SQLException e1)
        {
       	  throw e1;
        	  	
       }
    }
    finally{
         // Releases the statement on any early exit.
         if (cstmt != null) {
 	 cstmt.close();
         }
     	  
    }
  }


  /**
   * Runs sdo_geor_ra.stack over the rasters in georArray and stores the result in GR_OUT.
   * Marks in order: values 1, layers 2, band 3, window 4, pyramid 5, epsilon 6, parallel option 7,
   * error text 8.
   */
  public void stack(SdoGeoRaster[] georArray, double[] values, int[] layers,
                                     String bandNo, String REG_WINDOW, SdoGeoRaster GR_OUT, boolean pyramid, Double epsilon, int parallelDegree) throws Exception
  {
     // For example, parallelDegree 3 gives "parallel=3". A degree of 1 or less gives a NULL
     // option.
     String parallelParam = null, errorToken="error";
     if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

     String PROC = SdoGeorAggrPKG.getValidateProcStr();
     // georArray starts as an empty collection. The array helper, given georArray and gr, runs
     // first, then the output validation into gr1. The update helper writes gr1 after the stack
     // call.
     String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      "  georArray sdo_georaster_array;\n"+
      PROC+
      "begin\n"+
      "   georArray:=sdo_georaster_array();\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georArray, "georArray", "gr")+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.stack(georArray,?,?,?,?,gr1,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

     CallableStatement cstmt = m_connection.prepareCall(CmdString);
     try {
     try {

      // A null values array becomes a typed NULL of MDSYS.SDO_NUMBER_ARRAY.
      if (values != null) {
        cstmt.setArray(1, new ARRAY(
          ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
            m_connection, values));
      } else {
         cstmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }
      // layers is an int[], but it is sent under the same MDSYS.SDO_NUMBER_ARRAY type as the
      // double values.
      if (layers != null) {
         cstmt.setArray(2, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
             m_connection, layers));
      } else {
        cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }
      if (bandNo != null) {
         cstmt.setString(3, bandNo);
      } else {
         cstmt.setNull(3, java.sql.Types.VARCHAR);
      }
      if (REG_WINDOW != null) {
        cstmt.setString(4, REG_WINDOW);
      } else {
        cstmt.setNull(4, java.sql.Types.VARCHAR);
      }
      if (pyramid)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      if (epsilon != null)
        cstmt.setDouble(6, epsilon.doubleValue());
      else
        cstmt.setNull(6, java.sql.Types.DOUBLE);

      if (parallelParam != null)
            cstmt.setString(7, parallelParam);
      else
            cstmt.setNull(7, java.sql.Types.VARCHAR);

       // The error text is marker 8, after the seven inputs.
       cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
         cstmt.execute();

          errorToken = cstmt.getString(8);
          // Any text other than null or "null" is thrown as an Exception.
          if ( errorToken != null && ! errorToken.equals("null"))
          {
             cstmt.close();
             throw new Exception(errorToken);
          }
          cstmt.close();
          cstmt = null;
          }
          catch(java.sql.SQLException e1)
          {
         	  throw e1;
         	  	
          }
      }
     finally{
      	 // Closes the statement on the failure paths.
      	 if (cstmt != null) {
   	 cstmt.close();
         }
     }
  }


  /**
   * Geometry form of stack. The geometry takes the place of the values array, and a window flag is
   * added before the parallel option.
   */
  public void stack(SdoGeoRaster[] georArray, JGeometry GEOM_IN, int[] layers,
                                     String bandNo, String REG_WINDOW, SdoGeoRaster GR_OUT, boolean pyramid, Double epsilon, boolean window, int parallelDegree) throws Exception
  {
     String parallelParam = null, errorToken="error";
     if(parallelDegree>1)
      parallelParam = "parallel="+parallelDegree;

     String PROC = SdoGeorAggrPKG.getValidateProcStr();
     // The markers are geometry 1, layers 2, band 3, window string 4, pyramid 5, epsilon 6, window
     // flag 7, parallel 8, and error text 9.
     String CmdString =
      "declare\n"+
      "  gr  sdo_georaster;\n"+
      "  gr1 sdo_georaster;\n"+
      "  georArray sdo_georaster_array;\n"+
      PROC+
      "begin\n"+
      "   georArray:=sdo_georaster_array();\n"+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georArray, "georArray", "gr")+
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, GR_OUT, "gr1", false, true)+
      "   sdo_geor_ra.stack(georArray,?,?,?,?,gr1,?,?,?,?);\n"+
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,GR_OUT, "gr1")+
      SdoGeorAggrPKG.getExceptionStmtStr()+
      "end;";

     CallableStatement cstmt = m_connection.prepareCall(CmdString);
     try {
     try {
      		
      		
      // storeJS converts the geometry on the current connection. A null is sent as a NULL of
      // MDSYS.SDO_GEOMETRY.
      if (GEOM_IN != null) {
        cstmt.setObject(1, JGeometry.storeJS(GEOM_IN, m_connection));
      } else {
        cstmt.setNull(1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      if (layers != null) {
         cstmt.setArray(2, new ARRAY(
           ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ),
            m_connection, layers));
      } else {
         cstmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }
      if (bandNo != null) {
         cstmt.setString(3, bandNo);
      } else {
         cstmt.setNull(3, java.sql.Types.VARCHAR);
      }
      if (REG_WINDOW != null) {
        cstmt.setString(4, REG_WINDOW);
      } else {
        cstmt.setNull(4, java.sql.Types.VARCHAR);
      }
      if (pyramid)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      if (epsilon != null)
         cstmt.setDouble(6, epsilon.doubleValue());
      else
         cstmt.setNull(6, java.sql.Types.DOUBLE);

         // The boolean window goes to marker 7 as "True" or "False". It is separate from the
         // REG_WINDOW string at marker 4.
         if (window)
        cstmt.setString(7, "True");
      else
        cstmt.setString(7, "False");

      if (parallelParam != null)
            cstmt.setString(8, parallelParam);
        else
            cstmt.setNull(8, java.sql.Types.VARCHAR);

      // The error text is marker 9, the last marker in this block.
      cstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
      cstmt.execute();

      errorToken = cstmt.getString(9);
      // A non-null message other than "null" closes the statement and is thrown.
      if ( errorToken != null && ! errorToken.equals("null"))
      {
         cstmt.close();
         throw new Exception(errorToken);
      }
      cstmt.close();
      cstmt= null;
      }
      catch(java.sql.SQLException e1)
       {
      	  throw e1;
      }
      }
      finally{
      	// Closes the statement whenever the normal close was skipped.
      	if (cstmt != null) {
      		cstmt.close();
      	}
      }
    }

}

package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Wraps SDO_GEOR procedures in anonymous PL/SQL blocks: each block loads the raster into a local
 * "gr", runs one call, and reports any database error as text in the last out parameter instead of
 * raising it, which is then rethrown here as an Exception.
 */
public class SdoGeorPKG {
    private Connection m_connection;
    
    /**
     * Returns true only when the database reports "TRUE" in any case; every other result is false,
     * and an error reported by the block becomes an Exception carrying its text.
     */
    public boolean validateBlockMBR(SdoGeoRaster geoRaster1) throws Exception {
        String s1 = "declare\n  gr sdo_georaster;\n" + 
                    SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
                    SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
                    "   ?:=sdo_geor.validateBlockMBR(gr);\n" + 
                    SdoGeorAggrPKG.getExceptionStmtStr() + 
                    "end;"; 
        try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            
            // The exception text is the second placeholder because the validate and exception
            // fragments add one more "?" after the function result; the JDBC index depends on that
            // order of "?" in the block text.
            cstmt.registerOutParameter(2, Types.VARCHAR);

            cstmt.execute();
            
            String strException = cstmt.getString(2);
            // The block's exception handler hands the error text back through the last
            // placeholder, and the literal string "null" also counts as no error, so both null and
            // "null" let the call go on.
            if((strException != null) && (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
            
            // A null result from the database would make toUpperCase throw, so this relies on the
            // function always returning a value when no error text came back; any case of "true"
            // is accepted.
            boolean success = (cstmt.getString(1).toUpperCase().equals("TRUE"));  
            cstmt.close();
            return success;
        }
	}    
	
    /**
     * Same rules as validateBlockMBR: one out result, then the error text, and true only for a
     * case-insensitive "TRUE".
     */
    public boolean validateGeoRaster(SdoGeoRaster geoRaster1) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.validateGeoRaster(gr);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
        try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            
            cstmt.registerOutParameter(2, Types.VARCHAR);

            cstmt.execute();

            String strException = cstmt.getString(2);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
            
            boolean success = (cstmt.getString(1).toUpperCase().equals("TRUE"));              
            cstmt.close();
            return success;
        }
	}
	
    /**
     * Single-cell form that passes the same point as both corners, so the window is just that one
     * cell.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, long ul_xIn, long ul_yIn, String value, double nodata, double []nodArr) throws Exception {
        this.changeCellValue(geoRaster1, ul_xIn, ul_yIn, ul_xIn, ul_yIn, value, nodata, nodArr);	    
    }	
    
    /**
     * The fifth argument to getValidateStmtStr is true here, unlike the read-only calls, so the
     * raster is prepared for an update; the window corners are ordered as upper-left x and y, then
     * lower-right x and y.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, long ul_xIn, long ul_yIn, long lr_xIn, long lr_yIn, String value, double nodata, double []nodArr) throws Exception { 
	    String s1 =  "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            // Order matters: the four values go into one SDO_NUMBER_ARRAY as (ul_x, ul_y, lr_x,
            // lr_y), e.g. (10, 20, 15, 25) for a six-by-six window.
            long []ulli = new long[4];
            ulli[0] = ul_xIn;
            ulli[1] = ul_yIn;
            ulli[2] = lr_xIn;
            ulli[3] = lr_yIn;	      
	        ARRAY ulArrayle_xy = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,ulli);
	        cstmt.setArray(1, ulArrayle_xy);
	        
	        if (value != null) {
	            cstmt.setString(2, value);
	        } else {
	            // A null value is sent as a typed SQL NULL instead of being skipped, so each
	            // placeholder stays bound.
	            cstmt.setNull(2, Types.VARCHAR);
	        }
	        
	        cstmt.setDouble(3, nodata);
	        
	        if (nodArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,nodArr);	            
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            // A null array is bound as a typed NULL of MDSYS.SDO_NUMBER_ARRAY, because an
	            // untyped null cannot be bound to a collection parameter.
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        	        
	        // The error text takes index 5 because it follows the four inputs of the
	        // changeCellValue call.
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) && (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	        
	        
	        cstmt.close();
	    }
	}
    
    /**
     * Geometry form of changeCellValue; a null geometry is sent as a NULL MDSYS.SDO_GEOMETRY, and
     * the raster is prepared for an update as in the window form.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, JGeometry pIn, String value, double nodata, double []nodArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                 SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                 SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                 "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" + 
	                 SdoGeorAggrPKG.getExceptionStmtStr() + 
	                 "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        if (pIn != null) {
	            cstmt.setObject(1, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(1, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }
	        
	        if (value != null) {
                cstmt.setString(2, value);
	        } else {
                cstmt.setNull(2, Types.VARCHAR);
	        }
	        cstmt.setDouble(3, nodata);
	        if (nodArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,nodArr);	            
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }

	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();

            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        cstmt.close();
	    }	    
	    
	}

    /**
     * The band is bound before the geometry here, though the parameter list gives them the other
     * way round, because the binds follow the order of "?" in the call text.
     */
    public double getCellValue(SdoGeoRaster geoRaster1, JGeometry pIn, int rasterBand, int uselatest) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValue(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        // Index 1 is the function result, so the inputs start at 2 and the error text comes
	        // last, at 5.
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (pIn != null) {
	            cstmt.setObject(3, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(3, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(4, uselatest);
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}
	
    /**
     * Reads a cell by block numbers; the four inputs fill indexes 2 through 5, and the error text
     * is at 6.
     */
    public double getCellValue(SdoGeoRaster geoRaster1, int blockNumX, int blockNumY, int bandBlockNum, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, blockNumX);
	        cstmt.setInt(3, blockNumY);
	        cstmt.setInt(4, bandBlockNum);
	        cstmt.setInt(5, rasterBand);
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}

    /**
     * The binds run band, then overview level, then geometry, in the order the call text needs,
     * not the order of the Java parameters.
     */
    public double getBitmapMaskValue(SdoGeoRaster geoRaster1, JGeometry pIn, int overviewLevel, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        
	        cstmt.setInt(3, overviewLevel);
	        
	        if (pIn != null) {
	            cstmt.setObject(4, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(4, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}

    /**
     * The binds run band, level, row, column, and the error text comes sixth.
     */
    public double getBitmapMaskValue(SdoGeoRaster geoRaster1, int overviewLevel, int rowNumber, int colNumber, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        cstmt.setInt(3, overviewLevel);
	        cstmt.setInt(4, rowNumber);
	        cstmt.setInt(5, colNumber);
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}
	
    /**
     * Returns null when the database gives back a NULL array; otherwise the elements arrive as
     * BigDecimal, since the collection holds NUMBER values.
     */
    public BigDecimal []getCellValues(SdoGeoRaster geoRaster1, int rasterBand, int [] xArr, int [] yArr, int uselatest) throws Exception {	   
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValues(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (xArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,xArr);	            
	            cstmt.setArray(3, arrayTemp);
	        } else {
	            cstmt.setNull(3, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (yArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,yArr);
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");	           
	        }
	        
	        cstmt.setInt(5, uselatest);
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
            BigDecimal []returnedValueArr = null;
            java.sql.Array arrchk = null;
            // getArray returns the elements as an Object, and the cast relies on NUMBER elements
            // mapping to BigDecimal.
            if ((arrchk = cstmt.getArray(1)) != null){
                Object obj = arrchk.getArray();
                returnedValueArr = (BigDecimal [])obj;
            }
            cstmt.close();
            return returnedValueArr;
	    }
	    
	}
	
    /**
     * Geometry form of getCellValues; a null result array is returned as null.
     */
    public BigDecimal []getCellValues(SdoGeoRaster geoRaster1, int rasterBand, JGeometry pIn, int uselatest) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValues(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (pIn != null) {
	            cstmt.setObject(3, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(3, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(4, uselatest);
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        BigDecimal []returnedValueArr = null;
	        java.sql.Array arrchk = null;
	        if ((arrchk = cstmt.getArray(1)) != null){
	            Object obj = arrchk.getArray();
	            returnedValueArr = (BigDecimal [])obj;
	        }
	        cstmt.close();
	        return returnedValueArr;
	    }
	    
	}
	
    /**
     * Coordinate arrays, values and no-data values each go in as SDO_NUMBER_ARRAY; any of them may
     * be null and is then sent as a typed NULL. The raster is prepared for an update.
     */
    public void changeCellValues(SdoGeoRaster geoRaster1, int [] xArr, int [] yArr, int rasterBand, double [] values, double [] noDataArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                  SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                  SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                  "   sdo_geor.changeCellValues(gr,?,?,?,?,?);\n" + 
	                  SdoGeorAggrPKG.getExceptionStmtStr() + 
	                  "end;"; 	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {	        
	        if (xArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,xArr);	            
	            cstmt.setArray(1, arrayTemp);
	        } else {
	            cstmt.setNull(1, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (yArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,yArr);
	            cstmt.setArray(2, arrayTemp);
	        } else  {	            
	            cstmt.setNull(2, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        cstmt.setInt(3, rasterBand);
	        
	        if (values != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,values);
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (noDataArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,noDataArr);
	            cstmt.setArray(5, arrayTemp);	            
	        } else {
	            cstmt.setNull(5, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }	        
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);
	        
	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	    

	        cstmt.close();
	    }
	}
	
    /**
     * Unlike the other change methods, this passes false as the last flag to getValidateStmtStr;
     * there are four inputs, so the error text is at index 5.
     */
    public void changeCellValues(SdoGeoRaster geoRaster1, JGeometry pIn, int rasterBand, double [] values, double [] noDataArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                  SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                  SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                  "   sdo_geor.changeCellValues(gr,?,?,?,?);\n" + 
	                  SdoGeorAggrPKG.getExceptionStmtStr() + 
	                  "end;"; 	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {	        
	        
	        if (pIn != null) {
	            cstmt.setObject(1, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(1, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (values != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,values);
	            cstmt.setArray(3, arrayTemp);
	        } else {
	            cstmt.setNull(3, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (noDataArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,noDataArr);
	            cstmt.setArray(4, arrayTemp);	            
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }	        
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);
	        
	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	    

	        cstmt.close();
	    }
	}	
}

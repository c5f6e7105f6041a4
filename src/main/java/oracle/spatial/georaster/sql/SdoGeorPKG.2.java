package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * SdoGeorPKG (SDO_GEOR) class is used to invoke some of the SDO_GEOR functions.
 *
 */
public class SdoGeorPKG {

    /**
     * Every method prepares and runs its statement on this connection, so it must be open before
     * any call.
     */
    private Connection m_connection = null;

    /**
     * Calculates the mode and the frequency of occurrence (number of pixels) of the mode values in a GeoRaster object.
     * @param georeaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate the mode. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the mode. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @param parallelDegree number of parallel processes
     * @return the value returned by sdo_geor.generateStatisticsMode
     * @throws Exception
     */
    public double generateStatisticsMode(SdoGeoRaster georeaster, long rasterGid,
                                         int samplingFactor, long[] bands, String options,
                                         boolean mask, int parallelDegree) throws Exception {

        double modeCnt;
        String pOptions = null;
        // A degree of 1 or less sends NULL, not "parallel=1". For example, 4 becomes "parallel=4".
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        // Placeholder order is fixed by the text: index 1 is the function result, 2 to 7 are the
        // six call arguments in order, and index 8 is not in the call line. It comes from the
        // fragments added by the SdoGeorAggrPKG helpers and carries back any error text.
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        // The sampling factor is passed as a keyword string, not a number. For example, 4 is sent
        // as "samplingFactor=4".
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        // A null band list is bound as a typed NULL of MDSYS.SDO_NUMBER_ARRAY, so the call still
        // matches that signature. A non-null list is copied into that collection type on this
        // connection.
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        // The flag goes to the database as the text "True" or "False", not as a SQL boolean.
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // The error text arrives as a VARCHAR. Both SQL NULL and the literal string "null" mean
        // success, so only other text is thrown.
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // If the function returns SQL NULL, JDBC getDouble yields 0.0, so a zero result does not
        // tell an empty answer from a real zero.
        modeCnt = cStmt.getDouble(1);
        }
        return modeCnt;
    }

    /**
     * Same as generateStatisticsMode but takes a geometry for clipping
     */
    public double generateStatisticsMode(SdoGeoRaster georeaster, long rasterGid,
                                         int samplingFactor, JGeometry clipMbr,
                                         String options, boolean mask, boolean keepResolution) throws Exception {
        // A parallel degree of 0 means no parallel option is sent.
        return generateStatisticsMode(georeaster, rasterGid, samplingFactor, clipMbr,
                                      options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatisticsMode but takes a geometry for clipping
     */
    public double generateStatisticsMode(SdoGeoRaster georeaster, long rasterGid,
                                         int samplingFactor, JGeometry clipMbr,
                                         String options, boolean mask, boolean keepResolution, int parallelDegree)
                                         throws Exception {
        double modeCnt;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        // Index 1 is the result, 2 to 8 are the seven call arguments, and 9 comes from the helper
        // fragments and returns the error text.
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        // A null clip geometry is bound as a typed NULL of MDSYS.SDO_GEOMETRY. A non-null one is
        // converted with JGeometry.storeJS on this connection.
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        // The keepResolution flag is sent as "True" or "False" text, the same way as mask.
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // The error check uses index 9 here because the clip variant has one more argument than
        // the band variant.
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        modeCnt = cStmt.getDouble(1);
        }
        return modeCnt;
    }

    /**
     * Calculates the Standard Deviation (STD) of all cell values for all GeoRaster band values.
     * @param georeaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate the STD. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the STD. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @return the STD for all georaster cell values
     * @throws Exception
     */
    public double generateStatisticsSTD(SdoGeoRaster georeaster, long rasterGid,
                                        int samplingFactor, long[] bands, String options,
                                        boolean mask) throws Exception {
        // A parallel degree of 0 means no parallel option is sent.
        return generateStatisticsSTD(georeaster, rasterGid, samplingFactor, bands,
                                     options, mask, 0);
    }

    /**
     * Same as generateStatisticsSTD but with parallel support
     */
    public double generateStatisticsSTD(SdoGeoRaster georeaster, long rasterGid,
                                        int samplingFactor, long[] bands, String options,
                                        boolean mask, int parallelDegree) throws Exception {

        double stdVal;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        // The bindings match the band-list mode variant: result at 1, arguments at 2 to 7, error
        // text at 8.
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Both SQL NULL and the string "null" count as no error.
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // A SQL NULL result reads as 0.0.
        stdVal = cStmt.getDouble(1);
        }
        return stdVal;
    }

    /**
     * Same as generateStatisticsSTD but takes a geometry for clipping
     */
    public double generateStatisticsSTD(SdoGeoRaster georeaster, long rasterGid,
                                        int samplingFactor, JGeometry clipMbr, String options,
                                        boolean mask, boolean keepResolution) throws Exception {
        // A parallel degree of 0 means no parallel option is sent.
        return generateStatisticsSTD(georeaster, rasterGid, samplingFactor, clipMbr,
                                     options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatisticsSTD but takes a geometry for clipping
     */
    public double generateStatisticsSTD(SdoGeoRaster georeaster, long rasterGid,
                                        int samplingFactor, JGeometry clipMbr, String options,
                                        boolean mask, boolean keepResolution, int parallelDegree)
                                        throws Exception {

        double stdVal;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        // The bindings match the clip mode variant: result at 1, arguments at 2 to 8, error text
        // at 9.
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Both SQL NULL and the string "null" count as no error.
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        stdVal = cStmt.getDouble(1);
        }
        return stdVal;
    }

    /**
     * Calculates basic statistics (minimum, maximum, mean, range, standard
     * deviation, and sum of squares of the difference from the mean) for multiple bands, and assign
     * the calculated values to the statistics metadata.
     *
     * @param georeaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate
     *              statistics. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the statistics. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @return an array of values (minimum, maximum, mean, range, standard
     *              deviation, and sum of squares of the difference from the mean) for each of the band parameters
     * @throws Exception
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georeaster, long rasterGid,
                                           int samplingFactor, long[] bands, String options,
                                           boolean mask) throws Exception {
        // A parallel degree of 0 means no parallel option is sent.
        return generateStatistics(georeaster, rasterGid, samplingFactor,
                                  bands, options, mask, 0);
    }

    /**
     * Same as generateStatistics but with parallel support
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georeaster, long rasterGid,
                                           int samplingFactor, long[] bands, String options,
                                           boolean mask, int parallelDegree) throws Exception {

        BigDecimal[] stddevSqrs = null;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        // The result is a collection, so it is registered with the MDSYS.SDO_NUMBER_ARRAY type
        // name rather than a scalar type.
        cStmt.registerOutParameter(1,Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Both SQL NULL and the string "null" count as no error.
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // A NULL collection leaves the result null, so callers must handle null as well as an
        // array. A non-null one is read as BigDecimal values.
        if (cStmt.getArray(1) != null) {
           stddevSqrs = (BigDecimal[])cStmt.getArray(1).getArray();
        }
        }
        return stddevSqrs;
    }

    /**
     * Same as generateStatistics but takes a geometry for clipping
     *
     * @param georeaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate
     *              statistics. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param clipMbr the minimum bounding rectangle (MBR) for the part of the geographical area of interest in the GeoRaster object for which you want to calculate the statistics. Use null for all data
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @param keepResolution if true, derive each cell value from highest resolution of the block overlapping the clipped MBR. Else derive from
     *      blocks in the next lower resolution level
     * @return an array of values (minimum, maximum, mean, range, standard
     *              deviation, and sum of squares of the difference from the mean) for each of the band parameters
     * @throws Exception
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georeaster, long rasterGid,
                                           int samplingFactor, JGeometry clipMbr, String options,
                                           boolean mask, boolean keepResolution) throws Exception {
        // A parallel degree of 0 means no parallel option is sent.
        return generateStatistics(georeaster, rasterGid, samplingFactor, clipMbr,
                                  options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatistics but takes a geometry for clipping
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georeaster, long rasterGid,
                                           int samplingFactor, JGeometry clipMbr, String options,
                                           boolean mask, boolean keepResolution, int parallelDegree) throws Exception {

        BigDecimal[] stddevSqrs = null;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georeaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        // The collection result is at 1, the seven arguments at 2 to 8, and the error text at 9.
        cStmt.registerOutParameter(1,Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Both SQL NULL and the string "null" count as no error.
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // A NULL collection returns null. Otherwise the values come back as BigDecimal.
        if (cStmt.getArray(1) != null) {
           stddevSqrs = (BigDecimal[])cStmt.getArray(1).getArray();
        }
        }
        return stddevSqrs;
    }

    /**
     * Performs a control-point mapping to provide a rectified image, which is a device-independent image that can be used with subsequent stages of the image analysis process, such as classification.
     * @param georasterToRect the georeference
     */
    public void rectify(SdoGeoRaster georasterToRect, Integer rasterToRectGid,
                        String interpolation, SdoGeoRaster georasterDem,
                        Integer demGid, Integer maskGid, JGeometry maskMbr, boolean maskingArea,
                        String orderUsing, double[] orderCoefficients, String resampleTechnique,
                        JGeometry clipMbr, String pOptions, String helmertParameters,
                        SdoGeoRaster georasterRectified, double[] origin,int parallelDegree) throws Exception {
        // The caller's pOptions and this parallel string are different arguments. pOptions is
        // bound at 11, and this value at 14.
        String pOptions1;
        pOptions1 = null;
        if(parallelDegree > 1) {
            pOptions1 = "parallel=" + parallelDegree;
        }
        // Three rasters are declared and validated separately. The source is gr, the DEM is dem,
        // and the output is gr1, each with its own flag pair.
        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  gr1 sdo_georaster;\n"+
                          "  dem sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterToRect, "gr", false, false)
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterDem, "dem", true, false)
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterRectified, "gr1", false, true)
                          +"   sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n"
                          +SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georasterRectified, "gr1")
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        // There is no function result here. Indexes 1 to 14 are the rectify arguments in order
        // after gr and dem, with gr1 between 13 and 14 in the call text. Index 15 comes from the
        // helper fragments and returns the error text.
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        // Integer IDs are narrowed with intValue and bound as longs. A null ID becomes SQL NULL of
        // INTEGER type.
        if (rasterToRectGid != null)
           cStmt.setLong(1,rasterToRectGid.intValue());
        else
           cStmt.setNull(1, Types.INTEGER);
        if (interpolation != null)
           cStmt.setString(2,interpolation);
        else
           cStmt.setNull(2,Types.VARCHAR);
        if (demGid != null)
           cStmt.setLong(3,demGid.intValue());
        else
           cStmt.setNull(3, Types.INTEGER);
        if (maskGid != null)
           cStmt.setLong(4,maskGid.intValue());
        else
           cStmt.setNull(4, Types.INTEGER);
        if (maskMbr != null)
           cStmt.setObject(5,JGeometry.storeJS(maskMbr,m_connection));
        else
           cStmt.setNull(5,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        // The maskingArea flag is sent as "True" or "False" text.
        if (maskingArea)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (orderUsing != null)
           cStmt.setString(7,orderUsing);
        else
           cStmt.setNull(7,Types.VARCHAR);
        // Coefficients and origin are copied into MDSYS.SDO_NUMBER_ARRAY. A null array is sent as
        // a typed NULL of that collection.
        if (orderCoefficients != null)
           cStmt.setArray(8,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,orderCoefficients));
        else
           cStmt.setNull(8,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (resampleTechnique != null)
           cStmt.setString(9,resampleTechnique);
        else
           cStmt.setNull(9,Types.VARCHAR);
        if (clipMbr != null)
           cStmt.setObject(10,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(10,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (pOptions != null)
           cStmt.setString(11,pOptions);
        else
           cStmt.setNull(11,Types.VARCHAR);
        if (helmertParameters != null)
           cStmt.setString(12,helmertParameters);
        else
           cStmt.setNull(12,Types.VARCHAR);
        if (origin != null)
           cStmt.setArray(13,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,origin));
        else
           cStmt.setNull(13,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (pOptions1 != null)
            cStmt.setString(14,pOptions1);
        else
            cStmt.setNull(14,Types.VARCHAR);
        cStmt.registerOutParameter(15,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Both SQL NULL and the string "null" count as no error. On success the method returns
        // nothing, and the result lives only in the database row for gr1.
        if((errMsg = cStmt.getString(15)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        }
    }

}

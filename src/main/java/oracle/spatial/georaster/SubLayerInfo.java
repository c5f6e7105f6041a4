/*
 * Holds the metadata of one raster sub-layer and converts it between a DOM element, typed getters
 * and setters, and XML or JSON text. The metadata covers layer number, dimension ordinate, ID,
 * descriptions, bitmap mask flag, NODATA values and ranges, scaling and bin functions, statistics
 * with a histogram, grayscale, colormap and VAT table name. populateMetadata resets the plain
 * fields, then matches each child element name case-insensitively and hands it to a new nested
 * section object, whose own populateMetadata reads that element's children. Setters create a
 * section the first time it is needed, while getters return null, or an empty Vector for NODATA,
 * when the section is absent. validate, getXMLString and getJSONString walk the sections in one
 * fixed order and throw GeoRasterException naming the first required value that is missing.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The nested section types are non-static inner classes, so they can only be created through a
 * SubLayerInfo, and HistogramType and CellGrayType put its m_name into their error messages. The
 * colormap getter caches the GeorColormap it builds in current_colormap; both paths that replace
 * the color cells, setColormapVector and the colorMap branch of populateMetadata, clear that
 * cache.
 */
public class SubLayerInfo
{
    // bin function types
    public static final String BIN_TYPE_LINEAR = "LINEAR";
    /**
     * setBinFunctionType and BinFunctionType.populateMetadata store the type string exactly as
     * given. Callers compare getBinFunctionType against these constants, but nothing in this class
     * checks a stored value against them.
     */
    public static final String BIN_TYPE_LOGARITHM = "LOGARITHM";
    public static final String BIN_TYPE_EXPLICIT = "EXPLICIT";

    // layerNumber
    private Integer m_layerNumber;
    // layerDimensionOrdinate
    private Integer m_layerDimensionOrdinate;
    // layerID
    private String m_layerID;
    // description
    private Vector m_description;
    // bitmap_mask
    private Boolean m_bitmapMask;
    // default value false.
    private boolean m_bitmapMaskDefault = false;

    // NODATA
    private NODATAType m_NODATA;

    // scaling
    private ScalingFunctionType m_scalingFunction;

    // bin
    private BinFunctionType m_binFunction;

    // statisticDataset
    private StatisticDatasetType m_statisticDataset;

    // grayscale
    private GrayscaleType m_grayscale;

    // colors
    private ColormapType m_colormap;

    // vatTableName
    private String m_vatTableName;
    // sub-layer name
    private String m_name;

    /**
     * Cache for getColormap. Null means the next call rebuilds the GeorColormap from the stored
     * color cells; a non-null value is returned as it is. It is cleared wherever the cell list is
     * replaced.
     */
    private GeorColormap current_colormap=null;
    /**
     * Unlike the named constructor, this one leaves m_name null and skips initialize, although
     * every field initialize would reset already starts out null or false.
     */
    private SubLayerInfo ()
    {

    }

    /**
     * m_name becomes the element name that getXMLString opens and closes with. It is also the
     * sub-layer label inside the GeoRasterException messages built here and in HistogramType and
     * CellGrayType.
     */
    protected SubLayerInfo (String name)
    {
        m_name = name;
        // initialize only restates the field defaults here. The nested sections stay null until a
        // setter or populateMetadata creates them, which is why each section getter checks for
        // null first.
        initialize ();
    }

    //----------------------------------------------------------------------
    // getLayerNumber
    //----------------------------------------------------------------------
    /**
         * Returns the layerNumber values.
         * @see #setLayerNumber
         * @return an Integer containing the layerNumber values
         */
    public Integer getLayerNumber ()
    {
        // Null until it is set or parsed. validate, getXMLString and getJSONString all throw
        // GeoRasterException while it is still null.
        return m_layerNumber;
    }

    //----------------------------------------------------------------------
    // setLayerNumber
    //----------------------------------------------------------------------
    /**
         * Set the layerNumber values.
         * @see #getLayerNumber
         * @param layerNumber an Integer containing the layerNumber values
         */
    public void setLayerNumber (Integer layerNumber)
    {
        // No range check is made. Null is accepted here and rejected only later, by validate or by
        // either writer.
        m_layerNumber = layerNumber;
    }

    //----------------------------------------------------------------------
    // getLayerDimensionOrdinate
    //----------------------------------------------------------------------
    /**
         * Returns the layerDimensionOrdinate values.
         * @see #setLayerDimensionOrdinate
         * @return an Integer containing the layerDimensionOrdinate values
         */
    public Integer getLayerDimensionOrdinate ()
    {
        // Both writers emit this through longValue, so an Integer of 3 appears as 3 in XML and in
        // JSON, with no decimal part.
        return m_layerDimensionOrdinate;
    }

    //----------------------------------------------------------------------
    // setLayerDimensionOrdinate
    //----------------------------------------------------------------------
    /**
         * Set the layerDimensionOrdinate values.
         * @see #getLayerDimensionOrdinate
         * @param layerDimensionOrdinate an Integer containing the layerDimensionOrdinate values
         */
    public void setLayerDimensionOrdinate (Integer layerDimensionOrdinate)
    {
        m_layerDimensionOrdinate = layerDimensionOrdinate;
    }

    //----------------------------------------------------------------------
    // getLayerID
    //----------------------------------------------------------------------
    /**
         * Returns the layerID values.
         * @see #setLayerID
         * @return a String containing the layerID values
         */
    public String getLayerID ()
    {
        // validate rejects a null ID, but getXMLString writes an empty layerID element for it
        // instead of throwing.
        return m_layerID;
    }

    //----------------------------------------------------------------------
    // setLayerID
    //----------------------------------------------------------------------
    /**
         * Set the layerID values.
         * @see #getLayerID
         * @param layerID a String containing the layerID values
         */
    public void setLayerID (String layerID)
    {
        m_layerID = layerID;
    }

    //----------------------------------------------------------------------
    // getDescription
    //----------------------------------------------------------------------
    /**
         * Returns the description values.
         * @see #setDescription
         * @return a Vector containing the description values
         */
    public Vector getDescription ()
    {
        // Returns the stored Vector itself, so changes made to it change this sub-layer. After
        // populateMetadata it holds one String per description element in document order, and it
        // is empty rather than null when the element had none.
        return m_description;
    }

    //----------------------------------------------------------------------
    // setDescription
    //----------------------------------------------------------------------
    /**
         * Set the description values.
         * @see #getDescription
         * @param description a Vector containing the description values
         */
    public void setDescription (Vector description)
    {
        // Every entry must be a String because both writers cast each one. XML gets one
        // description element per entry, while JSON joins the entries with no separator, so ["a",
        // "b"] becomes "ab".
        m_description = description;
    }

    //----------------------------------------------------------------------
    // hasBitmapMask
    //----------------------------------------------------------------------
    /**
         * Returns the bitmap_mask values.
         * @see #setBitmapMask
         * @return a Boolean containing the bitmap_mask values
         */
    public Boolean hasBitmapMask ()
    {
        // Null means no bitmapMask was read or set, and in that case neither writer emits one. An
        // empty bitmapMask element parses as false and also sets the default flag.
        return m_bitmapMask;
    }

    //----------------------------------------------------------------------
    // setBitmapMask
    //----------------------------------------------------------------------
    /**
         * Set the bitmap_mask values.
         * @see #hasBitmapMask
         * @param bitmapMask a Boolean containing the bitmap_mask values
         */
    public void setBitmapMask (Boolean bitmapMask)
    {
        // m_bitmapMaskDefault is left unchanged. After an empty element was parsed, setting false
        // therefore still writes an empty bitmapMask element in XML, while setting true writes
        // true.
        m_bitmapMask = bitmapMask;
    }


    //----------------------------------------------------------------------
    // getNODATAValue
    //----------------------------------------------------------------------
    /**
         * Returns a vector containing all double NODATA value
         * @see #addNODATAValue
         * @see #deleteNODATAValue
         * @return a Vector containing the NODATA value
         */
    public Vector getNODATAValue ()
    {
        // With no NODATA section a fresh empty Vector is returned, and anything added to it is
        // lost. Otherwise the live Vector of Double is returned, so edits to it reach both
        // writers.
        if (m_NODATA == null)
            return new Vector();
        else
            return m_NODATA.m_value;
    }

    //----------------------------------------------------------------------
    // addNODATAValue
    //----------------------------------------------------------------------
    /**
         * add a NODATA value
         * @see #deleteNODATAValue
         * @param value the NODATA value.
         */
    public void addNODATAValue (double value)
    {
        // The NODATA section is created on first use. Duplicates are not filtered, so adding 0
        // twice writes two value elements.
        if (m_NODATA == null)
            m_NODATA = new NODATAType();
        m_NODATA.m_value.add(new Double(value));
    }

    //----------------------------------------------------------------------
    // deleteNODATAValue
    //----------------------------------------------------------------------
    /**
         * delete a NODATA value
         * @see #addNODATAValue
         * @param value the NODATA value.
         */
    public void deleteNODATAValue (double value)
    {
        // Rebuilds the value list, keeping each entry that differs from value, so all duplicates
        // go at once: [0, 255, 0] minus 0 leaves [255]. The test compares primitive doubles, so a
        // stored NaN is never removed, and deleting 0.0 also drops a stored -0.0.
        Vector v = new Vector();
        int i = 0;

        // With no NODATA section there is nothing to delete, and unlike the add methods, no
        // section is created here.
        if (m_NODATA == null)
            return;
        for (i = 0; i < m_NODATA.m_value.size(); i++)
        {
            if (((Double)m_NODATA.m_value.elementAt(i)).doubleValue() != value)
                v.add(m_NODATA.m_value.elementAt(i));
        }
        // Replacing the Vector rather than removing in place keeps the loop's indices stable. A
        // caller still holding the Vector from an earlier getNODATAValue keeps the old, unfiltered
        // list.
        m_NODATA.m_value = v;
    }

    //----------------------------------------------------------------------
    // getNODATARange
    //----------------------------------------------------------------------
    /**
         * Returns a vector containing all NODATA range value
         * @see #addNODATARange
         * @see #deleteNODATARange
         * @return a Vector containing the min and max of each NODATA range
         */
    public Vector getNODATARange ()
    {
        // Flattens each ExtentType into its min followed by its max, so the ranges 0..10 and
        // 250..255 come back as [0, 10, 250, 255]. The result's size is always twice the number of
        // ranges.
        Vector v = new Vector();

        if (m_NODATA == null)
            return v;

        ExtentType et= null;

        for (int i = 0; i < m_NODATA.m_range.size(); i++)
        {
            et = (ExtentType) m_NODATA.m_range.elementAt(i);
            v.add(et.getMin());
            v.add(et.getMax());
        }
        return v;
    }

    //----------------------------------------------------------------------
    // addNODATARange
    //----------------------------------------------------------------------
    /**
     * add a NODATA range value
     * @param minValue  the minvalue of the NODATA range
     * @param maxValue  the maxvalue of the NODATA range
     */
    public void addNODATARange (Double minValue, Double maxValue)
    {
        if (m_NODATA == null)
            m_NODATA = new NODATAType();

        // The ExtentType is named "range", the same name NODATAType.populateMetadata uses for
        // parsed ranges. Bounds are stored as given, with no ordering check, so a min above its
        // max is kept.
        ExtentType et = new ExtentType("range");
        et.setMin(minValue);
        et.setMax(maxValue);
        m_NODATA.m_range.add(et);
    }

    //----------------------------------------------------------------------
    // deleteNODATARange
    //----------------------------------------------------------------------
    /**
         * delete a NODATA range value
         * @param minValue  the minvalue of the NODATA range
         * @param maxValue  the maxvalue of the NODATA range
         */
    public void deleteNODATARange (Double minValue, Double maxValue)
    {
        if (m_NODATA == null)
            return;

        Vector v = new Vector();

        for (int i = 0; i < m_NODATA.m_range.size(); i++)
        {
            ExtentType et = (ExtentType) m_NODATA.m_range.elementAt(i);
            Double max = et.getMax();
            Double min = et.getMin();
            // An entry is kept when either its max or its min differs from the arguments, so only
            // a range matching on both bounds is dropped. Two null bounds count as equal; a null
            // against a number does not. Deleting (0, 10) from [(0, 10), (0, 20)] keeps (0, 20)
            // because its max differs.
            if (!((max == null && maxValue == null) || (max != null && maxValue != null && max.doubleValue() == maxValue.doubleValue())) ||
                    !((min == null && minValue == null) || (min != null && minValue != null && min.doubleValue() == minValue.doubleValue())))
                v.add(et);
        }
        // As with single values, the range list is replaced by the filtered copy rather than
        // edited in place.
        m_NODATA.m_range = v;
    }

    //----------------------------------------------------------------------
    // getNODATAMask
    //----------------------------------------------------------------------
    /**
         * Returns the NODATA mask boolean value
         * @see #setBitmapMaskAsNODATA
         * @return a Boolean containing the NODATA mask.
         */
    public Boolean getNODATAMask ()
    {
        // Null either when there is no NODATA section or when the section has no mask. This flag
        // is separate from the sub-layer's bitmap mask returned by hasBitmapMask.
        if (m_NODATA == null)
            return null;
        else
            return m_NODATA.m_mask;
    }

    //----------------------------------------------------------------------
    // setBitmapMaskAsNODATA
    //----------------------------------------------------------------------
    /**
         * Set the NODATA mask boolean value
         * @see #getNODATAMask
         * @param mask a Boolean containing the NODATA mask values
         */
    public void setBitmapMaskAsNODATA (Boolean mask)
    {
        // Creates the NODATA section if needed, so even setting null leaves an empty NODATA
        // section, which both writers then emit as an empty NODATA element or object.
        if (m_NODATA == null)
            m_NODATA = new NODATAType();
        m_NODATA.m_mask = mask;
    }


    //----------------------------------------------------------------------
    // getScalingFunction
    //----------------------------------------------------------------------
    /**
         * Returns a vector containing the scaling factors a0, a1, b0 and b1. <br>
         * The vector is empty if any of the factors is missing.
         * @see #setScalingFunction
         * @return a Vector containing the scale factors
         */
    public Vector getScalingFunction ()
    {
        // There are three outcomes: null when there is no scaling function, a four-element Vector
        // [a0, a1, b0, b1] of Double when all four factors are set, or an empty Vector when a
        // parsed scalingFunction lacked any factor.
        if (m_scalingFunction == null)
            return null;

        Vector v = new Vector();

        if (m_scalingFunction.m_a0 != null && m_scalingFunction.m_a1 != null && m_scalingFunction.m_b0 != null && m_scalingFunction.m_b1 != null)
        {
            v.addElement(m_scalingFunction.m_a0);
            v.addElement(m_scalingFunction.m_a1);
            v.addElement(m_scalingFunction.m_b0);
            v.addElement(m_scalingFunction.m_b1);
        }
        return v;
    }

    //----------------------------------------------------------------------
    // setScalingFunction
    //----------------------------------------------------------------------
    /**
         * Set the scale factors a0, a1, b0 and b1 of the scaling function.
         * @see #getScalingFunction
         * @param a0 a double containing the value a0
         * @param a1 a double containing the value a1
         * @param b0 a double containing the value b0
         * @param b1 a double containing the value b1
         */
    public void setScalingFunction (double a0, double a1, double b0, double b1)
    {
        if (m_scalingFunction == null)
            m_scalingFunction = new ScalingFunctionType ();
        // All four factors are replaced together, but the m_*Default flags set during parsing stay
        // as they were. If an empty a0 element was read, setting a0 to 1 again still writes an
        // empty a0 element.
        m_scalingFunction.m_a0 = new Double(a0);
        m_scalingFunction.m_a1 = new Double(a1);
        m_scalingFunction.m_b0 = new Double(b0);
        m_scalingFunction.m_b1 = new Double(b1);
    }


    //----------------------------------------------------------------------
    // getBinFunctionType
    //----------------------------------------------------------------------
    /**
           * Get the type of the bin function.
           * <br>Valid bin function types are: LINEAR, LOGARITHM or EXPLICIT.
           * Return null if Bin Function is missing
           * <br>Please check BIN_TYPE_LINEAR, BIN_TYPE_EXPLICIT
           * and BIN_TYPE_LOGARITHM
           * @return a String containing the type of the bin function.
           */
    public String getBinFunctionType ()
    {
        // Null without a bin function. After parsing it is the binFunction element's type
        // attribute as written.
        if (m_binFunction == null)
            return null;

        return (m_binFunction.m_binType);
    }

    //----------------------------------------------------------------------
    // setBinFunctionType
    //----------------------------------------------------------------------
    /**
         * Set the type of the bin function.
         * @param type a String containing the value of the bin function type.
         * <br>Valid bin function types are: LINEAR, LOGARITHM or EXPLICIT.
         */
    public void setBinFunctionType (String type)
    {
        // Creating the BinFunctionType here also creates its empty SegmentationDataType, which
        // validate and both writers then require to pass its own checks, together with a non-null
        // table name.
        if (m_binFunction == null)
            m_binFunction = new BinFunctionType ();
        m_binFunction.m_binType = type;
    }

    //----------------------------------------------------------------------
    // getBinFunctionData
    //----------------------------------------------------------------------
    /**
         * Return a vector containing the parameters used to define a linear or logarithmic
         * distribution of the bins.
         * v(0) = total segment number
         * v(1) = First segment number
         * v(2) = Min
         * v(3) = Max
         * @return a Vector containing the parameters used to define a linear or logarithmic
         * distribution of the bins.
         */
    public Vector getBinFunctionData ()
    {
        if (m_binFunction == null)
            return null;

        // Returns four values in a fixed order: total segment number, first segment number, extent
        // min and extent max, read from the SegmentationDataType. This class has no setter for
        // them, so they come only from a parsed binFunctionData element.
        Vector v = new Vector();
        v.add(m_binFunction.m_binFunctionData.getTotalSegNumber());
        v.add(m_binFunction.m_binFunctionData.getFirstSegNumber());
        v.add(m_binFunction.m_binFunctionData.getExtent_Min());
        v.add(m_binFunction.m_binFunctionData.getExtent_Max());
        return v;
    }

    //----------------------------------------------------------------------
    // getBinFunctionTableName
    //----------------------------------------------------------------------
    /**
         * Return the name of a database table containing the explicit extent values
         * @see #setBinFunctionTableName
         * @return a String containing the name of a database table containing bin explicit definitions
         */
    public String getBinFunctionTableName ()
    {
        // validate and both writers throw when a bin function exists but this table name is still
        // null.
        if (m_binFunction == null)
            return null;
        else
            return (m_binFunction.m_binTableName);
    }

    //----------------------------------------------------------------------
    // setBinFunctionTableName
    //----------------------------------------------------------------------
    /**
         * Set the name of a database table containing the explicit extent values
         * @see #getBinFunctionTableName
         * @param tableName a String containing the name of a database table containing bin explicit definitions
         */
    public void setBinFunctionTableName (String tableName)
    {
        if (m_binFunction == null)
            m_binFunction = new BinFunctionType ();
        m_binFunction.m_binTableName = tableName;
    }

    //----------------------------------------------------------------------
    // getSamplingFactor
    //----------------------------------------------------------------------
    /**
         * Get sampling factor for the dataset.
         * @see #setSamplingFactor
         * @return an Integer contaning the sampling factor for the dataset
         */
    public Integer getSamplingFactor ()
    {
        // An empty samplingFactor element parses as 1 and sets the default flag, so the XML writer
        // emits it back as an empty element.
        if (m_statisticDataset == null)
            return null;

        return m_statisticDataset.m_samplingFactor;
    }

    //----------------------------------------------------------------------
    // setSamplingFactor
    //----------------------------------------------------------------------
    /**
         * Set sampling factor for the dataset.
         * @see #getSamplingFactor
         * @param samplingFactor an Integer containing the sampling factor for the dataset
         */
    public void setSamplingFactor (Integer samplingFactor)
    {
        // Any statistics setter creates the whole StatisticDatasetType. validate and both writers
        // then require the factor, window origin, row height, column width, min, max, mean,
        // median, mode value, STD and at least one histogram cell, so setting only some of them
        // leaves the sub-layer unable to validate or be written.
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_samplingFactor = samplingFactor;
    }

    //----------------------------------------------------------------------
    // getSamplingWindowOrigin
    //----------------------------------------------------------------------
    /**
         * Get the origin cell row, column, band, vertical and temporal.
         * @param dim an integer containing the origin structure (0-row,
         *              1-column, 2-band, 3-vertical, 4-temporal)
         * @see #setSamplingWindowOrigin
         * @return a Long containing the origin for the dataset
         */
    public Long getSamplingWindowOrigin (int dim)
    {
        if (m_statisticDataset == null)
            return null;

        // dim selects the origin field: 0 row, 1 column, 2 band, 3 vertical, 4 temporal. Any other
        // dim returns null, as does a missing statistic dataset or an unset field.
        switch (dim)
        {
            case 0 :
                return m_statisticDataset.m_samplingWindow.m_origin.m_row;
            case 1 :
                return m_statisticDataset.m_samplingWindow.m_origin.m_column;
            case 2 :
                return m_statisticDataset.m_samplingWindow.m_origin.m_band;
            case 3 :
                return m_statisticDataset.m_samplingWindow.m_origin.m_vertical;
            case 4 :
                return m_statisticDataset.m_samplingWindow.m_origin.m_temporal;
            default :
                return null;
        }
    }

    //----------------------------------------------------------------------
    // setSamplingWindowOrigin
    //----------------------------------------------------------------------
    /**
         * Set the origin cell row, column, band, vertical and temporal.
         * @param dim an integer containing the origin structure (0-row,
         *              1-column, 2-band, 3-vertical, 4-temporal)
         * @param value a Long containing an origin for the dataset
         * @see #getSamplingWindowOrigin
         */
    public void setSamplingWindowOrigin (int dim, Long value)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        // An out-of-range dim stores nothing and reports no error, but the statistic dataset has
        // already been created by then.
        switch (dim)
        {
            case 0 :
                m_statisticDataset.m_samplingWindow.m_origin.m_row = value;
                break;
            case 1 :
                m_statisticDataset.m_samplingWindow.m_origin.m_column = value;
                break;
            case 2 :
                m_statisticDataset.m_samplingWindow.m_origin.m_band = value;
                break;
            case 3 :
                m_statisticDataset.m_samplingWindow.m_origin.m_vertical = value;
                break;
            case 4 :
                m_statisticDataset.m_samplingWindow.m_origin.m_temporal = value;
                break;
        }
    }

    //----------------------------------------------------------------------
    // getSamplingWindowRowHeight
    //----------------------------------------------------------------------
    /**
         * Get the height of the window expressed in rows.
         * @see #setSamplingWindowRowHeight
         * @return an Integer containing the height of the sampling window for the dataset
         */
    public Integer getSamplingWindowRowHeight ()
    {
        if (m_statisticDataset == null)
            return null;

        // The sampling window is created together with every statistic dataset, so only the
        // dataset needs a null check before reaching into it.
        return m_statisticDataset.m_samplingWindow.m_rowHeight;
    }

    //----------------------------------------------------------------------
    // setSamplingWindowRowHeight
    //----------------------------------------------------------------------
    /**
         * Set the height of the window expressed in rows.
         * @see #getSamplingWindowRowHeight
         * @param rowHeight an Integer containing the height of the sampling window for the dataset
         */
    public void setSamplingWindowRowHeight (Integer rowHeight)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        // Written as a long inside the rowHeight element. The window's validate requires it
        // together with the column width and the origin.
        m_statisticDataset.m_samplingWindow.m_rowHeight = rowHeight;
    }

    //----------------------------------------------------------------------
    // getSamplingWindowColumnWidth
    //----------------------------------------------------------------------
    /**
         * Get the width of the window expressed in columns.
         * @see #setSamplingWindowColumnWidth
         * @return an Integer containing the width of the sampling window for the dataset
         */
    public Integer getSamplingWindowColumnWidth ()
    {
        if (m_statisticDataset == null)
            return null;

        return m_statisticDataset.m_samplingWindow.m_columnWidth;
    }

    //----------------------------------------------------------------------
    // setSamplingWindowColumnWidth
    //----------------------------------------------------------------------
    /**
         * Set the width of the window expressed in columns.
         * @see #getSamplingWindowColumnWidth
         * @param columnWidth an Integer containing the width of the sampling window for the dataset
         */
    public void setSamplingWindowColumnWidth (Integer columnWidth)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_samplingWindow.m_columnWidth = columnWidth;
    }

    //----------------------------------------------------------------------
    // getMin
    //----------------------------------------------------------------------
    /**
         * Return the minimum of the dataset
         * @see #setMin
         * @return a Double containing the minimum
         */
    public Double getMin ()
    {
        if (m_statisticDataset == null)
            return null;

        // Parsed from the min element. A value that does not parse as a double is skipped without
        // error and leaves this null.
        return m_statisticDataset.m_min;
    }

    //----------------------------------------------------------------------
    // setMin
    //----------------------------------------------------------------------
    /**
         * Set the minimum of the dataset
         * @see #getMin
         * @param min a Double containing the minimum
         */
    public void setMin (Double min)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        // No check against the max is made, so a min above the max is stored as given.
        m_statisticDataset.m_min = min;
    }

    //----------------------------------------------------------------------
    // getMax
    //----------------------------------------------------------------------
    /**
         * Return the maximum of the dataset
         * @see #setMax
         * @return a Double containing the maximum
         */
    public Double getMax ()
    {
        if (m_statisticDataset == null)
            return null;

        return m_statisticDataset.m_max;
    }

    //----------------------------------------------------------------------
    // setMax
    //----------------------------------------------------------------------
    /**
         * Set the maximun of the dataset
         * @see #getMax
         * @param max a Double containing the maximun
         */
    public void setMax (Double max)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_max = max;
    }

    //----------------------------------------------------------------------
    // getMean
    //----------------------------------------------------------------------
    /**
         *Return the mean of the dataset
         * @see #setMean
         * @return a Double containing the mean
         */
    public Double getMean ()
    {
        if (m_statisticDataset == null)
            return null;

        return m_statisticDataset.m_mean;
    }

    //----------------------------------------------------------------------
    // setMean
    //----------------------------------------------------------------------
    /**
         * Set the mean of the dataset
         * @see #getMean
         * @param mean a Double containing the mean
         */
    public void setMean (Double mean)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_mean = mean;
    }

    //----------------------------------------------------------------------
    // getMedian
    //----------------------------------------------------------------------
    /**
         * Return the median of the dataset.
         * @see #setMedian
         * @return a Double containing the median
         */
    public Double getMedian ()
    {
        if (m_statisticDataset == null)
            return null;

        return m_statisticDataset.m_median;
    }

    //----------------------------------------------------------------------
    // setMedian
    //----------------------------------------------------------------------
    /**
         * Set the median of the dataset.
         * @see #getMedian
         * @param median a Double containing the median
         */
    public void setMedian (Double median)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_median = median;
    }

    //----------------------------------------------------------------------
    // getModeValue
    //----------------------------------------------------------------------
    /**
         * Return the modeValue of the dataset.
         * @see #setModeValue
         * @return a Double containing the modeValue
         */
    public Double getModeValue ()
    {
        if (m_statisticDataset == null)
            return null;

        // Read from the modeValue element, but the JSON writer emits it under the key MODELVALUE,
        // so a JSON reader must look for that key.
        return m_statisticDataset.m_modeValue;
    }

    //----------------------------------------------------------------------
    // setModeValue
    //----------------------------------------------------------------------
    /**
         * Set the Mode Value of the dataset.
         * @see #getModeValue
         * @param modeValue a Double containing the Mode Value
         */
    public void setModeValue (Double modeValue)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_modeValue = modeValue;
    }

    //----------------------------------------------------------------------
    // getSTD
    //----------------------------------------------------------------------
    /**
         * Return the STD of the dataset.
         * @see #setSTD
         * @return a Double containing the STD value
         */
    public Double getSTD ()
    {
        if (m_statisticDataset == null)
            return null;

        // Written under the key STD in both XML and JSON. The other statistics use lowercase
        // element names in XML and uppercase keys in JSON.
        return m_statisticDataset.m_STD;
    }

    //----------------------------------------------------------------------
    // setSTD
    //----------------------------------------------------------------------
    /**
         * Set the STD value of the dataset.
         * @see #getSTD
         * @param STD a Double containing the STD value
         */
    public void setSTD (Double STD)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        m_statisticDataset.m_STD = STD;
    }

    //----------------------------------------------------------------------
    // getHistogramTableName
    //----------------------------------------------------------------------
    /**
         * Return the name of the database table containing the histogram.
         * @see #setHistogramTableName
         * @return a String containing the database table name for the histogram
         */
    public String getHistogramTableName ()
    {
        if (m_statisticDataset == null)
            return null;

        // The histogram object is created together with every statistic dataset, so this is null
        // only when the dataset is missing or no tableName was set or parsed.
        return m_statisticDataset.m_histogram.m_tableName;
    }

    //----------------------------------------------------------------------
    // setHistogramTableName
    //----------------------------------------------------------------------
    /**
         * Set the name of the database table containing the histogram.
         * @see #getHistogramTableName
         * @param tableName a String containing the database table name for the histogram
         */
    public void setHistogramTableName (String tableName)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        // Setting only the table name leaves the counts list empty. Because m_counts is never
        // null, HistogramType.validate and both writers still demand at least one cell.
        m_statisticDataset.m_histogram.m_tableName = tableName;
    }

    //----------------------------------------------------------------------
    // getHistogramVector
    //----------------------------------------------------------------------
    /**
         * Returns the histogram.
         * @see #setHistogramVector
         * @return a Vector containing cell values and cell count from the histogram
         */
    protected Vector getHistogramVector ()
    {
        if (m_statisticDataset == null)
            return null;
        // Flattens each CellCountType into its value followed by its count, so cells (0.0, 12) and
        // (1.0, 7) become [0.0, 12, 1.0, 7]. Returns null only when there is no statistic dataset.
        Vector v = new Vector();
        Vector c = m_statisticDataset.m_histogram.m_counts.m_cells;
        for (int i = 0; i < c.size(); i++)
        {
            Double value = ((CellCountType) c.elementAt(i)).m_value;
            Integer count = ((CellCountType) c.elementAt(i)).m_count;
            v.addElement(value);
            v.addElement(count);
        }
        return v;
    }

    //----------------------------------------------------------------------
    // getHistogram
    //----------------------------------------------------------------------
    /**
     * Return the histogram
     * @return GeorHistogram
     */
    public GeorHistogram getHistogram()
    {
      if (m_statisticDataset == null)
        return null;

      Vector h = m_statisticDataset.m_histogram.m_counts.m_cells;
      // The GeorHistogram is sized to the number of cells and filled entry by entry. A new object
      // is built on every call, unlike getColormap, which caches its result.
      GeorHistogram hist = new GeorHistogram(h.size());
      for (int i = 0; i < h.size(); i++)
      {
        hist.getValueAndCount()[i].setValue(
            ((CellCountType) h.elementAt(i)).m_value);
        hist.getValueAndCount()[i].setCount(
            ((CellCountType) h.elementAt(i)).m_count.intValue());
      }
      return hist;
    }

    //----------------------------------------------------------------------
    // setHistogramVector
    //----------------------------------------------------------------------
    /**
         * Set the histogram.
         * @see #getHistogramVector
         * @param histogram a Vector containing cell values and cell count from the histogram
         */
    protected void setHistogramVector (Vector histogram)
    {
        if (m_statisticDataset == null)
            m_statisticDataset = new StatisticDatasetType ();
        // The Vector becomes the cell list as it is, so it must hold CellCountType objects, since
        // getHistogram, getHistogramVector and the writers cast each element to that type. The
        // flattened Vector that getHistogramVector returns is not in that form.
        m_statisticDataset.m_histogram.m_counts.m_cells = histogram;
    }
    
    //----------------------------------------------------------------------
    // setHistogram
    //----------------------------------------------------------------------
    /**
     * Set the histogram.
     * @param georHistogram GeorHistogram
     */
    public void setHistogram(GeorHistogram georHistogram)
    {
      // A null georHistogram raises NullPointerException at the loop, after the statistic dataset
      // has already been created.
      if (m_statisticDataset == null)
        m_statisticDataset = new StatisticDatasetType();
      Vector v = new Vector();
      // Each histogram entry becomes a CellCountType, as getHistogram and the writers read them.
      for (int i=0; i< georHistogram.getValueAndCount().length; i++)
      {
        CellCountType cell = new CellCountType();
        cell.m_value = new Double(georHistogram.getValueAndCount()[i].getCellValue());
        cell.m_count = new Integer((int)georHistogram.getValueAndCount()[i].getCount());
        v.add(cell);
      }
      // The previous cell list is replaced as a whole, so bins not present in georHistogram are
      // dropped.
      m_statisticDataset.m_histogram.m_counts.m_cells = v;
    }

    //----------------------------------------------------------------------
    // getGrayscaleTableName
    //----------------------------------------------------------------------
    /**
         * Return the name of the database table containing the grayscale.
         * @see #setGrayscaleTableName
         * @return a String containing the name for the grayscale table
         */
    public String getGrayscaleTableName ()
    {
        if (m_grayscale == null)
            return null;
        else
            return m_grayscale.m_tableName;
    }

    //----------------------------------------------------------------------
    // setGrayscaleTableName
    //----------------------------------------------------------------------
    /**
         * Set the name of the database table containing the grayscale.
         * @see #getGrayscaleTableName
         * @param tableName a String containing the name for the grayscale table
         */
    public void setGrayscaleTableName (String tableName)
    {
        if (m_grayscale == null)
            m_grayscale = new GrayscaleType ();
        // A grayscale with only a table name still fails validate and both writers, because
        // m_grays is never null and its checks require at least one cell.
        m_grayscale.m_tableName = tableName;
    }

    //----------------------------------------------------------------------
    // getGrayscaleVector
    //----------------------------------------------------------------------
    /**
         * Returns the grayscale.
         * @see #setGrayscaleVector
         * @return a Vector containing the grayscale
         */
    protected Vector getGrayscaleVector ()
    {
        if (m_grayscale == null)
            return null;
        // Flattens each CellGrayType into its value followed by its gray level, so cells (0.0, 0)
        // and (255.0, 255) become [0.0, 0, 255.0, 255]. Returns null only when there is no
        // grayscale section.
        Vector v = new Vector();
        Vector c = m_grayscale.m_grays.m_cells;
        for (int i = 0; i < c.size(); i++)
        {
            Double value = ((CellGrayType) c.elementAt(i)).m_value;
            Integer gray = ((CellGrayType) c.elementAt(i)).m_gray;
            v.addElement(value);
            v.addElement(gray);
        }
        return v;
    }
    
    //----------------------------------------------------------------------
    // getGrayscale
    //----------------------------------------------------------------------
    /**
     * Returns the grayscale.
     * @return GeorGrayscale
     */
    public GeorGrayscale getGrayscale()
    {
      if (m_grayscale == null)
        return null;

      Vector h = m_grayscale.m_grays.m_cells;
      // Built fresh on every call, with one entry per stored cell, in the order of the cell list.
      GeorGrayscale hist = new GeorGrayscale(h.size());
      for (int i = 0; i < h.size(); i++)
      {
        hist.getGrayscale()[i].setCellValue(
            ((CellGrayType) h.elementAt(i)).m_value);
        hist.getGrayscale()[i].setGray(
            ((CellGrayType) h.elementAt(i)).m_gray);
      }
      return hist;
    }

    //----------------------------------------------------------------------
    // setGrayscaleVector
    //----------------------------------------------------------------------
    /**
         * Set the grayscale.
         * @see #getGrayscaleVector
         * @param grayscale a Vector containing the grayscale
         */
    protected void setGrayscaleVector (Vector grayscale)
    {
        if (m_grayscale == null)
            m_grayscale = new GrayscaleType ();
        // Stored as the cell list itself, so the elements must be CellGrayType objects, not the
        // flattened value and gray pairs that getGrayscaleVector returns.
        m_grayscale.m_grays.m_cells = grayscale;
    }

    //----------------------------------------------------------------------
    // setGrayscale
    //----------------------------------------------------------------------
    /**
     * Set the grayscale.
     * @param georGrayscale GeorGrayscale
     */
    public void setGrayscale(GeorGrayscale georGrayscale)
    {
      if (m_grayscale == null)
        m_grayscale = new GrayscaleType();
      // Each grayscale entry becomes a CellGrayType, as getGrayscale and the writers read them.
      Vector v = new Vector();
      for (int i=0; i< georGrayscale.getGrayscale().length; i++)
      {
        CellGrayType cell = new CellGrayType();
        cell.m_value = new Double(georGrayscale.getGrayscale()[i].getCellValue());
        cell.m_gray  = new Integer(georGrayscale.getGrayscale()[i].getGray());
        v.add(cell);
      }
      // The whole cell list is replaced, so earlier grayscale entries do not survive a call.
      m_grayscale.m_grays.m_cells = v;
    }
    
    //----------------------------------------------------------------------
    // getColormapTableName
    //----------------------------------------------------------------------
    /**
         * Return the name of a database table containing the color values
         * @see #setColormapTableName
         * @return a String containing the name of a database table containing the color values
         */
    public String getColormapTableName ()
    {
        if (m_colormap == null)
            return null;
        else
            return m_colormap.m_tableName;
    }

    //----------------------------------------------------------------------
    // setColormapTableName
    //----------------------------------------------------------------------
    /**
         * Set the name of a database table containing the color values that replaces <br>
         * the color values stored in the element colors.
         * @see #getColormapTableName
         * @param tableName a String containing the name of a database table containing the color values
         */
    public void setColormapTableName (String tableName)
    {
        if (m_colormap == null)
            m_colormap = new ColormapType ();
        // Only the table name changes here. The cached GeorColormap stays valid because it is
        // built from the color cells alone.
        m_colormap.m_tableName = tableName;
    }

    //----------------------------------------------------------------------
    // getColormap
    //----------------------------------------------------------------------
    /**
     * Return the colormap
     * @return GeorColormap
     */
    public GeorColormap getColormap()
    {
      if (m_colormap == null)
        return null;

      // After the first successful call, the same GeorColormap instance is returned on every later
      // call until the colors are replaced through setColormapVector or populateMetadata.
      if (current_colormap!=null) return current_colormap;

      Vector       c = getColormapVector();
      // c is null here only when the cell list was set to null, for example by
      // setColormapVector(null); getColormap then returns null even though a colormap section
      // exists.
      if (c==null) return null;

      // the vector holds value, red, green, blue and alpha for each entry
      current_colormap = new GeorColormap(c.size()/5);
      GeorColormapEntry[] colors = current_colormap.getColormapEntries();

      // With two cells the Vector has ten elements, so entry 0 reads positions 0 to 4 and entry 1
      // reads positions 5 to 9.
      for (int i = 0; i < c.size()/5; i++)
      {
        colors[i].setCellValue((Double) c.elementAt(i*5));
        colors[i].setRed((Integer) c.elementAt(i*5+1));
        colors[i].setGreen((Integer) c.elementAt(i*5+2));
        colors[i].setBlue((Integer) c.elementAt(i*5+3));
        colors[i].setAlpha((Double) c.elementAt(i*5+4));
      }
      return current_colormap;
    }
    
    //----------------------------------------------------------------------
    // setColormap
    //----------------------------------------------------------------------
    /**
     * Set the colormap.
     * @param georColormap GeorColormap
     */
    public void setColormap(GeorColormap georColormap)
    {
      if (m_colormap == null)
        m_colormap = new ColormapType();

      // The colormap section is created before this check. For null or empty input nothing else
      // changes: existing colors and the cached GeorColormap stay as they were, and a newly
      // created section has no cells, which validate rejects.
      if (georColormap==null || georColormap.getColormapEntries()==null ||
          georColormap.getColormapEntries().length==0)
        return;

      GeorColormapEntry[] ctable = georColormap.getColormapEntries();
      Vector c = new Vector();
      for (int i=0; i< ctable.length; i++)
      {
        CellPseudoColorType ct = new CellPseudoColorType();
        // Each entry's values go into a new CellPseudoColorType, so the stored cells are separate
        // objects from the GeorColormap entries. Alpha is stored as the Double the entry returns
        // and may be null.
        ct.m_value = new Double(ctable[i].getCellValue());
        ct.m_red   = new Integer(ctable[i].getRed());
        ct.m_green = new Integer(ctable[i].getGreen());
        ct.m_blue  = new Integer(ctable[i].getBlue());
        ct.m_alpha  = ctable[i].getAlpha();
        c.add(ct);
      }
      // Going through setColormapVector clears current_colormap, so the next getColormap rebuilds
      // from these cells instead of returning an older map.
      setColormapVector(c);
    }

    //----------------------------------------------------------------------
    // getColormapVector
    //----------------------------------------------------------------------
    /**
         * Returns the colors.
         * @see #setColormapVector
         * @return a Vector containing the color values
         */
    protected Vector getColormapVector ()
    {
        if (m_colormap == null)
            return (null);
        if ((m_colormap == null) ||
            (m_colormap.m_colors == null) ||
            (m_colormap.m_colors.m_cells == null))
            return (null);

        // Flattens each cell into five slots, value, red, green, blue and alpha; getColormap
        // relies on this layout when it divides the size by 5. Alpha may be null because it is
        // optional in parsed cells.
        Vector v = new Vector();
        Vector c = m_colormap.m_colors.m_cells;

        for (int i = 0; i < c.size(); i++)
        {
            Double value = ((CellPseudoColorType) c.elementAt(i)).m_value;
            Integer red = ((CellPseudoColorType) c.elementAt(i)).m_red;
            Integer green = ((CellPseudoColorType) c.elementAt(i)).m_green;
            Integer blue = ((CellPseudoColorType) c.elementAt(i)).m_blue;
            Double alpha = ((CellPseudoColorType) c.elementAt(i)).m_alpha;
            v.addElement(value);
            v.addElement(red);
            v.addElement(green);
            v.addElement(blue);
            v.addElement(alpha);
        }
        return v;
    }

    //----------------------------------------------------------------------
    // setColormapVector
    //----------------------------------------------------------------------
    /**
         * Set the colors.
         * @see #getColormapVector
         * @param colors a Vector containing the color values
         */
    protected void setColormapVector (Vector colors)
    {
        if (m_colormap == null)
            m_colormap = new ColormapType ();
        m_colormap.m_colors.m_cells = colors;
        // The new elements must be CellPseudoColorType objects, since the colormap getters and
        // writers cast to that type. Clearing the cache keeps getColormap from returning colors
        // built from the previous list.
        current_colormap = null;
    }

    //----------------------------------------------------------------------
    // getVATName
    //----------------------------------------------------------------------
    /**
         * Returns the vatTableName.
         * @see #setVATName
         * @return a String containing the value attribute table name
         */
    public String getVATName ()
    {
        // Not checked by validate. Both writers emit it only when it is non-null.
        return (m_vatTableName);
    }

    //----------------------------------------------------------------------
    // setVATName
    //----------------------------------------------------------------------
    /**
         * Set the vatTableName.
         * @see #getVATName
         * @param vatTableName a String containing the value attribute table name
         */
    public void setVATName (String vatTableName)
    {
        m_vatTableName = vatTableName;
    }

    /**
     * Resets only the plain fields. The NODATA, scaling, bin, statistics, grayscale and colormap
     * sections and the colormap cache are left alone, so populateMetadata replaces a section only
     * when the parsed element contains it.
     */
    protected void initialize ()
    {
        m_layerNumber = null;

        // layerDimensionOrdinate
        m_layerDimensionOrdinate = null;

        // layerID
        m_layerID = null;

        // description
        m_description = null;

        // bitmap_mask
        m_bitmapMask = null;
        // Cleared so that a later parse without an empty bitmapMask element writes an explicit
        // true or false.
        m_bitmapMaskDefault = false;

        // vatTableName
        m_vatTableName = null;
    }

    /**
     * Checks in a fixed order and stops at the first failure, so the message names only the
     * earliest missing item: with both layerNumber and layerID null it ends in ::layerNumber.
     * NODATA, description, bitmap mask and VAT name are not checked, and the method returns true
     * whenever it does not throw.
     */
    protected boolean validate () throws GeoRasterException
    {
        // layerNumber
        if (m_layerNumber == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerNumber");

        // layerDimensionOrdinate
        if (m_layerDimensionOrdinate == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerDimensionOrdinate");

        // layerID
        if (m_layerID == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerID");

        // ScalingFunctionType
        if (m_scalingFunction != null)
            m_scalingFunction.validate ();

        // BinFunctionType
        if (m_binFunction != null)
            m_binFunction.validate ();

        // StatisticDatasetType
        if (m_statisticDataset != null)
            m_statisticDataset.validate ();

        // Grayscale
        if (m_grayscale != null)
            m_grayscale.validate ();

        // Colormap
        if (m_colormap != null)
            m_colormap.validate ();
        
        return true;
    }

    /**
     * With a title, the object is preceded by a "title": line and shifted six spaces, and data
     * lines sit four spaces further in. For an indent of two spaces and a title, the key starts at
     * column 2, the brace at 8 and the fields at 12. Without a title the brace starts at the
     * indent.
     */
    protected String getJSONString (String indent , String title) throws GeoRasterException
    {
        String indentPad = "";
        String json = "";
        String dataIndent = "";
        if (title != null)
        {
            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";
        }

        json = json + indent + indentPad +"{\n";
        dataIndent = indent + indentPad + "    ";

        // layerNumber
        if (m_layerNumber == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerNumber");
        // The required values are checked again here because this method can be called without
        // validate. layerNumber is always the first field, so it has no leading comma, while every
        // later field starts with a comma and a newline.
        json = json + dataIndent + "\"layerNumber\":" + m_layerNumber.longValue ();

        // layerDimensionOrdinate
        if (m_layerDimensionOrdinate == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerDimensionOrdinate");
        json = json + ",\n" + dataIndent + "\"layerDimensionOrdinate\":" + 
                m_layerDimensionOrdinate.longValue ();

        // layerID
        json = json + ",\n" + dataIndent + "\"layerID\":\"" + JGeoRasterMeta.escapeJSON(m_layerID) + "\"";

        // description
        if (m_description != null && m_description.size () > 0)
        {
            // Descriptions are concatenated with no separator and escaped once as a whole, so two
            // entries "a" and "b" appear as "ab".
            String desc = "";
            for (int i = 0; i < m_description.size (); i++)
                desc = desc + (String) m_description.elementAt (i);
            json = json + ",\n" + dataIndent + "\"description\":\"" + JGeoRasterMeta.escapeJSON(desc) + "\"";
        }

        // bitmap_mask // default = false.
        if (m_bitmapMask != null)
        {
            // Both branches write false for a mask parsed from an empty element; only the XML
            // writer treats the default case differently, by writing an empty element.
            if (m_bitmapMask == false && m_bitmapMaskDefault)
                json = json + ",\n" + dataIndent + "\"bitmapMask\":false";
            else
                json = json + ",\n" + dataIndent + "\"bitmapMask\":" + m_bitmapMask.booleanValue();
        }

      // NODATA
     if (m_NODATA != null){
       // Each section writer receives dataIndent and its key and returns text with no trailing
       // separator, so the comma and newline are added here, before its output.
       json = json + ",\n" + m_NODATA.getJSONString(dataIndent, "NODATA");
     }
        // ScalingFunctionType
        if (m_scalingFunction != null)
            json = json + ",\n" +m_scalingFunction.getJSONString (dataIndent , "scalingFunction");

        // BinFunctionType
        if (m_binFunction != null)
            json = json + ",\n" + m_binFunction.getJSONString (dataIndent , "binFunction");

        // StatisticDatasetType
        if (m_statisticDataset != null)
            json = json + ",\n" +m_statisticDataset.getJSONString (dataIndent , "statisticDataset");

        // Grayscale
        if (m_grayscale != null)
            json = json + ",\n" +m_grayscale.getJSONString (dataIndent , "grayScale");

        // Colormap
        if (m_colormap != null)
            json = json + ",\n" +m_colormap.getJSONString (dataIndent , "colorMap");

        // vatTableName
        if (m_vatTableName != null)
            json = json + ",\n" + dataIndent + "\"vatTableName\":\"" + m_vatTableName + "\"";

        // The closing brace lines up with the opening one, at the indent plus the title pad.
        json = json + "\n" + indent + indentPad + "}";
        return json;
    }

    /**
     * Opens and closes with m_name as the element name and indents each level by two spaces.
     * Children are written in a fixed order, but populateMetadata matches children by name, so a
     * parse of this output does not depend on that order.
     */
    protected String getXMLString (String indent) throws GeoRasterException
    {
        String xml = indent + "<" + m_name + ">\n";

        // layerNumber
        if (m_layerNumber == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerNumber");
        xml = xml + indent + "  " + "<layerNumber>" + m_layerNumber.longValue () + "</layerNumber>\n";

        // layerDimensionOrdinate
        if (m_layerDimensionOrdinate == null)
            throw new GeoRasterException 
                ("Invalid metadata::" + m_name + "::layerDimensionOrdinate");
        xml = xml + indent + "  " + "<layerDimensionOrdinate>" +
                m_layerDimensionOrdinate.longValue () + "</layerDimensionOrdinate>\n";

        // layerID
        if (m_layerID == null)
            xml = xml + indent + "  " + "<layerID/>\n";
        else
            xml = xml + indent + "  " + "<layerID>" + JGeoRasterMeta.escapeXML(m_layerID) + "</layerID>\n";

        // description
        if (m_description != null && m_description.size () > 0)
        {
            // One description element per entry, each escaped through JGeoRasterMeta.escapeXML, so
            // the order is kept across a parse and a write.
            for (int i = 0; i < m_description.size (); i++)
                xml = xml + indent + "  " + "<description>" + JGeoRasterMeta.escapeXML((String) m_description.elementAt (i)) + "</description>\n";
        }

        // bitmap_mask // default = false.
        if (m_bitmapMask != null)
        {
            // The comparison unboxes the Boolean, which cannot be null inside this branch. A mask
            // read from an empty element is written back as an empty element.
            if (m_bitmapMask == false && m_bitmapMaskDefault)
                xml = xml + indent + "  " + "<bitmapMask></bitmapMask>\n";
            else
                xml = xml + indent + "  " + "<bitmapMask>" + m_bitmapMask.booleanValue() + "</bitmapMask>\n";
        }

      // NODATA
      if (m_NODATA != null)
        xml = xml + m_NODATA.getXMLString(indent + "  ");

        // ScalingFunctionType
        if (m_scalingFunction != null)
            xml = xml + m_scalingFunction.getXMLString (indent + "  ");

        // BinFunctionType
        if (m_binFunction != null)
            xml = xml + m_binFunction.getXMLString (indent + "  ");

        // StatisticDatasetType
        if (m_statisticDataset != null)
            xml = xml + m_statisticDataset.getXMLString (indent + "  ");

        // Grayscale
        if (m_grayscale != null)
            xml = xml + m_grayscale.getXMLString (indent + "  ");

        // Colormap
        if (m_colormap != null)
            xml = xml + m_colormap.getXMLString (indent + "  ");

        // vatTableName
        if (m_vatTableName != null)
            xml = xml + indent + "  " + "<vatTableName>" + m_vatTableName + "</vatTableName>\n";

        // The closing tag uses the same m_name as the opening tag, so the name set at construction
        // must not be null.
        xml = xml + indent + "</" + m_name + ">\n";
        return xml;
    }

    /**
     * Each element child is matched by name, case-insensitively, and any exception while reading
     * one child is caught and printed only in debug mode. A bad child leaves its field at the
     * reset value, and the loop goes on: <layerNumber>abc</layerNumber> leaves layerNumber null,
     * and validate later reports it.
     */
    protected void populateMetadata (Node node)
    {
        // Runs first so that the plain fields from any earlier parse do not survive; with a null
        // node, the sub-layer ends up reset with a null description.
        initialize ();
        if (node == null)
            return;

        // The node must be an Element. Any other Node type raises ClassCastException here, outside
        // the per-child try block.
        NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
        // Created only after the null check, so a parsed sub-layer with no description elements
        // ends with an empty Vector rather than null.
        m_description = new Vector();

        for (int i = 0; i < children.getLength (); i++)
        {
            Node childNode = children.item (i);
            if (!(childNode instanceof org.w3c.dom.Element))
                continue;
            org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
            String name = child.getNodeName ();
            // Only the first child node's value is read. For an empty element it is null, which
            // the bitmapMask branch treats as the default, while the numeric fields fail to parse
            // and are skipped.
            String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

            try
            {
                // A repeated element overwrites the earlier value for single-valued fields, while
                // description elements accumulate.
                if (name.equalsIgnoreCase ("layerNumber"))
                    m_layerNumber = new Integer(value);
                else if (name.equalsIgnoreCase ("layerDimensionOrdinate"))
                    m_layerDimensionOrdinate = new Integer(value);
                else if (name.equalsIgnoreCase ("layerID"))
                    m_layerID = value;
                else if (name.equalsIgnoreCase ("description"))
                    m_description.add(value);
                else if (name.equalsIgnoreCase ("bitmapMask"))
                {
                    // default false.
                    if (value == null)
                    {
                        // Records that the element was empty, so the XML writer can emit it empty
                        // again instead of writing false.
                        m_bitmapMaskDefault = true;
                        m_bitmapMask = new Boolean (false);
                    }
                    else
                        m_bitmapMask = new Boolean(value);
                }
                else if (name.equalsIgnoreCase ("NODATA"))
                {
                  // Each section gets a new object before it is filled, so a repeated section
                  // element replaces the earlier one rather than merging with it.
                  m_NODATA = new NODATAType ();
                  m_NODATA.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("scalingFunction"))
                {
                    m_scalingFunction = new ScalingFunctionType ();
                    m_scalingFunction.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("binFunction"))
                {
                    m_binFunction = new BinFunctionType ();
                    m_binFunction.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("statisticDataset"))
                {
                    m_statisticDataset = new StatisticDatasetType ();
                    m_statisticDataset.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("grayscale"))
                {
                    m_grayscale = new GrayscaleType ();
                    m_grayscale.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("colorMap"))
                {
                    m_colormap = new ColormapType ();
                    // The cached GeorColormap is dropped because the colors are about to be
                    // replaced by the parsed ones.
                    current_colormap = null;
                    m_colormap.populateMetadata (child);
                }
                else if (name.equalsIgnoreCase ("vatTableName"))
                    m_vatTableName = value;
            }
            catch (Exception e)
            {
                // JGeoRaster.m_debug only decides whether the stack trace is printed. The
                // exception is never rethrown, and parsing continues with the next child.
                if (JGeoRaster.m_debug)
                    e.printStackTrace ();
            }
        }
    }

    /**
     * Holds discrete NODATA values as Double, ranges as ExtentType objects and an optional mask
     * flag. Both lists start empty and are replaced, never set to null, by the outer class's
     * delete methods.
     */
    class NODATAType
    {
        Vector m_value = new Vector();
        Vector m_range = new Vector();
        Boolean m_mask = null;

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            // The lists are cleared first, so a parse into an existing object does not append to
            // old entries. m_mask is not cleared and keeps any earlier value when no mask element
            // appears.
            m_value.removeAllElements ();
            m_range.removeAllElements ();
            NodeList children = L2.getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    // Each value element is parsed on its own, so one that is not a valid double
                    // is skipped and the others are kept.
                    if (name.equalsIgnoreCase ("value"))
                      m_value.addElement (new Double(value));
                    else if (name.equalsIgnoreCase ("range"))
                    {
                        ExtentType f = new ExtentType ("range");
                        // If ExtentType.populateMetadata throws, the addElement call below is
                        // skipped and that range is dropped from the list.
                        f.populateMetadata (child);
                        m_range.addElement (f);
                    }
                    else if (name.equalsIgnoreCase ("mask"))
                      m_mask = new Boolean(value);
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }

        /**
         * The first flag decides whether a field needs a leading comma, so any mix of values,
         * ranges and mask produces correct separators. Values [0, 255] with a mask of true give
         * "values":[0.0,255.0], then a comma, a newline and "mask":true. An empty section writes
         * an empty object.
         */
        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";
            boolean first = true;

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // values
            if (m_value != null && m_value.size () > 0)
            {
              json = json + dataIndent + "\"values\":[";
              for (int i = 0; i < m_value.size(); i++) {
                if (i == 0)
                  json = json + ((Double)m_value.elementAt(i)).doubleValue();
                else
                  json = json + "," +((Double)m_value.elementAt(i)).doubleValue();
              }
              json = json + "]";
              first = false;
            }

        // ranges
        if (m_range != null && m_range.size () > 0)
          {
              if (first)
                  json = json + dataIndent + "\"ranges\":[";
              else
                  json = json + ",\n" + dataIndent + "\"ranges\":[";
              // Each range is written through ExtentType.getJSONString with no title, ten spaces
              // further in than the key.
              for (int i = 0; i < m_range.size (); i++)
              {
                  if (i == 0)
                      json = json + ((ExtentType) m_range.elementAt (i)).getJSONString (dataIndent + "          ", null);
                  else
                      json = json + ",\n" +
                        ((ExtentType) m_range.elementAt (i)).getJSONString (dataIndent + "          ", null);
              }
              json = json + dataIndent + "          ]";
              first = false;
           }

        // mask
        if (m_mask != null)
          {
            if (first)
              json = json + dataIndent + "\"mask\":" + m_mask.booleanValue();
            else
              json = json + ",\n" + dataIndent + "\"mask\":" + m_mask.booleanValue();
          }

          json = json + "\n" + indent + indentPad + "}";
          return json;
        }

        /**
         * Writes the values, then the ranges, then the mask, inside a NODATA element. An empty
         * section writes only the opening and closing tags.
         */
        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<NODATA>\n";

          // values
          if (m_value != null && m_value.size () > 0)
              {
              for (int i = 0; i < m_value.size(); i++) {
                // Values use the default double text, so a NODATA value of 255 is written as
                // 255.0.
                xml = xml + indent + "  " + "<value>" + ((Double)m_value.elementAt(i)).doubleValue() + "</value>\n";
              }
          }

          // ranges
          if (m_range != null && m_range.size () > 0)
            {
              for (int i = 0; i < m_range.size (); i++)
              {
                  xml = xml + ((ExtentType) m_range.elementAt (i)).getXMLString (indent + "  ");
              }
          }

          // mask
          if (m_mask != null)
            xml = xml + indent + "  " + "<mask>" + m_mask.booleanValue() + "</mask>\n";

          xml = xml + indent + "</NODATA>\n";
            return xml;
        }
    }

    /**
     * Holds four factors, each with a flag recording that its element was empty and was filled
     * with its default: 1 for a0 and b0, 0 for a1 and b1. Both writers use the flags to reproduce
     * the empty form.
     */
    class ScalingFunctionType
    {
        Double m_a0 = null;
        boolean m_a0Default = false;
        Double m_a1 = null;
        boolean m_a1Default = false;
        Double m_b0 = null;
        boolean m_b0Default = false;
        Double m_b1 = null;
        boolean m_b1Default = false;

        /**
         * Requires all four factors but checks none of their values, so a zero b0 passes.
         */
        boolean validate () throws GeoRasterException
        {
            // a0
            if (m_a0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a0");

            // a1
            if (m_a1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a1");

            // b0
            if (m_b0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b0");

            // b1
            if (m_b1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b1");

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // a0
            if (m_a0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a0");
            // With the default flag set, the literal 1 is written instead of 1.0. Otherwise the
            // default double text is used, so a parsed 2 is written as 2.0.
            if (m_a0.doubleValue () == 1 && m_a0Default)
                json = json + dataIndent + "\"a0\":1";
            else
                json = json + dataIndent + "\"a0\":" + m_a0.doubleValue ();

            // a1
            if (m_a1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a1");
            if (m_a1.doubleValue () == 0 && m_a1Default)
                json = json + ",\n" + dataIndent + "\"a1\":0";
            else
                json = json + ",\n" + dataIndent + "\"a1\":" + m_a1.doubleValue ();

            // b0
            if (m_b0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b0");
            if (m_b0.doubleValue () == 1 && m_b0Default)
                json = json + ",\n" + dataIndent + "\"b0\":1";
            else
                json = json + ",\n" + dataIndent + "\"b0\":" + m_b0.doubleValue ();

            // b1
            if (m_b1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b1");
            if (m_b1.doubleValue () == 0 && m_b1Default)
                json = json + ",\n" + dataIndent + "\"b1\":0";
            else
                json = json + ",\n" + dataIndent + "\"b1\":" + m_b1.doubleValue ();

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<scalingFunction>\n";

            // a0
            if (m_a0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a0");
            // A defaulted factor is written as an empty a0 element, so a later parse marks it
            // default again. An explicit 1 read from the document is written as 1.0.
            if (m_a0.doubleValue () == 1 && m_a0Default)
                xml = xml + indent + "  " + "<a0></a0>\n";
            else
                xml = xml + indent + "  " + "<a0>" + m_a0.doubleValue () + "</a0>\n";

            // a1
            if (m_a1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::a1");
            if (m_a1.doubleValue () == 0 && m_a1Default)
                xml = xml + indent + "  " + "<a1></a1>\n";
            else
                xml = xml + indent + "  " + "<a1>" + m_a1.doubleValue () + "</a1>\n";

            // b0
            if (m_b0 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b0");
            if (m_b0.doubleValue () == 1 && m_b0Default)
                xml = xml + indent + "  " + "<b0></b0>\n";
            else
                xml = xml + indent + "  " + "<b0>" + m_b0.doubleValue () + "</b0>\n";

            // b1
            if (m_b1 == null)
                throw new GeoRasterException 
                    ("Invalid metadata::scalingFunction+::b1");
            if (m_b1.doubleValue () == 0 && m_b1Default)
                xml = xml + indent + "  " + "<b1></b1>\n";
            else
                xml = xml + indent + "  " + "<b1>" + m_b1.doubleValue () + "</b1>\n";

            xml = xml + indent + "</scalingFunction>\n";
            return xml;
        }

        /**
         * Factors are not reset first, so a factor missing from the element keeps its prior value.
         * SubLayerInfo.populateMetadata always passes a new object, so there every factor starts
         * null.
         */
        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("a0"))
                    {
                        // default 1
                        if (value == null)
                        {
                            // An empty <a0/> gives a0 = 1 with the default flag set, while
                            // <a0>1</a0> gives 1 with the flag clear; the two are written
                            // differently.
                            m_a0 = new Double (1);
                            m_a0Default = true;
                        }
                        else
                            m_a0 = new Double (value);
                    }
                    else if (name.equalsIgnoreCase ("a1"))
                    {
                        // default 0
                        if (value == null)
                        {
                            m_a1 = new Double (0);
                            m_a1Default = true;
                        }
                        else
                            m_a1 = new Double (value);
                    }
                    else if (name.equalsIgnoreCase ("b0"))
                    {
                        // default 1
                        if (value == null)
                        {
                            m_b0 = new Double (1);
                            m_b0Default = true;
                        }
                        else
                            m_b0 = new Double (value);
                    }
                    else if (name.equalsIgnoreCase ("b1"))
                    {
                        // default 0
                        if (value == null)
                        {
                            m_b1 = new Double (0);
                            m_b1Default = true;
                        }
                        else
                            m_b1 = new Double (value);
                    }
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * The type comes from the element's type attribute, and the bin definition from a
     * binFunctionData child parsed by SegmentationDataType. The table name is required by validate
     * and by both writers.
     */
    class BinFunctionType
    {
        String m_binType;
        /**
         * Created with the object under the name binFunctionData and filled in place by
         * populateMetadata, never replaced, so the null checks below cannot fail for it in this
         * class.
         */
        SegmentationDataType m_binFunctionData = new SegmentationDataType ("binFunctionData");
        String m_binTableName;

        boolean validate () throws GeoRasterException
        {
            // SegmentationData
            if (m_binFunctionData == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binFunctionData");
            m_binFunctionData.validate ();

            // binTableName
            if (m_binTableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binTableName");

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // binType
            json = json + dataIndent + "\"binType\":\"" + m_binType + "\"";

            // SegmentationData
            if (m_binFunctionData == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binFunctionData");
            // In JSON the definition appears under the key binDefinition, not under the XML
            // element name.
            json = json + ",\n" + m_binFunctionData.getJSONString (dataIndent , "binDefinition");

            // binTableName
            if (m_binTableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binTableName");
            json = json + ",\n" + dataIndent + "\"binTableName\":\"" + m_binTableName + "\"";

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            // The bin type is written as an attribute of the binFunction element, not as a child
            // element, exactly as it is stored.
            String xml = indent + "<binFunction type=\"" + m_binType + "\">\n";

            // SegmentationData
            if (m_binFunctionData == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binFunctionData");
            xml = xml + m_binFunctionData.getXMLString (indent + "  ");

            // binTableName
            if (m_binTableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::binFunction::binTableName");
            xml = xml + indent + "  " + "<binTableName>" + m_binTableName + "</binTableName>\n";

            xml = xml + indent + "</binFunction>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            // The type is taken as the attribute's text, with no check against the BIN_TYPE
            // constants.
            m_binType = L2.getAttribute ("type");
            NodeList children = L2.getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("binFunctionData"))
                        m_binFunctionData.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("binTableName"))
                        m_binTableName = value;
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * A sampling window: an origin cell coordinate plus a height in rows and a width in columns.
     * The sampling-window getters and setters in SubLayerInfo read and write these fields
     * directly.
     */
    class RectangularWindowType
    {
        /**
         * The origin is filled in place by populateMetadata and by setSamplingWindowOrigin, so it
         * is never replaced.
         */
        CellCoordinateType m_origin = new CellCoordinateType ("origin");
        Integer m_rowHeight;
        Integer m_columnWidth;

        boolean validate () throws GeoRasterException
        {
            // origin
            if (m_origin == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::origin");
            m_origin.validate ();

            // rowHeight
            if (m_rowHeight == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::rowHeight");

            // columnWidth
            if (m_columnWidth == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::columnWidth");

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // origin
            if (m_origin == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::origin");
            // The origin is the first member, so its text gets no leading comma.
            json = json + m_origin.getJSONString (dataIndent , "origin");

            // rowHeight
            if (m_rowHeight == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::rowHeight");
            json = json + ",\n" + dataIndent + "\"rowHeight\":" + m_rowHeight.longValue ();

            // columnWidth
            if (m_columnWidth == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::columnWidth");
            json = json + ",\n" + dataIndent + "\"columnWidth\":" + m_columnWidth.longValue ();

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<samplingWindow>\n";

            // origin
            if (m_origin == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::origin");
            xml = xml + m_origin.getXMLString (indent + "  ");

            // rowHeight
            if (m_rowHeight == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::rowHeight");
            xml = xml + indent + "  " + "<rowHeight>" + m_rowHeight.longValue () + "</rowHeight>\n";

            // columnWidth
            if (m_columnWidth == null)
                throw new GeoRasterException 
                    ("Invalid metadata::samplingWindow::columnWidth");
            xml = xml + indent + "  " + "<columnWidth>" + m_columnWidth.longValue () + "</columnWidth>\n";

            xml = xml + indent + "</samplingWindow>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("origin"))
                        m_origin.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("rowHeight"))
                        m_rowHeight = new Integer(value);
                    else if (name.equalsIgnoreCase ("columnWidth"))
                        m_columnWidth = new Integer(value);
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * One histogram bin: a cell value and how many cells hold it. Both are required, and in XML
     * they are attributes of a cell element.
     */
    class CellCountType
    {
        Double m_value;
        Integer m_count;

        boolean validate () throws GeoRasterException
        {
            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");

            // count
            if (m_count == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::count");

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String json = "";
            String indentPad = "";
            String dataIndent = "";

            if (title != null)
            {
                json = json + indent + "\"" + title + "\":\n";
                indentPad = indentPad + "      ";
            }

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");
            json = json + dataIndent + "\"value\":" + m_value.doubleValue ();

            // count
            if (m_count == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::count");
            // The count is written through doubleValue, so 12 appears as 12.0 in JSON, while the
            // XML writer gives 12. The comma here follows the indent rather than ending the
            // previous line.
            json = json + dataIndent + ",\"count\":" + m_count.doubleValue ();

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<cell";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");
            xml = xml + " value=\"" + m_value.doubleValue () + "\"";

            // count
            if (m_count == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::count");
            xml = xml + " count=\"" + m_count.longValue () + "\"";

            xml = xml + "/>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            try
            {
              // Reads the value and count attributes. If the value parses but the count does not,
              // the cell keeps its value with a null count, which validate and both writers
              // reject.
              m_value = new Double(L2.getAttribute ("value"));
              m_count = new Integer(L2.getAttribute ("count"));
            }
            catch (Exception e)
            {
                if (JGeoRaster.m_debug)
                    e.printStackTrace ();
            }
        }
    }

    /**
     * The list of CellCountType cells. validate and both writers require at least one cell.
     */
    class RasterCountType
    {
        Vector m_cells = new Vector();

        boolean validate () throws GeoRasterException
        {
            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::histogram::counts");
            for (int i = 0; i < m_cells.size (); i++)
                ((CellCountType) m_cells.elementAt (i)).validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String json = "";
            String indentPad = "";
            String dataIndent = "";

            // The JSON starts with the indent and a newline, then the array bracket six spaces
            // further in, with each cell four spaces beyond that.
            json = json + indent + "\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"[\n";
            dataIndent = indent + indentPad + "    ";

            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::histogram::counts");
            for (int i = 0; i < m_cells.size (); i++)
            {
                if (i == 0)
                    json = json + ((CellCountType) m_cells.elementAt (i)).getJSONString (dataIndent, null);
                else
                    json = json + ",\n" +
                        ((CellCountType) m_cells.elementAt (i)).getJSONString (dataIndent, null);
            }

            json = json + "\n" + indent + indentPad + "]";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<counts>\n";

            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::histogram::counts");
            for (int i = 0; i < m_cells.size (); i++)
                xml = xml + ((CellCountType) m_cells.elementAt (i)).getXMLString (indent + "  ");

            xml = xml +  indent + "</counts>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            // Cleared before parsing so that a repeated counts element replaces the earlier cells
            // rather than adding to them.
            m_cells.removeAllElements ();
            NodeList children = L2.getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("cell"))
                    {
                        CellCountType f = new CellCountType ();
                        f.populateMetadata (child);
                        m_cells.addElement (f);
                    }
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * A histogram's cells in m_counts and an optional table name. m_counts is created here and
     * never set to null in this class, so the either-or check never passes on the table name
     * alone; the counts must still hold a cell.
     */
    class HistogramType
    {
        RasterCountType m_counts = new RasterCountType ();
        String m_tableName;

        boolean validate () throws GeoRasterException
        {
            // counts, tableName
            if (m_counts == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::histogram");
            if (m_counts != null)
                m_counts.validate ();
            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // counts, tableName
            if (m_counts == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::histogram");
            if (m_counts != null)
                json = json + dataIndent + "\"counts\":\n" +
                    m_counts.getJSONString (dataIndent + "       ", null);
            else if (m_tableName != null)
                json = json + dataIndent + "counts:\"" + m_tableName + "\"";

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<histogram>\n";

            // counts, tableName
            if (m_counts == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::histogram");
            // XML writes the counts and the table name whenever each is present, while the JSON
            // writer above writes only one of them.
            if (m_counts != null)
                xml = xml + m_counts.getXMLString (indent + "  ");
            if (m_tableName != null)
                xml = xml + indent + "  " + "<tableName>" + m_tableName + "</tableName>\n";

            xml = xml + indent + "</histogram>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("counts"))
                        m_counts.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("tableName"))
                        m_tableName = value;
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * The statistics of a sub-layer. The sampling window and the histogram exist from construction
     * and are filled in place, while the other values stay null until they are set or parsed.
     */
    class StatisticDatasetType
    {
        Integer m_samplingFactor = null;
        // default value 1.
        boolean m_samplingFactorDefault = false;
        RectangularWindowType m_samplingWindow = new RectangularWindowType ();
        Double m_min = null;
        Double m_max = null;
        Double m_mean = null;
        Double m_median = null;
        Double m_modeValue = null;
        Double m_STD = null;
        HistogramType m_histogram = new HistogramType ();

        /**
         * Every scalar statistic is required. The window is always checked, and the histogram,
         * which is never null here, requires at least one cell.
         */
        boolean validate () throws GeoRasterException
        {
            // samplingFactor
            if (m_samplingFactor == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingFactor");

            // samplingWindow
            if (m_samplingWindow == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingWindow");
            m_samplingWindow.validate ();

            // min
            if (m_min == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::min");

            // max
            if (m_max == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::max");

            // mean
            if (m_mean == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::mean");

            // median
            if (m_median == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::median");

            // modeValue
            if (m_modeValue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::modeValue");

            // STD
            if (m_STD == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::STD");

            // histogram
            if (m_histogram != null)
                m_histogram.validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // samplingFactor
            if (m_samplingFactor == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingFactor");
            // A factor parsed from an empty element is written as 1; any other factor is written
            // through longValue.
            if (m_samplingFactor.longValue() == 1 && m_samplingFactorDefault)
                json = json + dataIndent + "\"samplingFactor\":1";
            else
                json = json + dataIndent + "\"samplingFactor\":" + m_samplingFactor.longValue ();

            // samplingWindow
            if (m_samplingWindow == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingWindow");
            json = json + ",\n" + m_samplingWindow.getJSONString (dataIndent , "samplingWindow");

            // min
            if (m_min == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::min");
            // JSON keys are uppercase (MIN, MAX, MEAN, MEDIAN, MODELVALUE, STD), while the XML
            // writer uses the lowercase or mixed element names that populateMetadata reads.
            json = json + ",\n" + dataIndent + "\"MIN\":" + m_min.doubleValue ();

            // max
            if (m_max == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::max");
            json = json + ",\n" + dataIndent + "\"MAX\":" + m_max.doubleValue ();

            // mean
            if (m_mean == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::mean");
            json = json + ",\n" + dataIndent + "\"MEAN\":" + m_mean.doubleValue ();

            // median
            if (m_median == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::median");
            json = json + ",\n" + dataIndent + "\"MEDIAN\":" + m_median.doubleValue ();

            // modeValue
            if (m_modeValue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::modeValue");
            json = json + ",\n" + dataIndent + "\"MODELVALUE\":" + m_modeValue.doubleValue ();

            // STD
            if (m_STD == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::STD");
            json = json + ",\n" + dataIndent + "\"STD\":" + m_STD.doubleValue ();

            // histogram
            if (m_histogram != null)
                json = json + ",\n" + m_histogram.getJSONString (dataIndent , "histogram");

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<statisticDataset>\n";

            // samplingFactor
            if (m_samplingFactor == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingFactor");
            if (m_samplingFactor.longValue() == 1 && m_samplingFactorDefault)
                xml = xml + indent + "  " + "<samplingFactor></samplingFactor>\n";
            else
                xml = xml + indent + "  " + "<samplingFactor>" + m_samplingFactor.longValue () + "</samplingFactor>\n";

            // samplingWindow
            if (m_samplingWindow == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::samplingWindow");
            xml = xml + m_samplingWindow.getXMLString (indent + "  ");

            // min
            if (m_min == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::min");
            xml = xml + indent + "  " + "<min>" + m_min.doubleValue () + "</min>\n";

            // max
            if (m_max == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::max");
            xml = xml + indent + "  " + "<max>" + m_max.doubleValue () + "</max>\n";

            // mean
            if (m_mean == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::mean");
            xml = xml + indent + "  " + "<mean>" + m_mean.doubleValue () + "</mean>\n";

            // median
            if (m_median == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::median");
            xml = xml + indent + "  " + "<median>" + m_median.doubleValue () + "</median>\n";

            // modeValue
            if (m_modeValue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::modeValue");
            xml = xml + indent + "  " + "<modeValue>" + m_modeValue.doubleValue () + "</modeValue>\n";

            // STD
            if (m_STD == null)
                throw new GeoRasterException 
                    ("Invalid metadata::statisticDataset::STD");
            xml = xml + indent + "  " + "<STD>" + m_STD.doubleValue () + "</STD>\n";

            // histogram
            if (m_histogram != null)
                xml = xml + m_histogram.getXMLString (indent + "  ");

            xml = xml + indent + "</statisticDataset>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("samplingFactor"))
                    {
                        // default 1.
                        if (value == null)
                        {
                            // An empty samplingFactor element becomes 1 with the default flag set,
                            // which the XML writer turns back into an empty element.
                            m_samplingFactor = new Integer(1);
                            m_samplingFactorDefault = true;
                        }
                        else
                          m_samplingFactor = new Integer(value);
                    }
                    else if (name.equalsIgnoreCase ("samplingWindow"))
                        m_samplingWindow.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("min"))
                        m_min = new Double(value);
                    else if (name.equalsIgnoreCase ("max"))
                        m_max = new Double(value);
                    else if (name.equalsIgnoreCase ("mean"))
                        m_mean = new Double(value);
                    else if (name.equalsIgnoreCase ("median"))
                        m_median = new Double(value);
                    else if (name.equalsIgnoreCase ("modeValue"))
                        m_modeValue = new Double(value);
                    else if (name.equalsIgnoreCase ("STD"))
                        m_STD = new Double(value);
                    else if (name.equalsIgnoreCase ("histogram"))
                        m_histogram.populateMetadata (child);
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * One grayscale entry mapping a cell value to a gray level. Its messages include the enclosing
     * sub-layer name through m_name.
     */
    class CellGrayType
    {
        Double m_value;
        Integer m_gray;

        boolean validate () throws GeoRasterException
        {
            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::value");

            // gray
            if (m_gray == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::gray");

            return true;
        }

        /**
         * The title is ignored and the object starts directly at the indent, because
         * RasterGrayType supplies the surrounding array.
         */
        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + indentPad + "{\n";
            dataIndent = indent + indentPad + "    ";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::value");
            json = json + dataIndent + "\"value\":" + m_value.doubleValue ();

            // gray
            if (m_gray == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::gray");
            json = json + ",\n" + dataIndent + "\"gray\":" + m_gray.intValue ();

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<cell";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::value");
            xml = xml + " value=\"" + m_value.doubleValue () + "\"";

            // gray
            if (m_gray == null)
                throw new GeoRasterException 
                    ("Invalid metadata::" + m_name + "::cell::gray");
            xml = xml + " gray=\"" + m_gray.intValue () + "\"";

            xml = xml + "/>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            try
            {
                // Reads the value and gray attributes. If the gray attribute does not parse, the
                // value is kept and gray stays null, which validate rejects.
                m_value = new Double(L2.getAttribute ("value"));
                m_gray = new Integer(L2.getAttribute ("gray"));
            }
            catch (Exception e)
            {
                if (JGeoRaster.m_debug)
                    e.printStackTrace ();
            }
        }
    }

    /**
     * The list of CellGrayType cells. validate and both writers require at least one cell.
     */
    class RasterGrayType
    {
        Vector m_cells = new Vector();

        boolean validate () throws GeoRasterException
        {
            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::grays::cell");
            for (int i = 0; i < m_cells.size (); i++)
                ((CellGrayType) m_cells.elementAt (i)).validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            // No title line and no extra pad are added, so the array bracket lands at the given
            // indent; GrayscaleType writes the "grays": key itself.
            json = json + indent + indentPad +"[\n";
            dataIndent = indent + indentPad + "    ";

            // Cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::grays::cell");
            for (int i = 0; i < m_cells.size (); i++)
            {
                if (i == 0)
                    json = json + ((CellGrayType) m_cells.elementAt (i)).getJSONString (dataIndent, "");
                else
                    json = json + ",\n" +
                        ((CellGrayType) m_cells.elementAt (i)).getJSONString (dataIndent, "");
            }

            json = json + "\n" + indent + indentPad + "]";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<grays>\n";

            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::grays::cell");
            for (int i = 0; i < m_cells.size (); i++)
                xml = xml + ((CellGrayType) m_cells.elementAt (i)).getXMLString (indent + "  ");

            xml = xml + indent + "</grays>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            m_cells.removeAllElements ();
            NodeList children = L2.getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("cell"))
                    {
                        CellGrayType f = new CellGrayType ();
                        f.populateMetadata (child);
                        m_cells.addElement (f);
                    }
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * Gray levels as a cell list plus an optional table name. m_grays is never null here, so
     * validate and both writers require at least one gray cell even when a table name is set.
     */
    class GrayscaleType
    {
        RasterGrayType m_grays = new RasterGrayType ();
        String m_tableName;

        boolean validate () throws GeoRasterException
        {
            // grays, tableName
            if (m_grays == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::grayScale");
            if (m_grays != null)
                m_grays.validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // grays, tableName
            if (m_grays == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::grayScale");
            if (m_grays != null)
                json = json + dataIndent + "\"grays\":\n" + m_grays.getJSONString (dataIndent , "grays");
            else if (m_tableName != null)
                json = json + dataIndent + "\"grays\":\"" + m_tableName + "\"";

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<grayScale>\n";

            // grays, tableName
            if (m_grays == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::grayScale");
            // XML writes both the grays and the table name when each is present.
            if (m_grays != null)
                xml = xml + m_grays.getXMLString (indent + "  ");
            if (m_tableName != null)
                xml = xml + indent + "  " + "<tableName>" + m_tableName + "</tableName>\n";

            xml = xml + indent + "</grayScale>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("grays"))
                        m_grays.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("tableName"))
                        m_tableName = value;
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * One colormap entry: value, red, green and blue are required, and alpha is optional and not
     * checked by validate.
     */
    class CellPseudoColorType
    {
        Double m_value = null;
        Integer m_red = null;
        Integer m_green = null;
        Integer m_blue = null;
        Double m_alpha = null;

        boolean validate () throws GeoRasterException
        {
            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");

            // red
            if (m_red == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::red");

            // green
            if (m_green == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::green");

            // blue
            if (m_blue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::blue");

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + indentPad + "{\n";
            dataIndent = indent + indentPad + "    ";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");
              // A value with no fractional part is written as an integer, so 3.0 becomes 3 while
              // 2.5 stays 2.5. The same rule applies to alpha below and to the XML writer.
              if (m_value.doubleValue()== m_value.longValue())
                json = json + dataIndent + "\"value\":" + m_value.longValue();
              else
                json = json + dataIndent + "\"value\":" + m_value.doubleValue();
            
            // red
            if (m_red == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::red");
            json = json + ",\n" + dataIndent + "\"red\":" + m_red.intValue ();

            // green
            if (m_green == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::green");
            json = json + ",\n" + dataIndent + "\"green\":" + m_green.intValue ();

            // blue
            if (m_blue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::blue");
            json = json + ",\n" + dataIndent + "\"blue\":" + m_blue.intValue ();

            // alpha
            if (m_alpha != null)
                if (m_alpha.doubleValue() == m_alpha.longValue())
                  json = json + ",\n" + dataIndent + "\"alpha\":" + m_alpha.longValue();
                else
                    json = json + ",\n" + dataIndent + "\"alpha\":" + m_alpha.doubleValue();

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<cell ";

            // value
            if (m_value == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::value");
            if (m_value.doubleValue()== m_value.longValue())
              xml = xml + "value=\"" + m_value.longValue() + "\" ";
            else
              xml = xml + "value=\"" + m_value.doubleValue() + "\" ";

            // red
            if (m_red == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::red");
            xml = xml + "red=\"" + m_red.intValue () + "\" ";

            // green
            if (m_green == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::green");
            xml = xml + "green=\"" + m_green.intValue () + "\" ";

            // blue
            if (m_blue == null)
                throw new GeoRasterException 
                    ("Invalid metadata::cell::blue");
            xml = xml + "blue=\"" + m_blue.intValue () + "\" ";

            // alpha
            if (m_alpha != null)
              if (m_alpha.doubleValue() == m_alpha.longValue())
                xml = xml + "alpha=\"" + m_alpha.longValue() + "\" ";
              else
                xml = xml + "alpha=\"" + m_alpha.doubleValue() + "\" ";

            xml = xml + "/>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            try
            {
                NamedNodeMap attrs = L2.getAttributes ();
                // Attribute names are matched case-sensitively, unlike element names elsewhere.
                // The first parse failure ends the loop, so any attributes after the bad one, in
                // the order the map returns them, stay null.
                for (int i = 0; i < attrs.getLength (); i++)
                {
                    if (attrs.item (i).getNodeName ().equals ("value"))
                        m_value = new Double(attrs.item (i).getNodeValue ());
                    else if (attrs.item (i).getNodeName ().equals ("red"))
                        m_red = new Integer(attrs.item (i).getNodeValue ());
                    else if (attrs.item (i).getNodeName ().equals ("green"))
                        m_green = new Integer(attrs.item (i).getNodeValue ());
                    else if (attrs.item (i).getNodeName ().equals ("blue"))
                        m_blue = new Integer(attrs.item (i).getNodeValue ());
                    else if (attrs.item (i).getNodeName ().equals ("alpha"))
                        m_alpha = new Double(attrs.item (i).getNodeValue ());
                }
            }
            catch (Exception e)
            {
                if (JGeoRaster.m_debug)
                    e.printStackTrace ();
            }
        }
    }

    /**
     * The list of CellPseudoColorType cells. validate and both writers require at least one cell.
     */
    class RasterPseudoColorType
    {
        Vector m_cells = new Vector();

        boolean validate () throws GeoRasterException
        {
            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::colors::cell");
            for (int i = 0; i < m_cells.size (); i++)
                ((CellPseudoColorType) m_cells.elementAt (i)).validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            // This writer emits its own "colors": key before the array, so ColormapType passes the
            // key as the title.
            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"[\n";
            dataIndent = indent + indentPad + "    ";

            // Cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::colors::cell");
            for (int i = 0; i < m_cells.size (); i++)
            {
                if (i == 0)
                    json = json + ((CellPseudoColorType) m_cells.elementAt (i)).getJSONString (dataIndent, "");
                else
                    json = json + ",\n" +
                        ((CellPseudoColorType) m_cells.elementAt (i)).getJSONString (dataIndent, "");
            }

            json = json + "\n" + indent + indentPad + "]";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<colors>\n";

            // cell
            if (m_cells == null || m_cells.size () == 0)
                throw new GeoRasterException 
                    ("Invalid metadata::colors::cell");
            for (int i = 0; i < m_cells.size (); i++)
                xml = xml + ((CellPseudoColorType) m_cells.elementAt (i)).getXMLString (indent + "  ");

            xml = xml + indent + "</colors>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            org.w3c.dom.Element L2 = (org.w3c.dom.Element) node;
            m_cells.removeAllElements ();
            NodeList children = L2.getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    if (name.equalsIgnoreCase ("cell"))
                    {
                        CellPseudoColorType f = new CellPseudoColorType ();
                        f.populateMetadata (child);
                        m_cells.addElement (f);
                    }
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }

    /**
     * Colors as a cell list plus an optional table name. m_colors is never null here, so validate
     * and both writers require at least one color cell even when a table name is set.
     */
    class ColormapType
    {
        RasterPseudoColorType m_colors = new RasterPseudoColorType ();
        String m_tableName;

        boolean validate () throws GeoRasterException
        {
            // colors, tableName
            if (m_colors == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::colormap");
            if (m_colors != null)
                m_colors.validate ();

            return true;
        }

        protected String getJSONString (String indent , String title) throws GeoRasterException
        {
            String indentPad = "";
            String json = "";
            String dataIndent = "";

            json = json + indent + "\"" + title + "\":\n";
            indentPad = indentPad + "      ";

            json = json + indent  + indentPad +"{\n";
            dataIndent = indent + indentPad + "    ";

            // colors, tableName
            if (m_colors == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::colormap");
            if (m_colors != null)
                json = json + m_colors.getJSONString (dataIndent , "colors");
            else if (m_tableName != null)
                json = json + dataIndent + "\"colors\":\"" + m_tableName + "\"";

            json = json + "\n" + indent + indentPad + "}";
            return json;
        }

        String getXMLString (String indent) throws GeoRasterException
        {
            String xml = indent + "<colorMap>\n";

            // colors, tableName
            if (m_colors == null && m_tableName == null)
                throw new GeoRasterException 
                    ("Invalid metadata::colormap");
            // XML writes both the colors and the table name when each is present.
            if (m_colors != null)
                xml = xml + m_colors.getXMLString (indent + "  ");
            if (m_tableName != null)
                xml = xml + indent + "  " + "<tableName>" + m_tableName + "</tableName>\n";

            xml = xml + indent + "</colorMap>\n";
            return xml;
        }

        void populateMetadata (Node node) throws GeoRasterException
        {
            NodeList children = ((org.w3c.dom.Element) node).getChildNodes ();
            for (int i = 0; i < children.getLength (); i++)
            {
                Node childNode = children.item (i);
                if (!(childNode instanceof org.w3c.dom.Element))
                    continue;

                org.w3c.dom.Element child = (org.w3c.dom.Element) children.item (i);
                String name = child.getNodeName ();
                String value = child.getFirstChild () == null ? null : child.getFirstChild ().getNodeValue ();

                try
                {
                    // The colors are parsed into the existing list object, which
                    // RasterPseudoColorType.populateMetadata clears first.
                    if (name.equalsIgnoreCase ("colors"))
                        m_colors.populateMetadata (child);
                    else if (name.equalsIgnoreCase ("tableName"))
                        m_tableName = value;
                }
                catch (Exception e)
                {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace ();
                }
            }
        }
    }
}

package oracle.spatial.georaster.image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * This class keeps a raster and an ordered list of nodata mappings. The list order matters,
 * because the mappings are applied in sequence to each converted block.
 */
public class GeoRasterImage {

    // raster object
    private JGeoRaster m_georaster = null;

    // to hold no data mapping new values, transparent color
    private Vector m_nodataMapping = new Vector();

    // class for holding the no data mapping entry
    public class NodataMapping
    {
        /**
         * For a range mapping the nodata values are [start, end), with end excluded. A
         * single-value mapping uses only start.
         */
        public double m_nodata_start;
        public double m_nodata_end;
        /**
         * A null new value means that the cells keep their value and the mapping can only make
         * them transparent.
         */
        public Double m_new_value;
        public boolean m_isTransparent;
        /**
         * This selects between the range test and the exact-equality test in every comparison.
         */
        public boolean m_isRange;
        
        /** Creates a new instance of NodataMapping */
        public NodataMapping(double nodata_start, double nodata_end, Double new_value, boolean isTransparent)
        {
            this.m_nodata_start = nodata_start;
            this.m_nodata_end   = nodata_end;
            this.m_new_value    = new_value;
            this.m_isTransparent= isTransparent;
            this.m_isRange = true;
        }
        /**
         * m_nodata_end stays 0.0 here; the shown comparisons never read it when m_isRange is
         * false.
         */
        public NodataMapping(double nodata_start, Double new_value, boolean isTransparent)
        {
            this.m_nodata_start = nodata_start;
            this.m_new_value    = new_value;
            this.m_isTransparent= isTransparent;
            this.m_isRange = false;
        }
    }
    
    /**
     * This method converts one raw raster block into a typed array that follows the cell depth.
     * The result is byte[] for 1, 2, 4 and 8 bits, short[] for 16, int[] or float[] for 32, and
     * double[] for 64, or index arrays (byte[] or short[]) when a 32 or 64 bit raster has a
     * colormap or grayscale. Values of a pixel are treated as consecutive (band-interleaved),
     * grouped by getTotalBandNumber(). block_width, block_height and on_demand are used only for
     * the sub-byte depths, where rows are repacked to start on byte boundaries.
     */
    private Object convertArrayType(byte[] data, int block_width, int block_height, boolean on_demand)
    throws IOException, GeoRasterException
    {
        // default number of bands per pixel, could be overwritten
        int number_of_bands = 1;
        Object converted_array = null;
        int cell_depth_bits = 
            m_georaster.getMetadataObject().getRasterInfo().getCellDepthBits();
        String cell_depth = m_georaster.getMetadataObject().
            getRasterInfo().getCellDepth();
        // Dimension 2 holds the band count; when it is absent the band count stays 1. It is used
        // only to decide whether sub-byte data is repacked.
        if (m_georaster.getMetadataObject().getRasterInfo().
            getDimensionSize(2) != null)
        {
            number_of_bands = m_georaster.getMetadataObject().getRasterInfo().
                getDimensionSize(2).intValue();
        }
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(baos);

        // if nodata mapping set to transparent(alpha value is 0)
        boolean isTransparent = false;
        // if nodata mapping has new cell value (not NaN)
        boolean hasNewValue = false;
        // The scan stops at the first transparent mapping. hasNewValue therefore reflects only the
        // mappings up to and including that one.
        for (int i=0; i<m_nodataMapping.size() && !isTransparent; i++)
        {
            isTransparent = 
                ((NodataMapping)m_nodataMapping.elementAt(i)).m_isTransparent;
            if (((NodataMapping)m_nodataMapping.elementAt(i)).m_new_value != null)
            {
                hasNewValue= true;
            }
        }
        // if transparent color and not colormap and not grayscale
        boolean bSetAlpha = isTransparent && !hasColormap() 
            && !hasGrayscale();

        int number_of_total_bands = 1;
        number_of_total_bands= getTotalBandNumber();

        switch(cell_depth_bits)
        {
        // 1 bit type
        case 1:
            // Sub-byte data is repacked only for a colormap, a grayscale, or an on-demand
            // single-band request. Otherwise the raw bits are returned.
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }
                
            // Each output row is rounded up to whole bytes. For example, block_width 10 gives 2
            // row bytes, 2 bits in the last byte and 6 padding bits.
            int row_bytes = (block_width + 7) / 8;
            int row_bits = block_width % 8;
            int row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            // When a row already fills whole bytes, source and target layouts are identical, so
            // the data is returned without applying any mapping.
            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            // Each output row starts on a byte boundary, so the array is row_bytes per row times
            // block_height.
            byte[] dataInterleaved = new byte[row_bytes * block_height];
            // index of the source byte holding the first bit of the target byte
            int src_index;
            boolean isOne2Zero = false;
            boolean isZero2One = false;
            // With only two possible cell values, a mapping can do one of two things. It can send
            // 1 to 0 (a new value of 0 whose value or range covers 1), or it can send 0 to 1.
            // Mappings without a new value only affect transparency and are ignored here.
            for (int j=0; j<m_nodataMapping.size(); j++)
            {
                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                if (mapping.m_new_value == null)
                    continue;
                if (mapping.m_new_value.doubleValue() == 0)
                {
                    if (mapping.m_isRange)
                    {
                        // Ranges are half-open [start, end), so covering 1 needs start <= 1 and
                        // end > 1. A range of [0, 1) does not reach 1.
                        if ((double)mapping.m_nodata_start <= 1 &&
                            1 < (double)mapping.m_nodata_end)
                            isOne2Zero = true;
                    }
                    else
                    {
                        if (1 == (double)mapping.m_nodata_start)
                            isOne2Zero = true;
                    }
                }
                if (mapping.m_new_value.doubleValue() == 1)
                {
                    if (mapping.m_isRange)
                    {
                        if ((double)mapping.m_nodata_start <= 0 &&
                            0 < (double)mapping.m_nodata_end)
                            isZero2One = true;
                    }
                    else
                    {
                        if (0 == (double)mapping.m_nodata_start)
                            isZero2One = true;
                    }
                }
            }
            for (int i=0; i<dataInterleaved.length;i++)
            {
                // Each output byte i covers bits i*8 to i*8+7 of the padded layout, where a row
                // spans block_width+row_bits_padded bits (a whole number of bytes). i*8/(that) is
                // the row and i*8%(that) the bit offset inside it. The source packs rows with no
                // padding, so the source bit is row*block_width+offset, and src_index is that bit
                // divided by 8. For example, with block_width 10 each padded row is 16 bits; for
                // i=2 this gives row 1, offset 0, source bit 10, src_index 1 and a shift of 2.
                src_index = ((i * 8/(block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+row_bits_padded)))/8;
                // Shifting left by (source bit % 8) and casting to byte drops the bits in front of
                // the wanted one, leaving 8-shift source bits in the top of the target byte.
                dataInterleaved[i] = (byte) ((data[src_index] << ((i * 8/(block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+row_bits_padded)))%8));
                // The last source byte has no successor, so its bits are used alone rather than
                // reading past the end of data.
                if(src_index+1 < data.length)
                {
                    // The next source byte supplies the remaining low bits. The mask 0xFF >>>
                    // (8-shift) keeps only those shift bits and strips the sign extension of the
                    // byte. When the shift is 0 the mask is 0 and nothing is added.
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+row_bits_padded))) % 8)) &
                    (0xFF >>> (8 - (((i * 8/(block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+row_bits_padded))) % 8))));
                }
                // Since 1-bit cells are only 0 or 1, the two flags decide the whole byte at once
                // instead of bit by bit. The mapping is applied to all eight bits of the byte,
                // padding bits included.
                if (hasNewValue && (isZero2One || isOne2Zero))
                {
                    if (isZero2One && isOne2Zero)
                    {                        
                        // opposite, flip every bit
                        dataInterleaved[i] ^= 0xFFFFFFFF; 
                    }                        
                    else if (isZero2One)
                    {
                        // every bit will be turned to one
                        dataInterleaved[i] |= 0xFFFFFFFF;
                    }
                    else if (isOne2Zero)
                    {
                        // If only 1 maps to 0 while 0 stays 0, every bit of the byte ends up 0.
                        dataInterleaved[i] &= 0x00000000;
                    }
                }                    
            }
            return dataInterleaved;
        // 2 bit type
        case 2: 
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }            
            // For example, block_width 3 gives 6 bits, which is 1 row byte with 2 padding bits.
            row_bytes = (block_width * 2 + 7) / 8;
            row_bits = block_width * 2 % 8;
            row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            
            dataInterleaved = new byte[row_bytes * block_height];
            for (int i=0; i<dataInterleaved.length;i++)
            {
                // This is the same layout arithmetic as the 1-bit case, counted in 2-bit pixels. A
                // padded row spans 2*block_width+row_bits_padded bits; the offset divided by 2 is
                // the pixel within the row, row*block_width+pixel is the source pixel, and *2/8 is
                // its source byte. For example, with block_width 3 a padded row is 8 bits; i=1
                // gives row 1, pixel 0, source pixel 3, source bit 6, src_index 0 and a shift of
                // 6.
                src_index = (((i * 8/(block_width+block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2)/8;
                dataInterleaved[i] = (byte) ((data[src_index] << ((((i * 8/(block_width+block_width+row_bits_padded)) *
                    block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2)%8)));
                if(src_index+1 < data.length)
                {
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width+block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2) % 8) &
                    (0xFF >>> (8 - (((i * 8/(block_width+block_width+row_bits_padded)) *
                        block_width + (i * 8%(block_width+block_width+row_bits_padded))/2)*2) % 8)));
                }
                if (hasNewValue)
                {
                    byte p1, p2, p3, p4;
                    // The byte holds four 2-bit pixels with the leftmost pixel in the most
                    // significant bits. The masks after the shifts remove the sign extension of
                    // the byte.
                    p1 = (byte)((dataInterleaved[i] >>> 6) & 0x03);
                    p2 = (byte)((dataInterleaved[i] & 0x30) >>> 4);
                    p3 = (byte)((dataInterleaved[i] & 0x0C) >>> 2);
                    p4 = (byte)(dataInterleaved[i] & 0x03);
                    
                    // Mappings are applied in list order to the already updated pixel values. A
                    // value replaced by an earlier mapping can therefore be matched again by a
                    // later one; for example, mappings 0->1 and then 1->2 turn a 0 into 2.
                    for (int j=0; j<m_nodataMapping.size(); j++)
                    {
                        NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                        if (mapping.m_new_value != null)
                        {
                            if (mapping.m_isRange)
                            {
                                if (p1 >= mapping.m_nodata_start && 
                                    p1 < mapping.m_nodata_end)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 >= mapping.m_nodata_start && 
                                    p2 < mapping.m_nodata_end)
                                    p2 = mapping.m_new_value.byteValue();
                                if (p3 >= mapping.m_nodata_start && 
                                    p3 < mapping.m_nodata_end)
                                    p3 = mapping.m_new_value.byteValue();
                                if (p4 >= mapping.m_nodata_start && 
                                    p4 < mapping.m_nodata_end)
                                    p4 = mapping.m_new_value.byteValue();
                            }
                            else
                            {
                                if (p1 == mapping.m_nodata_start)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 == mapping.m_nodata_start)
                                    p2 = mapping.m_new_value.byteValue();
                                if (p3 == mapping.m_nodata_start)
                                    p3 = mapping.m_new_value.byteValue();
                                if (p4 == mapping.m_nodata_start)
                                    p4 = mapping.m_new_value.byteValue();
                            }
                        }
                    }
                    // Only the low 2 bits of each new value survive the repacking. A new value of
                    // 5 is stored as 1.
                    dataInterleaved[i] = (byte)((p1 & 0x03) << 6 | (p2 & 0x03) << 4 |
                        (p3 & 0x03) << 2 | (p4 & 0x03));                    
                }
            }
            return dataInterleaved;
            
        // 4 bit type
        case 4: 
            if (!hasColormap() && !hasGrayscale() &&
                (!(on_demand && (number_of_bands == 1))))
            {
                dis.close();
                baos.close();            
                return data;
            }
            // For example, block_width 3 gives 12 bits, which is 2 row bytes with 4 padding bits.
            row_bytes = (block_width * 4 + 7) / 8;
            row_bits = block_width * 4 % 8;
            row_bits_padded = (row_bits == 0) ? 0 : (8 - row_bits);

            if (row_bits_padded == 0)
            {
                // no row padding, return the original data
                return data;
            }
            
            dataInterleaved = new byte[row_bytes * block_height];
            for (int i=0; i<dataInterleaved.length;i++)
            {
                // This is the same layout arithmetic as the 1-bit case, counted in 4-bit pixels. A
                // padded row spans 4*block_width+row_bits_padded bits; the offset divided by 4 is
                // the pixel within the row, and row*block_width+pixel times 4, divided by 8, is
                // the source byte. For example, with block_width 3 a padded row is 16 bits; i=2
                // gives row 1, pixel 0, source pixel 3, source bit 12, src_index 1 and a shift of
                // 4.
                src_index = (((i * 8/(block_width*4+row_bits_padded)) *
                    block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4)/8;
                dataInterleaved[i] = (byte) ((data[src_index] << ((((i * 8/(block_width*4+row_bits_padded)) *
                    block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4)%8)));
                if(src_index+1 < data.length)
                {
                    dataInterleaved[i] |= (byte)(data[src_index+1] >>> (8 - (((i * 8/(block_width*4+row_bits_padded)) *
                        block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4) % 8) &
                    (0xFF >>> (8 - (((i * 8/(block_width*4+row_bits_padded)) *
                        block_width + (i * 8%(block_width*4+row_bits_padded))/4)*4) % 8)));
                }
                if (hasNewValue)
                {
                    byte p1, p2;
                    // The byte holds two 4-bit pixels with the leftmost pixel in the high nibble.
                    p1 = (byte)((dataInterleaved[i] >>> 4) & 0x0F);
                    p2 = (byte)(dataInterleaved[i] & 0x0F);
                    for (int j=0; j<m_nodataMapping.size(); j++)
                    {
                        NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                        if (mapping.m_new_value != null)
                        {
                            if (mapping.m_isRange)
                            {
                                if (p1 >= mapping.m_nodata_start && 
                                    p1 < mapping.m_nodata_end)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 >= mapping.m_nodata_start && 
                                    p2 < mapping.m_nodata_end)
                                    p2 = mapping.m_new_value.byteValue();
                            }
                            else
                            {
                                if (p1 == mapping.m_nodata_start)
                                    p1 = mapping.m_new_value.byteValue();
                                if (p2 == mapping.m_nodata_start)
                                    p2 = mapping.m_new_value.byteValue();
                            }
                        }
                    }
                    // Only the low 4 bits of each new value survive the repacking. A new value of
                    // 17 is stored as 1.
                    dataInterleaved[i] = (byte)((p1 & 0x0F) << 4 | (p2 & 0x0F));                    
                }
            }
            return dataInterleaved;
        // 8 bit type (signed or unsigned)
        case 8: 
            // Eight-bit rows need no bit repacking, so the block is returned untouched when there
            // is no alpha to set and no value to replace, even if a colormap is present.
            if (!bSetAlpha && !hasNewValue)
            {
                dis.close();
                baos.close();            
                return data;
            }
            // One output byte is produced per input byte; the values are copied one by one while
            // the mapping is applied per pixel.
            converted_array = new byte[data.length];
            for(int i=0;i<((byte[])converted_array).length;i++)
            {                
                ((byte[])converted_array)[i] = dis.readByte();
                // The nodata mapping runs once per pixel, when the last value of its band group
                // has been read. By then every value i-k of the pixel is already in the array.
                // Values of a trailing incomplete group are copied but never mapped.
                if(((i+1) % number_of_total_bands) == 0)
                {
                    // last band and has alpha or nodata mapping to new values
                    // set alpha to opaque, then apply nodata mapping to cell and alpha values
                    if (bSetAlpha)
                    {
                        ((byte[])converted_array)[i] = (byte)255;
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            // k stops at 1, so only the cell bands are compared against the
                            // mappings and the alpha slot itself is never matched. Any single band
                            // matching a transparent mapping clears alpha for the whole pixel.
                            for (int k=number_of_total_bands-1; 
                                k>0; k--)
                            {
                                // For 8BIT_U, the stored signed byte is first turned back into
                                // 0..255 (for example -1 becomes 255) so that it can be compared
                                // with the mapping bounds.
                                int temp = ((byte[])converted_array)[i-k];
                                if (cell_depth.equals("8BIT_U"))
                                {
                                    // signed java byte to unsigned value
                                    temp = (temp + 256) % 256;
                                }
                                // set cell value
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((byte[])converted_array)[i] = 0;                                        
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }                                                
                                // For a single-value mapping only m_nodata_start is compared, by
                                // exact equality after widening to double.
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((byte[])converted_array)[i] = 0;
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();                                    
                                }
                            }
                        }
                    }                    
                    // nodata mapping to new value but no alpha update
                    else
                    {
                        // Without an alpha slot, k runs down to 0, so the last band is mapped like
                        // the others.
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1; 
                                k>=0; k--)
                            {
                                int temp = ((byte[])converted_array)[i-k];
                                if (cell_depth.equals("8BIT_U"))
                                {
                                    // signed java byte to unsigned value
                                    temp = (temp + 256) % 256;
                                }
                                // set cell value
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    // byteValue keeps only the low 8 bits. A new value of 200 is
                                    // stored as -56, whose bits 0xC8 read back as 200 under
                                    // 8BIT_U.
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    if (mapping.m_new_value != null)
                                        ((byte[])converted_array)[i-k] = 
                                            mapping.m_new_value.byteValue();
                                }
                            }
                        }
                    }                    
                }
            }
            dis.close();
            baos.close();            
            return converted_array;
        // 16 bit type (signed or unsigned)
        case 16: 
            if (cell_depth.equals("16BIT_S"))
            {
                converted_array = new short[data.length/2];
                for (int i=0; i<((short[])converted_array).length; i++)
                {
                    ((short[])converted_array)[i] = dis.readShort();
                    // Unlike the 8-bit case, 16-bit data is always copied into a short[]
                    // (big-endian, as DataInputStream reads), even when there is nothing to map.
                    // An odd trailing byte in data is not read.
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // set alpha to opaque, then apply nodata mapping to cell and alpha values
                        if (bSetAlpha)
                        {
                            ((short[])converted_array)[i] = (byte)255;
                            // The opaque value written just above is (byte)255, which is -1 and
                            // widens to the short -1, with bits 0xFFFF.
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    // The signed short is compared with the mapping bounds as is,
                                    // so negative nodata values can match.
                                    short temp = ((short[])converted_array)[i-k];
                                    // set cell value
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();                                        
                                    }
                                }
                            }
                        }
                        // nodata mapping to new value but no alpha band
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    short temp = ((short[])converted_array)[i-k];
                                    // set cell value
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                        ((short[])converted_array)[i-k] = 
                                            mapping.m_new_value.shortValue();                                        
                                    }
                                }
                            }                            
                        }
                    }
                }
                dis.close();
                baos.close();            
                return converted_array;
            }
            else
            {
                converted_array = new short[data.length/2];
                for (int i=0; i<((short[])converted_array).length; i++)                
                {
                    ((short[])converted_array)[i] = (short)dis.readUnsignedShort();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)                        
                    {
                        // last band and has alpha or nodata mapping to new values
                        // set alpha to opaque, then apply nodata mapping to cell and alpha values
                        if (bSetAlpha)
                        {
                            ((short[])converted_array)[i] = (byte)255;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1; 
                                    k>0; k--)
                                {
                                    // The stored short is turned back into 0..65535 for
                                    // comparison; for example, -1 becomes 65535.
                                    int temp = ((short[])converted_array)[i-k];
                                    // signed java short to unsigned value
                                    temp = (temp + 65536) % 65536;
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((short[])converted_array)[i] = 0;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only 
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    int temp = ((short[])converted_array)[i-k];
                                    // signed java short to unsigned value
                                    temp = (temp + 65536) % 65536;
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((short[])converted_array)[i-k] = 
                                                mapping.m_new_value.shortValue();
                                    }
                                }
                            }                                                                        
                        }
                    }
                }
                dis.close();
                baos.close();            
                return converted_array;
            }
            
        // 32 bit type (signed, unsigned, real)
        case 32: 
            // convert to colormap indexes if has colormap or grayscale
            if ((this.hasColormap() || this.hasGrayscale()) &&
                (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U") ||
                cell_depth.equals("32BIT_REAL")))
            {
                // These conversions are for 32BIT_S, 32BIT_U and 32BIT_REAL with a colormap or
                // grayscale. Any other 32-bit depth skips this branch and the two below.
                converted_array = null;
                byte[] byteArray = null;                
                short[] shortArray = null;
                double[] pixels = null;
                // This is the number of 4-byte cells; a trailing remainder of fewer than 4 bytes
                // is not read.
                int selected_bytes = data.length/4;
                if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))
                {  
                    // Index arrays are short[] when the colormap or grayscale has more than 255
                    // entries, and byte[] otherwise. The same test is repeated below to pick which
                    // array is filled.
                    if ((this.hasColormap() && 
                        this.getColormap().getColormapEntries().length > 255) ||
                        (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                    {
                        converted_array = new short[selected_bytes];
                        shortArray = (short[])converted_array;
                    }
                    else
                    {
                        converted_array = new byte[selected_bytes];
                        byteArray = (byte[])converted_array;                        
                    }                    
                }
                else if (cell_depth.equals("32BIT_REAL"))
                {
                    if ((this.hasColormap() &&
                        this.getColormap().getColormapEntries().length > 255) ||
                        (this.hasGrayscale() &&
                        this.getGreyscale().getGrayscale().length > 255))
                    {
                        converted_array = new short[selected_bytes];
                        shortArray = (short[])converted_array;
                    }
                    else
                    {
                        converted_array = new byte[selected_bytes];
                        byteArray = (byte[])converted_array;
                    }
                }
                // get the matching cell values
                pixels = null;
                // pixels[i] is the cell value of entry i, so the position found by
                // getColormapIndex refers to the entry order of the colormap or grayscale.
                if (this.hasColormap())
                {
                    GeorColormapEntry[] entries = this.getColormap().getColormapEntries();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                else
                {
                    GeorGrayscaleEntry[] entries = this.getGreyscale().getGrayscale();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                // short type
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                    this.getGreyscale().getGrayscale().length > 255))
                {                    
                    // find out the index
                    if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
                    {
                        for(int i=0;i<selected_bytes;i++)
                        {                
                            // 32BIT_S and 32BIT_U are both read with readInt before the lookup.
                            shortArray[i] = (short)getColormapIndex(pixels, dis.readInt());
                        }
                    }
                    else
                    {
                        for (int i=0; i<selected_bytes; i++)
                        {
                            shortArray[i] = (short)getColormapIndex(pixels, dis.readFloat());
                        }
                    }
                }
                // byte type
                else
                {
                    // find out the index
                    if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
                    {
                        for(int i=0;i<selected_bytes;i++)
                        {                
                            byteArray[i] = (byte)getColormapIndex(pixels, dis.readInt());
                        }
                    }
                    else
                    {
                        for (int i=0; i<selected_bytes; i++)
                        {
                            byteArray[i] = (byte)getColormapIndex(pixels, dis.readFloat());
                        }
                    }
                }
                dis.close();
                baos.close();
                return converted_array;
            }
            // no colormap or grayscale
            // need further process for nodata mapping                
            else if (cell_depth.equals("32BIT_S") || cell_depth.equals("32BIT_U"))         
            {
                // Without a colormap or grayscale, integer cells keep their raw values and only
                // the nodata mapping is applied. Alpha here uses 1 for opaque and 0 for
                // transparent instead of 255.
                converted_array = new int[data.length/4];
                for(int i=0;i<((int[])converted_array).length;i++)                
                {                    
                    ((int[])converted_array)[i] = dis.readInt();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                        if (bSetAlpha)
                        {
                            ((int[])converted_array)[i] = 1;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    int temp = ((int[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((int[])converted_array)[i] = 0;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((int[])converted_array)[i] = 0;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only                        
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    int temp = ((int[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((int[])converted_array)[i-k] = 
                                                mapping.m_new_value.intValue();                                        
                                    }
                                }
                            }                                                                        
                        }
                    }                    
                }
                dis.close();
                baos.close();
                return converted_array;
            }    
            // 32 bit real
            else if (cell_depth.equals("32BIT_REAL"))
            {
                // Float cells compare against the double bounds after widening. A mapping bound
                // that a float cannot represent exactly, such as 0.1, never matches by equality.
                converted_array = new float[data.length/4];
                for(int i=0;i<((float[])converted_array).length;i++)                
                {                    
                    ((float[])converted_array)[i] = dis.readFloat();
                    if ((bSetAlpha || hasNewValue) && 
                        ((i+1) % number_of_total_bands) == 0)
                    {
                        // last band and has alpha or nodata mapping to new values
                        // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                        if (bSetAlpha)
                        {
                            ((float[])converted_array)[i] = 1.0f;
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>0; k--)
                                {
                                    float temp = ((float[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((float[])converted_array)[i] = 0f;                                        
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        // set alpha value only when it's transparent
                                        if (mapping.m_isTransparent)
                                            ((float[])converted_array)[i] = 0f;
                                        // set new value
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();
                                    }
                                }
                            }                                                    
                        }
                        // nodata mapping only                        
                        else
                        {
                            for (int j=0; j<m_nodataMapping.size(); j++)
                            {
                                NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                                for (int k=number_of_total_bands-1;
                                    k>=0; k--)
                                {
                                    float temp = ((float[])converted_array)[i-k];
                                    if (mapping.m_isRange &&
                                        temp >= (double)mapping.m_nodata_start &&
                                        temp < (double)mapping.m_nodata_end)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();

                                    }                                                
                                    if (!mapping.m_isRange &&
                                        temp == (double)mapping.m_nodata_start)
                                    {
                                        if (mapping.m_new_value != null)
                                            ((float[])converted_array)[i-k] = 
                                                mapping.m_new_value.floatValue();                                        
                                    }
                                }
                            }                                                                        
                        }
                    }                    
                }
                dis.close();
                baos.close();     
                
                return converted_array;                
            }            
            // other 32 bit cell depths are processed as 64 bit
        // 64 bit (double)
        case 64: 
            // Any colormap or grayscale triggers index conversion here, whatever the cell depth
            // string is. This branch is also reached by fallthrough from unmatched 32-bit depths.
            if (this.hasColormap() || this.hasGrayscale())
            {
                converted_array = null;
                byte[] byteArray = null;                
                short[] shortArray = null;
                double[] pixels = null;
                // This is the number of 8-byte cells; fallthrough from 32 bits also divides by 8.
                int selected_bytes = data.length/8;
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                {
                    converted_array = new short[selected_bytes];
                    shortArray = (short[])converted_array;
                }
                else
                {
                    converted_array = new byte[selected_bytes];
                    byteArray = (byte[])converted_array;                        
                }                    
                
                // get the matching cell values
                pixels = null;
                if (this.hasColormap())
                {
                    GeorColormapEntry[] entries = this.getColormap().getColormapEntries();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                else
                {
                    GeorGrayscaleEntry[] entries = this.getGreyscale().getGrayscale();
                    pixels = new double[entries.length];
                    for (int i=0; i<pixels.length; i++)
                        pixels[i] = entries[i].getCellValue();
                }
                // short type
                if ((this.hasColormap() && 
                    this.getColormap().getColormapEntries().length > 255) ||
                    (this.hasGrayscale() && 
                        this.getGreyscale().getGrayscale().length > 255))
                {                    
                    // find out the index            
                    for (int i=0; i<selected_bytes; i++)
                    {
                        shortArray[i] = (short)getColormapIndex(pixels, dis.readDouble());
                    }
                }
                // byte type
                else
                {
                    // find out the index
                    for (int i=0; i<selected_bytes; i++)
                    {
                        byteArray[i] = (byte)getColormapIndex(pixels, dis.readDouble());
                    }
                }
                dis.close();
                baos.close();     
            
                return converted_array;                
            }    
            // no colormap
            converted_array = new double[data.length/8];
            for(int i=0;i<((double[])converted_array).length;i++)                
            {                    
                ((double[])converted_array)[i] = dis.readDouble();
               
                // The rules match the 32-bit cases: 1.0 is opaque, 0 is transparent, and the range
                // is [start, end).
                if ((bSetAlpha || hasNewValue) && 
                    ((i+1) % number_of_total_bands) == 0)
                {
                    // last band and has alpha or nodata mapping to new values
                    // force alpha to 1 (opaque) and nodata mapping(cell & alpha values)
                    if (bSetAlpha)
                    {
                        ((double[])converted_array)[i] = 1.0;
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1;
                                k>0; k--)
                            {
                                double temp = ((double[])converted_array)[i-k];
                                if (mapping.m_isRange &&
                                    temp >= (double)mapping.m_nodata_start &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((double[])converted_array)[i] = 0;                                        
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();

                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    // set alpha value only when it's transparent
                                    if (mapping.m_isTransparent)
                                        ((double[])converted_array)[i] = 0f;
                                    // set new value
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();
                                }
                            }
                        }                                                    
                    }
                    // nodata mapping only                        
                    else
                    {
                        for (int j=0; j<m_nodataMapping.size(); j++)
                        {
                            NodataMapping mapping = (NodataMapping)m_nodataMapping.elementAt(j);
                            for (int k=number_of_total_bands-1;
                                k>=0; k--)
                            {
                                double temp = ((double[])converted_array)[i-k];
                                // This is the same half-open test as elsewhere, written with the
                                // operands in the other order.
                                if (mapping.m_isRange &&
                                    (double)mapping.m_nodata_start <= temp &&
                                    temp < (double)mapping.m_nodata_end)
                                {
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();

                                }                                                
                                if (!mapping.m_isRange &&
                                    temp == (double)mapping.m_nodata_start)
                                {
                                    if (mapping.m_new_value != null)
                                        ((double[])converted_array)[i-k] = 
                                            mapping.m_new_value.floatValue();                                        
                                }
                            }
                        }                                                                        
                    }
                }
            }                
            dis.close();
            baos.close();     
            return converted_array;                

        // Only the bit depths 1, 2, 4, 8, 16, 32 and 64 are handled. The streams are closed before
        // the exception leaves the method.
        default: 
            dis.close();
            baos.close();        
            // The message carries the cell depth string as it was read from the metadata.
            throw new GeoRasterException("-13467; The celldepth \"" + cell_depth
                + "\" is not supported for this operation.");
        }
    }
}

/*
 * Holds one tagged, typed value and serializes it into a binary record: a 7-byte header followed
 * by the value's bytes. The typed constructors fix the type code and byte size (1 boolean, 2 byte,
 * 3 short, 4 int, 5 long, 6 string, 7 byte array). isValidSize checks a type and size pair against
 * the same table, and typeName gives a display name. Multi-byte numbers in both header and payload
 * are written least significant byte first.
 */
package unnamed;

import java.io.IOException;

public final class RecordValue
{
    /** Record tag field */
    public final int tag;
    /** Datatype field */
    public final int typeCode;
    /** Size field **/
    public final int size;
    /** Record value field, object type must be compatible with data type */
    public final Object value;

    /**
     * Every public constructor but the String one calls this; the String one must compute its size
     * from the encoded bytes.
     */
    private RecordValue(int tag, int type, int size, Object value)
    {
        this.tag = tag;
        this.typeCode = type;
        this.size = size;
        this.value = value;
    }
    
    public RecordValue(int tag, boolean value) {
        this(tag, 1, 1, new Boolean(value));
    }
    
    public RecordValue(int tag, byte value) {
        this(tag, 2, 1, new Byte(value));
    }
    
    public RecordValue(int tag, short value) {
        this(tag, 3, 2, new Short(value));
    }
    
    public RecordValue(int tag, int value) {
        this(tag, 4, 4, new Integer(value));
    }
    
    public RecordValue(int tag, long value) {
        this(tag, 5, 8, new Long(value));
    }
    
    /**
     * The array is stored by reference, so later changes to it alter what serialize writes; a null
     * array throws on value.length.
     */
    public RecordValue(int tag, byte[] value) {
        this(tag, 7, value.length, value);
    }
    
    public RecordValue(int tag, String value) {
        
        this.tag = tag;
        this.typeCode = 6;
        
        byte[] bytes = null;
        
        // If encoding throws IOException, the size is recorded as 0 while the string itself is
        // still kept.
        try {
            bytes = Utils.encodeUtf(value);
        }
        catch (IOException ignore) {
        }
        
        this.size = (bytes != null) ? bytes.length : 0;
        this.value = value;
    }
    
    /**
     * Unknown type codes match no case and return false. Strings and byte arrays accept 0 to
     * 524288 bytes inclusive.
     */
    public static boolean isValidSize(int type, int size) {
        
        boolean isValid = false;
        
        switch (type) {
            
            case 1: // boolean
                isValid = (size == 1);
                break;
                
            case 2: // byte
                isValid = (size == 1);
                break;
                
            case 3: // short
                isValid = (size == 2);
                break;
                
            case 4: // int
                isValid = (size == 4);
                break;
                
            case 5: // long
                isValid = (size == 8);
                break;
                
            case 6: // string
            case 7: // byte array
                isValid = (size >= 0) && (size <= 512*1024);
                break;
        }
        
        return isValid;
    }
    
    /**
     * Only valid for type 6 records; any other value type raises ClassCastException.
     */
    public final String getString() throws ClassCastException {
        return (String)value;
    }
    
    public final byte[] getBytes() throws ClassCastException {
        return (byte[])value;
    }
    
    /**
     * Codes outside 1 to 7 yield "Unknown: " followed by the number.
     */
    public static String typeName(int typeCode) {
        
        String name;
        
        switch (typeCode) {
            
            case 1:
                name = "Boolean";
                break;
                
            case 2:
                name = "Byte";
                break;
                
            case 3:
                name = "Short";
                break;
                
            case 4:
                name = "Integer";
                break;
                
            case 5:
                name = "Long";
                break;
                
            case 6:
                name = "String";
                break;
                
            case 7:
                name = "Byte Array";
                break;
                
            default:
                name = "Unknown: " + typeCode;
                break;
        }
        
        return name;
    }
    
    /**
     * Returns null if the type code matches no case or string encoding fails; otherwise returns a
     * new array of 7 plus payload length bytes.
     */
    public final byte[] serialize()
    {
        byte[] bytes = null;
        byte[] header = null;
        byte[] data = null;
        
        switch (typeCode) {
            
            case 1: // boolean
                data = new byte[1];
                data[0] = (byte)( ((Boolean)value).booleanValue() ? 1 : 0 );
                break;
                
            case 2: // byte
                data = new byte[1];
                data[0] = ((Byte)value).byteValue();
                break;
                
            case 3:{ // short
                /*
                 * Short -> LSB & MSB byte
                 */
                data = new byte[2];
                
                final long LSB = 0x00FFL;
                final long MSB = 0xFF00L;
                
                // The short is widened with its sign, but only the low two bytes are kept; for
                // example, -2 (0xFFFE) gives data {0xFE, 0xFF}.
                long longValue = ((Short)value).shortValue();
                
                data[0] = (byte) (longValue & LSB);
                data[1] = (byte) ((longValue & MSB) >>> 8);
                break;
            }
            case 4:{ // int
                /*
                 * Int -> LSB & MSB byte
                 */
                data = new byte[4];
                
                final long LSB           = 0x000000FFL;
                final long LSB_LOW_BYTE  = 0x0000FF00L;
                final long MSB_HIGH_BYTE = 0x00FF0000L;
                final long MSB           = 0xFF000000L;
                
                // Example: 0x12345678 serializes as 78 56 34 12.
                long longValue = ((Integer)value).intValue();
                
                data[0] = (byte) (longValue & LSB);
                data[1] = (byte) ((longValue & LSB_LOW_BYTE) >>> 8);
                data[2] = (byte) ((longValue & MSB_HIGH_BYTE) >>> 16);
                data[3] = (byte) ((longValue & MSB) >>> 24);
                break;
            }
            case 5: { // long
                /*
                 * Long -> LSB & MSB byte
                 */
                data = new byte[8];
                
                long longValue = ((Long)value).longValue();
                
                data[0] = (byte) (longValue);
                data[1] = (byte) (longValue >>> 8);
                data[2] = (byte) (longValue >>> 16);
                data[3] = (byte) (longValue >>> 24);
                data[4] = (byte) (longValue >>> 32);
                data[5] = (byte) (longValue >>> 40);
                data[6] = (byte) (longValue >>> 48);
                data[7] = (byte) (longValue >>> 56);
                break;
            }
            case 6: // string
                // If encoding fails, data stays null and serialize returns null instead of a
                // record.
                try {
                    data = Utils.encodeUtf( (String) value );
                } catch (Exception e) {
                    new StringBuffer().append("String->bytes:").append(e.toString()).toString();
                    data = null;
                }
                break;
                
            case 7: // byte array
                data = (byte[]) value;
                break;
        }
        
        // Example: tag 5 with short 0x0102 gives 05 00 03 02 00 00 00 02 01, that is, tag low and
        // high byte, type code, 4-byte length 2, then the payload.
        if (data != null) {
            
            int valueSize = data.length;
            
            bytes = new byte[7 + valueSize];
            
            // header
            bytes[0] = (byte)  tag;
            // Together with the line above, this stores the tag low byte first and keeps only its
            // low 16 bits.
            bytes[1] = (byte) (tag >>> 8);
            bytes[2] = (byte)  typeCode;
            bytes[3] = (byte) (valueSize & 0x000000FF);
            bytes[4] = (byte) ((valueSize & 0x0000FF00) >>> 8);
            bytes[5] = (byte) ((valueSize & 0x00FF0000) >>> 16);
            // Masking with ~0x00FFFFFF and then shifting by 24 keeps just the top byte of the
            // length.
            bytes[6] = (byte) ((valueSize & ~0x00FFFFFF) >>> 24);
            
            // data
            for (int i = 0; i < valueSize; i++) {
                bytes[7 + i] = data[i];
            }
        }
        
        return bytes;
    }
}

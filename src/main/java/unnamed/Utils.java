package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class Utils {

    private static Random random = null;

    /** returns ((max(a, b) - min(a, b)) / 2) */
    public static int absDiff(int a, int b) {
        // The halved absolute difference, e.g. absDiff(3, 10) = 7 >> 1 = 3. a - b must not
        // overflow int.
        return Math.abs(a-b) >> 1;
    } // end of absDiff()


    /**
     * Calculates (base ^ exp). base and exp must be > 0.
     * Example: power(2, 10) = 2 ^ 10 = 1024
     */
    public static int power(int base, int exp) {
        // exp <= 0 yields 1. There is no overflow check, e.g. power(2, 31) wraps to
        // Integer.MIN_VALUE.
        int result = 1;
        int tmp = exp;
        while (tmp > 0) {
            result *= base;
            tmp--;
        } // end of tmp > 0
        return result;
    } // end of power()


    /**
     * returns uniformly distributed random integer in range [0, range)
     */
    private static int nextBounded(int range) {
        // if range <= 0, then throw exception
        if (range <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // if range = 2 ^ k
        if ((range & -range) == range) {
            // For a power of two, keep the top bits of a 31-bit value, e.g. range 8: (v * 8) >> 31
            // takes the top 3 bits, giving [0, 8).
            return (int) ((range * (long) (random.nextInt() & 0x7fffffff)) >> 31);
        }
        int bits, val;
        // generate random
        do {
            bits = random.nextInt() & 0x7fffffff;
            val = bits % range;
        } while (bits - val + (range-1) < 0);
        return val;
    } // end of nextBounded()


    /**
     * generates random integer in range [0, maxValue]
     */
    public static int randomInt(int maxValue) {
        if (random == null) {
            random = new Random();
        }
        // get random int
        int res;
        // Serializes access to the shared generator across threads.
        synchronized(random) {
            // +1 makes maxValue inclusive. A negative maxValue, or Integer.MAX_VALUE, which wraps,
            // throws IllegalArgumentException.
            res = Math.abs(nextBounded(maxValue+1));
        }
        return res;
    } // end of randomInt()



    /**
     * UTF-8 encodes and serializes String
     */
    public static byte[] encodeUtf(String theString) throws IOException {
        // encode and save string
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // writeUTF adds a 2-byte length prefix and throws if the encoded form exceeds 65535 bytes.
        dos.writeUTF(theString);
        byte[] res = baos.toByteArray();
        return res;
    } // end of encodeUtf()



    /**
     * UTF-8 decodes and deserializes String (reverse to 'encodeUtf()')
     */
    public static String decodeUtf(byte[] input) throws IOException {
        // create input stream
        ByteArrayInputStream ais = new ByteArrayInputStream(input);
        DataInputStream dis = new DataInputStream(ais);
        String res;
        res = dis.readUTF();
        return res;
    } // end of decodeUtf()



    /**
     * serializes int
     */
    public static byte[] encodeInt(int value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(value);
        return baos.toByteArray();
    } // end of encodeInt()


    /**
     * deserializes int (reverse to 'encodeInt()')
     */
    public static int decodeInt(byte[] input) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        DataInputStream dis = new DataInputStream(bais);
        return dis.readInt();
    } // end of decodeInt()



    /**
     * writes string into output stream
     */
    public static final void writeString(OutputStream os, String stringToSend)
    throws IOException {
        // write length of string in bytes *as integer*
        byte[] bs = encodeUtf(stringToSend);
        DataOutputStream dos = new DataOutputStream(os);
        // Frame: 4-byte length, then the writeUTF bytes with their own 2-byte prefix.
        // DataOutputStream does not buffer, so the length reaches os before the bytes written
        // directly.
        dos.writeInt(bs.length);
        // write string itself
        os.write(bs);
    } // end of writeString()


    /**
     * reads string from input stream (reverse to 'writeString()')
     */
    public static final String readString(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        // string is UTF-8 encoded by 'encodeUtf()': 2-byte length followed by at most 65535 bytes
        if (length < 0 || length > 2 + 0xFFFF) {
            throw new IOException("invalid string length: " + length);
        }
        byte[] string = new byte[length];
        dis.readFully(string, 0, length);
        return decodeUtf(string);
    } // end of readString()





    public static String formatDate(long time) {
        String month = new String(), minute, currentTime;
        // initialize Calendar object
        Calendar dateTime = Calendar.getInstance();
        Date actualTime = new Date(time);
        dateTime.setTime(actualTime);
        int monthValue = dateTime.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, e.g. January 0 becomes "01". Day and hour are unpadded,
        // e.g. "5.03 9:07".
        monthValue += 1;
        if (monthValue < 10) month += "0";
        month += monthValue;
        // format date string
        minute = dateTime.get(Calendar.MINUTE) < 10 ? "0" + dateTime.get(Calendar.MINUTE):dateTime.get(Calendar.MINUTE) + "";

        currentTime = dateTime.get(Calendar.DAY_OF_MONTH)
            + "." + month
            + " "
            + dateTime.get(Calendar.HOUR_OF_DAY)
            + ":"
            + minute;
        return currentTime;
    } // end of formatDate()



    public static String formatDuration(long time) {
        // Milliseconds, truncated to seconds, e.g. 3725000 gives "1:02:05". Hours are unpadded and
        // unbounded.
        time = time / 1000;
        long seconds, minutes;
        int hours;
        minutes = time / 60;
        seconds = time - minutes * 60;
        hours = (int)(minutes / 60);
        minutes -= hours * 60;
        return hours
            + ":"
            + (minutes < 10 ? "0" + minutes:minutes + "")
            + ":"
            + (seconds < 10 ? "0" + seconds:seconds + "");
    } // end of formatDuration()



    /** checks, if string contains only alphanumeric characters or '-' */
    public static boolean isAlphanumeric(String text) {
        if (text == null) {
            return false;
        }
        // Empty text is invalid. Only ASCII letters, digits and '-' pass.
        boolean valid = false;
        if (text.length() == 0) {
            return valid;
        }
        int i = 0;
        valid = true;
        do {
            if ((text.charAt(i) == '-')
                ||
                (text.charAt(i) >= '0' && text.charAt(i) <= '9')
                    ||
                (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
                    ||
                (text.charAt(i) >= 'a' && text.charAt(i) <= 'z')) {
                // allowed character
            } else {
                valid = false;
            }
            i++;
        } while (i < text.length() && valid);
        return valid;
    } // end of isAlphanumeric()



    /**
     * generates random registration code.
     * It is generated from alphanumeric characters.
     * The length of code is 10 characters.
     */
    public static String randomCode() {
    	int code;
    	StringBuffer codeBuffer;
    	// generate codes while generated code is weak
    	do {
	    	// 62 symbols: 0-9 are digits, 10-35 'A'-'Z', 36-61 'a'-'z', e.g. 36 gives 'a'. Codes
	    	// are redrawn until one has both a digit and a letter. The empty login never matches a
	    	// 10-character code.
	    	codeBuffer = new StringBuffer(10);
	    	// code consists of 10 characters
	    	for (int i = 0; i < 10; i++) {
	        	// select integer in range [0 - 61]
	        	code = Utils.randomInt(61);
	        	// convert the number to character
	        	// digit
	        	if (code <= 9) {
	        		codeBuffer.append((char)(code + '0'));
	        	// capital letter
	        	} else 
	        	if (code <= 35) {
	        		codeBuffer.append((char)(code + 'A' - 10));
	        	// small letter
	        	} else {
	        		codeBuffer.append((char)(code + 'a' - 10 - 26));
	        	} // end of else
	    	} // end of for (int i = 0; i < 10; i++)
    	// end of do
    	} while (Utils.isWeak(codeBuffer.toString(), ""));
    	return codeBuffer.toString();
    } // end of randomCode()





    /**
     * checks, if password is weak.
     * The password is weak, if it contains less than
     * six characters, equals the login or contains no digit or no letter
     */
    public static boolean isWeak(String password, String login) {
    	boolean digit, letter;
        int length = password.length();
        // The length check runs first. login must not be null.
        if (length < 6) return true;
        // password cannot be the same as username
        if (password.toUpperCase().equals(login.toUpperCase())) return true;
    	digit = letter = false;
    	// Stops early once both a digit and an ASCII letter are found.
    	for (int i = 0; i < length && (!digit || !letter); i++) {
    		if (password.charAt(i) >= '0' && password.charAt(i) <= '9') {
    			digit = true;
    		} else
    		if ((password.charAt(i) >= 'A' && password.charAt(i) <= 'Z') 
    		|| (password.charAt(i) >= 'a' && password.charAt(i) <= 'z')) {
    			// any letter
    			letter = true;
    		} // end of else
    	} // end of for (int i = 0; i < length; i++)
    	return !(digit && letter);
    } // end of isWeak()


public static final int crc16(byte bytes[]) {
    // Reflected polynomial 0xA001 with initial value 0xFFFF. Only the low 16 bits are returned.
    int crc = 0xFFFF;
    for (int j=0; j<bytes.length; j++) {
        crc = crc ^ bytes[j];
        for (int i=0; i<8; ++i) {
            if ((crc & 1) == 1) {
                crc = (crc >>> 1) ^ 0xA001;
        	} else {
        		crc >>>= 1;
        	} // end of if else
        } // end of for ++i
    } // end of for ++j
	return (crc & 0xFFFF);
} // End of crc16



} // end of class Utils

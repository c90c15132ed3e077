/*
 * Undoes a ROT47 shift on printable ASCII and leaves all other characters unchanged.
 */
package unnamed;

/**
 * Decodes the ROT47-hidden string literals.
 */
public final class StringCipher {

    private StringCipher() {
    }

    public static String decode(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 33 && c <= 126) {
                // A shift of 47 within the 94 codes from 33 to 126 is its own inverse; 'A' (65)
                // becomes 'p' (112).
                c = (char) (33 + (c - 33 + 47) % 94);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

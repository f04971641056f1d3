/*
 * Builds a form-urlencoded request body. Parameters collect as a key mapped to a list of values.
 * encode joins every pair as key=value with '&', percent-escaping both sides through their UTF-8
 * bytes. Keys come out in Hashtable order, and the values of one key come out in the order they
 * were added.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormEncoder {
    private static String unreservedChars = "-_.!~*'()";
    /**
     * Each key maps to a Vector of its values, so adding the same key twice keeps both values; a
     * null key or value is rejected.
     */
    private Hashtable parameters = new Hashtable();

    public final void addParameter(String key, String value) throws IllegalArgumentException {
        if (key != null && value != null) {
            Vector vector;
            if ((vector = (Vector) this.parameters.get(key)) == null) {
                vector = new Vector(5);
                this.parameters.put(key, vector);
            }

            vector.addElement(value);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final byte[] encode() throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.parameters.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector vector = (Vector) this.parameters.get(key);

            // The loop's update step appends the encoded value after the body has written '&', the
            // key and '='. For example, key "a" with "1" then "2" gives a=1&a=2.
            for (Enumeration values = vector.elements(); values.hasMoreElements(); buffer.append(encodeValue((String) values.nextElement()))) {
                if (buffer.length() > 0) {
                    buffer.append('&');
                }

                buffer.append(encodeValue((String) key));
                buffer.append('=');
            }
        }

        // After escaping, the text is all ASCII, so the default charset yields the same bytes;
        // with no parameters the result is an empty array.
        return buffer.toString().getBytes();
    }

    private static char hexDigit(int nibble) {
        // 48 and 65 are the ASCII codes of '0' and 'A', so 0..9 map to digits and 10..15 map to
        // 'A'..'F'.
        return nibble < 10 ? (char) (48 + nibble) : (char) (65 + (nibble - 10));
    }

    private static String encodeValue(String text) throws UnsupportedEncodingException {
        StringBuffer encoded = new StringBuffer();
        // The text is taken as its UTF-8 bytes, so a character outside ASCII gives several %XX.
        byte[] bytes = text.getBytes("UTF-8");
        int length = bytes.length;

        for (int i = 0; i < length; ++i) {
            char value;
            // Only ASCII letters and digits pass through at this test. Bytes of 128 and up, masked
            // to 128..255, always fall through to escaping.
            if ((value = (char) (bytes[i] & 255)) >= '0' && value <= '9' || value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z') {
                encoded.append(value);
            } else if (unreservedChars.indexOf(value) >= 0) {
                encoded.append(value);
            } else {
                // Every other byte becomes %XX; a space (0x20) becomes "%20".
                encoded.append('%');
                // The high nibble is written first: byte 0xC3 splits into 12 and 3 and is written
                // as "%C3".
                encoded.append(hexDigit((value & 240) >> 4));
                encoded.append(hexDigit(value & 15));
            }
        }

        return encoded.toString();
    }
}

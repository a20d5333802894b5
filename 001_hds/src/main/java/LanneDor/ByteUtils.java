package LanneDor;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Byte and string helpers of the LanneDor components.
 */
class ByteUtils {
    static byte[] copyOf(byte[] data) {
        return data == null ? null : data.clone();
    }

    static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    static String substring(String text, int begin, int end) {
        return text.substring(begin, end);
    }

    static String substring(String text, int begin) {
        return text.substring(begin);
    }

    /** The one-octet length that precedes a context in the EdDSA domain prefix. */
    static byte[] encodeLength(int length) {
        return new byte[] { (byte) length };
    }

    /** Splits at each separator; empty parts are dropped, so "/A//B/" gives A and B. */
    static String[] split(String text, String separator) {
        return Arrays.stream(text.split(Pattern.quote(separator))).filter(s -> s.length() > 0).toArray(String[]::new);
    }

    static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}

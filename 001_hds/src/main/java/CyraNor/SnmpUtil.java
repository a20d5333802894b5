/*
 * Stateless static conversions between bytes, text, numbers, hex and base64, plus PEM framing,
 * used across the package. The only state is START, taken once when the class loads. PEM output
 * goes through wrapPemWithHeaders, which base64-encodes DER into fixed-width lines. unwrapPem
 * reverses it and uses isBinary to let raw DER pass through unchanged. encodeBytes and decodeBytes
 * pick hex or base64 from the format code, and treat any code other than 8 as base64.
 */
package CyraNor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

// Text, byte and PEM helpers of the component library. toText/toBytes map bytes 1:1 to chars (ISO-8859-1);
// bytesToString/stringToBytes/encodeValue use UTF-8. Format codes: 1 = base64, 8 = hex.
public class SnmpUtil {
   // Reference point for values kept relative to it; fixed for the life of the process.
   private static final long START = System.currentTimeMillis();

   /**
    * Returns the load-time timestamp rather than the current clock, so every call gives the same
    * value.
    */
   public static long now() {
      return START;
   }

   /**
    * Null becomes "". After trimming, every leading dot is removed, so " ..1.3.6 " gives "1.3.6".
    */
   public static String normalize(String oid) {
      String s = oid == null ? "" : oid.trim();
      while (s.startsWith(".")) {
         s = s.substring(1);
      }
      return s;
   }

   /**
    * Null data yields an empty array; otherwise the range rules of subArray apply.
    */
   public static byte[] copy(byte[] data, int offset, int count) {
      return data == null ? new byte[0] : subArray(data, offset, count);
   }

   /**
    * Throws when offset plus length runs past data or when length is negative; the result is
    * always a new array.
    */
   public static byte[] subArray(byte[] data, int offset, int length) {
      byte[] out = new byte[length];
      System.arraycopy(data, offset, out, 0, length);
      return out;
   }

   /**
    * ISO-8859-1 maps each byte to the char of the same value, so toBytes(toText(b)) returns b for
    * any bytes.
    */
   public static String toText(byte[] data) {
      return new String(data, StandardCharsets.ISO_8859_1);
   }

   /**
    * Chars above 0xFF can't be mapped and become '?'.
    */
   public static byte[] toBytes(String text) {
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }

   public static String bytesToString(byte[] data) {
      return new String(data, StandardCharsets.UTF_8);
   }

   public static byte[] stringToBytes(String text) {
      return text.getBytes(StandardCharsets.UTF_8);
   }

   public static byte[] encodeValue(String text) {
      return stringToBytes(text);
   }

   /**
    * Charset.forName throws for a charset name it doesn't know, before any decoding starts.
    */
   public static String decodeString(byte[] data, String charset) {
      return new String(data, Charset.forName(charset));
   }

   public static byte[] encodeString(String text, String charset) {
      return text.getBytes(Charset.forName(charset));
   }

   /**
    * Surrounding whitespace is trimmed first; any other bad text throws NumberFormatException.
    */
   public static int parseInt(String text) {
      return Integer.parseInt(text.trim());
   }

   public static long parseLong(String text) {
      return Long.parseLong(text.trim());
   }

   public static boolean isNullOrEmpty(String text) {
      return text == null || text.length() == 0;
   }

   /**
    * Two nulls count as equal; a null against a non-null is false either way round.
    */
   public static boolean equalsIgnoreCase(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   public static String substring(String text, int begin, int end) {
      return text.substring(begin, end);
   }

   public static String substringFrom(String text, int begin) {
      return text.substring(begin);
   }

   /**
    * The separator is matched literally, not as a regex. String.split drops trailing empty parts,
    * so "a,,b,," with "," gives a, "", b.
    */
   public static String[] split(String text, String separator) {
      return text.split(java.util.regex.Pattern.quote(separator));
   }

   /**
    * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
    */
   public static byte[] intToBytes(int value) {
      return new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
   }

   public static String toHex(byte[] data) {
      StringBuilder sb = new StringBuilder();
      for (byte b : data) {
         // Masking each nibble after the shift undoes sign extension, so byte 0xAB gives "ab".
         // Output is always lowercase, two digits per byte.
         sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
      }
      return sb.toString();
   }

   public static byte[] toHexBytes(int count, byte[] data, boolean upperCase) {
      // Only the first count bytes are converted, and the hex text is returned as ASCII bytes.
      String hex = toHex(subArray(data, 0, count));
      return toBytes(upperCase ? hex.toUpperCase() : hex);
   }

   public static String toHexString(int value) {
      return Integer.toHexString(value);
   }

   public static byte[] encodeBytes(int format, byte[] data, int offset, int length) {
      byte[] part = subArray(data, offset, length);
      // Code 8 gives hex; every other code, not only 1, gives standard base64 without line breaks.
      if (format == 8) {
         return toBytes(toHex(part));
      }
      return Base64.getEncoder().encode(part);
   }

   public static byte[] decodeBytes(int format, byte[] data) {
      if (format == 8) {
         // HexFormat accepts either case and throws on odd length or non-hex characters. Other
         // codes use the MIME decoder, which skips line breaks and other characters outside the
         // alphabet.
         return HexFormat.of().parseHex(toText(data));
      }
      return Base64.getMimeDecoder().decode(data);
   }

   // True when the data holds a byte that can't appear in base64 text.
   public static boolean isBinary(byte[] data) {
      for (byte b : data) {
         char c = (char)(b & 0xFF);
         // Only ASCII letters and digits pass the first test. '-' and '_' are accepted too, so
         // URL-safe base64 and PEM dash lines count as text. Empty data is not binary.
         if (!(Character.isLetterOrDigit(c) && c < 128) && "+/=\r\n\t -_".indexOf(c) < 0) {
            return true;
         }
      }
      return false;
   }

   public static byte[] base64Encode(byte[] data, boolean wrapLines) {
      return Base64Encoder.encode(data, wrapLines);
   }

   public static byte[] base64Decode(String text) {
      return Base64.getMimeDecoder().decode(text);
   }

   public static String base64UrlEncode(byte[] data) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
   }

   public static byte[] base64UrlDecode(String text) {
      // The text is trimmed first. The URL decoder accepts input with or without '=' padding, so
      // base64UrlEncode output decodes directly.
      return Base64.getUrlDecoder().decode(text.trim());
   }

   public static byte[] wrapPem(byte[] der, String label) {
      return wrapPemWithHeaders(der, label, 5, 64, "");
   }

   public static byte[] wrapPemWithHeaders(byte[] der, String label, int dashCount, int lineLength, String headers) {
      // A dashCount above 5 makes substring throw. lineLength must be positive, or the loop below
      // never advances.
      String dashes = "-----".substring(0, dashCount);
      String body = Base64.getEncoder().encodeToString(der);
      // headers are inserted verbatim after the BEGIN line and must carry their own line endings.
      StringBuilder sb = new StringBuilder(dashes + "BEGIN " + label + dashes + "\r\n" + headers);
      // Example: 48 bytes of DER give 64 base64 characters, which is one body line at lineLength
      // 64. Empty DER gives no body lines.
      for (int i = 0; i < body.length(); i += lineLength) {
         sb.append(body, i, Math.min(body.length(), i + lineLength)).append("\r\n");
      }
      sb.append(dashes).append("END ").append(label).append(dashes).append("\r\n");
      return toBytes(sb.toString());
   }

   // Returns the DER inside the PEM block of the label; binary data is returned as it is.
   public static byte[] unwrapPem(byte[] data, String label) {
      String text = toText(data);
      int begin = text.indexOf("-----BEGIN " + label + "-----");
      int end = text.indexOf("-----END " + label + "-----");
      // A missing BEGIN or END, or an END before the BEGIN, means there is no usable block. Data
      // that isn't base64-like text is then taken to be DER already.
      if (begin < 0 || end < begin) {
         if (isBinary(data)) {
            return data;
         }
         throw new SnmpException(271, "Cannot find the PEM block " + label + ".");
      }
      StringBuilder body = new StringBuilder();
      // The body starts on the line after BEGIN and stops at the END marker; CRLF, LF and CR
      // endings all split lines.
      String[] lines = text.substring(text.indexOf('\n', begin) + 1, end).split("\r?\n|\r");
      for (String line : lines) {
         // Lines holding a colon are header lines, such as those wrapPemWithHeaders can insert,
         // and are left out of the base64.
         if (line.indexOf(':') < 0) {
            body.append(line.trim());
         }
      }
      return base64Decode(body.toString());
   }
}

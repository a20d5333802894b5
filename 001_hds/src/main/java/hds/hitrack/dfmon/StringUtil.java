package hds.hitrack.dfmon;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * Text, date and byte helpers shared by every part of the agent (also called ByteUtils and Utils).
 * The date formats follow the local time zone; resetCache() moves them to a new default zone.
 */
class StringUtil {
    private static final List<DateFormat> formats = new ArrayList<>();
    private static final Random random = new Random();

    private static SimpleDateFormat fmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        formats.add(f);
        return f;
    }

    // yyyy-MM-dd HH:mm:ss: display, log and configuration times
    static final DateFormat DATE_FORMAT = fmt("yyyy-MM-dd HH:mm:ss"), DATE_TIME = DATE_FORMAT,
            DATE_TIME_FORMAT = DATE_FORMAT, FORMAT_DATE_TIME = DATE_FORMAT, defaultFormat = DATE_FORMAT,
            dateTimeFormat = DATE_FORMAT, DATE_STYLE = DATE_FORMAT, DISPLAY_FORMAT = DATE_FORMAT,
            DEFAULT_DATE_FORMAT = DATE_FORMAT, DATE_LONG = DATE_FORMAT, LOG_DATE_FORMAT = DATE_FORMAT,
            DATE_FORMAT_LOG = DATE_FORMAT, FORMAT_LOG_TIME = DATE_FORMAT, ACTIVITY_FORMAT = DATE_FORMAT,
            BUSY_DATE_FORMAT = DATE_FORMAT, REPORT_TIME_FORMAT = DATE_FORMAT, longDateFormat = DATE_FORMAT,
            LONG_FORMAT = DATE_FORMAT, DISPLAY_DATE_FORMAT = DATE_FORMAT, LOG_TIME_FORMAT = DATE_FORMAT,
            displayFormat = DATE_FORMAT, DATE_PATTERN = DATE_FORMAT, DATE_FORMAT_LONG = DATE_FORMAT,
            shortDateFormat = DATE_FORMAT, SHORT_DATE_FORMAT = DATE_FORMAT;
    // yyyy-MM-dd and HH:mm:ss
    static final DateFormat DATE_ONLY = fmt("yyyy-MM-dd"), FORMAT_DATE = DATE_ONLY, DAY_FORMAT = DATE_ONLY,
            DATE_FORMAT_SHORT = DATE_ONLY, dateFormat = DATE_ONLY;
    static final DateFormat TIME_ONLY = fmt("HH:mm:ss"), TIME_FORMAT = TIME_ONLY, FORMAT_TIME = TIME_ONLY,
            timeFormat = TIME_ONLY, shortTime = TIME_ONLY;
    static final DateFormat hourMinuteFormat = fmt("HHmm");
    // yyMMddHHmmss: the 12-digit stamps of binary records and device logs
    static final DateFormat TIMESTAMP_FORMAT = fmt("yyMMddHHmmss"), FILE_TIMESTAMP = TIMESTAMP_FORMAT,
            stampFormat = TIMESTAMP_FORMAT, timestampFormat = TIMESTAMP_FORMAT, sampleDateFormat = TIMESTAMP_FORMAT,
            dateParser = TIMESTAMP_FORMAT, DATE_PARSER = TIMESTAMP_FORMAT, dumpDateFormat = TIMESTAMP_FORMAT;
    // yyyyMMddHHmmss: report times and unique file names
    static final DateFormat REPORT_FORMAT = fmt("yyyyMMddHHmmss"), reportDateFormat = REPORT_FORMAT,
            fullStampFormat = REPORT_FORMAT, FILE_STAMP_FORMAT = REPORT_FORMAT, ZIP_DATE_FORMAT = REPORT_FORMAT,
            REPORT_DATE_FORMAT = REPORT_FORMAT, DATE_FORMAT_FILE = REPORT_FORMAT;
    // yyyyMMdd: one file a day (log files)
    static final DateFormat FILE_DATE_FORMAT = fmt("yyyyMMdd"), STAMP_FORMAT = FILE_DATE_FORMAT;
    static final DateFormat FULL_TIMESTAMP_FORMAT = fmt("yyyy-MM-dd HH:mm:ss.SSS");
    static final DateFormat isoFormat = fmt("yyyy-MM-dd'T'HH:mm");
    static final DateFormat FORMAT_MAIL_DATE = fmt("EEE, dd MMM yyyy HH:mm:ss Z");

    StringUtil() {
    }

    /** Moves every format to the current default time zone (after TimeZoneName changes it). */
    static void resetCache() {
        for (DateFormat f : formats) {
            synchronized (f) {
                f.setTimeZone(TimeZone.getDefault());
            }
        }
    }

    // ---- dates and text formats

    static String formatDate(Date date, DateFormat format) {
        if (date == null) return "";
        synchronized (format) {
            return format.format(date);
        }
    }

    static String format(Date date, DateFormat format) {
        return formatDate(date, format);
    }

    static String formatTime(Date date, DateFormat format) {
        return formatDate(date, format);
    }

    static String format(String pattern, Object... args) {
        return String.format(pattern, args);
    }

    static String formatString(String pattern, Object... args) {
        return String.format(pattern, args);
    }

    /** Elapsed time since the given millisecond time as [d ]hh:mm:ss, left padded to width. */
    static String formatElapsed(long since, int width) {
        long s = Math.max(0, (System.currentTimeMillis() - since) / 1000);
        String t = String.format("%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
        if (s >= 86400) t = (s / 86400) + "d " + t;
        return String.format("%" + width + "s", t);
    }

    // ---- numbers

    /** Upper-case hex, zero padded to digits (keeping only the low digits). */
    static String toHex(long value, int digits) {
        String s = Long.toHexString(value).toUpperCase();
        if (s.length() >= digits) return s.substring(s.length() - digits);
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < digits; i++) b.append('0');
        return b.append(s).toString();
    }

    static String hex(long value, int digits) {
        return toHex(value, digits);
    }

    static String formatHex(long value, int digits) {
        return toHex(value, digits);
    }

    static String padNumber(long value, int digits) {
        return toHex(value, digits);
    }

    static String formatFixed(long value, int digits) {
        return toHex(value, digits);
    }

    /** Hex of len bytes from off, a space between bytes when spaced. */
    static String toHex(byte[] data, int off, int len, boolean spaced) {
        StringBuilder b = new StringBuilder();
        for (int i = off; i < off + len && i < data.length; i++) {
            if (spaced && i > off) b.append(' ');
            b.append(toHex(data[i] & 0xff, 2));
        }
        return b.toString();
    }

    static String toHex(byte[] data) {
        return toHex(data, 0, data.length, false);
    }

    static String encodeBytes(byte[] data, int off, int len, boolean spaced) {
        return toHex(data, off, len, spaced);
    }

    static String encodeLong(long value, int digits) {
        return toHex(value, digits);
    }

    static String toRadix(long value, int radix) {
        return Long.toString(value, radix);
    }

    /** Decimal, zero padded to at least digits. */
    static String formatNumber(long value, int digits) {
        return String.format("%0" + digits + "d", value);
    }

    static long parseLongValue(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** table[index], or 0 when the index is outside the table. */
    static int lookup(int index, int[] table) {
        return index >= 0 && index < table.length ? table[index] : 0;
    }

    /** The leading number of a text such as "230 W" or " 12.5V", "" when there is none. */
    static String normalizeNumber(String text) {
        if (text == null) return "";
        String t = text.trim();
        int i = 0;
        while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.' || (i == 0 && t.charAt(i) == '-'))) i++;
        return t.substring(0, i);
    }

    // ---- binary records (big-endian)

    static int toUnsigned(byte b) {
        return b & 0xff;
    }

    static long readUnsigned(byte[] data, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) v = (v << 8) | (data[i] & 0xff);
        return v;
    }

    static long readBigEndian(byte[] data, int off, int len) {
        return readUnsigned(data, off, len);
    }

    static long readNumber(byte[] data, int off, int len) {
        return readUnsigned(data, off, len);
    }

    static long readLong(byte[] data, int off, int len) {
        return readUnsigned(data, off, len);
    }

    static long readSigned(byte[] data, int off, int len) {
        long v = readUnsigned(data, off, len);
        int bits = 64 - 8 * len;
        return v << bits >> bits;
    }

    /** Copies text into width bytes at pos, cut or padded with spaces; returns pos + width. */
    static int writeField(String text, byte[] data, int pos, int width) {
        byte[] b = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < width; i++) data[pos + i] = i < b.length ? b[i] : (byte)' ';
        return pos + width;
    }

    static int copyTo(String text, byte[] data, int pos, int width) {
        return writeField(text, data, pos, width);
    }

    static int putString(String text, byte[] data, int pos, int width) {
        return writeField(text, data, pos, width);
    }

    static int copyInto(String text, byte[] data, int pos, int width) {
        return writeField(text, data, pos, width);
    }

    /** Position of pattern in data, or -1. */
    static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Dump of 16 bytes a line: offset, hex, and the printable text when withText. */
    static String hexDump(byte[] data, int off, int len, boolean withText) {
        StringBuilder b = new StringBuilder();
        for (int line = off; line < off + len; line += 16) {
            int n = Math.min(16, off + len - line);
            b.append("\r\n").append(toHex(line - off, 4)).append(": ").append(toHex(data, line, n, true));
            if (withText) {
                for (int k = n; k < 16; k++) b.append("   ");
                b.append("  ").append(toPrintable(data, line, n, false));
            }
        }
        return b.toString();
    }

    static String formatBytes(byte[] data, int off, int len, boolean withText) {
        return hexDump(data, off, len, withText);
    }

    /** The bytes as text, '.' for each unprintable one; stops at a zero byte when stopAtNul. */
    static String toPrintable(byte[] data, int off, int len, boolean stopAtNul) {
        StringBuilder b = new StringBuilder();
        for (int i = off; i < off + len && i < data.length; i++) {
            int c = data[i] & 0xff;
            if (c == 0 && stopAtNul) break;
            b.append(c >= 0x20 && c < 0x7f ? (char)c : '.');
        }
        return b.toString();
    }

    /** A text value read from a device without its control characters and padding. */
    static String decodeValue(String raw) {
        return raw == null ? "" : raw.replaceAll("[\\x00-\\x1f\\x7f-\\xff]", "").trim();
    }

    static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.ISO_8859_1);
    }

    // ---- XML, HTML and script text

    /** Text safe inside an XML or HTML element or attribute. */
    static String escape(String text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String escapeXml(String text) { return escape(text); }
    static String escapeHtml(String text) { return escape(text); }
    static String escapeValue(String text) { return escape(text); }
    static String encodeXmlValue(String text) { return escape(text); }
    static String xmlEscape(String text) { return escape(text); }
    static String escapeText(String text) { return escape(text); }

    /** Text safe inside a double-quoted JavaScript string. */
    static String escapeScript(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                .replace("</", "<\\/");
    }

    /** &lt;name&gt;text&lt;/name&gt; and a line end; the text is taken as it is. */
    static String xmlElement(String name, Object text) {
        return "<" + name + ">" + (text == null ? "" : text) + "</" + name + ">\r\n";
    }

    static String elementXml(String name, Object value) {
        return xmlElement(name, escape(String.valueOf(value)));
    }

    static String toXmlValue(String name, String value) {
        return xmlElement(name, escape(value));
    }

    /** A field label as an XML tag name: letters, digits and '_' only, not starting with a digit. */
    static String toTagName(String label) {
        StringBuilder b = new StringBuilder();
        for (char c : label.toCharArray())
            if (Character.isLetterOrDigit(c) || c == '_') b.append(c);
        if (b.length() == 0 || Character.isDigit(b.charAt(0))) b.insert(0, '_');
        return b.toString();
    }

    /** A field as an XML element named after its label. */
    static String toXml(FieldSet field) {
        return xmlElement(toTagName(field.getName()), escape(field.toString()));
    }

    static String fieldToXml(FieldSet field) { return toXml(field); }
    static String toXmlField(FieldSet field) { return toXml(field); }
    static String fieldXml(FieldSet field) { return toXml(field); }
    static String toXmlString(FieldSet field) { return toXml(field); }
    static String formatField(FieldSet field) { return toXml(field); }
    static String describeField(FieldSet field) { return toXml(field); }
    static String toText(FieldSet field) { return toXml(field); }

    /** A "Label: value" text line. */
    static String formatField(String label, String value) {
        return label + ": " + (value == null ? "" : value);
    }

    static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** "POWER_SUPPLY" or "power supply" as "Power Supply". */
    static String prettify(String text) {
        StringBuilder b = new StringBuilder();
        for (String w : text.trim().toLowerCase().split("[_\\s]+")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(capitalize(w));
        }
        return b.toString();
    }

    /** Trimmed text, "" for null. */
    static String normalizeValue(String text) {
        return text == null ? "" : text.trim();
    }

    static String normalizeParameter(String text) {
        return normalizeValue(text).toLowerCase();
    }

    static String normalize(String text) {
        return toTagName(normalizeValue(text));
    }

    /** A display name as a file name: letters, digits, '-' and '_' only. */
    static String toFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9_-]", "");
    }

    static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    // ---- addresses

    /** The addresses of this machine's interfaces that are up, loopback ones only when asked. */
    static String[] localAddresses(boolean withLoopback) {
        List<String> list = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || (ni.isLoopback() && !withLoopback)) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) list.add(a.getHostAddress());
            }
        } catch (Exception e) {
            Logger.log(12530, "Unable to list local addresses - " + e);
        }
        return list.toArray(new String[0]);
    }

    /** The address of a host name or literal, null when it cannot be resolved. */
    static InetAddress resolveAddress(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    // ---- thread name pools (a pool is the letters not in use)

    /** Takes the first free letter of the pool, " " when none is left. */
    static String takeName(StringBuilder pool) {
        synchronized (pool) {
            if (pool.length() == 0) return " ";
            String n = pool.substring(0, 1);
            pool.deleteCharAt(0);
            return n;
        }
    }

    /** Takes a random free letter of the pool, " " when none is left. */
    static String randomString(StringBuilder pool) {
        synchronized (pool) {
            if (pool.length() == 0) return " ";
            int i = random.nextInt(pool.length());
            String n = pool.substring(i, i + 1);
            pool.deleteCharAt(i);
            return n;
        }
    }

    /** Gives the calling thread's letter (the last of its name) back to the pool. */
    static void releaseName(StringBuilder pool) {
        String name = Thread.currentThread().getName();
        synchronized (pool) {
            String n = name.substring(name.length() - 1);
            if (!name.isEmpty() && pool.indexOf(n) < 0) pool.append(n);
        }
    }

    static void clear(StringBuilder pool) {
        releaseName(pool);
    }

    // ---- waiting

    /** Sleeps; an interrupt ends the calling thread's work with ThreadInterruptedError. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new ThreadInterruptedError(true);
        }
    }

    static void pause(long millis) { sleep(millis); }
    static void sleepMillis(long millis) { sleep(millis); }
}

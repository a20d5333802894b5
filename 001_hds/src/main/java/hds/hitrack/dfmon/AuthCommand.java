/*
 * Builds and reads back a device authentication exchange. The long constructor lays out a packet
 * at fixed offsets, and callers then fill it with writeKeyText, setRestricted and one of
 * encryptPassword, digestPasswordMd5 or digestWith. getPacket hands out that array, while
 * buildRequest returns only a short header that carries the packet's length. parseResponse reads
 * the result word and the hash flag from the reply at the same offsets the packet uses.
 */
package hds.hitrack.dfmon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class AuthCommand implements DeviceCommand {

    /**
     * Offsets chain from one another: result 26, mode 30, auth flag 38, auth type 39, hash flag
     * 40, key text 42, digest 298, password 558, salt 686, input 790; the 256-byte input area ends
     * at 1046.
     */
    private static final int OFFSET_PAGE = 22;
    private static final int OFFSET_RESULT = OFFSET_PAGE + 4;
    private static final int OFFSET_MODE = OFFSET_RESULT + 4;
    private static final int OFFSET_AUTH_FLAG = OFFSET_MODE + 8;
    private static final int OFFSET_AUTH_TYPE = OFFSET_MODE + 9;
    private static final int OFFSET_HASH_FLAG = OFFSET_MODE + 10;
    private static final int OFFSET_ID = OFFSET_MODE + 11;
    private static final int OFFSET_KEY_TEXT = OFFSET_ID + 1;
    private static final int OFFSET_DIGEST = OFFSET_KEY_TEXT + 256;
    private static final int OFFSET_UNUSED = OFFSET_DIGEST + 256;
    private static final int OFFSET_PASSWORD = OFFSET_UNUSED + 4;
    private static final int OFFSET_SALT = OFFSET_PASSWORD + 128;
    private static final int OFFSET_INPUT = OFFSET_SALT + 104;
    private static final int AUTH_TYPE_NONE = 0;
    private static final int AUTH_TYPE_SIMPLE = 1;
    private static final int AUTH_TYPE_HASHED = 2;
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_HASHED = 2;
    private static final byte[] shortRequestTemplate = {20, 0, 0, 16, -31, 0, 62, -73, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0};
    private static final byte[] authTemplate = {20, 0, 0, 10, -32, 0, 62, -73};
    private static String cachedPassword = null;
    /**
     * A value of -1 means the setting is not yet read; the first long-form construction sets it
     * from DFAuth, and every later instance in the process reuses it.
     */
    private static byte authMode = -1;
    private byte[] packet;
    private int authResult;
    boolean authorized;


    AuthCommand() {
    }

    AuthCommand(int extraLen) {
        if (extraLen < 10) {
            // Any length under 10 becomes 1016, and with the 30-byte header that gives a 1046-byte
            // packet ending exactly at the end of the input area; the digest and input writes need
            // an extraLen of at least 1016.
            extraLen = 1016;
        }
        packet = new byte[extraLen + OFFSET_MODE];
        packet[0] = 41;
        // Bytes 2 to 5 hold the packet length minus 6, which is 1040 for the default size, and
        // bytes 26 to 29 later get extraLen itself.
        writeBigEndian(packet, 2, packet.length - 6);

        if (authMode < 0) {
            if (ConfigManager.getBoolean("DFAuth")) {
                authMode = 1;
            } else {
                authMode = MODE_OFF;
            }
        }
        packet[OFFSET_AUTH_TYPE] = authMode;
        if (authMode == 2) {
            writePassword(null);
        }
        packet[13] = 8;
        packet[OFFSET_PAGE] = 62;
        packet[25] = -73;
        writeBigEndian(packet, OFFSET_RESULT, extraLen);
    }

    private void writePassword(String pw) {
        packet[OFFSET_AUTH_TYPE] = AUTH_TYPE_HASHED;
        // Copying stops at 128 characters so it stays below the salt area, and each char
        // contributes only its low byte.
        for (int i = 0; (i < pw.length()) && (i < 128); i++) {
            packet[i + OFFSET_PASSWORD] = (byte) pw.charAt(i);
        }
    }

    final void setRestricted(boolean exit) {
        packet[OFFSET_AUTH_FLAG] = (byte) (exit ? MODE_OFF : MODE_ON);
    }

    @Override
    public final byte[] buildRequest() {
        int idx = 0;
        // Instances from the no-arg constructor have no packet and send a copy of the 20-byte
        // template.
        if (packet == null) {
            byte[] pkt = new byte[20];
            for (int i = 0; i < 20; i++) {
                pkt[i] = shortRequestTemplate[i];
            }
            return pkt;
        }
        // Otherwise a 52-byte header is built from the 8 template bytes and the packet length
        // minus 6 at bytes 14 to 17, with zeros elsewhere; the packet body is not copied in.
        byte[] pkt = new byte[52];
        for (int i = 0; i < 8; i++) {
            pkt[(idx++)] = authTemplate[i];
        }
        writeBigEndian(pkt, 14, packet.length - 6);
        return pkt;
    }

    @Override
    public final int getCommandId() {
        return 16055;
    }

    final int getAuthResult() {
        return authResult;
    }

    /*
     * Encodes the password text into the digest area of the packet
     * by combining each 4-byte word with two key streams.
     */
    final void encryptPassword(String pw) {
        byte[] p0 = new byte[256];
        byte[] p1 = new byte[256];
        byte[] p2 = new byte[256];

        // placeholder key bytes
        byte[] k0 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] k1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        byte[] k2 = {0, 0, 0, 0, 0, 0};

        // The text must be at most 256 characters, since it is padded with zeros into a 256-byte
        // buffer that is also stored unchanged in the input area.
        for (int i = 0; i < pw.length(); i++) {
            p0[i] = (byte) pw.charAt(i);
        }

        for (int i = 0; i < 256; i++) {
            packet[(i + OFFSET_INPUT)] = p0[i];
        }

        int i;
        for (i = 0; i < 10; i++) {
            p1[i] = k0[i];
        }

        // The last repeat of k1 starts at 250, so only 6 of its bytes fit; p2 is then filled to
        // 256 bytes with the constant 17.
        for (i = 10; i < 256; i += 10) {
            for (int j = 0; (j < 10) && (j + i < 256); j++) {
                p1[(j + i)] = k1[j];
            }
        }

        for (i = 0; i < k2.length; i++) {
            p2[i] = k2[i];
        }

        for (i = k2.length; i < 256; i++) {
            p2[i] = 17;
        }

        // Each big-endian word becomes the low 32 bits of ~(p0 + p1) + p2; for example, words 1, 2
        // and 10 give ~3 = -4, and adding 10 gives 6, written back as 00 00 00 06.
        for (i = 0; i < 256; i += 4) {
            long f0 = 0L;
            long f1 = 0L;
            long f2 = 0L;
            for (int j = 0; j < 4; j++) {
                f0 = f0 << 8 | p0[(i + j) & 0xFF] & 0xFF;
                f1 = f1 << 8 | p1[(i + j) & 0xFF] & 0xFF;
                f2 = f2 << 8 | p2[(i + j) & 0xFF] & 0xFF;
            }
            long f3 = f0 + f1;
            f0 = (f3 ^ 0xFFFFFFFF) + f2;
            for (int j = 3; j >= 0; j--) {
                p0[((i + j) & 0xFF)] = ((byte) (int) (f0 & 0xFF));
                f0 >>= 8;
            }

        }

        for (i = 0; i < 256; i++) {
            packet[(i + OFFSET_DIGEST)] = p0[i];
        }
    }

    /**
     * Reads the padded text as 16 interleaved columns, where column i holds bytes i, i+16 ...
     * i+240, and stores each column's 16-byte MD5 at 298 + 16i.
     */
    final void digestPasswordMd5(String pw) {
        byte[] p0 = new byte[256];
        byte[] p1 = new byte[16];

        for (int i = 0; i < pw.length(); i++) {
            p0[i] = (byte) pw.charAt(i);
        }

        for (int i = 0; i < 256; i++) {
            packet[(i + OFFSET_INPUT)] = p0[i];
        }

        MessageDigest md5;
        // When MD5 is missing, the input area is already written but the digest area is not;
        // unlike digestWith, this method never sets the hash flag.
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            Logger.log(90600, "UNABLE TO LOCATE MD5 !  " + nsae);
            return;
        }

        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                p1[j] = p0[(i + (j << 4))];
            }
            byte[] digest = md5.digest(p1);
            for (int j = 0; j < 16; j++) {
                packet[(i << 4) + j + OFFSET_DIGEST] = digest[j];
            }
        }
    }

    /**
     * With stride 256/width, group i takes bytes i, i+stride ..., and its first width digest bytes
     * go to 298 + i*width; width 32 gives 8 groups that fill 256 bytes. The digest must be at
     * least width bytes long, and a width of 20 fills only 240 bytes.
     */
    final void digestWith(String text, String algorithm, int width) {
        int len = 256;
        byte[] p0 = new byte[len];
        byte[] p1 = new byte[width];
        for (int i = 0; i < text.length(); i++) {
            p0[i] = (byte) text.charAt(i);
        }

        for (int i = 0; i < 256; i++) {
            packet[(i + OFFSET_INPUT)] = p0[i];
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException nsae) {
            Logger.log(90600, "UNABLE TO LOCATE" + algorithm + "!  " + nsae);
            return;
        }
        // The flag is set only after the algorithm is found.
        packet[OFFSET_HASH_FLAG] = 1;

        for (int i = 0; i < len / width; i++) {
            for (int j = 0; j < width; j++) {
                p1[j] = p0[(i + j * (len / width))];
            }
            byte[] digest = md.digest(p1);
            for (int j = 0; j < width; j++) {
                packet[i * width + j + OFFSET_DIGEST] = digest[j];
            }
        }
    }

    /**
     * Needs a reply of at least 41 bytes. Bytes 26 to 29 are read as an unsigned big-endian word,
     * so 00 00 01 80 gives 384, and byte 40 equal to 1 sets authorized.
     */
    @Override
    public final boolean parseResponse(byte[] resp, byte flags) {
        authResult = 0;
        for (int i = 0; i < 4; i++) {
            authResult <<= 8;
            if (resp[(i + OFFSET_RESULT)] < 0) {
                authResult += (resp[(i + OFFSET_RESULT)] + 256);
            } else {
                authResult += resp[(i + OFFSET_RESULT)];
            }
        }
        authorized = resp[OFFSET_HASH_FLAG] == 1;

        return true;
    }

    /**
     * Returns the live array, so later writes through this object reach the caller's reference.
     */
    final byte[] getPacket() {
        return packet;
    }

    /**
     * Writes value into four bytes, most significant first, so 1040 becomes 00 00 04 10.
     */
    private static void writeBigEndian(byte[] pkt, int offset, int value) {
        int n = 4;
        for (int i = n - 1; i >= 0; i--) {
            pkt[(offset + i)] = ((byte) (value & 0xFF));
            value >>= 8;
        }
    }

    /**
     * Only 256 bytes are reserved here before the digest area begins at 298.
     */
    final void writeKeyText(String key) {
        for (int i = 0; i < key.length(); i++) {
            packet[(i + OFFSET_KEY_TEXT)] = (byte) key.charAt(i);
        }
    }
}

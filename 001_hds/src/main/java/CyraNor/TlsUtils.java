/*
 * Holds fixed labels for Finished and CertificateVerify input, plus two helpers: byte
 * concatenation and mapping a signature scheme to a hash name.
 */
package CyraNor;

// TLS labels and helpers.
class TlsUtils {
   static final byte[] CLIENT_FINISHED_LABEL = SnmpUtil.toBytes("client finished");
   static final byte[] SERVER_FINISHED_LABEL = SnmpUtil.toBytes("server finished");
   static final byte[] SSL3_CLIENT_LABEL = {0x43, 0x4C, 0x4E, 0x54};
   static final byte[] SSL3_SERVER_LABEL = {0x53, 0x52, 0x56, 0x52};
   static final byte[] CLIENT_VERIFY_CONTEXT = SnmpUtil.toBytes("TLS 1.3, client CertificateVerify");
   static final byte[] SERVER_VERIFY_CONTEXT = SnmpUtil.toBytes("TLS 1.3, server CertificateVerify");

   /**
    * Always returns a new array, with a's bytes first.
    */
   static byte[] concat(byte[] a, byte[] b) {
      byte[] out = new byte[a.length + b.length];
      System.arraycopy(a, 0, out, 0, a.length);
      System.arraycopy(b, 0, out, a.length, b.length);
      return out;
   }

   // hash of a TLS SignatureScheme: the high byte for TLS 1.2 pairs, the low byte for the 0x08xx RSA-PSS schemes
   static String getHashName(int signatureScheme) {
      // Examples: 0x0401 gives 4, SHA256; 0x0804 takes the low byte 4, SHA256; 0x0805 gives
      // SHA384. Under 0x08, any low byte other than 4, 5, 9 and 10 gives SHA512. A high byte
      // outside 1-6 and 8 throws SnmpException.
      int hash = signatureScheme >> 8;
      if (hash == 8) {
         int low = signatureScheme & 0xFF;
         hash = low == 4 || low == 9 ? 4 : low == 5 || low == 10 ? 5 : 6;
      }
      switch (hash) {
      case 1: return "MD5";
      case 2: return "SHA1";
      case 3: return "SHA224";
      case 4: return "SHA256";
      case 5: return "SHA384";
      case 6: return "SHA512";
      default: throw new SnmpException(276, "Unsupported signature algorithm " + signatureScheme + ".");
      }
   }
}

package CyraNor;

// Shared constants of the crypto code. fipsMode turns off the algorithms FIPS 140 does not allow (RC2, RC4).
class CryptoConstants {
   static final byte[] EMPTY_BYTES = new byte[0];
   static boolean fipsMode = false;
}

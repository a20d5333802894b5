/*
 * Maps a cipher name, mode and padding to a JDK Cipher transformation and opens it with a key and
 * IV. create() looks a TLS suite up in SUITES, and copy() clones the settings but not the keys for
 * the other direction. setKey, setKeyAndIv and setMacKey only store key material for callers,
 * because open() takes its key and IV as arguments.
 */
package CyraNor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Symmetric cipher (the JDK's) by the library's names: aes, 3des, des, rc2, rc4. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB;
// padding: 1 none, 2 PKCS #7. For TLS it also holds the cipher suite's record keys and its PRF hash.
class CipherEngine {
   private final String name;
   private int mode = 1;
   private int padding = 1;
   private boolean encrypt = true;
   private boolean export;
   private int prfHashIndex;
   private byte[] key;
   private byte[] iv;
   private byte[] macKey;

   CipherEngine(String name) {
      this.name = name;
   }

   // the cipher of a TLS cipher suite: {suite, cipher, export, PRF hash index (1 SHA-256, 2 SHA-384)}
   private static final Object[][] SUITES = {
      {0x0003, "rc4", true, 0}, {0x000A, "3des", false, 0}, {0x002F, "aes", false, 0}, {0x0035, "aes", false, 0},
      {0x003C, "aes", false, 1}, {0x003D, "aes", false, 1}, {0x009C, "aes", false, 1}, {0x009D, "aes", false, 2},
      {0xC013, "aes", false, 0}, {0xC014, "aes", false, 0}, {0xC02B, "aes", false, 1}, {0xC02C, "aes", false, 2},
      {0xC02F, "aes", false, 1}, {0xC030, "aes", false, 2}, {0x1301, "aes", false, 1}, {0x1302, "aes", false, 2}};

   static CipherEngine create(int suite, boolean encrypt) throws TlsException {
      for (Object[] s : SUITES) {
         // Masking to 16 bits lets a suite number that was sign-extended from a short still match.
         if ((Integer)s[0] == (suite & 0xFFFF)) {
            CipherEngine c = new CipherEngine((String)s[1]);
            c.export = (Boolean)s[2];
            c.prfHashIndex = (Integer)s[3];
            c.encrypt = encrypt;
            return c;
         }
      }
      throw new TlsException("Unsupported cipher suite " + Integer.toHexString(suite) + ".");
   }

   /**
    * Copies the cipher settings but not key, iv or macKey, so the copy needs its own key material.
    */
   CipherEngine copy(boolean encrypt) {
      CipherEngine c = new CipherEngine(this.name);
      c.mode = this.mode;
      c.padding = this.padding;
      c.export = this.export;
      c.prfHashIndex = this.prfHashIndex;
      c.encrypt = encrypt;
      return c;
   }

   void setMode(int mode) {
      this.mode = mode;
   }

   void setPadding(int padding) {
      this.padding = padding;
   }

   void setKey(byte[] key) {
      this.key = key;
   }

   void setKeyAndIv(byte[] key, byte[] iv) {
      this.key = key;
      this.iv = iv;
   }

   void setMacKey(byte[] key) {
      this.macKey = key;
   }

   byte[] getKeyMaterial() {
      return this.key;
   }

   boolean isExport() {
      return this.export;
   }

   // 0 (MD5/SHA-1) before TLS 1.2, else the suite's hash
   int getPrfHashIndex(int protocolVersion) {
      // 771 is TLS 1.2's version value (3,3). Under it, suite 0x002F gives 1 and 0x009D gives 2;
      // under 770 every suite gives 0.
      return protocolVersion < 771 ? 0 : Math.max(1, this.prfHashIndex);
   }

   CipherOutput createEncryptor(byte[] key, byte[] iv) throws TlsException {
      return open(Cipher.ENCRYPT_MODE, key, iv);
   }

   CipherOutput createDecryptor(byte[] key, byte[] iv) throws TlsException {
      return open(Cipher.DECRYPT_MODE, key, iv);
   }

   private CipherOutput open(int op, byte[] key, byte[] iv) throws TlsException {
      String alg;
      switch (this.name.toLowerCase()) {
      case "aes": alg = "AES"; break;
      case "3des": alg = "DESede"; break;
      case "des": alg = "DES"; break;
      case "rc2": alg = "RC2"; break;
      case "rc4": alg = "ARCFOUR"; break;
      default: throw new TlsException("Unsupported cipher: " + this.name + ".");
      }
      String[] modes = {"CBC", "ECB", "OFB", "CFB"};
      // RC4 is a stream cipher and takes no mode or padding. Padding 2 uses the JDK's PKCS5Padding
      // name, which pads to the cipher's block size.
      String transformation = alg.equals("ARCFOUR") ? alg
            : alg + "/" + modes[this.mode - 1] + "/" + (this.padding == 2 ? "PKCS5Padding" : "NoPadding");
      try {
         Cipher cipher = Cipher.getInstance(transformation);
         SecretKeySpec spec = new SecretKeySpec(key, alg);
         // ECB and RC4 use no IV, and a null IV inits without one. Otherwise only the first
         // block-size bytes of iv are used, e.g. 16 for AES and 8 for 3DES.
         if (iv == null || this.mode == 2 || alg.equals("ARCFOUR")) {
            cipher.init(op, spec);
         } else {
            cipher.init(op, spec, new IvParameterSpec(iv, 0, cipher.getBlockSize()));
         }
         return new CipherOutput(cipher);
      } catch (Exception e) {
         // Lookup and init failures, such as a wrong key length, become a TlsException that names
         // the transformation.
         throw new TlsException("Cannot start " + transformation + ": " + SnmpException.messageOf(e));
      }
   }
}

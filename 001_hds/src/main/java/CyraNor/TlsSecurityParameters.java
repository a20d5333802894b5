/*
 * Holds the negotiated state of one TLS or SSL 3.0 connection and performs the key-dependent steps
 * of its handshake. Protocol version, role and hashIndex steer most choices: which PRF and
 * handshake digest run, which Finished label applies and which hash goes into a signature. Keys
 * and IVs are routed to the read or write CipherState by role. RSA, DSA and EC key material is
 * pulled from the local or peer certificate for signing, verifying and premaster encryption.
 * initHashIndex reads the write cipher, so that cipher must be set first.
 */
package CyraNor;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsSecurityParameters {
   public boolean isClient = true;
   public short protocolVersion;
   public byte[] clientRandom;
   public short cipherSuite;
   public boolean resumed = false;
   public byte[] sessionId;
   public byte[] masterSecret;
   public Certificate2 peerCertificate = null;
   /**
    * Selects the PRF and handshake digest: 0 is MD5 plus SHA-1, 1 is SHA-256 and 2 is SHA-384.
    */
   public int hashIndex = 0;
   public Certificate2 localCertificate;
   /**
    * Once set through setRsaParams, these replace the public key of any RSA certificate passed to
    * getRsaPublicParams.
    */
   private RsaKeyParameters cachedRsaParams;
   private boolean hasCachedRsaParams = false;
   public byte[] serverRandom;
   public KeyExchange keyExchange;
   /**
    * Each direction keeps its own cipher and sequence counter; the init methods pick one by
    * isClient.
    */
   public CipherState writeState = new CipherState();
   public CipherState readState = new CipherState();
   public byte[] keyBlock;
   public byte[] clientVerifyData;
   public byte[] serverVerifyData;
   public byte[] premasterSecret;
   public byte[] handshakeHash;
   public byte[] finishedHash;
   public int alternateSignatureAlgorithm;
   public byte[] verifyData;
   public int signatureAlgorithm;
   public boolean renegotiating;
   public int keyExchangeType;
   public byte[] encryptedPreMaster;
   private static RsaKeyParameters temporaryRsaParams;
   private static Object lock = new Object();
   private static volatile boolean temporaryRsaReady = false;

   public boolean isSsl3() {
      // Versions are the two-byte wire values: 768 is 0x0300 (SSL 3.0), and 769, 770, 771 and 772
      // are TLS 1.0 to 1.3.
      return this.protocolVersion == 768;
   }

   public boolean isTls10OrLater() {
      return this.protocolVersion >= 769;
   }

   public boolean isTls11OrLater() {
      return this.protocolVersion >= 770;
   }

   public boolean isTls12() {
      return this.protocolVersion == 771;
   }

   public boolean isTls13() {
      return isTls13Version(this.protocolVersion);
   }

   public CipherEngine getCipher(boolean isRead) {
      return isRead ? this.readState.cipher : this.writeState.cipher;
   }

   public boolean isReadActive() {
      return this.readState.isActive();
   }

   public boolean isWriteActive() {
      return this.writeState.isActive();
   }

   public void setRsaParams(RsaKeyParameters value) {
      this.cachedRsaParams = value;
      this.hasCachedRsaParams = true;
   }

   public int getKeySize() {
      // A key-exchange object reports its own length. Export ciphers with no local certificate, or
      // with a local key above 512 bits, report 512. Otherwise the RSA modulus of the peer
      // certificate (client) or the local certificate (server) is measured, and any failure yields
      // 0.
      if (this.keyExchange != null) {
         return this.keyExchange.getKeyLength();
      } else if (this.isLargeRsaKey()) {
         return 512;
      } else {
         try {
            RsaKeyParameters key = this.isClient ? this.getRsaPublicParams(this.peerCertificate) : this.getRsaPrivateParams(this.localCertificate);
            // Example: a 2048-bit modulus stored as 256 unsigned bytes gives bitLength 2048;
            // signum 1 keeps a set top bit from making it negative.
            return (new BigInteger(1, key.modulus)).bitLength();
         } catch (Exception e) {
            return 0;
         }
      }
   }

   public void initReadCipher(byte[] key, byte[] iv) throws TlsException {
      // On the client the key and IV go to readState, on the server to writeState; initWriteCipher
      // does the reverse.
      if (this.isClient) {
         this.readState.setKeyAndIv(key, iv);
      } else {
         this.writeState.setKeyAndIv(key, iv);
      }
   }

   public void initWriteCipher(byte[] key, byte[] iv) throws TlsException {
      if (this.isClient) {
         this.writeState.setKeyAndIv(key, iv);
      } else {
         this.readState.setKeyAndIv(key, iv);
      }
   }

   public void initCiphers(byte[] clientKey, byte[] serverKey) throws TlsException {
      // The client writes with the key passed as serverKey and reads with clientKey, and the
      // server swaps them; initMacs routes MAC keys the same way.
      if (this.isClient) {
         this.writeState.setKey(serverKey);
         this.readState.setKey(clientKey);
      } else {
         this.writeState.setKey(clientKey);
         this.readState.setKey(serverKey);
      }

   }

   public void initMacs(byte[] clientMac, byte[] serverMac) throws TlsException {
      if (this.isClient) {
         this.writeState.setMacKey(serverMac);
         this.readState.setMacKey(clientMac);
      } else {
         this.writeState.setMacKey(clientMac);
         this.readState.setMacKey(serverMac);
      }

   }

   public static boolean isTls13Version(int protocolVersion) {
      return protocolVersion == 772;
   }

   public void initHashIndex() {
      // Requires writeState.cipher to be set; the cipher picks the PRF hash from the protocol
      // version.
      this.hashIndex = this.writeState.cipher.getPrfHashIndex(this.protocolVersion);
   }

   public byte[] hashHandshakeMessages(byte[] handshakeMessages) throws TlsException {
      switch(this.hashIndex) {
      // hashIndex defaults to 0, so the MD5/SHA-1 composite is used until initHashIndex or
      // copyFrom changes it.
      case 0:
         return CryptoProvider.getCompositeDigest("MD5SHA1").digest(handshakeMessages);
      case 1:
         return CryptoProvider.getDigest("SHA256").digest(handshakeMessages);
      case 2:
         return CryptoProvider.getDigest("SHA384").digest(handshakeMessages);
      default:
         throw new SnmpException(276, "Unsupported TLS version.");
      }
   }

   public byte[] computeFinished(byte[] handshakeHashes, boolean client) throws TlsException {
      byte[] hash = this.hashHandshakeMessages(handshakeHashes);
      ByteArrayBuffer buf = new ByteArrayBuffer();

      // 64 bytes of 0x20, then the context string, a zero byte and the hash
      for(int i = 0; i < 64; ++i) {
         buf.appendByte((byte)32);
      }

      // The client context is chosen when client equals isClient, and the server context
      // otherwise.
      if (this.isClient) {
         if (client) {
            buf.appendBytes(TlsUtils.CLIENT_VERIFY_CONTEXT);
         } else {
            buf.appendBytes(TlsUtils.SERVER_VERIFY_CONTEXT);
         }
      } else if (client) {
         buf.appendBytes(TlsUtils.SERVER_VERIFY_CONTEXT);
      } else {
         buf.appendBytes(TlsUtils.CLIENT_VERIFY_CONTEXT);
      }

      buf.appendByte((byte)0);
      buf.appendBytes(hash);
      // The final digest uses the hash named by signatureAlgorithm when client is true, and by
      // alternateSignatureAlgorithm otherwise.
      return CryptoProvider.getDigest(TlsUtils.getHashName(client ? this.signatureAlgorithm : this.alternateSignatureAlgorithm)).digest(buf.toByteArray());
   }

   public byte[] getFinishedLabel(boolean client) {
      // Same role logic as computeFinished: client equal to isClient selects the client label, and
      // SSL 3.0 uses its own label pair.
      if (client) {
         if (this.isSsl3()) {
            return this.isClient ? TlsUtils.SSL3_CLIENT_LABEL : TlsUtils.SSL3_SERVER_LABEL;
         } else {
            return this.isClient ? TlsUtils.CLIENT_FINISHED_LABEL : TlsUtils.SERVER_FINISHED_LABEL;
         }
      } else if (this.isSsl3()) {
         return this.isClient ? TlsUtils.SSL3_SERVER_LABEL : TlsUtils.SSL3_CLIENT_LABEL;
      } else {
         return this.isClient ? TlsUtils.SERVER_FINISHED_LABEL : TlsUtils.CLIENT_FINISHED_LABEL;
      }
   }

   public SessionEntry createSessionEntry() {
      return new SessionEntry(this.sessionId, this.masterSecret);
   }

   /**
    * Copies the listed session-level fields only; keyExchange, cipher states, key block, verify
    * data and signature algorithms keep their own values. Arrays and certificates are shared by
    * reference.
    */
   public void copyFrom(TlsSecurityParameters other) {
      this.clientRandom = other.clientRandom;
      this.cipherSuite = other.cipherSuite;
      this.resumed = other.resumed;
      this.masterSecret = other.masterSecret;
      this.cachedRsaParams = other.cachedRsaParams;
      this.hasCachedRsaParams = other.hasCachedRsaParams;
      this.localCertificate = other.localCertificate;
      this.peerCertificate = other.peerCertificate;
      this.protocolVersion = other.protocolVersion;
      this.serverRandom = other.serverRandom;
      this.sessionId = other.sessionId;
      this.hashIndex = other.hashIndex;
   }

   public boolean isLargeRsaKey() {
      // Only export ciphers can need the temporary key. Returns true when the local RSA modulus
      // exceeds 512 bits, when there is no local certificate, or when reading its key throws
      // TlsException.
      if (this.writeState.cipher.isExport()) {
         if (this.localCertificate != null) {
            try {
               RsaKeyParameters key = this.getRsaPrivateParams(this.localCertificate);
               BigInteger big = new BigInteger(1, key.modulus);
               return big.bitLength() > 512;
            } catch (TlsException e) {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   // Lazily generated 512-bit RSA key, shared by all instances
   public static RsaKeyParameters getTemporaryRsaKey() throws TlsException {
      // Double-checked locking: the volatile flag is written after the key, so a thread that reads
      // it as true also sees temporaryRsaParams.
      if (!temporaryRsaReady) {
         synchronized(lock) {
            if (!temporaryRsaReady) {
               RsaKeyPairGenerator keyGen = (RsaKeyPairGenerator)CryptoProvider.createAlgorithm("RSA");
               CryptoProvider.initKeySize(keyGen, 512);
               temporaryRsaParams = keyGen.generateKey(true);
               temporaryRsaReady = true;
            }
         }
      }

      return temporaryRsaParams;
   }

   public byte[] computePrfWithSeed(byte[] secret, byte[] label, byte[] seed, int length) throws Exception {
      byte[] newSeed = seed;
      // An empty label leaves the seed as is; otherwise the label bytes are prefixed to it.
      if (label.length > 0) {
         newSeed = TlsUtils.concat(label, seed);
      }

      return this.computePrf(secret, newSeed, length);
   }

   public byte[] computePrf(byte[] secret, byte[] seed, int length) throws Exception {
      // SSL 3.0 takes precedence over hashIndex, and any hashIndex other than 1 or 2 falls back to
      // the MD5/SHA-1 PRF.
      if (this.isSsl3()) {
         return TlsPrf.ssl3Prf(secret, seed, length);
      } else if (this.hashIndex == 1) {
         return TlsPrf.prfSha256(secret, seed, length);
      } else {
         return this.hashIndex == 2 ? TlsPrf.prfSha384(secret, seed, length) : TlsPrf.prfMd5Sha1(secret, seed, length);
      }
   }

   public void writeEncryptedRsa(byte[] preMasterSecret, TlsOutputBuffer os) throws Exception {
      // Key type 1 is RSA, as the error message states; a cached key from setRsaParams is used in
      // place of the certificate's key.
      if (this.peerCertificate.getKeyAlgorithmType() == 1) {
         RsaKeyParameters key = this.getRsaPublicParams(this.peerCertificate);
         byte[] encPremaster = CryptoProvider.rsaEncrypt(key, preMasterSecret, false);
         int lengthSize = encPremaster.length;
         // TLS 1.0 and later put a length prefix before the encrypted premaster, while SSL 3.0
         // sends the bytes alone.
         if (this.isTls10OrLater()) {
            os.writeLength(lengthSize);
         }

         // Since lengthSize equals the array length, the offset is 0 and the whole block is
         // written.
         os.write(encPremaster, encPremaster.length - lengthSize, lengthSize);
      } else {
         throw new SnmpException(278, "Public Key Encryption only supported with RSA certificates");
      }
   }

   public byte[] decryptRsa(byte[] encryptedPreMaster) throws Exception {
      if (this.localCertificate.getKeyAlgorithmType() == 1) {
         RsaKeyParameters key = null;
         // Export ciphers whose local key is over 512 bits decrypt with the shared temporary key,
         // matching what getKeySize reports.
         if (this.isLargeRsaKey()) {
            key = getTemporaryRsaKey();
         } else {
            key = this.getRsaPrivateParams(this.localCertificate);
         }

         byte[] premaster = CryptoProvider.rsaDecrypt(key, encryptedPreMaster, false);
         // If the decrypted block starts with a zero byte, only that one byte is removed.
         return stripLeadingZero(premaster);
      } else {
         throw new SnmpException(278, "Public Key Encryption only supported with RSA certificates");
      }
   }

   public boolean verifySignature(byte[] hash, byte[] signature, String algorithm) throws Exception {
      return this.verifySignatureWith(this.peerCertificate, hash, signature, algorithm);
   }

   public boolean verifySignatureWith(Certificate2 cert, byte[] hash, byte[] signature, String algorithm) throws Exception {
      // Type 1 is RSA, 3 is EC, and anything else goes to DSA, which itself rejects keys not of
      // type 2. RSA-PSS applies only under TLS 1.3 and is judged from alternateSignatureAlgorithm.
      if (cert.getKeyAlgorithmType() == 1) {
         RsaKeyParameters key = this.getRsaPublicParams(cert);
         return CryptoProvider.rsaVerify(key, signature, hash, algorithm, this.isRsaPssAlgorithm(this.alternateSignatureAlgorithm), algorithm, -1);
      } else {
         return cert.getKeyAlgorithmType() == 3 ? CryptoProvider.ecdsaVerify(this.getEcParams(cert), signature, hash, algorithm) : CryptoProvider.dsaVerify(this.getDsaPublicParams(cert), signature, hash, algorithm);
      }
   }

   public byte[] signHash(byte[] hash) throws TlsException {
      // The digest name follows hashIndex, but TLS 1.3 replaces it with the hash named by
      // signatureAlgorithm; the EC branch does the same.
      if (this.localCertificate.getKeyAlgorithmType() == 1) {
         String alg = "MD5SHA1";
         if (this.hashIndex == 1) {
            alg = "SHA256";
         }

         if (this.hashIndex == 2) {
            alg = "SHA384";
         }

         RsaKeyParameters key = this.getRsaPrivateParams(this.localCertificate);
         if (this.isTls13()) {
            alg = TlsUtils.getHashName(this.signatureAlgorithm);
         }

         return CryptoProvider.rsaSign(key, hash, alg, this.isRsaPssAlgorithm(this.signatureAlgorithm));
      } else {
         if (this.localCertificate.getKeyAlgorithmType() == 3) {
            String alg = "MD5SHA1";
            if (this.hashIndex == 1) {
               alg = "SHA256";
            }

            if (this.hashIndex == 2) {
               alg = "SHA384";
            }

            if (this.isTls13()) {
               alg = TlsUtils.getHashName(this.signatureAlgorithm);
            }

            EcKeyParameters key = this.getEcParams(this.localCertificate);
            return CryptoProvider.ecdsaSign(key, hash, alg, false, null, 0, true);
         } else {
            DsaKeyParameters key = this.getDsaPrivateParams(this.localCertificate);
            // DSA signing always uses SHA1, whatever the protocol version.
            byte[] signature = CryptoProvider.dsaSign(key, hash, "SHA1");
            // Split the raw signature into r (20 bytes) and s, then encode both as integers
            byte[] r = new byte[20];
            byte[] s = new byte[signature.length - r.length];
            System.arraycopy(signature, 0, r, 0, r.length);
            System.arraycopy(signature, r.length, s, 0, s.length);
            DsaSignatureBuilder builder = new DsaSignatureBuilder();
            builder.beginSequence();
            // Example: a 40-byte raw signature yields a 20-byte r and a 20-byte s, each added with
            // tag 2 to one sequence.
            builder.addElement(r, 2);
            builder.addElement(s, 2);
            return builder.getEncoded();
         }
      }
   }

   public static byte[] stripLeadingZero(byte[] bigEndianRsa) {
      // Handles the extra sign byte that BigInteger.toByteArray adds when the top bit is set; only
      // the first byte is checked.
      if (bigEndianRsa[0] == 0) {
         byte[] strip = new byte[bigEndianRsa.length - 1];
         System.arraycopy(bigEndianRsa, 1, strip, 0, strip.length);
         return strip;
      } else {
         return bigEndianRsa;
      }
   }

   private RsaKeyParameters getRsaPrivateParams(Certificate2 cert) throws SnmpException, TlsException {
      if (cert == null) {
         throw new SnmpException(278, "Have no Certificate to get private keys from");
      } else {
         RsaKeyParameters key = new RsaKeyParameters();
         RSAPrivateKey kala = (RSAPrivateKey)cert.getPrivateKey();
         key.modulus = this.toUnsignedBytes(kala.getModulus());
         key.privateExponent = this.toUnsignedBytes(kala.getPrivateExponent());
         // CRT fields are filled only for RSAPrivateCrtKey; for other RSA keys, publicExponent and
         // the primes stay unset.
         if (kala instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey subKala = (RSAPrivateCrtKey)kala;
            key.publicExponent = this.toUnsignedBytes(subKala.getPublicExponent());
            key.primeP = this.toUnsignedBytes(subKala.getPrimeP());
            key.primeQ = this.toUnsignedBytes(subKala.getPrimeQ());
            key.exponentP = this.toUnsignedBytes(subKala.getPrimeExponentP());
            key.exponentQ = this.toUnsignedBytes(subKala.getPrimeExponentQ());
            key.coefficient = this.toUnsignedBytes(subKala.getCrtCoefficient());
         }

         return key;
      }
   }

   private RsaKeyParameters getRsaPublicParams(Certificate2 cert) throws SnmpException {
      if (cert != null && cert.getKeyAlgorithmType() == 1) {
         // Once setRsaParams has run, the cached parameters are returned for every RSA certificate
         // passed in.
         if (this.hasCachedRsaParams) {
            return this.cachedRsaParams;
         } else {
            RSAPublicKey key = (RSAPublicKey)cert.getPublicKey();
            RsaKeyParameters rsaKey = new RsaKeyParameters();
            // A certificate without a public key yields parameters whose modulus and exponent stay
            // null.
            if (key != null) {
               rsaKey.modulus = this.toUnsignedBytes(key.getModulus());
               rsaKey.publicExponent = this.toUnsignedBytes(key.getPublicExponent());
            }

            return rsaKey;
         }
      } else {
         throw new SnmpException(278, "No RSA Public Key Available");
      }
   }

   private DsaKeyParameters getDsaPrivateParams(Certificate2 cert) {
      if (cert == null) {
         throw new SnmpException(278, "Have no Certificate to get private keys from");
      } else {
         DSAPrivateKey kala = (DSAPrivateKey)cert.getPrivateKey();
         DsaKeyParameters subKala = new DsaKeyParameters();
         DSAParams onceMore = null;
         // A missing key or missing params leave the matching fields unset instead of throwing.
         if (kala != null) {
            subKala.x = this.toUnsignedBytes(kala.getX());
            onceMore = kala.getParams();
         }

         if (onceMore != null) {
            subKala.p = this.toUnsignedBytes(onceMore.getP());
            subKala.g = this.toUnsignedBytes(onceMore.getG());
            subKala.q = this.toUnsignedBytes(onceMore.getQ());
         }

         return subKala;
      }
   }

   private DsaKeyParameters getDsaPublicParams(Certificate2 cert) {
      // Type 2 is the only key type accepted here; a missing key or any other type throws
      // SnmpException.
      if (cert != null && cert.getKeyAlgorithmType() == 2) {
         DSAPublicKey key = (DSAPublicKey)cert.getPublicKey();
         if (key != null) {
            DsaKeyParameters subKala = new DsaKeyParameters();
            DSAParams onceMore = null;
            if (key != null) {
               subKala.y = this.toUnsignedBytes(key.getY());
               onceMore = key.getParams();
            }

            if (onceMore != null) {
               subKala.p = this.toUnsignedBytes(onceMore.getP());
               subKala.g = this.toUnsignedBytes(onceMore.getG());
               subKala.q = this.toUnsignedBytes(onceMore.getQ());
            }

            return subKala;
         } else {
            throw new SnmpException(278, "No DSA Public Key Available");
         }
      } else {
         throw new SnmpException(278, "No DSA Public Key Available");
      }
   }

   private EcKeyParameters getEcParams(Certificate2 cert) {
      return (EcKeyParameters)KeyUtil.toEcKey(cert);
   }

   private byte[] toUnsignedBytes(BigInteger x) {
      if (x == null) {
         return null;
      } else {
         // Rereads the two's-complement bytes as a positive magnitude, so a negative input becomes
         // its unsigned byte pattern. Example: 255 gives toByteArray [0x00, 0xFF], which is
         // stripped to [0xFF].
         x = new BigInteger(1, x.toByteArray());
         byte[] b = x.toByteArray();
         return stripLeadingZero(b);
      }
   }

   private boolean isRsaPssAlgorithm(int signatureAlgorithm) {
      // 2052, 2053 and 2054 are 0x0804, 0x0805 and 0x0806; outside TLS 1.3 this always returns
      // false.
      return this.isTls13() && (signatureAlgorithm == 2052 || signatureAlgorithm == 2053 || signatureAlgorithm == 2054);
   }
}

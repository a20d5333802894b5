/*
 * Static entry points that choose an implementation by name or by key type. Key parts from
 * KeyUtil's holders reach bouncycastle as BigIntegers read unsigned from their byte arrays. RSA
 * builds PKCS #1 v1.5, OAEP or PSS around RSABlindedEngine; DSA and ECDSA use bouncycastle's
 * signers and return r and s raw or as DER; EdDSA signs the message itself. One shared
 * SecureRandom supplies the randomness unless a caller passes its own to ecdsaSign.
 */
package CyraNor;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSAKCalculator;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.Ed448Signer;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RandomDSAKCalculator;
import org.bouncycastle.util.BigIntegers;

// Factory and one-call operations of the crypto code: generators, ciphers, digests, MACs, random bytes, and RSA,
// DSA, ECDSA and EdDSA signatures on KeyUtil's key holders (bouncycastle). The rsa*/dsa*/ecdsa* methods take a
// hash; sign*/verify* take the data and hash it. Raw DSA/ECDSA signatures are r then s at the order's length.
class CryptoProvider {
   private static final SecureRandom RANDOM = new SecureRandom();

   /**
    * Delegates to createKeyGenerator, so it accepts the same names.
    */
   static Object createAlgorithm(String name) throws TlsException {
      return createKeyGenerator(name);
   }

   static CryptoKeyGen createKeyGenerator(String name) throws TlsException {
      // Names are matched without regard to case. ECDSA and ECDH get the same generator class; DSA
      // uses CryptoKeyGen itself with its algorithm name.
      switch (name.toUpperCase()) {
      case "RSA": return new RsaKeyPairGenerator();
      case "DSA": return new CryptoKeyGen("DSA");
      case "ECDSA": case "ECDH": return new EcdhEngine();
      default: throw new TlsException("Unsupported key algorithm: " + name + ".");
      }
   }

   /**
    * Only stores the size; CryptoKeyGen.generate reads keySize each time it runs.
    */
   static void setKeySize(CryptoKeyGen generator, int bits) {
      generator.keySize = bits;
   }

   static void initKeySize(CryptoKeyGen generator, int bits) {
      setKeySize(generator, bits);
   }

   static Object generateKeyPair(CryptoKeyGen generator, boolean withPrivate) throws TlsException {
      return generator.generate(withPrivate);
   }

   static CipherEngine createCipher(String name) throws TlsException {
      return new CipherEngine(name);
   }

   static void setMode(CipherEngine cipher, int mode) {
      cipher.setMode(mode);
   }

   static void setPadding(CipherEngine cipher, int padding) {
      cipher.setPadding(padding);
   }

   /**
    * createDigest and both getDigest-by-name variants resolve through DigestEngine.forName, so
    * they accept the same names.
    */
   static DigestEngine createDigest(String name) throws TlsException {
      return DigestEngine.forName(name);
   }

   static DigestEngine getDigest(String name) throws TlsException {
      return DigestEngine.forName(name);
   }

   static DigestEngine getCompositeDigest(String name) throws TlsException {
      return DigestEngine.forName(name);
   }

   static byte[] getDigest(DigestEngine digest) {
      return digest.digest();
   }

   static MacEngine createMac(String name) throws TlsException {
      return new MacEngine(name);
   }

   static void setMacKey(MacEngine mac, byte[] key) throws TlsException {
      mac.setKey(key);
   }

   static byte[] getMac(MacEngine mac) {
      return mac.getMac();
   }

   /**
    * A length of 0 gives an empty array.
    */
   static byte[] randomBytes(int length) {
      byte[] b = new byte[length];
      nextBytes(b);
      return b;
   }

   static void nextBytes(byte[] buffer) {
      RANDOM.nextBytes(buffer);
   }

   // RSA

   private static RSAKeyParameters rsaKey(RsaKeyParameters k, boolean isPrivate) {
      // Key parts are stored as big-endian magnitudes; signum 1 keeps a leading byte of 0x80 or
      // more from making the number negative.
      BigInteger n = new BigInteger(1, k.modulus);
      if (!isPrivate) {
         return new RSAKeyParameters(false, n, new BigInteger(1, k.publicExponent));
      }
      // Without CRT parts, a private key uses only the modulus and private exponent; with them,
      // the CRT form lets the engine compute with the primes.
      if (k.primeP == null || k.exponentP == null || k.publicExponent == null) {
         return new RSAKeyParameters(true, n, new BigInteger(1, k.privateExponent));
      }
      return new RSAPrivateCrtKeyParameters(n, new BigInteger(1, k.publicExponent), new BigInteger(1, k.privateExponent),
            new BigInteger(1, k.primeP), new BigInteger(1, k.primeQ), new BigInteger(1, k.exponentP),
            new BigInteger(1, k.exponentQ), new BigInteger(1, k.coefficient));
   }

   private static byte[] rsaBlock(RsaKeyParameters key, boolean isPrivate, boolean encrypt, boolean oaep, byte[] data) {
      // RSABlindedEngine blinds private-key operations with the random source. The wrapper adds
      // PKCS #1 v1.5 padding, or OAEP with bouncycastle's default SHA-1 hash and MGF.
      AsymmetricBlockCipher cipher = oaep ? new OAEPEncoding(new RSABlindedEngine()) : new PKCS1Encoding(new RSABlindedEngine());
      cipher.init(encrypt, new ParametersWithRandom(rsaKey(key, isPrivate), RANDOM));
      try {
         // processBlock failures, such as bad padding found on decrypt, become a TlsException.
         return cipher.processBlock(data, 0, data.length);
      } catch (Exception e) {
         throw new TlsException("RSA operation failed: " + SnmpException.messageOf(e));
      }
   }

   /**
    * Encryption uses the public exponent; rsaDecrypt below uses the private key.
    */
   static byte[] rsaEncrypt(RsaKeyParameters key, byte[] data, boolean oaep) {
      return rsaBlock(key, false, true, oaep, data);
   }

   static byte[] rsaDecrypt(RsaKeyParameters key, byte[] data, boolean oaep) {
      return rsaBlock(key, true, false, oaep, data);
   }

   private static String hashOid(String hash) {
      // Dashes are dropped and case is ignored, so "sha-256", "SHA256" and "Sha-256" are one name.
      switch (hash.toUpperCase().replace("-", "")) {
      case "MD2": return "1.2.840.113549.2.2";
      case "MD5": return "1.2.840.113549.2.5";
      case "SHA1": return "1.3.14.3.2.26";
      case "SHA256": return "2.16.840.1.101.3.4.2.1";
      case "SHA384": return "2.16.840.1.101.3.4.2.2";
      case "SHA512": return "2.16.840.1.101.3.4.2.3";
      case "SHA224": return "2.16.840.1.101.3.4.2.4";
      default: throw new TlsException("Unsupported hash algorithm: " + hash + ".");
      }
   }

   // the PKCS #1 v1.5 block: a DigestInfo, or the bare hash for MD5SHA1 (TLS 1.0 and 1.1)
   private static byte[] digestInfo(byte[] hash, String hashName) {
      if (hashName.equalsIgnoreCase("MD5SHA1")) {
         // The caller's joined MD5 and SHA-1 hashes, 16 + 20 = 36 bytes, are signed without a
         // DigestInfo.
         return hash;
      }
      try {
         // The DigestInfo has NULL parameters and DER encoding; e.g. a 32-byte SHA-256 hash gives
         // a 51-byte block.
         return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOid(hashName)), DERNull.INSTANCE), hash)
               .getEncoded(ASN1Encoding.DER);
      } catch (Exception e) {
         throw new TlsException(SnmpException.messageOf(e));
      }
   }

   static byte[] rsaSign(RsaKeyParameters key, byte[] hash, String hashName, boolean pss) {
      if (!pss) {
         // PKCS1Encoding with a private key pads with block type 1, so encrypting the DigestInfo
         // with the private key gives a v1.5 signature.
         return rsaBlock(key, true, true, false, digestInfo(hash, hashName));
      }
      // A raw PSS signer takes the hash itself as its input. The salt is as long as the hash, and
      // the same hash serves for content and MGF1.
      PSSSigner signer = PSSSigner.createRawSigner(new RSABlindedEngine(), KdfParams.digest(hashName), KdfParams.digest(hashName),
            hash.length, PSSSigner.TRAILER_IMPLICIT);
      signer.init(true, new ParametersWithRandom(rsaKey(key, true), RANDOM));
      signer.update(hash, 0, hash.length);
      try {
         return signer.generateSignature();
      } catch (Exception e) {
         throw new TlsException("RSA-PSS signing failed: " + SnmpException.messageOf(e));
      }
   }

   // saltLength -1: the length of the hash
   static boolean rsaVerify(RsaKeyParameters key, byte[] signature, byte[] hash, String hashName, boolean pss,
         String mgfHashName, int saltLength) {
      if (pss) {
         // Verifying may name a separate MGF hash; saltLength -1 becomes hash.length, e.g. 32 for
         // SHA-256.
         PSSSigner signer = PSSSigner.createRawSigner(new RSABlindedEngine(), KdfParams.digest(hashName),
               KdfParams.digest(mgfHashName), saltLength < 0 ? hash.length : saltLength, PSSSigner.TRAILER_IMPLICIT);
         signer.init(false, rsaKey(key, false));
         signer.update(hash, 0, hash.length);
         return signer.verifySignature(signature);
      }
      // a signature may carry leading zero bytes (as in a BIT STRING); the number is what counts
      int length = (new BigInteger(1, key.modulus).bitLength() + 7) / 8;
      try {
         // A 2048-bit modulus gives length 256, so a 257-byte signature with a leading zero is cut
         // back to 256 bytes.
         if (signature.length > length) {
            signature = BigIntegers.asUnsignedByteArray(length, new BigInteger(1, signature));
         }
         // Opens the padded block with the public key and compares it byte for byte with the
         // expected DigestInfo; any padding or size error counts as a mismatch.
         return Arrays.equals(rsaBlock(key, false, false, false, signature), digestInfo(hash, hashName));
      } catch (RuntimeException e) {
         return false;
      }
   }

   /**
    * Hashes the data with the named hash, then signs with PKCS #1 v1.5.
    */
   static byte[] signRsa(RsaKeyParameters key, byte[] data, String hashName) {
      return rsaSign(key, HashEngine.computeHash(hashName, data), hashName, false);
   }

   static boolean verifyRsa(RsaKeyParameters key, byte[] signature, byte[] data, String hashName) {
      // Verifies with PKCS #1 v1.5; the hash name is passed again for the MGF hash, which only PSS
      // would use.
      return rsaVerify(key, signature, HashEngine.computeHash(hashName, data), hashName, false, hashName, -1);
   }

   // DSA and ECDSA

   private static byte[] raw(BigInteger[] rs, int length) {
      // r and s are each left-padded to length, e.g. 32 bytes each and 64 in all for a 256-bit
      // order.
      return TlsUtils.concat(BigIntegers.asUnsignedByteArray(length, rs[0]), BigIntegers.asUnsignedByteArray(length, rs[1]));
   }

   private static byte[] der(BigInteger[] rs) {
      try {
         // Writes SEQUENCE { r INTEGER, s INTEGER }.
         return new DERSequence(new ASN1Integer[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
      } catch (Exception e) {
         throw new TlsException(SnmpException.messageOf(e));
      }
   }

   // r and s of a DER signature, or of a raw one split in halves
   private static BigInteger[] splitSignature(byte[] signature) {
      try {
         // DER is tried first. Input that is not a SEQUENCE of two INTEGERs is read as raw r then
         // s, e.g. 64 bytes split into two 32-byte numbers.
         ASN1Sequence seq = ASN1Sequence.getInstance(signature);
         return new BigInteger[] {ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
               ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()};
      } catch (Exception e) {
         int half = signature.length / 2;
         return new BigInteger[] {new BigInteger(1, SnmpUtil.subArray(signature, 0, half)),
               new BigInteger(1, SnmpUtil.subArray(signature, half, half))};
      }
   }

   private static DSAParameters dsaParams(DsaKeyParameters k) {
      return new DSAParameters(new BigInteger(1, k.p), new BigInteger(1, k.q), new BigInteger(1, k.g));
   }

   static byte[] dsaSign(DsaKeyParameters key, byte[] hash, String hashName) {
      DSASigner signer = new DSASigner();
      // DSASigner's default calculator draws k from the shared random source.
      signer.init(true, new ParametersWithRandom(new DSAPrivateKeyParameters(new BigInteger(1, key.x), dsaParams(key)), RANDOM));
      // r and s are padded to the byte length of q, e.g. a 256-bit q gives 32 bytes each.
      return raw(signer.generateSignature(hash), (new BigInteger(1, key.q).bitLength() + 7) / 8);
   }

   static boolean dsaVerify(DsaKeyParameters key, byte[] signature, byte[] hash, String hashName) {
      DSASigner signer = new DSASigner();
      // Verification needs only the public value y and the domain p, q, g.
      signer.init(false, new DSAPublicKeyParameters(new BigInteger(1, key.y), dsaParams(key)));
      // The signature may be DER or raw r and s.
      BigInteger[] rs = splitSignature(signature);
      return signer.verifySignature(hash, rs[0], rs[1]);
   }

   static byte[] signDsa(DsaKeyParameters key, byte[] data, String hashName) {
      return dsaSign(key, HashEngine.computeHash(hashName, data), hashName);
   }

   static boolean verifyDsa(DsaKeyParameters key, byte[] signature, byte[] data, String hashName) {
      return dsaVerify(key, signature, HashEngine.computeHash(hashName, data), hashName);
   }

   // deterministic: RFC 6979 nonces; random: null for the default; rawLength: length of r and s in a raw
   // signature, 0 for the curve order's; derEncoded: DER SEQUENCE instead of raw r and s
   static byte[] ecdsaSign(EcKeyParameters key, byte[] hash, String hashName, boolean deterministic, SecureRandom random,
         int rawLength, boolean derEncoded) {
      ECDomainParameters domain = EcdhEngine.domain(key.curve);
      // A deterministic k is made by HMAC with the named hash, from the private key and the hash;
      // otherwise k is drawn from the given or shared SecureRandom.
      DSAKCalculator k = deterministic ? new HMacDSAKCalculator(KdfParams.digest(hashName)) : new RandomDSAKCalculator();
      ECDSASigner signer = new ECDSASigner(k);
      ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(1, key.privateKey), domain);
      // HMacDSAKCalculator needs no random, so the key is passed bare; ParametersWithRandom is
      // used only with the random calculator.
      signer.init(true, deterministic ? priv : new ParametersWithRandom(priv, random != null ? random : RANDOM));
      BigInteger[] rs = signer.generateSignature(hash);
      // With rawLength 0 a 256-bit order gives 32 bytes each for r and s; a positive rawLength
      // pads both to that size instead.
      return derEncoded ? der(rs) : raw(rs, rawLength > 0 ? rawLength : (domain.getN().bitLength() + 7) / 8);
   }

   static boolean ecdsaVerify(EcKeyParameters key, byte[] signature, byte[] hash, String hashName) {
      ECDomainParameters domain = EcdhEngine.domain(key.curve);
      ECDSASigner signer = new ECDSASigner();
      signer.init(false, new ECPublicKeyParameters(
            domain.getCurve().createPoint(new BigInteger(1, key.x), new BigInteger(1, key.y)), domain));
      BigInteger[] rs = splitSignature(signature);
      return signer.verifySignature(hash, rs[0], rs[1]);
   }

   private static Signer edSigner(EcKeyParameters key, boolean forSigning) {
      // Curve 3 selects Ed25519; any other value selects Ed448 with an empty context.
      Signer signer = key.curve == 3 ? new Ed25519Signer() : new Ed448Signer(new byte[0]);
      if (forSigning) {
         // Key bytes are read from offset 0 of the holder's arrays.
         signer.init(true, key.curve == 3 ? new Ed25519PrivateKeyParameters(key.edPrivateKey, 0)
               : new Ed448PrivateKeyParameters(key.edPrivateKey, 0));
      } else {
         signer.init(false, key.curve == 3 ? new Ed25519PublicKeyParameters(key.edPublicKey, 0)
               : new Ed448PublicKeyParameters(key.edPublicKey, 0));
      }
      return signer;
   }

   // EdDSA keys sign the data itself (no hash name)
   static byte[] signEc(EcKeyParameters key, byte[] data, String hashName) {
      // EdDSA signs the whole message, so hashName is ignored for these keys.
      if (EcdhEngine.isEdwards(key)) {
         Signer signer = edSigner(key, true);
         signer.update(data, 0, data.length);
         try {
            return signer.generateSignature();
         } catch (Exception e) {
            throw new TlsException("EdDSA signing failed: " + SnmpException.messageOf(e));
         }
      }
      // Other EC keys use random-k ECDSA and return raw r and s at the order's length.
      return ecdsaSign(key, HashEngine.computeHash(hashName, data), hashName, false, null, 0, false);
   }

   static boolean verifyEc(EcKeyParameters key, byte[] signature, byte[] data, String hashName) {
      if (EcdhEngine.isEdwards(key)) {
         Signer signer = edSigner(key, false);
         signer.update(data, 0, data.length);
         return signer.verifySignature(signature);
      }
      // The signature may be DER or raw r and s, as splitSignature accepts either.
      return ecdsaVerify(key, signature, HashEngine.computeHash(hashName, data), hashName);
   }

   // RSA or DSA public key parameters
   static boolean verify(Object key, byte[] signature, byte[] data, String hashName) {
      // Keys that are not RsaKeyParameters are cast to DsaKeyParameters, so any other key type
      // throws ClassCastException.
      if (key instanceof RsaKeyParameters) {
         return verifyRsa((RsaKeyParameters)key, signature, data, hashName);
      }
      return verifyDsa((DsaKeyParameters)key, signature, data, hashName);
   }

   // the signature in a BIT STRING's content, without the unused-bits byte
   static byte[] decodeSignature(byte[] bitString) {
      // The first content byte counts the unused bits and is skipped; e.g. 257 content bytes give
      // a 256-byte signature.
      return SnmpUtil.subArray(bitString, 1, bitString.length - 1);
   }
}

/*
 * Generates EC and EdDSA key pairs for the curve id chosen with setCurve, and computes ECDH shared
 * secrets. Curve ids map to named curves through a fixed name table. init and setCurve should be
 * called before generate, because both values are read there. The static helpers convert between
 * curve ids, OIDs and coordinate lengths for the key parsers and encoders. Ed25519 and Ed448
 * bypass the table, are kept as raw key octets, and are refused for key agreement.
 */
package CyraNor;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.generators.Ed448KeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.Ed448KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

// EC key generation and ECDH agreement (bouncycastle). Curve ids: 0 P-256, 1 P-384, 2 P-521, 3 Ed25519, 4 Ed448,
// 7-14 secp160k1..secp256k1, 19-32 sect163k1..sect571r1 (in the order of the TLS named curves).
class EcdhEngine extends CryptoKeyGen {
   /**
    * The array is indexed by curve id. Slots 3 to 6 and 15 to 18 stay null, so params rejects
    * those ids and curveFromOid skips them.
    */
   private static final String[] NAMES = new String[33];
   private static final SecureRandom RANDOM = new SecureRandom();
   /**
    * curve defaults to 0 (P-256) and forSigning to true, so the EdDSA curves are allowed until
    * init(false) is called.
    */
   private int curve = 0;
   private boolean forSigning = true;

   static {
      String[] nist = {"secp256r1", "secp384r1", "secp521r1"};
      String[] secp = {"secp160k1", "secp160r1", "secp160r2", "secp192k1", "secp192r1", "secp224k1", "secp224r1", "secp256k1"};
      String[] sect = {"sect163k1", "sect163r1", "sect163r2", "sect193r1", "sect193r2", "sect233k1", "sect233r1",
            "sect239k1", "sect283k1", "sect283r1", "sect409k1", "sect409r1", "sect571k1", "sect571r1"};
      System.arraycopy(nist, 0, NAMES, 0, 3);
      System.arraycopy(secp, 0, NAMES, 7, 8);
      System.arraycopy(sect, 0, NAMES, 19, 14);
   }

   EcdhEngine() {
      super("ECDSA");
   }

   // forSigning false: the key is for ECDH, so the EdDSA curves are refused
   void init(boolean forSigning) {
      this.forSigning = forSigning;
   }

   void setCurve(int curve) {
      this.curve = curve;
   }

   @Override
   Object generate(boolean withPrivate) throws TlsException {
      return generateKey(withPrivate);
   }

   EcKeyParameters generateKey(boolean withPrivate) throws TlsException {
      EcKeyParameters key = new EcKeyParameters();
      key.curve = this.curve;
      // Ed25519 and Ed448 pairs come from the bouncycastle generators as encoded octets. The x, y
      // and privateKey fields of the result stay unset.
      if (this.curve == 3 || this.curve == 4) {
         if (!this.forSigning) {
            throw new TlsException("EdDSA curves can't be used for key agreement.");
         }
         if (this.curve == 3) {
            Ed25519KeyPairGenerator gen = new Ed25519KeyPairGenerator();
            gen.init(new Ed25519KeyGenerationParameters(RANDOM));
            AsymmetricCipherKeyPair pair = gen.generateKeyPair();
            key.edPrivateKey = ((Ed25519PrivateKeyParameters)pair.getPrivate()).getEncoded();
            key.edPublicKey = ((Ed25519PublicKeyParameters)pair.getPublic()).getEncoded();
         } else {
            Ed448KeyPairGenerator gen = new Ed448KeyPairGenerator();
            gen.init(new Ed448KeyGenerationParameters(RANDOM));
            AsymmetricCipherKeyPair pair = gen.generateKeyPair();
            key.edPrivateKey = ((Ed448PrivateKeyParameters)pair.getPrivate()).getEncoded();
            key.edPublicKey = ((Ed448PublicKeyParameters)pair.getPublic()).getEncoded();
         }
         // The pair is generated in full either way, and the private octets are dropped afterwards
         // when they are not wanted.
         if (!withPrivate) {
            key.edPrivateKey = null;
         }
         return key;
      }
      ECKeyPairGenerator gen = new ECKeyPairGenerator();
      gen.init(new ECKeyGenerationParameters(domain(this.curve), RANDOM));
      AsymmetricCipherKeyPair pair = gen.generateKeyPair();
      // The coordinates and the private scalar go through padToLength with the field's byte
      // length. getD().toByteArray() can carry an extra sign byte or be shorter than that length.
      int len = coordinateLength(this.curve);
      org.bouncycastle.math.ec.ECPoint q = ((ECPublicKeyParameters)pair.getPublic()).getQ().normalize();
      key.x = EcKeyParameters.padToLength(q.getAffineXCoord().getEncoded(), len);
      key.y = EcKeyParameters.padToLength(q.getAffineYCoord().getEncoded(), len);
      if (withPrivate) {
         key.privateKey = EcKeyParameters.padToLength(((ECPrivateKeyParameters)pair.getPrivate()).getD().toByteArray(), len);
      }
      return key;
   }

   static X9ECParameters params(int curve) {
      // An id outside 0..32, an empty slot (including 3 and 4) or a name the curve table lacks
      // ends in an exception; null is never returned.
      X9ECParameters p = curve >= 0 && curve < NAMES.length && NAMES[curve] != null ? ECNamedCurveTable.getByName(NAMES[curve]) : null;
      if (p == null) {
         throw new SnmpException(283, "Unsupported curve.");
      }
      return p;
   }

   static ECDomainParameters domain(int curve) {
      X9ECParameters p = params(curve);
      // Builds bouncycastle's low-level domain from the X9 parameters, carrying over the curve,
      // generator, order, cofactor and seed.
      return new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
   }

   // ECDH shared secret: the x coordinate of the product, at the curve's coordinate length unless stripZeros
   static byte[] computeSecret(byte[] privateKey, EcKeyParameters peer, boolean stripZeros) {
      ECDomainParameters domain = domain(peer.curve);
      ECDHBasicAgreement agreement = new ECDHBasicAgreement();
      // Both byte arrays are read as unsigned big-endian numbers, so a set high bit never makes
      // them negative. The private scalar is used on the peer's curve.
      agreement.init(new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain));
      org.bouncycastle.math.ec.ECPoint q = domain.getCurve().createPoint(new BigInteger(1, peer.x), new BigInteger(1, peer.y));
      BigInteger secret = agreement.calculateAgreement(new ECPublicKeyParameters(q, domain));
      // With stripZeros, the secret's leading zero bytes are dropped, so its length can vary.
      // Otherwise it is left-padded to the coordinate length, for example always 32 bytes on
      // P-256.
      return stripZeros ? BigIntegers.asUnsignedByteArray(secret)
            : BigIntegers.asUnsignedByteArray(coordinateLength(peer.curve), secret);
   }

   // splits an uncompressed point (0x04, x, y) into x and y, which have the coordinate length
   static void decodePoint(byte[] point, byte[] x, byte[] y) {
      // The lengths of x and y set the expected size. For P-256 both are 32, so the point must be
      // 65 bytes and start with 0x04. Compressed points and wrong lengths are refused.
      if (point.length != 1 + x.length + y.length || point[0] != 4) {
         throw new SnmpException(280, "Only uncompressed EC points are supported.");
      }
      System.arraycopy(point, 1, x, 0, x.length);
      System.arraycopy(point, 1 + x.length, y, 0, y.length);
   }

   static int coordinateLength(int curve) {
      if (curve == 3) {
         return 32;
      }
      if (curve == 4) {
         return 57;
      }
      // The field size in bits is rounded up to whole bytes. For example, 384 bits give 48 bytes,
      // 521 give (521 + 7) / 8 = 66, and 163 give 21.
      return (params(curve).getCurve().getFieldSize() + 7) / 8;
   }

   static boolean isEdwards(EcKeyParameters key) {
      return key.curve == 3 || key.curve == 4;
   }

   static String curveOid(int curve) {
      // An id outside 0..32 throws ArrayIndexOutOfBoundsException before the table is consulted.
      return ECNamedCurveTable.getOID(NAMES[curve]).getId();
   }

   // curve id of a named-curve OID (EdDSA by its RFC 8410 or GnuPG OID); -1 if unknown
   static int curveFromOid(String oid) {
      if (oid.equals("1.3.101.112") || oid.equals("1.3.6.1.4.1.11591.15.1")) {
         return 3;
      }
      if (oid.equals("1.3.101.113") || oid.equals("1.3.6.1.4.1.11591.15.2")) {
         return 4;
      }
      // This is a linear scan that looks up the OID of every named slot on each call, and the
      // first matching index wins. So the P-256 OID gives 0.
      for (int i = 0; i < NAMES.length; i++) {
         ASN1ObjectIdentifier id = NAMES[i] == null ? null : ECNamedCurveTable.getOID(NAMES[i]);
         if (id != null && id.getId().equals(oid)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns 33, the table size, which bounds the curve ids.
    */
   static int curveCount() {
      return NAMES.length;
   }
}

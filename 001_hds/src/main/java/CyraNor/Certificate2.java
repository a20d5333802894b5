/*
 * Holds one certificate's parsed keys and descriptive values, filled by the constructor from PEM
 * blocks or from raw DER. The constructor walks the PEM blocks in order: the first certificate
 * fills x509 and, through setCertificate, publicKey, and key blocks fill the key fields as they
 * appear. The getters work their answers out from x509 when no setter has stored a value, so
 * values set for a request take precedence over the certificate's own.
 */
package CyraNor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

// A certificate, or a bare public key, with an optional private key. Built from DER certificate bytes or from PEM
// text: the first CERTIFICATE block is the certificate, further ones its chain; a PRIVATE KEY block (PKCS #8,
// PKCS #1 or SEC 1) gives the private key, a PUBLIC KEY block (SubjectPublicKeyInfo) a bare public key.
// EdDSA keys are given as EdPublicKeyParameters / EdPrivateKeyParameters. getInfo() returns this certificate,
// whose descriptive values (subject, version, ...) a certificate request sets.
class Certificate2 {
   /**
    * The backreference \1 requires the END label to equal the BEGIN label. DOTALL lets the body
    * span lines, and the lazy .*? stops at the first matching END, so find() returns blocks one at
    * a time.
    */
   private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
   private X509Certificate x509;
   private PublicKey publicKey;
   private PrivateKey privateKey;
   private Certificate2[] chain = new Certificate2[0];
   private String subject;
   private String subjectHex;
   private String version;
   private String signatureAlgorithm;
   private boolean request;
   private Vector extensions = new Vector();

   Certificate2(byte[] data) {
      String text = SnmpUtil.toText(data);
      Matcher m = PEM.matcher(text);
      List<Certificate2> certs = new ArrayList<>();
      // Records whether any PEM block was seen; without one, the whole input is parsed as a DER
      // certificate.
      boolean pem = false;
      while (m.find()) {
         pem = true;
         String label = m.group(1);
         // endsWith also matches labels such as X509 CERTIFICATE, RSA PRIVATE KEY or EC PRIVATE
         // KEY. A later private or public key block overwrites the key found earlier, including a
         // certificate's public key.
         if (label.endsWith("CERTIFICATE")) {
            if (this.x509 == null) {
               setCertificate(KeyUtil.parseCertificate(SnmpUtil.unwrapPem(SnmpUtil.toBytes(m.group()), label)));
            } else {
               // Each further certificate is rebuilt from its own block text; in that nested
               // constructor the block is the first certificate, so it fills that object's x509.
               certs.add(new Certificate2(SnmpUtil.toBytes(m.group())));
            }
         } else if (label.endsWith("PRIVATE KEY")) {
            this.privateKey = readPrivateKey(m.group());
         } else if (label.endsWith("PUBLIC KEY")) {
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo();
            spki.decode(SnmpUtil.unwrapPem(SnmpUtil.toBytes(m.group()), label));
            this.publicKey = KeyUtil.toPublicKey(spki);
         }
      }
      if (!pem) {
         setCertificate(KeyUtil.parseCertificate(data));
      }
      // Stays empty when the input holds at most one certificate.
      this.chain = certs.toArray(new Certificate2[0]);
   }

   private void setCertificate(X509Certificate cert) {
      this.x509 = cert;
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo();
      // The certificate's key is re-read from its encoding, so certificate keys and PUBLIC KEY
      // blocks both pass through KeyUtil.toPublicKey.
      spki.decode(cert.getPublicKey().getEncoded());
      this.publicKey = KeyUtil.toPublicKey(spki);
   }

   private static PrivateKey readPrivateKey(String pem) {
      try (PEMParser parser = new PEMParser(new java.io.StringReader(pem))) {
         Object o = parser.readObject();
         // PEMParser returns a PEMKeyPair for PKCS #1 and SEC 1 blocks and a PrivateKeyInfo for
         // PKCS #8; both are reduced to PrivateKeyInfo.
         PrivateKeyInfo info = o instanceof PEMKeyPair ? ((PEMKeyPair)o).getPrivateKeyInfo() : (PrivateKeyInfo)o;
         String oid = info.getPrivateKeyAlgorithm().getAlgorithm().getId();
         // The two EdDSA OIDs are not given to the JCA converter. The key bytes are the inner
         // OCTET STRING's octets, and the curve is 3 when the OID equals
         // EdKeyParams.oidForCurve(3), else 4.
         if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113")) {
            return new EdPrivateKeyParameters(ASN1OctetString.getInstance(info.parsePrivateKey()).getOctets(),
                  new EdCurve(EdKeyParams.oidForCurve(3).equals(oid) ? 3 : 4));
         }
         return new JcaPEMKeyConverter().getPrivateKey(info);
      } catch (Exception e) {
         // Any failure in parsing or converting, including an object that is neither of the two
         // expected types, becomes an SnmpException with code 280.
         throw new SnmpException(e, 280, "The private key could not be decoded: " + SnmpException.messageOf(e));
      }
   }

   Certificate2 getInfo() {
      return this;
   }

   PublicKey getPublicKey() {
      return this.publicKey;
   }

   PrivateKey getPrivateKey() {
      return this.privateKey;
   }

   boolean hasPrivateKey() {
      return this.privateKey != null;
   }

   // hex of the encoded public key, empty without one
   String getPublicKeyString() {
      return this.publicKey == null ? "" : SnmpUtil.toHex(this.publicKey.getEncoded());
   }

   // 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 none
   int getKeyAlgorithmType() {
      // Falls back to the private key when there is no public key, so a PEM holding only a private
      // key still reports its type.
      Object key = this.publicKey != null ? this.publicKey : this.privateKey;
      return key instanceof RSAKey ? 1 : key instanceof DSAKey ? 2 : key instanceof ECKey ? 3
            : key instanceof EdPublicKeyParameters || key instanceof EdPrivateKeyParameters ? 4 : 0;
   }

   String getPublicKeyAlgorithm() {
      // Indexes the names by getKeyAlgorithmType, so 0 gives "" and 3 gives "ECC".
      return new String[] {"", "RSA", "DSA", "ECC", "EdDSA"}[getKeyAlgorithmType()];
   }

   /**
    * RSA counts the modulus bits, DSA the bits of p and EC the bits of the group order. EdDSA
    * gives key bytes times 8, e.g. 32 bytes give 256. Without a public key the result is 0, even
    * when a private key is held.
    */
   int getKeyLength() {
      if (this.publicKey instanceof RSAPublicKey) {
         return ((RSAPublicKey)this.publicKey).getModulus().bitLength();
      }
      if (this.publicKey instanceof DSAPublicKey) {
         return ((DSAPublicKey)this.publicKey).getParams().getP().bitLength();
      }
      if (this.publicKey instanceof ECPublicKey) {
         return ((ECPublicKey)this.publicKey).getParams().getOrder().bitLength();
      }
      return this.publicKey instanceof EdPublicKeyParameters ? ((EdPublicKeyParameters)this.publicKey).getKeyBytes().length * 8 : 0;
   }

   Certificate2[] getChain() {
      return this.chain;
   }

   byte[] getEncoded() {
      try {
         // Returns an empty array when the object was built from keys alone.
         return this.x509 == null ? new byte[0] : this.x509.getEncoded();
      } catch (Exception e) {
         throw new SnmpException(e, 280, SnmpException.messageOf(e));
      }
   }

   String getSubject() {
      // Formats the subject from the certificate once and caches it; a value given to setSubject
      // is returned as it is and never recomputed.
      if (this.subject == null && this.x509 != null) {
         DistinguishedName dn = new DistinguishedName();
         dn.decode(this.x509.getSubjectX500Principal().getEncoded());
         this.subject = KeyUtil.formatDistinguishedName(dn);
      }
      return this.subject == null ? "" : this.subject;
   }

   String getVersion() {
      // A set version comes first; otherwise the certificate's version number is returned as text,
      // e.g. "3".
      return this.version != null ? this.version : this.x509 != null ? "" + this.x509.getVersion() : "";
   }

   String getSignatureAlgorithm() {
      return this.signatureAlgorithm != null ? this.signatureAlgorithm
            : this.x509 != null ? KeyUtil.signatureAlgorithmName(this.x509.getSigAlgOID()) : "";
   }

   void setRequest(boolean request) {
      this.request = request;
   }

   void setVersion(String version) {
      this.version = version;
   }

   void setSignatureAlgorithm(String signatureAlgorithm) {
      this.signatureAlgorithm = signatureAlgorithm;
   }

   void setSubject(String subject) {
      this.subject = subject;
   }

   void setSubjectHex(String subjectHex) {
      this.subjectHex = subjectHex;
   }

   void setExtensions(Vector extensions) {
      this.extensions = extensions;
   }
}

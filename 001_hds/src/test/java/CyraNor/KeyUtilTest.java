package CyraNor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

class KeyUtilTest {
   private static KeyStore load(byte[] pfx, String password) throws Exception {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
      return ks;
   }

   @Test
   void pkcs12WithNewKeyAndSelfSignedCertificateReadsBack() throws Exception {
      for (String alg : new String[] {"RSA", "DSA", "ECDSA_P256", "Ed25519"}) {
         byte[] pfx = KeyUtil.createPkcs12("CN=Test Host, O=Acme", 7, "secret", 0, 30, null, null, null,
               alg.equals("DSA") ? 1024 : 2048, "SHA256", alg);
         KeyStore ks = load(pfx, "secret");
         String alias = ks.aliases().nextElement();
         X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
         cert.verify(cert.getPublicKey());
         assertEquals("CN=Test Host, O=Acme", new Certificate2(cert.getEncoded()).getSubject(), alg);
         assertEquals(BigInteger.valueOf(7), cert.getSerialNumber());
         PrivateKey key = (PrivateKey)ks.getKey(alias, "secret".toCharArray());
         assertNotNull(key, alg);
         assertTrue(KeyUtil.verifyCertificate(cert.getEncoded(), cert.getEncoded()), alg);
         assertThrows(IOException.class, () -> load(pfx, "wrong"), alg);
      }
   }

   @Test
   void verifyCertificateFailsOnChangedContent() throws Exception {
      byte[] pfx = KeyUtil.createPkcs12("CN=Test Host", 1, "pw", 0, 1, null, null, null, 2048, "SHA256", "RSA");
      KeyStore ks = load(pfx, "pw");
      byte[] der = ks.getCertificate(ks.aliases().nextElement()).getEncoded();
      String text = SnmpUtil.toText(der);
      int at = text.lastIndexOf("Test Host");
      byte[] changed = der.clone();
      changed[at] = 'X';
      assertTrue(KeyUtil.verifyCertificate(der, der));
      assertFalse(KeyUtil.verifyCertificate(changed, der));
   }

   @Test
   void privateKeysRoundTripThroughPemJwkAndPpk() {
      RsaKeyParameters rsa = (RsaKeyParameters)CryptoProvider.generateKeyPair(CryptoProvider.createKeyGenerator("RSA"), true);
      String pem = KeyUtil.rsaPrivateKeyToPem(rsa);
      RsaHolder read = (RsaHolder)KeyUtil.parsePrivateKey(pem);
      assertEquals(new BigInteger(1, rsa.modulus), read.modulus);
      assertEquals(new BigInteger(1, rsa.privateExponent), read.privateExponent);

      JwkHolder jwk = new JwkHolder();
      KeyUtil.decodePem(jwk, pem);
      JwkHolder back = new JwkHolder();
      KeyUtil.decodeJwk(back, KeyUtil.encodeJwk(jwk, true));
      assertEquals(new BigInteger(1, jwk.rsa.coefficient), new BigInteger(1, back.rsa.coefficient));

      String ppk = KeyUtil.pemToPpk(pem, "pass", "my key");
      assertTrue(ppk.startsWith("PuTTY-User-Key-File-2: ssh-rsa\r\nEncryption: aes256-cbc\r\nComment: my key"));
      JwkHolder fromPpk = new JwkHolder();
      KeyUtil.decodePpk(fromPpk, ppk, "pass");
      assertEquals(new BigInteger(1, rsa.privateExponent), new BigInteger(1, fromPpk.rsa.privateExponent));
      assertThrows(SnmpException.class, () -> KeyUtil.decodePpk(new JwkHolder(), ppk, "other"));

      EcdhEngine gen = (EcdhEngine)CryptoProvider.createKeyGenerator("ECDSA");
      gen.setCurve(1);
      EcKeyParameters ec = (EcKeyParameters)CryptoProvider.generateKeyPair(gen, true);
      EcHolder ecRead = (EcHolder)KeyUtil.parsePrivateKey(KeyUtil.encodeEcKeyPem(ec, false));
      assertEquals(1, ecRead.curve);
      assertEquals(new BigInteger(1, ec.y), ecRead.y);
      assertThrows(SnmpException.class, () -> KeyUtil.parsePrivateKey("-----BEGIN PRIVATE KEY-----\nMAA=\n-----END PRIVATE KEY-----\n"));
   }

   @Test
   void openSshKeyIsReadByBouncyCastle() throws Exception {
      KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
      String pem = SnmpUtil.toText(SnmpUtil.wrapPem(pair.getPrivate().getEncoded(), "PRIVATE KEY"));
      String openSsh = KeyUtil.encodeOpenSshKey(pem, "", "me@host");
      byte[] blob = SnmpUtil.unwrapPem(SnmpUtil.toBytes(openSsh), "OPENSSH PRIVATE KEY");
      Ed25519PrivateKeyParameters key = (Ed25519PrivateKeyParameters)OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(blob);
      byte[] pkcs8 = pair.getPrivate().getEncoded();
      assertArrayEquals(SnmpUtil.subArray(pkcs8, pkcs8.length - 32, 32), key.getEncoded());
   }

   @Test
   void distinguishedNamesAreNormalized() {
      assertEquals("CN=Test,O=Acme,OU=Ops,ST=CA", KeyUtil.normalizeDistinguishedName("O=Acme, cn=Test, S=CA, 2.5.4.11=Ops"));
      assertEquals("not a dn", KeyUtil.normalizeDistinguishedName("not a dn"));
      DistinguishedName dn = KeyUtil.parseDistinguishedName("CN=\"Doe, John\", E=j@x.org");
      DistinguishedName back = new DistinguishedName();
      back.decode(dn.encode());
      assertEquals("CN=\"Doe, John\", E=j@x.org", KeyUtil.formatDistinguishedName(back));
   }

   @Test
   void certificateRequestIsVerifiedAndDescribed() throws Exception {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(2048);
      KeyPair pair = kpg.generateKeyPair();
      ExtensionsGenerator ext = new ExtensionsGenerator();
      ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "host.example")));
      byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=host.example"), pair.getPublic())
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
      String pem = SnmpUtil.toText(SnmpUtil.wrapPem(der, "CERTIFICATE REQUEST"));
      String[] info = new String[1];
      Certificate2 csr = KeyUtil.parseCsr(pem, info);
      assertEquals("CN=host.example", csr.getSubject());
      assertEquals(2048, csr.getKeyLength());
      assertTrue(info[0].contains("dns:host.example"), info[0]);
      byte[] changed = der.clone();
      changed[SnmpUtil.toText(der).indexOf("host.example") + 1] ^= 1;
      assertThrows(SnmpException.class, () -> KeyUtil.parseCsr(SnmpUtil.toText(SnmpUtil.wrapPem(changed, "CERTIFICATE REQUEST")), null));
   }
}

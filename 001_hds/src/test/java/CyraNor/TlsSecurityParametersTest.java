/*
 * Exercises TlsSecurityParameters directly, without a handshake. side() builds a server instance
 * that holds a certificate loaded together with its private key, and a client instance that holds
 * the same certificate as its peer's. The tests cover server signatures made with RSA and EC keys,
 * RSA encryption of a premaster secret with its length prefix, and the PRF against a known output.
 */
package CyraNor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TlsSecurityParametersTest {
   // a self-signed certificate and its private key, as PEM, made by KeyUtil
   private static String certificatePem(Object key) {
      Monitor cert = KeyUtil.createMonitorForRsa(key, "CN=tls.example", 1, 0, 1, null, null, "SHA256");
      // The key's type picks the PEM encoder. An EC key is encoded with the flag false.
      String keyPem = key instanceof RsaKeyParameters ? KeyUtil.rsaPrivateKeyToPem((RsaKeyParameters)key)
            : KeyUtil.encodeEcKeyPem((EcKeyParameters)key, false);
      // The certificate PEM is followed by the key PEM in one text, so a single Certificate2 loads
      // both.
      return SnmpUtil.toText(SnmpUtil.wrapPem(cert.encode(), "CERTIFICATE")) + keyPem;
   }

   private static TlsSecurityParameters side(boolean client, Certificate2 cert) {
      TlsSecurityParameters p = new TlsSecurityParameters();
      p.isClient = client;
      p.protocolVersion = 771;
      p.hashIndex = 1;
      if (client) {
         // The client gets its own Certificate2 rebuilt from cert.getEncoded(), so it is not
         // sharing the server's object.
         p.peerCertificate = new Certificate2(cert.getEncoded());
      } else {
         p.localCertificate = cert;
      }
      return p;
   }

   @Test
   void serverSignatureVerifiesWithItsCertificate() throws Exception {
      // The ECDSA generator is cast to EcdhEngine before its key pair is made.
      EcdhEngine ecGen = (EcdhEngine)CryptoProvider.createKeyGenerator("ECDSA");
      Object[] keys = {CryptoProvider.generateKeyPair(CryptoProvider.createKeyGenerator("RSA"), true),
            CryptoProvider.generateKeyPair(ecGen, true)};
      for (Object key : keys) {
         Certificate2 cert = new Certificate2(SnmpUtil.toBytes(certificatePem(key)));
         byte[] hash = HashEngine.computeHash("SHA256", SnmpUtil.toBytes("handshake messages"));
         // The server signs with the private key held by its local certificate.
         byte[] signature = side(false, cert).signHash(hash);
         TlsSecurityParameters client = side(true, cert);
         assertTrue(client.verifySignature(hash, signature, "SHA256"));
         // Flipping one bit of the hash must make the same signature fail.
         hash[0] ^= 1;
         assertFalse(client.verifySignature(hash, signature, "SHA256"));
      }
   }

   @Test
   void rsaPremasterSecretReachesTheServer() throws Exception {
      Object key = CryptoProvider.generateKeyPair(CryptoProvider.createKeyGenerator("RSA"), true);
      Certificate2 cert = new Certificate2(SnmpUtil.toBytes(certificatePem(key)));
      TlsSecurityParameters server = side(false, cert);
      server.writeState.initCipher(0x002F);
      byte[] premaster = CryptoProvider.randomBytes(48);
      premaster[0] = 3;
      TlsOutputBuffer out = new TlsOutputBuffer();
      side(true, cert).writeEncryptedRsa(premaster, out);
      byte[] message = out.toByteArray();
      // The first two bytes are a big-endian length of the rest of the message.
      assertEquals(message.length - 2, ((message[0] & 0xFF) << 8) | (message[1] & 0xFF));
      // The prefix is skipped before the server decrypts the remaining bytes.
      assertArrayEquals(premaster, server.decryptRsa(SnmpUtil.subArray(message, 2, message.length - 2)));
   }

   @Test
   void prfMatchesTheTls12TestVector() throws Exception {
      TlsSecurityParameters p = side(false, null);
      // 0x9b has its high bit set, so toByteArray prepends a 0x00 sign byte and gives 17 bytes.
      // The last 16 are taken below.
      byte[] secret = new java.math.BigInteger("9b63232436de25e783fae7d5b7c17e88", 16).toByteArray();
      // The parsed value loses the leading "00" digits but gains a sign byte because 0xa0 is
      // negative as a byte. The result is 17 bytes, and dropping byte 0 leaves the 16-byte seed.
      byte[] seed = SnmpUtil.subArray(new java.math.BigInteger("00a0ba9f936cda311827a6f796ffd5198c", 16).toByteArray(), 1, 16);
      byte[] out = p.computePrfWithSeed(SnmpUtil.subArray(secret, secret.length - 16, 16), SnmpUtil.toBytes("test label"), seed, 100);
      assertEquals(100, out.length);
      assertEquals("e3f229ba727be17b8d122620557cd453", SnmpUtil.toHex(SnmpUtil.subArray(out, 0, 16)));
      // With hashIndex 0, the handshake hash is 36 bytes long.
      p.hashIndex = 0;
      assertEquals(36, p.hashHandshakeMessages(seed).length);
   }
}

/*
 * Serializes an RSA, DSA, EC or Edwards key into the openssh-key-v1 binary layout. The public blob
 * and the private section are built side by side in two BlobWriters and then wrapped in an outer
 * writer. With a non-empty password, bcrypt_pbkdf turns the password and a random 16-byte salt
 * into an AES-256 key and CTR IV, and the padded private section is encrypted. Any failure in key
 * derivation or encryption is rethrown as SnmpException code 271.
 */
package CyraNor;

import java.math.BigInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.sshd.common.config.keys.loader.openssh.kdf.BCrypt;

// Writes a private key in OpenSSH's openssh-key-v1 format (binary, before PEM). With a password the private
// section is encrypted with aes256-ctr under a bcrypt_pbkdf key (sshd's BCrypt).
class OpenSshWriter {
   /**
    * Rounds for bcrypt_pbkdf; the value is also written into the KDF options so a reader can
    * derive the same key.
    */
   private static final int ROUNDS = 16;

   static byte[] encode(KeyParser key, String password, String comment) {
      BlobWriter pub = new BlobWriter();
      BlobWriter priv = new BlobWriter();
      // Two equal random check words open the private section; after decryption a reader compares
      // them to notice a wrong password.
      int check = new java.security.SecureRandom().nextInt();
      priv.writeInt(check);
      priv.writeInt(check);
      if (key instanceof RsaHolder) {
         RsaHolder k = (RsaHolder)key;
         pub.writeString("ssh-rsa");
         mpint(pub, k.publicExponent, k.modulus);
         priv.writeString("ssh-rsa");
         // Public order is e then n, private order n, e, d, iqmp, p, q, as the ssh-rsa format
         // expects.
         mpint(priv, k.modulus, k.publicExponent, k.privateExponent, k.coefficient, k.primeP, k.primeQ);
      } else if (key instanceof DsaHolder) {
         DsaHolder k = (DsaHolder)key;
         pub.writeString("ssh-dss");
         mpint(pub, k.p, k.q, k.g, k.y);
         priv.writeString("ssh-dss");
         mpint(priv, k.p, k.q, k.g, k.y, k.x);
      } else if (key instanceof EcHolder) {
         EcHolder k = (EcHolder)key;
         // The curve index picks the NIST name: 0 gives nistp256, 1 nistp384, 2 nistp521.
         String curve = "nistp" + new String[] {"256", "384", "521"}[k.curve];
         byte[] q = EcHolder.encodePoint(k.x.toByteArray(), k.y.toByteArray(), k.curve);
         for (BlobWriter w : new BlobWriter[] {pub, priv}) {
            w.writeString("ecdsa-sha2-" + curve);
            w.writeString(curve);
            w.writeBlob(q);
         }
         mpint(priv, k.privateKey);
      } else {
         // Any key that is not RSA, DSA or EC is cast to EdKeyParams; curve 3 is written as
         // ssh-ed25519 and any other value as ssh-ed448.
         EdKeyParams k = (EdKeyParams)key;
         String name = k.curve == 3 ? "ssh-ed25519" : "ssh-ed448";
         for (BlobWriter w : new BlobWriter[] {pub, priv}) {
            w.writeString(name);
            w.writeBlob(k.publicKey);
         }
         // The private blob is the private key bytes followed by the public key bytes.
         priv.writeBlob(TlsUtils.concat(k.privateKey, k.publicKey));
      }
      priv.writeString(comment);
      boolean encrypt = password != null && password.length() > 0;
      // Pads with bytes 1, 2, 3 and so on up to the cipher block size, 16 when encrypting and 8
      // otherwise. Example: an unencrypted section of 37 bytes gets 1, 2, 3 and reaches 40.
      for (int i = 1; priv.length() % (encrypt ? 16 : 8) != 0; i++) {
         priv.writeRaw(new byte[] {(byte)i});
      }
      byte[] section = priv.toByteArray();
      BlobWriter kdfOptions = new BlobWriter();
      if (encrypt) {
         byte[] salt = CryptoProvider.randomBytes(16);
         kdfOptions.writeBlob(salt);
         kdfOptions.writeInt(ROUNDS);
         // 48 bytes: the first 32 are the AES-256 key and the last 16 the CTR IV, split in the
         // init call below.
         byte[] keyIv = new byte[48];
         try {
            new BCrypt().pbkdf(SnmpUtil.stringToBytes(password), salt, ROUNDS, keyIv);
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
            section = aes.doFinal(section);
         } catch (Exception e) {
            throw new SnmpException(e, 271, "Cannot encrypt the OpenSSH key: " + SnmpException.messageOf(e));
         }
      }
      BlobWriter out = new BlobWriter();
      // The magic string ends in a NUL byte; then come cipher name, KDF name, KDF options (empty
      // without a password), key count 1, public blob and private section.
      out.writeRaw(SnmpUtil.toBytes("openssh-key-v1\0"));
      out.writeString(encrypt ? "aes256-ctr" : "none");
      out.writeString(encrypt ? "bcrypt" : "none");
      out.writeBlob(kdfOptions.toByteArray());
      out.writeInt(1);
      out.writeBlob(pub.toByteArray());
      out.writeBlob(section);
      return out.toByteArray();
   }

   private static void mpint(BlobWriter w, BigInteger... values) {
      for (BigInteger v : values) {
         // Zero is written as an empty string; toByteArray gives big-endian two's complement, so a
         // value with its top bit set gets a leading zero byte, as an SSH mpint needs.
         w.writeBlob(v.signum() == 0 ? new byte[0] : v.toByteArray());
      }
   }
}

/*
 * Encrypts with Triple DES in CBC mode with PKCS #7 padding through bouncycastle. encrypt builds
 * the padded cipher and the key-and-IV parameters, then hands them to run, which drives the cipher
 * once over the whole input.
 */
package CyraNor;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// Triple DES (two or three keys) in CBC mode with PKCS #7 padding (bouncycastle).
class DesEngine {
   static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
      return run(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine())),
            new ParametersWithIV(new KeyParameter(key), iv), data);
   }

   static byte[] run(BufferedBlockCipher cipher, CipherParameters params, byte[] data) throws Exception {
      // true selects encryption. getOutputSize leaves room for the padding block, and the result
      // is trimmed to the bytes that processBytes and doFinal actually wrote.
      cipher.init(true, params);
      byte[] out = new byte[cipher.getOutputSize(data.length)];
      int n = cipher.processBytes(data, 0, data.length, out, 0);
      n += cipher.doFinal(out, n);
      return SnmpUtil.subArray(out, 0, n);
   }
}

/*
 * Applies RC4 with bouncycastle. A new engine is created on every call, so the keystream starts
 * over each time; the same call decrypts, and the output has the input's length.
 */
package CyraNor;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

// RC4 stream cipher (bouncycastle).
class RcEngine {
   static byte[] encrypt(byte[] data, byte[] key) {
      RC4Engine rc4 = new RC4Engine();
      rc4.init(true, new KeyParameter(key));
      byte[] out = new byte[data.length];
      rc4.processBytes(data, 0, data.length, out, 0);
      return out;
   }
}

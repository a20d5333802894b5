package CyraNor;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;

// RC2 in CBC mode with PKCS #7 padding and the given effective key bits (bouncycastle).
class Rc2Engine {
   static byte[] encrypt(byte[] data, byte[] key, byte[] iv, int effectiveBits) throws Exception {
      return DesEngine.run(new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new RC2Engine())),
            new ParametersWithIV(new RC2Parameters(key, effectiveBits), iv), data);
   }
}

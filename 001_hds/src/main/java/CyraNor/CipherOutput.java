/*
 * Wraps a Cipher that CipherEngine has already set up; each transformFinal call processes one
 * whole buffer with doFinal.
 */
package CyraNor;

import javax.crypto.Cipher;

// An initialized encryptor or decryptor.
class CipherOutput {
   private final Cipher cipher;

   CipherOutput(Cipher cipher) {
      this.cipher = cipher;
   }

   byte[] transformFinal(byte[] data, int offset, int length) throws Exception {
      return this.cipher.doFinal(data, offset, length);
   }
}

/*
 * Each test makes keys with EdDsaOps into caller-sized arrays: 32-byte keys and 64-byte signatures
 * for Ed25519, and 57 and 114 bytes for Ed448. It then checks byte equality with the reference and
 * confirms that verification rejects a changed message, a different context or the other signing
 * variant. The last test covers EdDsaOps argument checks and EdDsaKey's refusal of public keys
 * that are not curve points.
 */
package LanneDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.math.ec.rfc8032.Ed448;
import org.junit.jupiter.api.Test;

// Key pairs made, signed and verified through EdDsaOps; bouncycastle's RFC 8032 code is the
// reference the keys and signatures must match.
class EdDsaOpsTest {
   private static final byte[] MESSAGE = "disk 3 failed".getBytes();

   @Test
   void ed25519SignsLikeRfc8032AndVerifies() {
      byte[] publicKey = new byte[32];
      byte[] privateKey = new byte[32];
      EdDsaOps.generateEd25519KeyPair(publicKey, privateKey);
      byte[] expectedPublic = new byte[32];
      // The reference derives the public key from the private seed, so equality shows the
      // generator's halves belong together.
      Ed25519.generatePublicKey(privateKey, 0, expectedPublic, 0);
      assertArrayEquals(expectedPublic, publicKey);

      byte[] signature = new byte[64];
      EdDsaOps.signEd25519(MESSAGE, 0, MESSAGE.length, publicKey, privateKey, signature);
      byte[] expected = new byte[64];
      // EdDsa signing is deterministic, so the two signatures must match byte for byte.
      Ed25519.sign(privateKey, 0, MESSAGE, 0, MESSAGE.length, expected, 0);
      assertArrayEquals(expected, signature);
      assertTrue(EdDsaOps.verifyEd25519(MESSAGE, 0, MESSAGE.length, publicKey, signature));

      byte[] other = Arrays.copyOf(MESSAGE, MESSAGE.length);
      // One flipped bit in the message must break verification.
      other[0] ^= 1;
      assertFalse(EdDsaOps.verifyEd25519(other, 0, other.length, publicKey, signature));
      byte[] context = { 7 };
      // The signature array is reused and overwritten by the context variant.
      EdDsaOps.signEd25519Ctx(MESSAGE, 0, MESSAGE.length, context, publicKey, privateKey, signature);
      assertTrue(EdDsaOps.verifyEd25519Ctx(MESSAGE, 0, MESSAGE.length, context, publicKey, signature));
      // A context signature does not verify as the prehashed variant.
      assertFalse(EdDsaOps.verifyEd25519Prehashed(MESSAGE, 0, MESSAGE.length, false, context, publicKey, signature));
   }

   @Test
   void ed448SignsLikeRfc8032AndChecksContext() {
      byte[] publicKey = new byte[57];
      byte[] privateKey = new byte[57];
      EdDsaOps.generateEd448KeyPair(publicKey, privateKey);
      byte[] expectedPublic = new byte[57];
      Ed448.generatePublicKey(privateKey, 0, expectedPublic, 0);
      assertArrayEquals(expectedPublic, publicKey);

      byte[] context = "ctx".getBytes();
      byte[] signature = new byte[114];
      EdDsaOps.signEd448Ctx(MESSAGE, 0, MESSAGE.length, context, publicKey, privateKey, signature);
      byte[] expected = new byte[114];
      // The reference Ed448 signer takes the public key and the context as well.
      Ed448.sign(privateKey, 0, publicKey, 0, context, MESSAGE, 0, MESSAGE.length, expected, 0);
      assertArrayEquals(expected, signature);
      assertTrue(EdDsaOps.verifyEd448Ctx(MESSAGE, 0, MESSAGE.length, context, publicKey, signature));
      // An empty context differs from "ctx", so verification fails.
      assertFalse(EdDsaOps.verifyEd448Ctx(MESSAGE, 0, MESSAGE.length, new byte[0], publicKey, signature));

      EdDsaOps.signEd448Prehashed(MESSAGE, 0, MESSAGE.length, false, context, publicKey, privateKey, signature);
      assertTrue(EdDsaOps.verifyEd448Prehashed(MESSAGE, 0, MESSAGE.length, false, context, publicKey, signature));
      // A prehashed signature does not pass as a plain context signature.
      assertFalse(EdDsaOps.verifyEd448Ctx(MESSAGE, 0, MESSAGE.length, context, publicKey, signature));
   }

   @Test
   void refusesBadLengthsForeignPairsAndNonPoints() {
      byte[] publicKey = new byte[32];
      byte[] privateKey = new byte[32];
      EdDsaOps.generateEd25519KeyPair(publicKey, privateKey);
      // A 31-byte private key is refused before signing.
      assertThrows(EdDsaParamException.class, () -> EdDsaOps.signEd25519(MESSAGE, 0, MESSAGE.length, publicKey, new byte[31], new byte[64]));
      // Ed25519ctx refuses an empty context.
      assertThrows(EdDsaParamException.class, () -> EdDsaOps.signEd25519Ctx(MESSAGE, 0, MESSAGE.length, new byte[0], publicKey, privateKey, new byte[64]));
      assertTrue(EdDsaOps.keyPairMatches(publicKey, privateKey, true));
      // A private key other than the pair's own does not match the public key.
      assertFalse(EdDsaOps.keyPairMatches(publicKey, new byte[32], true));

      // A 32-byte public key gives a size of 32 × 8 = 256 bits.
      assertEquals(256, new EdDsaKey(3, publicKey, privateKey, null, null).getKeySize());
      // Read as a little-endian Ed25519 encoding, this is y = 2^255 − 1 with the sign bit clear.
      // That is not below the field prime 2^255 − 19, so it cannot decode to a point.
      byte[] notAPoint = new byte[32];
      Arrays.fill(notAPoint, (byte) 0xFF);
      notAPoint[31] = 0x7F;
      assertEquals(280, assertThrows(CalendarException.class, () -> new EdDsaKey(3, notAPoint, null, null, null)).getCode());
      // The point check happens even when a private key is supplied.
      assertEquals(280, assertThrows(CalendarException.class, () -> new EdDsaKey(3, notAPoint.clone(), privateKey, null, null)).getCode());
   }
}

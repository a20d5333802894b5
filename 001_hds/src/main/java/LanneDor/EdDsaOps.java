/*
 * Implements EdDSA signing, verification, public key derivation and key pair generation: Ed25519
 * with 32-byte keys, 64-byte signatures and SHA-512 in plain, context and prehashed forms, and
 * Ed448 with 57-byte keys, 114-byte signatures and a Keccak digest set to 912 output bits in
 * context and prehashed forms. Each sign method hashes the second half of the hashed secret with
 * the message to get a nonce, encodes nonce times the base point as R at the start of the
 * signature, hashes R, the public key and the message into a challenge, and writes S after R. Each
 * verify method rebuilds the challenge from the received R and compares a recomputed point. All
 * methods are static and share only the constant prefix arrays; one digest object is reused across
 * phases by calling initialize between them.
 */
package LanneDor;

class EdDsaOps {
   /**
    * Domain prefix bytes for the Ed25519 context variants; this array and the next differ only in
    * their final byte, 0 for the context form and 1 for the prehashed form, while plain
    * signEd25519 hashes no prefix at all.
    */
   private static final byte[] ed25519Domain = new byte[] { 83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110,
      111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 0 };
   private static final byte[] ed25519DomainPh = new byte[] { 83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110,
      111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 1 };
   /**
    * Ed448 counterparts, hashed first by every Ed448 sign and verify method; again only the last
    * byte differs between the context and prehash arrays.
    */
   private static final byte[] ed448Domain = new byte[] { 83, 105, 103, 69, 100, 52, 52, 56, 0 };
   private static final byte[] ed448DomainPh = new byte[] { 83, 105, 103, 69, 100, 52, 52, 56, 1 };
   private static final byte[] deriveLabel = new byte[] { 100, 101, 114, 105, 118, 101, 112, 107 };
   private static final byte[] signLabel = new byte[] { 115, 105, 103, 110, 111, 110, 99, 101 };

   /**
    * Signs message[offset, offset+length) into the signature buffer, with the encoded R in bytes 0
    * to 31 and S starting at byte 32. Both keys must be exactly 32 bytes; the signature buffer
    * only needs to be at least 64 bytes, while verifyEd25519 demands exactly 64.
    */
   public static void signEd25519(byte[] message, int offset, int length, byte[] publicKey, byte[] privateKey, byte[] signature) throws EdDsaParamException {
      if (privateKey.length != 32 || publicKey.length != 32) {
         throw new EdDsaParamException("Bad key parameter length");
      } else if (signature.length < 64) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else {
         PointBase25519 noncePoint = new PointBase25519();
         Sha512Digest digest = CryptoRegistry.createHash("SHA512");
         byte[] hashedKey = digest.computeHash(privateKey, 0, privateKey.length);
         // clamp the secret scalar
         hashedKey[0] = (byte)(hashedKey[0] & 248);
         // Byte 0 loses its low three bits and byte 31 loses its top bit and gains bit 6, e.g.
         // 0xFF becomes 0xF8 and 0xFF becomes 0x7F; this clamped first half serves as the secret
         // scalar.
         hashedKey[31] = (byte)(hashedKey[31] & 63 | 64);
         digest.initialize();
         // The nonce hash covers only the upper 32 bytes of the hashed key followed by the
         // message, so the same key and message always produce the same nonce and the same
         // signature.
         digest.transformBlock(hashedKey, 32, 32, hashedKey, 32);
         digest.transformFinalBlock(message, offset, length);
         byte[] nonce = CryptoRegistry.getHash(digest);
         CurveOps.reduceScalar(nonce);
         CurveOps.scalarMultBase25519(noncePoint, nonce);
         // R must be written into signature[0..32) before the challenge hash, because that hash
         // reads R back out of the signature buffer.
         CurveOps.encodePoint25519(signature, noncePoint);
         digest.initialize();
         digest.transformBlock(signature, 0, 32, signature, 0);
         digest.transformBlock(publicKey, 0, 32, publicKey, 0);
         digest.transformFinalBlock(message, offset, length);
         byte[] challenge = CryptoRegistry.getHash(digest);
         CurveOps.reduceScalar(challenge);
         // S is written at offset 32 from the reduced challenge, the clamped secret and the
         // reduced nonce.
         CurveOps.writeSignatureScalar(signature, 32, challenge, hashedKey, nonce);
      }
   }

   public static void signEd25519Ctx(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws EdDsaParamException {
      if (privateKey.length != 32 || publicKey.length != 32) {
         throw new EdDsaParamException("Bad key parameter length");
      } else if (context.length != 0 && context.length <= 255) {
         if (signature.length < 64) {
            throw new EdDsaParamException("Bad signature parameter length");
         } else {
            PointBase25519 noncePoint = new PointBase25519();
            Sha512Digest digest = CryptoRegistry.createHash("SHA512");
            byte[] hashedKey = digest.hash(privateKey);
            hashedKey[0] = (byte)(hashedKey[0] & 248);
            hashedKey[31] = (byte)(hashedKey[31] & 63 | 64);
            digest.initialize();
            // domain prefix: label, context length, context
            digest.transformBlock(ed25519Domain, 0, ed25519Domain.length, ed25519Domain, 0);
            // This length encoding is reused for both hashes; verifyEd25519Ctx must build an
            // identical prefix of domain bytes, length and context for the signature to check.
            byte[] contextLength = ByteUtils.encodeLength(context.length);
            digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
            digest.transformBlock(context, 0, context.length, context, 0);
            digest.transformBlock(hashedKey, 32, 32, hashedKey, 32);
            digest.transformFinalBlock(message, offset, length);
            byte[] nonce = CryptoRegistry.getHash(digest);
            CurveOps.reduceScalar(nonce);
            CurveOps.scalarMultBase25519(noncePoint, nonce);
            CurveOps.encodePoint25519(signature, noncePoint);
            digest.initialize();
            digest.transformBlock(ed25519Domain, 0, ed25519Domain.length, ed25519Domain, 0);
            digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
            digest.transformBlock(context, 0, context.length, context, 0);
            digest.transformBlock(signature, 0, 32, signature, 0);
            digest.transformBlock(publicKey, 0, 32, publicKey, 0);
            digest.transformFinalBlock(message, offset, length);
            byte[] challenge = CryptoRegistry.getHash(digest);
            CurveOps.reduceScalar(challenge);
            CurveOps.writeSignatureScalar(signature, 32, challenge, hashedKey, nonce);
         }
      } else {
         throw new EdDsaParamException("Bad context parameter length");
      }
   }

   /**
    * The final hash input is a 64-byte SHA-512 digest of the message rather than the message
    * itself, under the prehash domain bytes. With prehashed true, message[offset..offset+64) must
    * already be that digest, otherwise EdDsaParamException; a context of 0 to 255 bytes is
    * accepted.
    */
   public static void signEd25519Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws EdDsaParamException {
      if (privateKey.length != 32 || publicKey.length != 32) {
         throw new EdDsaParamException("Bad key parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else if (signature.length < 64) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else {
         PointBase25519 noncePoint = new PointBase25519();
         Sha512Digest digest = CryptoRegistry.createHash("SHA512");
         byte[] messageHash;
         if (prehashed) {
            if (length != 64) {
               throw new EdDsaParamException("Bad message hash length");
            }

            messageHash = new byte[length];
            // The supplied digest is copied into its own array so later steps can read it from
            // index 0 regardless of offset.
            System.arraycopy(message, offset, messageHash, 0, length);
         } else {
            messageHash = digest.computeHash(message, offset, length);
            // Reset after hashing the message so that the key hash below starts from a fresh
            // state.
            digest.initialize();
         }

         byte[] hashedKey = digest.computeHash(privateKey, 0, privateKey.length);
         hashedKey[0] = (byte)(hashedKey[0] & 248);
         hashedKey[31] = (byte)(hashedKey[31] & 63 | 64);
         digest.initialize();
         digest.transformBlock(ed25519DomainPh, 0, ed25519DomainPh.length, ed25519DomainPh, 0);
         byte[] contextLength = ByteUtils.encodeLength(context.length);
         digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         digest.transformBlock(context, 0, context.length, context, 0);
         digest.transformBlock(hashedKey, 32, 32, hashedKey, 32);
         digest.transformFinalBlock(messageHash, 0, messageHash.length);
         byte[] nonce = CryptoRegistry.getHash(digest);
         CurveOps.reduceScalar(nonce);
         CurveOps.scalarMultBase25519(noncePoint, nonce);
         CurveOps.encodePoint25519(signature, noncePoint);
         digest.initialize();
         digest.transformBlock(ed25519DomainPh, 0, ed25519DomainPh.length, ed25519DomainPh, 0);
         digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         digest.transformBlock(context, 0, context.length, context, 0);
         digest.transformBlock(signature, 0, 32, signature, 0);
         digest.transformBlock(publicKey, 0, 32, publicKey, 0);
         digest.transformFinalBlock(messageHash, 0, messageHash.length);
         byte[] challenge = CryptoRegistry.getHash(digest);
         CurveOps.reduceScalar(challenge);
         CurveOps.writeSignatureScalar(signature, 32, challenge, hashedKey, nonce);
      }
   }

   /**
    * Returns false, rather than throwing, when the S scalar has high bits set or the public key
    * fails to decode; wrong public key or signature lengths throw instead.
    */
   public static Boolean verifyEd25519(byte[] message, int offset, int length, byte[] publicKey, byte[] signature) throws EdDsaParamException {
      if (publicKey.length != 32) {
         throw new EdDsaParamException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else {
         PointBase25519 publicPoint = new PointBase25519();
         PointResult25519 resultPoint = new PointResult25519();
         Sha512Digest digest = CryptoRegistry.createHash("SHA512");
         // The top three bits of the last S byte must be clear, e.g. 0x1F passes and 0x20 fails;
         // decodePoint25519 must also succeed in loading the public key into publicPoint.
         if ((signature[63] & 224) == 0 && CurveOps.decodePoint25519(publicPoint, publicKey)) {
            byte[] sScalar = new byte[32];
            System.arraycopy(signature, 32, sScalar, 0, 32);
            // The digest is fresh from createHash, so no initialize is needed; the challenge input
            // order of R, public key and message must match signEd25519.
            digest.transformBlock(signature, 0, 32, signature, 0);
            digest.transformBlock(publicKey, 0, 32, publicKey, 0);
            digest.transformFinalBlock(message, offset, length);
            byte[] challenge = CryptoRegistry.getHash(digest);
            CurveOps.reduceScalar(challenge);
            // A point is computed from the challenge, the public point and S, and its encoding is
            // compared below with the R bytes at the start of the signature.
            CurveOps.doubleScalarMult25519(resultPoint, challenge, publicPoint, sScalar);
            byte[] encodedResult = new byte[32];
            CurveOps.encodeResult25519(encodedResult, resultPoint);

            // The comparison stops and returns false at the first differing byte.
            for(int index = 0; index < 32; ++index) {
               if (encodedResult[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Context rules match signEd25519Ctx: 1 to 255 bytes, so an empty context throws instead of
    * returning false.
    */
   public static Boolean verifyEd25519Ctx(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws EdDsaParamException {
      if (publicKey.length != 32) {
         throw new EdDsaParamException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else if (context.length != 0 && context.length <= 255) {
         PointBase25519 publicPoint = new PointBase25519();
         PointResult25519 resultPoint = new PointResult25519();
         Sha512Digest digest = CryptoRegistry.createHash("SHA512");
         if ((signature[63] & 224) == 0 && CurveOps.decodePoint25519(publicPoint, publicKey)) {
            byte[] sScalar = new byte[32];
            System.arraycopy(signature, 32, sScalar, 0, 32);
            byte[] contextLength = ByteUtils.encodeLength(context.length);
            // The prefix order of domain bytes, length, context, then R, key and message must
            // match signEd25519Ctx exactly.
            digest.transformBlock(ed25519Domain, 0, ed25519Domain.length, ed25519Domain, 0);
            digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
            digest.transformBlock(context, 0, context.length, context, 0);
            digest.transformBlock(signature, 0, 32, signature, 0);
            digest.transformBlock(publicKey, 0, 32, publicKey, 0);
            digest.transformFinalBlock(message, offset, length);
            byte[] challenge = CryptoRegistry.getHash(digest);
            CurveOps.reduceScalar(challenge);
            CurveOps.doubleScalarMult25519(resultPoint, challenge, publicPoint, sScalar);
            byte[] encodedResult = new byte[32];
            CurveOps.encodeResult25519(encodedResult, resultPoint);

            for(int index = 0; index < 32; ++index) {
               if (encodedResult[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         throw new EdDsaParamException("Bad context parameter length");
      }
   }

   /**
    * The prehashed digest length is tested only after the S check and key decode succeed, so a bad
    * signature with a wrong-length hash returns false instead of throwing.
    */
   public static Boolean verifyEd25519Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws EdDsaParamException {
      if (publicKey.length != 32) {
         throw new EdDsaParamException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else {
         PointBase25519 publicPoint = new PointBase25519();
         PointResult25519 resultPoint = new PointResult25519();
         if ((signature[63] & 224) == 0 && CurveOps.decodePoint25519(publicPoint, publicKey)) {
            byte[] messageHash;
            Sha512Digest digest = CryptoRegistry.createHash("SHA512");
            if (prehashed) {
               if (length != 64) {
                  throw new EdDsaParamException("Bad message hash length");
               }

               messageHash = new byte[length];
               System.arraycopy(message, offset, messageHash, 0, length);
            } else {
               messageHash = digest.computeHash(message, offset, length);
               // Reset after hashing the message so that the challenge hash below starts from a
               // fresh state.
               digest.initialize();
            }

            byte[] sScalar = new byte[32];
            System.arraycopy(signature, 32, sScalar, 0, 32);
            byte[] contextLength = ByteUtils.encodeLength(context.length);
            digest.transformBlock(ed25519DomainPh, 0, ed25519DomainPh.length, ed25519DomainPh, 0);
            digest.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
            digest.transformBlock(context, 0, context.length, context, 0);
            digest.transformBlock(signature, 0, 32, signature, 0);
            digest.transformBlock(publicKey, 0, 32, publicKey, 0);
            digest.transformFinalBlock(messageHash, 0, messageHash.length);
            byte[] challenge = CryptoRegistry.getHash(digest);
            CurveOps.reduceScalar(challenge);
            CurveOps.doubleScalarMult25519(resultPoint, challenge, publicPoint, sScalar);
            byte[] encodedResult = new byte[32];
            CurveOps.encodeResult25519(encodedResult, resultPoint);

            for(int index = 0; index < 32; ++index) {
               if (encodedResult[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Picks the curve by private key length alone: 32 bytes gives Ed25519, and any other length
    * goes to the Ed448 path, which throws unless the key is 57 bytes, e.g. a 40-byte key throws
    * there.
    */
   public static byte[] derivePublicKey(byte[] privateKey) throws EdDsaParamException {
      byte[] publicKey;
      if (privateKey.length == 32) {
         publicKey = new byte[32];
         derivePublicEd25519(privateKey, publicKey);
      } else {
         publicKey = new byte[57];
         derivePublicEd448(privateKey, publicKey);
      }

      return publicKey;
   }

   /**
    * The public key is the encoded product of the base point and the clamped SHA-512 hash of the
    * private key, the same scalar the sign methods use, which lets keyPairMatches compare a stored
    * key with a freshly derived one.
    */
   public static void derivePublicEd25519(byte[] privateKey, byte[] publicKey) throws EdDsaParamException {
      if (privateKey.length != 32 || publicKey.length != 32) {
         throw new EdDsaParamException("Bad key parameter length");
      } else {
         PointBase25519 publicPoint = new PointBase25519();
         byte[] hashedKey = CryptoRegistry.createHash("SHA512").computeHash(privateKey, 0, privateKey.length);
         hashedKey[0] = (byte)(hashedKey[0] & 248);
         hashedKey[31] = (byte)(hashedKey[31] & 63 | 64);
         CurveOps.scalarMultBase25519(publicPoint, hashedKey);
         CurveOps.encodePoint25519(publicKey, publicPoint);
      }
   }

   /**
    * Both buffers belong to the caller and are filled in place, first the private key with random
    * bytes and then the public key derived from it; lengths are checked before any randomness is
    * drawn.
    */
   public static void generateEd25519KeyPair(byte[] publicKey, byte[] privateKey) throws EdDsaParamException {
      if (privateKey.length == 32 && publicKey.length == 32) {
         CryptoRegistry.createRandom("RNG").getBytes(privateKey);
         derivePublicEd25519(privateKey, publicKey);
      } else {
         throw new EdDsaParamException("Bad key parameter length");
      }
   }

   /**
    * Ed448 signing with a context of 0 to 255 bytes; the signature buffer must be exactly 114
    * bytes, with the encoded R in bytes 0 to 56, S in bytes 57 to 112 and a zero byte at 113.
    */
   public static void signEd448Ctx(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws EdDsaParamException {
      if (privateKey.length != 57 || publicKey.length != 57) {
         throw new EdDsaParamException("Bad key parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else if (signature.length != 114) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else {
         FieldElement448 noncePoint = new FieldElement448();
         KeccakDigest shake = new KeccakDigest();
         // 912 output bits give 114 bytes: the first 57 bytes of the key hash form the secret
         // scalar and the last 57 the nonce prefix hashed below.
         shake.setOutputBits(912);
         byte[] hashedKey = shake.computeHash(privateKey, 0, 57);
         // clamp the secret scalar
         hashedKey[0] = (byte)(hashedKey[0] & 252);
         // Clamping clears the two low bits of byte 0 and sets the top bit of byte 55, e.g. 0x03
         // becomes 0x00 and 0x00 becomes 0x80.
         hashedKey[55] = (byte)(hashedKey[55] | 128);
         int[] secretScalar = new int[14];
         // The clamped bytes are unpacked into fourteen 32-bit words, 448 bits in all.
         CurveOps.decodeScalar448(secretScalar, hashedKey);
         shake.initialize();
         shake.setOutputBits(912);
         shake.transformBlock(ed448Domain, 0, ed448Domain.length, ed448Domain, 0);
         byte[] contextLength = ByteUtils.encodeLength(context.length);
         shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         shake.transformBlock(context, 0, context.length, context, 0);
         shake.transformBlock(hashedKey, 57, 57, hashedKey, 57);
         shake.transformFinalBlock(message, offset, length);
         byte[] nonceHash = CryptoRegistry.getHash(shake);
         int[] nonce = new int[14];
         // The whole 114-byte hash is reduced into the 14-word nonce scalar.
         CurveOps.reduceScalar448(nonce, nonceHash, nonceHash.length);
         CurveOps.scalarMultBase448(noncePoint, nonce);
         CurveOps.encodePoint448(signature, noncePoint);
         shake.initialize();
         shake.setOutputBits(912);
         shake.transformBlock(ed448Domain, 0, ed448Domain.length, ed448Domain, 0);
         shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         shake.transformBlock(context, 0, context.length, context, 0);
         // The challenge hash reads R back from signature[0..57), so encodePoint448 must run
         // before it.
         shake.transformBlock(signature, 0, 57, signature, 0);
         shake.transformBlock(publicKey, 0, 57, publicKey, 0);
         shake.transformFinalBlock(message, offset, length);
         byte[] challengeHash = CryptoRegistry.getHash(shake);
         int[] challenge = new int[14];
         CurveOps.reduceScalar448(challenge, challengeHash, challengeHash.length);
         // The combined result is left in the nonce array, which is what gets encoded as S below.
         CurveOps.mulAddScalar448(nonce, 14, challenge, 14, secretScalar, 14, -1);
         byte[] encodedS = new byte[56];
         // S fills 56 bytes, one short of the 57-byte slot, so byte 113 is set to zero explicitly;
         // the verify methods reject any signature whose last byte is not zero.
         CurveOps.encodeScalar448(encodedS, nonce, 56);
         System.arraycopy(encodedS, 0, signature, 57, 56);
         signature[113] = 0;
      }
   }

   /**
    * Prehashed Ed448: the message is first reduced to a 64-byte digest using the same Keccak
    * object at 512 output bits, or, with prehashed true, must already be exactly 64 bytes. The
    * remaining steps match signEd448Ctx but use the prehash domain bytes.
    */
   public static void signEd448Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws EdDsaParamException {
      if (privateKey.length != 57 || publicKey.length != 57) {
         throw new EdDsaParamException("Bad key parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else if (signature.length != 114) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else {
         FieldElement448 noncePoint = new FieldElement448();
         KeccakDigest shake = new KeccakDigest();
         byte[] messageHash;
         if (prehashed) {
            if (length != 64) {
               throw new EdDsaParamException("Bad message hash length");
            }

            messageHash = new byte[length];
            System.arraycopy(message, offset, messageHash, 0, length);
         } else {
            shake.setOutputBits(512);
            messageHash = shake.computeHash(message, offset, length);
         }

         // Reset after the message hash so that the key hash starts clean, with the output length
         // set back to 912 bits.
         shake.initialize();
         shake.setOutputBits(912);
         byte[] hashedKey = shake.computeHash(privateKey, 0, 57);
         hashedKey[0] = (byte)(hashedKey[0] & 252);
         hashedKey[55] = (byte)(hashedKey[55] | 128);
         int[] secretScalar = new int[14];
         CurveOps.decodeScalar448(secretScalar, hashedKey);
         shake.initialize();
         shake.setOutputBits(912);
         shake.transformBlock(ed448DomainPh, 0, ed448DomainPh.length, ed448DomainPh, 0);
         byte[] contextLength = ByteUtils.encodeLength(context.length);
         shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         shake.transformBlock(context, 0, context.length, context, 0);
         shake.transformBlock(hashedKey, 57, 57, hashedKey, 57);
         shake.transformFinalBlock(messageHash, 0, messageHash.length);
         byte[] hashOutput = CryptoRegistry.getHash(shake);
         int[] nonce = new int[14];
         CurveOps.reduceScalar448(nonce, hashOutput, hashOutput.length);
         CurveOps.scalarMultBase448(noncePoint, nonce);
         CurveOps.encodePoint448(signature, noncePoint);
         shake.initialize();
         shake.setOutputBits(912);
         shake.transformBlock(ed448DomainPh, 0, ed448DomainPh.length, ed448DomainPh, 0);
         shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
         shake.transformBlock(context, 0, context.length, context, 0);
         shake.transformBlock(signature, 0, 57, signature, 0);
         shake.transformBlock(publicKey, 0, 57, publicKey, 0);
         shake.transformFinalBlock(messageHash, 0, messageHash.length);
         hashOutput = CryptoRegistry.getHash(shake);
         int[] challenge = new int[14];
         CurveOps.reduceScalar448(challenge, hashOutput, hashOutput.length);
         CurveOps.mulAddScalar448(nonce, 14, challenge, 14, secretScalar, 14, -1);
         byte[] encodedS = new byte[56];
         CurveOps.encodeScalar448(encodedS, nonce, 56);
         System.arraycopy(encodedS, 0, signature, 57, 56);
         signature[113] = 0;
      }
   }

   /**
    * Returns false when the last signature byte is nonzero, when the public key or R fails to
    * decode, or when S fails decodeScalar448; length problems throw instead.
    */
   public static Boolean verifyEd448Ctx(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws EdDsaParamException {
      if (publicKey.length != 57) {
         throw new EdDsaParamException("Bad public key parameter length");
      } else if (signature.length != 114) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else {
         BigFieldElement448 rightSide = new BigFieldElement448();
         BigFieldElement448 nonceExtended = new BigFieldElement448();
         BigFieldElement448 leftSide = new BigFieldElement448();
         FieldTemp448 nonceCached = new FieldTemp448();
         FieldElement448 publicPoint = new FieldElement448();
         FieldElement448 noncePoint = new FieldElement448();
         // decodePoint448 is given the whole signature buffer, with R at its start.
         if (signature[113] == 0 && CurveOps.decodePoint448(publicPoint, publicKey) && CurveOps.decodePoint448(noncePoint, signature)) {
            byte[] encodedS = new byte[57];
            int[] sScalar = new int[14];
            System.arraycopy(signature, 57, encodedS, 0, 57);
            // The copied S includes byte 113, which the check above has already forced to zero; a
            // zero return from decodeScalar448 rejects the signature.
            if (CurveOps.decodeScalar448(sScalar, encodedS) == 0) {
               return false;
            } else {
               KeccakDigest shake = new KeccakDigest();
               shake.setOutputBits(912);
               shake.transformBlock(ed448Domain, 0, ed448Domain.length, ed448Domain, 0);
               byte[] contextLength = ByteUtils.encodeLength(context.length);
               shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
               shake.transformBlock(context, 0, context.length, context, 0);
               shake.transformBlock(signature, 0, 57, signature, 0);
               shake.transformBlock(publicKey, 0, 57, publicKey, 0);
               shake.transformFinalBlock(message, offset, length);
               byte[] challengeHash = CryptoRegistry.getHash(shake);
               int[] challenge = new int[14];
               CurveOps.reduceScalar448(challenge, challengeHash, challengeHash.length);
               int[] ignoredScalar = new int[14];
               CurveOps.decodeScalar448(ignoredScalar, signature);
               // compare S*B with R + k*A
               CurveOps.scalarMultBaseExtended448(leftSide, sScalar, 448);
               // The right side starts as the public point and is multiplied by the challenge; the
               // nonce point is then converted to the cached form addPoint448 takes and added, and
               // both sides are normalized before comparing.
               CurveOps.toExtended448(rightSide, publicPoint);
               CurveOps.scalarMult448(rightSide, challenge);
               CurveOps.toExtended448(nonceExtended, noncePoint);
               CurveOps.convertPoint448(nonceCached, nonceExtended);
               CurveOps.addPoint448(rightSide, nonceCached);
               CurveOps.normalize448(leftSide);
               CurveOps.normalize448(rightSide);
               return CurveOps.pointsEqual448(rightSide, leftSide);
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Like verifyEd448Ctx but with the prehash domain bytes and a 64-byte message digest; the
    * digest length is tested only after the signature decodes, so a bad signature returns false
    * before that test.
    */
   public static Boolean verifyEd448Prehashed(byte[] message, int offset, int length, Boolean prehashed, byte[] context, byte[] publicKey, byte[] signature) throws EdDsaParamException {
      if (publicKey.length != 57) {
         throw new EdDsaParamException("Bad public key parameter length");
      } else if (signature.length != 114) {
         throw new EdDsaParamException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new EdDsaParamException("Bad context parameter length");
      } else {
         BigFieldElement448 rightSide = new BigFieldElement448();
         BigFieldElement448 nonceExtended = new BigFieldElement448();
         BigFieldElement448 leftSide = new BigFieldElement448();
         FieldTemp448 nonceCached = new FieldTemp448();
         FieldElement448 publicPoint = new FieldElement448();
         FieldElement448 noncePoint = new FieldElement448();
         if (signature[113] == 0 && CurveOps.decodePoint448(publicPoint, publicKey) && CurveOps.decodePoint448(noncePoint, signature)) {
            byte[] encodedS = new byte[57];
            int[] sScalar = new int[14];
            System.arraycopy(signature, 57, encodedS, 0, 57);
            if (CurveOps.decodeScalar448(sScalar, encodedS) == 0) {
               return false;
            } else {
               KeccakDigest shake = new KeccakDigest();
               byte[] messageHash;
               if (prehashed) {
                  if (length != 64) {
                     throw new EdDsaParamException("Bad message hash length");
                  }

                  messageHash = new byte[length];
                  System.arraycopy(message, offset, messageHash, 0, length);
               } else {
                  // A 512-bit output makes a locally computed digest the same 64-byte size that is
                  // required of a supplied one.
                  shake.setOutputBits(512);
                  messageHash = shake.computeHash(message, offset, length);
               }

               shake.initialize();
               shake.setOutputBits(912);
               shake.transformBlock(ed448DomainPh, 0, ed448DomainPh.length, ed448DomainPh, 0);
               byte[] contextLength = ByteUtils.encodeLength(context.length);
               shake.transformBlock(contextLength, 0, contextLength.length, contextLength, 0);
               shake.transformBlock(context, 0, context.length, context, 0);
               shake.transformBlock(signature, 0, 57, signature, 0);
               shake.transformBlock(publicKey, 0, 57, publicKey, 0);
               shake.transformFinalBlock(messageHash, 0, messageHash.length);
               byte[] challengeHash = CryptoRegistry.getHash(shake);
               int[] challenge = new int[14];
               CurveOps.reduceScalar448(challenge, challengeHash, challengeHash.length);
               int[] ignoredScalar = new int[14];
               CurveOps.decodeScalar448(ignoredScalar, signature);
               CurveOps.scalarMultBaseExtended448(leftSide, sScalar, 448);
               CurveOps.toExtended448(rightSide, publicPoint);
               CurveOps.scalarMult448(rightSide, challenge);
               CurveOps.toExtended448(nonceExtended, noncePoint);
               CurveOps.convertPoint448(nonceCached, nonceExtended);
               CurveOps.addPoint448(rightSide, nonceCached);
               CurveOps.normalize448(leftSide);
               CurveOps.normalize448(rightSide);
               return CurveOps.pointsEqual448(rightSide, leftSide);
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Mirrors the signing key schedule: the first 57 bytes of the 114-byte Keccak hash, clamped as
    * in signEd448Ctx, become the scalar multiplied by the base point.
    */
   public static void derivePublicEd448(byte[] privateKey, byte[] publicKey) throws EdDsaParamException {
      if (privateKey.length != 57 || publicKey.length != 57) {
         throw new EdDsaParamException("Bad key parameter length");
      } else {
         FieldElement448 publicPoint = new FieldElement448();
         int[] secretScalar = new int[14];
         KeccakDigest shake = new KeccakDigest();
         shake.setOutputBits(912);
         byte[] hashedKey = shake.computeHash(privateKey, 0, 57);
         hashedKey[0] = (byte)(hashedKey[0] & 252);
         hashedKey[55] = (byte)(hashedKey[55] | 128);
         CurveOps.decodeScalar448(secretScalar, hashedKey);
         CurveOps.scalarMultBase448(publicPoint, secretScalar);
         CurveOps.encodePoint448(publicKey, publicPoint);
      }
   }

   /**
    * Fills the 57-byte private key with random bytes and derives the 57-byte public key into the
    * caller's buffer.
    */
   public static void generateEd448KeyPair(byte[] publicKey, byte[] privateKey) throws EdDsaParamException {
      if (privateKey.length == 57 && publicKey.length == 57) {
         CryptoRegistry.createRandom("RNG").getBytes(privateKey);
         derivePublicEd448(privateKey, publicKey);
      } else {
         throw new EdDsaParamException("Bad key parameter length");
      }
   }

   /**
    * Null and empty arrays count as absent, and both absent gives false. Present keys must be 32
    * or 57 bytes and, when both are present, equal in length, e.g. a 32-byte public key with a
    * 57-byte private key gives false. A single well-sized key gives true.
    */
   public static boolean keyPairMatches(byte[] publicKey, byte[] privateKey, boolean checkDerived) throws EdDsaParamException {
      Boolean hasPublic = publicKey != null && publicKey.length > 0;
      Boolean hasPrivate = privateKey != null && privateKey.length > 0;
      boolean matches;
      if (!hasPublic && !hasPrivate) {
         matches = false;
      } else {
         matches = true;
      }

      if (hasPublic) {
         matches = matches && (publicKey.length == 32 || publicKey.length == 57);
      }

      if (hasPrivate) {
         matches = matches && (privateKey.length == 32 || privateKey.length == 57);
         if (hasPublic) {
            matches = matches && privateKey.length == publicKey.length;
         }
      }

      // Only with checkDerived and both keys present is the public key re-derived and compared
      // byte for byte; the earlier checks leave equal 32 or 57 byte lengths here, so the derive
      // calls get valid sizes.
      if (matches && checkDerived && hasPublic && hasPrivate) {
         if (publicKey.length == 32) {
            byte[] derived = new byte[32];
            derivePublicEd25519(privateKey, derived);
            matches = ByteUtils.bytesEqual(publicKey, derived);
         } else if (publicKey.length == 57) {
            byte[] derived = new byte[57];
            derivePublicEd448(privateKey, derived);
            matches = ByteUtils.bytesEqual(publicKey, derived);
         } else {
            matches = false;
         }
      }

      return matches;
   }
}

/*
 * Each operation converts the caller's bytes or words to BigInteger and works on (X, Y, Z)
 * triples, with x = X/Z and y = Y/Z, through the private add and multiply. The result is written
 * back into the caller's point holder or array. Both curves share one code path and differ only in
 * the constants held by a Curve. Encoding divides by Z, and decoding recovers x from y and the
 * sign bit, failing when no point exists.
 */
package LanneDor;

import java.math.BigInteger;

/**
 * Point and scalar arithmetic of the Ed25519 and Ed448 curves (RFC 8032), on projective Edwards
 * coordinates with BigInteger. Scalars are little-endian: bytes for Ed25519, 32-bit words for
 * Ed448. Points encode as the y coordinate, little-endian, with the low bit of x in the top bit.
 */
final class CurveOps {
   private static final BigInteger TWO = BigInteger.valueOf(2);

   /**
    * Holds one curve's prime, coefficients a and d reduced mod p, group order, base point in
    * projective form and encoded size in bytes.
    */
   private static final class Curve {
      final BigInteger p, a, d, order;
      final BigInteger[] base;
      final int size;

      Curve(BigInteger p, BigInteger a, BigInteger d, BigInteger order, BigInteger baseY, BigInteger baseX, int size) {
         this.p = p;
         this.a = a.mod(p);
         this.d = d.mod(p);
         this.order = order;
         this.size = size;
         // recoverX reads p, a and d from this, so base must be set after them. When baseX is
         // null, the base x is the root whose low bit is 0.
         this.base = new BigInteger[] { baseX == null ? recoverX(this, baseY, 0) : baseX, baseY, BigInteger.ONE };
      }
   }

   private static final BigInteger P25519 = TWO.pow(255).subtract(BigInteger.valueOf(19));
   /**
    * Ed25519: p = 2^255 - 19, a = -1, d = -121665/121666 mod p, order 2^252 plus the given
    * constant, base y = 4/5 mod p, 32-byte encoding.
    */
   private static final Curve ED25519 = new Curve(P25519, BigInteger.ONE.negate(),
         BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)),
         TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493")),
         BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519), null, 32);
   /**
    * Ed448: p = 2^448 - 2^224 - 1, a = 1, d = -39081, with the base y and then x passed as the two
    * decimal constants, and a 57-byte encoding.
    */
   private static final Curve ED448 = new Curve(TWO.pow(448).subtract(TWO.pow(224)).subtract(BigInteger.ONE),
         BigInteger.ONE, BigInteger.valueOf(-39081),
         TWO.pow(446).subtract(new BigInteger("8335dc163bb124b65129c96fde933d8d723a70aadc873d6d54a7bb0d", 16)),
         new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660"),
         new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710"),
         57);

   private CurveOps() {
   }

   // ---- Ed25519

   /** Reduces the little-endian number in k (64 bytes) modulo the group order into k[0..31]. */
   static void reduceScalar(byte[] k) {
      // The reduced value is below the order, under 2^253, so every byte from index 32 on is
      // written as zero.
      byte[] reduced = toBytes(fromBytes(k, 0, k.length).mod(ED25519.order), k.length);
      System.arraycopy(reduced, 0, k, 0, k.length);
   }

   /** point = k * B, k being the 32 bytes at the start of k. */
   static void scalarMultBase25519(PointBase25519 point, byte[] k) {
      point.xyz = multiply(ED25519, fromBytes(k, 0, 32), ED25519.base);
   }

   static void encodePoint25519(byte[] out, PointBase25519 point) {
      System.arraycopy(encode(ED25519, point.xyz), 0, out, 0, 32);
   }

   static void encodeResult25519(byte[] out, PointResult25519 point) {
      encodePoint25519(out, point);
   }

   static boolean decodePoint25519(PointBase25519 point, byte[] data) {
      BigInteger[] xyz = decode(ED25519, data);
      if (xyz != null) {
         point.xyz = xyz;
      }
      return xyz != null;
   }

   /** Writes S = (nonce + challenge * secret) mod L, 32 bytes, at signature[offset]. */
   static void writeSignatureScalar(byte[] signature, int offset, byte[] challenge, byte[] secret, byte[] nonce) {
      // Each input is read as its first 32 bytes, little-endian.
      BigInteger s = fromBytes(nonce, 0, 32).add(fromBytes(challenge, 0, 32).multiply(fromBytes(secret, 0, 32))).mod(ED25519.order);
      System.arraycopy(toBytes(s, 32), 0, signature, offset, 32);
   }

   /** result = s * B - k * A: for a valid signature, the point R. */
   static void doubleScalarMult25519(PointResult25519 result, byte[] k, PointBase25519 a, byte[] s) {
      // On an Edwards curve -(X, Y, Z) is (-X, Y, Z), so negating x turns the sum into s*B - k*A.
      BigInteger[] negA = { ED25519.p.subtract(a.xyz[0]).mod(ED25519.p), a.xyz[1], a.xyz[2] };
      result.xyz = add(ED25519, multiply(ED25519, fromBytes(s, 0, 32), ED25519.base), multiply(ED25519, fromBytes(k, 0, 32), negA));
   }

   // ---- Ed448

   /** Reads 56 bytes into 14 words; returns 1 when the value is below the group order, else 0. */
   static int decodeScalar448(int[] out, byte[] data) {
      BigInteger k = fromBytes(data, 0, 56);
      toWords(k, out);
      // The 14 words are filled even when the value is out of range; the caller learns this only
      // from the 1 or 0.
      return k.compareTo(ED448.order) < 0 ? 1 : 0;
   }

   static void reduceScalar448(int[] out, byte[] data, int length) {
      toWords(fromBytes(data, 0, length).mod(ED448.order), out);
   }

   static void encodeScalar448(byte[] out, int[] k, int length) {
      System.arraycopy(toBytes(fromWords(k), length), 0, out, 0, length);
   }

   /** r = (r + k * s) mod L; the lengths tell how many words of each are read. */
   static void mulAddScalar448(int[] r, int rLength, int[] k, int kLength, int[] s, int sLength, int sign) {
      // Each operand is read from its first length words; the reduced sum then fills all of r,
      // with high words set to zero.
      BigInteger sum = fromWords(r, rLength).add(fromWords(k, kLength).multiply(fromWords(s, sLength)));
      toWords(sum.mod(ED448.order), r);
   }

   static void scalarMultBase448(FieldElement448 point, int[] k) {
      point.xyz = multiply(ED448, fromWords(k), ED448.base);
   }

   /** point = k * B, using the lowest bits of k. */
   static void scalarMultBaseExtended448(BigFieldElement448 point, int[] k, int bits) {
      // Taking k mod 2^bits keeps only its lowest bits: for bits = 8 and k = 0x1FF, the multiplier
      // is 0xFF.
      point.xyz = multiply(ED448, fromWords(k).mod(BigInteger.ONE.shiftLeft(bits)), ED448.base);
   }

   static void encodePoint448(byte[] out, FieldElement448 point) {
      System.arraycopy(encode(ED448, point.xyz), 0, out, 0, 57);
   }

   static boolean decodePoint448(FieldElement448 point, byte[] data) {
      BigInteger[] xyz = decode(ED448, data);
      if (xyz != null) {
         point.xyz = xyz;
      }
      return xyz != null;
   }

   static void toExtended448(BigFieldElement448 out, FieldElement448 point) {
      out.xyz = point.xyz.clone();
   }

   static void convertPoint448(FieldTemp448 out, BigFieldElement448 point) {
      out.xyz = point.xyz.clone();
   }

   static void scalarMult448(BigFieldElement448 point, int[] k) {
      point.xyz = multiply(ED448, fromWords(k), point.xyz);
   }

   static void addPoint448(BigFieldElement448 point, FieldTemp448 other) {
      point.xyz = add(ED448, point.xyz, other.xyz);
   }

   /** Brings the point to Z = 1, so equal points have equal coordinates. */
   static void normalize448(BigFieldElement448 point) {
      // Multiplying each coordinate by 1/Z gives the affine x and y, and Z becomes exactly 1.
      BigInteger zInv = point.xyz[2].modInverse(ED448.p);
      point.xyz = new BigInteger[] { point.xyz[0].multiply(zInv).mod(ED448.p), point.xyz[1].multiply(zInv).mod(ED448.p), BigInteger.ONE };
   }

   static boolean pointsEqual448(BigFieldElement448 a, BigFieldElement448 b) {
      // Compares raw coordinates, so equal points only compare equal after both have gone through
      // normalize448.
      return a.xyz[0].equals(b.xyz[0]) && a.xyz[1].equals(b.xyz[1]) && a.xyz[2].equals(b.xyz[2]);
   }

   // ---- curve arithmetic

   /** Projective addition on a*x^2 + y^2 = 1 + d*x^2*y^2; complete, as d is not a square. */
   private static BigInteger[] add(Curve c, BigInteger[] p1, BigInteger[] p2) {
      // a = Z1*Z2, b = a^2, cc = X1*X2, dd = Y1*Y2, e = d*cc*dd. The result is X3 =
      // a*f*((X1+Y1)(X2+Y2) - cc - dd), Y3 = a*g*(dd - a_curve*cc), Z3 = f*g, and the same formula
      // also serves for doubling.
      BigInteger a = p1[2].multiply(p2[2]).mod(c.p);
      BigInteger b = a.multiply(a).mod(c.p);
      BigInteger cc = p1[0].multiply(p2[0]).mod(c.p);
      BigInteger dd = p1[1].multiply(p2[1]).mod(c.p);
      BigInteger e = c.d.multiply(cc).multiply(dd).mod(c.p);
      BigInteger f = b.subtract(e);
      BigInteger g = b.add(e);
      BigInteger x3 = a.multiply(f).multiply(p1[0].add(p1[1]).multiply(p2[0].add(p2[1])).subtract(cc).subtract(dd)).mod(c.p);
      BigInteger y3 = a.multiply(g).multiply(dd.subtract(c.a.multiply(cc))).mod(c.p);
      return new BigInteger[] { x3, y3, f.multiply(g).mod(c.p) };
   }

   private static BigInteger[] multiply(Curve c, BigInteger k, BigInteger[] point) {
      // Left-to-right double-and-add from the neutral point (0, 1, 1). For k = 5, binary 101, the
      // steps give P, then 2P, then 4P + P. k = 0 returns the neutral point.
      BigInteger[] result = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE };
      for (int i = k.bitLength() - 1; i >= 0; i--) {
         result = add(c, result, result);
         if (k.testBit(i)) {
            result = add(c, result, point);
         }
      }
      return result;
   }

   private static byte[] encode(Curve c, BigInteger[] point) {
      // Affine x and y come from dividing by Z. y is written little-endian in size bytes, and the
      // low bit of x goes into the top bit of the last byte.
      BigInteger zInv = point[2].modInverse(c.p);
      BigInteger x = point[0].multiply(zInv).mod(c.p);
      byte[] out = toBytes(point[1].multiply(zInv).mod(c.p), c.size);
      out[c.size - 1] |= (byte) (x.testBit(0) ? 0x80 : 0);
      return out;
   }

   /** The point of the first size bytes, or null when they encode none. */
   private static BigInteger[] decode(Curve c, byte[] data) {
      byte[] bytes = new byte[c.size];
      System.arraycopy(data, 0, bytes, 0, c.size);
      // The sign bit is removed before y is read, so it never enters the y value.
      int sign = (bytes[c.size - 1] >> 7) & 1;
      bytes[c.size - 1] &= 0x7F;
      // For Ed448 the last byte holds only the sign bit, so any other bit set there rejects the
      // encoding.
      if (c.size == 57 && bytes[56] != 0) {
         return null;
      }
      BigInteger y = fromBytes(bytes, 0, c.size);
      // A y at or above p is not a canonical encoding and is rejected.
      if (y.compareTo(c.p) >= 0) {
         return null;
      }
      BigInteger x = recoverX(c, y, sign);
      return x == null ? null : new BigInteger[] { x, y, BigInteger.ONE };
   }

   /** x with x^2 = (y^2 - 1) / (d*y^2 - a) and the given low bit, or null when there is none. */
   private static BigInteger recoverX(Curve c, BigInteger y, int sign) {
      BigInteger y2 = y.multiply(y).mod(c.p);
      // modInverse throws if d*y^2 - a has no inverse mod p.
      BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(c.d.multiply(y2).subtract(c.a).modInverse(c.p)).mod(c.p);
      BigInteger x;
      // Bit 1 set means p mod 4 = 3, as for Ed448, where x2^((p+1)/4) is a square root whenever
      // one exists.
      if (c.p.testBit(1)) {
         x = x2.modPow(c.p.add(BigInteger.ONE).shiftRight(2), c.p);
      } else {
         // Otherwise, as for Ed25519 where p mod 8 = 5, the candidate x2^((p+3)/8) is corrected by
         // multiplying with 2^((p-1)/4), a square root of -1 mod p.
         x = x2.modPow(c.p.add(BigInteger.valueOf(3)).shiftRight(3), c.p);
         if (!x.multiply(x).subtract(x2).mod(c.p).equals(BigInteger.ZERO)) {
            x = x.multiply(TWO.modPow(c.p.subtract(BigInteger.ONE).shiftRight(2), c.p)).mod(c.p);
         }
      }
      // The square is checked again, so a y with no matching x gives null. x = 0 has no negative,
      // so sign 1 with x = 0 is rejected.
      if (!x.multiply(x).subtract(x2).mod(c.p).equals(BigInteger.ZERO) || (x.signum() == 0 && sign == 1)) {
         return null;
      }
      // Since p is odd, a nonzero x and p - x differ in parity; the one whose low bit equals sign
      // is returned.
      return x.testBit(0) == (sign == 1) ? x : c.p.subtract(x);
   }

   private static BigInteger fromBytes(byte[] data, int offset, int length) {
      // The bytes are reversed into big-endian order behind a leading zero byte, so BigInteger
      // reads them as non-negative: {0x01, 0x02} gives 0x0201 = 513.
      byte[] be = new byte[length + 1];
      for (int i = 0; i < length; i++) {
         be[length - i] = data[offset + i];
      }
      return new BigInteger(be);
   }

   private static byte[] toBytes(BigInteger value, int length) {
      byte[] out = new byte[length];
      for (int i = 0; i < length; i++) {
         // Little-endian, keeping only the low length bytes: 513 with length 2 gives {0x01, 0x02}.
         out[i] = value.shiftRight(8 * i).byteValue();
      }
      return out;
   }

   private static BigInteger fromWords(int[] words) {
      return fromWords(words, words.length);
   }

   private static BigInteger fromWords(int[] words, int length) {
      BigInteger value = BigInteger.ZERO;
      for (int i = length - 1; i >= 0; i--) {
         // Words are unsigned and little-endian, with word 0 the lowest: {1, 2} gives 2^33 + 1.
         value = value.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
      }
      return value;
   }

   private static void toWords(BigInteger value, int[] words) {
      for (int i = 0; i < words.length; i++) {
         // Words past the value's length become zero, and higher bits that don't fit are dropped.
         words[i] = value.shiftRight(32 * i).intValue();
      }
   }
}

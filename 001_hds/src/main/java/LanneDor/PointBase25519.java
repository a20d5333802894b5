package LanneDor;

import java.math.BigInteger;

/**
 * A point of the edwards25519 curve in projective coordinates (X:Y:Z), the neutral point
 * to start with. CurveOps does the arithmetic.
 */
class PointBase25519 {
   BigInteger[] xyz = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE };
}

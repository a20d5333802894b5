package LanneDor;

import java.math.BigInteger;

/**
 * A point of the edwards448 curve in projective coordinates (X:Y:Z), the neutral point
 * to start with. CurveOps does the arithmetic.
 */
class FieldElement448 {
   BigInteger[] xyz = { BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE };
}

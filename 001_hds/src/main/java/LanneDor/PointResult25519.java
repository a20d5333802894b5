package LanneDor;

/**
 * The edwards25519 point that a double scalar multiplication leaves.
 */
class PointResult25519 extends PointBase25519 {
}

package LanneDor;

/**
 * An edwards448 point that sums are built in; normalize448 brings it to Z = 1 for comparing.
 */
class BigFieldElement448 extends FieldElement448 {
}

package LanneDor;

/**
 * An edwards448 point held ready to be added to a BigFieldElement448.
 */
class FieldTemp448 extends FieldElement448 {
}

/*
 * Declares read access to bit-addressed data: single flags, multi-bit fields, and a byte form.
 */
package hds.hitrack.dfmon;

interface BitSource {
  boolean isFlagSet(int bit);

  int readBits(int bitIndex,
               int numBits);

  byte[] toBytes();
}

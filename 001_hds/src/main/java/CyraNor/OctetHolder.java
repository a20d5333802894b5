/*
 * An OCTET STRING element (tag 4); the second constructor stores the given array itself as its
 * data.
 */
package CyraNor;

// OCTET STRING element.
class OctetHolder extends Asn1Element {
   OctetHolder() {
      super(4);
   }

   OctetHolder(byte[] data) {
      this();
      this.data = data;
   }
}

/*
 * Encodes and decodes a DSA signature as a SEQUENCE of r and s INTEGERs; parse reads r, then
 * starts s at the offset that r's decodeAt returns.
 */
package CyraNor;

// Dss-Sig-Value ::= SEQUENCE { r, s }
class DsaSigHolder extends Asn1Element {
   public Asn1Element r = new Asn1Element(2);
   public Asn1Element s = new Asn1Element(2);

   DsaSigHolder() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.r, this.s);
   }

   @Override
   void parse(byte[] content) {
      int off = this.r.decodeAt(content, 0);
      this.s.decodeAt(content, off);
   }
}

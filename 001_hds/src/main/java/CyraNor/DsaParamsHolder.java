/*
 * Encodes and decodes DSA domain parameters as a SEQUENCE of three INTEGERs. parse reads p, q and
 * g in order, and each decodeAt gives the offset of the next.
 */
package CyraNor;

// Dss-Parms ::= SEQUENCE { p, q, g }
class DsaParamsHolder extends Asn1Element {
   public Asn1Element p = new Asn1Element(2);
   public Asn1Element q = new Asn1Element(2);
   public Asn1Element g = new Asn1Element(2);

   DsaParamsHolder() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.p, this.q, this.g);
   }

   @Override
   void parse(byte[] content) {
      int off = this.p.decodeAt(content, 0);
      off += this.q.decodeAt(content, off);
      this.g.decodeAt(content, off);
   }
}

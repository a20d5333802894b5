/*
 * The two-INTEGER RSA public key SEQUENCE. Encoding joins modulus and exponent in order.
 */
package CyraNor;

// RSAPublicKey ::= SEQUENCE { modulus, publicExponent }
class RsaPublicSeq extends Asn1Element {
   public Asn1Element modulus = new Asn1Element(2);
   public Asn1Element publicExponent = new Asn1Element(2);

   RsaPublicSeq() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.modulus, this.publicExponent);
   }

   @Override
   void parse(byte[] content) {
      // decodeAt returns the offset just past the modulus, where the exponent starts.
      int off = this.modulus.decodeAt(content, 0);
      this.publicExponent.decodeAt(content, off);
   }
}

/*
 * Encodes the bag's id OID and then its value wrapped in [0]; certValue.inner must be set before
 * encoding.
 */
package CyraNor;

// CertBag ::= SEQUENCE { certId, certValue [0] EXPLICIT }
class CertBagWrapper extends Asn1Element {
   public EcdhParams certId = new EcdhParams();
   public Asn1Element.Explicit certValue = new Asn1Element.Explicit(0xA0);

   CertBagWrapper() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.certId, this.certValue);
   }
}

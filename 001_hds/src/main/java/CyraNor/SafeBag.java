/*
 * PKCS #12 SafeBag as a SEQUENCE of bagId, an explicit [0] value and an optional attribute SET.
 */
package CyraNor;

// SafeBag ::= SEQUENCE { bagId, bagValue [0] EXPLICIT, bagAttributes SET OF Attribute OPTIONAL }
class SafeBag extends Asn1Element {
   public EcdhParams bagId = new EcdhParams();
   public Asn1Element.Explicit bagValue = new Asn1Element.Explicit(0xA0);
   public Asn1List bagAttributes = new Asn1List(0x31, AttributeSet::new);

   SafeBag() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      // Recomputed on every encoding, so an attribute set with no entries is marked not present.
      this.bagAttributes.present = this.bagAttributes.count() > 0;
      return join(this.bagId, this.bagValue, this.bagAttributes);
   }
}

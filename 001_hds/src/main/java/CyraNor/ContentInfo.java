/*
 * Encodes the content type OID and then the content wrapped in [0]; content.inner must be set
 * before encode is called.
 */
package CyraNor;

// ContentInfo ::= SEQUENCE { contentType, content [0] EXPLICIT }
class ContentInfo extends Asn1Element {
   public EcdhParams contentType = new EcdhParams();
   public Asn1Element.Explicit content = new Asn1Element.Explicit(0xA0);

   ContentInfo() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.contentType, this.content);
   }
}

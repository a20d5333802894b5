/*
 * Encodes the attribute's OID and then its values set; parse reads the OID first and decodes the
 * set at the offset the OID's length gives.
 */
package CyraNor;

// Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }
class AttributeSet extends Asn1Element {
   public EcdhParams type = new EcdhParams();
   public Asn1List values = new Asn1List(0x31, Asn1Element::new);

   AttributeSet() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.type, this.values);
   }

   @Override
   void parse(byte[] content) {
      int off = this.type.decodeAt(content, 0);
      this.values.decodeAt(content, off);
   }
}

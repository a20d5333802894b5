/*
 * Encodes the OID and then the value. value starts with tag 19 for encoding, but decoding replaces
 * that tag with whatever tag the parsed element carries.
 */
package CyraNor;

// AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }
class AttributeValue extends Asn1Element {
   public EcdhParams type = new EcdhParams();
   public Asn1Element value = new Asn1Element(19);

   AttributeValue() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.type, this.value);
   }

   @Override
   void parse(byte[] content) {
      int off = this.type.decodeAt(content, 0);
      this.value.decodeAt(content, off);
   }
}

package CyraNor;

// attributes [0] IMPLICIT SET OF Attribute, of a certificate request
class AttributeCollection extends Asn1List {
   AttributeCollection() {
      super(0xA0, AttributeTypeHolder::new);
   }
}

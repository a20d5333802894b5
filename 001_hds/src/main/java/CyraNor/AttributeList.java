package CyraNor;

// RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
class AttributeList extends Asn1List {
   AttributeList() {
      super(0x31, AttributeValue::new);
   }
}

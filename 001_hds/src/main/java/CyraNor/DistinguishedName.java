package CyraNor;

// Name ::= SEQUENCE OF RelativeDistinguishedName
class DistinguishedName extends Asn1List {
   DistinguishedName() {
      super(0x30, AttributeList::new);
   }
}

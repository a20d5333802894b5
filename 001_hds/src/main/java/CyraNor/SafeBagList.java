package CyraNor;

// SEQUENCE OF SafeBag (PKCS #12)
class SafeBagList extends Asn1List {
   SafeBagList() {
      super(0x30, Asn1Element::new);
   }
}

package CyraNor;

// SEQUENCE OF ContentInfo (PKCS #12)
class SafeContents extends Asn1List {
   SafeContents() {
      super(0x30, Asn1Element::new);
   }
}

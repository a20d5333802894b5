package CyraNor;

// Extensions ::= SEQUENCE OF Extension
class ExtensionList extends Asn1List {
   ExtensionList() {
      super(0x30, ExtensionEntry::new);
   }
}

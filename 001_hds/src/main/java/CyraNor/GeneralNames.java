package CyraNor;

// GeneralNames ::= SEQUENCE OF GeneralName
class GeneralNames extends Asn1List {
   GeneralNames() {
      super(0x30, SanValue::new);
   }
}

package CyraNor;

// Extension ::= SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }
class ExtensionEntry extends Asn1Element {
   public EcdhParams extnId = new EcdhParams();
   public Asn1Element critical = new Asn1Element(1);
   public Asn1Element extnValue = new Asn1Element(4);

   ExtensionEntry() {
      super(0x30);
      this.critical.present = false;
   }

   @Override
   byte[] contents() {
      return join(this.extnId, this.critical, this.extnValue);
   }
}

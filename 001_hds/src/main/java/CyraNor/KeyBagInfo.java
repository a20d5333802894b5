package CyraNor;

// pkcs-12PbeParams ::= SEQUENCE { salt OCTET STRING, iterations INTEGER }
class KeyBagInfo extends Asn1Element {
   public Asn1Element salt = new Asn1Element(4);
   public CertHeader iterations = new CertHeader();

   KeyBagInfo() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.salt, this.iterations);
   }
}

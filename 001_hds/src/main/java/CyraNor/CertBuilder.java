package CyraNor;

// PrivateKeyInfo (PKCS #8) ::= SEQUENCE { version, privateKeyAlgorithm, privateKey OCTET STRING,
// attributes [0] IMPLICIT SET OPTIONAL }
class CertBuilder extends Asn1Element {
   public CertHeader version = new CertHeader();
   public Asn1Element.AlgId privateKeyAlgorithm = new Asn1Element.AlgId();
   public Asn1Element privateKey = new Asn1Element(4);
   public Asn1Element attributes = new Asn1Element(0xA0);

   CertBuilder() {
      super(0x30);
      this.attributes.present = false;
   }

   @Override
   byte[] contents() {
      return join(this.version, this.privateKeyAlgorithm, this.privateKey, this.attributes);
   }
}

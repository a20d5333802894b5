package CyraNor;

// SubjectPublicKeyInfo ::= SEQUENCE { algorithm, subjectPublicKey BIT STRING }. publicKeyBits keeps the leading
// unused-bits byte; publicKey is the key inside it: RsaPublicSeq, DsaPublicValue or Asn1Wrapper (EC and EdDSA).
class SubjectPublicKeyInfo extends Asn1Element {
   public Asn1Element.AlgId algorithm = new Asn1Element.AlgId();
   public Asn1Element publicKeyBits = new Asn1Element(3);
   public Asn1Element publicKey;

   SubjectPublicKeyInfo() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.algorithm, this.publicKeyBits);
   }

   @Override
   void parse(byte[] content) {
      int off = this.algorithm.decodeAt(content, 0);
      this.publicKeyBits.decodeAt(content, off);
      byte[] key = SnmpUtil.subArray(this.publicKeyBits.data, 1, this.publicKeyBits.data.length - 1);
      String oid = this.algorithm.algorithm.oid;
      if (oid.equals("1.2.840.113549.1.1.1")) {
         this.publicKey = new RsaPublicSeq();
         this.publicKey.decode(key);
      } else if (oid.equals("1.2.840.10040.4.1")) {
         this.publicKey = new DsaPublicValue();
         this.publicKey.decode(key);
      } else {
         this.publicKey = new Asn1Wrapper(key);
      }
   }
}

package CyraNor;

// MacData ::= SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }
class AuthSafe extends Asn1Element {
   public Digest mac = new Digest();
   public Asn1Element macSalt = new Asn1Element(4);
   public CertHeader iterations = new CertHeader();

   AuthSafe() {
      super(0x30);
      this.iterations.value = 1;
   }

   @Override
   byte[] contents() {
      return join(this.mac, this.macSalt, this.iterations);
   }

   // DigestInfo ::= SEQUENCE { digestAlgorithm, digest OCTET STRING }
   static class Digest extends Asn1Element {
      public Asn1Element.AlgId digestAlgorithm = new Asn1Element.AlgId();
      public Asn1Element digest = new Asn1Element(4);

      Digest() {
         super(0x30);
      }

      @Override
      byte[] contents() {
         return join(this.digestAlgorithm, this.digest);
      }
   }
}

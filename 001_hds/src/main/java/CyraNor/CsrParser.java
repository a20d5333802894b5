/*
 * Decodes a PKCS #10 certificate request. Each parse() walks its parts in order, and each decodeAt
 * returns the number of bytes its part takes, so the running offset lands on the next part. Info
 * does the same for version, subject and public key info.
 */
package CyraNor;

// CertificationRequest (PKCS #10) ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm, signature BIT STRING }
class CsrParser extends Asn1Element {
   public Info requestInfo = new Info();
   public Asn1Element.AlgId signatureAlgorithm = new Asn1Element.AlgId();
   public Asn1Element signature = new Asn1Element(3);

   CsrParser() {
      super(0x30);
   }

   @Override
   void parse(byte[] content) {
      int off = this.requestInfo.decodeAt(content, 0);
      off += this.signatureAlgorithm.decodeAt(content, off);
      this.signature.decodeAt(content, off);
   }

   // CertificationRequestInfo ::= SEQUENCE { version, subject, subjectPKInfo, attributes [0] }
   static class Info extends Asn1Element {
      public CertHeader version = new CertHeader();
      public Asn1Element.Name subject = new Asn1Element.Name();
      public SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();
      public AttributeCollection attributes = new AttributeCollection();

      Info() {
         super(0x30);
      }

      @Override
      void parse(byte[] content) {
         int off = this.version.decodeAt(content, 0);
         off += this.subject.decodeAt(content, off);
         off += this.subjectPublicKeyInfo.decodeAt(content, off);
         // Attributes are read only when content remains after the public key info; otherwise
         // attributes keeps its newly constructed state.
         if (off < content.length) {
            this.attributes.decodeAt(content, off);
         }
      }
   }
}

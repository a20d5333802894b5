/*
 * Models an X.509 certificate as nested DER elements that can be encoded as well as decoded. parse
 * reads the three top-level parts in order; each decodeAt returns the bytes it used, and the next
 * part starts after them. The TBS part returns its stored bytes when it has them instead of
 * rebuilding them from its fields.
 */
package CyraNor;

// Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue BIT STRING }
// The bit string data keeps its leading unused-bits byte.
class Monitor extends Asn1Element {
   public Tbs tbsCertificate = new Tbs();
   public Asn1Element.AlgId signatureAlgorithm = new Asn1Element.AlgId();
   public Asn1Element signatureValue = new Asn1Element(3);

   Monitor() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.tbsCertificate, this.signatureAlgorithm, this.signatureValue);
   }

   @Override
   void parse(byte[] content) {
      // off counts the bytes used so far: first the TBS from offset 0, then the signature
      // algorithm, so the bit string starts right after both.
      int off = this.tbsCertificate.decodeAt(content, 0);
      off += this.signatureAlgorithm.decodeAt(content, off);
      this.signatureValue.decodeAt(content, off);
   }

   // TBSCertificate; a decoded one keeps its content as read, so that it encodes to the signed bytes.
   static class Tbs extends Asn1Element {
      public Asn1Element.Explicit version = new Asn1Element.Explicit(0xA0);
      public Asn1Element serialNumber = new Asn1Element(2);
      public Asn1Element.AlgId signature = new Asn1Element.AlgId();
      public Asn1Element.Name issuer = new Asn1Element.Name();
      public Validity validity = new Validity();
      public Asn1Element.Name subject = new Asn1Element.Name();
      public SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();
      /**
       * Tag 0xA3 is the explicit [3] wrapper around the extension list. It starts out not present,
       * since a certificate may have no extensions.
       */
      public Asn1Element extensions = new Asn1Element(0xA3);

      Tbs() {
         super(0x30);
         this.extensions.present = false;
      }

      @Override
      byte[] contents() {
         // Non-null data short-circuits the field-by-field build, so edits to the fields of a
         // decoded TBS do not change its encoding.
         if (this.data != null) {
            return this.data;
         }
         return join(this.version, this.serialNumber, this.signature, this.issuer, this.validity, this.subject,
               this.subjectPublicKeyInfo, this.extensions);
      }
   }

   // Validity ::= SEQUENCE { notBefore, notAfter }
   static class Validity extends Asn1Element {
      public Asn1Element.Time notBefore = new Asn1Element.Time();
      public Asn1Element.Time notAfter = new Asn1Element.Time();

      Validity() {
         super(0x30);
      }

      @Override
      byte[] contents() {
         return join(this.notBefore, this.notAfter);
      }
   }
}

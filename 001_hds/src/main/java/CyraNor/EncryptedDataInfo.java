/*
 * Describes a PKCS #7 EncryptedData for DER encoding. Each part is a child element, and their
 * encodings are joined in declared order inside the outer sequence. The fields start empty, and
 * the caller fills them before encoding.
 */
package CyraNor;

// EncryptedData ::= SEQUENCE { version, encryptedContentInfo }
class EncryptedDataInfo extends Asn1Element {
   public CertHeader version = new CertHeader();
   public Content encryptedContentInfo = new Content();

   EncryptedDataInfo() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.version, this.encryptedContentInfo);
   }

   // EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm, encryptedContent [0] IMPLICIT }
   static class Content extends Asn1Element {
      public EcdhParams contentType = new EcdhParams();
      public Asn1Element.AlgId contentEncryptionAlgorithm = new Asn1Element.AlgId();
      /**
       * Tag 0x80 is the context-specific primitive [0], so the ciphertext is written under that
       * tag with no OCTET STRING header of its own.
       */
      public Asn1Element encryptedContent = new Asn1Element(0x80);

      Content() {
         super(0x30);
      }

      @Override
      byte[] contents() {
         return join(this.contentType, this.contentEncryptionAlgorithm, this.encryptedContent);
      }
   }
}

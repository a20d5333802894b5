package CyraNor;

// A key read from its encoding. keyType: 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
class KeyParser {
   public int keyType;
   protected String password = "";

   void setPassword(String password) {
      this.password = password;
   }

   // the first element of the DER; bytes after it (such as cipher padding) are ignored
   static org.bouncycastle.asn1.ASN1Sequence sequence(byte[] der) throws java.io.IOException {
      return org.bouncycastle.asn1.ASN1Sequence.getInstance(new org.bouncycastle.asn1.ASN1InputStream(der).readObject());
   }

   static SnmpException error(Exception e) {
      return new SnmpException(e, 280, "Error decoding key: " + SnmpException.messageOf(e));
   }
}

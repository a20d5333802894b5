package CyraNor;

// Reads an X.509 certificate (DER or PEM) into its parts.
class CertParser {
   public Monitor certificate = new Monitor();

   void decode(byte[] data) {
      this.certificate.decode(SnmpUtil.unwrapPem(data, "CERTIFICATE"));
   }
}

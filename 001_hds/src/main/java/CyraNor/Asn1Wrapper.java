package CyraNor;

// Public key octets of an EC or EdDSA key.
class Asn1Wrapper extends OctetHolder {
   Asn1Wrapper(byte[] data) {
      super(data);
   }
}

package CyraNor;

// DSA key value, an INTEGER.
class DsaPrivateValue extends Asn1Element {
   DsaPrivateValue() {
      super(2);
   }
}

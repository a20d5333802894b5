package CyraNor;

// DSA key value, an INTEGER.
class DsaPublicValue extends Asn1Element {
   DsaPublicValue() {
      super(2);
   }
}

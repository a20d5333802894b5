package CyraNor;

// OCTET STRING content of a PKCS #12 ContentInfo or certificate bag.
class CertBagInfo extends OctetHolder {
}

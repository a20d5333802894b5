package CyraNor;

// ECDSA-Sig-Value ::= SEQUENCE { r, s }
class EcSigHolder extends DsaSigHolder {
}

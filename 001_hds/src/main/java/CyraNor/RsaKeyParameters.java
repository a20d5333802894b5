package CyraNor;

// RSA key as big-endian numbers; a public key has only modulus and publicExponent.
class RsaKeyParameters {
   public byte[] modulus;
   public byte[] publicExponent;
   public byte[] privateExponent;
   public byte[] primeP;
   public byte[] primeQ;
   public byte[] exponentP;
   public byte[] exponentQ;
   public byte[] coefficient;
}

package CyraNor;

import java.math.BigInteger;

// Key exchange of a TLS handshake.
abstract class KeyExchange {
   protected int publicValueLength;
   protected int tlsCurveId;

   abstract byte[] getPublicKeyBytes();

   abstract byte[] getEncodedPublicKey();

   abstract void setPrivateValue(BigInteger value);

   abstract void setPeerValue(BigInteger value);

   abstract void reset();

   abstract void generateEphemeralKey(int size) throws TlsException;

   abstract byte[] computeSharedSecret() throws TlsException;

   abstract byte[] getPremasterSecret() throws TlsException;

   abstract void parsePublicKey(byte[] keyData);

   // key size in bits, from the length of the peer's public value
   int getKeyLength() {
      return this.publicValueLength * 8;
   }
}

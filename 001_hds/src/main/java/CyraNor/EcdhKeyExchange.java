/*
 * Performs elliptic-curve Diffie-Hellman for a TLS handshake. The peer's curve is recorded first
 * through setCurveId or setNamedCurve, which creates the peer key holder. A local ephemeral key
 * pair is then generated on that curve, and the peer's encoded point is parsed into the same
 * holder. computeSharedSecret combines the local private key with the peer point, and
 * getPremasterSecret returns that value. Static tables convert between internal curve ids and TLS
 * curve codes.
 */
package CyraNor;

import java.math.BigInteger;

class EcdhKeyExchange extends KeyExchange {
   /**
    * Local key pair, null until generateKeyPair or setEphemeralKey runs.
    */
   private EcKeyParameters ephemeralKey;
   /**
    * Peer curve and point, created by setCurveId, which must run before generateKeyPair,
    * setPeerPoint or getTlsCurveId.
    */
   private EcKeyParameters peerKey;

   @Override
   public byte[] getPublicKeyBytes() {
      return this.ephemeralKey.encodePoint(false);
   }

   @Override
   public byte[] getEncodedPublicKey() {
      return this.getPublicKeyBytes();
   }

   @Override
   public void setPrivateValue(BigInteger value) {
   }

   @Override
   public void setPeerValue(BigInteger value) {
   }

   @Override
   public void reset() {
   }

   public EcdhKeyExchange() {
      this.ephemeralKey = null;
      this.peerKey = null;
   }

   @Override
   public void generateEphemeralKey(int size) throws TlsException {
      this.generateKeyPair();
   }

   @Override
   public byte[] computeSharedSecret() throws TlsException {
      if (this.ephemeralKey == null) {
         throw new TlsException("Private key is missing. Should not happen.");
      } else if (this.ephemeralKey.curve != this.peerKey.curve) {
         throw new TlsException("Not on the same curve. Should not happen.");
      } else {
         return EcdhEngine.computeSecret(this.ephemeralKey.privateKey, this.peerKey, false);
      }
   }

   @Override
   public byte[] getPremasterSecret() throws TlsException {
      return this.computeSharedSecret();
   }

   public void generateKeyPair() throws TlsException {
      EcdhEngine engine = (EcdhEngine)CryptoProvider.createAlgorithm("ecdh");
      engine.init(false);
      engine.setCurve(this.peerKey.curve);
      this.ephemeralKey = engine.generateKey(true);
   }

   public void setEphemeralKey(EcKeyParameters value) {
      this.ephemeralKey = value;
   }

   @Override
   public void parsePublicKey(byte[] keyData) {
      // Uncompressed point: one format byte followed by equal-length x and y
      int parameterSize = (keyData.length - 1) / 2;
      byte[] x = new byte[parameterSize];
      byte[] y = new byte[parameterSize];
      // Example: a 65-byte key gives parameterSize (65 - 1) / 2 = 32, so x and y are 32-byte
      // buffers that decodePoint fills.
      EcdhEngine.decodePoint(keyData, x, y);
      this.setPeerPoint(x, y);
   }

   public void setPeerPoint(byte[] x, byte[] y) {
      this.peerKey.x = x;
      this.peerKey.y = y;
      // publicValueLength is the coordinate length, not the encoded point length, and is 0 when x
      // is null.
      this.publicValueLength = x == null ? 0 : x.length;
   }

   public void setCurveId(int value) {
      if (this.peerKey == null) {
         this.peerKey = new EcKeyParameters();
      }

      this.peerKey.curve = value;
   }

   public void setNamedCurve(int curveId, boolean isTlsCurveId) {
      // curveId is always read as a TLS code and converted; the flag only decides whether the raw
      // TLS code is also kept in tlsCurveId.
      this.setCurveId(fromTlsCurveId(curveId));
      if (isTlsCurveId) {
         this.tlsCurveId = curveId;
      }

   }

   public int getTlsCurveId() {
      return toTlsCurveId(this.peerKey.curve);
   }

   /**
    * Maps an internal curve id to its TLS curve code, e.g. 0 becomes 23 and 19 becomes 1; ids not
    * listed throw an unchecked SnmpException.
    */
   public static int toTlsCurveId(int value) {
      switch(value) {
      case 0:
         return 23;
      case 1:
         return 24;
      case 2:
         return 25;
      case 7:
         return 15;
      case 8:
         return 16;
      case 9:
         return 17;
      case 10:
         return 18;
      case 11:
         return 19;
      case 12:
         return 20;
      case 13:
         return 21;
      case 14:
         return 22;
      case 19:
         return 1;
      case 20:
         return 2;
      case 21:
         return 3;
      case 22:
         return 4;
      case 23:
         return 5;
      case 24:
         return 6;
      case 25:
         return 7;
      case 26:
         return 8;
      case 27:
         return 9;
      case 28:
         return 10;
      case 29:
         return 11;
      case 30:
         return 12;
      case 31:
         return 13;
      case 32:
         return 14;
      case 80:
         return 65281;
      default:
         throw new SnmpException("Unknown ECC curve id.");
      }
   }

   /**
    * Inverse of toTlsCurveId, except that 65281 and 65282 both map to 80, so 65282 comes back from
    * toTlsCurveId as 65281.
    */
   public static int fromTlsCurveId(int value) {
      switch(value) {
      case 1:
         return 19;
      case 2:
         return 20;
      case 3:
         return 21;
      case 4:
         return 22;
      case 5:
         return 23;
      case 6:
         return 24;
      case 7:
         return 25;
      case 8:
         return 26;
      case 9:
         return 27;
      case 10:
         return 28;
      case 11:
         return 29;
      case 12:
         return 30;
      case 13:
         return 31;
      case 14:
         return 32;
      case 15:
         return 7;
      case 16:
         return 8;
      case 17:
         return 9;
      case 18:
         return 10;
      case 19:
         return 11;
      case 20:
         return 12;
      case 21:
         return 13;
      case 22:
         return 14;
      case 23:
         return 0;
      case 24:
         return 1;
      case 25:
         return 2;
      case 65281:
         return 80;
      case 65282:
         return 80;
      default:
         throw new SnmpException("Unknown TLS ECC curve id.");
      }
   }
}

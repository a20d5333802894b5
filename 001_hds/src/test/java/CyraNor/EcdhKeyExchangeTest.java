package CyraNor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EcdhKeyExchangeTest {
   private static EcdhKeyExchange side(int tlsCurve) {
      EcdhKeyExchange kx = new EcdhKeyExchange();
      kx.setNamedCurve(tlsCurve, true);
      kx.generateEphemeralKey(0);
      return kx;
   }

   @Test
   void bothSidesAgreeOnTheSecret() {
      EcdhKeyExchange client = side(23);
      EcdhKeyExchange server = side(23);
      client.parsePublicKey(server.getPublicKeyBytes());
      server.parsePublicKey(client.getPublicKeyBytes());
      byte[] secret = client.getPremasterSecret();
      assertEquals(32, secret.length);
      assertArrayEquals(secret, server.getPremasterSecret());
      assertEquals(256, client.getKeyLength());
      assertEquals(23, client.getTlsCurveId());
   }

   @Test
   void unknownCurvesAndPointFormatsAreRefused() {
      assertThrows(SnmpException.class, () -> new EcdhKeyExchange().setNamedCurve(29, true));
      EcdhKeyExchange kx = side(24);
      byte[] compressed = new byte[49];
      compressed[0] = 2;
      assertThrows(SnmpException.class, () -> kx.parsePublicKey(compressed));
   }
}

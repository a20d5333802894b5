/*
 * Round-trips 100 patterned bytes through PEM wrapping and unwrapping under one label, and checks
 * the CRLF-terminated header line.
 */
package CyraNor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SnmpUtilTest {
   @Test
   void pemWrapsAndUnwraps() {
      byte[] der = new byte[100];
      for (int i = 0; i < der.length; i++) {
         der[i] = (byte)(i * 7);
      }
      byte[] pem = SnmpUtil.wrapPem(der, "PUBLIC KEY");
      assertTrue(SnmpUtil.toText(pem).startsWith("-----BEGIN PUBLIC KEY-----\r\n"));
      assertArrayEquals(der, SnmpUtil.unwrapPem(pem, "PUBLIC KEY"));
      // Bytes with no PEM armour come back unchanged, and a different label throws.
      assertArrayEquals(der, SnmpUtil.unwrapPem(der, "PUBLIC KEY"));
      assertThrows(SnmpException.class, () -> SnmpUtil.unwrapPem(pem, "PRIVATE KEY"));
   }
}

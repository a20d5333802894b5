package CyraNor;

import java.io.ByteArrayOutputStream;

// Output of a TLS handshake message.
class TlsOutputBuffer extends ByteArrayOutputStream {
   // two-byte big-endian length prefix
   void writeLength(int length) {
      write(length >> 8);
      write(length);
   }
}

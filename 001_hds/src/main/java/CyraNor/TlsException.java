package CyraNor;

// Failure in the TLS and key handling code.
class TlsException extends SnmpException {
   TlsException(String message) {
      super(message);
   }
}

package LanneDor;

/**
 * A key, context, message hash or signature argument of the wrong length.
 */
class EdDsaParamException extends IllegalArgumentException {
   EdDsaParamException(String message) {
      super(message);
   }
}

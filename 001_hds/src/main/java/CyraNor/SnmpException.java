/*
 * An unchecked exception carrying a numeric code, with 0 when only a message is given, plus an
 * optional cause.
 */
package CyraNor;

// Error of the component library: a numeric code and a message.
public class SnmpException extends RuntimeException {
   private final int code;

   public SnmpException(String message) {
      this(0, message);
   }

   public SnmpException(int code, String message) {
      super(message);
      this.code = code;
   }

   public SnmpException(Throwable cause, int code, String message) {
      super(message, cause);
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   /**
    * Falls back to the class's simple name when there is no message. Example: a message-less
    * NullPointerException gives "NullPointerException".
    */
   public static String messageOf(Throwable e) {
      return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
   }
}

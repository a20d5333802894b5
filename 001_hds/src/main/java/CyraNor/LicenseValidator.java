package CyraNor;

/**
 * Stand-in for the component library's licence check. No licence can be had for it, so it always
 * refuses: no runtime key, and a status of 0 with the reason.
 */
public final class LicenseValidator {
   private LicenseValidator() {
   }

   /** Refuses: returns no runtime key and sets status[0] to 0. */
   public static String checkMachineKey(int product, Class<?> component, int[] status) {
      status[0] = 0;
      return "";
   }

   /** Refuses: ok[0] is 0 and info[0] tells why. */
   public static void checkMachineKey(int product, Class<?> component, int[] ok, String[] info, boolean verbose) {
      ok[0] = 0;
      info[0] = "No licence for " + component.getName() + ": the stand-in licence check always refuses";
   }
}

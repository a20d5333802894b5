package CyraNor;

import XcoreXipworkssshX160X6975.jz;

/**
 * The component library's licence check under the name its property editors use; hands on to the
 * stand-in check jz, which always refuses.
 */
public final class LicenseValidator {
   private LicenseValidator() {
   }

   public static String checkMachineKey(int product, Class<?> component, int[] status) {
      return jz.checkMachineKey(product, component, status);
   }

   public static void checkMachineKey(int product, Class<?> component, int[] ok, String[] info, boolean verbose) {
      jz.checkMachineKey(product, component, ok, info, verbose);
   }
}

/*
 * Fills the inherited about editor's license fields by handing its phKey and phPath arrays to a
 * machine-key check for Snmptcpagent.
 */
package telbeno;

import CyraNor.LicenseValidator;

public class SnmptcpagentAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void readLicenseInfo(int[] phKey, String[] phPath) {
    try {
      // Any exception from the check is caught, so readLicenseInfo always returns normally.
      LicenseValidator.checkMachineKey((int) 67, Snmptcpagent.class, phKey, phPath,false);
    }
    catch (Exception e) {
    }
  }
}

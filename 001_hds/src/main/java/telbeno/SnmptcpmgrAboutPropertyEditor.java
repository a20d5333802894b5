/*
 * Fills the inherited about editor's license fields by handing its phKey and phPath arrays to a
 * machine-key check for Snmptcpmgr.
 */
package telbeno;

import CyraNor.LicenseValidator;

public class SnmptcpmgrAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void readLicenseInfo(int[] phKey, String[] phPath) {
    try {
      // Any exception from the check is caught, so readLicenseInfo always returns normally.
      LicenseValidator.checkMachineKey((int) 66, Snmptcpmgr.class, phKey, phPath,false);
    }
    catch (Exception e) {
    }
  }
}

/*
 * Sets the editor's value from a machine-key check for Snmptcpmgr, then returns the inherited text
 * for it.
 */
package telbeno;

import CyraNor.LicenseValidator;

public class SnmptcpmgrRuntimeLicensePropertyEditor extends CyraNor.DeviceFibreRecord {

  @Override
  public String getAsText() {
    try {
      // If the check throws, setValue is skipped and the previous value stays.
      setValue(LicenseValidator.checkMachineKey((int) 66, Snmptcpmgr.class, new int[1]));
    }
    catch (Exception e) {
    }
    return super.getAsText();
  }

}

/*
 * Sets the editor's value from a machine-key check for Snmptcpagent, then returns the inherited
 * text for it.
 */
package telbeno;

import CyraNor.LicenseValidator;

public class SnmptcpagentRuntimeLicensePropertyEditor extends CyraNor.DeviceFibreRecord {

  @Override
  public String getAsText() {
    try {
      // If the check throws, setValue is skipped and the previous value stays.
      setValue(LicenseValidator.checkMachineKey((int) 67, Snmptcpagent.class, new int[1]));
    }
    catch (Exception e) {
    }
    return super.getAsText();
  }

}

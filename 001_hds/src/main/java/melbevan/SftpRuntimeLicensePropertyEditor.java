/*
 * Shows the Sftp machine-key check result as this editor's text.
 */
package melbevan;

import XcoreXipworkssshX160X6975.fx;
import XcoreXipworkssshX160X6975.jz;

public class SftpRuntimeLicensePropertyEditor extends fx {
  @Override
  public String getAsText() {
    try {
      // If the check throws, setValue is skipped and the earlier value is shown.
      setValue(jz.checkMachineKey(17, Sftp.class, new int[1]));
    } catch (Exception e) {}
    return super.getAsText();
  }
}

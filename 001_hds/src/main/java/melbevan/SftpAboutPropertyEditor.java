/*
 * Supplies license status to the about editor by running the machine-key check for Sftp.
 */
package melbevan;

import XcoreXipworkssshX160X6975.jz;

public class SftpAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void validateLicense(int[] ok, String[] info) {
    try {
      jz.checkMachineKey(17, Sftp.class, ok, info, false);
    } catch (Exception e) {}
  }
}

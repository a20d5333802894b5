package telbeno;

import java.beans.PropertyEditorSupport;

/**
 * Base of the components' About property editors: the text shown is what readLicenseInfo reports
 * about the component's licence.
 */
public abstract class AboutPropertyEditor extends PropertyEditorSupport {
  protected abstract void readLicenseInfo(int[] phKey, String[] phPath);

  @Override
  public String getAsText() {
    int[] key = { 0 };
    String[] info = { "" };
    readLicenseInfo(key, info);
    return info[0];
  }
}

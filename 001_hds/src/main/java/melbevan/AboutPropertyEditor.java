package melbevan;

import java.beans.PropertyEditorSupport;

/**
 * Base of the SSH components' About property editors: the text shown is what validateLicense
 * reports about the component's licence.
 */
public abstract class AboutPropertyEditor extends PropertyEditorSupport {
  protected abstract void validateLicense(int[] ok, String[] info);

  @Override
  public String getAsText() {
    int[] ok = { 0 };
    String[] info = { "" };
    validateLicense(ok, info);
    return info[0];
  }
}

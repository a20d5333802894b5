// Stand-in part shared by the outside component library's classes in this package: the
// settings given through config("Name=value") and the runtime licence. A stand-in has no way to
// tell a good licence key from a bad one, so it refuses every key it is given: once
// setRuntimeLicense has been called, each operation fails with IPWorksException.
package ipworks;

import java.util.HashMap;
import java.util.Map;

abstract class Component {
  private final Map<String, String> settings = new HashMap<>();
  private boolean licenseRefused;

  public void setRuntimeLicense(String key) {
    licenseRefused = License.refuses(key);
  }

  void checkLicense() throws IPWorksException {
    if (licenseRefused) throw new IPWorksException("Runtime license refused: no valid license for this component.");
  }

  /** "Name=value" stores a setting and returns ""; "Name" returns the stored value. */
  public String config(String setting) throws IPWorksException {
    int eq = setting.indexOf('=');
    if (eq < 0) return settings.getOrDefault(setting, "");
    if (eq == 0) throw new IPWorksException("Invalid configuration setting: " + setting);
    settings.put(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
    return "";
  }

  String setting(String name) {
    return settings.get(name);
  }
}

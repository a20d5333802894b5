package telbeno;

// Part of the stand-ins for the component library's SNMP classes: its runtime licence. A
// stand-in cannot tell a good licence key from a bad one, so it refuses every key it is given:
// once setRuntimeLicense has been called, the component will not start (TelbeNoException).
abstract class Component {
  private boolean licenseRefused;

  public void setRuntimeLicense(String key) {
    licenseRefused = true;
  }

  void checkLicense() throws TelbeNoException {
    if (licenseRefused) {
      throw new TelbeNoException(110, "Runtime license refused: no valid license for this component.");
    }
  }
}

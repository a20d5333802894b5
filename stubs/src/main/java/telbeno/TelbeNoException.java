package telbeno;

// Stand-in for the component library's TelbeNoException: the error the SNMP stand-ins raise for
// failures that snmp4j, the JDK or the MIB reader report.
public class TelbeNoException extends Exception {
  private final int code;

  public TelbeNoException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

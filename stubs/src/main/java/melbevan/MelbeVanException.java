package melbevan;

// Stand-in for the component library's MelbeVanException: the error the SSH and SFTP stand-ins
// raise for failures that JSch, Apache MINA SSHD or the JDK report.
public class MelbeVanException extends Exception {
  private final int code;

  public MelbeVanException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

package melbevan;

// Stand-in for the component library's SftpserverFileOpenEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileOpenEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public String handle;
  public int flags;
  public int desiredAccess;
  public int fileType;
  public int filePermissions;
  public long fileSize;
  public int fileAttribBits;
  public int fileAttribBitsValid;
  public String otherAttributes;
  public String fileGroup;
  public String fileOwner;
  public int statusCode;
  public SftpserverFileOpenEvent(Object source) { super(source); }
}

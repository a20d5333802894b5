package melbevan;

// Stand-in for the component library's DirEntry: one line of an SFTP directory listing that Sftp
// reads through JSch; the time is the modification time as "MM/dd/yy HH:mm:ss".
public class DirEntry {
  private final String fileName;
  private final long fileSize;
  private final String fileTime;
  private final boolean isDir;

  public DirEntry(String fileName, long fileSize, String fileTime, boolean isDir) {
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.fileTime = fileTime;
    this.isDir = isDir;
  }

  public String getFileName() {
    return fileName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getFileTime() {
    return fileTime;
  }

  public boolean getIsDir() {
    return isDir;
  }
}

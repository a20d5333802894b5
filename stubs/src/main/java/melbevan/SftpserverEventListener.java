package melbevan;

// Stand-in for the component library's SftpserverEventListener: the events Sftpserver fires.
public interface SftpserverEventListener extends java.util.EventListener {
  void connected(SftpserverConnectedEvent e);
  void connectionRequest(SftpserverConnectionRequestEvent e);
  void dirCreate(SftpserverDirCreateEvent e);
  void dirList(SftpserverDirListEvent e);
  void dirRemove(SftpserverDirRemoveEvent e);
  void disconnected(SftpserverDisconnectedEvent e);
  void error(SftpserverErrorEvent e);
  void fileClose(SftpserverFileCloseEvent e);
  void fileOpen(SftpserverFileOpenEvent e);
  void fileRead(SftpserverFileReadEvent e);
  void fileRemove(SftpserverFileRemoveEvent e);
  void fileRename(SftpserverFileRenameEvent e);
  void fileWrite(SftpserverFileWriteEvent e);
  void getAttributes(SftpserverGetAttributesEvent e);
  void resolvePath(SftpserverResolvePathEvent e);
  void setAttributes(SftpserverSetAttributesEvent e);
  void SSHStatus(SftpserverSSHStatusEvent e);
  void SSHUserAuthRequest(SftpserverSSHUserAuthRequestEvent e);
}

// Stand-in for a device's FTP service (the CB2000 and CB500/CB2500 dump download), for tests and
// tries on this machine, handed on to Apache FtpServer. It listens on a loopback address, takes
// the log-ins of FOLDER/users (one "USER PASSWORD" a line, read at start) and serves FOLDER/files
// as "/", reading and writing. With FOLDER/key.p12 (a PKCS12 key pair, password "changeit") it
// takes AUTH TLS too (FTPS, as the report server).
// Run: java -cp stubs.jar devices.FtpDeviceStandIn PORT FOLDER [ADDRESS]   (0: any free port;
// ADDRESS a loopback address, 127.0.0.1 unless given)
package devices;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpDeviceStandIn implements Closeable {
  private final FtpServer server;
  private final ListenerFactory listener = new ListenerFactory();

  public FtpDeviceStandIn(String address, int port, Path folder) throws IOException {
    if (!InetAddress.getByName(address).isLoopbackAddress())
      throw new IOException("not a loopback address: " + address);
    Path root = Files.createDirectories(folder.resolve("files")).toAbsolutePath();
    FtpServerFactory factory = new FtpServerFactory();
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    try {
      for (String line : Files.readAllLines(folder.resolve("users"))) {
        String[] pair = line.trim().split("\\s+");
        if (pair.length == 2) {
          BaseUser user = new BaseUser();
          user.setName(pair[0]);
          user.setPassword(pair[1]);
          user.setHomeDirectory(root.toString());
          user.setAuthorities(List.of(new WritePermission()));
          users.save(user);
        }
      }
      factory.setUserManager(users);
      listener.setServerAddress(address);
      listener.setPort(port);
      Path key = folder.resolve("key.p12");
      if (Files.isRegularFile(key)) {
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(key.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        listener.setSslConfiguration(ssl.createSslConfiguration());
      }
      factory.addListener("default", listener.createListener());
      server = factory.createServer();
      server.start();
    } catch (FtpException | RuntimeException e) { // FtpServer's bind failure is a RuntimeException
      throw new IOException(e);
    }
  }

  public int getPort() {
    return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
  }

  @Override
  public void close() {
    server.stop();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || args.length > 3) {
      System.err.println("usage: devices.FtpDeviceStandIn PORT FOLDER [ADDRESS]");
      System.exit(1);
    }
    String address = args.length > 2 ? args[2] : "127.0.0.1";
    FtpDeviceStandIn device = new FtpDeviceStandIn(address, Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("FTP device on " + address + ":" + device.getPort() + " serving " + args[1] + "/files");
    Thread.currentThread().join();
  }
}

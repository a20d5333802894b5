package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * The SFTP daemon as the monitor starts it (SftpdInterface on loopback, port 22 as the switches'
 * supportsave takes it) and as BrocadeSys uses it: a session made by createSession lets a switch
 * log in and upload into its folder of FileStore.
 */
class SftpDaemonTest {
    @TempDir
    Path dir;

    @Test
    void supportsaveUploadLandsInTheSessionsFolder() throws Exception {
        ConfigManager.loadDefaults();
        ConfigManager.setConfigPathAndLoad(Files.write(dir.resolve("HitDFmon.config"), List.of("SftpdInterface = lo:127.0.0.1",
                "FileStore = " + dir.resolve("FileStore"), "LogNameTemplate = " + dir.resolve("logs/HT"),
                "DFFileStore = " + dir.resolve("DFFILE.STORE"), "DFTempStore = " + dir.resolve("devices.export"))).toString());
        DeviceKind.initDevices();
        DataStore.open(true);
        new DeviceCsvFile().importCsv(Files.write(dir.resolve("in.csv"),
                List.of("switch1,Lab,,SITE01,127.0.0.1,,,brocade,,,,,,,", "switch2,Lab,,SITE01,127.0.0.2,,,brocade,,,,,,,")).toString());
        DataStore.close(); // "import" ends there; the monitor opens the store again
        DataStore.open(false);
        // a monitor that an earlier test ran in a child JVM may still be letting go of port 22
        for (int i = 0; i < 100; i++) {
            try (ServerSocket free = new ServerSocket(22, 1, InetAddress.getLoopbackAddress())) { break; } catch (IOException busy) { Thread.sleep(100); }
        }
        SftpDaemon.start();
        try {
            assertNotNull(SftpDaemon.instance);
            Device first = Device.lookupDevice();
            Job job = SftpDaemon.createSession(first, "Brocade" + File.separator + "SN1");
            SftpDaemon.createSession(first.lookupDeviceFor(), "Brocade" + File.separator + "SN2"); // another switch's session keeps this one
            Session session = new JSch().getSession(job.label, SftpDaemon.instance.resolveHost(), 22);
            session.setPassword(job.code);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(10000);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(10000);
            sftp.put(new ByteArrayInputStream("supportsave".getBytes()), "SS_1.txt"); // supportsave's "-d ./"
            session.disconnect();
            assertEquals("supportsave", Files.readString(dir.resolve("FileStore/Brocade/SN1/SS_1.txt")));
        } finally {
            SftpDaemon.stop();
            DataStore.close();
        }
    }
}

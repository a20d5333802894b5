// Stand-in for the array maker's dump converter (dmpcnvLinux / dmpcnvWin.exe in the agent's library folder),
// which cannot be had, for tests and tries on this machine. The agent runs it on a dump it downloaded from a
// VSP's SVP (DkcMonitor.runDmpcnv) to lay the dump's files out in a folder, where PerfDumpReader then reads
// dkc200/dump/dkcsm0e.dmp. The SVP stand-in serves such a dump as a zip of those files; this unpacks it into
// the folder. Exit code 0 when unpacked, 255 (-1) on a parameter error; nothing is written into its code.
// Run as library/dmpcnvLinux DUMPFILE FOLDER, that file being a script such as
//   #!/bin/sh
//   exec java -cp stubs.jar devices.DumpConverterStandIn "$@"
package devices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DumpConverterStandIn {
  private DumpConverterStandIn() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2 || !Files.isRegularFile(Paths.get(args[0]))) System.exit(-1);
    Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(args[0])))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Path to = folder.resolve(entry.getName()).normalize();
        if (!to.startsWith(folder)) System.exit(-1);
        Files.createDirectories(entry.isDirectory() ? to : to.getParent());
        if (!entry.isDirectory()) Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}

// Stand-in for the outside component library's Zip: delete() hands the archive on to
// java.util.zip, rewriting it without the named entries. A stand-in can't tell a good licence
// key from a bad one, so once setRuntimeLicense has been called every operation is refused.
package ipworkszip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zip {
  private String archiveFile;
  private boolean licenseRefused;

  public void setRuntimeLicense(String key) {
    licenseRefused = License.refuses(key);
  }

  public void setArchiveFile(String path) {
    archiveFile = path;
  }

  /** Removes each entry whose name, or name after its last '/', equals fileName. */
  public void delete(String fileName) throws IOException {
    if (licenseRefused) throw new IOException("Runtime license refused: no valid license for this component.");
    if (archiveFile == null) throw new IOException("No archive file.");
    File archive = new File(archiveFile);
    File temp = File.createTempFile("zip", ".tmp", archive.getAbsoluteFile().getParentFile());
    int removed = 0;
    try (ZipFile in = new ZipFile(archive); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp))) {
      for (Enumeration<? extends ZipEntry> en = in.entries(); en.hasMoreElements(); ) {
        ZipEntry e = en.nextElement();
        String name = e.getName();
        if (name.equals(fileName) || name.substring(name.lastIndexOf('/') + 1).equals(fileName)) {
          removed++;
          continue;
        }
        ZipEntry copy = new ZipEntry(name);
        copy.setTime(e.getTime());
        copy.setComment(e.getComment());
        out.putNextEntry(copy);
        try (InputStream data = in.getInputStream(e)) {
          data.transferTo(out);
        }
        out.closeEntry();
      }
    } catch (IOException e) {
      temp.delete();
      throw e;
    }
    if (removed == 0) {
      temp.delete();
      throw new IOException("No entry " + fileName + " in " + archiveFile);
    }
    Files.move(temp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}

/*
 * Checks that a device's unzipMicro unpacks a microcode zip found under Firmware/HM850 into that
 * folder's NAME/work subfolder and returns that path, and that it returns null when the sum in the
 * zip's MediaFileList.txt does not match. The config and data store are set up first and closed
 * afterwards, and the folders the test made are removed.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A downloaded microcode is unpacked, as performMicrocodeUpdate does, by library/FWupTool/lib/UnZipMicroTool.jar,
 * which the build copies there from 002_part. Firmware/ is relative to the working directory, the module folder.
 */
class MicrocodeUnzipTest
{
	@TempDir
	Path dir;

	/**
	 * Writes a zip with exactly two entries: a.bin holding the data, and MediaFileList.txt holding
	 * the list text, whose line gives a name, a size and a sum separated by commas.
	 */
	private static void zip(File file, byte[] data, String list) throws Exception
	{
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file)))
		{
			zos.putNextEntry(new ZipEntry("a.bin"));
			zos.write(data);
			zos.putNextEntry(new ZipEntry("MediaFileList.txt"));
			zos.write(list.getBytes());
		}
	}

	@Test
	void microcodeZipIsUnpackedIntoItsWorkFolder() throws Exception
	{
		ConfigManager.loadDefaults();
		Path config = dir.resolve("HitDFmon.config");
		// The only setting written points the data store file into the temp folder, so
		// DataStore.open does not touch a store in the working directory.
		Files.writeString(config, "DFFileStore = " + dir.resolve("DFFILE.STORE") + "\n");
		ConfigManager.setConfigPathAndLoad(config.toString());
		DataStore.open(true);
		// Remembers whether Firmware existed beforehand, so that cleanup removes only the HM850
		// folder when it did and the whole Firmware folder when this test created it.
		boolean hadFirmware = new File("Firmware").exists();
		File model = new File("Firmware" + File.separator + "HM850");
		try
		{
			DkcMonitor device = new VspGfDevice("Site", "Lab", "", "", "", "SITE01");
			model.mkdirs();
			byte[] data = {1, 2, 3, 4, 5};
			// The list line gives a.bin's size as 5, the length of data, and a sum that unzipMicro
			// accepts.
			zip(new File(model, "M1.zip"), data, "a.bin,5,04020304\n");
			String work = device.unzipMicro("M1.zip");
			// For M1.zip the work folder is Firmware/HM850/M1/work, named after the zip without
			// its .zip ending.
			assertEquals(new File(model, "M1" + File.separator + "work").getPath(), work);
			assertArrayEquals(data, Files.readAllBytes(Path.of(work, "a.bin")));

			// a sum that does not match the media list is no firmware to upload
			zip(new File(model, "M2.zip"), data, "a.bin,5,00000000\n");
			assertNull(device.unzipMicro("M2.zip"));
		}
		finally
		{
			DataStore.close();
			// Deletes the rzmOut file named after the current thread from the working directory.
			new File("rzmOut" + Thread.currentThread().getName() + ".txt").delete();
			DeviceBase.deleteRecursive(hadFirmware ? model.getPath() : "Firmware");
		}
	}
}

/*
 * Runs UnZipMicroMain in a separate JVM on the test's own class path, working in a temporary
 * directory, and checks its exit codes. It expects 0 after unpacking a zip into out/work and 2
 * when a sum disagrees with MediaFileList.txt. It expects 1 for a missing zip or a missing
 * argument.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnZipMicroMainTest {
	@TempDir
	Path dir;

	private static void put(ZipOutputStream zos, String name, byte[] data) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data);
		zos.closeEntry();
	}

	private int run(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Four slots hold java, -cp, the class path and the main class, followed by the arguments.
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "UnZipMicroMain";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The working directory is the temp dir, so relative zip and output names resolve there;
		// inheritIO puts the tool's output in the test log.
		return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	@Test
	void unzipsAndChecksTheFileList() throws Exception {
		byte[] data = {1, 2, 3, 4, 5};
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir.resolve("m.zip").toFile()))) {
			put(zos, "a.bin", data);
			put(zos, "sub/b.txt", "x".getBytes());
			// Each list line gives a file name, its length and a hex sum; this line is expected to
			// match a.bin, since the run must exit 0.
			put(zos, "MediaFileList.txt", "a.bin,5,04020304\n".getBytes());
		}
		Files.createDirectory(dir.resolve("out"));
		assertEquals(0, run("m.zip", "out"));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("out/work/a.bin")));
		assertEquals("x", Files.readString(dir.resolve("out/work/sub/b.txt")));

		// a sum that does not match the list is a media error
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir.resolve("bad.zip").toFile()))) {
			put(zos, "a.bin", data);
			// Only the sum differs from the good list.
			put(zos, "MediaFileList.txt", "a.bin,5,00000000\n".getBytes());
		}
		// The out directory already exists from the first run; exit code 2 is the media error.
		assertEquals(2, run("bad.zip", "out"));
	}

	@Test
	void missingZipIsAParameterError() throws Exception {
		Files.createDirectory(dir.resolve("out"));
		assertEquals(1, run("none.zip", "out"));
		// A single argument lacks the output directory and is also a parameter error.
		assertEquals(1, run("only-one-arg"));
	}
}

/*
 * Unit checks of the rules the rest of the agent relies on: loading, validating and saving the
 * configuration file, the single-use form check id, debug flags, size and option items, the day
 * log file and its rotation, and StringUtil's hex, record-field, date and escape helpers.
 * ConfigManager and Logger are static and global. The @BeforeEach reload of the defaults keeps one
 * test's settings from reaching the next.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration, log and format rules that every job of the agent rests on. */
class CoreRulesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void defaults() {
        ConfigManager.loadDefaults();
    }

    @Test
    void configFileLoadsValidatesAndSavesBack() throws Exception {
        Path file = dir.resolve("HitDFmon.config");
        // The file mixes a comment, a lower-case key, an out-of-range DailyCall and a line without
        // '=', which loading must survive.
        Files.write(file, List.of("# comment", "queryinterval = 600", "DailyCall = 25:00", "httpsHost = up.example",
                "HTMLservicePort = 8080", "no equals sign"));
        ConfigManager.setConfigPathAndLoad(file.toString());
        ConfigManager.validateConfig();
        // Keys are matched without regard to case: queryinterval in the file is read as
        // QueryInterval.
        assertEquals(600, ConfigManager.getIntOrDefault("QueryInterval", 150));
        // DailyCall is kept in minutes after midnight: 25:00 is invalid, so the default 570
        // (09:30) stays.
        assertEquals(570, ConfigManager.getIntOrDefault("DailyCall", 0), "an invalid value falls back to the default");
        assertEquals("up.example", Settings.getValue("HTTPSHOST"));
        assertEquals(8080, ConfigManager.getInt("HTMLservicePort"));
        assertThrows(ConfigException.class, () -> ConfigManager.getString("ftpHost"));
        assertEquals("fallback", ConfigManager.getStringOrDefault("ftpHost", "fallback"));

        Date before = new Date(System.currentTimeMillis() - 1000);
        Date after = new Date(System.currentTimeMillis() + 60000);
        ConfigManager.getItem("DailyCall").setValue("09:45");
        ConfigManager.getItem("QueryInterval").setValue("5");
        // 5 is outside the allowed range, so setValue keeps the loaded 600.
        assertEquals("600", ConfigManager.getItem("QueryInterval").getValue(), "out of range is refused");
        assertTrue(ConfigManager.isBeforeLoad(before));
        assertFalse(ConfigManager.isBeforeLoad(after));
        ConfigManager.saveConfig();

        List<String> saved = Files.readAllLines(file);
        // 09:45 is saved in minutes: 9 × 60 + 45 = 585.
        assertTrue(saved.contains("DailyCall = 585"));
        assertTrue(saved.contains("httpsHost = up.example"));
        assertEquals("# comment", saved.get(0), "comments stay where they were");
        // The key keeps its place in the file but is written in its canonical spelling.
        assertEquals("QueryInterval = 600", saved.get(1));
        assertFalse(saved.stream().anyMatch(l -> l.startsWith("SiteId")), "defaults are not written");
        // Reloading the saved file must give back the same values.
        ConfigManager.loadDefaults();
        ConfigManager.setConfigPathAndLoad(file.toString());
        ConfigManager.validateConfig();
        assertEquals(585, ConfigManager.getIntOrDefault("DailyCall", 0));
        assertEquals(600, ConfigManager.getIntOrDefault("QueryInterval", 150));
    }

    @Test
    void formCheckIdRefusesAStaleForm() {
        String id = ConfigManager.getCurrentId();
        // A check id passes once; a second use of the same id is refused until restoreCheckId
        // makes it valid again.
        assertTrue(ConfigManager.checkId(id));
        assertFalse(ConfigManager.checkId(id));
        ConfigManager.restoreCheckId();
        assertTrue(ConfigManager.checkId(id));
        assertFalse(ConfigManager.checkId(null));
    }

    @Test
    void debugFlagsAndThreadTrace() throws Exception {
        ConfigManager.setDebugFlags(64);
        // hasFlags passes if any one of the given bits is set: 64|1 matches because 64 is set,
        // while 1 alone does not.
        assertTrue(ConfigManager.hasFlags(64 | 1));
        assertFalse(ConfigManager.hasFlags(1));
        // The thread flag makes hasFlags(1) true only in the calling thread, as the second
        // thread's result shows.
        ConfigManager.setThreadFlagged(true);
        boolean[] other = new boolean[1];
        Thread t = new Thread(() -> other[0] = ConfigManager.hasFlags(1));
        t.start();
        t.join();
        assertTrue(ConfigManager.hasFlags(1));
        assertFalse(other[0], "a traced device turns on the flags of its poller thread only");
        // The flags are global, so both are cleared for the tests that follow.
        ConfigManager.setThreadFlagged(false);
        ConfigManager.setDebugFlags(0);
    }

    @Test
    void sizeAndOptionItems() {
        SizeConfigItem size = new SizeConfigItem("MaxZipSize", "500k", "0", "5m");
        // 9m is above the maximum 5m, so the default 500k (512000 bytes) stays; the upper-case 2M
        // is then accepted as 2097152 bytes.
        size.parse("9m");
        assertEquals(500 * 1024, size.getSize());
        size.parse("2M");
        assertEquals(2 * 1024 * 1024, size.getSize());
        OptionConfigItem option = new OptionConfigItem("NotifyCommError", "no", "yes", "no", "local");
        // An option value is matched without regard to case and stored as the listed spelling,
        // here "local".
        option.setValue("LOCAL");
        assertEquals("local", option.getValue());
    }

    @Test
    void logWritesTheDayFileAndRotateDropsOldOnes() throws Exception {
        ConfigManager.getItem("KeepLogFiles").setValue("3");
        Files.write(dir.resolve("HitDFmon.config"), List.of("LogNameTemplate = " + dir.resolve("logs/HT")));
        ConfigManager.setConfigPathAndLoad(dir.resolve("HitDFmon.config").toString());
        int errors = Logger.errorLogCount, warnings = Logger.warnLogCount;
        // Of the three calls, one is counted as an error and one as a warning, and the error line
        // goes into the day file.
        Logger.log(12611, "failure");
        Logger.log(12506, "warning");
        Logger.log(12101, "info");
        assertEquals(errors + 1, Logger.errorLogCount);
        assertEquals(warnings + 1, Logger.warnLogCount);
        File old = dir.resolve("logs/HT20000101.log").toFile();
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), List.of("old"));
        // Dated ten days back, the file is older than the three days KeepLogFiles allows, so
        // rotate must delete it.
        old.setLastModified(System.currentTimeMillis() - 10 * 86400000L);
        Logger.rotate();
        File today = new File(Logger.currentFileName());
        // The day file name is the template's HT prefix followed by eight digits.
        assertTrue(today.getName().matches("HT\\d{8}\\.log"));
        assertTrue(new String(Files.readAllBytes(today.toPath())).contains(" 12611 failure"));
        assertFalse(old.exists());
    }

    @Test
    void hexAndRecordFields() throws Exception {
        assertEquals("0ABC", StringUtil.toHex(0xabc, 4));
        // toHex pads to the width and keeps only the lowest digits: 0x12345 at width 4 gives
        // "2345".
        assertEquals("2345", StringUtil.toHex(0x12345, 4));
        assertEquals("01 FF", StringUtil.toHex(new byte[] {1, -1}, 0, 2, true));
        byte[] record = new byte[8];
        // writeField copies at most the given length and returns the offset after the field: 2 + 5
        // = 7. Text shorter than the field is padded with spaces, as "X  " shows.
        assertEquals(7, StringUtil.writeField("ABCDEFGH", record, 2, 5));
        assertEquals("\0\0ABCDE\0", new String(record, "ISO-8859-1"));
        StringUtil.writeField("X", record, 0, 3);
        assertEquals("X  ", new String(record, 0, 3, "ISO-8859-1"));
        // The same two bytes 0xFFFE read as signed give -2, and as unsigned 65534.
        assertEquals(-2, StringUtil.readSigned(new byte[] {(byte) 0xff, (byte) 0xfe}, 0, 2));
        assertEquals(0xfffe, StringUtil.readUnsigned(new byte[] {(byte) 0xff, (byte) 0xfe}, 0, 2));
        // stampFormat reads year, month, day, hour, minute and second as two digits each, and
        // FILE_TIMESTAMP writes the same form back.
        Date stamp = StringUtil.stampFormat.parse("240102030405");
        assertEquals("2024-01-02 03:04:05", StringUtil.formatDate(stamp, StringUtil.DATE_TIME));
        assertEquals("240102030405", StringUtil.formatDate(stamp, StringUtil.FILE_TIMESTAMP));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringUtil.escape("<a href=\"x\">&"));
        assertEquals("a\\\"b\\n", StringUtil.escapeScript("a\"b\n"));
    }
}

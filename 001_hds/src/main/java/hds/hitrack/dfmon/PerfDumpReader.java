/*
 * Parses the performance dump file of an unzipped DKC dump and hands each monitor point to a set
 * of CSV collectors. readPerfDump finds the PERFMON_DATA eyecatcher and reads a 56-byte header
 * that gives the model type and the number of monitor points. It then configures the collectors.
 * For each monitor point it reads a 128-byte block holding the time and a second 128-byte block.
 * Every collector then reads its own section from the same stream in list order, followed by an
 * 8-byte trailer. Buffered rows are written only after the whole dump has been read.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/********************************************************************
 * Reads performance dump
 ********************************************************************/
public final class PerfDumpReader {

    private static final int messageBase = 77000;
    private ArrayList monitors;
    private String dumpPath;
    private static int typeHCode = 1;
    private static int typeM3Code = 2;
    private static int typeS2Code = 3;
    private static int typeS1Code = 4;
    private static int typeXsCode = 5;
    private static int typeHm900Code = 6;
    private int modelType = 0;
    private int flags = 0;

    /********************************************************************
     * Reads the unzipped performance dump
     *
     * @param dumpName the base directory that will contain the reports
     * @param productName the product name for the source DKC (HM850, HM900, etc)
     * @param timezone the time zone used to correct the monitor point times
     * @return true if the read and analysis was successful
     ********************************************************************/
    final boolean readPerfDump(String dumpName, String productName, TimeZone timezone) {
        // The dump file sits at dkc200/dump/dkcsm0e.dmp under dumpName, which is also the
        // directory the CSV files are written to.
        dumpPath = dumpName + File.separator + "dkc200" + File.separator + "dump" + File.separator + "dkcsm0e.dmp";
        Logger.log(messageBase + 401, "Starting perfDirectory for " + dumpPath);
        monitors = new ArrayList();
        Logger.log(messageBase + 202, "Timezone detected: " + timezone.getDisplayName());
        FileInputStream in = null;
        try {
            String eyecatcher = "PERFMON_DATA";
            byte[] eyecatcherBytes = eyecatcher.getBytes();
            byte[] buffer = new byte[16];
            byte[] block = new byte[56];
            File f = new File(dumpPath);
            in = new FileInputStream(f);
            // An empty file is rejected before any scanning.
            int bytesRead = in.read(buffer, 0, 16);
            if (bytesRead <= 0) {
                in.close();
                return false;
            }

            int fileOffset = bytesRead;
            // The eyecatcher is searched for within each 16-byte read only. Reading goes on until
            // it is found or read returns -1 at end of file.
            while (bytesRead > 0) {
                int location;
                if ((location = StringUtil.indexOf(buffer, eyecatcherBytes)) >= 0) {
                    Logger.log(messageBase + 209, "Located the eyecatcher in the transferred data at position " + fileOffset + " of the temporary file...");
                    break;
                }
                bytesRead = in.read(buffer, 0, 16);
                fileOffset += bytesRead;
            }
            // The 56-byte header is taken from the bytes right after the 16-byte chunk that
            // contained the eyecatcher.
            bytesRead = in.read(block, 0, 56);
            if (bytesRead <= 0) {
                in.close();
                return false;
            }

            if (ConfigManager.hasFlags(0x00040000)) {
                Logger.log(messageBase + 110, StringUtil.formatBytes(block, 0, 56, true));
            }
            // For HM850, byte 42 is checked first: 0x20 gives type 1 and 0x40 gives type 2. Only
            // if neither matches is byte 43 checked: 0x08 gives 5, 0x20 gives 3 and 0x40 gives 4.
            // Other values leave the type at 0, which gives the new collectors zero entries.
            if (productName.equals("HM850")) {
                switch (block[42]) {
                    case 0x20:
                        modelType = typeHCode;
                        Logger.log(messageBase + 0, "Detected type H");
                        break;
                    case 0x40:
                        modelType = typeM3Code;
                        Logger.log(messageBase + 0, "Detected type M3");
                        break;
                }
                if (modelType == 0) {
                    switch (block[43]) {
                        case 0x08:
                            modelType = typeXsCode;
                            Logger.log(messageBase + 0, "Detected type XS");
                            break;
                        case 0x20:
                            modelType = typeS2Code;
                            Logger.log(messageBase + 0, "Detected type S2");
                            break;
                        case 0x40:
                            modelType = typeS1Code;
                            Logger.log(messageBase + 0, "Detected type S1");
                            break;
                    }
                }

            } else if (productName.equals("HM900")) {

                // HM900 recognizes only 0x20 in byte 43, giving type 6; no collectors are created
                // for HM900, so this type is only logged.
                switch (block[43]) {
                    case 0x20:
                        modelType = typeHm900Code;
                        Logger.log(messageBase + 0, "Detected HM900 4U");
                        break;
                }
            }

            // Bytes 24 and 25 form a little-endian 16-bit count: 2C 01 gives 0x012C = 300 monitor
            // points.
            int totalMonitors = (block[25] << 8) & 0x0000ff00 | (block[24]) & 0x000000ff;
            totalMonitors = totalMonitors & 0x0000ffff;
            Logger.log(messageBase + 211, "Detected " + totalMonitors + " monitor points");
            ArrayList collectors = new ArrayList();

            // The order of these collectors must match the order of the sections inside each
            // monitor point, since each one reads its section straight from the shared stream.
            if (productName.equals("HM850")) {
                collectors.add(new MpCollector(dumpName));
                collectors.add(new FibreLogger(dumpName));
                collectors.add(new CacheLogger(dumpName));
                collectors.add(new SwitchCollector(dumpName));
                collectors.add(new PortInitCollector(dumpName));
                collectors.add(new IscsiCollector(dumpName));

            }

            PerfCollector collector;
            Date stamp;
            // Every collector is configured, and so writes its header row, before any monitor
            // point is read.
            for (PerfCollector P1 : (ArrayList<PerfCollector>) collectors) {
                collector = P1;
                collector.configure(modelType);
            }
            for (int i = 0; i < totalMonitors; i++) {
                block = new byte[128];
                bytesRead = in.read(block, 0, 128);
                if (bytesRead <= 0) {
                    in.close();
                    return false;
                }
                if (ConfigManager.hasFlags(0x00040400)) {
                    Logger.log(messageBase + 112, StringUtil.formatBytes(block, 0, 128, true));
                }
                // Bytes 20 to 23 of the first block are a little-endian seconds count, combined as
                // a signed int and then widened to long.
                long unixtime = ((block[23] << 24) & 0xff000000 | (block[22] << 16) & 0x00ff0000 | (block[21] << 8) & 0x0000ff00 | (block[20]) & 0x000000ff);
				if (ConfigManager.hasFlags(0x00040000)) {
					Logger.log(messageBase + 113, "unix time uncorrected is:" + unixtime);
					Logger.log(messageBase + 114, "unix time offset is:" + timezone.getOffset(unixtime * 1000L));
				}                
				// The zone offset at that instant is subtracted: with a +3600000 ms offset, the
				// stamp is one hour earlier than the raw seconds times 1000.
				stamp = new Date((unixtime * 1000L) - timezone.getOffset(unixtime * 1000L));

                block = new byte[128];
                bytesRead = in.read(block, 0, 128);
                if (bytesRead <= 0) {
                    in.close();
                    return false;
                }
                if (ConfigManager.hasFlags(0x00040400)) {
                    Logger.log(messageBase + 115, StringUtil.formatBytes(block, 0, 128, true));
                }
                // Return values are not checked. A collector that reaches the end closes the
                // stream, so the next read on it fails with an IOException and ends the method
                // through the catch below.
                for (int j = 0; j < collectors.size(); j++) {
                    collector = (PerfCollector) collectors.get(j);
                    collector.readRecords(stamp, in);
                }
                block = new byte[8];
                bytesRead = in.read(block, 0, 8);
                if (bytesRead <= 0) {
                    in.close();
                    return false;
                }
                if (ConfigManager.hasFlags(0x00040400)) {
                    Logger.log(messageBase + 116, StringUtil.formatBytes(block, 0, 8, true));
                }
            }
            // Only a complete pass reaches flush and close; any earlier return leaves buffered
            // records unwritten.
            in.close();
            for (int j = 0; j < collectors.size(); j++) {
                collector = (PerfCollector) collectors.get(j);
                collector.flush();
                collector.close();
            }
            return true;
        } catch (IOException e) {
            Logger.log(messageBase + 417, "Exception: " + e);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }
}

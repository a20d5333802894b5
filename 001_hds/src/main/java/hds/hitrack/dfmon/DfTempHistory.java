/*
 * Keeps a CSV file of storage temperature history per device. updateHistory reads the settings,
 * then loads the existing file into per-device lists, merges newer entries from each device's log
 * block, and writes every list back under the same file name. Loading comes first so that history
 * older than the device log is kept. Lists are stored in histories under the serial column plus
 * "_n", and n grows when that serial appears with different site, type, name or location fields.
 */
package hds.hitrack.dfmon;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

final class DfTempHistory {

    private static final int maxRecords = 90000;
    
    // Column indexes of the Storage Temperature History csv file:
    
    private static int siteIdIndex = 0;
    private static int deviceTypeIndex = 1;
    private static int serialIndex = 2;
    private static int nameIndex = 3;
    private static int locationIndex = 4;
    private static int dateIndex = 5;
    private static int timeIndex = 6;
    private static int temperatureIndex = 7;
    private static int outOfRangeIndex = 8;
    private static int columnCount = 9;
    
    private static final String[] csvHeader = new String[] {             
        "SiteID",
        "Device-Type",
        "Serial",
        "Name",
        "Location",
        "Date",
        "Time",
        "Temperature-degC",
        "Out-of-Range?"         // false or true 
    };
    
    
    /**
     * DeviceTempHistory.writeCsv reads this as its cutoff, and updateHistory resets it from
     * configuration with a default of 90.
     */
    static long retentionDays = 90L;
    
    private static boolean enabled = true;
    
    private static String csvFileName = "StorageTempHistory.csv";
    
    private int numDevices = 0;
    private CsvFile csvFile = new CsvFile(csvFileName);
    private HashMap histories = new HashMap();


    
    private void mergeRecords() {
        // The devices with Storage Temperature history, keyed by serial:
        HashMap devices = new HashMap();
        
        // Walks every device record, takes only those whose flags masked with 0xff0 equal 192 or
        // 208, and keeps one record per value of field 3.
        for (DeviceRecord rec = (DeviceRecord) DeviceRecord.first(); rec != null; rec = (DeviceRecord) rec.next()) {
            
            // if this device doesn't have Storage Temperature history, don't add it:
            int traits;
            if (((traits = rec.getFlags() & 0xff0) == 192) || 
                    (traits == 208)) {
                String name = rec.getField(3);
                
                DeviceRecord dev1;
                if ((dev1 = (DeviceRecord) devices.get(name)) == null) {
                    devices.put(name, rec);
                    continue;
                }
                
                // We map out the duplicate devices with the same name by forwarding only the best
                // candidate for the latest history entry:
                boolean replace = false;
                 
                // a device whose status nibble is 3 is replaced by one whose status nibble isn't:
                if (((dev1.getFlags() & 0xf) == 3) && 
                        ((rec.getFlags() & 0xf) != 3)) {
                    replace = true;
                }
                else {
                    
                    // compare to only the most recently created history;                
                    DeviceTempHistory hist = null; 
                    // determine the latest list data in histories for the same device:
                    String key;
                    DeviceTempHistory dtr;
                    // Scans index 0 upward to the first gap, up to 200, to find the
                    // highest-numbered list for this field value.
                    for (int i = 0; i < 200; i++) {
                        key = name + "_" + i;
                        if ((dtr = (DeviceTempHistory) histories.get(key)) == null) {
                            break;
                        }
                        else {
                            hist = dtr;
                        }
                    }
                    
                    // The newer record wins only on a strictly higher score; a tie, or no list at
                    // all, keeps the record seen first.
                    if (hist != null) {
                        int probe1 = matchScore(rec, hist);
                        int probe2 = matchScore(dev1, hist);
                        if (probe1 > probe2) {
                            replace = true;
                        }
                    }
                }

                if (replace) {
                    devices.put(name, rec);
                }
            }
        }
        
        String key;
        DeviceTempHistory dtr, hist;
        
        for (Iterator iter = (new TreeSet(devices.keySet())).iterator(); iter.hasNext();) {
            key = (String) iter.next();
            DeviceRecord dev = (DeviceRecord) devices.get(key);
            
            String[] extras = new String[5];
            extras[0] = dev.getField(4);
            extras[1] = dev.getTypeName();
            extras[2] = dev.getField(3); // serial
            extras[3] = dev.getField(0);
            extras[4] = dev.getField(1);
            
            long mostRecent = 0L;
            hist = null;
            dtr = null;
            
            // find the last entry in histories with the same serial:
            
            for (int i = 0; hist == null; i++) {
                // If the serial has no list, index 0 is created and counted, with mostRecent left
                // at 0. Otherwise the last list supplies mostRecent, and if its fields differ from
                // the device's current ones, a new list opens at the gap, for example X_2 after
                // X_0 and X_1; that list still takes only entries newer than X_1's last sample.
                key = dev.getField(3) + "_" + i;
                if (histories.get(key) == null) {
                    if (dtr == null) {
                        hist = new DeviceTempHistory(extras, i);
                        histories.put(key, hist);
                        numDevices++;
                    }
                    else {
                        // set to previous
                        hist = dtr;
                        mostRecent = (dtr.samples == null || dtr.samples.size() < 1) ? 0L : ((DateStamp) dtr.samples.getLast()).timestamp;
                        if (!dtr.matchesKey(extras)) {
                            hist = new DeviceTempHistory(extras, i);
                            histories.put(key, hist);
                        }
                    }
                    break;
                }
                else {
                    dtr = (DeviceTempHistory) histories.get(key);
                    hist = null;
                }
            }
            
            addNewEntries(dev, hist, mostRecent);
        }
    }
    
    /**
     * With mostRecent at 1,000,000 ms, only entries after 1,050,000 are added.
     */
    private static void addNewEntries(DeviceRecord dev, DeviceTempHistory hist, long mostRecent) {
        long limit = mostRecent + 50000;  // 50 seconds
        Logger.log(90401, "Add New Entries after " + ByteUtils.formatDate(new Date(limit), ByteUtils.DATE_FORMAT));
        byte[] block;
        if ((block = dev.getConfigControl().readBlock(4119552)) == null) {
            return;
        }
        
        byte b;
        // The entry count is the big-endian word at byte 16, and entries are 48 bytes each from
        // byte 32. The loop stops at the first entry whose date bytes would pass the end of the
        // block, so an overlarge count cannot read beyond it.
        int offset, count = (int) ByteUtils.readBigEndian(block, 16, 4);
        long time;
        Date ts;
        StringBuilder sb;
        for (int i = 0; i < count; i++) {
            offset = 32 + i * 48;  // offset of log record i
            if (offset + 38 > block.length) {
                break;
            }
            
            ts = new Date(0L);
            sb = new StringBuilder(12); // yymmddhhmmss 
            
            // dates  are BCD encoded in the message.
            for (int j = offset + 32; j < offset + 38; j++) {
                // Each byte gives two digits, so 0x25 appends "25"; entry bytes 32 to 37 make the
                // 12-digit string.
                b = block[j];
                sb.append((char) ('0' + (b >> 4 & 0x0f)));
                sb.append((char) ('0' + (b & 0x0f)));
            }
            
            // If parsing fails, ts stays at epoch 0, which is never above limit, so the entry is
            // dropped.
            try {
                ts = ByteUtils.DATE_PARSER.parse(sb.toString());
            }
            catch (ParseException pe) {
            }
            
            if ((time = ts.getTime()) > limit) {
                // The temperature comes from entry byte 16 and the flag from byte 19.
                hist.addSample(time, block[offset + 16], block[offset + 19]);                
            }
        }
    }
    
    /**
     * Type is worth 40 and site, name and location 20 each, so a full match scores 100 and a match
     * on type and location alone scores 60.
     */
    private static int matchScore(DeviceRecord dev, DeviceTempHistory hist) {
        int score = 0;
        
        if (dev.getField(4).equals(hist.siteId)) {
            score += 20;
        }
        
        if (dev.getTypeName().equals(hist.deviceType)) {
            score += 40;
        }
        
        if (dev.getField(0).equals(hist.name)) {
            score += 20;
        }
        
        if (dev.getField(1).equals(hist.location)) {
            score += 20;
        }
        
        return score;
    }
    
    private boolean loadHistory() {
        String key;
        DeviceTempHistory hist;
        int i = 0;
        boolean headerMayBePresent = true;
        key = "";
        String[] row;
        
        while ((row = csvFile.readRow()) != null) {
            if (row.length != columnCount) {
                Logger.log(90201, "Discarding History Record: (" + row.length + ") " + csvFile.currentLine());
                continue;
            }
            
            // account for possible header row:
            if (headerMayBePresent) {
                // Only the first well-formed row is tested as a header, by its device-type column.
                headerMayBePresent = false;
                if (row[deviceTypeIndex].equals(csvHeader[deviceTypeIndex])) {
                    continue; // skip header row
                }
            }
            
            // The index resets, and numDevices grows, each time the serial differs from the
            // previous row's serial.
            if (!row[serialIndex].equals(key)) {
                i = 0;
                key = row[serialIndex];
                numDevices++;
            }
            
            boolean success = false;
            
            // Probes serial_i upward from the current index: a matching list takes the row, a
            // missing index gets a new list, and a list with other fields moves on to the next
            // index. The value of i carries over to the serial's following rows.
            while (!success) {               
                if (((hist = (DeviceTempHistory) histories.get(key + "_" + i)) != null) && hist.matchesKey(row)) {
                    hist.addRecord(row);
                    success = true;
                }
                else if (hist == null) {
                    hist = new DeviceTempHistory(row, i);
                    histories.put(key + "_" + i, hist);
                    hist.addRecord(row);
                    success = true;
                }
                else {
                    hist = null;
                    i++;
                }
            }           
        }
        
        return true;
    }


    final void updateHistory() {
        // Settings are read on every call, and the file object is rebuilt even when history is
        // disabled.
        enabled = ConfigManager.getBoolean("DFTempHistoryEnable");
        csvFileName = ConfigManager.getStringOrDefault("DFTempHistoryName", csvFileName);
        csvFile = new CsvFile(csvFileName);
        DfTempHistory.retentionDays = (long) ConfigManager.getIntOrDefault("DFTempHistoryDays", 90);
        
        if (!enabled) {
            return;
        }
        
        long start = new Date().getTime();
                
        loadHistory();
        mergeRecords();
        int dataRows = writeCsv();
        
        Logger.log(90101, "Updated DF Temperature History CSV (" + 
                csvFileName + ") numDevices: " + numDevices + " numTempLists: " + histories.size() +
                " numRecords: " + dataRows + " Time (mSec): " + (new Date().getTime() - start));
    }
    
    private int writeCsv() {
        CsvFile out = new CsvFile(csvFileName);
        
        out.writeRow(csvHeader);
        
        Iterator iter = (new TreeSet(histories.keySet())).iterator();
        int sum = 0;
        
        while (iter.hasNext()) {
            sum += ((DeviceTempHistory) histories.get(iter.next())).writeCsv(out);
        }
        
        out.close();
        
        return sum;
    }

}

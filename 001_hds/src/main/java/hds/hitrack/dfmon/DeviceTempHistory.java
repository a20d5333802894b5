/*
 * Holds one device's temperature samples in ascending timestamp order, keyed by five text fields.
 * DfTempHistory fills it from CSV rows through addRecord and from device log entries through
 * addSample, and both paths go through insertSample, which keeps the order and merges samples with
 * equal timestamps. writeCsv then writes out the samples that are still inside the retention
 * window.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

final class DeviceTempHistory {

    private static final int maxSampleCount = 90000;
    
    String siteId;
    String deviceType;
    private String serialNumber;
    String name;
    String location;
    private int index = 0;
    
    LinkedList samples = new LinkedList();
    

    
    /**
     * extras holds site, type, serial, name and location in that order; when the array is null or
     * short, the exception is swallowed and fields not yet reached stay empty.
     */
    DeviceTempHistory(String[] extras, int idx) {
        index = idx;
        siteId = "";
        deviceType = "";
        serialNumber = "";
        name = "";
        location = "";
        
        try {
            siteId = extras[0];
            deviceType = extras[1];
            serialNumber = extras[2];
            name = extras[3];
            location = extras[4];
        }
        catch (Exception e) {
            // no-op
        }
        Logger.log(90401, "Create DfTempRecords: " + serialNumber + "_" + index);
    }
     
    private void insertSample(DateStamp stamp) {
        DateStamp sample = null;
        // A sample later than the last one is appended without a scan, so only out-of-order
        // samples walk the list.
        if ((samples.size() > 0) && (((DateStamp) samples.getLast()).timestamp >= stamp.timestamp)) {
            // insert the new stamp in ascending timestamp order;
            // for equal timestamps keep the entry with the higher value:
            
            if (((DateStamp) samples.getFirst()).timestamp > stamp.timestamp) {
                samples.add(0, stamp);
            }
            else {
                ListIterator iter = samples.listIterator();
                while (iter.hasNext()) {
                    // Example: with timestamps 10, 20 and 30, inserting 25 stops at 30, where
                    // nextIndex() is 3, so it goes in at index 2. Inserting 20 with a higher value
                    // replaces the stored value and flag rather than adding an entry.
                    if ((sample = (DateStamp) iter.next()).timestamp < stamp.timestamp) {
                        continue;
                    }
                    else if (sample.timestamp == stamp.timestamp) {
                        if (stamp.value > sample.value) {
                            sample.value = stamp.value;
                            sample.flag = stamp.flag;
                        }
                        return;  
                    }
                    else {
                        samples.add(iter.nextIndex() - 1 , stamp);
                        return;
                    }
                }
                
                samples.add(stamp);
            }
        }
        else {
            samples.add(stamp);
        }
    }
    
    final void addSample(long time, byte temperature, byte flag) {
        insertSample(new DateStamp(time, temperature, flag));
    }
    
    /**
     * Needs at least five non-null entries; key arrays and CSV rows both put these fields in the
     * first five columns.
     */
    final boolean matchesKey(String[] extras) {
        if (extras[0].equals(siteId) && extras[1].equals(deviceType) &&
                extras[2].equals(serialNumber) && extras[3].equals(name) &&
                extras[4].equals(location)) {
                return true;
        }
        else {
            return false;
        }
    }
    
    private String keyString() {
        return siteId + "/" + deviceType + "/" + serialNumber + "/" + name + "/" + location;
    }
    
    final long latestTime() {
        // Returns 0 for an empty list, which lets every log entry count as newer.
        if (!(samples == null || samples.size() < 1)) {
            return ((DateStamp) samples.getLast()).timestamp;
        }
        else {
            return 0L;
        }
    }
    
    final void addRecord(String[] row) {
        DateStamp stamp = new DateStamp(row);
        // A row whose date, time or value can't be read is left out.
        if (stamp.valid)
            insertSample(stamp);
    }
    
    final int writeCsv(CsvFile out) {
        
        String[] fields = new String[9];
        fields[0] = siteId;
        fields[1] = deviceType;
        fields[2] = serialNumber;
        fields[3] = name;
        fields[4] = location;
        
        // The cutoff is now minus retentionDays days, so 90 days is 7,776,000,000 ms earlier;
        // older samples are left out of the output but stay in the list.
        long discardDate = (new Date().getTime()) - (DfTempHistory.retentionDays * 24L * 3600L * 1000L);
        
        Logger.log(90100, "Write CSV, key: " + this.serialNumber + "-" + index + " ListCount: " + samples.size() +
                " discard Date: " + ByteUtils.formatDate(new Date(discardDate), ByteUtils.DATE_FORMAT));
        
        int sum = 0;
        if (samples != null && samples.size() > 0) {
            
            for (Iterator iter = samples.iterator(); iter.hasNext();) {
                DateStamp stamp = (DateStamp) iter.next();    
                if (stamp.timestamp >= discardDate) {
                    Date time = new Date(stamp.timestamp);
                    fields[5] = DateStamp.dateFormat.format(time);
                    fields[6] = DateStamp.timeFormat.format(time);
                    fields[7] = Short.toString(stamp.value);
                    fields[8] = stamp.flag ? "true" : "false";
                    out.writeRow(fields);
                    sum++;
                }
            }
        }
        
        // Returns the count of data rows written.
        return sum;
    }
}

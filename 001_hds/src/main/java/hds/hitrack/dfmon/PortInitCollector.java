/*
 * Converts the port section of every monitor point in a performance dump into rows of
 * PortInit.csv. configure sets the entry count from the model type and writes the header row.
 * readRecords is called once per monitor point on the shared dump stream. It reads and only logs a
 * 32-byte section header, then reads that many 64-byte entries. Each entry gives six unsigned
 * 32-bit counts and sizes and three unsigned 64-bit response times, which go through readUint64 as
 * BigInteger since they can exceed the range of long. flush sorts the buffered records and writes
 * those with any non-zero field, and close ends the file.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/********************************************************************
 * Reads the port entries of each monitor point; each monitor point
 * holds a 32 byte header followed by <i>recordCount</i> entries,
 * each representing a row of PortInit.csv.
 ********************************************************************/
public final class PortInitCollector extends PerfCollector {

    private int recordSize;
    private byte[] buffer;
    /**
     * Stays 0 for unlisted model types; then only the 32-byte header of each section is read.
     */
    private int recordCount = 0;
    private int bytesRead;
    private CsvFile csvWriter;
    /**
     * Records from all monitor points are held here until flush.
     */
    private ArrayList records = new ArrayList();
    private static final int defaultCode = 90000;

    /********************************************************************
     * @param directory
     *            the reporting directory
     ********************************************************************/
    PortInitCollector(String directory) {
        this.fileName = "PortInit.csv";
        this.directory = directory;
        this.header = new ArrayList();
        header.add("Time");
        header.add("Port");
        header.add("Total IO Count");
        header.add("Input IO Count");
        header.add("Output IO Count");
        header.add("Total Transfer Size");
        header.add("Input Transfer Size");
        header.add("Output Transfer Size");
        header.add("Total Response Time");
        header.add("Input Response Time");
        header.add("Output Response Time");
        this.csvWriter = new CsvFile(directory + File.separator + fileName);
    }

    /********************************************************************
     * @param modelType
     *            the model type detected from the dump
     * @return always return true
     ********************************************************************/
    @Override
    final boolean configure(int modelType) {
        // Types 1 to 3 give 128 entries, 4 gives 16 and 5 gives 8; other values leave the count
        // unchanged.
        switch (modelType) {
            case 1:
            case 2:
            case 3:
                recordCount = 128;
                break;
            case 4:
                recordCount = 16;
                break;
            case 5:
                recordCount = 8;
                break;
        }
        // defaultCode + 100 logs as 90100, the same code the other collectors use when opening a
        // file.
        Logger.log(defaultCode + 100, "Opening file " + directory + File.separator + fileName);
        // The header is written once per configure call and must precede the rows that flush
        // writes.
        csvWriter.writeRow((String[]) header.toArray(new String[header.size()]));
        return true;
    }

    /********************************************************************
     * @param stamp
     *            the date-time stamp for this monitor point
     * @param in
     *            the input stream to read from
     * @return true if read was successful; false if IO error
     ********************************************************************/
    @Override
    final boolean readRecords(Date stamp, FileInputStream in) {
        try {
            // recordSize is reassigned per read: 32 for the section header, then 64 for each
            // entry.
            recordSize = 32;
            buffer = new byte[recordSize];
            // Only a return of zero or less counts as the end here; a positive count below 32 is
            // accepted as it is.
            bytesRead = in.read(buffer, 0, recordSize);
            if (bytesRead <= 0) {
                in.close();
                return false;
            }
            // The header bytes are only logged, never decoded.
            if (ConfigManager.hasFlags(0x00040000)) {
                Logger.log(defaultCode + 101, "Appending to " + fileName);
                Logger.log(defaultCode + 102, StringUtil.formatBytes(buffer, 0, buffer.length, true));
            }

            for (int i = 0; i < recordCount; i++) {
                PortInitRecord record = new PortInitRecord();
                record.timestamp = stamp;
                // The entry's position in the section becomes the Port column.
                record.index = i;
                recordSize = 64;
                buffer = new byte[recordSize];
                bytesRead = in.read(buffer, 0, recordSize);
                // As with the header, only a return of zero or less stops the loop and closes the
                // shared stream.
                if (bytesRead <= 0) {
                    in.close();
                    return false;
                }
                if (ConfigManager.hasFlags(0x00040400)) {
                    Logger.log(defaultCode + 103, StringUtil.formatBytes(buffer, 0, buffer.length, true));
                }

                // Counters are little-endian unsigned 32-bit values. IO counts sit at bytes 0, 4
                // and 8, bytes 12 to 15 are skipped, and transfer sizes follow at 16, 20 and 24.
                // For example, 00 01 00 00 at bytes 0 to 3 gives 256.
                long totalcount = ((buffer[3] << 24) & 0xff000000 | (buffer[2] << 16) & 0x00ff0000 | (buffer[1] << 8) & 0x0000ff00 | (buffer[0]) & 0x000000ff) & 0xFFFFFFFFL;
                long incount = ((buffer[7] << 24) & 0xff000000 | (buffer[6] << 16) & 0x00ff0000 | (buffer[5] << 8) & 0x0000ff00 | (buffer[4]) & 0x000000ff) & 0xFFFFFFFFL;
                long outcount = ((buffer[11] << 24) & 0xff000000 | (buffer[10] << 16) & 0x00ff0000 | (buffer[9] << 8) & 0x0000ff00 | (buffer[8]) & 0x000000ff) & 0xFFFFFFFFL;
                long totalsize = ((buffer[19] << 24) & 0xff000000 | (buffer[18] << 16) & 0x00ff0000 | (buffer[17] << 8) & 0x0000ff00 | (buffer[16]) & 0x000000ff) & 0xFFFFFFFFL;
                long insize = ((buffer[23] << 24) & 0xff000000 | (buffer[22] << 16) & 0x00ff0000 | (buffer[21] << 8) & 0x0000ff00 | (buffer[20]) & 0x000000ff) & 0xFFFFFFFFL;
                long outsize = ((buffer[27] << 24) & 0xff000000 | (buffer[26] << 16) & 0x00ff0000 | (buffer[25] << 8) & 0x0000ff00 | (buffer[24]) & 0x000000ff) & 0xFFFFFFFFL;
                 
                // Each offset names the last byte of an eight-byte little-endian field, so the
                // three response times occupy bytes 32 to 39, 40 to 47 and 48 to 55; bytes 56 to
                // 63 are not decoded.
                BigInteger totalrt = readUint64(buffer, 39);
                BigInteger inrt = readUint64(buffer, 47);
                BigInteger outrt = readUint64(buffer, 55);

                record.totalIoCount = "" + totalcount;
                record.inputIoCount = "" + incount;
                record.outputIoCount = "" + outcount;
                record.totalTransferSize = "" + totalsize;
                record.inputTransferSize = "" + insize;
                record.outputTransferSize = "" + outsize;
                // BigInteger.toString gives the full unsigned decimal, which flush compares with
                // "0" like the other fields.
                record.totalResponseTime = totalrt.toString();
                record.inputResponseTime = inrt.toString();
                record.outputResponseTime = outrt.toString();

                records.add(record);
            }
            return true;
        } catch (IOException e) {
            // The exception is logged under code 90404 and false is returned; the stream stays
            // open.
            Logger.logException(defaultCode + 404, e, "stacktrace:");
        }
        return false;
    }

    /********************************************************************
     * Writes all records that are not all zero to the CSV file.
     * 
     * @return always returns true
     ********************************************************************/
    @Override
    final boolean flush() {
        // Sorted by PortInitRecord's compareTo before any row is written.
        Collections.sort(records);
        SimpleDateFormat sdf;
        PortInitRecord record;
        ArrayList currentRow = new ArrayList();
        for (int i = 0; i < records.size(); i++) {
            currentRow.clear();
            record = (PortInitRecord) records.get(i);
            // A row is dropped only when all nine fields are "0".
            if (!(record.totalIoCount.equals("0") && record.inputIoCount.equals("0") && record.outputIoCount.equals("0") && record.totalTransferSize.equals("0") && record.inputTransferSize.equals("0") && record.outputTransferSize.equals("0") && record.totalResponseTime.equals("0") && record.inputResponseTime.equals("0") && record.outputResponseTime.equals("0"))) {
                // Times come out as month/day/year with a 24-hour clock.
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                currentRow.add(StringUtil.formatDate(record.timestamp, sdf));
                // Column order matches the constructor's header: time, port index, the six counts
                // and sizes, then the three response times.
                currentRow.add("" + record.index);
                currentRow.add(record.totalIoCount);
                currentRow.add(record.inputIoCount);
                currentRow.add(record.outputIoCount);
                currentRow.add(record.totalTransferSize);
                currentRow.add(record.inputTransferSize);
                currentRow.add(record.outputTransferSize);
                currentRow.add(record.totalResponseTime);
                currentRow.add(record.inputResponseTime);
                currentRow.add(record.outputResponseTime);
                csvWriter.writeRow((String[]) currentRow.toArray(new String[currentRow.size()]));
            }
        }
        return true;
    }

    /********************************************************************
     * Closes the CSV file.
     ********************************************************************/
    @Override
    final void close() {
        csvWriter.close();
    }

    /********************************************************************
     * Reads the eight bytes ending at offset in reverse order and
     * returns them as an unsigned big-endian value.
     ********************************************************************/
    private static BigInteger readUint64(byte[] bytes, int offset) {
        // The offset must be at least 7 and inside the array, otherwise indexing throws; offset 39
        // copies bytes 39 down to 32 into result[0] to result[7].
        byte[] result = new byte[8];
        // Reversing the bytes turns the little-endian field into the big-endian order that
        // BigInteger expects.
        for (int i = 0; i < 8; i++){
            result[i]=bytes[offset-i];
        }
        // The byte array is read as an unsigned magnitude. For example, bytes 32 to 39 of 01 00 00 00
        // 00 00 00 00 give 1, while 0x80 at byte 39 with zeros below gives 9223372036854775808.
        return new BigInteger(1, result);
    }
}

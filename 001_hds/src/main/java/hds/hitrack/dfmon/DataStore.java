/*
 * Keeps records in one random-access file: a 32-byte header (an int, two version chars, three
 * timestamps) followed by records, each written as a kind char, a body the entry writes itself,
 * and the three-byte EOR_MARKER. open() must run first; it creates the lock, checks or converts
 * the header and loads non-deleted records into a QueueNode list ordered by file position.
 * rebuildAddressList() copies unmarked nodes into two sorted arrays so getSpecific2() can
 * binary-search by position before reading the file. findSpace() or findBrSpace() picks a position
 * by reusing a marked node of the same kind or taking end of file, and writeRecord() writes there
 * and links the entry.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

/*
 * DataStore. Primary class for all storage actions
 *
 *
 */
final class DataStore {
    private static final int BUFFER_SIZE = 16000;

    /**
     * Expected major version char of the header; open() compares it and MINOR_VERSION with the two
     * chars read after the header int, and any mismatch leads to conversion, archiving or a fatal
     * error.
     */
    private static char MAJOR_VERSION = '8';

    private static char MINOR_VERSION = '7';


    /**
     * Keeps the low 14 bits of a stored kind char, which is what typeName and readRecord dispatch
     * on; DELETED_FLAG is bit 0x4000 of the same char, so a stored 0x4002 masks to kind 2 with the
     * deleted bit set.
     */
    private static char TYPE_MASK = 0x3fff;

    /**
     * Kind codes with the same numeric values as the case labels in typeName and readRecord; those
     * switches use the numbers directly.
     */
    private static char OLD_DEVICE_TYPE = 0x01;

    private static char DEVICE_PORT_TYPE = 0x02;

    private static char FILE_RELAY_TYPE = 0x03;

    private static char BYTE_RECORD_TYPE = 0x05;

    private static char PAGECODE_700_TYPE = 0x08;

    private static char PAGECODE_800_TYPE = 0x09;

    private static char PAGECODE_850_TYPE = 0x0a;

    private static char FC_CONN_UNIT_TYPE = 0x10;

    private static char FC_CONN_REVISION_TYPE = 0x11;

    private static char FC_CONN_SENSOR_TYPE = 0x12;

    private static char HNAS_SMU_SERVER_TYPE = '&';

    private static char HNAS_SMU_NODE_TYPE = '\'';

    private static char BROCADE_SYSTEM_TYPE = '0';

    private static char BROCADE_SENSOR_TYPE = '1';

    private static char BROCADE_PORT_TYPE = '2';

    private static char BROCADE_FRU_TYPE = '3';

    private static char FIBRE_INTERFACE_TYPE = '4';

    private static char FOUNDRY_SYS_TYPE = 'I';

    private static char FOUNDRY_FAN_PS_TYPE = 'J';

    private static char FOUNDRY_ST_CHASSIS_TYPE = 'K';

    private static char CISCO_SYSTEM_TYPE = 'P';

    private static char CISCO_FRU_TYPE = 'Q';

    private static char ENTITY_MIB_TYPE = 'R';

    private static char CISCO_SENSOR_TYPE = 'S';

    private static char CISCO_THRESHOLD_TYPE = 'T';

    private static char CISCO_PORT_TYPE = 'U';

    private static char CISCO_CALLHOME_TYPE = 'V';

    private static char CISCO_CH_PROFILE_TYPE = 'W';

    private static char DF_CONFIG_CTL_TYPE = '`';

    private static char QUANTA_SINO_FAN_TYPE = '\226';

    private static char QUANTA_SINO_FRU_TYPE = '\227';

    private static char QUANTA_SINO_MEMORY_TYPE = '\230';

    private static char QUANTA_SINO_PROCESSOR_TYPE = '\231';

    private static char QUANTA_SINO_SEL_TYPE = 154;

    private static char QUANTA_SINO_SYS_TYPE = 155;

    private static char QUANTA_SINO_TEMP_TYPE = 156;

    private static char QUANTA_SINO_VOLTAGE_TYPE = 157;

    private static char QUANTA_SINO_HDD_TYPE = 158;

    private static char HCP_SYSTEM_TYPE = '\300';

    private static char HCP_NODE_TYPE = '\301';

    private static char HCP_STORAGE_TYPE = '\302';

    private static char HCP_REPLICATION_TYPE = '\303';

    private static char HCP_TENANT_TYPE = '\304';

    private static char HCP_IPMI_TYPE = '\305';

    private static char HCP_BACKEND_TYPE = '\306';

    private static char HCP_STORAGE_COMPONENT_TYPE = '\307';

    private static char HCP_STORAGE_POOL_TYPE = 200;

    private static char HCP_ERASURE_CODING_TYPE = 201;

    private static char HCP_NODE_SSD_TYPE = 202;

    private static char HCP_AW_SYSTEM_TYPE = '\u01C0';

    private static char HCP_AW_NODE_TYPE = '\u01C1';

    private static char HCP_AW_LOCAL_STORAGE_TYPE = '\u01C2';

    private static char HCP_AW_DATA_STORAGE_TYPE = '\u01C3';

    private static char HCP_AW_CLIENT_TYPE = '\u01C4';

    private static char HCP_AW_IPMI_TYPE = '\u01C5';

    private static char SYMPHONY_MAR_INFO_TYPE = '6';

    private static char SYMPHONY_SYS_TYPE = '7';

    private static char SYMPHONY_BLADE_TYPE = '8';

    private static char SYMPHONY_MM_TYPE = '9';

    private static char SYMPHONY_SWITCH_TYPE = ':';

    private static char SYMPHONY_FAN_TYPE = '<';

    private static char SYMPHONY_PS_TYPE = '=';

    private static char SYMPHONY_PCI_RISER_TYPE = '?';

    private static char SYMPHONY_IO_EXPANSION_TYPE = 'B';

    private static char SYMPHONY_IO_PSM_TYPE = 'C';

    private static char SYMPHONY_IO_FAN_TYPE = 'D';

    private static char SYMPHONY_IO_PCIE_TYPE = 'E';

    private static char SYMPHONY_IO_UPPORT_TYPE = 'F';

    private static char HDI_TYPE = 307;

    private static char HDID_TYPE = 308;

    private static char USP_TYPE = 310;

    private static char CB500_TYPE = 311;

    private static char HNAS_SMU_SYS_TYPE = 312;

    private static char CR220_TYPE = 314;

    private static char HTM_CONFIG_TYPE = 315;

    private static char UCP_DIRECTOR_TYPE = 316;

    private static char UCP_ADVISOR_TYPE = 572;

    private static char HCP_SX0_TYPE = 317;

    private static char CB2500_TYPE = 318;

    private static char S2100_TYPE = 320;

    private static char HCI_TYPE = 323;

    private static char HITACHI_DS7000_TYPE = 324;

    private static char HAD_TYPE = 325;

    private static char HCP_CS_TYPE = 326;

    private static char HITACHI_HA800_TYPE = 327;

    private static char DEVICE_DF_TYPE = 257;

    private static char DEVICE_FIBRE_TYPE = 258;

    private static char HM850_DEVICE_TYPE = 260;

    private static char HM900_DEVICE_TYPE = 261;

    /**
     * Deleted bit inside a stored kind char; readRecord passes it to setValues, and open gives no
     * node to a record that carries it.
     */
    private static char DELETED_FLAG = 0x4000;

    private static char SPARE_CHAR;

    /**
     * Written after every record body by writeRecord; readRecord expects it straight after each
     * body and scans forward one byte at a time when it is not there.
     */
    private static byte EOR_MARKER[] = {
        69, 79, 82
    };

    /**
     * Positions of the unmarked cached nodes in ascending order, parallel to cacheEntries;
     * Arrays.binarySearch in getSpecific2 relies on that order. Null before the first rebuild and
     * after clearCache.
     */
    private static long cacheOffsets[] = null;

    /**
     * cacheEntries[i] is the node whose record starts at cacheOffsets[i].
     */
    private static QueueNode cacheEntries[] = null;

    /**
     * Head of the node list in ascending file position; open builds it in file order and
     * writeRecord inserts new nodes before the first node with a greater position.
     */
    private static QueueNode headEntry = null;

    /**
     * Tail pointer used while open appends loaded records; clearCache resets it.
     */
    private static QueueNode lastEntry = null;

    /**
     * When false, insertEntry, rebuildAddressList and the linking step of writeRecord do nothing,
     * so new records reach the file but not the list.
     */
    private static boolean cacheEnabled = true;

    /**
     * First int of the header: 1 for a new store, otherwise the value read from the file, and
     * written back as is by writeHeader.
     */
    private static int headerVersion;

    /**
     * Offset just past the header, 32 for this layout (4 + 2 + 2 + 8 + 8 + 8); records start here
     * and writeRecord rejects any position below it.
     */
    private static long dataEndOffset;

    /**
     * Both in seconds: getTempFileIfDue compares the current epoch second minus lastBackupCheck
     * with this configured interval.
     */
    private static long backupRewriteInterval;

    private static long lastBackupCheck;

    private static RandomAccessFile dataFile;

    private static RandomAccessFile tempFile;

    private static String dataFileName;

    private static String tempFileName;

    /**
     * The three header timestamps, written by writeHeader in this order after the version chars.
     */
    private static Date creationTimestamp;

    private static Date lastCopyTimestamp;

    private static Date cleanUpTimestamp;

    /**
     * Shared monitor for the file and the cache. It is null until open() creates it, so a
     * synchronized block on it before open throws NullPointerException; each open call, including
     * the nested one made during version 1 conversion, replaces it with a new object.
     */
    static Object lock;

    private DataStore() {
    }

    /**
     * Links dse into the position-ordered list: a node already at the same position takes dse and
     * the arrays stay as they are; otherwise a new node goes before the first node with a greater
     * position and the arrays are rebuilt. With nodes at 32 and 300, an entry at 120 is linked
     * between them.
     */
    private static void insertEntry(DataStoreEntry dse) {
        if (!cacheEnabled) {
            return;
        }

        long pos = dse.getPosition();
        QueueNode prevEntry = null;
        QueueNode dte = headEntry;
        for (; dte != null; dte = dte.getNext()) {
            long entryPos = dte.getItem().getPosition();
            if (entryPos == pos) {
                dte.attach(dse);
                dse.setParentStore(dte);
                return;
            }

            // The list is ascending, so the first greater position ends the search; dte then holds
            // the node the new one must precede, or null to append at the end.
            if (entryPos > pos) {
                break;
            }

            prevEntry = dte;
        }

        QueueNode wdte = new QueueNode(dse);
        if (prevEntry == null) {
            headEntry = wdte;
        } else {
            prevEntry.setNext(wdte);
        }

        wdte.setNext(dte);
        rebuildAddressList();
    }

    /**
     * Returns the previous setting so a caller can restore it. Turning the cache on rebuilds the
     * arrays, because rebuilds are skipped while it is off; turning it off leaves the existing
     * arrays as they were.
     */
    static boolean setCacheEnabled(boolean fBoolean) {
        boolean flag = cacheEnabled;
        cacheEnabled = fBoolean;
        if (fBoolean) {
            rebuildAddressList();
        }

        return flag;
    }

    /**
     * Empties the list and drops both arrays. The next node is read before clear() runs on the
     * current one, so the walk never relies on a node after it has been cleared.
     */
    private static void clearCache() {
        if (Settings.hasFlags(16)) {
            Logger.log(16421, "Clearing Cache");
        }

        for (QueueNode dte = headEntry; dte != null; ) {
            QueueNode dte2 = dte.getNext();
            dte.clear();
            dte = dte2;
        }

        lastEntry = null;
        headEntry = null;
        cacheOffsets = null;
        cacheEntries = null;
    }

    /**
     * Empties the cache and closes the file under the lock, ignoring an IOException; unlike
     * closeFile it keeps the dataFile reference.
     */
    static void close() {
        if (dataFile == null) {
            return;
        }

        synchronized (lock) {
            try {
                clearCache();
                dataFile.close();
            } catch (IOException ioexception) {
            }
        }
    }

    /**
     * Closes the file without the lock and without touching the cache, then clears the reference
     * so close() and closeFile() return at once afterwards; if close throws, the reference is
     * kept.
     */
    static void closeFile() {
        if (dataFile == null) {
            return;
        }

        try {
            dataFile.close();
            dataFile = null;
        } catch (Exception ioexception) {
            return;
        }
    }

    /**
     * Builds the arrays in two passes: the first counts unmarked nodes so each array gets exactly
     * that size, the second copies node and position. Example: nodes at 32, 120 (marked) and 300
     * give cacheOffsets {32, 300}; since the list is ascending, the array comes out sorted as
     * binarySearch requires. A node marked at rebuild time is left out of the arrays.
     */
    private static void rebuildAddressList() {
        if (!cacheEnabled) {
            return;
        }

        synchronized (lock) {
            int i = 0;
            for (QueueNode dte = headEntry; dte != null; dte = dte.getNext()) {
                if (!dte.isMarked()) {
                    i++;
                }
            }

            if (Settings.hasFlags(16)) {
                Logger.log(16422, "Create Address List: " + i);
            }
            cacheOffsets = new long[i];
            cacheEntries = new QueueNode[i];
            i = 0;
            for (QueueNode dte1 = headEntry; dte1 != null; dte1 = dte1.getNext()) {
                if (!dte1.isMarked()) {
                    DataStoreEntry dse = dte1.getItem();
                    cacheEntries[i] = dte1;
                    cacheOffsets[i] = dse.getPosition();
                    i++;
                } else if (Settings.hasFlags(16)) {
                    Logger.log(16426, "DSE at " + dte1.getItem().getPosition() + " is deleted");
                }
            }
        }
    }

    /**
     * Builds a label for logging: the deleted bit adds a prefix and the masked kind picks the
     * name. For 0x4002 the result is "(deleted) DevicePort"; a kind with no case gives "UNKNOWN
     * 0x" plus four hex digits of the masked value.
     */
    private static String typeName(int i) {
        String s1 = (i & DELETED_FLAG) == 0 ? "" : "(deleted) ";
        String s2;
        switch (i & TYPE_MASK) {
        case 1: // '\001'
            s2 = "Old Device";
            break;

        case 2: // '\002'
            s2 = "DevicePort";
            break;

        case 3: // '\003'
            s2 = "FileRelay";
            break;

        case 5: // '\005'
            s2 = "Byte-Record";
            break;

        case 8: // '\b'
            s2 = "PageCode-700";
            break;

        case 9: // '\t'
            s2 = "PageCode-800";
            break;

        case 10: // '\n'
            s2 = "PageCode-850";
            break;

        case 16: // '\020'
            s2 = "FC-ConnUnit";
            break;

        case 17: // '\021'
            s2 = "FC-ConnRevision";
            break;

        case 18: // '\022'
            s2 = "FC-ConnSensor";
            break;

        case 38: // '&'
            s2 = "HNAS SMU Server";
            break;

        case 39: // '\''
            s2 = "HNAS SMU Node";
            break;

        case 48: // '0'
            s2 = "Brocade-System";
            break;

        case 49: // '1'
            s2 = "Brocade-Sensor";
            break;

        case 50: // '2'
            s2 = "Brocade-Port";
            break;

        case 51: // '3'
            s2 = "Brocade-FRU";
            break;

        case 52: // '4'
            s2 = "Fibre Interface";
            break;

        case 54: // '6'
            s2 = "Symphony MAR Info";
            break;

        case 55: // '7'
            s2 = "Symphony Sys";
            break;

        case 56: // '8'
            s2 = "Symphony Blade";
            break;

        case 57: // '9'
            s2 = "Symphony MM";
            break;

        case 58: // ':'
            s2 = "Symphony Switch";
            break;

        case 60: // '<'
            s2 = "Symphony Fan";
            break;

        case 61: // '='
            s2 = "Symphony PS";
            break;

        case 63: // '?'
            s2 = "Symphony PCI Riser";
            break;

        case 66: // 'B'
            s2 = "Symphony IO Expansion Chassis";
            break;

        case 67: // 'C'
            s2 = "Symphony IO PSM";
            break;

        case 68: // 'D'
            s2 = "Symphony IO Fan";
            break;

        case 69: // 'E'
            s2 = "Symphony IO PCIe";
            break;

        case 70: // 'F'
            s2 = "Symphony IO UpPort";
            break;

        case 73: // 'I'
            s2 = "Foundry Sys";
            break;

        case 74: // 'J'
            s2 = "Foundry  Fan/PS";
            break;

        case 75: // 'K'
            s2 = "Foundry ST Chassis";
            break;

        case 80: // 'P'
            s2 = "Cisco-System";
            break;

        case 81: // 'Q'
            s2 = "Cisco-FRU";
            break;

        case 82: // 'R'
            s2 = "Entity-MIB";
            break;

        case 83: // 'S'
            s2 = "Cisco-Sensor";
            break;

        case 84: // 'T'
            s2 = "Cisco-Threshold";
            break;

        case 85: // 'U'
            s2 = "Cisco-Port";
            break;

        case 86: // 'V'
            s2 = "Cisco-CallHome";
            break;

        case 87: // 'W'
            s2 = "Cisco-CH-Profile";
            break;

        case 96: // '`'
            s2 = "DFConfigCtl";
            break;

        case 150: 
            s2 = "Quanta Sino Fan";
            break;

        case 151: // '\227'
            s2 = "Quanta Sino FRU";
            break;

        case 152: // '\230'
            s2 = "Quanta Sino Memory";
            break;

        case 153: // '\231'
            s2 = "Quanta Sino Processor";
            break;

        case 154: // '\232'
            s2 = "Quanta Sino SEL";
            break;

        case 155: // '\233'
            s2 = "Quanta Sino Sys";
            break;

        case 156: // '\234'
            s2 = "Quanta Sino Temp";
            break;

        case 157: // '\235'
            s2 = "Quanta Sino Voltage";
            break;

        case 158: // '\236'
            s2 = "Quanta Sino HDD";
            break;

        case 192: // '\300'
            s2 = "HCP-System";
            break;

        case 193: // '\301'
            s2 = "HCP-Node";
            break;

        case 194: // '\302'
            s2 = "HCP-Storage";
            break;

        case 195: // '\303'
            s2 = "HCP-Replication";
            break;

        case 196: // '\304'
            s2 = "HCP-Tenant";
            break;

        case 197: // '\305'
            s2 = "HCP-IPMI";
            break;

        case 198: // '\306'
            s2 = "HCP-Backend";
            break;

        case 199: // '\307'
            s2 = "HCP-StorageComponent";
            break;

        case 200: 
            s2 = "HCP-StoragePool";
            break;

        case 201: 
            s2 = "HCP-ErasureCoding";
            break;

        case 202: 
            s2 = "HCP-NodeSsd";
            break;

        case 257: 
            s2 = "Device DF";
            break;

        case 258:
            s2 = "Device Fibre";
            break;

        case 260:
            s2 = "HM850 Device";
            break;

        case 261:
            s2 = "HM900 Device";
            break;

        case 307:
            s2 = "HDI";
            break;

        case 308:
            s2 = "HDID";
            break;

        case 310:
            s2 = "USP";
            break;

        case 311:
            s2 = "CB500";
            break;

        case 312:
            s2 = "HNAS SMU Sys";
            break;

        case 314:
            s2 = "CR220";
            break;

        case 315:
            s2 = "HTM Config";
            break;

        case 316:
            s2 = "UCP Director";
            break;

        case 317:
            s2 = "HCP Sx0";
            break;

        case 318:
            s2 = "CB2500";
            break;

        case 320:
            s2 = "S2100";
            break;

        case 323:
            s2 = "HCI";
            break;

        case 324:
            s2 = "Hitachi Advanced Server DS7000";
            break;

        case 325:
            s2 = "HAD";
            break;

        case 326:
            s2 = "HCP-CS";
            break;

        case 327:
            s2 = "Hitachi Advanced Server HA800";
            break;

        case 448: 
            s2 = "HCP-AW-System";
            break;

        case 449: 
            s2 = "HCP-AW-Node";
            break;

        case 450: 
            s2 = "HCP-AW-LocalStorage";
            break;

        case 451: 
            s2 = "HCP-AW-DataStorage";
            break;

        case 452: 
            s2 = "HCP-AW-Client";
            break;

        case 453: 
            s2 = "HCP-AW-IPMI";
            break;

        case 572: 
            s2 = "UCP Advisor";
            break;

        default:
            s2 = "UNKNOWN 0x" + ByteUtils.toHex(i & TYPE_MASK, 4);
            break;
        }
        return s1 + s2;
    }

    private static void emptyHook() {
    }

    /**
     * Starts an empty store in place: the cache is dropped, the file deleted and reopened,
     * creation and clean-up times set to now, last copy set to the epoch, and a new header
     * written. Nothing is read back, so the list stays empty. An IOException goes to fatalError.
     */
    static void clearDataStore() {
        synchronized (lock) {
        try {
            clearCache();
            dataFile.close();
            File file = new File(dataFileName);
            // A failed delete is only logged; the file is then reopened with its old bytes, its
            // first 32 bytes are overwritten by the header, and dataEndOffset below becomes the
            // whole old length.
            if (!file.delete()) {
                Logger.log(16601, "Cannot Delete DataStore!");
            }
            dataFile = new RandomAccessFile(dataFileName, "rw");
            cleanUpTimestamp = creationTimestamp = new Date();
            lastCopyTimestamp = new Date(0L);
            writeHeader();
            // After a successful delete this is the 32-byte header length, so records start right
            // after the header.
            dataEndOffset = dataFile.length();
        } catch (IOException ioexception) {
            HitDFmon.fatalError(901, "CANNOT CLEAR DATASTORE - " + ioexception.getMessage());
        }
        }
    }

    /**
     * Reads the length under the lock. An interrupted read becomes ThreadInterruptedError; any
     * other IOException goes to fatalError, and if that call comes back the method returns 0.
     */
    private static long getFileLength() {
        synchronized (lock) {
            long l = 0L;
            try {
                l = dataFile.length();
            } catch (InterruptedIOException intioexception) {
                throw new ThreadInterruptedError(true);
            } catch (IOException ioexception) {
                HitDFmon.fatalError(16902, "CANNOT DETERMINE DATASTORE LENGTH: " + ioexception.getMessage());
            }
            return l;
        }
    }

    /**
     * Picks where a new record of kind c1 will be written. Nodes are searched in list order, so
     * the marked node of that kind with the lowest position wins and is unmarked and released;
     * otherwise the current file length, the end-of-file spot where writeRecord appends, is
     * returned. Example: with marked kind-2 nodes at 120 and 400, two calls with kind 2 return 120
     * and then 400. The arrays are not rebuilt here.
     */
    static long findSpace(char c1) {
        synchronized (lock) {
            QueueNode dte = headEntry;
            for (; dte != null; dte = dte.getNext()) {
                if (dte.isMarked() && dte.getKind() == c1) {
                    // Unmarking before returning keeps a later call from handing out the same
                    // slot.
                    dte.unmarkAndRelease();
                    long reusedPos = dte.getItem().getPosition();
                    if (Settings.hasFlags(16)) {
                        Logger.log(16427, "findSpace() reuses " + reusedPos);
                    }
                    return reusedPos;
                }
            }

            long l = getFileLength();
            if (Settings.hasFlags(16)) {
                Logger.log(16427, "findSpace() uses EOF " + l);
            }
            return l;
        }
    }

    /**
     * Works like findSpace, but for byte records (kind 5). A freed slot is reused only if its
     * getIntValue() also equals i.
     */
    static long findBrSpace(int i) {
        synchronized (lock) {
            QueueNode dte = headEntry;
            for (; dte != null; dte = dte.getNext()) {
                // Kind '\005' is BYTE_RECORD_TYPE; a freed slot whose int value differs from i is
                // passed over even though its kind matches.
                if (dte.isMarked() && dte.getKind() == '\005' && dte.getIntValue() == i) {
                    dte.unmarkAndRelease();
                    long reusedPos = dte.getItem().getPosition();
                    if (Settings.hasFlags(16)) {
                        Logger.log(16427, "findSpace(BR) reuses " + reusedPos);
                    }
                    return reusedPos;
                }
            }

            // With no matching freed slot, the new byte record goes at end of file.
            long l = getFileLength();
            if (Settings.hasFlags(16)) {
                Logger.log(16427, "findSpace(BR) uses EOF " + l);
            }
            return l;
        }
    }

    private static QueueNode getHead() {
        return headEntry;
    }

    static Date getCleanUpTimestamp() {
        return cleanUpTimestamp;
    }

    static Date getCreationDate() {
        return creationTimestamp;
    }

    static Date getLastCopyTimestamp() {
        return lastCopyTimestamp;
    }

    /**
     * Returns the next unmarked record after dse whose kind is in ac, or null when none is left;
     * null for dse starts at the head, so a full walk passes each result back in. A non-null dse
     * must be linked to a node through getParentStore, since the walk goes on from that node's
     * successor. An empty ac never matches and yields null.
     */
    static DataStoreEntry nextRecord(DataStoreEntry dse, char ac[]) {
        QueueNode dte;
        synchronized (lock) {
            dte = headEntry;
            if (dse != null) {
                dte = dse.getParentStore().getNext();
            }
            for (; dte != null; dte = dte.getNext()) {
                if (!dte.isMarked()) {
                    // For ac = {2, 3} the first unmarked node of kind 2 or 3 after the start is
                    // returned; list order is file order, so results come in ascending position.
                    for (int i = 0; i < ac.length; i++) {
                        if (dte.getKind() == ac[i]) {
                            if (Settings.hasFlags(16)) {
                                Logger.log(16423, "Next DSE Type 0x" + ByteUtils.toHex(dte.getKind(), 4) + " at " + dte.getItem().getPosition());
                            }
                            return dte.getItem();
                        }
                    }

                }
            }

        }
        if (Settings.hasFlags(16) && dse != null) {
            Logger.log(16424, "getNext(" + dse.getPosition() + ") returns null");
        }
        return null;
    }

    /**
     * Returns the record that starts at offset l. Zero gives null, acting as a "no record" value
     * since offset 0 lies inside the header. A hit in the arrays returns the cached entry itself;
     * a miss reads the record from the file at l as a new object that is not linked into the list.
     */
    static DataStoreEntry getSpecific2(long l) {
        synchronized (lock) {
            if (l == 0L) {
                return null;
            }
            if (Settings.hasFlags(16)) {
                Logger.log(16425, "getSpecific( 0x" + ByteUtils.toHex(l, 8) + ")");
            }
            int i;
            // binarySearch returns a negative insertion point when l is absent, which sends the
            // lookup to the file. For cacheOffsets {32, 300}, l = 300 gives index 1 and l = 120
            // gives -2.
            if (cacheOffsets != null && (i = Arrays.binarySearch(cacheOffsets, l)) >= 0) {
                if (Settings.hasFlags(16)) {
                    Logger.log(16425, "getSpecific( 0x" + ByteUtils.toHex(l, 8) + ") returns index: " + i);
                }
                return cacheEntries[i].getItem();
            }
           // The seek and the read both happen under the lock, so the file pointer cannot move between them.
           seekTo(l);
           return readRecord();
        }
    }

    /**
     * Prepares the store and must run before any method that synchronizes on lock. It reads file
     * names and the backup interval from Settings, creates or checks the header, then reads
     * records from dataEndOffset until readRecord returns null, appending each non-deleted one to
     * the list. flag matters only for another version with major char '2' or above: false archives
     * the old file and starts anew, true makes the mismatch fatal.
     */
    static void open(boolean flag) {
        lock = new Object();
        // Epoch seconds, so the first backup becomes due one full interval after opening.
        lastBackupCheck = (new Date()).getTime() / 1000L;
        headerVersion = 1;
        try {
            dataFileName = Settings.getString("DFFileStore");
            tempFileName = Settings.getString("DFTempStore");
            backupRewriteInterval = Settings.getInt("BackupRewrite");
        } catch (ConfigException fdconfigexception) {
            HitDFmon.fatalError(16903, "FAILED TO CONFIGURE" + fdconfigexception.getMessage());
        }
        try {
            dataFile = new RandomAccessFile(dataFileName, "rw");
                // An empty file is a new store: it gets a header and records begin right after it.
                if (dataFile.length() == 0L) {
                headerVersion = 1;
                cleanUpTimestamp = creationTimestamp = new Date();
                lastCopyTimestamp = new Date(0L);
                writeHeader();
                dataEndOffset = dataFile.length();
            } else {
                // Reads the 32-byte header in the order writeHeader writes it, leaving the pointer
                // at the first record.
                headerVersion = dataFile.readInt();
                char fileMajor = dataFile.readChar();
                char fileMinor = dataFile.readChar();
                creationTimestamp = new Date(dataFile.readLong());
                cleanUpTimestamp = new Date(dataFile.readLong());
                lastCopyTimestamp = new Date(dataFile.readLong());
                dataEndOffset = dataFile.getFilePointer();
                // A header of another version is converted when it is 1.2, archived when the major
                // char is '2' or above and flag is false, and fatal otherwise.
                if (fileMajor != MAJOR_VERSION || fileMinor != MINOR_VERSION) {
                    if (fileMajor == '1' && fileMinor == '2') {
                        dataFile.close();
                        // convertVersion1Store calls open(false) on a new empty file; when it
                        // returns, this call goes on with the dataFile and dataEndOffset set up by
                        // that nested call and reloads the list from the converted file.
                        convertVersion1Store();
                    } else if (fileMajor >= '2' && !flag) {
                        archiveOldStore(fileMajor, fileMinor);
                        Settings.ensureHttpsTransports(fileMajor, fileMinor, MAJOR_VERSION, MINOR_VERSION);
                    } else {
                        HitDFmon.fatalError(16904, "WRONG MAJOR/MINOR DIVISION !");
                    }
                }
            }
        } catch (Exception exception) {
            HitDFmon.fatalError(16905, "CANNOT INITIALISE HEADER BLOCK: " + exception);
        }
     // Needed after a conversion, whose last write leaves the pointer at the end of the file
     // rather than at the first record.
     seekTo(dataEndOffset);
        QueueNode dte = null;
        headEntry = null;
        DataStoreEntry dse;
        while ((dse = readRecord()) != null) {
            // Records flagged deleted are read past but get no node, so they are neither cached
            // nor offered for reuse by findSpace.
            if (!dse.isDeleted()) {
                lastEntry = new QueueNode(dse);
                dse.setParentStore(lastEntry);
                if (headEntry == null) {
                    headEntry = lastEntry;
                } else {
                    dte.setNext(lastEntry);
                }
                dte = lastEntry;
            }
        }
        // onLoaded runs only after the list and arrays are complete, so a lookup by position made
        // from it finds the loaded records in the cache.
        rebuildAddressList();
        for (QueueNode dte1 = headEntry; dte1 != null; dte1 = dte1.getNext()) {
            dte1.getItem().onLoaded();
        }
    }

    /**
     * Returns tempFileName at most once per backupRewriteInterval seconds and null otherwise; a
     * due call restarts the interval. With an interval of 3600 and lastBackupCheck 1000, a call at
     * second 4599 returns null and one at 4600 returns the name and sets lastBackupCheck to 4600.
     */
    static String getTempFileIfDue() {
        long l;
        if ((l = (new Date()).getTime() / 1000L) - lastBackupCheck >= backupRewriteInterval) {
            lastBackupCheck = l;
            return tempFileName;
        } else {
            return null;
        }
    }

    /**
     * Renames the version 1 store to the temporary name, opens an empty store through open(false),
     * then copies qualifying version 1 records into it as DeviceRecords. Any existing temporary
     * file is deleted first, since renaming onto an existing file can fail.
     */
    private static void convertVersion1Store() {
        RandomAccessFile randomaccessfile = null;
        try {
            File file = new File(dataFileName);
            File file1;
            (file1 = new File(tempFileName)).delete();
            if (!file.renameTo(file1)) {
                HitDFmon.fatalError(16928, "Cannot Create Temporary DataStore!");
            }
            randomaccessfile = new RandomAccessFile(tempFileName, "r");
            // The nested open(false) finds an empty file at dataFileName and writes a new header,
            // so writeRecord below appends after it.
            open(false);
            // Skips the 32-byte header of the version 1 file.
            byte abyte0[] = new byte[32];
            randomaccessfile.read(abyte0);
            // Each pass reads one fixed-layout version 1 record field by field; fields that are
            // not kept are still read to move the pointer on. The loop has no exit test and ends
            // only when a read throws.
            do {
                randomaccessfile.readInt();
                String name = DataStoreEntry.readFixedString(randomaccessfile, 40);
                String site = DataStoreEntry.readFixedString(randomaccessfile, 40);
                DataStoreEntry.readFixedString(randomaccessfile, 5);
                String serial = DataStoreEntry.readFixedString(randomaccessfile, 7);
                String type = DataStoreEntry.readFixedString(randomaccessfile, 8);
                randomaccessfile.readInt();
                int j = randomaccessfile.readInt();
                int k = randomaccessfile.readInt();
                byte abyte2[] = new byte[30];
                byte abyte3[] = new byte[512];
                randomaccessfile.readInt();
                randomaccessfile.readInt();
                randomaccessfile.readByte();
                randomaccessfile.readByte();
                String portA = DataStoreEntry.readFixedString(randomaccessfile, 40);
                String portBRaw = DataStoreEntry.readFixedString(randomaccessfile, 40);
                randomaccessfile.readFully(abyte2);
                randomaccessfile.readFully(abyte3);
                new Date(randomaccessfile.readLong());
                new Date(randomaccessfile.readLong());
                new Date(randomaccessfile.readLong());
                new Date(randomaccessfile.readLong());
                new Date(randomaccessfile.readLong());
                new Date(randomaccessfile.readLong());
                // Only records with j non-zero and bit 0x80 of k set are copied. A blank portBRaw is
                // passed on as null.
                if (j != 0) {
                    String portB = portBRaw.trim().length() <= 0 ? null : portBRaw;
                    DeviceRecord devicedfrecord = new DeviceRecord(name, site, serial, type, portA, portB);
                    if ((k & 0x80) != 0) {
                        devicedfrecord.updateStatus(15, 3);
                        writeRecord(devicedfrecord);
                    }
                }
            } while (true);
        } catch (Exception exception) {
            // End of file is the normal way out of the loop and is not reported; any other
            // exception is fatal. The temporary file is closed here, on the loop's only way out.
            if (exception.getClass().getName().equals("java.io.EOFException")) {
            } else {
                HitDFmon.fatalError(916, "FAILED TO READ Version 1 DataStore - " + exception);
            }
            try {
                if (randomaccessfile != null) {
                    randomaccessfile.close();
                }
            } catch (IOException ioexception) {
            }
        }
    }

    /**
     * Moves an old-version store aside and starts a new one under the configured name. The archive
     * name is "DFSTORE_V", the major char, "R", the minor char, "_" and a date stamp, so '7' and
     * '5' give "DFSTORE_V7R5_" plus the stamp; having no directory part, it resolves against the
     * working directory. If the name exists, suffixes "_A", "_B" and on are tried. A backup is
     * then written to tempFileName.
     */
    private static void archiveOldStore(char oldMajor, char oldMinor) {
        File file = null;


        String s = "DFSTORE_" + "V" + oldMajor + "R" + oldMinor;

        String s1 = s + "_" + ByteUtils.formatDate(new Date(), ByteUtils.FILE_STAMP_FORMAT);
        String s2 = s1;
        for (char suffix = 'A'; suffix < 'Z'; suffix++) {
            file = new File(s2);
            if (!file.exists()) {
                break;
            }
            s2 = s1 + "_" + suffix;
        }

        Logger.log(16217, "Renaming Old " + "V" + oldMajor + "R" + oldMinor + " DataStore to " + s2);
        // close() empties the cache and closes the file, so the file is no longer held open when
        // it is renamed.
        close();
        File file1;
        if (!(file1 = new File(dataFileName)).renameTo(file)) {
            HitDFmon.fatalError(16931, "CANNOT ARCHIVE DATASTORE");
        }
        try {
            dataFile = new RandomAccessFile(dataFileName, "rw");
        } catch (FileNotFoundException filenotfoundexception) {
            HitDFmon.fatalError(16931, "CANNOT RECREATE DATASTORE");
        }
        // The new header carries the current version chars but the header int and timestamps read
        // from the old file; dataEndOffset keeps the value read from the old header, which matches
        // the 32 bytes written here.
        writeHeader();
        DataStoreRotator datastorerotator;
        (datastorerotator = new DataStoreRotator()).writeBackup(tempFileName);
    }

    /**
     * Reads one record at the current file pointer, which the caller must have set to a record
     * start: a kind char, a body read by the constructor chosen from the masked kind, then the
     * three marker bytes. Returns null at end of file, and also for a kind with no case, since no
     * entry is constructed then.
     */
    private static DataStoreEntry readRecord() {
        byte abyte0[] = new byte[3];
        long l = -1L;
        int i = 0;
        DataStoreEntry dse = null;
        synchronized (lock) {
            try {
                l = dataFile.getFilePointer();
                // At end of data this read throws EOFException, handled below as the normal end
                // rather than an error.
                char c1 = dataFile.readChar();
                if (Settings.hasFlags(16)) {
                    Logger.log(16406, "Read: " + typeName(c1) + "  from 0x" + ByteUtils.toHex(l, 8));
                }
                // the deleted flag is masked off before dispatching on the type
                switch (c1 & TYPE_MASK) {
                case 2: // '\002'
                    dse = new NetworkAddress(dataFile);
                    break;

                case 3: // '\003'
                    dse = new FileRelayRecord(dataFile);
                    break;

                case 5: // '\005'
                    dse =  new DataBlock(dataFile);
                    break;

                case 9: // '\t'
                    dse = new DfArray(dataFile);
                    break;

                case 10: // '\n'
                    dse = new FrameDevice(dataFile);
                    break;

                case 16: // '\020'
                    dse = new FcConnUnitRecord(dataFile);
                    break;

                case 17: // '\021'
                    dse = new FcConnRevisionRecord(dataFile);
                    break;

                case 18: // '\022'
                    dse = new FcConnSensorRecord(dataFile);
                    break;

                case 38: // '&'
                    dse = new HnasCluster(dataFile);
                    break;

                case 39: // '\''
                    dse = new HnasSmuNodeRecord(dataFile);
                    break;

                case 48: // '0'
                    dse = new BrocadeSys(dataFile);
                    break;

                case 49: // '1'
                    dse = new BrocadeSensor(dataFile);
                    break;

                case 50: // '2'
                    dse = new BrocadePortRecord(dataFile);
                    break;

                case 51: // '3'
                    dse = new BrocadeFru(dataFile);
                    break;

                case 52: // '4'
                    dse = new FibreIFace(dataFile);
                    break;

                case 54: // '6'
                    dse = new SymphonyMarInfoRecord(dataFile);
                    break;

                case 55: // '7'
                    dse = new SymphonySys(dataFile);
                    break;

                case 56: // '8'
                    dse = new SymphonyBladeRecord(dataFile);
                    break;

                case 57: // '9'
                    dse = new SymphonyMmRecord(dataFile);
                    break;

                case 58: // ':'
                    dse = new SymphonySwitchRecord(dataFile);
                    break;

                case 60: // '<'
                    dse = new SymphonyFanRecord(dataFile);
                    break;

                case 61: // '='
                    dse = new SymphonyPsRecord(dataFile);
                    break;

                case 63: // '?'
                    dse = new SymphonyPciRiserRecord(dataFile);
                    break;

                case 66: // 'B'
                    dse = new PzSystemData(dataFile);
                    break;

                case 67: // 'C'
                    dse = new SymphonyIoPsm(dataFile);
                    break;

                case 68: // 'D'
                    dse = new SymphonyIoFan(dataFile);
                    break;

                case 69: // 'E'
                    dse = new SymphonyIoPcie(dataFile);
                    break;

                case 70: // 'F'
                    dse = new SymphonyIoUpPortRecord(dataFile);
                    break;

                case 73: // 'I'
                    dse = new FoundrySysRecord(dataFile);
                    break;

                case 74: // 'J'
                    dse = new FoundryFanPsRecord(dataFile);
                    break;

                case 75: // 'K'
                    dse = new FoundryStChassisRecord(dataFile);
                    break;

                case 80: // 'P'
                    dse = new CiscoSys(dataFile);
                    break;

                case 81: // 'Q'
                    dse = new FruEntry(dataFile);
                    break;

                case 82: // 'R'
                    dse = new Entity(dataFile);
                    break;

                case 83: // 'S'
                    dse = new Sensor(dataFile);
                    break;

                case 84: // 'T'
                    dse = new SensorReading(dataFile);
                    break;

                case 85: // 'U'
                    dse = new Port(dataFile);
                    break;

                case 96: // '`'
                    dse =  new ResponseHandler(dataFile);
                    break;

                case 150: 
                    dse = new QuantaSinoFan(dataFile);
                    break;

                case 151: 
                    dse = new QuantaSinoFru(dataFile);
                    break;

                case 152: 
                    dse = new QuantaSinoMemoryRecord(dataFile);
                    break;

                case 153: 
                    dse = new QuantaSinoProcessorRecord(dataFile);
                    break;

                case 154: 
                    dse = new QuantaSinoSelRecord(dataFile);
                    break;

                case 155: 
                    dse = new QuantaSinoSysRecord(dataFile);
                    break;

                case 156: 
                    dse = new QuantaSinoTempRecord(dataFile);
                    break;

                case 157: 
                    dse = new QuantaSinoVoltageRecord(dataFile);
                    break;

                case 158: 
                    dse = new QuantaSinoHddRecord(dataFile);
                    break;

                case 192: 
                    dse = new HcpSystem(dataFile);
                    break;

                case 193: // '\301'
                    dse =  new HcpNode(dataFile);
                    break;

                case 194: // '\302'
                    dse =  new HcpStorageRecord(dataFile);
                    break;

                case 195: // '\303'
                    dse = new HcpReplicationRecord(dataFile);
                    break;

                case 196: // '\304'
                    dse = new Tenant(dataFile);
                    break;

                case 197: // '\305'
                    dse = new IpmiEntry(dataFile);
                    break;

                case 198: // '\306'
                    dse = new HcpBackend(dataFile);
                    break;

                case 199: // '\307'
                    dse = new HcpStorageComponent(dataFile);
                    break;

                case 200: 
                    dse = new StoragePool(dataFile);
                    break;

                case 201: 
                    dse = new HcpErasureCoding(dataFile);
                    break;

                case 202: 
                    dse = new NodeSsd(dataFile);
                    break;

                case 257: 
                    dse = new DeviceRecord(dataFile);
                    break;

                case 258:
                    dse = new FibreDevice(dataFile);
                    break;

                case 260:
                    dse = new VspGfDevice(dataFile);
                    break;

                case 261:
                    dse = new VspE990Monitor(dataFile);
                    break;

                case 307:
                    dse = new HdiCollector(dataFile);
                    break;

                case 308:
                    dse = new TelemetryReporter(dataFile);
                    break;

                case 310:
                    dse =  new IcmpDevice(dataFile);
                    break;

                case 311:
                    dse =  new Cb500Record(dataFile);
                    break;

                case 312:
                    dse = new HsmuDumpFetch(dataFile);
                    break;

                case 314:
                    dse = new Cr220Record(dataFile);
                    break;

                case 315:
                    dse = new HtmConfigData(dataFile);
                    break;

                case 316:
                    dse =  new UcpDirector(dataFile);
                    break;

                case 317:
                    dse = new DumpFileStore(dataFile);
                    break;

                case 318:
                    dse = new Cb2500Record(dataFile);
                    break;

                case 320:
                    dse = new S2100Record(dataFile);
                    break;

                case 323:
                    dse =  new HciPoller(dataFile);
                    break;

                case 324:
                    dse =  new Ds7000Record(dataFile);
                    break;

                case 325:
                    dse = new AutomatorCollector(dataFile);
                    break;

                case 326:
                    dse = new HcpCsCollector(dataFile);
                    break;

                case 327:
                    dse = new HpeDumpCollector(dataFile);
                    break;

                case 448: 
                    dse = new JpSystemData(dataFile);
                    break;

                case 449: 
                    dse = new HcpAwNodeRecord(dataFile);
                    break;

                case 450: 
                    dse = new HcpAwLocalStorageRecord(dataFile);
                    break;

                case 451: 
                    dse = new HcpAwDataStorageRecord(dataFile);
                    break;

                case 452: 
                    dse = new HcpAwClientRecord(dataFile);
                    break;

                case 453: 
                    dse = new HcpAwIpmiRecord(dataFile);
                    break;

                case 572: 
                    dse = new ReportCollector(dataFile);
                    break;

                // No body is read for an unknown kind, so the marker search below starts right
                // after the kind char and steps over the whole body byte by byte.
                default:
                    Logger.log(16607, "UNKNOWN TYPE: 0x" + ByteUtils.toHex(c1, 4) + ", AT " + l + ",  0x" + ByteUtils.toHex(l, 8));
                    break;
                }

                dataFile.read(abyte0, 0, 3);
                // expectedEnd is the offset just past the first three bytes read, where the record was
                // expected to end. After a forward scan it is still this offset, not the offset
                // past the marker that was found.
                long expectedEnd = dataFile.getFilePointer();
                // Slides a three-byte window one byte at a time until it equals the marker,
                // counting skipped bytes in i. A record at 32 with a 50-byte body has its marker
                // at 84 to 86, giving expectedEnd 87 and i = 0; two stray bytes before the marker
                // give i = 2 and leave the pointer at 89.
                for (; abyte0[0] != EOR_MARKER[0] || abyte0[1] != EOR_MARKER[1] || abyte0[2] != EOR_MARKER[2]; i++) {
                    abyte0[0] = abyte0[1];
                    abyte0[1] = abyte0[2];
                    abyte0[2] = dataFile.readByte();
                }

                if (i > 0) {
                    Logger.log(16608, "NO EOR FOR " + typeName(c1) + " AT " + expectedEnd + "(0x" + Long.toHexString(expectedEnd) + ") ='" + new String(abyte0) + "', Scan Forward: " + i);
                }
                if (dse != null) {
                    // setValues gets the record start, the expected end offset, and whether the
                    // deleted bit was set in the stored kind.
                    dse.setValues(l, expectedEnd, (c1 & DELETED_FLAG) != 0);
                }
            } catch (InterruptedIOException intioexception) {
                throw new ThreadInterruptedError(true);
            } catch (IOException ioexception) {
                // End of file, whether at a kind char or during the marker scan, ends reading with
                // null instead of a fatal error.
                if (ioexception.getClass().getName().equals("java.io.EOFException")) {
                   return null;
                }
                Logger.log(16609, "Exception name: " + ioexception.getClass().getName());
                HitDFmon.fatalError(16910, "CANNOT READ DATASTORE: " + ioexception);
            }
        }
        return dse;
    }

    /**
     * Rewrites the 32-byte header at offset 0 from the static fields; the two chars written equal
     * MAJOR_VERSION and MINOR_VERSION. It leaves the pointer at 32, so code that reads or writes
     * records afterwards must seek first, as writeRecord and getSpecific2 do.
     */
    private static void writeHeader() {
        synchronized (lock) {
            try {
                dataFile.seek(0L);
                dataFile.writeInt(headerVersion);
                dataFile.writeChar('8');
                dataFile.writeChar('7');
                dataFile.writeLong(creationTimestamp.getTime());
                dataFile.writeLong(cleanUpTimestamp.getTime());
                dataFile.writeLong(lastCopyTimestamp.getTime());
            } catch (InterruptedIOException intioexception) {
                throw new ThreadInterruptedError(true);
            } catch (IOException ioexception) {
                HitDFmon.fatalError(16911, "FAILED TO REWRITE HEADER RECORD");
            }
        }
    }

    /**
     * Moves the shared file pointer without taking the lock; getSpecific2 calls it inside its own
     * synchronized block and open calls it before loading. An interrupted seek becomes
     * ThreadInterruptedError and other IOExceptions go to fatalError.
     */
    private static void  seekTo(long l) {
        try {
            dataFile.seek(l);
        } catch (InterruptedIOException intioexception) {
            throw new ThreadInterruptedError(true);
        } catch (IOException ioexception) {
            HitDFmon.fatalError(16912, "CANNOT SEEK: " + ioexception);
        }
    }

    /**
     * Persists the new value at once by rewriting the whole header; writeHeader takes the lock for
     * the file write.
     */
    static void setCleanUpTimestamp(Date date) {
        cleanUpTimestamp = date;
        writeHeader();
        Logger.log(16111, "Update CleanUp Timestamp");
    }

    /**
     * Same as setCleanUpTimestamp for the last-copy time, without the log entry.
     */
    static void setLastCopyTimestamp(Date date) {
        lastCopyTimestamp = date;
        writeHeader();
    }

    // Names under which other classes call the methods of this class.
    static long allocateRecord(char kind) {
        // Allocates nothing itself: returns the position findSpace picks, either a reused slot of
        // this kind or the current end of file.
        return findSpace(kind);
    }

    static long reservePosition(char kind) {
        return findSpace(kind);
    }

    static DataStoreEntry get(long position) {
        // Returns null for position 0, otherwise the cached or freshly read record at that offset.
        return getSpecific2(position);
    }

    static DataStoreEntry find(long position) {
        return getSpecific2(position);
    }

    static DataStoreEntry lookup(long position) {
        return getSpecific2(position);
    }

    static DataStoreEntry getSpecific(long position) {
        return getSpecific2(position);
    }

    static DataStoreEntry getRecord(long position) {
        return getSpecific2(position);
    }

    static DataStoreEntry create(DataStoreEntry after, char[] kinds) {
        // Creates no record: returns the next existing unmarked record of one of kinds after
        // after, or from the head when after is null, exactly as nextRecord does.
        return nextRecord(after, kinds);
    }

    static DataStoreEntry newRecord(DataStoreEntry after, char[] kinds) {
        return nextRecord(after, kinds);
    }

    static long save(DataStoreEntry dse) {
        // The result is the file length after the write, not the position of the record.
        return writeRecord(dse);
    }

    static long store(DataStoreEntry dse) {
        return writeRecord(dse);
    }

    static long saveDevice(DataStoreEntry dse) {
        return writeRecord(dse);
    }

    static long saveAddress(DataStoreEntry dse) {
        return writeRecord(dse);
    }

    static long register(DataStoreEntry dse) {
        return writeRecord(dse);
    }

    static long registerDevice(DataStoreEntry dse) {
        return writeRecord(dse);
    }

    /** Stores the device after its logon settings were cleared. */
    static long disableAuthentication(DataStoreEntry dse) {
        // Only writes dse as given; it changes no field of the entry itself.
        return writeRecord(dse);
    }

    /**
     * Writes dse at its own position as kind char, body and marker, makes sure the list holds it,
     * and returns the file length afterwards. The position must already be set, normally by
     * findSpace or findBrSpace. Example: a record placed at end of file 500 with a 40-byte body
     * fills bytes 500 to 544, and the call returns 545, the next end-of-file position findSpace
     * would hand out.
     */
    static long writeRecord(DataStoreEntry dse) {
        // A null entry writes nothing and just reports the current file length.
        if (dse == null) {
            return getFileLength();
        }

        // Offsets below dataEndOffset fall inside the 32-byte header and would overwrite it.
        if (dse.getPosition() < dataEndOffset) {
            HitDFmon.fatalError(16913, "DATASTORE START ADDRESS NOT VALID, TYPE 0x" + ByteUtils.toHex(dse.getEntryTypeChar(), 2));
            ErrorReport.throwAndRecord();
        }

        synchronized (lock) {
            char c1 = dse.getEntryTypeChar();
            if (Settings.hasFlags(16)) {
                Logger.log(16414, "Writing " + typeName(c1) + " record at 0x" + ByteUtils.toHex(dse.getPosition(), 8));
            }

            try {
                dataFile.seek(dse.getPosition());
                dataFile.writeChar(c1);
                dse.dataStoreWrite(dataFile);
                dataFile.write(EOR_MARKER);
            } catch (InterruptedIOException intioexception) {
                throw new ThreadInterruptedError(true);
            } catch (IOException ioexception) {
                HitDFmon.fatalError(16915, "UNABLE TO WRITE ENTRY: " + ioexception);
            }

            QueueNode dte;
            // A record not yet linked to a node is placed in the ordered list here the same way
            // insertEntry does it; a record already linked only becomes its node's item when the
            // node holds another object.
            if ((dte = dse.getParentStore()) == null) {
                if (cacheEnabled) {
                    long pos = dse.getPosition();
		    QueueNode dte2 =headEntry;
                    QueueNode prevEntry = null;
                    while (true) {     
                        if (dte2 != null) {  
                            long entryPos = dte2.getItem().getPosition();
                            // This record sits at the same position as a cached entry, such as a
                            // slot handed out by findSpace. The entry takes the new record, and
                            // the address list is not rebuilt.
                            if (entryPos == pos) {
                                dte2.attach(dse);
                                dse.setParentStore(dte2);
                                break;
                            }

                            // Equal positions were handled above, so this steps past every smaller
                            // position; the loop stops at the first greater position or at the end
                            // of the list, and the new node goes there.
                            if (entryPos <= pos) {
                                prevEntry = dte2;
                                dte2 = dte2.getNext();
                                continue;
                            }
                        }

                        QueueNode wdte = new QueueNode(dse);
                        if (prevEntry == null) {
                            headEntry = wdte;
                        } else {
                            prevEntry.setNext(wdte);
                        }

                        wdte.setNext(dte2);
                        // A new node adds a cached position, so the arrays must be rebuilt for
                        // getSpecific2 to find it.
                        rebuildAddressList();
                        break;
                    }
                }
            } else if (dte.getItem() != dse) {
                dte.setItem(dse);
            }
        }
        // Measured after the write, so for an appended record this is the offset just past its
        // marker.
        return getFileLength();
    }

}

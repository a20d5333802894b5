/*
 * Models one storage platform as a polled device, with two paths. An SNMP state machine reads the
 * system scalars and then the node, SSD, IPMI, storage, tenant, replication, backend, component,
 * pool and erasure-coding tables into the fields array and ten subObjects maps. A second path uses
 * HTTPS against the device's /mapi management API to prepare, download and register log bundles
 * and health check reports. After configure(), fetch() builds each request from the current state
 * and parseResponse() stores the reply and picks the next state, so the two alternate. The MIB
 * version read in the system group decides which metric lists, fields, groups and report sections
 * apply.
 */
package hds.hitrack.dfmon;

import ipworks.Header;
import ipworks.HeaderList;
import ipworks.Http;
import ipworks.IPWorksException;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Each object keeps per-device poll cursors, such as state, queued OIDs and positions. The batch
 * sizes, the log period and the memory-check flag are static, so every instance shares them. They
 * are read from configuration, and for the batch sizes only the first read counts.
 */
final class HcpSystem extends PollingDevice {

/**
 * Passed, together with 64, to every HttpEventHandler built for the management API, so the mark,
 * prepare, status, download and cancel requests all use handlers set up the same way.
 */
private static final int	HTTP_EVENT_BASE				= 0x15F90;
	/**
	 * CODE_n holds n and is used as a slot index into fields. Each _B twin carries the same number
	 * as its plain twin and serves only as a stop index when the code picks how far the system
	 * group reaches for a given MIB version.
	 */
	private static int CODE_0 = 0;
	private static int CODE_1 = 1;
	private static int CODE_2 = 2;
	private static int CODE_3 = 3;
	private static int CODE_4 = 4;
	private static int CODE_5 = 5;
	private static int CODE_6 = 6;
	private static int CODE_7 = 7;
	private static int CODE_8 = 8;
	private static int CODE_9 = 9;
	private static int CODE_10 = 10;
	private static int CODE_11 = 11;
	private static int CODE_12 = 12;
	private static int CODE_13 = 13;
	private static int CODE_14 = 14;
	private static int CODE_15 = 15;
	private static int CODE_16 = 16;
	private static int CODE_17 = 17;
	private static int CODE_18 = 18;
	private static int CODE_19 = 19;
	private static int CODE_20 = 20;
	private static int CODE_21 = 21;
	private static int CODE_22 = 22;
	private static int CODE_23 = 23;
	private static int CODE_24 = 24;
	private static int CODE_25 = 25;
	private static int CODE_26 = 26;
	private static int CODE_27 = 27;
	private static int CODE_28 = 28;
	private static int CODE_29 = 29;
	private static int CODE_30 = 30;
	private static int CODE_31 = 31;
	private static int CODE_32 = 32;
	private static int CODE_33 = 33;
	private static int CODE_34 = 34;
	private static int CODE_34_B = 34;
	private static int CODE_35 = 35;
	private static int CODE_36 = 36;
	private static int CODE_37 = 37;
	private static int CODE_38 = 38;
	private static int CODE_39 = 39;
	private static int CODE_40 = 40;
	private static int CODE_41 = 41;
	private static int CODE_42 = 42;
	private static int CODE_43 = 43;
	private static int CODE_44 = 44;
	private static int CODE_45 = 45;
	private static int CODE_46 = 46;
	private static int CODE_47 = 47;
	private static int CODE_48 = 48;
	private static int CODE_48_B = 48;
	private static int CODE_49 = 49;
	private static int CODE_50 = 50;
	private static int CODE_51 = 51;
	private static int CODE_52 = 52;
	private static int CODE_53 = 53;
	private static int CODE_54 = 54;
	private static int CODE_55 = 55;
	private static int CODE_55_B = 55;
	private static int CODE_56 = 56;
	private static int CODE_57 = 57;
	private static int CODE_58 = 58;
	private static int CODE_59 = 59;
	private static int CODE_60 = 60;
	private static int CODE_61 = 61;
	private static int CODE_62 = 62;
	private static int CODE_63 = 63;
	private static int CODE_64 = 64;
	private static int CODE_65 = 65;
	private static int CODE_65_B = 65;
	private static int CODE_66 = 66;
	private static int CODE_66_B = 66;
	private static int CODE_67 = 67;
	private static int CODE_67_B = 67;
	private static int CODE_68 = 68;
	private static int CODE_69 = 69;
	private static int CODE_70 = 70;
	private static int CODE_71 = 71;
	private static int CODE_72 = 72;
	private static int CODE_73 = 73;
	private static int CODE_74 = 74;
	private static int CODE_75 = 75;
	private static int CODE_76 = 76;
	private static int CODE_77 = 77;
	private static int CODE_78 = 78;
	private static int CODE_78_B = 78;
	private static int CODE_79 = 79;
	private static int CODE_80 = 80;
	private static int CODE_81 = 81;
	private static int CODE_82 = 82;
	private static int CODE_83 = 83;
	private static int CODE_84 = 84;
	private static int CODE_83_B = 83;
	private static int CODE_85 = 85;
	private static int CODE_86 = 86;
	private static int CODE_87 = 87;
	private static int CODE_88 = 88;
	private static int CODE_89 = 89;
	private static int CODE_90 = 90;
	private static int CODE_91 = 91;
	private static int CODE_92 = 92;
	private static int CODE_93 = 93;
	private static int CODE_94 = 94;
	private static int CODE_95 = 95;
	private static int CODE_95_B = 95;
	private static int CODE_96 = 96;
	private static int CODE_97 = 97;
	private static int CODE_98 = 98;
	private static int INDEX_0 = 0;
	private static int INDEX_1 = 1;
	private static int INDEX_2 = 2;
	private static int INDEX_3 = 3;
	private static int INDEX_4 = 4;
	private static int INDEX_5 = 5;
	private static int INDEX_6 = 6;
	private static int INDEX_7 = 7;
	private static int INDEX_8 = 8;
	private static int INDEX_9 = 9;
	private static int INDEX_10 = 10;

	/**
	 * Returned by getPrefixes(). Only slot 0 has text; the other four slots are null.
	 */
	private static String[] labels = new String[] {
			"Node: ", null, null, null, null } ;
	/**
	 * Slot 0 is null, so the enum fields that use these labels have no text for value 0.
	 */
	static final String[] yesNoLabels = new String[] {
			null, "Yes", "No" } ;
	/**
	 * Eight labels matched by position with the eight entries of statusCodesA or statusCodesB in
	 * the status CodeFields built by doFetch.
	 */
	private static final String[] statusLabels = new String[] {
			"Waiting", "Stopped",	"Completed", 	"Ongoing",
			"Running", "Fixing",	"Unrecoverable", "Stopping" } ;
	private static final String[] priorityLabels = new String[] {
			"High",	"Medium", "Low" } ;
	private static final String[] reverseLabels = new String[] {
			"Low", "Medium", "High" } ;
	private static final String[] shortStatusLabels = new String[] {
			"Waiting", "Stopped",	"Completed", 	"Ongoing",
			"Running", "Fixing", "Stopping" } ;
	private static final String[] unknownYesNoLabels = new String[] {
			"Unknown", "Yes", "No" } ;
	private static final String[] adStatusLabels = new String[] {
			null, "Enabled", "Disabled", "Upgraded" } ;
	private static final String[] protocolLabels = new String[] {
			null, "All", "Cloud" } ;
	private static final String[] enabledLabels = new String[] {
			null, "Enabled", "Not Enabled" } ;
	private static final String[] storageLicenseLabels = new String[] {
			"Good", "Violation" } ;
	private static final String[] balancingStatusLabels = new String[] {
			"Waiting", "Stopped",	"Completed", 	"Ongoing",
			"Running", "Fixing",	"Unrecoverable", "Stopping", "Disabled" } ;
	/**
	 * One code per status label. statusCodesB is the same as statusCodesA except for the last two
	 * slots: A ends with CODE_2 and CODE_4, B ends with CODE_3 and CODE_2.
	 */
	private static int[] statusCodesA = new int[] { CODE_4, CODE_4, CODE_1, CODE_1,
						CODE_1, CODE_4, CODE_2, CODE_4 } ;
	private static int[] statusCodesB = new int[] { CODE_4, CODE_4, CODE_1, CODE_1,
						CODE_1, CODE_4, CODE_3, CODE_2 } ;
	/**
	 * Nine codes, one per balancingStatusLabels entry, used by the balancing status field added
	 * from MIB 9.
	 */
	private static int[] balancingCodes = new int[] { CODE_4, CODE_4, CODE_1, CODE_1,
						CODE_1, CODE_4, CODE_2, CODE_2, CODE_4 } ;
	/**
	 * Paired by position with unknownYesNoLabels for the irreparable-objects field.
	 */
	private static int[] irreparableCodes = new int[] { CODE_4, CODE_3, CODE_1 } ;
	private static int[] licenseCodes = new int[] { CODE_4, CODE_1, CODE_3 } ;
	private static int[] adCodes = new int[] { CODE_0, CODE_1, CODE_4, CODE_4 } ;
	private static int[] licenseValues = new int[] { CODE_1, CODE_2 } ;
	private static int[] enabledCodes = new int[] { CODE_0, CODE_1, CODE_4 } ;
	/**
	 * Passed as the last argument of the status CodeFields. It starts with -1, followed by 0
	 * through 6. balancingCodes2 below adds 7 for the nine-state balancing field.
	 */
	private static int[] capacityBalanceCodes = new int[] { -1, CODE_0,
							CODE_1, CODE_2, CODE_3, CODE_4, CODE_5, CODE_6 } ;
	/**
	 * Paired by position with priorityLabels for the Shredding Rate field: High goes with 0,
	 * Medium with 500 and Low with 5000.
	 */
	private static int[] shreddingRates = new int[] { CODE_0, 500, 5000 } ;
	/**
	 * Paired by position with reverseLabels for the Compression Rate field: Low goes with 10,
	 * Medium with 20 and High with 30.
	 */
	private static int[] compressionRates = new int[] { 10, 20, 30 } ;
	private static int[] compressionCodes = new int[] { -1, CODE_0,
							CODE_1, CODE_2, CODE_3, CODE_4, CODE_6 } ;
	private static int[] balancingCodes2 = new int[] { -1, CODE_0,
							CODE_1, CODE_2, CODE_3, CODE_4, CODE_5, CODE_6, CODE_7 } ;

	/**
	 * The same text that parseResponse uses in the systemAdd state when it trims a migration
	 * description.
	 */
	private static final String NO_MIGRATION_TEXT			= "No migration in progress";

	/**
	 * Number of OIDs sent in one batched get during the IPMI and SSD passes. The value -1 means
	 * not yet read; configure() loads each value once for the whole JVM, defaulting to 8.
	 */
	private static int ipmiCount			= -1;
	private static int nodeSsdCount			= -1;
	/**
	 * When configure() finds "hcptotalmemory" in TuneSNMPControl it clears this flag, and the
	 * per-node total-memory pass after the storage pools is then skipped.
	 */
	private static boolean memoryCheckEnabled = true;

	/**
	 * Port given to IpAddressPort together with the IP1 field whenever a /mapi base URL is built.
	 */
	private static final int DEFAULT_PORT = 9090;

	/**
	 * These numbers match the literals that fetchLogStatus and fetchHealthStatus return. -1 is an
	 * error, -2 a reply with the wrong root element and -3 a timeout. 1 means idle, 2 started and
	 * 3 ready for streaming.
	 */
	private static final int RESULT_ERROR = -1;
	private static final int RESULT_INVALID	= -2;
	private static final int RESULT_TIMEOUT = -3;
	private static final int RESULT_CODE_1 = 1;
	private static final int RESULT_CODE_2 = 2;
	private static final int RESULT_CODE_3 = 3;
	private static final int RESULT_CODE_4 = 4;

	/**
	 * Section tag names. isValidFor writes the same texts as literals.
	 */
	private static String SYSTEM_AREA_TAG = "SystemArea";
	private static String NODE_LIST_TAG    = "NodeList";
	private static String NODE_SSD_LIST_TAG   = "NodeSsdList";
	private static String STORAGE_LIST_TAG   = "StorageList";
	private static String REPLICATION_LIST_TAG   = "ReplicationList";
	private static String TENANT_LIST_TAG   = "TenantList";
	private static String IPMI_LIST_TAG    = "IpmiList";
	private static String BACKEND_LIST_TAG    = "BackendList";
	private static String STORAGE_COMPONENT_LIST_TAG    = "StorageComponentList";
	private static String STORAGE_POOL_LIST_TAG    = "StoragePoolList";
	private static String ERASURE_CODING_LIST_TAG    = "ErasureCodingList";

	/**
	 * Subfolder of the FileStore directory. Log and health bundles are saved under FileStore, then
	 * this folder, then the device serial.
	 */
	static String HCP_FOLDER = "HCP";

	private static long pollIntervalSeconds = 60;

	// MIB Root and Metric ranges.
private static RevisionRange rootRange 	= new RevisionRangeFactory(RevisionRange.nodeF, 46);
/**
 * Each range is built from a parent range and a sub-identifier, so the nesting in this block
 * follows the MIB tree under rootRange. The package-visible roots are read by the record classes
 * for their own tables.
 */
static final RevisionRange ROOT_RANGE		= new RevisionRangeFactory(rootRange, 0x01);
static final RevisionRange storageRoot		= new RevisionRangeFactory(rootRange, 0x02);
static final RevisionRange tenantRoot		= new RevisionRange(rootRange, 0x04);
	
/**
 * Three further top-level groups. The system scalars listed in legacyRanges and componentRanges
 * hang mostly under rangeH and rangeJ.
 */
private static RevisionRange rangeH		= new RevisionRangeFactory(rootRange, 0x05);
	private static RevisionRange rangeI		= new RevisionRangeFactory(rootRange, 0x06);
private static RevisionRange rangeJ		= new RevisionRangeFactory(rootRange, 0x07);
	
static final RevisionRange backendRoot		= new RevisionRangeFactory(rootRange, 0x08);
	
	
		/**
		 * Branches under rangeH. Each leaf range here is the parent of one or more scalars in the
		 * two field tables below.
		 */
		private static RevisionRange rangeK		= new RevisionRangeFactory(rangeH, 0x01);
		private static RevisionRange rangeL		= new RevisionRangeFactory(rangeK, 0x01);
		private static RevisionRange rangeM		= new RevisionRangeFactory(rangeH, 0x02);
		private static RevisionRange rangeN		= new RevisionRangeFactory(rangeM, 0x01);
		private static RevisionRange rangeO		= new RevisionRangeFactory(rangeM, 0x02);
		private static RevisionRange rangeP		= new RevisionRangeFactory(rangeH, 0x03);
		private static RevisionRange rangeQ		= new RevisionRangeFactory(rangeP, 0x01);
		private static RevisionRange rangeR		= new RevisionRangeFactory(rangeP, 0x02);

		private static RevisionRange rangeS		= new RevisionRangeFactory(rangeH, 0x04);
		private static RevisionRange rangeT		= new RevisionRangeFactory(rangeS, 0x01);
		private static RevisionRange rangeU		= new RevisionRangeFactory(rangeH, 0x05);
		private static RevisionRange rangeV		= new RevisionRangeFactory(rangeU, 0x01);
		private static RevisionRange rangeW		= new RevisionRangeFactory(rangeH, 0x06);
		private static RevisionRange rangeX		= new RevisionRangeFactory(rangeW, 0x01);

	static final RevisionRange replicationRoot		= new RevisionRangeFactory(rangeH, 0x07);
	
		private static RevisionRange rangeY		= new RevisionRangeFactory(rangeH, 0x08);
		private static RevisionRange rangeZ		= new RevisionRangeFactory(rangeY, 0x01);
		private static RevisionRange rangeAA;
		static {
			new RevisionRange(rangeY, 0x02);
		}
		private static RevisionRange rangeAB	= new RevisionRangeFactory(rangeH, 0x09);
		private static RevisionRange rangeAC	= new RevisionRangeFactory(rangeAB, 0x01);
		private static RevisionRange rangeAD	= new RevisionRangeFactory(rangeAB, 0x02);
		private static RevisionRange rangeAE	= new RevisionRangeFactory(rangeH, 0x0a);
		private static RevisionRange rangeAF	= new RevisionRangeFactory(rangeAE, 0x01);
		private static RevisionRange rangeAG	= new RevisionRangeFactory(rangeAE, 0x02);
		private static RevisionRange rangeAH	= new RevisionRangeFactory(rangeH, 0x0b);
		private static RevisionRange rangeAI	= new RevisionRangeFactory(rangeAH, 0x01);
		private static RevisionRange rangeAJ	= new RevisionRangeFactory(rangeH, 0x0c);
		private static RevisionRange rangeAK	= new RevisionRangeFactory(rangeAJ, 0x01);
		private static RevisionRange rangeAL;
		static {
			new RevisionRangeFactory(rangeAJ, 0x02);
		}
		
static final RevisionRange erasureCodingRoot		= new RevisionRangeFactory(rangeH, 0x0e);
	// The node group also holds the IPMI sensor tables (2 to 6), the storage group the pools (3).
	static final RevisionRange ipmiRoot = ROOT_RANGE, storagePoolRoot = storageRoot;
	/**
	 * Parent of the two balancing scalars at the end of componentRanges.
	 */
	private static RevisionRange rangeAM	= new RevisionRangeFactory(rangeH, 0x0f);
	private static RevisionRange rangeAN	= new RevisionRangeFactory(rangeAM, 0x01);
	
	/**
	 * rangeAO and rangeAP sit under rangeI, and rangeAQ under storageRoot. They hold the
	 * directory, OpenStack and license scalars.
	 */
	private static RevisionRange rangeAO	= new RevisionRangeFactory(rangeI, 0x03);
	private static RevisionRange rangeAP	= new RevisionRangeFactory(rangeI, 0x04);
	private static RevisionRange rangeAQ	= new RevisionRangeFactory(storageRoot, 0x05);

	/**
	 * Parent of most basic system scalars, including the one whose answer ends the legacy group.
	 */
	private static RevisionRange rangeAR	= new RevisionRangeFactory(rangeJ, 0x01);

	/**
	 * Scalars read in the system state. Each entry gives a parent range, a sub-identifier and the
	 * fields slot that receives the value when a response OID matches (see
	 * RevisionRange.findInstance in parseResponse). The entry for slot 34 is the one whose answer
	 * makes parseResponse compute mibVersion and choose the next state.
	 */
	private static final RevisionRange[] legacyRanges = new RevisionRange[] {
		new RevisionRangeImpl(rangeL,  0x01, 3,  1),
		new RevisionRangeImpl(rangeL,  0x02, 4,  1),
		new RevisionRangeImpl(rangeN,  0x01, 5,  1),
		new RevisionRangeImpl(rangeN,  0x02, 6,  1),
		new RevisionRangeImpl(rangeQ,  0x01, 7,  1),
		new RevisionRangeImpl(rangeQ,  0x02, 8,  1), 	
		new RevisionRangeImpl(rangeR,  0x01, 17, 1), 								
		new RevisionRangeImpl(rangeT,  0x01, 9,  1),
		new RevisionRangeImpl(rangeT,  0x02, 10, 1), 
		new RevisionRangeImpl(rangeT,  0x03, CODE_31, 1),
		new RevisionRangeImpl(rangeT,  0x04, CODE_32, 1),
		new RevisionRangeImpl(rangeV,  0x01, 11, 1),
		new RevisionRangeImpl(rangeV,  0x02, 12, 1), 	
		new RevisionRangeImpl(rangeX,  0x01, 13, 1),
		new RevisionRangeImpl(rangeX,  0x02, 14, 1),
		new RevisionRangeImpl(rangeZ,  0x01, 15, 1),
		new RevisionRangeImpl(rangeZ,  0x02, 16, 1), 	
		new RevisionRangeImpl(rangeAC, 0x01, 18, 1),
		new RevisionRangeImpl(rangeAC, 0x02, 19, 1),
		new RevisionRangeImpl(rangeAD, 0x01, 20, 1),
		new RevisionRangeImpl(rangeAD, 0x02, 21, 1),
		new RevisionRangeImpl(rangeAD, 0x03, 22, 1),
		new RevisionRangeImpl(rangeAD, 0x04, 23, 1),
		new RevisionRangeImpl(rangeAD, 0x05, 24, 1),
		new RevisionRangeImpl(rangeAF, 0x01, 25, 1),
		new RevisionRangeImpl(rangeAF, 0x02, 26, 1),
		new RevisionRangeImpl(rangeAG, 0x01, 27, 1),
		new RevisionRangeImpl(rangeAR, 0x01, 0, 1),
		new RevisionRangeImpl(rangeAR, 0x02, 1, 1),
		new RevisionRangeImpl(rangeAR, 0x03, 2, 1),
		new RevisionRangeImpl(rangeAR, 0x06, 28, 1),
		new RevisionRangeImpl(rangeAR, 0x07, 29, 1),
		new RevisionRangeImpl(rangeAR, 0x08, 30, 1),
		new RevisionRangeImpl(rangeAR, 0x09, 33, 1),
		new RevisionRangeImpl(rangeAR, 0x0a, 34, 1),
		} ;

	// Ordered so that each MIB version's fields form a prefix of the list.
	private static final RevisionRange[] componentRanges = new RevisionRange[] {
		new RevisionRangeImpl(rangeAR, 0x0b, CODE_35, 1), 
		new RevisionRangeImpl(rangeAR, 0x0c, CODE_36, 1), 	
		new RevisionRangeImpl(rangeAR, 0x0d, CODE_37, 1),
		new RevisionRangeImpl(rangeAR, 0x0e, CODE_38, 1),
		new RevisionRangeImpl(rangeAR, 0x0f, CODE_39, 1),
		new RevisionRangeImpl(rangeAR, 0x1a, CODE_40, 1), 	
		new RevisionRangeImpl(rangeAI, 0x01, CODE_41, 1),
		new RevisionRangeImpl(rangeAI, 0x02, CODE_42, 1), 	
		new RevisionRangeImpl(rangeAI, 0x03, CODE_43, 1),
		new RevisionRangeImpl(rangeAI, 0x04, CODE_44, 1),
		new RevisionRangeImpl(rangeAI, 0x05, CODE_45, 1),
		new RevisionRangeImpl(rangeAI, 0x06, CODE_46, 1), 	
		new RevisionRangeImpl(rangeAI, 0x07, CODE_47, 1),
		new RevisionRangeImpl(rangeAI, 0x08, CODE_48, 1), 	
		new RevisionRangeImpl(rangeAD, 0x06, CODE_49, 1), 	
		new RevisionRangeImpl(rangeN,  0x03, CODE_50, 1), 	
		new RevisionRangeImpl(rangeN,  0x04, CODE_51, 1), 	
		new RevisionRangeImpl(rangeN,  0x05, CODE_52, 1), 	
		new RevisionRangeImpl(rangeO,  0x01, CODE_53, 1), 	
		new RevisionRangeImpl(rangeO,  0x02, CODE_54, 1), 	
		new RevisionRangeImpl(rangeO,  0x03, CODE_55, 1), 	
		new RevisionRangeImpl(rangeAK, 0x01, CODE_56, 1), 	
		new RevisionRangeImpl(rangeAK, 0x02, CODE_57, 1), 	
		new RevisionRangeImpl(rangeAO, 0x01, CODE_58, 1), 	
		new RevisionRangeImpl(rangeAO, 0x05, CODE_59, 1), 	
		new RevisionRangeImpl(rangeAR, 0x12, CODE_60, 1), 	
		new RevisionRangeImpl(rangeAR, 0x13, CODE_61, 1), 	
		new RevisionRangeImpl(rangeAR, 0x14, CODE_62, 1), 	
		new RevisionRangeImpl(rangeAR, 0x15, CODE_63, 1), 	
		new RevisionRangeImpl(rangeAR, 0x16, CODE_64, 1), 	
		new RevisionRangeImpl(rangeAR, 0x17, CODE_65, 1), 	
		new RevisionRangeImpl(rangeAR, 0x1d, CODE_66, 1), 	
		new RevisionRangeImpl(storageRoot,  0x04, CODE_67, 1), 	
		new RevisionRangeImpl(rangeAR, 4, CODE_71, 1),			
		new RevisionRangeImpl(rangeAR, 0x1f, CODE_68, 1), 	
		new RevisionRangeImpl(rangeAR, 0x20, CODE_69, 1), 	
		new RevisionRangeImpl(rangeAP, 0x01, CODE_70, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x01, CODE_73, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x02, CODE_74, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x03, CODE_75, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x04, CODE_76, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x05, CODE_77, 1), 	
		new RevisionRangeImpl(rangeAQ, 0x06, CODE_78, 1), 	
		new RevisionRangeImpl(rangeAR, 0x1e, CODE_79, 1), 			
		new RevisionRangeImpl(rangeAR, 0x21, CODE_80, 1), 			
		new RevisionRangeImpl(rangeAR, 0x22, CODE_81, 1), 			
		new RevisionRangeImpl(rangeAR, 0x23, CODE_82, 1), 			
		new RevisionRangeImpl(rangeAR, 0x24, CODE_83, 1), 			
		new RevisionRangeImpl(rangeAR, 0x26, CODE_85, 1), 			
		new RevisionRangeImpl(rangeAR, 0x27, CODE_86, 1), 			
		new RevisionRangeImpl(rangeAR, 0x28, CODE_87, 1), 			
		new RevisionRangeImpl(rangeAR, 0x29, CODE_88, 1), 			
		new RevisionRangeImpl(rangeAR, 0x2a, CODE_89, 1), 			
		new RevisionRangeImpl(rangeAR, 0x2b, CODE_90, 1), 			
		new RevisionRangeImpl(rangeAR, 0x2c, CODE_91, 1), 			
		new RevisionRangeImpl(rangeAR, 0x2d, CODE_92, 1), 			
		new RevisionRangeImpl(rangeAQ, 0x07, CODE_93, 1),			
		new RevisionRangeImpl(rangeAQ, 0x08, CODE_94, 1),			
		new RevisionRangeImpl(rangeAQ, 0x09, CODE_95, 1),			
		new RevisionRangeImpl(rangeAN, 0x01, CODE_96, 1),			
		new RevisionRangeImpl(rangeAN, 0x02, CODE_97, 1),			
	} ;

	/**
	 * Default length in days of the log window. performDumpFetch3 and fetchLogsNow overwrite it
	 * from HcpLogPeriodDays on each run, using the current value as the fallback.
	 */
	private static int logPeriodDays = CODE_7 ;

	/**
	 * Current step of the SNMP walk. configure() sets it to system, fetch() reads it to build a
	 * request, and parseResponse() moves it on.
	 */
	private ComponentType state;
	/**
	 * MIB version as a decimal. After the system group answers it is set to the parsed value plus
	 * 0.0001.
	 */
	double mibVersion;

	/**
	 * Slot index of the last componentRanges field expected for this MIB version. fetch() chooses
	 * it in the systemAdd state, and parseResponse() leaves systemAdd when that slot is answered.
	 */
	private int targetStatusCode;
	/**
	 * Next queued OID to request in the batched IPMI and SSD gets. Discovery resets it to 0 after
	 * each answer.
	 */
	private int ipmiPosition;
	private int nodeSsdPosition;
	/**
	 * Dotted OIDs collected during IPMI and SSD discovery and then requested in batches. Both are
	 * cleared when their last entry is answered.
	 */
	private Vector ipmiOids;
	private Vector nodeSsdOids;
	/**
	 * Index of the IPMI or SSD table being discovered. configure() resets both to 2, and the IPMI
	 * index is advanced after each finished table.
	 */
	private int ipmiIndex;
	private int nodeSsdIndex;
	/**
	 * Sorted node keys for the total-memory pass, and the position of the node being asked.
	 */
	private Integer[] memoryIndexes;
	private int memoryPosition;
	/**
	 * Node whose total memory was last requested. parseResponse fails in the nodeResources state
	 * when it is null.
	 */
	private HcpNode currentNode;
	/**
	 * Returned by getDeviceType(). It starts as UNKNOWN and is overwritten when a timed-out memory
	 * query is fed through parseResponse.
	 */
	private int resultCode;
/**
 * Start time of the last log fetch attempt. A new attempt is refused within two hours of it.
 */
Date lastLogFetch;
	/**
	 * Auto-dump state machine value, and the time it was last armed or reset. Both are driven by
	 * collectErrors and performDumpFetch3.
	 */
	private Date autoDumpTime;
	private int autoDumpState;
	private Date lastCheck;
	private String unusedText;
/**
 * Start time of the last health check report fetch. It is read both by the daily trigger in
 * collectErrors and by the two-hour gate in fetchHealthCheckReport.
 */
Date lastHcrFetch;

	/**
	 * The slot search and the registration run under one hold of DataStore.lock. doFetch() runs
	 * between them, so the fields exist before the object becomes visible through DataStore.
	 */
	HcpSystem() {
		super((char)0xC0);
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			doFetch();
			DataStore.register(this);
		}
	}

	/**
	 * Rebuilds an object from a stored record. doFetch() lays out empty fields, FieldSet.load
	 * fills them from raf, and mibVersion is computed again because doFetch computed it before the
	 * stored values were present.
	 */
	HcpSystem(RandomAccessFile raf) throws IOException {
		super((char)0xC0);
		doFetch();
		FieldSet.load(fields, raf);
		mibVersion = getMibVersion();
	}

	/**
	 * Writes a one-word MAPI log status, or an error message, into the Dump Status Check field
	 * (CODE_84). Nothing happens for a disabled device. Credentials are built first, and their
	 * error text is stored instead when the firmware is too old or no suitable security entry
	 * exists.
	 */
	@Override
	final void onReset(FibreDevice fi1) {
		if (!fi1.isEnabled()) {
			return;
		}
		Date head = DataStore.getLastCopyTimestamp();
		if (!lastCheck.before(head)) {
			new Date().getTime();
			lastCheck.getTime();
		}
		String[] credentials;
		// Slot 0 of the credentials array is empty on success, and otherwise holds the reason
		// shown to the user; slot 1 is the authorization value.
		if ((credentials = buildDumpCredentials(fi1))[0].length() > 0) {
			setField2(CODE_84, credentials[0]);
			return;
		}
		IpAddressPort hostPort = new IpAddressPort(fi1.getFieldValue("IP1"), DEFAULT_PORT);
		String host = hostPort.canonicalHost();
		String baseUrl = "https://" + host + ":" + hostPort.port + "/mapi";
		HttpEventHandler eventHandler = new HttpEventHandler(HTTP_EVENT_BASE, 64);
		Http http;
		if ((http = HcpSystem.createHttpClient(eventHandler, credentials[1])) == null) {
			setField2(CODE_84, "Unable to build MAPI client");
			return;
		}
		// Maps the fetchLogStatus result to text. Timeout, invalid reply and error each get their
		// own word, and the four non-negative states 1 to 4 all show as Working.
		int status = HcpSystem.fetchLogStatus(http, eventHandler, baseUrl);
		switch (status) {
			case -3:
				setField2(CODE_84, "TIMEOUT");
				break;
			case -2:
				setField2(CODE_84, "INVALID");
				break;
			case -1:
				setField2(CODE_84, "ERROR");
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				setField2(CODE_84, "Working");
				break;
			default:
				setField2(CODE_84, "unknown");
				break;
		}
		// context is only set by configure(), so the log code is skipped for an object that was
		// never configured.
		if (context != null) {
			context.appendLog("DC");
		}
	}

	/**
	 * Despite its name, makes no network calls. It lays out every field slot with its label and
	 * type, creates the ten group maps and the IPMI and SSD queues, and resets the fetch times and
	 * the auto-dump state. Both constructors call it before anything else.
	 */
	@Override
	protected final void doFetch() {
		// 98 slots, indexed by the CODE_ constants 0 to 97. The blocks below fill them in a
		// different order from their indexes.
		fields = new FieldSet[98];
		fields[CODE_3] = new CodeField("Capacity Balance Status", statusLabels, statusCodesB, capacityBalanceCodes);
		fields[CODE_4] = new StringField("Capacity Balance Time", 28);
		fields[CODE_5] = new CodeField("Compression Status", shortStatusLabels, statusCodesA, compressionCodes);
		fields[CODE_6] = new StringField("Compression Status Time", 28);
		fields[CODE_50] = new ByteCountFormatter("Compression Space Saved");
		fields[CODE_51] = new AddressField("Compression Percent Saved");
		fields[CODE_52] = new AddressField("Compression Objects Count");
		fields[CODE_53] = new CodeField("Compression Rate", reverseLabels, compressionRates);
		fields[CODE_54] = new AddressField("Compression After Days");
		fields[CODE_55] = new AddressField("Compression MinSize KB");
		fields[CODE_7] = new CodeField("Content Verification Status", statusLabels, statusCodesB, capacityBalanceCodes);
		fields[CODE_8] = new StringField("Content Verification Status Time", 28);
		fields[CODE_17] = new EnumField("Content Verification Repair Option", yesNoLabels);
		fields[CODE_9] = new CodeField("Duplicate Elimination Status", shortStatusLabels, statusCodesA, compressionCodes);
		fields[CODE_10] = new StringField("Duplicate Elimination Status Time", 28);
		fields[CODE_31] = new AddressField("Duplicate Elimination Objects Merged");
		fields[CODE_32] = new ByteCountFormatter("Duplicate Elimination Bytes Saved");
		fields[CODE_11] = new CodeField("Garbage Collection Status", shortStatusLabels, statusCodesA, compressionCodes);
		fields[CODE_12] = new StringField("Garbage Collection Status Time", 28);
		fields[CODE_13] = new CodeField("Protection Status", statusLabels, statusCodesB, capacityBalanceCodes);
		fields[CODE_14] = new StringField("Protection Status Time", 28);
		fields[CODE_15] = new CodeField("Scavenging Status", statusLabels, statusCodesB, capacityBalanceCodes);
		fields[CODE_16] = new StringField("Scavenging Status Time", 28);
		fields[CODE_18] = new EnumField("Querying Connected Search", yesNoLabels);
		fields[CODE_19] = new EnumField("Indexing Connected Search", yesNoLabels);
		fields[CODE_20] = new EnumField("Enabled Search Console", yesNoLabels);
		fields[CODE_21] = new EnumField("Enabled Search API", yesNoLabels);
		fields[CODE_22] = new EnumField("Querying Enabled Search", yesNoLabels);
		fields[CODE_23] = new EnumField("Indexing Enabled Search", yesNoLabels);
		fields[CODE_24] = new EnumField("Enabled Search Admin UI", yesNoLabels);
		fields[CODE_49] = new StringField("Search Facility", 40);
		fields[CODE_25] = new AddressField("Objects to be Shredded");
		fields[CODE_26] = new ByteCountFormatter("Bytes to be Shredded");
		fields[CODE_27] = new CodeField("Shredding Rate", priorityLabels, shreddingRates);

		fields[CODE_0] = new StringField("HCP Version", 30);
		fields[CODE_1] = new StringField("Serial", 30);
		fields[CODE_2] = new StringField("MIB Version", 30);
		fields[CODE_28] = new ByteCountFormatter("Total Capacity");
		fields[CODE_29] = new ByteCountFormatter("Protected Space");
		fields[CODE_30] = new ByteCountFormatter("Ingested Space");
		fields[CODE_33] = new AddressField("Object Count");
		fields[CODE_34] = new AddressField("Indexed Objects Count");
		fields[CODE_35] = new StringField("Storage Type", 40);
		fields[CODE_36] = new EnumField("Replication Enabled", yesNoLabels);
		fields[CODE_37] = new EnumField("Search Enabled", yesNoLabels);
		fields[CODE_38] = new EnumField("System DPL Safe", yesNoLabels);
		fields[CODE_40] = new EnumField("Non Replicated DPL Safe", yesNoLabels);
		fields[CODE_41] = new StringField("Migration Description", 30);
		fields[CODE_42] = new StringField("Migration State", 30);
		fields[CODE_43] = new ByteCountFormatter("Migration Complete Size");
		fields[CODE_44] = new AddressField("Migration Objects Count");
		fields[CODE_45] = new ByteCountFormatter("Migration Total Size");
		fields[CODE_46] = new AddressField("Migration Total Objects");
		fields[CODE_47] = new StringField("Migration Run Time", 30);
		fields[CODE_48] = new StringField("Migration Time Remaining", 30);
		fields[CODE_39] = new EnumField("Irreparable Objects Present", unknownYesNoLabels, irreparableCodes);
		fields[CODE_56] = new CodeField("Storage Tiering Status", statusLabels, statusCodesB, capacityBalanceCodes);
		fields[CODE_57] = new StringField("Storage Tiering Status Time", 28);
		fields[CODE_96] = new CodeField("S Series Balancing Status", balancingStatusLabels, balancingCodes, balancingCodes2);
		fields[CODE_97] = new StringField("S Series Balancing Status Time", 28);
		fields[CODE_58] = new EnumField("AD Enabled", adStatusLabels, adCodes);
		fields[CODE_59] = new EnumField("AD Single Signon", yesNoLabels, licenseCodes);
		fields[CODE_60] = new StringField("HCP HotFix Version", 48);
		fields[CODE_61] = new ByteCountFormatter("Spindown Usage");
		fields[CODE_62] = new ByteCountFormatter("Spindown Capacity");
		fields[CODE_63] = new ByteCountFormatter("Indexing Volumes By Index");
		fields[CODE_64] = new ByteCountFormatter("Indexing Volumes By Other");
		fields[CODE_65] = new ByteCountFormatter("Indexing Volumes Capacity");
		fields[CODE_66] = new EnumField("Network Management", yesNoLabels);
		fields[CODE_67] = new IntField("Total Service Plans");
		// One Date and one "EEE MMM d HH:mm:ss yyyy" formatter are shared by the two date fields
		// (license expiry and device date-time), which collectErrors compares.
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
		fields[CODE_68] = new EnumField("Protocol Optimization", protocolLabels);
		fields[CODE_69] = new EnumField("Advanced DNS", yesNoLabels);
		fields[CODE_70] = new EnumField("OpenStack", enabledLabels, enabledCodes);
		fields[CODE_72] = new EnumField("Storage License", storageLicenseLabels, licenseValues);
		fields[CODE_73] = new DateField("License Expires", today, sdf);
		fields[CODE_71] = new DateField("HCP DateTime", today, sdf);
		fields[CODE_74] = new ByteCountFormatter("License Active Used Capacity");
		fields[CODE_75] = new ByteCountFormatter("License Active Capacity");
		fields[CODE_76] = new ByteCountFormatter("License Extended Used Capacity");
		fields[CODE_77] = new ByteCountFormatter("License Extended Capacity");
		fields[CODE_78] = new StringField("License Serial", 30);
		((DateField)fields[CODE_73]).setStyle(2);
		((DateField)fields[CODE_71]).setStyle(2);
		((ByteCountFormatter)fields[CODE_75]).setFormat(ByteCountFormatter.BINARY_UNITS);
		((ByteCountFormatter)fields[CODE_77]).setFormat(ByteCountFormatter.BINARY_UNITS);
		fields[CODE_79] = new StringField("Time Source", 40, 2);
		fields[CODE_80] = new ByteCountFormatter("Economy Storage Usage");
		fields[CODE_81] = new ByteCountFormatter("Economy Storage Capacity");
		fields[CODE_82] = new LongField("Non Replicating Irreparable Objects");
		fields[CODE_83] = new LongField("Non Replicating Open Objects");
		fields[CODE_85] = new StringField("Patch Version", 30, 2);
		fields[CODE_86] = new AddressField("Erasure Coded Object Count");
		fields[CODE_87] = new AddressField("Multipart Object Count");
		fields[CODE_88] = new AddressField("Multipart Object Part Count");
		fields[CODE_89] = new ByteCountFormatter("Multipart Object Size");
		fields[CODE_90] = new AddressField("Multipart Upload Count");
		fields[CODE_91] = new AddressField("Multipart Upload Part Count");
		fields[CODE_92] = new ByteCountFormatter("Multipart Upload Size");
		fields[CODE_93] = new ByteCountFormatter("Licensed Used Capacity");
		fields[CODE_94] = new ByteCountFormatter("Licensed Capacity");
		fields[CODE_95] = new EnumField("License Premium Enabled", yesNoLabels);
		fields[CODE_84] = new StringField("Dump Status Check", 2);

		// Group slots as parseResponse and isValidFor use them: 0 nodes, 1 storage, 2 replication,
		// 3 tenants, 4 IPMI sensors, 5 backends, 6 storage components, 7 storage pools, 8 erasure
		// coding, 9 node SSDs.
		subObjects = new HashMap[10];
		subObjects[0] = new HashMap(4, 0.75F);
		subObjects[9] = new HashMap();
		subObjects[1] = new HashMap(16, 0.75F);
		subObjects[3] = new HashMap(8, 0.75F);
		subObjects[2] = new HashMap(8, 0.75F);
		subObjects[4] = new HashMap(48, 0.75F);
		subObjects[5] = new HashMap(4, 0.75F);
		subObjects[6] = new HashMap();
		subObjects[7] = new HashMap();
		subObjects[8] = new HashMap();

		// Hold the dotted OIDs queued during IPMI and SSD discovery. They are cleared by
		// configure() and again after the last queued OID is answered.
		ipmiOids = new Vector();
		nodeSsdOids = new Vector();

		// Computed from whatever the fields hold now. For a fresh object that is the empty layout,
		// and the loading constructor recomputes it after reading.
		mibVersion = getMibVersion();
		resultCode = ResultCode.UNKNOWN;
		// Zero dates make the first two-hour and one-day gates pass, since now minus 0 ms is far
		// above 7,200,000 ms.
		lastLogFetch = new Date(0L);
		autoDumpState = AutoDumpState.IDLE;
		autoDumpTime = new Date(0L);
		lastCheck = new Date(0L);
		unusedText = null;
		lastHcrFetch = new Date(0L);
	}

	/**
	 * Drives the auto-dump cycle; collectErrors carries the same steps inline. If at least one
	 * cached node reports isAvailable(), the state that maps to case 1 may be armed to PENDING. A
	 * PENDING state older than an hour on an enabled device queues a GenericDumpFetch and moves to
	 * FOLLOW_UP. Each call ends by logging a short code for the resulting state.
	 */
	private void handleAutoDump(FibreDevice fi1) {
		boolean available = false;
		Integer[] ids = getSortedKeys(0, false);
		for (int i = 0; i < ids.length; i++) {
			HcpNode node;
			if ((node = (HcpNode)subObjects[0].get(ids[i])).isAvailable()) {
				available = true;
			}
		}
		if (available) {
			// HcpSwitchMap.autoDumpCases turns autoDumpState minus one into a case number, so the
			// switch depends on that table staying in step with the state values.
			switch (HcpSwitchMap.autoDumpCases[autoDumpState - 1]) {
				case 1:
					// 86,400,000 ms is one day. A new auto-dump is refused, and Auto-Dump Lockout
					// is logged, when the last one was armed less than a day ago.
					if (new Date().getTime() - autoDumpTime.getTime() < 86400000L) {
						Logger.log(90100, "Auto-Dump Lockout");
						break;
					}
					Logger.log(90100, "Auto-Dump Initiated");
					autoDumpState = AutoDumpState.PENDING;
					autoDumpTime = new Date();
					break;
				default:
					break;
			}
		}
		// 3,600,000 ms is one hour. The follow-up fetch is queued only after PENDING has lasted
		// over an hour, and only for an enabled device. It runs once, because the state then
		// changes to FOLLOW_UP.
		if ((autoDumpState == AutoDumpState.PENDING && fi1.isEnabled()) && new Date().getTime() - autoDumpTime.getTime() > 3600000L) {
			Logger.log(90100, "Auto-Dump Follow-Up Starting");
			GenericDumpFetch.enqueue(fi1);
			autoDumpState = AutoDumpState.FOLLOW_UP;
		}
		switch (HcpSwitchMap.autoDumpCases[autoDumpState - 1]) {
			case 1:
			case 2:
				context.appendLog("AS");
				return;
			case 3:
				context.appendLog("AE");
				return;
			case 4:
				context.appendLog("AU");
				break;
			default:
				break;
		}
	}

	/**
	 * The device type reported to callers is resultCode, which parseResponse can overwrite during
	 * the memory pass.
	 */
	@Override
	final int getDeviceType() {
		return resultCode;
	}

	/**
	 * Before the base class collects errors, runs the auto-dump steps described on handleAutoDump,
	 * starts a daily health check report fetch when HcpHealthCheckReport is on, and sets the
	 * Storage License field from three license checks. The device's field 3 receives the system
	 * serial so the rest of the program sees it.
	 */
	@Override
	final AlarmReport collectErrors(FibreDevice fi) {
		String deviceSerial = fields[CODE_1].toString();
		fi.setFieldValue(CODE_3, deviceSerial);
		boolean available = false;
		Integer[] ids = getSortedKeys(0, false);
		for (int i = 0; i < ids.length; i++) {
			HcpNode node;
			if ((node = (HcpNode)subObjects[0].get(ids[i])).isAvailable()) {
				available = true;
			}
		}
		if (available) {
			switch (HcpSwitchMap.autoDumpCases[autoDumpState - 1]) {
				case 1:
					if (new Date().getTime() - autoDumpTime.getTime() < 86400000L) {
						Logger.log(90100, "Auto-Dump Lockout");
						break;
					}
					Logger.log(90100, "Auto-Dump Initiated");
					autoDumpState = AutoDumpState.PENDING;
					autoDumpTime = new Date();
					break;
				default:
					break;
			}
		}
		if ((autoDumpState == AutoDumpState.PENDING && fi.isEnabled()) && new Date().getTime() - autoDumpTime.getTime() > 3600000L) {
			Logger.log(90100, "Auto-Dump Follow-Up Starting");
			GenericDumpFetch.enqueue(fi);
			autoDumpState = AutoDumpState.FOLLOW_UP;
		}
		switch (HcpSwitchMap.autoDumpCases[autoDumpState - 1]) {
			case 1:
				context.appendLog("AS");
				break;
			case 2:
				context.appendLog("AS");
				break;
			case 3:
				context.appendLog("AE");
				break;
			case 4:
				context.appendLog("AU");
				break;
			default:
				break;
		}
		// The daily trigger compares against lastHcrFetch. fetchHealthCheckReport also applies its
		// own two-hour gate and updates that same time stamp.
		if (ConfigManager.getBoolean("HcpHealthCheckReport") && new Date().getTime() - lastHcrFetch.getTime() >= 86400000L) {
			fetchHealthCheckReport(fi);
		}
		// The license checks apply from MIB 7.1; older versions always store 0. Any one failure
		// sets 1: a license serial different from the system serial, active or extended used
		// capacity above its capacity, or an expiry date earlier than the device's own date-time
		// field.
		if (mibVersion >= 7.1) {
			boolean errorFlag = false;
			if (deviceSerial != null) {
				if (!deviceSerial.equals(fields[CODE_78].toString())) {
					errorFlag = true;
				}
			}
			// compareValue above zero means the used figure is larger than the licensed one. For
			// example, 12 TB used against 10 TB licensed sets the flag.
			if (((ByteCountFormatter)fields[CODE_74]).compareValue((ByteCountFormatter)fields[CODE_75]) > 0 || ((ByteCountFormatter)fields[CODE_76]).compareValue((ByteCountFormatter)fields[CODE_77]) > 0) {
				errorFlag = true;
			}
			DateField fld = (DateField)fields[CODE_73];
			if (fld.getDate().before(((DateField)fields[CODE_71]).getDate())) {
				errorFlag = true;
			}
			((EnumField)fields[CODE_72]).setValue(errorFlag ? 1 : 0);
		}
		 else {
			((EnumField)fields[CODE_72]).setValue(0);
		}
		return super.collectErrors(fi);
	}

	/**
	 * Collects field 3 of every device whose status bits, masked with 0xFF0, equal 624. The list
	 * is passed with serial and 72 to DeviceBase.purgeOlderThan. If no device matches, the list
	 * stays null rather than empty.
	 */
	static void purgeDumpFiles(String serial) {
		List activeSerials = null;
		FibreDevice device = (FibreDevice)FibreDevice.firstDevice();
		while (device != null) {
			if ((device.getStatusBits() & 0xFF0) == 624) {
				if (activeSerials == null) {
					activeSerials = new LinkedList();
				}
				activeSerials.add(device.getFieldString(3));
			}
			device = (FibreDevice)device.nextDevice();
		}
		DeviceBase.purgeOlderThan(activeSerials, serial, 72L);
	}

	/**
	 * Fixed texts for the negative property indexes -4 to -1. Every other index goes to the base
	 * class, and getMibVersion reads index 2 through that path.
	 */
	@Override
	final String getProperty(int mibVer) {
		switch (mibVer) {
			case -4:
				return "examplevendor";
			case -3:
				return "Unknown";
			case -2:
				return "HCP";
			case -1:
				return "Content Platform";
		}
		return super.getProperty(mibVer);
	}

	@Override
	final byte getTypeCode() {
		return (byte)'D';
	}

	/**
	 * Reads the leading decimal digits of the version field as a whole number. "8.1.0" gives 8,
	 * because the dot stops the scan, and a text that starts with a letter gives 0.
	 */
	private int parseHcpVersion() {
		int version = 0;
		String hcpVersion = fields[CODE_0].toString();
		for (int i = 0; i < hcpVersion.length(); i++) {
			char ch;
			if ((ch = hcpVersion.charAt(i)) < '0' || ch > '9') {
				break;
			}
			version *= 10;
			version += ch - 0x30;
		}
		return version;
	}

	/**
	 * Parses the leading number of property 2, keeping one decimal point. "7.2.1" gives 7.2
	 * because the second dot ends the scan, "9" gives 9.0, and a text with no leading digit or dot
	 * gives 0.0.
	 */
	final double getMibVersion() {
		StringBuilder sb = new StringBuilder();
		String vendorName = getProperty(2);
		boolean decimal = false;
		double v = 0.0D;
		for (int i = 0; i < vendorName.length(); i++) {
			char ch;
			if ((ch = vendorName.charAt(i)) < '0' || ch > '9') {
				// A dot is kept only the first time. A second dot, or any character that is not a
				// digit, ends the scan.
				if (ch != '.' || decimal) {
					break;
				}
				decimal = true;
				sb.append(ch);
				continue;
			}
			sb.append(ch);
		}
		try {
			if (sb.length() > 0) {
				v = Double.parseDouble(sb.toString());
			}
		} catch (NumberFormatException nfe) {
			Logger.log(90601, "HcpSys.getMIBVersion Format Error! " + vendorName);
		}
		return v;
	}

	/**
	 * Log fetches need MIB 7.2 or later and a security entry of type 10, found through the
	 * device's field 20. The text Available is what getQueueOrder and createResponder test for.
	 */
	@Override
	final String getStatusText(FibreDevice device) {
		if (getMibVersion() < 7.2D) {
			return "Firmware Level below 7.2";
		}
		Credentials ssi;
		if ((ssi = SecurityRegistry.findSecurity(device.getFieldString(20))) == null || ssi.getType() != 10) {
			return "No Dump User Defined";
		}
		return "Available";
	}

	/**
	 * Returns three slots. Slot 0 is empty on success and otherwise holds an error message, slot 1
	 * holds the authorization value for the Http client, and slot 2 stays null. It fails for
	 * firmware below 7.2, for a missing or wrong-type security entry, or when hashing fails.
	 */
	private String[] buildDumpCredentials(Device dev) {
		String[] response = new String[3];
		response[0] = "";
		response[1] = "";
		if (getMibVersion() < 7.2D) {
			response[0] = "LogFetch Not Allowed for this Firmware level: " + getMibVersion();
			return response;
		}
		Credentials ssi;
		if ((ssi = SecurityRegistry.findSecurity(dev.getFieldString(20))) == null || ssi.getType() != 10) {
			response[0] = "SecurityInterface does not exist: " + dev.getFieldString(20);
			return response;
		}
		byte[] digest;
		try {
			// The authorization value is "HCP ", then credential field 1 passed through
			// StringUtil.encode, a colon, and two hex digits for each byte of the MD5 digest of
			// field 2's UTF-8 bytes. MD5 yields 16 bytes, so the hex part is 32 characters long.
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(ssi.getField(2).getBytes("UTF-8"));
		} catch (Exception e) {
			response[0] = "Problem Encoding Password: " + e;
			return response;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			sb.append(StringUtil.toHex(digest[i], 2));
		}

		response[1] = "HCP " + StringUtil.encode(ssi.getField(1).getBytes()) + ":" + sb.toString();
		return response;
	}

	/**
	 * Devices ready for log fetches get order 11. All others get 0x2000B, which keeps the same low
	 * bits.
	 */
	@Override
	final int getQueueOrder(FibreDevice fi) {
		String result = getStatusText(fi);
		if (result.equals("Available")) {
			return 11;
		}
		return 0x2000B;
	}

	/**
	 * Describes the device by the name of its current walk state, for example system or
	 * nodeDiscovery.
	 */
	@Override
	final String getDescription() {
		return String.valueOf(state);
	}

	/**
	 * Offers the device for central dump acquisition only when CentralDumpAcquisition is on and
	 * getStatusText reports Available. Otherwise it returns null and no Systems node is produced.
	 */
	@Override
	final XmlNode createResponder(Device dev) {
		XmlNode rec;
		if (!ConfigManager.getBoolean("CentralDumpAcquisition")) {
			return null;
		}
		if (!getStatusText((FibreDevice)dev).equals("Available")) {
			return null;
		}
		(rec = new XmlNode("Systems")).setAttribute("Serial", dev.getFieldString(3));
		rec.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(11));
		rec.setAttribute("Polling", "Dump");
		return rec;
	}

	/**
	 * Builds the authorization in the same way as buildDumpCredentials, with messages that name
	 * the HCR fetch instead of the log fetch.
	 */
	private String[] buildHcrCredentials(Device dev) {
		String[] response = new String[3];
		response[0] = "";
		response[1] = "";
		if (getMibVersion() < 7.2D) {
			response[0] = "HCR Fetch Not Allowed for this Firmware level: " + getMibVersion();
			return response;
		}
		Credentials ssi;
		if ((ssi = SecurityRegistry.findSecurity(dev.getFieldString(20))) == null || ssi.getType() != 10) {
			response[0] = "SecurityInterface does not exist: " + dev.getFieldString(20);
			return response;
		}
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(ssi.getField(2).getBytes("UTF-8"));
		} catch (Exception e) {
			response[0] = "Problem Encoding Password: " + e;
			return response;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			sb.append(StringUtil.toHex(digest[i], 2));
		}

		response[1] = "HCP " + StringUtil.encode(ssi.getField(1).getBytes()) + ":" + sb.toString();
		return response;
	}

	@Override
	protected final String[] getPrefixes() {
		return labels;
	}

	/**
	 * This device is always polled with SNMP version 2.
	 */
	@Override
	final int getSnmpVersion() {
		return 2;
	}

	/**
	 * The page title carries the device serial from field 3.
	 */
	@Override
	protected final String buildJsonDetail(FibreDevice dev, boolean internalFlag) {
		SystemReportPage pg = new SystemReportPage(dev, internalFlag);
		String title = "Examplevendor Content Platform (HCP) " + dev.getFieldString(3) + " Detail";
		return pg.render(title);
	}

	/**
	 * Appends a labelled job field to the log mark. For prefix P, label "SR#:" and value 123 the
	 * result is "P SR#:123". A null or empty value leaves the prefix unchanged.
	 */
	private static String appendField(String prefix, String label, DumpFetchRequest job, int srIndex) {
		String value;
		if ((value = job.getField(srIndex)) == null) {
			return prefix;
		}
		if (value.length() <= 0) {
			return prefix;
		}
		prefix = prefix + " " + label + value;
		return prefix;
	}

	/**
	 * Builds one ipworks Http client bound to eventHandler. It applies the runtime license from
	 * ConfigManager.buildKey(1), turns off GUI use, uses daemon threads, sends XML and sets the
	 * authorization. Any library or listener error is logged and null is returned, and every
	 * caller treats null as a failed step.
	 */
	private static Http createHttpClient(HttpEventHandler eventHandler, String auth) {
		Http http = new Http();
		eventHandler.enableDumpAll();
		eventHandler.enableResetOnServer();
		try {
			http.setRuntimeLicense(ConfigManager.buildKey(1));
			http.addHttpEventListener(eventHandler);
			http.config("GUIAvailable=false");
			http.config("UseDaemonThreads=true");
			http.setContentType("application/xml");
			http.setAuthorization(auth);
			return http;
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: Error: " + e);
		} catch (TooManyListenersException e) {
			Logger.log(90602, "MAPI: TOO MANY LISTENERS");
		}
		Logger.log(90503, "Failed to build HTTPS client");
		return null;
	}

	/**
	 * Posts node as XML to url and saves the transferred response bytes to the file at path. It
	 * returns the HTTP status, or -1 when posting or writing throws. For a status other than 200,
	 * the error header from the device is added to the log.
	 */
	private static int postAndSaveReport(Http http, HttpEventHandler eventHandler, XmlNode node, String url, String path) {
		int status;
		try {
			Logger.log(90401, "Post to " + url + "\r\n" + node.toString());
			http.setPostData(node.toString().getBytes());
			http.setContentType("application/xml");
			http.post(url);
			File logFile = new File(path);
			// The stream is closed in finally, so a failed write still releases the file before
			// the exception reaches the catch below.
			FileOutputStream fos = new FileOutputStream(logFile);
			try {
				fos.write(http.getTransferredData());
			} finally {
				fos.close();
			}
			eventHandler.resetBuffer();
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: HealthCheckReport Error: " + e);
			return -1;
		} catch (Exception e) {
			Logger.log(90602, "MAPI: HealthCheckReport Error: " + e);
			return -1;
		}
		if ((status = eventHandler.getStatusCode()) != 200) {
			String message = "";
			HeaderList hl;
			// Scans every parsed header for X-HCP-ErrorMessage. If the header appears more than
			// once, the last value is reported.
			ListIterator li = (hl = http.getParsedHeaders()).listIterator();
			while (li.hasNext()) {
				Header h;
				if ((h = (Header)li.next()).getField().equals("X-HCP-ErrorMessage")) {
					message = ", HCP Response: " + h.getValue();
				}
			}
			Logger.log(90503, "MAPI: '" + url + "' " + http.getStatusLine() + message);
		}
		return status;
	}

	/**
	 * Asks GET /healthCheckReport for the report state and decodes it like fetchLogStatus. A root
	 * element other than healthCheckDownloadStatus gives -2.
	 */
	private static int fetchHealthStatus(Http http, HttpEventHandler eventHandler, String url) {
		try {
			http.setContentType("application/xml");
			http.get(url + "/healthCheckReport");
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: Health Check Report Status: " + e);
			// A library message that ends in "timeout.", in any letter case, counts as a timeout
			// (-3), which the callers retry. Every other failure is -1.
			if (e.getMessage().toLowerCase().endsWith("timeout.")) {
				return -3;
			}
			return -1;
		}
		if (eventHandler.getStatusCode() != 200) {
			Logger.log(90500, "MAPI: Health Check Report Status: " + http.getStatusLine());
			if (http.getStatusLine().toLowerCase().endsWith("timeout.")) {
				return -3;
			}
			return -1;
		}
		// The buffered body is prefixed with an XML declaration before XmlFile parses it.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + eventHandler.getBuffer();
		XmlFile xmlFile = new XmlFile(body.getBytes());
		XmlNode root = xmlFile.getRoot();
		if (!"healthCheckDownloadStatus".equals(root.name)) {
			Logger.log(90503, "Invalid Response: " + root.name);
			return -2;
		}
		// Any error text other than false, in any letter case, is a failure. readyForStreaming is
		// tested before started, so a reply with both true gives 3.
		if (!"false".equalsIgnoreCase(root.getChild("error").text)) {
			return -1;
		}
		if ("true".equalsIgnoreCase(root.getChild("readyForStreaming").text)) {
			return 3;
		}
		if ("true".equalsIgnoreCase(root.getChild("started").text)) {
			return 2;
		}
		return 1;
	}

	/**
	 * Posts node as XML to url and returns the HTTP status, or -1 when the library throws. The
	 * body is logged before sending, and the handler's buffer is cleared after the post returns.
	 */
	private static int postRequest(Http http, HttpEventHandler eventHandler, XmlNode node, String url) {
		int status;
		try {
			Logger.log(90401, "Post to " + url + "\r\n" + node.toString());
			http.setPostData(node.toString().getBytes());
			http.setContentType("application/xml");
			http.post(url);
			eventHandler.resetBuffer();
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: Logs/Prepare Error: " + e);
			return -1;
		}
		if ((status = eventHandler.getStatusCode()) != 200) {
			String message = "";
			HeaderList hl;
			ListIterator li = (hl = http.getParsedHeaders()).listIterator();
			while (li.hasNext()) {
				Header h;
				if ((h = (Header)li.next()).getField().equals("X-HCP-ErrorMessage")) {
					message = ", HCP Response: " + h.getValue();
				}
			}
			Logger.log(90503, "MAPI: '" + url + "' " + http.getStatusLine() + message);
		}
		return status;
	}

	/**
	 * GET /logs returns the log preparation state. A timeout gives -3 and other failures -1, a
	 * root other than logDownloadStatus gives -2, and a good reply gives 3 when ready, 2 when
	 * started and otherwise 1.
	 */
	private static int fetchLogStatus(Http http, HttpEventHandler eventHandler, String url) {
		try {
			http.setContentType("application/xml");
			http.get(url + "/logs");
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: Logs Status: " + e);
			if (e.getMessage().toLowerCase().endsWith("timeout.")) {
				return -3;
			}
			return -1;
		}
		if (eventHandler.getStatusCode() != 200) {
			Logger.log(90500, "MAPI: Logs Status: " + http.getStatusLine());
			if (http.getStatusLine().toLowerCase().endsWith("timeout.")) {
				return -3;
			}
			return -1;
		}
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + eventHandler.getBuffer();
		XmlFile xmlFile = new XmlFile(body.getBytes());
		XmlNode root = xmlFile.getRoot();
		if (!"logDownloadStatus".equals(root.name)) {
			Logger.log(90503, "Invalid Response: " + root.name);
			return -2;
		}
		if (!"false".equalsIgnoreCase(root.getChild("error").text)) {
			return -1;
		}
		if ("true".equalsIgnoreCase(root.getChild("readyForStreaming").text)) {
			return 3;
		}
		if ("true".equalsIgnoreCase(root.getChild("started").text)) {
			return 2;
		}
		return 1;
	}

	/**
	 * Runs one complete log fetch for device. The steps are: the two-hour gate, credentials,
	 * directory, client, an idle status check, a mark, the prepare request, polling until the
	 * bundle is ready, then download, registration with DumpWriter and a cancel request. Any
	 * central DumpFetchRequest job is updated at each step. After the labelled block, success or
	 * not, the auto-dump state is moved on.
	 */
	@Override
	final void performDumpFetch3(FibreDevice device) {
		// logPeriodDays is static and serves as its own default. A LOCKED state uses a period of 1
		// for this fetch only.
		logPeriodDays = ConfigManager.getIntOrDefault("HcpLogPeriodDays", logPeriodDays);
		int periodDays = logPeriodDays;
		if (autoDumpState == AutoDumpState.LOCKED) {
			periodDays = 1;
		}
		DumpFetchRequest job = CentralDumpFetch.instance.findDumpRequest(device);
		// Every failure leaves this labelled block through break fetch, so the auto-dump update
		// after it always runs.
		fetch: {
			Date stamp = new Date();
			if (stamp.getTime() - lastLogFetch.getTime() < 7200000L) {
				Logger.log(90504, "No LogFetch within 2 hours of " + StringUtil.formatDate(lastLogFetch, StringUtil.DATE_TIME_FORMAT));
				if (job != null) {
					job.setStatus(8);
					job.setField(18, "Not Allowed Within 2 hours of Last Dump");
				}
				break fetch;
			}
			// The time stamp is set before any step that can fail, so a failed attempt also starts
			// the two-hour wait.
			lastLogFetch = new Date();
			String[] credentials;
			if ((credentials = buildDumpCredentials(device))[0].length() > 0) {
				Logger.log(90504, credentials[0]);
				if (job != null) {
					job.setStatusWithMessage(5, "LoginFailed", "Invalid Dump Fetch Account");
				}
				break fetch;
			}
			// With the default FileStore setting and serial S, the bundle directory is FileStore,
			// then HCP, then S, joined with the platform file separator.
			String dir = ConfigManager.getStringOrDefault("FileStore", "FileStore") + File.separator + HCP_FOLDER + File.separator + device.getFieldString(3);
			File dirpath = new File(dir);
			if (!dirpath.exists() && !dirpath.mkdirs()) {
				Logger.log(90504, "Cannot Make Directory: " + dir);
				if (job != null) {
					job.setStatusWithMessage(5, "DumpFailed", "Cannot Make Directory");
				}
				break fetch;
			}
			IpAddressPort hostPort = new IpAddressPort(device.getFieldValue("IP1"), DEFAULT_PORT);
			String host = hostPort.canonicalHost();
			String baseUrl = "https://" + host + ":" + hostPort.port + "/mapi";
			HttpEventHandler eventHandler = new HttpEventHandler(HTTP_EVENT_BASE, 64);
			Http http;
			if ((http = HcpSystem.createHttpClient(eventHandler, credentials[1])) == null) {
				if (job != null) {
					job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client");
				}
				break fetch;
			}
			if (job != null) {
				job.setStatus(2);
			}
			int status;
			// Only status 1, meaning no preparation is running, lets a new one start. A ready or
			// started bundle, an error or a timeout all abort the fetch.
			if ((status = HcpSystem.fetchLogStatus(http, eventHandler, baseUrl)) != 1) {
				Logger.log(90503, "Initial Status not available: Status: " + status);
				if (job != null) {
					job.setStatusWithMessage(5, "DumpFailed", "Initial Status Not Available:" + status);
				}
				break fetch;
			}
			String version = ConfigManager.getStringOrDefault("Version", "unknown");
			String siteId = ConfigManager.getStringOrDefault("SiteId", "unknown");
			String instanceId = ConfigManager.getStringOrDefault("InstanceId", "unknown");
			// The mark text records this program's version, site and instance. With a job it also
			// adds From, SR#, Requestor and Reason when they are present. A failed mark is only
			// logged, and the fetch goes on.
			String mark = StringUtil.format("HTM Version:%s SiteId:%s InstanceId:%s", version, siteId, instanceId);
			if (job != null) {
				mark = mark + StringUtil.format(" From:%s", new Object[] { job.getField(4) });
				mark = appendField(mark, "SR#:", job, 8);
				mark = appendField(mark, "Requestor:", job, 6);
				mark = appendField(mark, "Reason:", job, 5);
			}
			String markUrl = baseUrl + "/logs?mark=" + StringUtil.urlEncode(mark);
			Logger.log(90401, "Mark Log: " + markUrl);
			try {
				http.post(markUrl);
				if ((status = eventHandler.getStatusCode()) != 200) {
					Logger.log(90503, "Mark Log Failed, status:" + status + " mark: " + markUrl);
				}
			} catch (IPWorksException e) {
				Logger.log(90602, "MAPI: Logs/Mark Error: " + e);
			}
			// endDate is formatted from the current time before the calendar is moved back for
			// startDate. Both use the MM/dd/yyyy pattern.
			Calendar today = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			XmlNode node1 = new XmlNode("logPrepare");
			XmlNode endDate;
			(endDate = new XmlNode("endDate")).text = sdf.format(today.getTime());
			node1.addChild(endDate, false);
			// Calendar field 5 is Calendar.DATE, so the start date lies periodDays before the
			// end date. Example: with the default of 7, the window spans one week ending today.
			today.add(5, -periodDays);
			XmlNode startDate;
			(startDate = new XmlNode("startDate")).text = sdf.format(today.getTime());
			node1.addChild(startDate, true);
			if (HcpSystem.postRequest(http, eventHandler, node1, baseUrl + "/logs/prepare") != 200) {
				Logger.log(90503, "Log Prepare Failed");
				if (job != null) {
					job.setStatusWithMessage(5, "DumpFailed", "Log Prepare Failed");
				}
				break fetch;
			}
			// Waits 30 seconds after the prepare request, then polls with a new client and handler
			// instead of the ones used for the mark and the prepare.
			StringUtil.sleep(30000);
			HttpEventHandler handler2;
			Http http2;
			if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
				Logger.log(90600, "Rebuild Client(1); Failed");
				if (job != null) {
					job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client(2)");
				}
				break fetch;
			}
			int failures = 0;
			boolean looping = true;
			// Timeouts (-3) are retried every 3 minutes, and 60 in a row, about 3 hours, give up.
			// Any other status resets the count. Status 2 polls again after 30 seconds; status 1,
			// no preparation running after the prepare, ends the fetch.
			while (looping) {
				int logStatus = HcpSystem.fetchLogStatus(http2, handler2, baseUrl);
				Logger.log(90100, "LogFetch Status: " + logStatus);
				if (logStatus != -3) {
					failures = 0;
				}
				switch (logStatus) {
					case -3:
						if (++failures > 60) {
							looping = false;
							Logger.log(90500, "Timeout Count Exhausted");
							if (job != null) {
								job.setStatusWithMessage(5, "DumpFailed", "Log status timed out.");
							}
							continue;
						}
						StringUtil.sleep(180000);
						continue;
					case 1:
						Logger.log(90503, "Log NOT in preparation");
						looping = false;
						if (job != null) {
							job.setStatusWithMessage(5, "DumpFailed", "Log NOT in preparation");
						}
						continue;
					case 2:
						break;
					case 3: {
						// Another new client and handler for the download. The download status is
						// then read from a handler that has not seen the polling requests.
						if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
							Logger.log(90600, "Rebuild Client(3); Failed");
							if (job != null) {
								job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client(3)");
							}
							break fetch;
						}
						XmlNode download = new XmlNode("logDownload");
						XmlNode nodes = new XmlNode("nodes");
						// The download request lists every cached node key, joined with commas,
						// and a fetch with no cached node fails. Example: keys 1, 2 and 5 give
						// "1,2,5".
						Integer[] ids = getSortedKeys(0, true);
						if (ids.length == 0) {
							Logger.log(90503, "Logs Download Failed: No Nodes");
							if (job != null) {
								job.setStatusWithMessage(5, "DumpFailed", "No Nodes Known");
							}
							break fetch;
						}
						nodes.text = Integer.toString(ids[0].intValue());
						for (int i = 1; i < ids.length; i++) {
							nodes.text = nodes.text + "," + Integer.toString(ids[i].intValue());
						}
						download.addChild(nodes, false);
						XmlNode content;
						(content = new XmlNode("content")).text = "ACCESS,SYSTEM,SERVICE,APPLICATION";
						download.addChild(content, false);
						// setLocalFile makes the library write the download response to this zip
						// file, named "Logs" plus a file-format time stamp, inside the serial
						// directory.
						String zipPath = dir + File.separator + "Logs" + StringUtil.formatDate(new Date(), StringUtil.FILE_DATE_FORMAT) + ".zip";
						try {
							http2.setLocalFile(zipPath);
						} catch (IPWorksException e) {
							Logger.log(90600, "Cannot Set Local File '" + zipPath + "' - " + e);
							looping = false;
							// The loop ends here without calling setStatusWithMessage on the job.
							continue;
						}
						if (HcpSystem.postRequest(http2, handler2, download, baseUrl + "/logs/download") != 200) {
							Logger.log(90503, "Logs Download Failed");
							if (job != null) {
								job.setStatusWithMessage(5, "DumpFailed", "Log Download Failed");
							}
							break fetch;
						}
						if (job != null) {
							job.setStatus(7);
						}
						// The angle-bracket placeholders are handed to DumpWriter as the file name
						// pattern. An active auto-dump state gives the _auto suffix, and the idle
						// state leaves an <srnum> placeholder instead.
						String namePattern = "<siteid>_<serial>_<timestamp>_<unique>_examplevendor_HCPlog";
						String fileName;
						if (autoDumpState != AutoDumpState.IDLE) {
							fileName = namePattern + "_auto.zip";
						} else {
							fileName = namePattern + "<srnum>.zip";
						}
						DumpWriter dw;
						(dw = new DumpWriter(device, fileName, 'D')).setFileName(zipPath);
						// start() is called only when a central job exists. The fields and close()
						// run in both cases.
						if (job != null) {
							dw.start();
						}
						dw.addField(0, "Log Fetch Request");
						dw.addField(device.getDeviceIndex(), device.periodicType, 0);
						dw.close();
						looping = false;
						// After the download, posting /logs?cancel clears the prepared bundle on
						// the device. A failure here is only logged.
						String cancelUrl = baseUrl + "/logs?cancel";
						Logger.log(90401, "Clear LogFetch: " + cancelUrl);
						try {
							http2.post(cancelUrl);
							if ((status = handler2.getStatusCode()) != 200) {
								Logger.log(90503, "Clear Logfetch Failed, status:" + status + " Url: " + cancelUrl);
							}
						} catch (IPWorksException e) {
							Logger.log(90602, "MAPI: Logs/Cancel Error: " + e);
						}
						continue;
					}
					default:
						Logger.log(90503, "FAILED! " + logStatus);
						looping = false;
						if (job != null) {
							job.setStatusWithMessage(5, "DumpFailed", "Status=" + logStatus);
						}
						continue;
				}
				// Reached only from status 2, meaning preparation is still running. The loop waits
				// 30 seconds and polls again.
				StringUtil.sleep(30000);
			}
		}
		// Moves the auto-dump cycle on once the fetch has ended, whatever its outcome. Case 2
		// re-arms PENDING with the current time, case 4 returns to IDLE with a zero time, and
		// cases 1 and 3 leave the state as it is.
		switch (HcpSwitchMap.autoDumpCases[autoDumpState - 1]) {
			case 1:
				return;
			case 2:
				autoDumpState = AutoDumpState.PENDING;
				autoDumpTime = new Date();
				return;
			case 3:
				return;
			case 4:
				autoDumpState = AutoDumpState.IDLE;
				autoDumpTime = new Date(0L);
				break;
			default:
				break;
		}
	}

	/**
	 * Runs the same sequence as performDumpFetch3, but returns directly at each failure and never
	 * moves the auto-dump state afterwards. It still reads autoDumpState for the log window and
	 * the bundle file name.
	 */
	private void fetchLogsNow(FibreDevice device) {
		logPeriodDays = ConfigManager.getIntOrDefault("HcpLogPeriodDays", logPeriodDays);
		int periodDays = logPeriodDays;
		if (autoDumpState == AutoDumpState.LOCKED) {
			periodDays = 1;
		}
		DumpFetchRequest job = CentralDumpFetch.instance.findDumpRequest(device);
		Date stamp = new Date();
		if (stamp.getTime() - lastLogFetch.getTime() < 7200000L) {
			Logger.log(90504, "No LogFetch within 2 hours of " + StringUtil.formatDate(lastLogFetch, StringUtil.DATE_TIME_FORMAT));
			if (job != null) {
				job.setStatus(8);
				job.setField(18, "Not Allowed Within 2 hours of Last Dump");
			}
			return;
		}
		// As in performDumpFetch3, the two-hour clock starts before any step that can fail.
		lastLogFetch = new Date();
		String[] credentials;
		if ((credentials = buildDumpCredentials(device))[0].length() > 0) {
			Logger.log(90504, credentials[0]);
			if (job != null) {
				job.setStatusWithMessage(5, "LoginFailed", "Invalid Dump Fetch Account");
			}
			return;
		}
		String dir = ConfigManager.getStringOrDefault("FileStore", "FileStore") + File.separator + HCP_FOLDER + File.separator + device.getFieldString(3);
		File dirpath = new File(dir);
		if (!dirpath.exists() && !dirpath.mkdirs()) {
			Logger.log(90504, "Cannot Make Directory: " + dir);
			if (job != null) {
				job.setStatusWithMessage(5, "DumpFailed", "Cannot Make Directory");
			}
			return;
		}
		IpAddressPort hostPort = new IpAddressPort(device.getFieldValue("IP1"), DEFAULT_PORT);
		String host = hostPort.canonicalHost();
		String baseUrl = "https://" + host + ":" + hostPort.port + "/mapi";
		HttpEventHandler eventHandler = new HttpEventHandler(HTTP_EVENT_BASE, 64);
		Http http;
		if ((http = HcpSystem.createHttpClient(eventHandler, credentials[1])) == null) {
			if (job != null) {
				job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client");
			}
			return;
		}
		if (job != null) {
			job.setStatus(2);
		}
		int status;
		// Only an idle device (status 1) accepts a new prepare request; any other status ends the
		// call.
		if ((status = HcpSystem.fetchLogStatus(http, eventHandler, baseUrl)) != 1) {
			Logger.log(90503, "Initial Status not available: Status: " + status);
			if (job != null) {
				job.setStatusWithMessage(5, "DumpFailed", "Initial Status Not Available:" + status);
			}
			return;
		}
		String version = ConfigManager.getStringOrDefault("Version", "unknown");
		String siteId = ConfigManager.getStringOrDefault("SiteId", "unknown");
		String instanceId = ConfigManager.getStringOrDefault("InstanceId", "unknown");
		String mark = StringUtil.format("HTM Version:%s SiteId:%s InstanceId:%s", version, siteId, instanceId);
		if (job != null) {
			mark = mark + StringUtil.format(" From:%s", new Object[] { job.getField(4) });
			mark = appendField(mark, "SR#:", job, 8);
			mark = appendField(mark, "Requestor:", job, 6);
			mark = appendField(mark, "Reason:", job, 5);
		}
		String markUrl = baseUrl + "/logs?mark=" + StringUtil.urlEncode(mark);
		Logger.log(90401, "Mark Log: " + markUrl);
		try {
			http.post(markUrl);
			if ((status = eventHandler.getStatusCode()) != 200) {
				Logger.log(90503, "Mark Log Failed, status:" + status + " mark: " + markUrl);
			}
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: Logs/Mark Error: " + e);
		}
		Calendar today = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		XmlNode node1 = new XmlNode("logPrepare");
		XmlNode endDate;
		(endDate = new XmlNode("endDate")).text = sdf.format(today.getTime());
		node1.addChild(endDate, false);
		// In the LOCKED state periodDays is 1, so the window covers only the day before today.
		today.add(5, -periodDays);
		XmlNode startDate;
		(startDate = new XmlNode("startDate")).text = sdf.format(today.getTime());
		node1.addChild(startDate, true);
		if (HcpSystem.postRequest(http, eventHandler, node1, baseUrl + "/logs/prepare") != 200) {
			Logger.log(90503, "Log Prepare Failed");
			if (job != null) {
				job.setStatusWithMessage(5, "DumpFailed", "Log Prepare Failed");
			}
			return;
		}
		// The wait and the second client serve the same purpose as in performDumpFetch3: polling
		// runs on a client and handler that are separate from those used for the prepare request.
		StringUtil.sleep(30000);
		HttpEventHandler handler2;
		Http http2;
		if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
			Logger.log(90600, "Rebuild Client(1); Failed");
			if (job != null) {
				job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client(2)");
			}
			return;
		}
		int failures = 0;
		boolean looping = true;
		while (looping) {
			int logStatus = HcpSystem.fetchLogStatus(http2, handler2, baseUrl);
			Logger.log(90100, "LogFetch Status: " + logStatus);
			if (logStatus != -3) {
				failures = 0;
			}
			switch (logStatus) {
				case -3:
					if (++failures > 60) {
						looping = false;
						Logger.log(90500, "Timeout Count Exhausted");
						if (job != null) {
							job.setStatusWithMessage(5, "DumpFailed", "Log status timed out.");
						}
						continue;
					}
					StringUtil.sleep(180000);
					continue;
				case 1:
					Logger.log(90503, "Log NOT in preparation");
					looping = false;
					if (job != null) {
						job.setStatusWithMessage(5, "DumpFailed", "Log NOT in preparation");
					}
					continue;
				case 2:
					break;
				case 3: {
					if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
						Logger.log(90600, "Rebuild Client(3); Failed");
						if (job != null) {
							job.setStatusWithMessage(5, "DumpFailed", "Failed to Create HTTPS Client(3)");
						}
						return;
					}
					XmlNode download = new XmlNode("logDownload");
					XmlNode nodes = new XmlNode("nodes");
					Integer[] ids = getSortedKeys(0, true);
					nodes.text = Integer.toString(ids[0].intValue());
					for (int i = 1; i < ids.length; i++) {
						nodes.text = nodes.text + "," + Integer.toString(ids[i].intValue());
					}
					download.addChild(nodes, false);
					XmlNode content;
					(content = new XmlNode("content")).text = "ACCESS,SYSTEM,SERVICE,APPLICATION";
					download.addChild(content, false);
					String zipPath = dir + File.separator + "Logs" + StringUtil.formatDate(new Date(), StringUtil.FILE_DATE_FORMAT) + ".zip";
					try {
						http2.setLocalFile(zipPath);
					} catch (IPWorksException e) {
						Logger.log(90600, "Cannot Set Local File '" + zipPath + "' - " + e);
						looping = false;
						continue;
					}
					if (HcpSystem.postRequest(http2, handler2, download, baseUrl + "/logs/download") != 200) {
						Logger.log(90503, "Logs Download Failed");
						if (job != null) {
							job.setStatusWithMessage(5, "DumpFailed", "Log Download Failed");
						}
						return;
					}
					if (job != null) {
						job.setStatus(7);
					}
					String namePattern = "<siteid>_<serial>_<timestamp>_<unique>_examplevendor_HCPlog";
					String fileName;
					if (autoDumpState != AutoDumpState.IDLE) {
						fileName = namePattern + "_auto.zip";
					} else {
						fileName = namePattern + "<srnum>.zip";
					}
					DumpWriter dw;
					(dw = new DumpWriter(device, fileName, 'D')).setFileName(zipPath);
					if (job != null) {
						dw.start();
					}
					dw.addField(0, "Log Fetch Request");
					dw.addField(device.getDeviceIndex(), device.periodicType, 0);
					dw.close();
					looping = false;
					String cancelUrl = baseUrl + "/logs?cancel";
					Logger.log(90401, "Clear LogFetch: " + cancelUrl);
					try {
						http2.post(cancelUrl);
						if ((status = handler2.getStatusCode()) != 200) {
							Logger.log(90503, "Clear Logfetch Failed, status:" + status + " Url: " + cancelUrl);
						}
					} catch (IPWorksException e) {
						Logger.log(90602, "MAPI: Logs/Cancel Error: " + e);
					}
					continue;
				}
				default:
					Logger.log(90503, "FAILED! " + logStatus);
					looping = false;
					if (job != null) {
						job.setStatusWithMessage(5, "DumpFailed", "Status=" + logStatus);
					}
					continue;
			}
			StringUtil.sleep(30000);
		}
	}

/**
 * Fetches a health check report bundle, protected by its own two-hour gate on lastHcrFetch. The
 * device's current state decides the start: idle (1) posts a prepare request and waits 30 seconds,
 * while started, ready or timed-out replies go straight to polling. When the report is ready it is
 * downloaded for every known node, saved as a zip file, registered with DumpWriter in TAR format
 * and cleared on the device.
 */
protected final void fetchHealthCheckReport(FibreDevice device) {
	Date stamp = new Date();
	if (stamp.getTime() - lastHcrFetch.getTime() < 7200000L) {
		Logger.log(90504, "No HCR Fetch within 2 hours of " + StringUtil.formatDate(lastHcrFetch, StringUtil.DATE_TIME_FORMAT));
		return;
	}
	lastHcrFetch = new Date();
	String[] credentials;
	if ((credentials = buildHcrCredentials(device))[0].length() > 0) {
		Logger.log(90504, credentials[0]);
		return;
	}
	String dir = ConfigManager.getStringOrDefault("FileStore", "FileStore") + File.separator + HCP_FOLDER + File.separator + device.getFieldString(3);
	File dirpath = new File(dir);
	if (!dirpath.exists() && !dirpath.mkdirs()) {
		Logger.log(90504, "Cannot Make Directory: " + dir);
		return;
	}
	IpAddressPort hostPort = new IpAddressPort(device.getFieldValue("IP1"), DEFAULT_PORT);
	String host = hostPort.canonicalHost();
	String baseUrl = "https://" + host + ":" + hostPort.port + "/mapi";
	HttpEventHandler eventHandler = new HttpEventHandler(HTTP_EVENT_BASE, 64);
	Http http;
	if ((http = HcpSystem.createHttpClient(eventHandler, credentials[1])) == null) {
		return;
	}
	int status;
	// Only -1 and -2 end the call here. Timeout (-3), started (2) and ready (3) all go on to
	// polling, unlike the log path, which insists on 1.
	if ((status = fetchHealthStatus(http, eventHandler, baseUrl)) == -2 || status == -1) {
		Logger.log(90503, "Initial Status not available: Status: " + status);
		return;
	}
	if (status == 1) {
		try {
			http.setContentType("application/xml");
			http.post(baseUrl + "/healthCheckReport/prepare");
			int prepareStatus;
			if ((prepareStatus = eventHandler.getStatusCode()) != 200) {
				Logger.log(90503, "Prepare Health Check Report Failed, status:" + prepareStatus);
				return;
			}
		} catch (IPWorksException e) {
			Logger.log(90602, "MAPI: HealthCheckReport/Prepare Error: " + e);
			return;
		}
		StringUtil.sleep(30000);
	}
	HttpEventHandler handler2;
	Http http2;
	if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
		Logger.log(90600, "Rebuild Client(1); Failed");
		return;
	}
	int failures = 0;
	boolean looping = true;
	// The timeout count rules match the log loop. A run of 61 timeouts in a row ends the loop, and
	// any other status resets the count.
	while (looping) {
		int status2 = fetchHealthStatus(http2, handler2, baseUrl);
		Logger.log(90100, "HcrFetch Status: " + status2);
		if (status2 != -3) {
			failures = 0;
		}
		switch (status2) {
			case -3:
				if (++failures > 60) {
					looping = false;
					Logger.log(90500, "Timeout Count Exhausted");
					continue;
				}
				StringUtil.sleep(180000);
				continue;
			// Status 1 is only logged here. The switch breaks to the 30-second wait and polls
			// again, so this loop ends only when the report is ready, on an error code, or when
			// the timeouts run out.
			case 1:
				Logger.log(90503, "Health Check Report NOT in preparation");
				break;
			case 2:
				break;
			case 3: {
				if ((http2 = HcpSystem.createHttpClient(handler2 = new HttpEventHandler(HTTP_EVENT_BASE, 64), credentials[1])) == null) {
					Logger.log(90600, "Rebuild Client(3); Failed");
					return;
				}
				XmlNode download = new XmlNode("healthCheckDownload");
				XmlNode nodes = new XmlNode("nodes");
				// The node keys are read from the cached node group. With no nodes cached, nothing
				// is downloaded.
				Integer[] ids = getSortedKeys(0, true);
				if (ids.length == 0) {
					Logger.log(90503, "Health Check Report Download Failed: No Nodes");
					return;
				}
				nodes.text = Integer.toString(ids[0].intValue());
				for (int i = 1; i < ids.length; i++) {
					nodes.text = nodes.text + "," + Integer.toString(ids[i].intValue());
				}
				download.addChild(nodes, false);
				XmlNode content;
				(content = new XmlNode("content")).text = "HCR";
				download.addChild(content, false);
				// postAndSaveReport writes the response body itself to this zip file, named
				// "HealthCheckReport" plus a report-format time stamp.
				String zipPath = dir + File.separator + "HealthCheckReport" + StringUtil.formatDate(new Date(), StringUtil.REPORT_DATE_FORMAT) + ".zip";
				if (HcpSystem.postAndSaveReport(http2, handler2, download, baseUrl + "/healthCheckReport/download", zipPath) != 200) {
					Logger.log(90503, "Health Check Report Download Failed");
					return;
				}
				DumpWriter dw;
				(dw = new DumpWriter(device, "<siteid>_<serial>_<timestamp>_<unique>_examplevendor_HCP_hcr.zip", 'D')).setFileName(zipPath);
				dw.addField(0, "HCR Fetch Request");
				dw.addField(device.getDeviceIndex(), device.periodicType, 0);
				// The report bundle is registered with format TAR, which the log bundle path does
				// not set.
				dw.setFormat("TAR");
				dw.close();
				looping = false;
				String cancelUrl = baseUrl + "/healthCheckReport?cancel";
				Logger.log(90401, "Clear Health Check Report Fetch: " + cancelUrl);
				try {
					http2.post(cancelUrl);
					if ((status2 = handler2.getStatusCode()) != 200) {
						Logger.log(90503, "Clear Hcrfetch Failed, status:" + status2 + " Url: " + cancelUrl);
					}
				} catch (IPWorksException e) {
					Logger.log(90602, "MAPI: HealthCheckReport/Cancel Error: " + e);
				}
				continue;
			}
			default:
				Logger.log(90503, "FAILED! " + status2);
				looping = false;
				continue;
		}
		StringUtil.sleep(30000);
	}
}

	/**
	 * Builds and sends the SNMP request for the current state. It returns true when a request was
	 * sent and false when the walk has nothing to send. The loop repeats only when an IPMI or SSD
	 * batch finds no queued OIDs and switches to the next group. Before that, more than three
	 * total timeouts in the IPMI or SSD states abandon that pass for the next group and flag the
	 * records already collected.
	 */
	@Override
	final boolean fetch(Snmpmgr mgr) throws TelbeNoException {
		while (true) {
			RevisionRange[] list = null;
			if (ConfigManager.hasFlags(64)) {
				Logger.log(90401, "performPoll state: " + state);
			}
			// More than three timeouts end the IPMI pass. Storage discovery follows, and each
			// collected sensor entry is refreshed.
			if ((state == ComponentType.ipmiDiscovery || state == ComponentType.ipmi) && ((SnmpPoller)context).getTimeoutTotal() > 3) {
				Logger.log(90200, "Ending IPMI collection");
				state = ComponentType.storageDiscovery;
				Integer[] ids = getSortedKeys(4, false);
				for (int i = 0; i < ids.length; i++) {
					IpmiEntry ie;
					if ((ie = (IpmiEntry)subObjects[4].get(ids[i])) != null) {
						ie.refresh();
					}
				}
			}
			// The SSD pass is abandoned in the same way. IPMI follows from MIB 4.0, storage
			// otherwise, and the SSD records are marked dirty.
			if ((state == ComponentType.nodeSsdDiscovery || state == ComponentType.nodeSsd) && ((SnmpPoller)context).getTimeoutTotal() > 3) {
				Logger.log(90200, "Ending node SSD collection");
				if (mibVersion >= 4.0D) {
					state = ComponentType.ipmiDiscovery;
					objectId = IpmiEntry.oidFor(ipmiIndex);
				} else {
					state = ComponentType.storageDiscovery;
				}
				Integer[] ids = getSortedKeys(9, false);
				for (int i = 0; i < ids.length; i++) {
					NodeSsd ss;
					if ((ss = (NodeSsd)subObjects[9].get(ids[i])) != null) {
						ss.markDirty();
					}
				}
			}
			// The first switch picks the metric list for the current group by MIB version, from
			// the newest list down. For example, MIB 7.5 in the node states uses METRIC_LIST_20
			// and MIB 4.05 uses METRIC_LIST_9.
			switch (state) {
				case backendDiscovery:
				case backend:
					list = HcpBackend.switchProperties;
					break;
				case erasureCodingDiscovery:
				case erasureCoding:
					list = HcpErasureCoding.selectors;
					break;
				case nodeDiscovery:
				case node:
					if (mibVersion >= 8.0D) {
						list = HcpNode.FULL_METRIC_LIST;
						break;
					}
					if (mibVersion >= 7.0D) {
						list = HcpNode.METRIC_LIST_20;
						break;
					}
					if (mibVersion >= 6.0D) {
						list = HcpNode.METRIC_LIST_18;
						break;
					}
					if (mibVersion >= 5.0D) {
						list = HcpNode.METRIC_LIST_17;
						break;
					}
					if (mibVersion >= 4.1D) {
						list = HcpNode.METRIC_LIST_11;
						break;
					}
					if (mibVersion >= 4.0D) {
						list = HcpNode.METRIC_LIST_9;
						break;
					}
					list = HcpNode.SHORT_METRIC_LIST;
					break;
				case nodeSsdDiscovery:
				case nodeSsd:
					list = NodeSsd.SSD_METRIC_LIST;
					break;
				case replicationDiscovery:
				case replication:
					if (mibVersion >= 7.2D) {
						list = HcpReplicationRecord.fieldTypes19;
						break;
					}
					if (mibVersion >= 7.0D) {
						list = HcpReplicationRecord.fieldTypes17;
						break;
					}
					if (mibVersion >= 6.0D) {
						list = HcpReplicationRecord.fieldTypes16;
						break;
					}
					if (mibVersion >= 4.0D) {
						list = HcpReplicationRecord.fieldTypes15;
						break;
					}
					list = HcpReplicationRecord.basicFieldTypes;
					break;
				case storageDiscovery:
				case storage:
					if (mibVersion >= 5.0D) {
						list = HcpStorageRecord.extendedFieldTypes;
						break;
					}
					list = HcpStorageRecord.basicFieldTypes;
					break;
				case storageComponentDiscovery:
				case storageComponent:
					list = HcpStorageComponent.componentFieldTypes;
					break;
				case storagePoolDiscovery:
				case storagePool:
					if (mibVersion >= 9.0D) {
						list = StoragePool.fullEntries;
						break;
					}
					if (mibVersion >= 8.1D) {
						list = StoragePool.midEntries;
						break;
					}
					list = StoragePool.baseEntries;
					break;
				// Picks the last expected field for this MIB version, then copies componentRanges
				// up to and including the entry with that field. For MIB 4.1 the target is 55.
				// CODE_55 is entry 20 of the list, so the request covers 21 scalars.
				case systemAdd: {
					if (mibVersion >= 9.0D) {
						targetStatusCode = CODE_97;
					} else if (mibVersion >= 8.0D) {
						targetStatusCode = CODE_95;
					} else if (mibVersion >= 7.2D) {
						targetStatusCode = CODE_83;
					} else if (mibVersion >= 7.1D) {
						targetStatusCode = CODE_78_B;
					} else if (mibVersion >= 7.0D) {
						targetStatusCode = CODE_67_B;
					} else if (mibVersion >= 6.0D) {
						targetStatusCode = CODE_66_B;
					} else if (mibVersion >= 5.0D) {
						targetStatusCode = CODE_65_B;
					} else if (mibVersion >= 4.1D) {
						targetStatusCode = CODE_55_B;
					} else {
						targetStatusCode = CODE_48_B;
					}
					int k;
					// The loop stops at the first entry whose getInstance() equals the target. The
					// bound of 61 is the length of componentRanges.
					for (k = 0; k < 61 &&
							componentRanges[k].getInstance() != targetStatusCode; k++) {
					}
					list = new RevisionRange[k + 1];
					for (int i = 0; i < list.length; i++) {
						list[i] = componentRanges[i];
					}
					break;
				}
				case tenantDiscovery:
				case tenant:
					if (mibVersion >= 8.0D) {
						list = Tenant.fullEntries;
						break;
					}
					if (mibVersion >= 6.0D) {
						list = Tenant.highEntries;
						break;
					}
					if (mibVersion >= 5.0D) {
						list = Tenant.upperEntries;
						break;
					}
					if (mibVersion >= 4.1D) {
						list = Tenant.midEntries;
						break;
					}
					list = Tenant.baseEntries;
					break;
				default:
					break;
			}
			// The second switch sends the request. Discovery states issue one get-next from the
			// first metric's OID plus getOidSuffix(), so the reply is the next OID after the row
			// just finished, whether it lies in the table or beyond it. Table states walk the
			// whole metric list for the current row with walkTable.
			switch (state) {
				case backendDiscovery:
				case erasureCodingDiscovery:
				case nodeDiscovery:
				case replicationDiscovery:
				case storageDiscovery:
				case storageComponentDiscovery:
				case storagePoolDiscovery:
				case tenantDiscovery:
					mgr.getObjects().clear();
					mgr.getObjects().add(new SNMPObject(list[0].getOidString() + getOidSuffix()));
					if (ConfigManager.hasFlags(1088)) {
						Logger.log(90402, "Discovery: " + mgr.getObjects().item(0).getOid());
					}
					mgr.sendGetNextRequest();
					break;
				case backend:
				case erasureCoding:
				case node:
				case replication:
				case storage:
				case storageComponent:
				case storagePool:
				case tenant:
					walkTable(oidPrefix, list, mgr, getOidSuffix());
					break;
				// SSD discovery asks for the OID after objectId. parseResponse sets objectId to
				// each answered OID, so the walk goes forward one OID per request.
				case nodeSsdDiscovery:
					mgr.getObjects().clear();
					mgr.getObjects().add(new SNMPObject(objectId));
					if (ConfigManager.hasFlags(64)) {
						Logger.log(90402, "NodeSSD next: " + mgr.getObjects().item(0).getOid());
					}
					mgr.sendGetNextRequest();
					break;
				// Sends up to nodeSsdCount queued OIDs in one get. With a batch size of 8 and 20
				// queued OIDs, the requests carry 8, 8 and 4. If nothing is left, the state moves
				// on and the loop builds the next group's request.
				case nodeSsd: {
					mgr.getObjects().clear();
					boolean useMultiGet = false;
					for (int req = 0; req < nodeSsdCount && nodeSsdPosition < nodeSsdOids.size(); req++) {
						String oid = (String)nodeSsdOids.elementAt(nodeSsdPosition++);
						if (ConfigManager.hasFlags(64)) {
							Logger.log(90404, "Request[" + req + "|" + nodeSsdPosition + "]: " + oid);
						}
						mgr.getObjects().add(new SNMPObject(oid));
						useMultiGet = true;
					}
					if (!useMultiGet) {
						Logger.log(90500, "No NodeSSDs " + nodeSsdCount + ", Posn: " + nodeSsdPosition + ", Size: " + nodeSsdOids.size());
						if (mibVersion >= 4.0D) {
							state = ComponentType.ipmiDiscovery;
							objectId = IpmiEntry.oidFor(ipmiIndex);
							continue;
						}
						state = ComponentType.storageDiscovery;
						continue;
					}
					mgr.sendGetRequest();
					break;
				}
				// Both system states walk fixed scalars with no row suffix. systemAdd uses the
				// prefix list built above, and system uses legacyRanges.
				case systemAdd:
					walkTable(oidPrefix, list, mgr, "");
					break;
				case system:
					walkTable(oidPrefix, legacyRanges, mgr, "");
					break;
				case ipmiDiscovery:
					mgr.getObjects().clear();
					mgr.getObjects().add(new SNMPObject(objectId));
					if (ConfigManager.hasFlags(64)) {
						Logger.log(90402, "IPMI Next: " + mgr.getObjects().item(0).getOid());
					}
					mgr.sendGetNextRequest();
					break;
				// IPMI batching works like the SSD batch above. When none are left the walk goes
				// on to storage discovery.
				case ipmi: {
					mgr.getObjects().clear();
					boolean useMultiGet = false;
					for (int req = 0; req < ipmiCount && ipmiPosition < ipmiOids.size(); req++) {
						String oid = (String)ipmiOids.elementAt(ipmiPosition++);
						if (ConfigManager.hasFlags(64)) {
							Logger.log(90404, "Request[" + req + "|" + ipmiPosition + "]: " + oid);
						}
						mgr.getObjects().add(new SNMPObject(oid));
						useMultiGet = true;
					}
					if (!useMultiGet) {
						Logger.log(90500, "No IPMI Objects " + ipmiCount + ", Posn: " + ipmiPosition + ", Size: " + ipmiOids.size());
						state = ComponentType.storageDiscovery;
						continue;
					}
					mgr.sendGetRequest();
					break;
				}
				// Asks each cached node for its total memory at the node's own address. Fewer than
				// 2 remaining timeouts reset the counter and feed "N/A" through parseResponse as
				// that node's answer, which also moves to the next node, and nothing is sent this
				// round. Otherwise one timeout is charged and the request goes out.
				case nodeResources:
					if (((SnmpPoller)context).getRemainingTimeouts() < 2) {
						((SnmpPoller)context).resetTimeouts();
						resultCode = parseResponse(HcpNode.TOTAL_MEMORY_METRIC.getOidString(), "N/A".getBytes());
						return false;
					}
					((SnmpPoller)context).applyTimeout(1);
					currentNode = (HcpNode)subObjects[0].get(memoryIndexes[memoryPosition]);
					if (currentNode == null) {
						return false;
					}
					// The manager's remote host is changed to the node's text field 2. With SNMPv3
					// the manager runs discover() for the new host before the get.
					mgr.setRemoteHost(currentNode.getText(2));
					if (mgr.getSNMPVersion() == 3) {
						mgr.discover();
					}
					mgr.getObjects().clear();
					mgr.getObjects().add(new SNMPObject(HcpNode.TOTAL_MEMORY_METRIC.getOidString()));
					if (ConfigManager.hasFlags(1088)) {
						Logger.log(90402, "Total Memory " + mgr.getObjects().item(0).getOid() + ", IP: " + currentNode.getValue(2));
					}
					mgr.sendGetRequest();
					break;
				default:
					return false;
			}
			return true;
		}
	}

/**
 * Writes the full XML report through DumpWriter. It starts with the device header and fields, then
 * the system fields up to a version-dependent stop slot, then one section per group. Any exception
 * logs the failure and returns false. The writer is closed on both paths.
 */
@Override
final boolean isValidFor(FibreDevice device, char ident) {
	DumpWriter dw = new DumpWriter(device, "<siteid>_<serial>_<timestamp>_<unique>_examplevendor_HCP.xml", ident);
	boolean result;
	try {
		dw.write(device.buildReportXml(ident));
		dw.addField(device.getDeviceIndex(), device.periodicType, 0);
		dw.write("<SystemArea>\r\n");
		double version = getMibVersion();
		int stop;
		// The stop slot grows with the MIB version, and fields up to and including it are written.
		// For example, MIB 7.0 writes slots 0 to 67, and anything below 4.0 stops at 34.
		if (version >= 9.0D) {
			stop = CODE_97;
		} else if (version >= 8.0D) {
			stop = CODE_95;
		} else if (version >= 7.2D) {
			stop = CODE_84;
		} else if (version >= 7.1D) {
			stop = CODE_78_B;
		} else if (version >= 7.0D) {
			stop = CODE_67_B;
		} else if (version >= 6.0D) {
			stop = CODE_66_B;
		} else if (version >= 5.0D) {
			stop = CODE_65_B;
		} else if (version >= 4.1D) {
			stop = CODE_55_B;
		} else if (version >= 4.0D) {
			stop = CODE_48_B;
		} else {
			stop = CODE_34_B;
		}
		for (int i = 0; i <= stop; i++) {
			if (fields[i] != null) {
				dw.write(StringUtil.toText(fields[i]));
			}
		}
		dw.write("</SystemArea>\r\n");

		// Sections follow a fixed order. NodeSsdList appears from MIB 8.2, IpmiList from 4.0, and
		// the component and pool lists from 7.0. The other groups are always written, even when
		// empty.
		writeSection("NodeList", 0, dw);
		if (mibVersion >= 8.2D) {
			writeSection("NodeSsdList", 9, dw);
		}
		if (mibVersion >= 4.0D) {
			writeSection("IpmiList", 4, dw);
		}
		writeSection("StorageList", 1, dw);
		if (mibVersion >= 7.0D) {
			writeSection("StorageComponentList", 6, dw);
			writeSection("StoragePoolList", 7, dw);
		}
		writeSection("TenantList", 3, dw);
		writeSection("ReplicationList", 2, dw);
		writeSection("BackendList", 5, dw);
		writeSection("ErasureCodingList", 8, dw);

		dw.write("</Report>\r\n");
		result = true;
	} catch (Exception e) {
		Logger.log(90603, "FAILED TO CREATE REPORT [" + dw + "]: " + e);
		result = false;
	}
	// Reached after both the try and the catch, because the catch does not rethrow.
	dw.close();
	return result;
}

	/**
	 * Writes one group as a tagged list with a count attribute, followed by each record's XML in
	 * sorted key order. The count is the map size, while keys with no stored object are skipped,
	 * so the count can exceed the number of records written.
	 */
	private void writeSection(String tag, int index, DumpWriter dw) throws IOException {
		Integer[] ids = getSortedKeys(index, true);
		dw.write("<" + tag + " count=\"" + subObjects[index].size() + "\">\r\n");
		for (int i = 0; i < ids.length; i++) {
			DataObject agent;
			if ((agent = (DataObject)subObjects[index].get(ids[i])) != null) {
				dw.write(agent.toXml());
			}
		}
		dw.write("</" + tag + ">\r\n");
	}

	/**
	 * Queues a generic log fetch for the device straight away. It returns a dump XML element with
	 * a note and with error set to true, whose errorText announces that the fetch started.
	 */
	@Override
	protected final String getExtraInfo(FibreDevice device) {
		XmlElement xml = new XmlElement("dump");
		GenericDumpFetch.enqueue(device);
		Logger.log(90100, "Starting Log Fetch");
		xml.addChild(new XmlElement("note").setAttribute("text", "LogFetch was started"));
		String error = "Log Fetch Started.";
		xml.setAttribute("error", true);
		xml.setAttribute("errorText", error);
		return xml.toString();
	}

	/**
	 * Always reports 34 for this device type.
	 */
	@Override
	final int getLastError() {
		return 34;
	}

	/**
	 * Renders the field layout as HTML from a throwaway object built through the loading
	 * constructor with no file. If construction throws, the exception is ignored and a placeholder
	 * paragraph is returned. Index 0 gives the field table and index 1 the SystemArea report
	 * layout.
	 */
	static String renderHtml(int index) {
		HcpSystem system = null;
		try {
			system = new HcpSystem(null);
		} catch (Exception e) {
		}
		if (system == null) {
			return "<p>No HcpSys object!</p>\n";
		}
		switch (index) {
			case 0:
				return FieldSet.buildHtml(system.fields, system.getFieldIndexes(), "HCP Sys");
			case 1:
				return FieldSet.buildHtml(system.fields, (int[])null, "SystemArea", "Report");
		}
		return "<p>Bad Type: " + index + "</p>\n";
	}

	/**
	 * Logs every record in all ten groups, group by group in sorted key order.
	 */
	@Override
	final void runPoll() {
		Logger.log(90201, "  " + getName() + " HCP Sys");
		for (int i = 0; i < 10; i++) {
			Integer[] ids = getSortedKeys(i, true);
			for (Integer id : ids) {
				DataObject agent = getSubObject(i, id);
				Logger.log(90202, "   " + agent.getName() + " " + agent);
			}
		}
	}

	/**
	 * Prepares a new walk. It binds the poller, restarts at the system state, clears the IPMI and
	 * SSD queues and resets both table indexes to 2. Both batch sizes are taken from the same
	 * HcpIpmiCount setting the first time any instance is configured.
	 */
	@Override
	final void configure(DevicePoller dp) {
		context = dp;
		state = ComponentType.system;
		oidPrefix = null;
		if (ipmiCount < 0) {
			ipmiCount = ConfigManager.getIntOrDefault("HcpIpmiCount", 8);
		}
		ipmiOids.clear();
		if (nodeSsdCount < 0) {
			nodeSsdCount = ConfigManager.getIntOrDefault("HcpIpmiCount", 8);
		}
		nodeSsdOids.clear();
		ipmiIndex = 2;
		nodeSsdIndex = 2;
		// objectId starts at the first SSD table because the SSD pass, when it runs, comes before
		// IPMI. The IPMI pass sets its own start OID when it begins.
		objectId = NodeSsd.oidFor(nodeSsdIndex);
		// The memory pass is off when TuneSNMPControl contains hcptotalmemory in any letter case.
		// The flag is static, so the last configure() call sets it for all instances.
		memoryCheckEnabled = (ConfigManager.getStringOrDefault("TuneSNMPControl", "").toLowerCase().indexOf("hcptotalmemory") < 0);
	}

	/**
	 * Stores one SNMP answer and moves the walk on. The full order is system, systemAdd, nodes,
	 * SSDs, IPMI, storage, tenants, replication, backends, storage components, pools, then erasure
	 * coding or the memory pass. Each table state creates a record the first time its key is seen,
	 * and returns to discovery when the record reports the row done. It returns FAILURE where no
	 * further group applies to the MIB version.
	 */
	@Override
	final int parseResponse(String oid, byte[] rawValue) {
		// The raw bytes become text in the platform charset, and the parsed OID is kept in
		// oidPrefix for the record classes and matchesIndex.
		lastResponse = new String(rawValue);
		oidPrefix = SnmpOid.parseOid(oid);
		// Discovery states fall through into their table state once a matching row is seen.
		switch (state) {
			case backendDiscovery:
				// A reply still inside the backend table falls through to store it. Leaving the
				// table goes on to storage components from MIB 7.0, and otherwise ends the walk.
				if (matchesIndex(oidPrefix) && HcpBackend.rootProperty.matchesPath(oidPrefix)) {
					state = ComponentType.backend;
				} else if (mibVersion >= 7.0D) {
					resetInstance(1);
					state = ComponentType.storageComponentDiscovery;
					return ResultCode.SUCCESS;
				} else {
					return ResultCode.FAILURE;
				}
			case backend: {
				int key = instanceIndex[0];
				HcpBackend record;
				if ((record = (HcpBackend)subObjects[5].get(key)) == null) {
					record = new HcpBackend(key, this);
					addSubObject(5, record);
				}
				// A true return from the record sends the state back to discovery, so the next
				// fetch issues a get-next for the following row.
				if (record.storeValue(oidPrefix, lastResponse)) {
					state = ComponentType.backendDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case erasureCodingDiscovery:
				// Erasure coding is the last table group. Leaving it returns FAILURE, with no
				// further state.
				if (matchesIndex(oidPrefix) && HcpErasureCoding.rootProperty.matchesPath(oidPrefix)) {
					state = ComponentType.erasureCoding;
				} else {
					return ResultCode.FAILURE;
				}
			case erasureCoding: {
				int key = instanceIndex[0];
				HcpErasureCoding record;
				if ((record = (HcpErasureCoding)subObjects[8].get(key)) == null) {
					record = new HcpErasureCoding(key, this);
					addSubObject(8, record);
				}
				if (record.storeValue(oidPrefix, lastResponse)) {
					state = ComponentType.erasureCodingDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case nodeDiscovery:
				// Leaving the node table goes to SSD discovery from MIB 8.2, to IPMI from 4.0
				// (setting its start OID), and to storage below that.
				if (matchesIndex(oidPrefix) && HcpNode.PARENT_ADDRESS_METRIC.matchesPath(oidPrefix)) {
					state = ComponentType.node;
				} else {
					resetInstance(1);
					if (mibVersion >= 8.2D) {
						state = ComponentType.nodeSsdDiscovery;
					} else if (mibVersion >= 4.0D) {
						state = ComponentType.ipmiDiscovery;
						objectId = IpmiEntry.oidFor(ipmiIndex);
					} else {
						state = ComponentType.storageDiscovery;
					}
					return ResultCode.SUCCESS;
				}
			case node: {
				int key = instanceIndex[0];
				HcpNode node;
				if ((node = (HcpNode)subObjects[0].get(key)) == null) {
					node = new HcpNode(key, this);
					addSubObject(0, node);
				}
				if (node.store(oidPrefix, lastResponse)) {
					state = ComponentType.nodeDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case nodeSsdDiscovery:
			case nodeSsd: {
				int key;
				// A negative key from NodeSsd.decodeCode means the reply has left the SSD tables.
				// The walk then moves to IPMI or storage, depending on the MIB version.
				if ((key = NodeSsd.decodeCode(oidPrefix)) < 0) {
					resetInstance(1);
					if (mibVersion >= 4.0D) {
						state = ComponentType.ipmiDiscovery;
						objectId = IpmiEntry.oidFor(ipmiIndex);
					} else {
						state = ComponentType.storageDiscovery;
					}
					return ResultCode.SUCCESS;
				}
				NodeSsd ns;
				if ((ns = (NodeSsd)subObjects[9].get(key)) == null) {
					ns = new NodeSsd(key, this);
					addSubObject(9, ns);
				}
				ns.store(oidPrefix, lastResponse);
				if (state == ComponentType.nodeSsdDiscovery) {
					objectId = oid;
					// During discovery each answered OID becomes the next starting point. A reply
					// whose sixth-, fifth- and fourth-last arcs are 1, 9 and 1 is queued for
					// batched gets. The first reply without that pattern switches to batch mode.
					if (oidPrefix[oidPrefix.length - 6] == 1 && oidPrefix[oidPrefix.length - 5] == 9 &&
							oidPrefix[oidPrefix.length - 4] == 1) {
						nodeSsdOids.add(NodeSsd.formatDotted(oidPrefix));
					} else {
						state = ComponentType.nodeSsd;
					}
					nodeSsdPosition = 0;
					return ResultCode.SUCCESS;
				}
				// In batch mode the walk moves on once the last queued OID has been answered. The
				// queue is cleared so a later pass starts empty.
				if (oid.equals(nodeSsdOids.get(nodeSsdOids.size() - 1))) {
					nodeSsdOids.clear();
					if (mibVersion >= 4.0D) {
						state = ComponentType.ipmiDiscovery;
						objectId = IpmiEntry.oidFor(ipmiIndex);
					} else {
						state = ComponentType.storageDiscovery;
					}
				}
				return ResultCode.SUCCESS;
			}
			case replicationDiscovery:
				// Leaving the replication table goes to backend discovery from MIB 5.0, and ends
				// the walk below that.
				if (matchesIndex(oidPrefix) && HcpReplicationRecord.replicationRootType.matchesPath(oidPrefix)) {
					state = ComponentType.replication;
				} else if (mibVersion >= 5.0D) {
					resetInstance(1);
					state = ComponentType.backendDiscovery;
					return ResultCode.SUCCESS;
				} else {
					return ResultCode.FAILURE;
				}
			case replication: {
				int key = instanceIndex[0];
				HcpReplicationRecord hrr;
				if ((hrr = (HcpReplicationRecord)subObjects[2].get(key)) == null) {
					hrr = new HcpReplicationRecord(key, this);
					addSubObject(2, hrr);
				}
				if (hrr.storeField(oidPrefix, lastResponse)) {
					state = ComponentType.replicationDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case storageDiscovery:
				// Leaving the storage table always continues with tenant discovery.
				if (matchesIndex(oidPrefix) && HcpStorageRecord.storageRootType.matchesPath(oidPrefix)) {
					state = ComponentType.storage;
				} else {
					resetInstance(1);
					state = ComponentType.tenantDiscovery;
					return ResultCode.SUCCESS;
				}
			case storage: {
				int key = instanceIndex[0];
				HcpStorageRecord hsr;
				if ((hsr = (HcpStorageRecord)subObjects[1].get(key)) == null) {
					hsr = new HcpStorageRecord(key, this);
					addSubObject(1, hsr);
				}
				if (hsr.storeField(oidPrefix, lastResponse)) {
					state = ComponentType.storageDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case storageComponentDiscovery:
				// Leaving the component table always continues with storage pool discovery.
				if (matchesIndex(oidPrefix) && HcpStorageComponent.componentRootType.matchesPath(oidPrefix)) {
					state = ComponentType.storageComponent;
				} else {
					resetInstance(1);
					state = ComponentType.storagePoolDiscovery;
					return ResultCode.SUCCESS;
				}
			case storageComponent: {
				int key = instanceIndex[0];
				HcpStorageComponent hscr;
				if ((hscr = (HcpStorageComponent)subObjects[6].get(key)) == null) {
					hscr = new HcpStorageComponent(key, this);
					addSubObject(6, hscr);
				}
				if (hscr.storeField(oidPrefix, lastResponse)) {
					state = ComponentType.storageComponentDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case storagePoolDiscovery:
				// After the pools, MIB 8.0 and later go to erasure coding. 7.x from 7.2 starts the
				// memory pass, but only with at least one cached node and the check enabled. Every
				// other case ends the walk.
				if (matchesIndex(oidPrefix) && StoragePool.rootEntry.matchesPath(oidPrefix)) {
					state = ComponentType.storagePool;
				} else if (mibVersion >= 8.0D) {
					resetInstance(1);
					state = ComponentType.erasureCodingDiscovery;
					return ResultCode.SUCCESS;
				} else if (mibVersion >= 7.2D) {
					resetInstance(1);
					memoryIndexes = getSortedKeys(0, true);
					if (memoryIndexes != null && memoryIndexes.length > 0 && memoryCheckEnabled) {
						memoryPosition = 0;
						state = ComponentType.nodeResources;
						return ResultCode.SUCCESS;
					}
					return ResultCode.FAILURE;
				} else {
					return ResultCode.FAILURE;
				}
			case storagePool: {
				int key = instanceIndex[0];
				StoragePool sp;
				if ((sp = (StoragePool)subObjects[7].get(key)) == null) {
					sp = new StoragePool(key, this);
					addSubObject(7, sp);
				}
				if (sp.storeValue(oidPrefix, lastResponse)) {
					state = ComponentType.storagePoolDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case systemAdd: {
				int k;
				// Replies that match no component entry are ignored. The state stays systemAdd
				// until the target slot chosen in fetch() has been answered.
				if ((k = RevisionRange.findInstance(oidPrefix, componentRanges)) >= 0) {
					// A migration reply that ends with the no-migration text is stored as that
					// text alone. For example, "X No migration in progress" becomes "No migration
					// in progress".
					if (lastResponse.endsWith("No migration in progress")) {
						lastResponse = "No migration in progress";
					}
					fields[k].setValue(lastResponse);
					if (k == targetStatusCode) {
						state = ComponentType.nodeDiscovery;
						resetInstance(1);
					}
				}
				return ResultCode.SUCCESS;
			}
			case tenantDiscovery:
				if (matchesIndex(oidPrefix) && Tenant.rootEntry.matchesPath(oidPrefix)) {
					state = ComponentType.tenant;
				} else {
					resetInstance(1);
					state = ComponentType.replicationDiscovery;
					return ResultCode.SUCCESS;
				}
			case tenant: {
				int key = instanceIndex[0];
				Tenant t;
				if ((t = (Tenant)subObjects[3].get(key)) == null) {
					t = new Tenant(key, this);
					addSubObject(3, t);
				}
				if (t.storeValue(oidPrefix, lastResponse)) {
					state = ComponentType.tenantDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case system: {
				int k;
				// The legacy scalars are stored as they arrive. Slot 34 comes last and triggers
				// the version decision below.
				if ((k = RevisionRange.findInstance(oidPrefix, legacyRanges)) >= 0) {
					fields[k].setValue(lastResponse);
					if (k == 34) {
						// The stored mibVersion sits 0.0001 above the parsed value, while the
						// getMibVersion() calls elsewhere compare the bare value. oidPrefix is
						// cleared before the next group is walked.
						mibVersion = getMibVersion() + 0.0001D;
						// Versions below 4.0 have no extra system scalars and go straight to node
						// discovery. Later versions first read the componentRanges prefix.
						if (mibVersion < 4.0D) {
							state = ComponentType.nodeDiscovery;
							resetInstance(1);
						} else {
							state = ComponentType.systemAdd;
						}
						oidPrefix = null;
					}
				}
				return ResultCode.SUCCESS;
			}
			case ipmiDiscovery:
			case ipmi: {
				int k;
				// A negative sensor id means the reply has left the IPMI tables, and the walk goes
				// on to storage.
				if ((k = IpmiEntry.parseSensorId(oidPrefix)) < 0) {
					resetInstance(1);
					state = ComponentType.storageDiscovery;
					return ResultCode.SUCCESS;
				}
				IpmiEntry entry;
				if ((entry = (IpmiEntry)subObjects[4].get(k)) == null) {
					entry = new IpmiEntry(k, this);
					addSubObject(4, entry);
				}
				entry.storeValue(oidPrefix, lastResponse);
				if (state == ComponentType.ipmiDiscovery) {
					objectId = oid;
					// During discovery, a reply whose fifth-last arc equals the current table
					// index and whose third-last arc is 1 is queued. Any other reply switches to
					// batch mode for the queued OIDs.
					if (oidPrefix[oidPrefix.length - 5] == ipmiIndex && oidPrefix[oidPrefix.length - 3] == 1) {
						ipmiOids.add(IpmiEntry.formatPath(oidPrefix));
					} else {
						state = ComponentType.ipmi;
					}
					ipmiPosition = 0;
					return ResultCode.SUCCESS;
				}
				// After the last queued OID of a table is answered, the index moves to the next
				// table. A null OID from IpmiEntry.oidFor ends IPMI and starts storage discovery.
				// For example, tables 2 to 6 are visited in turn.
				if (oid.equals(ipmiOids.get(ipmiOids.size() - 1))) {
					ipmiOids.clear();
					objectId = IpmiEntry.oidFor(++ipmiIndex);
					state = (objectId == null) ? ComponentType.storageDiscovery : ComponentType.ipmiDiscovery;
				}
				return ResultCode.SUCCESS;
			}
			case nodeResources:
				// Stores the memory answer, which may be "N/A" from a timeout, on the node asked,
				// and marks it accessed. Passing the last node returns FAILURE. For example, with
				// three nodes the third answer raises memoryPosition to 3 and ends the pass.
				if (currentNode == null) {
					return ResultCode.FAILURE;
				}
				currentNode.setTotalMemory(lastResponse);
				currentNode.markAccessed();
				if (++memoryPosition >= memoryIndexes.length) {
					return ResultCode.FAILURE;
				}
				return ResultCode.SUCCESS;
			default:
				return ResultCode.UNKNOWN;
		}
	}
}

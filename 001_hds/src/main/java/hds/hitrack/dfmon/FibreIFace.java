/*
 * Models one network interface of a BrocadeSys switch as a six-field data-store record: parent
 * address, index, description, and three enumerated values (type, admin status and oper status). A
 * new interface reserves space and writes itself under the data-store lock. One read from a file
 * has no parent until onLoaded resolves it from the stored address and registers it in slot 3.
 * Polled values arrive through storeValue, which maps an OID onto a field via fieldEnums and
 * reports to the parent's checkRetries. Views show the index in hex, and the XML and HTML forms
 * cover fields 1 to 5.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class FibreIFace extends DataObject {
    private static final int ERROR_CODE_BASE = 90000;
    private static int STATE_NONE = 0;
    private static int STATE_UP = 1;
    private static int STATE_DOWN = 2;
    private static int STATE_TESTING = 3;
    private static int STATE_UNKNOWN = 4;
    private static int STATE_DORMANT = 5;
    private static int STATE_NOT_PRESENT = 6;
    /**
     * Declared before interfaceTypeNames so the array is built with this string rather than null.
     * isConnected compares the Type text against it.
     */
    private String fibreChannelType = "FibreChannel";
    /**
     * Status names indexed by the stored enum value, 0 through 5.
     */
    private String[] statusNames = new String[]{"Unknown", "Up", "Down", "Testing", "Unknown", "Dormant"};
    /**
     * Type names indexed by the stored enum value of the Type field.
     */
    private String[] interfaceTypeNames = new String[]{
            "Unknown", "Other", "Regular 1822", "HDH 1822", "DDN x25", "RFC 877 x25", "Ethernet CSMA CD",
            "(ISO 88023 CSMA CD)", "ISO 88024 TokenBus", "ISO 88025 TokenRing", "ISO 88026 Man", "(Star LAN)",
            "Proteon 10Mbit", "Proteon 80Mbit", "Hyperchannel", "FDDI", "LAPB", "SDLC", "DS1", "(E1)",
            "(Basic ISDN)", "(Primary ISDN)", "Prop PointToPoint Serial", "PPP", "Software Loopback", "EON",
            "Ethernet 3Mbit", "NSIP", "SLIP", "Ultra", "DS3", "SIP", "Frame Relay", "RS232", "Para", "Arcnet",
            "Arcnet Plus", "ATM", "MIOx25", "Sonet", "x25 PLE", "ISO 88022 llc", "Local Talk", "SMDS DXi",
            "Frame Relay Service", "v35", "HSSI", "HIPPI", "Modem", "AAL5", "Sonet Path", "Sonet VT", "SMDS ICIP",
            "Prop Virtual", "Prop Multiplexor", "IEEE 80212", fibreChannelType, "HIPPI Interface", "Frame Relay IC",
            "AF LANe 802.3", "AF LANe 802.5", "CCT Emul", "(Fast Ether)", "ISDN", "v11", "v36", "G703 at 64k",
            "(G703 at 2MB)", "QLLC", "(Fast Ether FX)", "Channel", "IEEE 80211", "IBM370 ParChan", "ESCON", "DLSW",
            "ISDN S", "ISDN U", "LAPD", "IP Switch", "RSRB", "ATM Logical", "DS0", "DS0 Bundle", "BSC", "Async",
            "CNR", "ISO 8802.5 DTR", "EPLRS", "ARAP", "PropCNLS", "Host PAD", "Term PAD", "Frame Relay MPI",
            "X213", "ADSL", "RADSL", "SDSL", "VDSL", "ISO 8802.5 CRFP Int", "Myrinet", "Voice EM", "Voice FXO",
            "Voice FXS", "Voice Encap", "Voice Over IP", "ATM DXI", "ATM FUNI", "ATM IMA", "PPP Multilink Bundle",
            "IP Over CDLC", "IP Over CLAW", "Stack To Stack", "Virtual IP Address", "MPC", "IP Over ATM",
            "ISO 8802.5 Fiber", "TDLC", "(Gigabit Ethernet)", "HDLC", "LAP F", "V37", "X25 MLP", "X25 Hunt Group",
            "Transp HDLC", "Interleave", "Fast", "IP", "Docs Cable MAC Layer", "Docs Cable Downstream",
            "Docs Cable Upstream", "A12 MPP Switch", "Tunnel", "Coffee", "CES", "ATM Sub Interface", "L2 vLAN",
            "L3 IP vLAN", "L3 IPX vLAN", "Digital Power Line", "Media Mail Over IP", "DTM", "DCN", "IP Forward",
            "MSDSL", "IEEE 1394", "IF-GSN", "DVB-RCC MAC Layer", "DVB-RCC Downstream", "DVB-RCC Upstream",
            "ATM Virtual", "MPLS Tunnel", "SRP", "Voice Over ATM", "Voice Over Frame Relay", "IDSL",
            "Composite Link", "SS7 SigLink", "PropWireless P2P", "FR Forward", "RFC 1483", "USB",
            "IEEE 8023 adlag", "BGP Policy Accounting", "FRF 16M FR Bnudle", "H323 Gatekeeper", "H323 Proxy",
            "MPLS", "MF SigLink", "HDSL2", "SHDSL", "DS1 FDL", "POS", "DVB-ASI In", "DVB-ASI Out", "PLC", "NFAS",
            "TR008", "GR303RDT", "GR303IDT", "ISUP", "Prop Docs Wireless Maclayer", "Prop Docs Wireless Downstream",
            "Prop Dics Wireless Upstream", "HiperLAN2", "PropBWAp2Mp", "SONET Overhead Channel",
            "Digital Wrapper Overhead Channel", "AAL2", "Radio MAC", "ATM Radio", "IMT", "MVL", "Reach DSL",
            "FR DLCI EndPt", "ATM VCI EndPt", "Optical Channel", "Optical Transport", "Prop ATM",
            "Voice Over Cable", " Infiniband", "TE Link", "Q2931", "Virtual TG", "SIP TG", "SIP Sg",
            "Docs Cable Upstream Channel", "Econet", "PON155", "PON622", "Bridge", "Linegroup", "Voice EM FgD",
            "Voice FGD EANA", "Voice DID", "MPEG Transport", "(SixToFour)", "GTP", "Pdn Etherloop1",
            "Pdn Etherloop2", "Optical Channel Group", "Home PNA", "GFP", "Cisco ISL vLAN", "Acteleis MetaLOOP",
            "FCIP Link", "RPR", "QAM", "LMP", "CBL VectaStar", "Docs CableMCTS Downstream", "(ADSL2)",
            "MACSec Controlled", "MACSec Uncontrolled IF", "Avici Optial Ether", "ATMBond", "Voice FGD OS",
            "MoCA Version1", "IEEE 80216 WMAN", "ADSL2 Plus", "DVB-RCS MAC Layer", "DVB TDM", "DVB-RCS TDMA",
            "X86 LAPS", "WMAN PP", "WMAN PP2", "Voice EBS", "IF Pw Type", "ILAN", "PIP", "ALU ELP", "GPON", "VDSL2",
            "CapWapDot11 Profile", "CapWapDot11 BSS", "CapWap WTP Virtual Radio", "BITS",
            "Docs Cable Upstream RF Port", "Docs Cable Downstream RF Port", "VMware Virtual NIC", "IEEE 802.15.4",
            "OTN ODU", "OTN OTU", "IF VF iType", "G.998.1", "G.998.2", "G.998.3", "Alu EPON", "Alu EPON NU",
            "Alu EPON Physical Uni", "Alu EPON Logical Link", "Alu GPON ONU", "Alu GPON Phyiscal Uni",
            "VMware NIC Team"};
    /**
     * Fields shown in XML and in the HTML list; the parent address at index 0 is left out.
     */
    private static final int[] listedFields = new int[]{1, 2, 3, 4, 5};

    private static final String interfaceTag = "Interface";
    private static RevisionRange ifTypeRoot = new RevisionRange(RevisionRange.tableMgmt, 2);
    private static RevisionRange typeEnum = new RevisionRangeFactory(ifTypeRoot, 1);
    /**
     * Consulted by storeValue, where RevisionRange.findInstance matches an OID against these five
     * ranges and yields the field index to update.
     */
    static final RevisionRange[] fieldEnums = new RevisionRange[]{
            new RevisionRangeImpl(typeEnum, 1, 1), new RevisionRangeImpl(typeEnum, 2, 2), new RevisionRangeImpl(typeEnum, 3, 3),
            new RevisionRangeImpl(typeEnum, 7, 4), new RevisionRangeImpl(typeEnum, 8, 5)};

    /**
     * Creates a fresh record for the given interface index under the given switch.
     */
    FibreIFace(int index, BrocadeSys parent) {
        super('4');
        // parent field inherited
        this.parent = parent;
        // Finding space and writing the record happen under one hold of the lock, so no other
        // holder can claim the same position in between.
        synchronized(DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createFields();
            ((AddressField) fields[0]).setValue(parent.getAddress());
            ((IntField) fields[1]).setValue(index);
            DataStore.writeRecord(this);
        }

        // Runs after the write, so ifIndex, name and slotIndex are set only in memory.
        initDefaults();
    }

    /**
     * Rebuilds a stored record from the file. The parent stays null until onLoaded runs, so calls
     * that use the parent must come after it.
     */
    FibreIFace(RandomAccessFile f) throws IOException {
        super('4');
        parent = null;  // field inherited
        createFields();
        FieldSet.readFields(fields, f);

        initDefaults();
    }

    /**
     * ifIndex takes field 1's value (the Index). The name falls back to "IFace [n]" built from the
     * index field's text, and slot 3 is the slot passed to the parent's add and remove calls.
     */
    private void initDefaults() {
        ifIndex = setDefaultType(1);
        if (name == null || name.length() <= 0)
            name = "IFace [" + fields[1] + "]";
        slotIndex = 3;
    }

    private void createFields() {
        fields = new FieldSet[6];
        fields[0] = new AddressField("Parent DataStore Address");
        fields[1] = new IntField("Index");
        fields[2] = new StringField("Description", 60, 2);
        fields[3] = new EnumField("Type", interfaceTypeNames);
        fields[4] = new EnumField("Admin Status", statusNames);
        fields[5] = new EnumField("Oper Status", statusNames);
        // New fields start with no pending change.
        dirty = false;
    }

    /**
     * Replaces the default text for the index with "x" followed by StringUtil.toHex of its value
     * with width 8.
     */
    @Override
    final DataCell getProperty(int index) {
        DataCell dataCell = super.getProperty(index);
        if (index == 1)
            dataCell.text = "x" + StringUtil.toHex(fields[1].asLong(), 8);
        return dataCell;
    }

    /**
     * Returns a new array on each call, so a caller can change it without affecting other users.
     */
    @Override
    final int[] getFieldIndexes() {
        return new int[]{1, 2, 3, 4, 5};
    }

    /**
     * Looks the parent up by the address stored in field 0 before registering. The base version
     * assumes the parent is already set, which a record read from a file does not satisfy.
     */
    @Override
    final void onLoaded() {
        parent = (BrocadeSys) DataStore.getSpecific2(fields[0].asLong());
        parent.addSubObject(slotIndex, this);
    }

    /**
     * True only when the Type field's text equals "FibreChannel".
     */
    final boolean isConnected() {
        return fields[3].toString().equals(fibreChannelType);
    }

    @Override
    final String toXml() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<Interface>\r\n");
        // The bound 5 is the length of listedFields.
        for (int i = 0; i < 5; i++)
            buf.append(StringUtil.toXmlField(fields[listedFields[i]]));
        buf.append("</Interface>\r\n");
        return buf.toString();
    }

    @Override
    final byte[] getRawData() {
        return null;
    }

    /**
     * Builds a template instance from a null file only to reach its field layout. If construction
     * throws, the exception is swallowed and a fallback paragraph is returned. Type 0 gives a
     * table over the field indexes, type 1 a list over listedFields, and any other type an error
     * paragraph.
     */
    static String renderHtml(int type) {
        FibreIFace instance = null;
        try {
            instance = new FibreIFace(null);
        } catch( Exception ex ) {
        }
        if( instance == null )
            return "<p>No FibreIFace object!</p>\n";
        switch( type ) {
            case 0 :
                return FieldSet.renderTable(instance.fields, instance.getFieldIndexes(), "InterfaceTable");
            case 1 :
                return FieldSet.renderList(instance.fields, listedFields, "Interface", "InterfaceList");
            default :
                return "<p>Bad Type: " + type + "</p>\n";
        }
    }

    /**
     * Stores a polled value addressed by OID. The last element is set to 0 in place, which changes
     * the caller's array, before matching against fieldEnums.
     */
    final boolean storeValue(int[] oid, String value) {
        oid[oid.length - 1] = 0;
        int index;
        // On a match the record is flagged dirty, the parent's checkRetries gets true, and the
        // field is set. True is returned only for Oper Status (index 5). On a miss the result is
        // whatever parent.checkRetries(false) returns.
        if ((index = RevisionRange.findInstance(oid, fieldEnums)) >= 0) {
            dirty = true;
            parent.checkRetries(true);
            fields[index].setValue(value);
            if (index == 5)
                return true;
        } else {
            // Logged only when config flag 64 is set; the index printed here is the negative miss
            // value.
            if (ConfigManager.hasFlags(64))
                Logger.log(90612, "FibreIFace.store() ILLEGAL INDEX: " + index);

            return parent.checkRetries(false);
        }
        return false;
    }

    /**
     * Also used by formatAll for a null label and by refresh as the record name.
     */
    @Override
    public final String toString() {
        return "FibreIFace: " + describeField(1);
    }
}

/*
 * Holds every security object in memory, keyed by its name (field 0), and persists them to one
 * binary file. init must run first: it clears the map, reads the file through read(), which picks
 * a concrete class by type id, and then adds any missing defaults and saves. Later changes go
 * through register, addObject and removeObject under the class lock, and only reach disk when save
 * is called. The many one-line aliases all forward to lookup, register, addObject, removeObject or
 * listIds.
 */
package hds.hitrack.dfmon;

import ipworks.Firewall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The security objects (community strings, logon users, SSL, SOCKS, proxy, remote accounts,
 * email server, LDAP ...) by name, loaded at start from the security file and saved on change.
 * File layout: int version, char format, int count, then per object its int type and fields.
 */
final class SecurityRegistry {

    static final int FILE_VERSION = 1005;
    static String fileName = "HitDFmon.sec";

    static final int SECURITY_IDS = -1;   // the SNMP access ids (community or v3)
    static final int ACCOUNT_IDS = 6;
    static final int SYMBOL_IDS = 9;
    static final int TELNET_IDS = 10;

    /**
     * typeIds and typeNames are parallel arrays: typeNames[i] names the type typeIds[i]. Id 13 has
     * no entry, so typeLabel(13) falls through to "Type 13".
     */
    static final int[] typeIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14};
    static final String[] typeNames = {"SNMP Community", "Logon User", "None", "SNMP v3", "SOCKS",
        "Remote Account", "SSL", "Caching Proxy", "Symphony", "Remote User", "Mobile App", "LDAP", "Email"};
    static final String[] typeDescriptions = typeNames;
    static final int[] typeIndices = typeIds;

    /**
     * Each group lists the type ids that fit one use. For example, groupSnmp {1, 4} is community
     * and SNMP v3, the set that listIds(SECURITY_IDS) returns.
     */
    static final int[] groupSnmp = {1, 4};
    static final int[] groupSock = {3, 5};
    static final int[] groupSSL = {3, 7};
    static final int[] groupDF = {6};
    static final int[] groupHTTPS = {3, 5, 8};
    static final int[] groupSymphony = {9};
    static final int[] groupRemote = {10};

    /** No firewall: handed to clients whose security id is not a SOCKS object. */
    static Firewall defaultFirewall = new Firewall();
    /** Version and format of the file being read (the current ones once loaded or new). */
    static char formatVersion = '1';
    private static int fileVersion = FILE_VERSION;

    /**
     * Insertion order is kept, so save writes objects and getNames lists them in the order they
     * were first added. Replacing an object under an existing name keeps its place.
     */
    private static final Map<String, Credentials> objects = new LinkedHashMap<>();

    private SecurityRegistry() {
    }

    static synchronized void init() {
        objects.clear();
        File f = new File(fileName);
        if (f.exists()) {
            // Objects registered before a read fails stay in the map, so a damaged file still
            // yields the objects ahead of the damage.
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                fileVersion = raf.readInt();
                formatVersion = raf.readChar();
                // The stored count drives the loop; a count of zero or less reads no objects. An
                // unknown type id throws out of read and ends the whole load in the catch.
                for (int n = raf.readInt(); n > 0; n--) {
                    int type = raf.readInt();
                    Credentials c = read(type, raf);
                    if (c != null)
                        register(c);
                }
            } catch (IOException ex) {
                // Deleting any earlier .bad copy first lets the unreadable file take that name;
                // the log mentions the copy only when the rename succeeds.
                File kept = new File(fileName + ".bad");
                kept.delete();
                Logger.log(90510, "Security file " + f + " unreadable: " + ex
                        + (f.renameTo(kept) ? "; kept as " + kept : ""));
            }
        }
        // After loading, the version and format fields are reset to the current values, so the
        // next save and getFileVersion(false) report the current format.
        fileVersion = FILE_VERSION;
        formatVersion = '1';
        boolean changed = false;
        if (!objects.containsKey("None")) {
            register(new SecurityNone("None"));
            changed = true;
        }
        if (!objects.containsKey("Email")) {
            register(new EmailSecurity("Email"));
            changed = true;
        }
        // Having no logon user marks a first start.
        if (listIds(2).length == 0) {
            // First start: one logon user, with every right, that must change its password,
            LogonUserSecurity admin = new LogonUserSecurity("admin", "changeme");
            admin.setFieldLong(8, 0xFFFFFFFFL);
            register(admin);
            // and the community that the shipped settings name for the SNMP agent's gets and traps
            register(new CommunitySecurity("public"));
            changed = true;
        }
        // Saving only when a default was added means a complete file is not rewritten at each
        // start.
        if (changed)
            save();
        for (Credentials c : objects.values())
            c.logStatus();
    }

    private static Credentials read(int type, RandomAccessFile raf) throws IOException {
        switch (type) {
            case 1: return new CommunitySecurity(raf);
            case 2: return new LogonUserSecurity(raf);
            // Type 3 has no stored fields; the object is rebuilt and always named "None", whatever
            // name it was saved under.
            case 3: return new SecurityNone("None");
            case 4: return new SecuritySnmpV3(raf);
            case 5: return new SecuritySocks(raf);
            case 6: return new RemoteUserSecurity(raf);
            case 7: return new SecuritySSL(raf);
            case 8: return new SecurityProxy(raf);
            case 9: return new SecuritySymphony(raf);
            case 10: return new SecurityTelnet(raf);
            case 11: return new HtmAppSecurity(raf);
            case 12: return new LdapDirectory(raf);
            case 14: return new EmailSecurity(raf);
            default:
                throw new IOException("unknown security type " + type);
        }
    }

    /** A new object of the type, named name. */
    static Credentials create(int type, String name) {
        // Returns null for an id with no class, such as 13 or 0, and addObject then adds nothing.
        switch (type) {
            case 1: return new CommunitySecurity(name);
            case 2: return new LogonUserSecurity(name, "");
            case 3: return new SecurityNone(name);
            case 4: return new SecuritySnmpV3(name);
            case 5: return new SecuritySocks(name);
            case 6: return new RemoteUserSecurity(name);
            case 7: return new SecuritySSL(name);
            case 8: return new SecurityProxy(name);
            case 9: return new SecuritySymphony(name);
            case 10: return new SecurityTelnet(name);
            case 11: return new HtmAppSecurity(name);
            case 12: return new LdapDirectory(name);
            case 14: return new EmailSecurity(name);
            default: return null;
        }
    }

    static synchronized void save() {
        // Writing to a separate .new file means a failed write returns before the rename and
        // leaves the existing file untouched.
        File tmp = new File(fileName + ".new");
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            // Truncates any leftover .new file so that no stale bytes remain past the new end.
            raf.setLength(0);
            raf.writeInt(FILE_VERSION);
            raf.writeChar(formatVersion);
            raf.writeInt(objects.size());
            for (Credentials c : objects.values()) {
                // Each object is preceded by its type id, which lets init pick the matching
                // reading constructor in read().
                raf.writeInt(c.getType());
                c.saveTo(raf);
            }
        } catch (IOException ex) {
            Logger.log(90511, "Unable to save security file: " + ex);
            return;
        }
        File f = new File(fileName);
        // The old file is deleted before the rename. If the rename then fails, the saved data
        // remains only in the .new file.
        f.delete();
        if (!tmp.renameTo(f))
            Logger.log(90511, "Unable to replace security file " + f);
    }

    static void flush() {
        save();
    }

    static int getFileVersion(boolean current) {
        // With current set, this gives 1005; otherwise it gives the version last read, which init
        // resets to 1005.
        return current ? FILE_VERSION : fileVersion;
    }

    static int getVersion(boolean current) {
        return getFileVersion(current);
    }

    static synchronized Credentials lookup(String name) {
        return name == null ? null : objects.get(name);
    }

    /**
     * Every name here forwards to lookup, which returns null for a null or unknown name.
     */
    static Credentials get(String name) { return lookup(name); }
    static Credentials find(String name) { return lookup(name); }
    static Credentials findCredentials(String name) { return lookup(name); }
    static Credentials lookupCredentials(String name) { return lookup(name); }
    static Credentials getCredentials(String name) { return lookup(name); }
    static Credentials findSecurity(String name) { return lookup(name); }
    static Credentials findByName(String name) { return lookup(name); }
    static Credentials findInterface(String name) { return lookup(name); }
    static Credentials getObject(String name) { return lookup(name); }
    static Credentials getSecurity(String name) { return lookup(name); }

    /** Adds or replaces the object under its name (field 0). */
    static synchronized void register(Credentials c) {
        // An object already under the same name is replaced, not duplicated.
        objects.put(c.getFieldValue(0), c);
    }

    static void saveObject(Credentials c) { register(c); }

    /** Adds a new object of the type unless the name is taken; the caller saves. */
    static synchronized Credentials addObject(int type, String name) {
        // An existing object under the name is returned as it is, even when its type differs from
        // the one asked for.
        Credentials c = objects.get(name);
        if (c == null && (c = create(type, name)) != null)
            objects.put(name, c);
        return c;
    }

    static Credentials put(int type, String name) { return addObject(type, name); }

    static synchronized void removeObject(String name) {
        objects.remove(name);
    }

    static void remove(String name) { removeObject(name); }

    /** Names of the objects of one type (SECURITY_IDS: both SNMP types; 0: all). */
    static String[] listIds(int type) {
        // For example, listIds(-1) searches types {1, 4}, listIds(0) searches every id in typeIds,
        // and listIds(2) searches only logon users.
        return getNames(type == SECURITY_IDS ? groupSnmp : type == 0 ? typeIds : new int[] {type});
    }

    static String[] keysOfType(int type) { return listIds(type); }
    static String[] listNames(int type) { return listIds(type); }
    static String[] getCredentialNames(int type) { return listIds(type); }
    static String[] getNamesByLevel(int type) { return listIds(type); }

    static synchronized String[] getNames(int[] types) {
        List<String> names = new ArrayList<>();
        // For each object, each listed type is compared in turn. Because each object has one type,
        // it is listed at most once whenever the type list has no repeats.
        for (Map.Entry<String, Credentials> e : objects.entrySet())
            for (int t : types)
                if (e.getValue().getType() == t)
                    names.add(e.getKey());
        return names.toArray(new String[0]);
    }

    static String typeLabel(int type) {
        for (int i = 0; i < typeIds.length; i++)
            if (typeIds[i] == type)
                return typeNames[i];
        return "Type " + type;
    }

    static String describeType(int type) {
        // Types 3 and 12 have no help text here and fall to the default paragraph, for example
        // "<p>None</p>" for type 3.
        switch (type) {
            case 1: return CommunitySecurity.getDescription();
            case 2: return LogonUserSecurity.getHelpText();
            case 4: return SecuritySnmpV3.getSummary();
            case 5: return SecuritySocks.getSummary();
            case 6: return RemoteUserSecurity.getDescription();
            case 7: return SecuritySSL.getSummary();
            case 8: return SecurityProxy.getSummary();
            case 9: return SecuritySymphony.getHelpText();
            case 10: return SecurityTelnet.getHelpText();
            case 11: return HtmAppSecurity.getDescription();
            case 14: return EmailSecurity.getDescription();
            default: return "<p>" + typeLabel(type) + "</p>";
        }
    }
}

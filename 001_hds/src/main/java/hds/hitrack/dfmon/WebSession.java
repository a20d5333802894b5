package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web session is created any time the user returns the correct user-id and password
 * to represent a login state.
 * There are two modes - default ReadOnly and ReadWrite.
 */
final class WebSession {
    private static final int DEFAULT_PORT = 47000;

    // A map of active sessions keyed by session id
    private static HashMap sessions = new HashMap();
    private static int idCounter = 1001;
    private static final SecureRandom ID_RANDOM = new SecureRandom();

    // Set of info indexes
    private static int INFO_STATUS = 0;
    private static int INFO_REMOTE_ADDRESS = 1;
    private static int INFO_CREATED = 2;
    private static int INFO_LAST_ACCESS = 3;
    // Holds the time the purge function was last executed to avoid wasting time
    // with frequent checks and their associated synchronization
    private static long lastPurge = 0L;

    // The current status informational message and last access time
    private String status;
    private String remoteAddress;
    private Date created;
    private Date lastAccess;
    private String id; // Unique Identifier for this session
    // The base time allowed before automatic logout
    private long sessionTimeout;
    private long idleTimeout; // How log since last idle time
    private ConcurrentHashMap attributes;
    private LogonUserSecurity device;

    /**
     * Create a new Web session
     */
    private WebSession(LogonUserSecurity device) {
        created = lastAccess = new Date();
        this.id = generateId(device);
        this.device = device; // Save the handle
        // The field 6 value is multiplied by 60,000,000; a value of 30 gives 1,800,000,000.
        sessionTimeout = device.fields[6].getLong() * 60L * 1000L * 1000L;
        // 1,800,000 ms; purgeExpired compares idle time against this.
        idleTimeout = 30 * 60 * 1000; // 30 minutes
        status = "Logon";
        remoteAddress = "?";
        attributes = new ConcurrentHashMap();
    } // end of WebSession

    /**
     * End this session
     */
    final void close() {
        // Removal is made under the same lock that generateId holds while checking ids for
        // uniqueness.
        synchronized (sessions) {
            Logger.log(47101, "Deleting Session: " + id);
            sessions.remove(id);
        } // end sync
    } // end close

    /**
     * Scan all the sessions and kill of any that have idled for too long.
     */
    static void purgeExpired() {
        long now;

        // Scans run at most once per 10 minutes (600,000 ms); calls in between return without
        // checking.
        now = new Date().getTime();

        // If it's been less than 10 minutes since the last purge, just forget it
        if (now - lastPurge < 10 * 60 * 1000) return;
        lastPurge = now;

        boolean allClear;
        // One session is removed per pass and the scan restarts with a new iterator, because
        // removing from the HashMap while its keySet is being iterated would throw
        // ConcurrentModificationException. With n expired sessions this makes n + 1 passes.
        do {
            // Scan all sessions to find one that needs to go
            Iterator idIterator;
            String id;
            WebSession ws, purgeTarget;

            purgeTarget = null;
            synchronized (sessions) {
                idIterator = sessions.keySet().iterator();
                while (idIterator.hasNext() && purgeTarget == null) {
                    id = (String) idIterator.next();
                    ws = (WebSession) sessions.get(id);
                    // Idle time counts from lastAccess, which only the constructor and setStatus set.
                    if (now - ws.lastAccess.getTime() > ws.idleTimeout) {
                        purgeTarget = ws;
                    } // end if
                } // end while
            } // end sync

            // If a purge target set then remove it (Some once has idle too long)
            if (purgeTarget != null) {
                purgeTarget.close();
            }

            allClear = (purgeTarget == null);
        } while (!allClear); // Repeat scan until no purges occur
    } // end purgeExpired

    /**
     * Get a particular session information item.
     */
    final String getInfo(int infoIndex) {
        // Case values equal the INFO_ constants; anything else returns a text message, not null.
        switch (infoIndex) {
            case 0: // INFO_STATUS
                return status;
            case 1: // INFO_REMOTE_ADDRESS
                return remoteAddress;
            case 2: // INFO_CREATED
                return StringUtil.formatDate(created, StringUtil.TIMESTAMP_FORMAT);
            case 3: // INFO_LAST_ACCESS
                return StringUtil.formatDate(lastAccess, StringUtil.TIMESTAMP_FORMAT);
        } // end of switch
        return "invalid: " + infoIndex;
    } // end of getInfo


    static String[] listIds() {
        int count = 10;
        Object ids[];

        // The ids are copied, so the returned array does not follow later session changes; the
        // Vector grows past 10 if needed.
        Vector idList = new Vector(count); // Force a small vector
        synchronized (sessions) {
            ids = sessions.keySet().toArray();
        } // end sync
        for (int szIndex = 0; szIndex < ids.length; ++szIndex) {
            idList.add(ids[szIndex]);
        }
        return (String[]) idList.toArray(new String[idList.size()]);
    }//end listIds

    /**
     * Create a new Session using the specific device DB and password that is valid.
     * A new session always starts with default status and will timeout and logout after 30 minutes of idle time.
     */
    static WebSession create(LogonUserSecurity device, String remoteAddress) {
        // Expired sessions are purged before the new one is added.
        purgeExpired();
        WebSession session = new WebSession(device);
        session.remoteAddress = remoteAddress;
        synchronized (sessions) {
            sessions.put(session.id, session);
        } // end sync
        return session;
    } // end of create

    /**
     * Get a session using its id
     */
    static WebSession get(String id) {
        return (WebSession) sessions.get(id);
    }//get

    /**
     * Validate a session becase a CGI returned
     * with an id and remote address.
     * If all is well then return the WebSession.
     * If ANYTHING is wrong, the return null.
     *
     * @param id            The session id
     * @param remoteAddress The IP address of the remote endpoint
     */
    static WebSession validate(String id, String remoteAddress) {
        WebSession ws;
        ws = (WebSession) sessions.get(id);
        if (ws == null) return null;
        if (!ws.remoteAddress.equals(remoteAddress)) {
            try {
                InetAddress testIP = InetAddress.getByName(remoteAddress);
                InetAddress sessionIP = InetAddress.getByName(ws.remoteAddress);
                if (testIP.equals(sessionIP)) {
                    return ws;
                }
                if (testIP.isLoopbackAddress() && sessionIP.isLoopbackAddress()) {
                    return ws; // Both ends are loopback
                }
                // Don't break out of the if block here so that the error
                //  gets logged below
            } catch (UnknownHostException uhe) {
                // A resolution failure falls through to the log line below and returns null.
                Logger.log(47500, "Failed to decode InetAddress: " + uhe);
            }
            Logger.log(47500, StringUtil.format("Cookie Changed IP from %s to %s", ws.remoteAddress, remoteAddress));
            return null;
        } // end if
        return ws;
    } // end validate

    /**
     * Return the session id so that it can be propagated in redirects across CGI calls
     */
    final String getId() {
        return id;
    }//getId

    /**
     * Set or update a named attribute with a particular Object value.
     * The objects need to be set in one thread and fetched in a second.
     * To avoid Synchronization issues, this should be done only with immutable objects
     * such as Strings, Longs, Integers... etc.
     */
    final void put(String name, Object value) {
        // ConcurrentHashMap rejects null values, so null is stored as the string "null".
        if (value == null) {
            attributes.put(name, "null");
            return;
        }
        attributes.put(name, value);
    }//put

    /**
     * Retrieve the named int value or default if not found.
     */
    final int getInt(String name, String configOption, int defaultValue) {
        // A value of another type, such as a stored "null", is treated as not found,
        // as getLong and getString also do.
        Object raw = attributes.get(name);
        Integer val = (raw instanceof Integer) ? (Integer) raw : null;
        if (val != null) return val.intValue();
        if (configOption == null) return defaultValue;
        // Lookup order is the stored attribute, then the config option, then defaultValue.
        return ConfigManager.getIntOrDefault(configOption, defaultValue);
    } // end getInt

    /**
     * Retrieve the named Long value or default if not found.
     */
    final long getLong(String name, long defaultValue) {
        Long val;
        try {
            val = (Long) attributes.get(name);
            if (val == null) return defaultValue;
            return val.longValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }//getLong

    /**
     * Retrieve the named String value or default if not found.
     */
    final String getString(String name, String configOption) {
        String val;
        try {
            val = (String) attributes.get(name);
            if (val != null) return val;
            // configOption is returned as the value itself; no configuration lookup is made.
            return configOption;
        } catch (Exception e) {
            return configOption;
        }
    }//getString

    /**
     * Return a reference to the Device associated with this session.
     */
    final LogonUserSecurity getDevice() {
        return device;
    }//getDevice

    /***********************************************************************************************
     * Generate a new Id.
     * An Id is based on a random number, checked against the active sessions to make sure it's unique.
     * A trailing "W" marks the administrator, "R" any other user.
     */
    private static String generateId(LogonUserSecurity device) {
        long id;
        String end = "R";
        String result;

        // The suffix depends only on a case-insensitive match of field 0 with "administrator".
        if (device.fields[0].toString().equalsIgnoreCase("administrator")) {
            end = "W";
        }

        synchronized (sessions) {
            do {
                // Masking clears the sign bit, so the number is never negative; the loop retries
                // under the lock until the id is not already a key.
                id = ID_RANDOM.nextLong() & Long.MAX_VALUE;
                result = StringUtil.formatNumber(id, 12) + end;
            } while (sessions.containsKey(result));
        }
        return result;
    } // end of generateId

    /**
     * Set the status
     */
    final void setStatus(String status) {
        this.status = status;
        // Refreshing lastAccess here is what keeps an active session from being purged as idle.
        lastAccess = new Date(); // Force an adjustment of last access time
    } // end of setStatus

} // end of class WebSession

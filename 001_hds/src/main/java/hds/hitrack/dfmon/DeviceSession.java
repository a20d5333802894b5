/*
 * Polls one storage device per cycle over a TCP or TLS socket, using a framed protocol in which
 * each command runs through an SVP start, a parameter stage and a status stage, and the session
 * closes with an SVP end. onDevice drives the cycle in a fixed order: load the shared settings,
 * log on if the account needs it, learn the model from the PageCode 33 size, snapshot page 48,
 * poll the selected pages, then analyse the result, report it and write the record. sendWithRetry
 * wraps transmitCommands, which opens a fresh socket for each attempt and walks the opcode state
 * machine. Both leave their outcome in resultCode, errorSummary, errorDetail, readBuffer and
 * responseBuffer, and later steps read these back. A result code keeps a status in its low three
 * bits (1 up, 2 failed, 4 warning) and a cause bit from 16 to 512 above it, while settings, ports
 * and the TLS context are static and shared by every session instance.
 */
package hds.hitrack.dfmon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Thread to poll the status of a DF Device via Ethernet and report changes. Also determines the model of the
 * connected DF Storage System when encountered.
 */
final class DeviceSession extends DevicePoller {
    private static final int DEFAULT_PORT = 6000;
    /**
     * DecimalFormat treats DP as a literal prefix and 00 as two minimum digits, so session index 3
     * becomes thread name DP03 and index 12 becomes DP12.
     */
    private static final DecimalFormat PAGE_FORMAT = new DecimalFormat("DP00");
    /**
     * The low three bits of a result code hold the status; the values 1, 2 and 4 below are single
     * bits, so a combined severity of 6 sets both the failed and the warning bit.
     */
    private static final int STATUS_MASK = 7;
    private static final int STATUS_UP = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_WARNING = 4;
    /**
     * 4080 is 0xFF0: the record's model type lives in these flag bits, and deviceType values such
     * as 64, 176, 192 or 208 are read through this mask; the same range holds the cause bits of
     * result codes.
     */
    private static final int MODEL_MASK = 4080;

    /**
     * Cause bits, each combined with a status: transmitCommands builds 18 (16|2) for read or sense
     * failures, 36 (32|4) for a send failure, 66 (64|2) for no route, 130 (128|2) when sense is
     * set, 258 or 260 (256 with 2 or 4) for protocol errors, and 516 (512|4) when the device stops
     * auto-acknowledging with commands left.
     */
    private static final int OP16 = 16;
    private static final int OP32 = 32;
    private static final int OP64 = 64;
    private static final int OP128 = 128;
    private static final int OP256 = 256;
    private static final int OP512 = 512;

    /**
     * Set after a successful logon in logonIfNeeded and reset by loadSettings, so logoffIfExpired
     * only acts in the cycle that logged on.
     */
    private static final int LOGIN_FLAG_TIMED = 1;

    /**
     * Bits of the shared settingsFlags, built in loadSettings from keywords in the sink's config
     * text.
     */
    private static final int SETTING_POLL_ALL = 1;
    private static final int SETTING_44 = 2;
    private static final int SETTING_SHOW = 4;
    private static final int SETTING_PCBB = 8;
    private static final int SETTING_53 = 0x10;

    // Account flags returned by the device in response to SVP Start
    private static final int PAR_LONG_CDB = 1;
    private static final int PAR_LARGE_PARAM = 2;
    private static final int PAR_DONT_AUTO_ACK = 4;
    private static final int PAR_CAC = 8;

    /**
     * Compared against the first byte of each device frame; the case labels in transmitCommands
     * use the same numeric values, for example 19 for OP_PARAM_RX_PREPARE and -103 for
     * OP_SVP_END_RESP.
     */
    private static byte OP_SVP_START = -111;
    private static byte OP_PARAM_RX_PREPARE = 19;
    private static byte OP_CDB_SEND = 0x14;
    private static byte OP_PARAM_RX = 0x23;
    private static byte OP_STATUS_RX_PREPARE = 0x25;
    private static byte OP_STATUS_RX = 0x26;
    private static byte OP_PARAM_RX_PREPARE_RESP = 0x28;
    private static byte OP_PARAM_RX_RESP = 0x29;
    private static byte OP_STATUS_RX_PREPARE_RESP = 0x35;
    private static byte OP_STATUS_RX_RESP = 0x36;
    private static byte OP_STATUS_RX_ACK = 0x37;
    private static byte OP_STATUS_RX_DONE = 0x38;
    private static byte OP_SVP_END_RESP = -103;

    private static byte[] svpStartRequest;
    private static byte[] cdbSendRequest;
    private static byte[] paramRxRequest;
    /**
     * Four-byte acknowledgement frames that transmitCommands sends at the parameter and status
     * stages of each exchange.
     */
    private static final byte[] CMD_PARAM_RX_PREPARE = {38, 0, 0, 0};
    private static final byte[] CMD_PARAM_RX = {40, 0, 0, 0};
    private static final byte[] CMD_STATUS_RX_PREPARE = {54, 0, 0, 0};
    private static final byte[] CMD_STATUS_RX = {56, 0, 0, 0};
    private static byte[] svpEndRequest;

    // Miscellaneous Constants
    private static final String ILLEGAL_REQUEST = "Illegal Request";

    // Shared across all sessions
    private static SSLContext sslContext = null;
    /**
     * Shared by all sessions; when the configuration has been reloaded, loadSettings overwrites
     * the ports, logon time, poll interval and trace length for every session at once.
     */
    private static int retryCount = 5;
    private static int retryDelayMs = 1000;
    private static int plainPort = 2000;
    private static int sslPort = 28355;
    /**
     * Seconds a logon stays valid; logonIfNeeded and logoffIfExpired convert it to milliseconds
     * and measure it from the record's logon dates.
     */
    private static int logonTimeSeconds = 480;
    private static long pollInterval = 180L;
    /**
     * Zero means unlimited hex dumps and also traces continuation reads; a positive value caps
     * each dump at that many bytes.
     */
    private static int traceLength = 0;
    private static int settingsFlags = 0;
    /**
     * Starts at the epoch, the earliest timestamp, and is handed to ConfigManager.isBeforeLoad to
     * decide whether the shared settings must be reread.
     */
    private static Date lastSettingsLoad = new Date(0L);
    // Below: Per-Session ( not statics )

    // Pending or recently executed commands
    private DeviceCommand[] commands;
    // Local work objects
    private DeviceRecord device2;
    // Keep reference to port for minor intense use efficiency
    private NetworkAddress port;
    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Eight-byte SVP start header, allocated once and refilled for every transmission.
     */
    private byte[] logonBuffer;
    /**
     * PAR_ flag byte the device reports in its SVP start reply; reset to zero for each
     * transmission and then used for the CDB length, the security bytes, the width of the
     * parameter length and auto-acknowledge.
     */
    private byte accountFlags;
    /**
     * Holds the most recent socket read; after sendWithRetry returns, logonIfNeeded inspects it
     * for the logon reply or for sense bytes.
     */
    private byte[] readBuffer;
    /**
     * Byte count of the last read; it can be -1 at end of stream until readResponse rejects it.
     */
    private int bytesRead;
    /**
     * Keeps the transmitCommands loop running; any terminal reply or failure clears it.
     */
    private boolean retrying;
    // Results of operations / call-backs, etc.
    private int resultCode;
    /**
     * Assembled reply of a parameter-receive stage, passed to the current command's parseResponse;
     * starts at 24000 bytes and only ever grows.
     */
    private byte[] responseBuffer;                    // Response from PageCode 33 is big !
    // Snapshot for error / exception analysis
    private byte[] snapshotBuffer;
    /**
     * Page 48 as read after the poll; analyze compares it with snapshotBuffer, which holds page 48
     * from before the poll.
     */
    private byte[] inquiryBuffer;
    /**
     * Failure text set by readResponse, transmitCommands and sendWithRetry, and reported when a
     * cycle fails.
     */
    private String errorSummary;
    private String errorDetail;
    /**
     * Opcode of the last frame written successfully, logged when the device closes the connection.
     */
    private byte lastSentOpcode;
    /**
     * Opcode readResponse accepts on the next header read; sendBytes sets it.
     */
    private byte expectedResponse;
    /**
     * Second opcode readResponse accepts; transmitCommands sets it to OP_STATUS_RX_PREPARE_RESP so
     * that a status stage may arrive where another reply was expected.
     */
    private byte alternateResponse;
    /**
     * Model bits of the record (flags & MODEL_MASK); zero until determineDeviceType learns the
     * model.
     */
    private int deviceType;

    /**
     * Page a trend poll is aimed at; zero accepts any page.
     */
    private int pageCodeFilter;
    /**
     * Page queried by the latest trend poll, stored on the record after a successful cycle; a full
     * poll leaves it unchanged.
     */
    private int pollPageCode;
    /**
     * Reusable one-element array that replaces the page list during a trend poll.
     */
    private int[] pollPageArray;
    private int loginFlags;
    private String deviceAddress;
    /**
     * Parsed PageCode 33 reply of the latest successful poll; null after a failed or short poll.
     */
    private DeviceLink pollResult;

    /**
     * Construct Monitor
     *
     * @param pollerIndex session number
     */
    DeviceSession(int pollerIndex) {
        super(pollerIndex);
        // Thread name comes from the session index, for example DP05.
        threadName = PAGE_FORMAT.format(index);
        sink = PollControl.dcInstance;
        pollPageArray = new int[1];
        // Initial response buffer; transmitCommands enlarges it when a reply announces more bytes.
        responseBuffer = new byte[24000];

        // Each read takes at most 2048 bytes, and decodeSenseMessage relies on this size for its
        // fixed offsets.
        readBuffer = new byte[2048];
        lastActivity = 196608 + index;
        // Called last, after every buffer has been allocated.
        startThread();
    } // end constructor

    /**
     * Classifies the poll result and reports it, using the same steps onDevice performs inline
     * after a successful cycle; it does nothing when pollResult is null.
     */
    private void analyzePollResult() {
        if (pollResult != null) {
            // A reply missing requested data counts as a failure, and the record is reset so the
            // next cycle identifies the device again: the serial text goes back to *unknown, which
            // triggers the inquiry in determineDeviceType, and the model bits are passed to
            // updateFlags with zero.
            if (pollResult.isComplete() == false) {
                reportStatus(STATUS_FAILED, "Short Response",
                    "Response did not contain all requested data");
                pollResult = null;

                device2.setString(19, "*unknown");
                device2.updateFlags(MODEL_MASK, 0);
                device2.markFailed();
                return;
            }

            // The drive type letter comes from record flag 0x80000: 'B' when it is set, 'A'
            // otherwise.
            pollResult.driveType = (device2.getFlags() & 0x80000) != 0 ? 'B' : 'A';

            DeviceLink constants = device2.getConstants();
            inquiryBuffer = device2.readPage(48);
            // analyze compares the page 48 snapshot taken before the poll with the page read now,
            // and its boolean decides whether a changed status is reported.
            boolean statusChanged = pollResult.analyze(constants, port, snapshotBuffer, inquiryBuffer);
            String warning = pollResult.getMessage();

            // Warn user of overtemperature independent of acceptable alerts list.
            if (device2.tempActive) {
                // Over Temperature is appended to any existing warning text, but it counts as a
                // status change only on the first cycle it appears, because tempFlag stays true
                // afterwards.
                pollResult.addWarning("Over Temperature");
                pollResult.setMessage("Over Temperature");
                if (warning != null && warning.length() > 0) {
                    warning += " Over Temperature";
                } else {
                    warning = "Over Temperature";
                }

                if (!device2.tempFlag) {
                    device2.tempFlag = true;
                    statusChanged = true;
                }

            }

            // A tray message left by the previous cycle's check replaces the warning text and
            // always forces a change report.
            if (device2.pendingMessage != null && device2.pendingMessage.length() > 0) {
                pollResult.addWarning("SMS Drive Error");
                pollResult.setMessage(device2.pendingMessage);
                warning = device2.pendingMessage;
                statusChanged = true;
            }
            // Save warning text in readable form onto record
            if (warning != null && warning.length() > 0) {
                device2.setString(6, warning);
            }

            // A difference has been found - act appropriately
            if (statusChanged) {
                // Fetch all sessions if the last full snapshot is more than 8 hours old
                if (device2.getDeviceType() == 192 || device2.getDeviceType() == 208) {
                    // Only model types 192 and 208 have sessions. 8 hours is 28,800,000 ms, so a
                    // last full snapshot (date 21) from 9 hours ago runs manageSessions(-1) for
                    // every target, while one from 2 hours ago refreshes only target 7.
                    long sinceLast = new Date().getTime() - device2.getDate(21).getTime();
                    if (sinceLast > 8 * 60 * 60 * 1000) {
                        manageSessions(-1);
                    } else {
                        manageSessions(7);
                    }
                }

                // Severity 6 sets both the failed and the warning bit; reportStatus also uses it
                // to decide on automatic tracing.
                reportStatus(6, pollResult.getStatus(), pollResult.getMessage());
            } else {
                reportStatus(STATUS_UP, "Okay", null);
            }

            // Any status other than No Error is written to string 5, and the flags are updated
            // with mask 15 and value 4.
            if (!"No Error".equals(pollResult.getStatus())) {
                device2.updateFlags(15, 4);
                device2.setString(5, pollResult.getStatus());
            }
        }
    }

    /**
     * Closes the current socket; socket stays non-null if close throws.
     */
    private void closeSocket() {
        try {
            socket.close();
            socket = null;
        } catch (IOException e) {
            Logger.log(6601, "FAILED TO CLOSE SOCKET !");
        }
    }

    /**
     * Connect to network and create input/output streams.
     */
    private boolean connectSocket() {
        // Record flag 0x200000 selects TLS; the remote port is then sslPort (28355 unless
        // configured) instead of plainPort (2000 unless configured).
        boolean sslRequired = (device2.getFlags() & 0x200000) != 0;

        socket = null;
        IpAddressPort ipPort = new IpAddressPort(port.getHost(), sslRequired ? sslPort : plainPort);

        // Rather than just use the "default" route we allow for specifying the source address
        // from which network traffic is to originate
        InetAddress[] interfaceAddresses = port.getAddresses();
        SocketFactory fact = null;
        // Tries each configured local interface address in turn until one connects, so that
        // traffic leaves through a chosen local address.
        for (int loop = 0; socket == null && loop < interfaceAddresses.length; loop++) {
            try {
                // The static TLS context is built once, on the first TLS connection by any
                // session, and reused by all later ones.
                if (sslRequired & sslContext == null) {
                    TrustManager[] trustAllCerts = new TrustManager[1];

                    trustAllCerts[0] = new TrustAllManager(this);
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, new SecureRandom());
                }
                fact = sslRequired ? sslContext.getSocketFactory() : SocketFactory.getDefault();
                socket = fact.createSocket();

                // The read timeout and the connect timeout are both 3 seconds; readResponse turns
                // a read timeout into result code 18.
                socket.setSoTimeout(3000);
                // Port 0 lets the system pick an ephemeral local port on the chosen address.
                socket.bind(new InetSocketAddress(interfaceAddresses[loop], 0));
                socket.connect(new InetSocketAddress(ipPort.host, ipPort.port), 3000);
                // Records which local address worked; continue then ends the loop because socket
                // is no longer null.
                port.setResolvedAddress(interfaceAddresses[loop]);
                continue;
            } catch (UnknownHostException e) {
                // Try the next local address
            } catch (Exception e) {
                // Other failures are logged only when debug flag 8 is set; the partly opened
                // socket is then closed and the next address tried.
                if (ConfigManager.hasFlags(8)) {
                    Logger.log(6444, "CONNECT VIA NIC " + interfaceAddresses[loop] + " FAILED: " + e);
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Nothing more to do with this socket
                }
            }
            socket = null;
        }

        // The streams wrap the connected socket; if creating them fails, the connection counts as
        // failed.
        if (socket != null) {
            try {
                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                Logger.log(6602, "UNABLE TO CREATE SOCKET DATASTREAMS");
                socket = null;
            }
        }

        if (socket == null) {
            // No address connected, so the port's flags get value 16 with mask 0, the same value
            // pollDevice passes after a no-route result.
            port.updateFlags(0, 16);
        }

        return socket != null;
    } // end connectSocket()

    /**
     * Copies page 48 as the record currently holds it into snapshotBuffer before polling, element
     * by element, so the snapshot is a separate array from inquiryBuffer; it always returns true.
     */
    private boolean snapshotInquiry() {
        inquiryBuffer = device2.readPage(48);
        snapshotBuffer = new byte[inquiryBuffer.length];
        for (int loop = 0; loop < snapshotBuffer.length; loop++) {
            snapshotBuffer[loop] = inquiryBuffer[loop];
        }
        return true;
    }

    /**
     * Scan response data and generate human-readable string from the Sense Key data present. Right-now decoded for
     * Administration functions.
     *
     * @param response byte[] response
     * @return String
     */
    private static String decodeSenseMessage(byte[] response) {
        // Expects the full 2048-byte readBuffer, so indexes 18 to 41 are always in range whatever
        // was read.
        String title;
        String message;

        // The generic title is returned when byte 18 is not 0x9F and byte 19 is not 0xFF; if
        // either one matches, checking continues.
        if (response[18] != (byte) 0x9F
            && response[19] != (byte) 0xFF) {
            return ILLEGAL_REQUEST;
        }

        // Likewise, it returns early only when byte 39 is not 31 and byte 40 is not 0.
        if (response[39] != 31
            && response[40] != 0) {
            return ILLEGAL_REQUEST;
        }

        // Byte 41 selects the title and message; an unlisted code yields the generic title without
        // logging.
        switch (response[41]) {
            case (byte) 0xA0:
                title = "Not Built-In";
                message = "The process cannot be performed because the user is not Built-in account";
                break;

            case (byte) 0x20:
                title = "Short UserID";
                message = "The User ID is too short";
                break;

            case (byte) 0x21:
                title = "Invalid UserID";
                message = "An invalid character is specified in User ID";
                break;

            case (byte) 0x22:
                title = "Session Expired";
                message = "The current login session is expired";
                break;

            case (byte) 0x23:
                title = "No Permission";
                message = "You have no permission";
                break;

            case (byte) 0x24:
                title = "User Registered";
                message = "The specified user ID has already been registered.  Please specify another user ID";
                break;

            case (byte) 0x25:
                title = "Not Registered";
                message = "The specified user ID is not registered";
                break;

            case (byte) 0x26:
                title = "No Role";
                message = "The role is not assigned";
                break;

            case (byte) 0x27:
                title = "User Not Allowed";
                message = "The process cannot be performed for logged in user";
                break;

            case (byte) 0x28:
                title = "Not Built-In";
                message = "The process cannot be performed for Built-in account";
                break;

            case (byte) 0x29:
                title = "No Permission";
                message = "You have no permission to modify";
                break;

            case (byte) 0x2A:
                title = "User Maximum";
                message = "The logged in user has reached a maximum";
                break;

            case (byte) 0x2B:
                title = "Password Mismatch";
                message = "The specified password does not match";
                break;

            case (byte) 0x2C:
                title = "Account Disabled";
                message = "You cannot login because account status is disabled";
                break;

            case (byte) 0x2D:
                title = "Password Mismatch";
                message = "The specified password does not match";
                break;

            case (byte) 0x2E:
                title = "Account Maximum";
                message = "The account reached the maximum";
                break;

            case (byte) 0x2F:
                title = "Short Password";
                message = "The specified password length is less than minimum";
                break;

            case (byte) 0x32:
                title = "Session Timeout";
                message =
                    "The process cannot be performed because the specified session timeout value is outside the effective range";
                break;

            default:
                return ILLEGAL_REQUEST;
        }

        // The long message goes only to the log, and the caller stores the short title as
        // errorSummary.
        Logger.log(6529,
            "Detailed Illegal Request status: " + message);
        return title;

    }

    /**
     * Determine model by fetching PageCode 33 Response data "size".
     *
     * @return true Device Type was determined.
     */
    private boolean determineDeviceType() {
        int result = 0;

        // Reuses the session's commands field with a single slot.
        commands = new DeviceCommand[1];
        // PageCode 33 runs only while the model is unknown; with a known model, result stays 0 and
        // only the serial check below can run.
        if (deviceType == 0) {
            commands[0] = new PageCode33Command(device2, false);
            result = sendWithRetry(commands);
            // Determine Device Type by PageCode33 size
            if ((result & STATUS_MASK) == STATUS_UP) {
                byte[] discoveryData = ((PageCode33Command) commands[0]).getPageData();

                Logger.log(6106, "Determine Type: [" + responseBuffer.length + "] ");

                // The reply size decides the model, tested from the largest size down; for example
                // a 5000-byte reply fails the 13000 test and matches the branch for more than 4000
                // bytes. Sizes of 400 or less leave the model unset and log bytes 21 and 22.
                if (discoveryData.length > 13000) {
                    device2.setModel("DF850");
                    DeviceLink constants = device2.getConstants();
                    // For the two largest sizes, byte 25 of the shared responseBuffer, filled by
                    // the last parameter receive, is copied into byte 3 of the record's constants.
                    if (constants != null && responseBuffer.length > 25) {
                        constants.getBytes()[3] = responseBuffer[25];
                    } else {
                        Logger.log(6600, "No PageCode33 !");
                    }
                } else if (discoveryData.length > 4000) {
                    device2.setModel("DF800");
                    DeviceLink constants = device2.getConstants();
                    if (constants != null && responseBuffer.length > 25) {
                        constants.getBytes()[3] = responseBuffer[25];
                    } else {
                        Logger.log(6600, "No PageCode33 !");
                    }
                } else if (discoveryData.length > 1700) {
                    device2.setModel("DF700");

                    // In the branch for more than 1700 bytes, byte 3 of the page data equal to 1
                    // sets record flag 0x100000, the same bit onDevice toggles from the poll
                    // reply.
                    if (discoveryData[3] == 1) {
                        device2.updateFlags(0, 1048576);
                    }
                } else if (discoveryData.length > 1300) {
                    device2.setModel("DF600H");
                } else if (discoveryData.length > 900) {
                    device2.setModel("DF600");
                } else if (discoveryData.length > 400) {
                    device2.setModel("DF500");
                } else {
                    Logger.log(612,
                        "FAILED TO DETERMINE TYPE BY PAGECODE33: " + discoveryData.length + "[ 0x" + StringUtil.toHex(discoveryData[21], 2) + ", 0x" + StringUtil.toHex(discoveryData[22], 2) + "] ");
                }
            } else if ((result & 7) != 2) {
                // Results other than failed status are logged with the full code; a plain failed
                // status is not logged here.
                Logger.log(6214,
                    "DF Device pc33 typeCheck Failed: 0x" + StringUtil.toHex(result, 8));
            }
        }

        // Without a serial number yet, fetch it by inquiry
        if (device2.getString(19).equals("*unknown") && (result & 7) != 2) {

            // The inquiry runs while string 19 is *unknown, unless the type query just ended with
            // failed status; a result of 0 from a skipped query lets it run.
            commands[0] = new InquiryCommand(device2);
            result = sendWithRetry(commands);
            if ((result & STATUS_MASK) == STATUS_UP) {
                String serialText = ((InquiryCommand) commands[0]).getProductSerial();
                device2.setString(19, serialText);
                Logger.log(6107, "SCSI Inquiry: [" + serialText + "]  ");
            } else {
                Logger.log(6211,
                    "DF Device Inquiry Failed: 0x" + StringUtil.toHex(result, 8));
            }
        }

        // Don't really care whether or not Inquiry Failed, so refresh activity
        port.touch();

        // The type is read back from the record flags rather than from the reply size, so success
        // depends on the record's model bits being nonzero after these steps.
        deviceType = device2.getFlags() & MODEL_MASK;

        if (deviceType == 0) {
            // Logged only when the last result did not carry failed status.
            if ((result & 7) != 2) {
                Logger.log(6526, "Type Not Determined");
            }

            return false;
        }

        return true;
    } // end determineDeviceType

    /**
     * Patch L3 commands into legacy controllers. If we receive a request to send a command with a 0x2 flag set and
     * the size is 10 or less, insert 2 fill bytes at offset 2.
     *
     * @param request byte[]
     * @param flags   0x02 flag means OS Command
     * @return byte[]  request, possibly re-build with inserted bytes.
     */
    private static byte[] padCommand(byte[] request, byte flags) {
        if ((flags & 2) == 0) {
            return request;
        }

        if (request.length > 10) {
            return request;
        }

        // Example: flag 2 with request {a, b, c, d} yields {a, b, 0, 0, c, d}, with the two zeros
        // inserted right after index 1. Requests longer than 10 bytes, or without flag 2, are
        // returned as the same array.
        byte[] result = new byte[request.length + 2];
        int insert = 0;

        for (int loop = 0; loop < request.length; loop++) {
            result[insert++] = request[loop];
            if (loop == 1) {
                result[insert++] = 0x00;
                result[insert++] = 0x00;
            }
        }


        return result;
    }

    /**
     * Persistent Scsi Command Send Routine, including multiple attempts (retries) in the event of recoverable
     * failures.
     *
     * @param cmds must be greater than zero length
     * @return result code from executing command(s). each bit represents various error types.
     */
    private int sendWithRetry(DeviceCommand[] cmds) {
        // Cause bits from every warning attempt, ORed together for the final report.
        int errorFlags = 0;

        // Loop until successfully executed, or number of retries has been reached
        for (int loop = 0; loop < retryCount; loop++) {
            // Makes up to retryCount attempts (5 by default) and sleeps retryDelayMs (1000 ms)
            // before each retry; an interrupt aborts the whole poll through AbortException.
            if (thread.isInterrupted()) {
                Logger.log(6229, "THREAD INTERRUPTED (deviceComm)");
                throw new AbortException(false);
            }

            if (loop != 0) {
                Logger.log(6525,
                    "Retry nr " + loop + " for command 0x" + StringUtil.toHex(cmds[0].getRequestBytes()[0], 2));
                StringUtil.sleep(retryDelayMs);
            }

            // Each attempt opens a new connection and replays all remaining commands from the
            // start.
            transmitCommands(cmds);

            // Up and failed status end the loop at once, and so does any other value; only warning
            // status (causes 32, 256 or 512 from transmitCommands) is retried.
            switch (resultCode & 7) {
                case STATUS_UP:
                    break;

                case STATUS_FAILED:
                    // Cause 128 means the device asked for sense codes. A SenseDataCommand is sent
                    // through a nested sendWithRetry, and the original failure code is restored
                    // because the nested call overwrites resultCode.
                    if ((resultCode & 0xFF0) == OP128) {  // If failure was due to SenseSet, pull out sense data
                        DeviceCommand[] requests = new DeviceCommand[1];
                        requests[0] = new SenseDataCommand(device2);
                        int failedCode = resultCode;
                        sendWithRetry(requests);
                        resultCode = failedCode;
                    }
                    break;

                case STATUS_WARNING:
                    // Cause 512 means the device stopped acknowledging with commands left. The
                    // first command is dropped and loop-- keeps this attempt from counting toward
                    // retryCount, so 3 commands become 2 and the same attempt number runs again.
                    if ((resultCode & 0xff0) == OP512) {
                        loop--;
                        // Retry without the first command.
                        DeviceCommand[] deviceCommands = new DeviceCommand[cmds.length - 1];
                        for (int cmdLoop = 0; cmdLoop < deviceCommands.length; cmdLoop++) {
                            deviceCommands[cmdLoop] = cmds[cmdLoop + 1];
                        }
                        cmds = deviceCommands;
                    }
                    errorFlags |= resultCode & 0xff0;
                    continue;
                default:
                    break;
            }

            // Not a retryable result - return it.
            return resultCode;
        } // end for - loop //

        // After the retries run out, the last summary is kept only when the collected causes are
        // exactly 16, 32 or 64. Anything else, such as 256 from repeated protocol errors or 32|256
        // from mixed ones, is reported as Multiple Errors.
        switch (errorFlags) {
            case OP16:
            case OP32:
            case OP64:
                break;

            default:
                errorSummary = "Multiple Errors";
                errorDetail = "Multiple Errors";
        }

        reportStatus(STATUS_FAILED, errorSummary, errorDetail);

        // The returned code has failed status plus every collected cause bit, for example 2|32 =
        // 34 after repeated send failures.
        return STATUS_FAILED | errorFlags;

    }


    /**
     * Open a socket connection to execute commands. The local boolean retrying is used to control the overall flow of
     * one or more commands. A command is first sent to DF starting the process. A failure or error response will set
     * this to false, ending the session A SUCCESS response will cause next parameter to be sent as outbound command, or
     * if no further commands are present, we send the SVP END Opcode. If this is NOT the last command, it's response is
     * gleaned, and then NEXT command is sent.
     *
     */
    private int transmitCommands(DeviceCommand[] cmds) {
        // Whether or not last command executed should be asked to parse response
        boolean parseParam = false;
        // Index of the command being exchanged; it advances only when a command that went through
        // a parameter stage (opcode 35 or 41) reaches its status stage.
        int cmdLoop = 0;
        boolean sendSucceeded = true;

        port.touch();
        // Account flags from an earlier connection do not carry over; the device reports them
        // again in its SVP start reply.
        accountFlags = 0;
        resultCode = 0;

        // The very first step in trying to execute a command, is to establish socket connection
        if (connectSocket() != true) {
            // We didn't even manage to get a socket, so this must be a "No Route" error
            appendLog("NoRoute:" + (port == device2.getInterface(1) ? 'A' : 'B'));
            // The port letter is A when the failed port is the record's interface 1 and B
            // otherwise. Result 66 is failed status with cause 64, which sendWithRetry returns at
            // once and pollDevice turns into port flag value 16.
            port.updateFlags(240, 16);
            errorSummary = "No Route";
            errorDetail = "Did Not Connect";
            resultCode = 66;
            return resultCode;
        }
        // When retrying is false, result code will be used for last physical operation executed.
        retrying = true;
        // A status-stage reply (53) is accepted in place of whatever opcode is expected next, so a
        // command without parameters can go straight to its status stage.
        alternateResponse = OP_STATUS_RX_PREPARE_RESP;

        // The 8-byte header holds the SVP start opcode, byte 3 = 4, byte 4 = 17 with setting
        // poll53 or 1 otherwise, and byte 7 = 3, raised to 0x1B for model types 0, 176, 192 and
        // 208.
        if (logonBuffer == null) {
            logonBuffer = new byte[8];
        }
        // Clear all bytes
        for (int loop = 0; loop < logonBuffer.length; loop++) {
            logonBuffer[loop] = 0;
        }
        // Set up fresh 8 byte buffer
        logonBuffer[0] = OP_SVP_START;
        logonBuffer[3] = 0x04;

        if ((settingsFlags & SETTING_53) != 0) {
            logonBuffer[4] = 17;
        } else {
            logonBuffer[4] = 1;
        }

        // Populate available (!) flags
        logonBuffer[7] = 3;
        if (deviceType == 0 || deviceType == 176 || deviceType == 192 || deviceType == 208) {
            logonBuffer[7] |= 0x18;
        }
        // Byte 7 is cut to its low nibble when the record has a logon date and PAR_CAC is set, for
        // example 0x1B becomes 0x0B.
        if (device2.getDate(-11).getTime() != 0 && (accountFlags & PAR_CAC) != 0) {
            logonBuffer[7] &= 0x0F;
        }

        // Starts the exchange; the device is expected to answer with opcode 19.
        sendSucceeded = sendBytes(logonBuffer, OP_PARAM_RX_PREPARE);

        // Loop until error, or no more commands to execute.
        while (retrying & sendSucceeded) {

            // An interrupt closes the socket before aborting, because the normal close after the
            // loop would be skipped.
            if (thread.isInterrupted()) {
                Logger.log(6229, "THREAD INTERRUPTED (deviceCommRetry)");
                closeSocket();
                throw new AbortException(false);
            }

            // Refreshed for every frame, so the watchdog timestamp tracks progress within a long
            // multi-command exchange.
            lastWatchdogMs = new Date().getTime();

            // If this fails, a device communication failure at some point occurred !
            if (readResponse(true) == false) {
                retrying = false;
                continue;
            }

            // The opcodes match the constants: -103 SVP end reply, 19 parameter prepare, 35
            // parameter receive, 37 status prepare, 41 parameter reply, 53 status prepare reply,
            // 55 status acknowledge.
            switch (readBuffer[0]) {
                // SVP End Response
                case -103:
                    retrying = false;
                    // If the result code was not ALREADY set by remote party - set Success.
                    if (resultCode == 0) {
                        // A status already set at a status stage, such as 18 or 130, survives the
                        // clean end.
                        resultCode = STATUS_UP;
                    }
                    break;

                // Response to SVP Start / Status Rx
                case 19:
                    parseParam = false;

                    // Account flags are present only when byte 3 announces more than one byte of
                    // data; they then hold for the rest of this connection.
                    if (readBuffer[3] > 0x01) {
                        accountFlags = readBuffer[5];
                    }

                    // Sends the current command, marked when more commands follow; the reply
                    // should be 37, or 53 or 35, which readResponse also accepts.
                    sendSucceeded = sendBytes(buildCommandBytes(cmds[cmdLoop], cmdLoop + 1 < cmds.length), OP_STATUS_RX_PREPARE);

                    continue;

                // The device asks for parameter data, and only an AuthCommand supplies it; any
                // other command type ends the exchange and leaves the result code as it was.
                case 35:
                    parseParam = true;
                    try {
                        sendSucceeded =
                            sendPayload(((AuthCommand) cmds[cmdLoop]).getPacket(), OP_STATUS_RX_PREPARE_RESP, accountFlags);
                    } catch (ClassCastException e) {
                        Logger.log(6622, "ATTEMPT TO SEND NON-ACCOUNT PARAMETER");
                        retrying = false;
                    }
                    continue;

                case 37:
                    // Acknowledge that we are ready to receive the response
                    sendSucceeded = sendPayload(CMD_PARAM_RX_PREPARE, OP_PARAM_RX_RESP, accountFlags);
                    continue;


                case 41:
                    parseParam = true;

                    // PAR_LARGE_PARAM widens the length field. Normally bytes 2-3 plus a 4-byte
                    // header give the size; otherwise bytes 2-5 plus 6. Example: bytes 2-3 of
                    // 0x0100 mean 256 + 4 = 260 bytes in total.
                    boolean isBigBuffer = (accountFlags & PAR_LARGE_PARAM) != 0;

                    int bytesDesired;            // Number of bytes expected;
                    if (isBigBuffer == false) {
                        bytesDesired = (int) StringUtil.readUnsigned(readBuffer, 2, 2);
                        bytesDesired += 4;
                    } else {
                        bytesDesired = (int) StringUtil.readUnsigned(readBuffer, 2, 4);
                        bytesDesired += 6;
                    }
                    // Re-size response buffer according to amount of data being received
                    if (responseBuffer.length < bytesDesired) {
                        responseBuffer = new byte[bytesDesired];
                        if (ConfigManager.hasFlags(8)) {
                            Logger.log(6132, "ReSize response buffer to " + bytesDesired);
                        }
                    }

                    // Copy first read bytes into response
                    int loop = 0;
                    // The first chunk is copied, then continuation reads are appended until the
                    // announced length is reached; these reads are not validated and are traced
                    // only when traceLength is 0.
                    for (; loop < bytesRead; loop++) {
                        responseBuffer[loop] = readBuffer[loop];
                    }
                    while (loop < bytesDesired) {
                        if (readResponse(false) == false) {
                            Logger.log(6627, "FAILED TO READ ADDITIONAL BYTES");
                            retrying = false;
                            break;
                        }
                        for (int rdLoop = 0; rdLoop < bytesRead; rdLoop++) {
                            responseBuffer[loop++] = readBuffer[rdLoop];
                        }
                    }
                    sendSucceeded = sendPayload(CMD_PARAM_RX, OP_STATUS_RX_PREPARE_RESP, accountFlags);

                    // Dates 8 and -11 are stamped on every parameter receive; logonIfNeeded and
                    // logoffIfExpired measure logon validity from them.
                    device2.setDate(8);
                    device2.setDate(-11);
                    continue;

                case 53:
                    // Requests the status; the reply should be 55.
                    sendSucceeded = sendBytes(CMD_STATUS_RX_PREPARE, OP_STATUS_RX_ACK);
                    continue;


                case 55:
                    // Interface Level Errors are signalled via query response
                    if (readBuffer[1] == (byte) 0x40) {
                        // Byte 1 of 0x40 marks an interface-level error with its reason in byte 4.
                        // Result 260 (warning, cause 256) makes sendWithRetry retry.
                        String reason;
                        switch (readBuffer[4]) {
                            case 1:
                                reason = "Protocol Error";
                                break;

                            case 17:
                                reason = "Initiator Illegal";
                                break;

                            case 18:
                                reason = "Target Illegal";
                                break;

                            case 19:
                                reason = "LUN illegal";
                                break;

                            case 33:
                                reason = "Parameter Illegal";
                                break;

                            default:
                                reason = "Unknown";
                        }

                        retrying = false;
                        resultCode = 260;
                        errorSummary = reason;
                        errorDetail = "SCP Send Failure [Interface Error]: " + reason;
                    } else if (readBuffer[6] == 0x70) {
                        // Byte 6 of 0x70 marks fixed-format SCSI sense data with the sense key in
                        // byte 8, and key 5 is decoded further by decodeSenseMessage. Result 18 is
                        // failed status with cause 16, and the exchange continues to its end.
                        String reason;
                        switch (readBuffer[8]) {
                            case 0:
                                reason = "";
                                break;

                            case 1:
                                reason = "Recovered Error";
                                break;

                            case 2:
                                reason = "Not Ready";
                                break;

                            case 4:
                                reason = "Hardware Error";
                                break;

                            case 5:
                                reason = decodeSenseMessage(readBuffer);
                                break;

                            case 6:
                                reason = "Unit Attention";
                                break;

                            default:
                                reason = "Unknown Sense( 0x" + StringUtil.toHex(readBuffer[8], 2) + " )";
                        }

                        resultCode = 18;
                        errorSummary = reason;
                        errorDetail = "SCP Send Failure: " + reason;
                    } else if (readBuffer[1] == 0x00 && readBuffer[3] == 2
                        && readBuffer[4] == 2) {

                        // The device requests sense: result 130 (failed, cause 128) makes
                        // sendWithRetry fetch sense data.
                        resultCode = 130;

                        errorSummary = "Sense Set";
                        errorDetail = "Sense Codes Required";
                    }


                    // With debug flag 8 off, readResponse did not trace the reply, so failed
                    // replies are dumped here with the command code; with the flag on they were
                    // already traced.
                    if ((resultCode & 7) == STATUS_FAILED) {
                        if (!ConfigManager.hasFlags(8)) {
                            StringBuffer traceLine = new StringBuffer(bytesRead * 3 + 40);
                            traceLine.append("? [");
                            traceLine.append(StringUtil.toHex(cmds[cmdLoop].getCommandCode(), 4));
                            traceLine.append("] ");
                            for (int i = 0; i < bytesRead && i < readBuffer.length; i++) {
                                traceLine.append(' ');
                                traceLine.append(StringUtil.toHex(readBuffer[i], 2));
                            }
                            Logger.log(6420, traceLine.toString());
                        }
                    }

                    // Let the last command parse its response
                    if (parseParam) {
                        // Only a command that went through a parameter stage parses
                        // responseBuffer, and only then does cmdLoop move on to the next command.
                        cmds[cmdLoop++].parseResponse(responseBuffer, accountFlags);
                    }

                    // With PAR_DONT_AUTO_ACK the exchange ends here, and if commands remain the
                    // result is 516 (warning, cause 512), which sendWithRetry retries without the
                    // first command. Otherwise the status is acknowledged, and the next reply
                    // should start the next command (19) or close the session (-103).
                    if ((accountFlags & PAR_DONT_AUTO_ACK) != 0) {
                        retrying = false;
                        if (resultCode == 0) {
                            resultCode = cmdLoop >= cmds.length ? STATUS_UP : 516;
                        }
                    } else {
                        // Ready to RX Status Resp
                        sendSucceeded = sendBytes(CMD_STATUS_RX, cmdLoop < cmds.length ? OP_PARAM_RX_PREPARE : OP_SVP_END_RESP);
                    }
                    continue;

                default:
                    // Device has lost all ability to continue communication !!!
                    retrying = false;
                    // Unknown opcode: result 260 (warning, cause 256) lets sendWithRetry retry.
                    Logger.log(6509, "BAD VALUE FROM DF - " + readBuffer[0]);
                    errorSummary = "Protocol Error";
                    errorDetail = "Unknown Response from DF - " + readBuffer[0];
                    resultCode = 260;
                    continue;

            } // end switch

        } // end while(retrying & sendSucceeded)

        // The socket is closed after every exchange, so each attempt connects anew.
        try {
            socket.close();
            socket = null;
        } catch (IOException e) {
            Logger.log(6601, "FAILED TO CLOSE SOCKET !");
        }

        // A failed write overrides the result with 36 (warning, cause 32), reports Send Failure
        // and passes value 16 with mask 240 to the port flags.
        if (sendSucceeded != true) {
            Logger.log(6533, "Reporting Send Failure");
            reportStatus(STATUS_FAILED, "Send Failure", "Transmit to Device failed");
            port.updateFlags(240, 16);
            resultCode = 36;
        }

        return resultCode;
    } // end transmitCommands

    /**
     * Execute the queued session commands for one target, or for all targets when target is negative.
     *
     * @param target int
     */
    private void manageSessions(final int target) {
        // Sessions exist only for model types 192 and 208; other types return at once.
        if (device2.getDeviceType() != 192 && device2.getDeviceType() != 208) {
            return;
        }
        ResponseHandler rh = device2.getConfigControl();
        // A negative target selects every index from 0 to ResponseHandler.count() - 1; otherwise
        // only the given index runs. setAll is called before and release after, bracketing the use
        // of the handler.
        boolean all = target < 0;
        int result;
        rh.setAll(all);

        for (int start = all ? 0 : target; start < (all ? ResponseHandler.count() : target + 1); start++) {
            commands = rh.getResponses(start);
            // Empty command lists are skipped, and each run is logged briefly, for example S7:Ok.
            if (commands.length > 0) {
                result = sendWithRetry(commands);
                appendLog("S" + start + ":" + ((result & STATUS_UP) != 0 ? "Ok" : "Fail"));
            }
        } // end for-loop
        // Date 21 records the last full snapshot, which the 8-hour check in result analysis
        // compares against.
        if (all) {
            device2.setDate(21);
            device2.snapshotPending = false;
        }

        rh.release();
    } // end manageSessions

    /**
     * Compares the minutes since record date -12 with DeviceRecord.refreshMinutes; for example 45
     * elapsed minutes against a limit of 30 refreshes target 8 through manageSessions.
     */
    private void checkLogonTimeout() {
        device2.getDate(-12);
        // Refresh sessions if the last one was more than refreshMinutes ago.
        long timeoutTime = (new Date().getTime() - device2.getDate(-12).getTime()) / (1000 * 60);
        if (timeoutTime > DeviceRecord.refreshMinutes) {
            manageSessions(8);
        }
    }

    /**
     * Builds an 8-byte SVP start header like the one transmitCommands fills inline, with byte 4
     * ending as 1 and byte 7 as 3, 0x1B or its low nibble.
     */
    private byte[] buildLogonHeader() {
        if (logonBuffer == null) {
            logonBuffer = new byte[8];
        }
        // Clear all bytes
        for (int loop = 0; loop < logonBuffer.length; loop++) {
            logonBuffer[loop] = 0;
        }
        // Set up fresh 8 byte buffer
        logonBuffer[0] = OP_SVP_START;
        logonBuffer[3] = 0x04;

        if ((settingsFlags & SETTING_53) != 0) {
            logonBuffer[4] = 17;
        }
        logonBuffer[4] = 1;

        // Populate available (!) flags
        logonBuffer[7] = 3;
        if (deviceType == 0 || deviceType == 176 || deviceType == 192 || deviceType == 208) {
            logonBuffer[7] |= 0x18;
        }
        if (device2.getDate(-11).getTime() != 0 && (accountFlags & PAR_CAC) != 0) {
            logonBuffer[7] &= 0x0F;
        }

        return logonBuffer;
    }

    /**
     * Without debug flag 8, only '?' lines are logged and every other direction returns at once.
     */
    private static void traceBytes(byte[] sourceArray, int bytesToWrite, char dir) {
        if (!ConfigManager.hasFlags(8) && dir != '?') {
            return;
        }
        final StringBuffer log = new StringBuffer(bytesToWrite * 3 + 30);
        log.append(dir);
        log.append(' ');
        // Add pretty-print summary for outgoing opcodes
        if (dir == '>' && !ConfigManager.hasFlags(1024)) {
            // Outgoing frames get a one-line name instead of a hex dump unless flag 1024 is set;
            // CDB sends also show byte 4 and the page bytes 6 to 8.
            switch (sourceArray[0]) {
                case -111:
                    log.append("SVP Start Request");
                    break;

                case 20:
                    log.append("CDB Send CDB [x");
                    log.append(StringUtil.toHex(sourceArray[4], 2));
                    log.append("] x");
                    if (sourceArray[4] == 90) {
                        log.append(StringUtil.toHex(sourceArray[6], 2));
                    } else if (sourceArray[6] == 62) {
                        log.append(StringUtil.toHex(sourceArray[6], 2));
                        log.append(StringUtil.toHex(sourceArray[7], 2));
                        if (sourceArray[7] == 53) {
                            log.append('/');
                            log.append(StringUtil.toHex(sourceArray[8], 2));
                        }
                    } else {
                        log.append(StringUtil.toHex(sourceArray[6], 2));
                    }
                    break;

                case 38:
                    log.append("Param Rx Prepare Response");
                    break;

                case 40:
                    log.append("Param Rx Response");
                    break;

                case 54:
                    log.append("Status Rx Prepare Response");
                    break;

                case 56:
                    log.append("Status Rx Response");
                    break;

                default:
                    log.append(StringUtil.toHex(sourceArray[0], 2));
                    break;
            }
            Logger.log(6420, log.toString());
            return;
        }

        // The parameters buffer can be *longer* than number of bytes actually contained
        int fillLength = bytesToWrite;
        // The dump length is the smaller of the count and the array length, then capped by a
        // positive traceLength. Example: 600 bytes with traceLength 64 prints 64 bytes, and a
        // count of -1 from a closed stream prints none.
        if (sourceArray.length < fillLength) {
            fillLength = sourceArray.length;
        }
        int cutoff = fillLength;
        if (traceLength > 0 && traceLength < cutoff) {
            cutoff = traceLength;
        }
        // Only dump critical bytes of extremely lengthy commands
        for (int loop = 0; loop < cutoff; loop++) {
            log.append(' ');
            log.append(StringUtil.toHex(sourceArray[loop], 2));
        }
        Logger.log(6420, log.toString());
    }

    private boolean logoffIfExpired() {
        // Acts only when this cycle logged on.
        if ((loginFlags & LOGIN_FLAG_TIMED) == 0) {
            return true;
        }

        // The session is logged off early if it would expire before the next poll. Example: with
        // logonTimeSeconds 480 and queryInterval 180, a logon 400 s ago gives now + 180 s = 580 s
        // after the logon, past the 480 s limit, so the logoff runs.
        long expiration = device2.getDate(-11).getTime() + (logonTimeSeconds * 1000L);
        long observenceTime = new Date().getTime() + queryInterval * 1000L;

        // Everything ok for this poll
        if (observenceTime < expiration) {
            return true;
        }

        // The flag is cleared before sending, so a failed logoff is not retried in this cycle.
        loginFlags &= ~LOGIN_FLAG_TIMED;

        // The account name comes from record string 20, and an unknown name falls back to the None
        // account.
        Credentials accountInfo;
        accountInfo = SecurityRegistry.lookup("None");
        String accountName = device2.getString(20);
        accountInfo = SecurityRegistry.lookup(accountName);

        if (accountInfo == null) {
            Logger.log(6522,
                "Account " + accountName + " Non Existent - No Account Used");
            accountInfo = SecurityRegistry.lookup("None");
        }
        // Accounts with no Key Use no Password !
        if (accountInfo.getLevel() == 3) {
            // Level 3 accounts never log on, so there is nothing to end.
            return true;
        }

        commands = new DeviceCommand[1];

        // If the logon length is not known - go fetch it
        if (device2.getLogonLength() < 0) {
            // A negative logon length means the record has not learned it yet, so a bare
            // AuthCommand fetches it first.
            AuthCommand logon = new AuthCommand();
            commands[0] = logon;
            if ((sendWithRetry(commands) & 7) != STATUS_UP) {
                Logger.log(6600, "Failed to Get Logon PC Length");
                return false;
            }

            device2.setLogonBuffer(logon.getAuthResult());
        }

        // Send Logoff Request to Storage System
        AuthCommand logoff = new AuthCommand(device2.getLogonLength());
        // The logoff is an unrestricted auth request carrying the key text and password. Model
        // types 192 and 208 use encryptPassword, other models an MD5 digest.
        commands[0] = logoff;
        logoff.setRestricted(false);

        logoff.writeKeyText(accountInfo.getField(1));
        if ((deviceType & MODEL_MASK) != 192 && (deviceType & MODEL_MASK) != 208) {
            logoff.digestPasswordMd5(accountInfo.getField(2));
        } else {
            logoff.encryptPassword(accountInfo.getField(2));
        }

        if ((sendWithRetry(commands) & 7) != STATUS_UP) {
            Logger.log(6500, "Failed to Logoff");
            return false;
        }
        // An epoch logon date tells logonIfNeeded that no session is active.
        device2.setDateAt(-11, new Date(0L));
        appendLog(">]");

        return true;
    }

    /**
     * Model types 64, 144 and 160 never log on; other types log on unless the account is level 3
     * or the previous logon is still valid.
     */
    private boolean logonIfNeeded() {
        // Determine whether or not to perform logon processing
        if ((deviceType & MODEL_MASK) == 64
            || (deviceType & MODEL_MASK) == 144
            || (deviceType & MODEL_MASK) == 160) {
            return true;
        }

        Credentials accountInfo;
        accountInfo = SecurityRegistry.lookup("None");
        String accountName = device2.getString(20);
        accountInfo = SecurityRegistry.lookup(accountName);

        if (accountInfo == null) {
            Logger.log(6522,
                "Account " + accountName + " Non Existent - No Account Used");
            accountInfo = SecurityRegistry.lookup("None");
        }
        // Accounts with no Key Use no Password !
        if (accountInfo.getLevel() == 3) {
            return true;
        }

        // The logon is still valid when date -11 is set and now is before date 8 plus
        // logonTimeSeconds. Because transmitCommands stamps both dates on every parameter receive,
        // ongoing traffic keeps extending it.
        long expiration = device2.getDate(8).getTime() + (logonTimeSeconds * 1000L);
        // Re-Log if not recently done
        if (device2.getDate(-11).getTime() != 0
            && new Date().getTime() < expiration) {
            return true;
        }

        commands = new DeviceCommand[1];

        // If the logon length is not known - go fetch it
        if (device2.getLogonLength() < 0) {
            AuthCommand logon = new AuthCommand();
            commands[0] = logon;
            if ((sendWithRetry(commands) & 7) != STATUS_UP) {
                // After a failed length query, readBuffer still holds the last reply. Byte 8 of 5
                // with bytes 18-19 of 0x95 0x36 is taken as authentication being disabled on the
                // device, so the record switches to the None account and polling continues.
                if (readBuffer != null && bytesRead > 0x13 && readBuffer[8] == 0x05 && readBuffer[18] == (byte) 0x95
                    && readBuffer[19] == (byte) 0x36) {
                    Logger.log(6122,
                        "Account Authentication Disabled on device");
                    device2.setString(20, "None");
                    device2.setDateAt(-11, new Date(0L));
                    DataStore.disableAuthentication(device2);
                    return true;
                } else if (ConfigManager.hasFlags(8)) {
                    Logger.log(6524,
                        "Unable to Determine Logon Length");
                }

                return false;
            } else {
                device2.setAuthorized(logon.authorized);
            }
            device2.setLogonBuffer(logon.getAuthResult());
        }

        // Send Logon Request to Storage System
        AuthCommand logon = new AuthCommand(device2.getLogonLength());
        // The logon is a restricted auth request. Model types 192 and 208 use a SHA-256 digest
        // (with 32 passed as length) when the record asks for it, or encryptPassword; other models
        // use an MD5 digest.
        commands[0] = logon;
        logon.setRestricted(true);

        logon.writeKeyText(accountInfo.getField(1));
        if ((deviceType & MODEL_MASK) != 192 && (deviceType & MODEL_MASK) != 208) {
            logon.digestPasswordMd5(accountInfo.getField(2));
        } else {
            if (device2.usesSha256()) {
                logon.digestWith(accountInfo.getField(2), "SHA-256", 32);
                appendLog("A");
            } else {
                logon.encryptPassword(accountInfo.getField(2));
            }
        }

        // Submit request, and parse response
        if ((sendWithRetry(commands) & 7) != STATUS_UP) {
            Logger.log(6600,
                "Failed to Send Logon Request");
            return false;
        }

        // The reply must have byte 3 of 0x80, status 0 and at least 132 bytes, so that the session
        // data copied from offset 100 has 32 bytes.
        if (readBuffer[3] != (byte) 0x80 || readBuffer[4] != 0 || bytesRead < 132) {
            Logger.log(6100,
                "No SessionID: Type: 0x" + StringUtil.toHex(readBuffer[3], 2) + " StatusCode: 0x"
                    + StringUtil.toHex(readBuffer[4], 2) + " Length: " + bytesRead + " Security ID: " + accountName);
            return false;
        }

        // Keep session data starting at offset 100
        device2.setSessionData(readBuffer, 100);
        appendLog("[<");
        // Marks the logon for logoffIfExpired later in this cycle.
        loginFlags |= LOGIN_FLAG_TIMED;

        return true;
    } // end logon if needed

    private boolean pollDevice() {
        if (thread.isInterrupted()) {
            Logger.log(6229, "THREAD INTERRUPTED (poll)");
            throw new AbortException(false);
        }

        // Cleared so that a failed poll leaves no stale result for onDevice.
        pollResult = null;

        // Determine whether or not this is a single-page trend poll
        boolean trendPoll = false;
        // A trend poll needs SETTING_POLL_ALL and a successful poll (date 9) within twice
        // queryInterval; queryInterval * 2000 converts seconds to milliseconds, so 180 s allows
        // 360,000 ms.
        if ((settingsFlags & SETTING_POLL_ALL) != 0) {
            Date now;
            if ((now = new Date()).getTime() - device2.getDate(9).getTime() < (queryInterval * 2000)) {
                trendPoll = true;
            } else {
                trendPoll = false;
            }
        }

        // Every poll starts with PageCode 33, whose reply becomes pollResult, and page 48.
        Vector<DeviceCommand> dcVector = new Vector<DeviceCommand>(7);
        PageCode33Command pcv33 = new PageCode33Command(device2, true);
        dcVector.add(pcv33);
        dcVector.add(new PageCodeCommand(48, device2));
        int[] pollPages;
        // The list of pages to poll depends on the model type.
        switch (deviceType) {
            case 192:
                pollPages = DfArray.pageIndexes();
                break;

            case 208:
                pollPages = FrameDevice.pageIndexes();
                break;

            default:
                pollPages = DeviceLink.defaultIndexes();
        }
        // Trend polls query a single page
        if (trendPoll) {
            int bestPage = 0;
            boolean pendingSelected = false;

            // Pages 48, 51, 52 and 57 are never trend pages. The first other page is the fallback;
            // once a page matching pageCodeFilter (any page when the filter is 0) has been seen
            // and the constants are ready, the next eligible page is taken. Example: pages 48, 62,
            // 58 with filter 0 and ready constants make 62 the fallback and set the mark, then 58
            // is chosen.
            scanAll:
            for (int loop = 0; loop < pollPages.length; loop++) {
                switch (pollPages[loop]) {
                    case 48:
                        break;

                    case 51:
                        break;

                    case 52:
                        break;

                    case 57:
                        break;

                    default:
                        if (pendingSelected && device2.getConstants().isReady()) {
                            bestPage = pollPages[loop];
                            break scanAll;
                        }

                        if (bestPage == 0) {
                            bestPage = pollPages[loop];
                        }
                        // If poll-page was fixed
                        if (pageCodeFilter == 0 || pageCodeFilter == pollPages[loop]) {
                            pendingSelected = true;
                        }

                }
            }
            // Logs the page in hex, two digits below 256 and four above, for example PC:3E for
            // page 62.
            if (bestPage != 0) {
                appendLog("PC:" + StringUtil.toHex(bestPage, bestPage < 256 ? 2 : 4));
            }
            // The list shrinks to the one chosen page in the reused array; it is 0 when nothing
            // qualified, and the loop below skips 0.
            pollPages = pollPageArray;
            pollPages[0] = bestPage;
            pollPageCode = bestPage;
        } else {
            appendLog("PC-All");
        }

        // Add the additional PageCode Requests
        for (int loop = 0; loop < pollPages.length; loop++) {
            int wantedPage = pollPages[loop];
            // Full polls only query these pages once the device constants are complete
            boolean ready = trendPoll || device2.getConstants().isReady();
            if (ready) {

                switch (wantedPage) {
                    // 0 means no trend page was found, 48 is already queued and 51 is not queried.
                    case 0:
                    case 48:
                    case 51:
                        break;

                    case 52:
                        dcVector.add(new PageCodeCommand(52, device2));
                        break;

                    case 58:
                        dcVector.add(new PageCodeCommand(58, device2));
                        break;

                    case 62:
                        // Page 62 uses a PageCodeCommand with 8 as its extra argument, except for
                        // model types 176, 192 and 208, which use a plain PageRequest.
                        if (deviceType != 176 && deviceType != 192 && deviceType != 208) {
                            dcVector.add(new PageCodeCommand(62, 8, device2));
                            break;
                        }
                        dcVector.add(new PageRequest(device2));
                        break;

                    default:
                        // Other pages pass only their low byte, so 0x1234 becomes 0x34.
                        dcVector.add(new PageRequest(device2, (wantedPage & 0xFF)));
                }
            }
        }
        commands = dcVector.toArray(new DeviceCommand[dcVector.size()]);

        int executionResult;

        // On success the poll date (used for the trend decision) is stamped, value 32 with mask
        // 240 goes to the port flags and the PageCode 33 reply is kept. A no-route result (cause
        // 64) passes value 16 instead.
        if (((executionResult = sendWithRetry(commands)) & 7) == STATUS_UP) {
            device2.setDate(9);
            port.updateFlags(240, 32);
            pollResult = pcv33.getResponse();
        } else if ((executionResult & 0x40) != 0) {
            port.updateFlags(240, 16);
        }

        if ((executionResult & 7) == STATUS_UP) {
            return true;
        }

        return false;
    } // end poll

    /**
     * Retrieve configuration and operational variable values again, and reconfigure appropriately.
     */
    private void loadSettings() {
        // The shared settings are reread only when the configuration changed since the last load
        // by any session.
        if (ConfigManager.isBeforeLoad(lastSettingsLoad)) {
            lastSettingsLoad = new Date();

            plainPort = ConfigManager.getIntOrDefault("DFport", plainPort);
            sslPort = ConfigManager.getIntOrDefault("DFsslPort", sslPort);
            logonTimeSeconds = ConfigManager.getIntOrDefault("DFlogonTime", logonTimeSeconds);
            pollInterval = ConfigManager.getIntOrDefault("PollMajorInterval", (int) pollInterval);
            traceLength = ConfigManager.getIntOrDefault("DFTraceLength", traceLength);

            String config = sink.config.toLowerCase();

            // The flags default to 0x0B (poll all, 44, PCBB); keywords clear or add bits, and
            // clearing SETTING_44 also clears the other two. Example: config text with poll44 and
            // pollshow goes 0x0B, 0x09, 0x0D and ends as 0x04.
            int flags = SETTING_POLL_ALL | SETTING_44 | SETTING_PCBB;
            if (config.indexOf("poll44") >= 0) {
                flags &= ~SETTING_44;
            }
            if (config.indexOf("pollall") >= 0) {
                flags &= ~SETTING_POLL_ALL;
            }
            if (config.indexOf("nopcbb") >= 0) {
                flags &= ~SETTING_PCBB;
            }
            if (config.indexOf("pollshow") >= 0) {
                flags |= SETTING_SHOW;
            }

            // Undo trend poll and PCBB selection if SETTING_44 is disabled
            if ((flags & SETTING_44) == 0) {
                flags &= ~(SETTING_POLL_ALL | SETTING_PCBB);
            }

            if (config.indexOf("poll53") >= 0) {
                flags |= SETTING_53;
            }
            settingsFlags = flags;

            boolean zipEnabled = true;
            boolean debugZip = false;
            // The zipno and zipshow keywords set DeviceRecord's shared options.
            if (config.indexOf("zipno") >= 0) {
                zipEnabled = false;
            }

            if (config.indexOf("zipshow") >= 0) {
                debugZip = true;
            }
            DeviceRecord.setFlags(zipEnabled, debugZip);

        }
        // Per-device values are refreshed on every cycle even when the shared settings are
        // current; loginFlags is reset so that a logon made for a previous device causes no logoff
        // here.
        deviceType = device2.getFlags() & MODEL_MASK;
        pageCodeFilter = device2.getPageFilter();
        loginFlags = 0;
    } // end loadSettings

    /**
     * Runs one poll cycle for a device record. The order logon, type determination, snapshot, poll
     * matters because each step relies on state the previous one left in the record or the
     * session. Afterwards the result is analysed and reported, sessions are refreshed, a timed
     * logon is ended and the record is written.
     */
    @Override
    public final void onDevice(final Device d) {
        boolean success = false;
        boolean alternatePort = false;
        int portCount;
        this.device2 = (DeviceRecord) d;

        loadSettings();

        if ((device2.getFlags() & 0x200000) != 0) {
            appendLog("SSL");
        }

        // Flag 0x40000 marks a record with two ports, which allows a second attempt.
        portCount = (device2.getFlags() & 0x40000) != 0 ? 2 : 1;

        // Loop through the ports of this device, or until POLL is success
        for (int loop = 0; success == false && loop < portCount; loop++) {
            // Interface 0 is requested on each pass; the second pass comes after markPollFailed.
            port = device2.getInterface(0);

            deviceAddress = port.getHost();

            // Short-circuit order: the type query runs only after a successful or unneeded logon,
            // and the poll only once the type is known.
            if (logonIfNeeded() && determineDeviceType()) {
                // Fetch inquiry snapshot, then poll
                snapshotInquiry();

                if (pollDevice()) {
                    success = true;
                }
            }

            // First port failed: switch over once
            if (success == false && portCount > 1 && loop == 0 && !alternatePort) {
                // The record is told once, before the second pass, that the first port failed.
                alternatePort = true;
                device2.markPollFailed();
            }
        } // end known ports

        if (success) {
            // Same handling as applyResponseData: pollResult is filled from the record, then
            // string 3 and the type label in string 17 are taken from the reply bytes at
            // model-dependent offsets.
            if (pollResult != null) {
                pollResult.setDeviceType(device2.getDeviceType());
                pollResult.fillFrom(device2);
                byte[] d6 = pollResult.getBytes();

                String oldType = device2.getString(17);

                switch (device2.getDeviceType()) {
                    case 64:
                        device2.setString(3, new String(d6, 456, 4).trim());
                        device2.setString(17, "df");
                        break;

                    case 144:
                    case 160:
                        device2.setString(3, new String(d6, 96, 8).trim());
                        device2.setString(17, "df");
                        break;

                    case 176:
                        device2.setString(3, new String(d6, 32, 8).trim());

                        if (!"wms".equalsIgnoreCase(device2.getString(17))) {
                            Logger.log(6131,
                                "Reset UserDevType from " + device2.getString(17) + " to wms");
                            device2.setString(17, "wms");
                        }
                        // Reply byte 3 equal to 1 sets flag 0x100000 and any other value clears
                        // it; a log entry is written only when the bit actually changes.
                        if (d6[3] == 1) {
                            if ((device2.getFlags() & 0x100000) == 0) {
                                device2.updateFlags(0, 1048576);
                                Logger.log(6131,
                                    "DF700 Changed to type H");
                            }
                        } else {
                            if ((device2.getFlags() & 0x100000) != 0) {
                                device2.updateFlags(1048576, 0);
                                Logger.log(6131,
                                    "DF700 Changed From Type H");
                            }
                        }

                        break;

                    case 192:
                        device2.setString(3, new String(d6, 32, 8).trim());
                        String typeString = "ams2k";
                        // Byte 3 of 4 or 8 selects the sms label instead of ams2k, and the label
                        // is rewritten only when it differs, ignoring case.
                        if (d6[3] == 4 || d6[3] == 8) {
                            typeString = "sms";
                        }

                        if (!typeString.equalsIgnoreCase(oldType)) {
                            Logger.log(6131,
                                "Reset UserDevType from " + oldType + " to " + typeString);
                            device2.setString(17, typeString);
                        }
                        break;
                    case 208:
                        device2.setString(3, new String(d6, 32, 8).trim());
                        typeString = "hus";
                        if (!typeString.equalsIgnoreCase(oldType)) {
                            Logger.log(6131,
                                "Reset UserDevType from " + oldType + " to " + typeString);
                            device2.setString(17, typeString);
                        }
                        break;

                    default:
                        Logger.log(6605,
                            "UNKNOWN TYPE !! " + device2.getDeviceType());
                }
            }

        } // End successful Port Specifics
        // Cleared on every cycle; the tray check below may set it again for the analysis that
        // follows.
        device2.pendingMessage = null;

        // For model 192 with reply byte 3 of 4 or 8, session target 7 is refreshed and the
        // returned block is checked for a new tray error before the new constants replace the old
        // ones.
        if (success & deviceType == 192 && (pollResult.getBytes()[3] == 4 || pollResult.getBytes()[3] == 8)) {
            DeviceLink newValues = device2.buildConstants(pollResult);

            manageSessions(7);

            ResponseHandler rh = device2.getConfigControl();

            byte[] deviceData = rh.readBlock(4116224);
            // Bytes 46-47 give an error slot index, and only a nonzero index above the last one
            // seen is reported. Entries are 32 bytes, so for index 2 the code is at byte 80 and
            // the 8-byte text at byte 96.
            int errorIndex;
            // Check last snapshot to see if there is a SMS Tray Swap error problem.
            if ((errorIndex = (int) StringUtil.readUnsigned(deviceData, 46, 2)) > 0
                && errorIndex > device2.lastSlot) {
                device2.lastSlot = errorIndex;
                Logger.log(6447,
                    "3ECF =" + StringUtil.toHex(deviceData, 46, 100, false));

                StringBuilder sb = new StringBuilder();
                switch (deviceData[16 + errorIndex * 32]) {

                    case (byte) 0x22:
                        sb.append("Exchange request of SMS Tray");
                        break;

                    case (byte) 0x21:
                        sb.append("Mount Request of Repair Slot Drive");
                        break;
                }
                // Only codes 0x21 and 0x22 produce a message.
                if (sb.length() > 0) {
                    sb.append("  Failure: ");
                    sb.append(new String(deviceData, 32 + errorIndex * 32, 8).trim());
                    device2.pendingMessage = sb.toString();
                }
            }

            device2.setConstants(newValues);
        }
        // Model types 192 and 208 refresh session target 8 once more minutes than
        // DeviceRecord.refreshMinutes have passed since date -12.
        if (success && (deviceType == 192 || deviceType == 208)) {
            device2.getDate(-12);
            // Refresh sessions if the last one was more than refreshMinutes ago.
            long timeoutTime = (new Date().getTime() - device2.getDate(-12).getTime()) / (1000 * 60);
            if (timeoutTime > DeviceRecord.refreshMinutes) {
                manageSessions(8);
            }

        }

        if (success) {

            // The analysis below follows the same steps as analyzePollResult.
            pollResult.setMessageBytes(inquiryBuffer);

            if (pollResult != null && pollResult.isComplete() == false) {
                reportStatus(STATUS_FAILED, "Short Response",
                    "Response did not contain all requested data");
                pollResult = null;

                device2.setString(19, "*unknown");
                device2.updateFlags(MODEL_MASK, 0);
                device2.markFailed();

            } else if (pollResult != null) {

                pollResult.driveType = (device2.getFlags() & 0x80000) != 0 ? 'B' : 'A';

                DeviceLink constants = device2.getConstants();
                inquiryBuffer = device2.readPage(48);
                boolean statusChanged = pollResult.analyze(constants, port, snapshotBuffer, inquiryBuffer);
                String warning = pollResult.getMessage();
                // Warn user of overtemperature independent of acceptable alerts list.
                if (device2.tempActive) {
                    pollResult.addWarning("Over Temperature");
                    pollResult.setMessage("Over Temperature");
                    if (warning != null && warning.length() > 0) {
                        warning += " Over Temperature";
                    } else {
                        warning = "Over Temperature";
                    }

                    if (!device2.tempFlag) {
                        device2.tempFlag = true;
                        statusChanged = true;
                    }

                }

                if (device2.pendingMessage != null && device2.pendingMessage.length() > 0) {
                    pollResult.addWarning("SMS Drive Error");
                    pollResult.setMessage(device2.pendingMessage);
                    warning = device2.pendingMessage;
                    statusChanged = true;
                }
                // Save warning text in readable form onto record
                if (warning != null && warning.length() > 0) {
                    device2.setString(6, warning);
                }

                // A difference has been found - act appropriately
                if (statusChanged) {
                    // Fetch all sessions if the last full snapshot is more than 8 hours old
                    if (device2.getDeviceType() == 192 || device2.getDeviceType() == 208) {
                        long sinceLast = new Date().getTime() - device2.getDate(21).getTime();
                        if (sinceLast > 8 * 60 * 60 * 1000) {
                            manageSessions(-1);
                        } else {
                            manageSessions(7);
                        }
                    }

                    reportStatus(6, pollResult.getStatus(), pollResult.getMessage());
                } else {
                    reportStatus(STATUS_UP, "Okay", null);
                }

                if (!"No Error".equals(pollResult.getStatus())) {
                    device2.updateFlags(15, 4);
                    device2.setString(5, pollResult.getStatus());
                }
            }
            // Stores the last trend page, which a full poll leaves unchanged.
            device2.pollTimer.schedule(-1);
            device2.setPollPage(pollPageCode);

            // A pending dump request fetches every session target.
            if (device2.dumpPending) {
                appendLog("MP");
                manageSessions(-1);
            }

        } else {
            // save last error routines
            reportStatus(STATUS_FAILED, errorSummary, errorDetail);
        }

        // Runs after both outcomes, so a logon from this cycle is ended if it would lapse before
        // the next poll.
        logoffIfExpired();

        // Dual-port records whose first port did not fail in this cycle are marked here.
        if ((device2.getFlags() & 0x40000) != 0 && !alternatePort) {
            device2.markPollFailed();
        }
        DataStore.writeRecord(device2);
        // A flag nibble of 0 or 3 ends the cycle with a log entry and skips the watchdog update.
        synchronized (this) {
            if ((device2.getFlags() & 0xf) == 0
                || (device2.getFlags() & 0xf) == 3) {
                Logger.log(6146,
                    "Device No Longer Active");
                return;
            }
        }

        // The watchdog stamp marks the cycle as completed.
        lastWatchdogMs = new Date().getTime();
    } // end onDevice

    /**
     * Read response into local buffer.
     *
     * @return boolean `true' when data has been read
     */
    private boolean readResponse(boolean trace) {
        try {
            // A single read returns whatever has arrived, up to 2048 bytes; the caller collects
            // longer replies.
            bytesRead = inputStream.read(readBuffer);
            // Header reads are always traced, continuation reads only when traceLength is 0.
            if (traceLength == 0 || trace) {
                traceBytes(readBuffer, bytesRead, '<');
            }
        } catch (SocketTimeoutException e) {
            Logger.log(6516, "Read Timed Out (2)");
            errorSummary = "Read Failure";
            errorDetail = "Read Timed Out";
            resultCode = 18;
            return false;
        } catch (InterruptedIOException e) {
            String msg;
            // Interrupted IO whose message mentions a timeout is handled like a read timeout; any
            // other interruption aborts the poll.
            if ((msg = e.getMessage()).indexOf("timed") >= 0 && msg.indexOf("out") >= 0) {
                Logger.log(6517, "Read Timed Out");
                errorSummary = "Read Failure";
                errorDetail = "Read Timed Out";
                resultCode = 18;
                return false;
            }
            Logger.log(6628, "Interrupted IO: " + msg);
            throw new AbortException(true);
        } catch (IOException e) {
            Logger.log(6615,
                "FAILED TO READ SOCKET: " + e);
            errorSummary = "Read Failure";
            errorDetail = "Read Exception";
            resultCode = 18;
            return false;
        }

        // -1 from read means the device closed the connection.
        if (bytesRead <= 0) {
            Logger.log(6208, "No more Data " + StringUtil.toHex(lastSentOpcode, 2));
            errorSummary = "Read Failure";
            errorDetail = "Device Terminated Connection";
            resultCode = 18;
            return false;
        }

        // We don't want to verify data for continuation reads
        if (!trace) {
            return true;
        }

        // The header opcode must be the expected one, the alternate one, or 35 where 37 was
        // expected. Anything else gives result 258 (failed, cause 256), which sendWithRetry does
        // not retry.
        byte result;
        if (((result = readBuffer[0]) != this.expectedResponse)
            && result != this.alternateResponse
            && (result != 35 || this.expectedResponse != 37)) {
            Logger.log(6513,
                "Different response(0x" + StringUtil.toHex(result, 2) + ") to expected(0x" + StringUtil.toHex(this.expectedResponse, 2)
                    + ")");

            errorSummary = "Protocol Error";
            errorDetail = "Unexpected Response";
            resultCode = 258;
            return false;
        }

        return true;
    } // end readResponse

    /**
     * Send status event and perform other follow on actions based on severity.
     *
     * @param severity int
     * @param summary  String
     * @param message  String
     */
    private void reportStatus(int severity, String summary, String message) {
        // When no port is set, interface -1 is tried first, then interfaces 1 and 2, and the
        // report is dropped if none exists.
        NetworkAddress address1 = device2.getInterface(-1);

        if (port == null) {
            if (address1 != null) {
                port = address1;
                address1 = null;
                Logger.log(6110, "Report: swap ports");
            } else {
                port = device2.getInterface(1);
                if (port != null) {
                    Logger.log(6110, "Report: Use Port 'A'");
                } else {
                    port = device2.getInterface(2);
                    if (port != null) {
                        Logger.log(6110, "Report: Use Port 'B'");
                    } else {
                        Logger.log(6110, "Report: could not resolve port");
                        return;
                    }

                }
            }
        }

        // An Okay is reported as Single Port when interface -1's flag field (flags & 0xF0) is not
        // 32, the value pollDevice sets after a good poll.
        if (severity == STATUS_UP && address1 != null && (address1.getFlags() & 0xF0) != 32
            && "Okay".equalsIgnoreCase(summary)) {

            summary = "Single Port";
        }

        // A true result from sendReport starts automatic tracing for severities 4 and 6 when
        // AutoSimpleTrace is enabled. Model types 144 and 160 render a simple trace, while 176,
        // 192 and 208 start a fetch.
        boolean failure = sendReport(severity, summary, message);

        if (failure && (severity == 4 || severity == 6) && ConfigManager.getBoolean("AutoSimpleTrace")) {
            switch (device2.getFlags() & MODEL_MASK) {
                case 144:
                case 160:
                    SimpleTraceTask simpleTrace = new SimpleTraceTask(new StringBuffer(), device2);
                    simpleTrace.markInteractive(true);
                    simpleTrace.render();
                    break;

                case 176:
                case 192:
                case 208:
                    device2.startFetch();
                    break;
            }
        }

    }  // end report

    /**
     * Merge COMMAND request ( including any security credentials ) into single MTU.
     *
     * @param dc      command to send
     * @param hasMore whether further commands follow
     * @return byte[]
     */
    private byte[] buildCommandBytes(DeviceCommand dc, boolean hasMore) {
        // Lets first build a buffer of the correct size
        byte[] request = dc.getRequestBytes();
        // The frame length is 4, plus 16 for PAR_LONG_CDB, plus 32 for PAR_CAC, and byte 3 then
        // holds length - 4. Example: both flags give 52 bytes with byte 3 = 48 and the security
        // bytes in the last positions.
        int length = 4;
        if ((accountFlags & PAR_LONG_CDB) != 0) {
            length += 16;
        }

        if ((accountFlags & PAR_CAC) != 0) {
            length += 32;
        }

        // Request bytes beyond the new length are dropped; with neither flag, the request is sent
        // exactly as the command built it.
        if (length > 4) {
            byte[] newRequest = new byte[length];
            for (int loop = 0; loop < newRequest.length; loop++) {
                if (loop < request.length) {
                    newRequest[loop] = request[loop];
                } else // Clear extra space
                {
                    newRequest[loop] = 0;
                }
            }
            newRequest[3] = (byte) (length - 4);
            // Append security bytes at the end
            if ((accountFlags & PAR_CAC) != 0) {
                byte[] secData = device2.getSecurityBytes();

                int bufPos = newRequest.length - secData.length;
                for (int loop = 0; loop < secData.length; loop++) {
                    newRequest[bufPos++] = secData[loop];
                }
            }
            request = newRequest;
        }

        // Mark a 0x5A command that is followed by further commands
        if (hasMore && request[4] == 90) {
            // The bit sits at index 13, or at 19 when the long CDB form shifts the fields by 6.
            int bitIndex = 13;
            if ((accountFlags & PAR_LONG_CDB) != 0) {
                bitIndex += 6;
            }
            request[bitIndex] |= 0x01;
        }

        return request;
    }

    /**
     * Send bytes segment to open socket directly.
     *
     * @param request    raw request to send to device
     * @param expectedOp response byte to look for at next read
     */
    private boolean sendBytes(final byte[] request, final byte expectedOp) {
        boolean success = false;

        // Set before writing, so the next readResponse validates against this opcode.
        this.expectedResponse = expectedOp;
        // Send full request to device
        try {
            traceBytes(request, request.length, '>');
            outputStream.write(request);
            // Recorded only after a successful write.
            lastSentOpcode = request[0];
            success = true;
        } catch (SocketTimeoutException e) {
            Logger.log(6621, "SEND TIMEOUT !");
        } catch (InterruptedIOException e) {
            Logger.log(6721,
                "THREAD INTERRUPTED (send)" + e);
            throw new AbortException(true);
        } catch (IOException e) {
            Logger.log(6721,
                "FAILED TO WRITE BUFFER - " + e);
        }

        return success;
    }

    /**
     * Write parameter data to socket, padding it as required by the account flags.
     *
     * @param payload    parameter bytes
     * @param expectedOp byte
     * @param flags      account flags
     * @return boolean
     * @see #padCommand
     */
    private boolean sendPayload(byte[] payload, final byte expectedOp, final byte flags) {
        boolean success = false;

        // The account flags serve as padCommand's flags, so bit 2 (PAR_LARGE_PARAM) decides the
        // padding.
        payload = DeviceSession.padCommand(payload, flags);
        success = sendBytes(payload, expectedOp);

        return success;
    }

    /**
     * Copies the identity text and type label from the poll reply into the record, the same steps
     * onDevice performs inline after a successful poll; does nothing without a pollResult.
     */
    private void applyResponseData() {
        if (pollResult == null) {
            return;
        }

        pollResult.setDeviceType(device2.getDeviceType());
        pollResult.fillFrom(device2);
        byte[] d6 = pollResult.getBytes();

        String oldType = device2.getString(17);

        switch (device2.getDeviceType()) {
            case 64:
                device2.setString(3, new String(d6, 456, 4).trim());
                device2.setString(17, "df");
                break;

            case 144:
            case 160:
                device2.setString(3, new String(d6, 96, 8).trim());
                device2.setString(17, "df");
                break;

            case 176:
                device2.setString(3, new String(d6, 32, 8).trim());

                if (!"wms".equalsIgnoreCase(device2.getString(17))) {
                    Logger.log(6131,
                        "Reset UserDevType from " + device2.getString(17) + " to wms");
                    device2.setString(17, "wms");
                }
                // Flag 0x100000 follows reply byte 3, and changes are logged.
                if (d6[3] == 1) {
                    if ((device2.getFlags() & 0x100000) == 0) {
                        device2.updateFlags(0, 1048576);
                        Logger.log(6131,
                            "DF700 Changed to type H");
                    }
                } else {
                    if ((device2.getFlags() & 0x100000) != 0) {
                        device2.updateFlags(1048576, 0);
                        Logger.log(6131,
                            "DF700 Changed From Type H");
                    }
                }

                break;

            case 192:
                device2.setString(3, new String(d6, 32, 8).trim());
                String typeString = "ams2k";
                // Byte 3 of 4 or 8 selects the sms label; otherwise ams2k is kept.
                if (d6[3] == 4 || d6[3] == 8) {
                    typeString = "sms";
                }

                if (!typeString.equalsIgnoreCase(oldType)) {
                    Logger.log(6131,
                        "Reset UserDevType from " + oldType + " to " + typeString);
                    device2.setString(17, typeString);
                }
                break;
            case 208:
                device2.setString(3, new String(d6, 32, 8).trim());
                typeString = "hus";
                if (!typeString.equalsIgnoreCase(oldType)) {
                    Logger.log(6131,
                        "Reset UserDevType from " + oldType + " to " + typeString);
                    device2.setString(17, typeString);
                }
                break;

            default:
                Logger.log(6605,
                    "UNKNOWN TYPE !! " + device2.getDeviceType());
        }
    }
}

/* end class */

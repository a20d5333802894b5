/*
 * Serves the web console over HTTP, or over HTTPS when a key store name is configured. loadConfig
 * reads the settings, opens the listening socket, queues the worker instances as idle and starts
 * the instance named UI00, which accepts connections and hands each socket to an idle worker. A
 * worker reads the request line, headers and any POST body into one parameter table, checks the
 * session cookie and sends clients without a session to the logon page. It then answers with a
 * redirect, a JSON data reply, a CgiPage handler or a file under docRoot, and closes the
 * connection. A worker waits up to 15 seconds for its next socket; when none comes it ends and
 * puts itself back on the idle list.
 */
package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * An instance is either the accept thread (UI00) or one worker; the per-request fields below
 * belong to that worker and are reset or overwritten for each new connection it serves.
 */
final class NewUiHttpService implements CgiRequest, RpcTask, HtmlEscaper {
    private static       int            nextSerial;
    private static       int            servicePort;
    /**
     * Directory that serveResource and send404 resolve request paths against; loadConfig sets it,
     * defaulting to "Documents".
     */
    private static       String         docRoot      =   null;
    private static       String         serviceIp;
    private              String         instanceName;
    private              Thread         serviceThread;
    private              Socket         clientSocket;
    private              StringBuffer   logBuffer;
    private              WebSession     session;
    private              InetAddress    clientAddress;
    private              BufferedReader reader;
    private              PrintWriter    writer;

    private              String         requestMethod;
    private              String         requestPath;
    private              String         httpVersion;
    private              String[]       arguments;
    private static final int            messageBase       = 23000;
    /** A client that sends nothing for this long is dropped, so that it holds no service thread. */
    private static final int            READ_TIMEOUT      = 30000;
    private static       boolean        ready;
    private static       ServerSocket   listenSocket;
    /**
     * Workers free to take a connection, guarded by the list's own monitor; acceptConnections
     * removes from the front and a worker that has just finished pushes itself back on the front.
     */
    private static       LinkedList     idleThreads       =  new LinkedList();
    private              LinkedList     extraHeaders;
    /**
     * STATE_IDLE means the worker has no running thread, so assignConnection must start one; any
     * other state means a thread is alive and waiting on instanceName.
     */
    private              int            state;
    private static final int            STATE_IDLE        =  1;
    private static final int            STATE_READY       =  2;
    private static final int            STATE_BUSY        =  3;
    /**
     * Request headers, query parameters and POST body fields share this table, keyed by upper-case
     * name; a later put with the same name replaces the earlier value.
     */
    private              Hashtable      parameters;

    private              String         lastHeader;
    private              LogonUserSecurity user;
    private static       boolean        hideIpAddresses   = false;
    private static       int            activeCount;
    /**
     * Created per worker thread in run and locked around each use, since SimpleDateFormat keeps
     * parse and format state in the object.
     */
    private              SimpleDateFormat httpDateFormat; // date format
    /**
     * Name of the cookie that carries the session id read in handleRequest.
     */
    private static       String         sessionCookieName = "Maryland";
    private static       boolean ignoreCookieIp = false;
    private static       boolean ignoreCache    = false;
    private static       boolean ignoreSummary  = false;
    private              boolean        responseForm;
    private              StatusReport   pageBuilder;
    /**
     * Formats a worker number as its thread name, for example 3 as "UI03" and 0 as "UI00"; run
     * picks the accept loop by the "00" ending and getId parses the number back.
     */
    private static       DecimalFormat instanceFormat = new DecimalFormat("UI00");
    private              boolean        upgraded;
    private static final String         DEFAULT_PAGE = "/index.html";

    /**
     * Minutes when positive, seconds when negative, no Cache-Control header when zero; see
     * sendFileBody.
     */
    private static       int            cacheControl = 0;

    /**
     * Builds the accept instance, named "UI00"; loadConfig starts its thread.
     */
    private NewUiHttpService() {
        instanceName = instanceFormat.format(0);
    }

    /**
     * Builds a worker that stays without a thread until assignConnection first gives it a socket.
     */
    private NewUiHttpService(int number) {
        instanceName = instanceFormat.format(number);
        state = STATE_IDLE;
    }

    private NewUiHttpService(String number) {
        instanceName = number;
        startThread();
    }

    /**
     * Decides whether a request without a valid session may go ahead instead of being sent to the
     * logon page; requestPath may still carry its query string here, because handleRequest splits
     * it off only afterwards.
     */
    private boolean isPublicPath() {
        boolean allowed;

        // The bare root is refused, so a visitor without a session lands on the logon page rather
        // than on index.html.
        if (requestPath.equals("/"))
            return false;

        // For example ":8080/" when servicePort is 8080; the Referer checks below match against
        // it.
        String portColon = ":" + servicePort + "/";
        int queryAt = requestPath.indexOf('?');
        String pathOnly = queryAt >= 0 ? requestPath.substring(0, queryAt) : requestPath;
        // With the ignoresummary feature, any path whose part before '?' contains "summary" is let
        // through without a session.
        if (ignoreSummary && pathOnly.indexOf("summary") >= 0)
            allowed = true;
        else if (requestPath.equals("/hdslogo.gif"))
            allowed = true;
        else if (requestPath.equals("/favicon.ico"))
            allowed = true;
        else if (requestPath.equals("/HDS_logo_blk_min.png"))
            allowed = true;
        else if (requestPath.equals("/dfStyle.css"))
            allowed = true;
        else if (requestPath.equals("/CGI-LOGON"))
            allowed = true;
        else if (requestPath.startsWith("/content/"))
            allowed = true;
        else if (requestPath.startsWith("/common/"))
            allowed = true;
        else if (requestPath.startsWith("/scripts/"))
            allowed = true;
        else if (requestPath.startsWith("/CGI-PRIMARY"))
            allowed = true;
        else if (requestPath.startsWith("/CGI-XMLRESPONSE"))
            allowed = true;
        else {
            // readRequest stores headers under upper-case names and getParameter upper-cases its
            // argument, so this reads the Referer header.
            String refPath = getParameter("referer");
            if (refPath == null)
                allowed = false;
            else {
                refPath = refPath.toLowerCase();
                allowed = refPath.endsWith("cgi-logon") ||
                    refPath.endsWith("hitachi.css") ||
                    refPath.indexOf(portColon + "content/") > 0 ||
                    refPath.endsWith(portColon);
                if (allowed && requestPath.startsWith("/content/"))
                    allowed = true;
                else
                    allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Logs the name when sendCgiResponse has no data reply for it.
     */
    private void requireKnownResponse(String requestName) {
        if (!sendCgiResponse(requestName))
            Logger.log(23600, "Response Name: " + requestName + " Not Known");
    }

    /**
     * Matches the upper-cased path exactly against the known CGI names and returns a new page
     * bound to this request; null sends a GET on to serveResource and a POST to send404.
     */
    private CgiPage findCgiHandler(String requestName) {
        String reqName = requestName.toUpperCase();
        if (!reqName.startsWith("/CGI"))
            return null;
        if (reqName.equals("/CGI-ADD"))
            return new DeviceManagementPage(this);
        if (reqName.equals("/CGI-BACKUP"))
            return new BackupPage(this);
        if (reqName.equals("/CGI-BASECFG"))
            return new BaseConfigCgi(this);
        if (reqName.equals("/CGI-CALLHOMEHISTORY"))
            return new TransportActivityCgi(this);
        if (reqName.equals("/CGI-DEBUG"))
            return new DebugTraceSettingsPage(this);
        if (reqName.equals("/CGI-DELMOD"))
            return new DeviceManagementPage(this);
        if (reqName.equals("/CGI-DEVPOLLING"))
            return new DevPollingCgi(this);
        if (reqName.equals("/CGI-DFSIMPLETRACE"))
            return new SimpleTraceTask(this);
        if (reqName.equals("/CGI-DUMPFETCHSTATUS"))
            return new CentralDumpFetchCgi(this);
        if (reqName.equals("/CGI-EMAIL") || reqName.equals("/CGI-EMAILCFG")) // the shared baseCfg form posts here
            return new MailConfigPage(this);
        if (reqName.equals("/CGI-IAPP"))
            return new DeviceMonitorPage(this);
        if (reqName.equals("/CGI-LOAD"))
            return new LoadPage(this);
        if (reqName.equals("/CGI-LOGON"))
            return new LogonPage(this);
        if (reqName.equals("/CGI-MSERVICE"))
            return new ServiceZipBuilder(this);
        if (reqName.equals("/CGI-PRIMARY"))
            return new PrimaryPage(this);
        if (reqName.equals("/CGI-SHOWDEVICE"))
            return new DeviceSelectPage(this);
        if (reqName.equals("/CGI-SHOWLAYOUTS"))
            return new RecordFormatsPage(this);
        if (reqName.equals("/CGI-SHOWMAR"))
            return new MarlogDetailPage(this);
        if (reqName.equals("/CGI-SUMMARYACTION"))
            return new DeviceSummaryPage(this);
        if (reqName.equals("/CGI-TCPIP"))
            return new ConfigSavePage(this);
        if (reqName.equals("/CGI-TESTEMAIL"))
            return new TestEmailCgi(this);
        if (reqName.equals("/CGI-TIMEZONE"))
            return new CgiTimeZone(this);
        if (reqName.equals("/CGI-THREADDISPLAY"))
            return new ThreadDisplayCgi(this);
        if (reqName.equals("/CGI-USERMANAGE"))
            return new UserManagementPage(this);
        // The thread display page is returned whether or not shutdown starts; shutdown begins only
        // when none is already running and the page's isAllowed check passes.
        if (reqName.equals("/CGI-SHUTDOWN")) {
            CgiPage threads = new ThreadDisplayCgi(this);
            if (!HitDFmon.stopping && threads.isAllowed(256, false))
                HitDFmon.instance.beginShutdown();
            return threads;
        }
        return null;
    }

    @Override
    public final boolean isRunning() {
        return false;
    }

    /**
     * Builds the JSON or text data replies, matching the lower-cased path, and writes the reply
     * after a 200 status; it returns false when the name is unknown or its builder returns null,
     * so that the caller falls back to a CgiPage or a file.
     */
    private boolean sendCgiResponse(String requestName) {
        String reqName = requestName.toLowerCase();
        if (reqName.startsWith("/cgi")) {
            // Created on first use and then kept by this worker for its later requests.
            if (pageBuilder == null)
                pageBuilder = new StatusReport(this);

            String reply = null;
            if (reqName.equals("/cgi-about")) {
                reply = pageBuilder.buildAbout();
            }
            else if (reqName.equals("/cgi-configbackup")) {
                BackupPage cfgBackup = new BackupPage(this);
                reply = BackupPage.buildBackupConfig();
            }
            else if (reqName.equals("/cgi-configbase")) {
                reply = StatusReport.buildConfigBase();
            }
            else if (reqName.equals("/cgi-configdebug")) {
                DebugTraceSettingsPage cfgDebug = new DebugTraceSettingsPage(this);
                reply = DebugTraceSettingsPage.buildConfigXml();
            }
            else if (reqName.equals("/cgi-email")) {
                reply = StatusReport.buildEmailSetup();
            }
            else if (reqName.equals("/cgi-configtransport")) {
                reply = StatusReport.buildTransportAgents();
            }
            else if (reqName.equals("/cgi-configdevpoll")) {
                DevPollingCgi devPolling = new DevPollingCgi(this);
                reply = DevPollingCgi.buildPollingConfig();
            }
            else if (reqName.equals("/cgi-devicetypes")) {
                reply =StatusReport.buildDeviceTypes();
            }
            else if (reqName.equals("/cgi-detail")) {
                // The detail reply also depends on whether the logged-on user holds right 1, as
                // hasUserRight checks.
                reply = pageBuilder.getDeviceDetail(getParameter("ref"), hasUserRight());
            }
            else if (reqName.equals("/cgi-dump")) {
                reply = pageBuilder.requestDump(getParameter("ref"));
            }
            else if (reqName.equals("/cgi-configtcpip")) {
                reply = StatusReport.buildConfigTcpIp();
            }
            else if (reqName.equals("/cgi-irepdetail")) {
                reply = StatusReport.readReportDetail(getParameter("ref"));
            }
            else if (reqName.equals("/cgi-nics")) {
                reply = StatusReport.buildNicsJson();
            }
            else if (reqName.equals("/cgi-securitynames")) {
                reply = pageBuilder.buildSecurityNamesReport();
            }
            else if (reqName.equals("/cgi-summary")) {
                reply = StatusReport.buildDeviceSummary(null);
            }
            else if (reqName.equals("/cgi-test")) {
                reply = StatusReport.getDeviceDescription(getParameter("ref"));
            }
            // Nothing has been written yet at this point, so the caller can still send another
            // response.
            if (reply == null)
                return false;
            sendStatus(200);
            writer.print("\r\n\r\n");
            writer.print(reply);
            if (ConfigManager.hasFlags(4))
                Logger.log(23400, "JSON:\r\n" + reply);
            return true;
        }
        return false;
    }

    /**
     * Reports ready once the service thread has ended; serviceThread must have been started first,
     * which for a worker means it has had at least one connection.
     */
    @Override
    public final boolean isReady() {
        if (!serviceThread.isAlive())
            return true;
        return false;
    }

    /**
     * Answers a WebSocket upgrade: it appends the fixed GUID string to the client's key, hashes
     * the result with SHA-1, hex-encodes it for the accept header, marks the connection as
     * upgraded and sends the configuration JSON as the first message.
     */
    private boolean handleWebSocketHandshake() {
        Logger.log(23400, "Host: " + getParameter("Host"));
        Logger.log(23400, "Upgrade: " + getParameter("Upgrade"));
        Logger.log(23400, "Connection: " + getParameter("Connection"));
        String key = getParameter("Sec-WebSocket-Key");
        Logger.log(23400, "Protocol: " + getParameter("Sec-WebSocket-Protocol"));
        Logger.log(23400, "Version: " + getParameter("Sec-WebSocket-Version"));
        Logger.log(23400, "Origin: " + getParameter("Origin"));
        Logger.log(23400, "Key:1 " + key);
        key += ("258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(key.getBytes());
            key = StringUtil.toHex(sha1.digest());
        }
        catch (NoSuchAlgorithmException ex) {
            Logger.log(23600, "Failed to generate websocket key: " + ex);
            //ok, continue
        }
        Logger.log(23400, "Key:2 " + key);
        sendStatus(101);
        writeHeader("Upgrade", "websocket");
        writeHeader("Connection", "Upgrade");
        writeHeader("Sec-WebSocket-Accept", key);
        writeHeader("Sec-WebSocket-Protocol", "chat");
        // upgraded makes run leave the socket open after readRequest returns.
        upgraded = true;
        try {
            clientSocket.setSoTimeout(0); // the WebSocket stays open between its messages
        }
        catch (java.net.SocketException ex) {
            Logger.log(23643, "FAILED TO CLEAR READ TIMEOUT - " + ex);
        }
        WebSocketWriter wsWriter = new WebSocketWriter(clientSocket);
        wsWriter.send(ConfigManager.toJson());
        return true;
    }

    /**
     * Runs one parsed request: it resolves the session, rewrites unauthorised requests to GET
     * /CGI-LOGON, splits off the query, dispatches by method, and then flushes and closes the
     * socket.
     */
    private void handleRequest() {
        responseForm = false;

        // The list belongs to the worker and is reused, so headers added for the previous request
        // must not go out with this one.
        extraHeaders.clear();

        // Stylesheet and image requests are left out of the request log.
        if (!requestPath.endsWith(".css") && !requestPath.endsWith(".gif")) {
            String ipString = "";
            if (!hideIpAddresses && ConfigManager.hasFlags(1024)) {
                ipString = " IP:" + clientAddress.getHostName();
            }
            Logger.log(23119, StringUtil.format("reqCmd:%s URL:'%s' %s",
                requestMethod, requestPath, ipString));
        }

        user = null;
        String sessionId = getCookie(sessionCookieName);
        // With the ignorecookieip feature the session is looked up by id alone; otherwise
        // WebSession.validate also receives the client's host name.
        if (ignoreCookieIp)
            session = WebSession.get(sessionId);
        else
            session = WebSession.validate(sessionId, clientAddress.getHostName());
        if (session != null)
            user = session.getDevice();
        else {
            boolean allowed = isPublicPath();
            if (!allowed) {
                Logger.log(23500, "NOT ALLOWED: " + requestPath);
                requestPath = "/CGI-LOGON";
                requestMethod = "GET";
            }
        }
        // An empty path or "/" becomes "/index.html", so a logged-on visitor gets the start page.
        if (requestPath.length() <= 0 || requestPath.equals("/"))
            requestPath = DEFAULT_PAGE;
        int indexQ = requestPath.indexOf('?');
        // A '?' at index 0 is not split off; from index 1 on, the part after it is decoded into
        // the parameter table.
        if (indexQ > 0) {
            String paramString = requestPath.substring(indexQ + 1);
            requestPath = requestPath.substring(0, indexQ);
            parseParameters(paramString);
        }

        boolean handled = false;
        if (requestMethod.equals("GET")) {
            handled = redirectIfNeeded();
            CgiPage handler = null;
            // a data reply (such as /cgi-email's) comes before the page of the same name
            if (!handled && !sendCgiResponse(requestPath)) {
                handler = findCgiHandler(requestPath);
                if (handler != null)
                    handler.render();
                else
                    serveResource(requestPath);
            }
        }
        else {
            Logger.log(23111, "POST " + requestPath);
            CgiPage handler = findCgiHandler(requestPath);
            if (handler != null)
                handler.render();
            else
                send404(requestPath);
        }
        // The socket is closed here for every request; run's own close for connections that are
        // not upgraded runs after this.
        try {
            writer.flush();
            clientSocket.close();
            if (ConfigManager.hasFlags(4))
                Logger.log(23436, "Disconnecting");
        }
        catch (InterruptedIOException intex) {
            throw new AbortException(true);
        }
        catch (IOException ex) {
            Logger.log(23622, "FAILED TO DISCONNECT - " + ex);
        }
    }

    /**
     * Decodes a query or form body of the shape "name=value&name=value" with a two-mode scanner:
     * mode 1 collects the name, mode 2 the value. For example "a=1&b=x%20y+z" stores A="1" and
     * B="x y z". The whole raw string is also kept as PARAMALL.
     */
    private void parseParameters(String qs) {
        StringBuffer sn =  new StringBuffer();
        StringBuffer sv =  new StringBuffer();
        char c;
        char d;
        int sMode = 1;
        int index = 0;
        parameters.put("PARAMALL", qs);
        // Logon forms contain "ListId=", so such strings are not written to the debug log.
        if (ConfigManager.hasFlags(4)) {
            if (qs.indexOf("ListId=") >= 0)
                Logger.log(23428, "Logon Data (hidden)");
            else
                Logger.log(23428, qs);
        }
        try {
            while (index < qs.length()) {
                d = qs.charAt(index++);    //  get char from input string
                switch (d) {
                    case '=':
                        sMode = 2;
                        break;
                    case '&':
                        sMode = 1;
                        // Names are stored upper-case to match getParameter, which upper-cases its
                        // argument.
                        parameters.put(sn.toString().toUpperCase(), sv.toString());
                        sn.setLength(0);
                        sv.setLength(0);
                        break;
                    case '%':
                        // Each %XX becomes one char from its two hex digits; a bad or short escape
                        // throws, and the catch below keeps only the pairs already stored before
                        // it.
                        c = (char) Integer.parseInt(qs.substring(index, index + 2),16);
                        index += 2;
                        if (sMode == 1)
                            sn.append(c);
                        else
                            sv.append(c);
                        break;
                    case '+':
                        if (sMode == 1)
                            sn.append(' ');
                        else
                            sv.append(' ');
                        break;
                    default:
                        if (sMode == 1)
                            sn.append(d);
                        else
                            sv.append(d);
                        break;
                }
            }
            // Stores the last pair, which has no '&' after it; a string without '=' stores its
            // whole text as a name with an empty value.
            parameters.put(sn.toString().toUpperCase(), sv.toString());
        }
        catch (Exception thr) {
            String excName = thr.getClass().getName();
            if (    "java.io.InterruptedIOException".equals(excName) ||
                    "java.lang.InterruptedException".equals(excName))
                throw new AbortException(true);
            Logger.log(23608, "PARAMETER DECODE FAILED - " + thr);
        }
        return;
    } // end parseParameters

    /**
     * Replaces '<', '>' and '&' with numeric character references, for example '<' becomes
     * "&#60;", so that a request path can be shown in the 404 page.
     */
    private static String escapeHtml(String s) {
        String bad = "<>&";
        StringBuffer nList = new StringBuffer(s.length() + 100);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (bad.indexOf(c) >= 0) {
                nList.append('&');
                nList.append('#');
                nList.append((int) c);
                nList.append(';');
            }
            else
                nList.append(c);
        }
        return nList.toString();
    } // end escapeHtml

    @Override
    public final String getHostName() {
        return clientAddress.getHostName();
    }

    /**
     * Splits the Cookie header on ';' and each entry on '='; only entries that split into exactly
     * two parts count, and the first whose name matches without regard to case gives the value, or
     * null.
     */
    private String getCookie(String sn) {
        String cList = getParameter("COOKIE");      // get cookie list
        if (cList == null)
            return null;
        StringTokenizer parse = new StringTokenizer(cList, ";");
        while (parse.hasMoreElements()) {
            String next = parse.nextToken().trim();
            StringTokenizer nxt = new StringTokenizer(next, "=");
            if (nxt.countTokens() == 2) {
                String n = nxt.nextToken();
                String v = nxt.nextToken();
                if (ConfigManager.hasFlags(4))
                    Logger.log(23429, "getCookie: " + n + "=" + v);
                if (n.equalsIgnoreCase(sn)) {
                    return v;
                }
            }
        }
        return null;
    } // end getCookie

    @Override
    public final String getMethod() {
        return requestMethod;
    }

    @Override
    public final InetAddress getClientAddress() {
        return clientAddress;
    }

    /**
     * Builds the console URL from the local host name and falls back to the listening socket's
     * address when the host name cannot be resolved.
     */
    private static String getLocalUrl() {
        String url;
        try {
            InetAddress local = InetAddress.getLocalHost();
            url = "http://" + local.getHostName() + ":" + servicePort + "/";
        }
        catch (UnknownHostException ex) {
            Logger.log(23737, "FAILED TO GET LOCAL HOST ADDRESS - " + ex);
            url = "http://" + listenSocket.getInetAddress().getHostName()
                + ":" + servicePort + "/";
        }
        return url;
    } // end getLocalUrl

    /**
     * Header and parameter names match without regard to case and values come back trimmed;
     * CFG_CHECKVALUE is never read from the request but always gives ConfigManager's current id.
     */
    @Override
    public final String getParameter(String paramName) {
        String pName = paramName.toUpperCase();
        if (pName.equals("CFG_CHECKVALUE"))
            return ConfigManager.getCurrentId();
        String paramValue = (String) parameters.get(pName);
        if (paramValue == null)
            return null;
        return paramValue.trim();
    }

    /**
     * With no HTTPsCertName set, opens a plain socket on all local addresses; otherwise it loads
     * the named JKS key store, where field 1 is the file, field 2 its password and field 5 the key
     * password. It builds a TLS context with those managers and limits protocols and cipher suites
     * through filterOptions.
     */
    private static ServerSocket createServerSocket(int offerDepth) {
        SecuritySSL keystore = null;
        SSLContext sslcontext;
        ServerSocketFactory serversocketfactory;
        ServerSocket serversocket = null;
        try {
            String certName =
                ConfigManager.getStringOrDefault("HTTPsCertName", "");
            if (certName.length() <= 0)
                serversocket = new ServerSocket(servicePort, offerDepth, null);
            else {
                Credentials credentials = SecurityRegistry.findByName(certName);
                if (credentials == null)
                    HitDFmon.fatalError(23900, "No SecurityInterface matches name: " + certName);
                else if (credentials.getType() != 7) // 7: key store credentials
                    HitDFmon.fatalError(23900, "SecurityInterface name " + certName + " is not a KeyStore");
                else {
                    keystore = (SecuritySSL) credentials;
                }
                // Reached only when the named credentials are a key store; keystore is set in the
                // branch above.
                KeyStore ks = KeyStore.getInstance("JKS");
                FileInputStream ksIn = new FileInputStream(keystore.getField(1));
                try {
                    ks.load(ksIn,
                        keystore.getField(2).toCharArray());
                }
                finally {
                    ksIn.close();
                }
                KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks,
                    keystore.getField(5).toCharArray());
                TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                serversocketfactory = sslcontext.getServerSocketFactory();
                Logger.log(23100, "Creating SSL Server Socket");
                if (ConfigManager.hasFlags(4))
                    Logger.log(23401, "Security Providers: " + Arrays.toString(Security.getProviders()));
                SSLServerSocket sslServerSocket = (SSLServerSocket) serversocketfactory.createServerSocket(servicePort, offerDepth, null);
                String[] suppliedProtocols =
                    sslServerSocket.getSupportedProtocols();
                String[] suppliedCipherSuites =
                    sslServerSocket.getSupportedCipherSuites();
                if (ConfigManager.hasFlags(4)) {
                    Logger.log(23499, "SUPPORTED Protocols are: " + Arrays.toString(sslServerSocket.getSupportedProtocols()));
                    Logger.log(23499, "SUPPORTED cipherSuites are: " + Arrays.toString(suppliedCipherSuites));
                }
                String[] enableProtocols = filterOptions(suppliedProtocols, "HttpsProtocols");
                // An empty result leaves the platform's default protocols enabled and is only
                // logged; the same applies to cipher suites below.
                if (enableProtocols.length <= 0)
                    Logger.log(23500, "Empty Protocols Options");
                else
                    sslServerSocket.setEnabledProtocols(enableProtocols);
                String[] enableCipherSuites = filterOptions(suppliedCipherSuites, "HttpsCipherSuites");
                if (enableCipherSuites.length <= 0)
                    Logger.log(23500, "Empty CipherSuites Options");
                else
                    sslServerSocket.setEnabledCipherSuites(enableCipherSuites);
                if (ConfigManager.hasFlags(4)) {
                    Logger.log(23401, "ENABLED Protocols are: " + Arrays.toString(sslServerSocket.getEnabledProtocols()));
                    Logger.log(23401, "ENABLED CipherSuites are: " + Arrays.toString(sslServerSocket.getEnabledCipherSuites()));

                }
                serversocket = sslServerSocket;
            }
        }
        catch (InterruptedIOException intex) {
            throw new AbortException(true);
        }
        catch (Exception e1) {
            HitDFmon.fatalError(23909, "HTTP(S) SERVICE DAEMON FAILURE - " + e1);
        }
        return serversocket;
    }

    @Override
    public final WebSession getSession() {
        return session;
    }

    /**
     * Parses the number back out of the thread name and adds 0x100000, for example "UI02" gives
     * 0x100002; a name that does not parse keeps the default 9.
     */
    @Override
    public final long getId() {
        long id;
        Number iValue = Long.valueOf(9);
        try {
            iValue = instanceFormat.parse(instanceName);
        }
        catch (ParseException e) {
        }
        id = 0x100000 + iValue.intValue();
        return id;
    }

    @Override
    public final LogonUserSecurity getUser() {
        return user;
    }

    /**
     * False without a logged-on user, otherwise whether that user holds right 1.
     */
    private boolean hasUserRight() {
        if (user == null)
            return false;
        return user.hasRight(1);
    }

    @Override
    public final String getParameterValue(String paramName) {
        return getParameter(paramName);
    }

    /**
     * Returns every stored parameter name that starts with the upper-cased prefix, for example
     * "ROW" finds "ROW1" and "ROW2", in the table's own order, or null rather than an empty array
     * when none match.
     */
    @Override
    public final String[] findParameterNames(String paramName) {
        Vector keyMatch = null;
        String pName = paramName.toUpperCase();
        Enumeration keys = this.parameters.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(pName)) {
                if (keyMatch == null)
                    keyMatch = new Vector(2);
                keyMatch.addElement(key);
            }
        }
        if (keyMatch == null)
            return null;
        return (String[]) keyMatch.toArray(new String[keyMatch.size()]);
    } // end getParameterSpread

    /**
     * Formats a date in the worker's GMT date format while holding the format's lock.
     */
    private String formatHttpDate(Date dt) { // get ready to format date
        String result;
        synchronized (httpDateFormat) {
            result = httpDateFormat.format(dt);
        }
        return result;
    } // end formatHttpDate

    /**
     * Must run once before any request: it reads the port, pool size (default 3), backlog (default
     * 3), docRoot, cache setting and feature words, opens the listening socket, queues workers
     * UI01 up to the pool size and starts the accept thread.
     */
    static void loadConfig() {
        try {
            servicePort = ConfigManager.getInt("HTMLservicePort");
            serviceIp = ConfigManager.getString("HTMLserviceIP");
            int offerDepth = ConfigManager.getIntOrDefault("HTMLofferDepth", 3);
            int threadCount = ConfigManager.getIntOrDefault("HTMLparallel", 3);
            docRoot = ConfigManager.getStringOrDefault("HTMLdocRoot", "Documents");
            cacheControl = ConfigManager.getIntOrDefault("HTTPcacheControl", cacheControl);
            hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
            String features = ConfigManager.getStringOrDefault("FeatureSet", "").toLowerCase();
            // Feature words are found as substrings of the lower-cased FeatureSet text.
            ignoreCookieIp = features.indexOf("ignorecookieip") >= 0;
            features.indexOf("ignorelogon");
            ignoreCache = features.indexOf("ignorecache") >= 0;
            ignoreSummary = features.indexOf("ignoresummary") >= 0;

            serviceIp = serviceIp.trim();
            listenSocket = createServerSocket(offerDepth);

            Logger.log(23101, "Offered HTTP Service on TCP port " + servicePort);
            for (int index = 1; index <= threadCount; index++)
                idleThreads.add(new NewUiHttpService(index));
            NewUiHttpService reqServer = new NewUiHttpService();
            reqServer.startThread();
        }
        catch (ConfigException cfg) {
            HitDFmon.fatalError(23909, "HTTP SERVICE DAEMON FAILURE - " + cfg);
        }
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isFormResponse() {
        return responseForm;
    }

    /**
     * Reads a config value whose first word is ALLOW or REMOVE, followed by words matched as
     * upper-case substrings of the supported names. For example, with TLSv1, TLSv1.2 and TLSv1.3
     * supported, "ALLOW TLSV1.2 TLSV1.3" keeps the last two, while "REMOVE TLSV1" removes all
     * three. A missing value or another first word gives an empty array.
     */
    private static String[] filterOptions(String[] original, String paramName) {
        String filter = ConfigManager.getStringOrDefault(paramName, "ABSENT");
        // Words are split on single spaces, so two spaces in a row make an empty word, which every
        // name contains.
        String[] words = filter.trim().toUpperCase().split(" ");
        if ("ABSENT".equals(words[0])) {
            Logger.log(23600, "Config Option '" + paramName + "' Absent");
            return new String[0];
        }
        String[] copy = new String[original.length];
        for (int inx = 0; inx < original.length; inx++)
            copy[inx] = original[inx].toUpperCase();
        LinkedList output = new LinkedList();
        if ("REMOVE".equals(words[0])) {
            for (int inx = 1; inx < words.length; inx++)
                for (int i = 0; i < copy.length; i++)
                    if (copy[i] != null && copy[i].contains(words[inx]))
                        copy[i] = null; // remove it
            for (int i = 0; i < copy.length; i++)
                if (copy[i] != null)
                    output.add(original[i]);
        }
        else if ("ALLOW".equals(words[0])) {
            // ALLOW output follows the order of the listed words, and setting a name to null stops
            // it from being added twice.
            for (int inx = 1; inx < words.length; inx++)
                for (int i = 0; i < copy.length; i++)
                    if (copy[i] != null && copy[i].contains(words[inx])) {
                        output.add(original[i]);
                        copy[i] = null;
                    }
        }
        else {
            Logger.log(23500, "Config Option '" + paramName + "' MUST specify Allow or Remove as first word");
            return new String[0];
        }
        return (String[]) output.toArray(new String[output.size()]);
    }

    /**
     * A worker without a thread gets the socket and a new thread; a worker whose thread is waiting
     * gets the socket under the instanceName lock and is woken, because run waits on the same
     * object.
     */
    private void assignConnection(Socket clientSock) {
        if (state == STATE_IDLE) {
            clientSocket = clientSock;
            startThread();
        }
        else {
            synchronized (instanceName) {
                clientSocket = clientSock;
                instanceName.notify();
            }
        }
    } // end assignConnection

    /**
     * Sends a 404 status. When docRoot has index.html, that file is sent as the body; otherwise a
     * short page names the escaped request path.
     */
    private void send404(String req) {
        Logger.log(23638, "URL not available: " + req);
        sendStatus(404);
        File index = new File(docRoot + "/index.html");
        if (index.exists()) {
            writeHeader("Location:", "/");
            sendFileBody(index);
        }
        else {
            writeHeader("Cache-Control", "no-cache");
            writeHeader("Location:", "/");
            write("\n<html><head>\n<title>Example Remote Ops Monitor Agent:");
            write("404");
            write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
            write("<h2>404 - Resource Not Found</h2>\n");
            write("<p>The URL '");
            write(escapeHtml(req));
            write("' could not be found on the this server</p>\n");
            write("<p><a href=\"CGI-SUMMARY\">Display the Device Summary Page</a></p>\n");
            write("<hr></body></html>");
        }
    }

    /**
     * Maps a request path to a file under docRoot. It falls back to the name plus ".html" and, for
     * forms, plus ".jlml". .jlml templates are filtered with the request's arguments and
     * parameters, and other files are sent with If-Modified-Since handling. Missing files and
     * failures get a 404.
     */
    private void serveResource(String resourcePath) {
        File page;
        String lastUpdated;
        boolean browserUpToDate = false;
        try {
            // Paths starting with '.' or containing ".." are replaced by a name that is looked up
            // like any other under docRoot.
            if (resourcePath.startsWith(".") || resourcePath.contains(".."))
                resourcePath = new String("IllegalReference");
            if (resourcePath.startsWith("/"))
                lastUpdated = docRoot + resourcePath;
            else
                lastUpdated = docRoot + "/" + resourcePath;
            lastUpdated = lastUpdated.replace('/', File.separatorChar);
            if (ConfigManager.hasFlags(4))
                Logger.log(23423, "FullName = " + lastUpdated);
            page = new File(lastUpdated);
            if (!page.exists()) { // if does not exist
                lastUpdated = lastUpdated + ".html";
                File tryFix = new File(lastUpdated);
                if (tryFix.exists())
                    page = tryFix;
                else if (responseForm && (tryFix = new File(page.getPath() + ".jlml")).exists())
                    page = tryFix; // a form template, as the framed console ships it
            }
            if (page.exists() && page.getName().endsWith(".jlml")) { // template: filtered, as in HttpService
                FileCharFilter filter = new FileCharFilter(page, this, arguments, parameters);
                sendStatus(200);
                writeHeader("Cache-Control", "no-cache");
                write("\r\n");
                filter.filterFile();
            }
            else if (page.exists()) { // if file exists
                Date fileMod = new Date(page.lastModified());
                String browserValue = (String) parameters.get("IF-MODIFIED-SINCE");
                // The ignorecache feature skips the browser-date check, so every file is sent in
                // full.
                if (browserValue != null && !ignoreCache) {
                    // formatHttpDate below locks the same object again; Java monitors are
                    // reentrant, so the nested lock does not block.
                    synchronized (httpDateFormat) {
                        try {
                        Date compareTo = new Date(0);
                        compareTo = httpDateFormat.parse(browserValue);
                        if (compareTo == null) {
                            Logger.log(23640, "NULL DATE");
                            compareTo = new Date(0);
                            Logger.log(23641, "File Date: " + StringUtil.formatDate(fileMod,
                                StringUtil.DATE_PATTERN) + ", Browser String: '" + browserValue);
                        }
                        else
                            if (fileMod.before(compareTo) || fileMod.equals(compareTo)) {
                                sendStatus(304);
                                writeHeader("Last-Modified:", formatHttpDate(fileMod));
                                write("\r\n");
                                browserUpToDate = true;
                                if (ConfigManager.hasFlags(4))
                                    Logger.log(23432, "(" + resourcePath + ") Use file cache in browser");
                            }

                        }
                        catch (Exception thr) {
                            String excName = thr.getClass().getName();
                            if (    "java.io.InterruptedIOException".equals(excName) ||
                                    "java.lang.InterruptedException".equals(excName))
                                throw new AbortException(true);
                            if (ConfigManager.hasFlags(4))
                                Logger.log(23633, "Failed to Convert Browser Date-[" + browserValue
                                + "]: " + thr);
                        }
                    }
                }
                if (!browserUpToDate) {
                    // These go through extraHeaders so that they are written after the status
                    // line, together with any headers a handler added.
                    addHeader("Last-Modified", formatHttpDate(fileMod));
                    addHeader("Content-Length", Long.toString(page.length()));
                    sendStatus(200);
                    if (extraHeaders.size() > 0) {
                        for (String hdr : (LinkedList<String>) extraHeaders)
                            write(hdr);
                    }
                    sendFileBody(page);
                }
            } // end file exists
            else {
                send404(resourcePath);
            }
        } // end try
        catch (Exception thr) {
            String excName = thr.getClass().getName();
            if (    "java.io.InterruptedIOException".equals(excName) ||
                    "java.lang.InterruptedException".equals(excName))
                throw new AbortException(true);
            send404(resourcePath);
            Logger.log(23634, "Cannot Supply File: " + thr);
        }
    } // end serveResource

    /**
     * Reads the request line, then header lines into the parameter table, then a body of
     * Content-Length chars. handleRequest runs only when the header block ended normally (step 6).
     * A disconnect or read error returns without a response.
     */
    private void readRequest() {
        String lineBuf;
        int bStep;
        for (bStep = 1; bStep < 5;) {
            try {
                lineBuf = reader.readLine();
                if (lineBuf == null) {
                    if (ConfigManager.hasFlags(4))
                        Logger.log(23242, "Read Disconnect");
                    return;
                }
            }
            catch (java.net.SocketTimeoutException ex) {
                Logger.log(23643, "FAILED TO READ SOCKET - " + ex);
                return;
            }
            catch (InterruptedIOException intex) {
                throw new AbortException(true);
            }
            catch (IOException ex) {
                Logger.log(23643, "FAILED TO READ SOCKET - " + ex);
                return;
            }

            if (ConfigManager.hasFlags(4))
                Logger.log(23444, "Received [" + bStep + "] " + lineBuf);
            switch (bStep) { // switch on current step
                case 1: // request line: method, path, version
                    StringTokenizer protocol = new StringTokenizer(lineBuf);
                    if (protocol.countTokens() < 3) {
                        Logger.log(23614, "HTTP Client Function Error - " + lineBuf);
                        // Step 0 matches no case, so the following lines are read and dropped
                        // until the client disconnects or the read times out, and handleRequest is
                        // never called.
                        bStep = 0;
                        break;
                    } // end if error
                    requestMethod = protocol.nextToken();
                    requestPath = protocol.nextToken();
                    httpVersion = protocol.nextToken();
                    bStep = 2;
                    break;
                case 2:
                    int c = lineBuf.indexOf(':');
                    // A blank line gives -1 and ends the headers; so does any line whose colon
                    // sits before index 2.
                    if (c < 2) {
                        bStep = 6;
                        String contentLength = getParameter("Content-Length");
                        if (contentLength == null)
                            break;
                        // A value that is not a number throws NumberFormatException out of
                        // readRequest; run's RuntimeException catch logs it and ends the thread.
                        int clength = Integer.parseInt(contentLength, 10);
                        if (clength < 0)
                            break;
                        // The body is read in chunks of at most 4096 chars until clength chars
                        // arrive or the stream ends; for example clength 10000 takes three reads
                        // of 4096, 4096 and 1808 when each read fills its request.
                        char[] readBuff = new char[Math.min(clength, 4096)];
                        StringBuilder body = new StringBuilder(readBuff.length);
                        try {
                            while (body.length() < clength) {
                                int nRead = reader.read(readBuff, 0,
                                    Math.min(readBuff.length, clength - body.length()));
                                if (nRead < 0)
                                    break;
                                body.append(readBuff, 0, nRead);
                            }
                        } catch (IOException ex) {
                            Logger.log(23645, "READ FAILED!" + ex);
                        }
                        String dataString = body.toString();
                        if (ConfigManager.hasFlags(1028) || clength != dataString.trim().length())
                            Logger.log(23446, StringUtil.format("CGI Post [%d/%d]: %s", clength,
                                    dataString.length(),
                                    dataString.indexOf("ListId=") >= 0 ? "(hidden)" : dataString));
                        parseParameters(dataString);
                        // bStep is 6 here, so continue leaves the loop and the request is handled.
                        continue;
                    }
                    String keyword = lineBuf.substring(0, c);
                    // Skips the colon and the one space after it; "Host: x" stores HOST="x", and a
                    // header with nothing after its colon stores an empty string.
                    String parameter = lineBuf.substring(Math.min(c + 2, lineBuf.length()));
                    parameters.put(keyword.toUpperCase(), parameter);
                    continue;
            } // end switch state
        } // end for steps
        if (bStep > 5)
            handleRequest();
    } // end readRequest

    /**
     * Sends a 302 to "/" for the two client-side routes that the server has no page for.
     */
    private boolean redirectIfNeeded() {
        if (    requestPath.startsWith("/deviceDetail/") ||
                requestPath.equals("/configuration/basicConfiguration")) {
            sendStatus(302);
            writeHeader("Location:", "/");
            write("\r\n");
            if (ConfigManager.hasFlags(4))
                Logger.log(23400, "(" + requestPath + ") Redirected to /");
            return true;
        }
        return false;
    } // end redirectIfNeeded

    /**
     * Writes the status line and, except for 101, the Server, Date and "Connection: Close"
     * headers, since the upgraded connection stays open. Every response leaves this worker's
     * socket, and codes without a case get "*unknown*" as their text.
     */
    @Override
    public final void sendStatus(int resCode) {
        String responseMsg, serverProtocol = "HTTP/1.1";
        switch (resCode) {
            case 100:
                responseMsg = "Continue";
                break;
            case 200:
                responseMsg = "OK";
                break;
            case 302:
                responseMsg = "Found";
                break;
            case 304:
                responseMsg = "Not Modified";
                break;
            case 401:
                responseMsg = "Unauthorized";
                break;
            case 404:
                responseMsg = "Not Found";
                break;
            default:
                responseMsg = "*unknown*";
        }
        write(serverProtocol + " " + resCode + " " + responseMsg + "\r\n");
        if (resCode != 101) {
            writeHeader("Server:", "Example Monitor Server/1.1");
            writeHeader("Date:", formatHttpDate(new Date()));
            writeHeader("Connection:", "Close");
        }
    }

    @Override
    public final void serveForm(String fileName) {
        Logger.log(23106, "responseForm: " + fileName);
        responseForm = true;
        serveResource(fileName);
    } // end serveForm

    /**
     * Stores the arguments that FileCharFilter substitutes before serving the form.
     */
    private void serveWithArguments(String fileName, String[] args) {
        arguments = args;
        serveForm(fileName);
    } // end serveWithArguments

    @Override
    public final void writeHeader(String headerName, String hdValue) {
        this.write(headerName);
        if (!headerName.endsWith(":"))
            write(":");
        write(" ");
        write(hdValue);
        write("\r\n");
    } // end writeHeader

    @Override
    public final void run() {
        try {
            boolean toInit = true;
            if (instanceName.endsWith("00")) {
                acceptConnections();
            }
            else { // normal thread
                Logger.log(23104, "Starting Service Thread");
                HitDFmon.instance.registerThread(this);
                // The tables are built again each time a worker thread starts, so a worker whose
                // thread ended starts fresh when assignConnection starts it again.
                this.parameters = new Hashtable(20, (float) 0.75);
                this.arguments = new String[6];
                this.logBuffer = new StringBuffer(80);
                httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz");
                httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                this.arguments = new String[10];
                extraHeaders = new LinkedList<String>();
                while (true) {
                    Date rightNow = new Date();
                    // The 15-second limit is counted from the top of each pass; the first pass
                    // skips the wait because assignConnection set the socket before starting the
                    // thread.
                    long noLater = rightNow.getTime() + 15000;
                    long wTime;
                    if (!toInit) {
                        synchronized (instanceName) {
                            // The loop repeats the wait after early wake-ups until a socket
                            // arrives or the time is used up.
                            while (clientSocket == null && (wTime = noLater - new Date().getTime()) > 0)
                                instanceName.wait(wTime);
                        }
                    }
                    if (clientSocket == null) { // if timeout
                        break;
                    }
                    state = STATE_BUSY;
                    toInit = false;
                    upgraded = false;
                    reader =
                        new BufferedReader(
                        new InputStreamReader(
                        clientSocket.getInputStream()));
                    writer = new PrintWriter(clientSocket.getOutputStream());
                    clientAddress = clientSocket.getInetAddress(); // get address
                    if (ConfigManager.hasFlags(4))
                        Logger.log(23112, "HTTP Service Connection from " + clientAddress);
                    parameters.clear();
                    for (int ni = 0; ni < this.arguments.length; ni++)
                        arguments[ni] = null;
                    readRequest();
                    // An upgraded WebSocket connection stays open after the request.
                    if (!upgraded)
                        clientSocket.close();
                    state = STATE_READY;
                    synchronized (instanceName) {
                        clientSocket = null;
                    }
                    synchronized (idleThreads) {
                        // A worker that has just finished goes on the front, so acceptConnections
                        // reuses it before workers that have been idle longer.
                        idleThreads.addFirst(this);
                    }
                } // end thread loop
            } // end normal thread
        } // end try
        catch (IOException ex) {
            Logger.log(23600, "TCP/Socket Error: " + ex);
        }
        catch (AbortException tx) {
            Logger.log(23600, "Caught MTTE: " + tx);
        }
        catch (InterruptedException tx) {
            Logger.log(23600, "Server Interrupted");
        }
        catch (RuntimeException ex) {
            Logger.log(23610, ex, "THREAD FAILED! - " + ex);
        }
        // A worker whose thread ends goes back to STATE_IDLE so that assignConnection starts a new
        // thread for it; it is added to the end of the list only when it is not already queued.
        state = STATE_IDLE;
        synchronized(idleThreads) {
            if (!idleThreads.contains(this))
                idleThreads.addLast(this);
        }
        HitDFmon.instance.removeThread();
        Logger.log(23107, "Thread Ending!");
    } // end run

    /**
     * Accepts connections until six accept failures happen in a row, since a success resets the
     * count. Each socket gets a 3-second linger and the read timeout, then goes to the first idle
     * worker.
     */
    private void acceptConnections() {
        Logger.log(23104, "Starting HTTP Offer Thread");
        HitDFmon.instance.registerThread(this);
        for (int acFail = 0; acFail < 6;) {
            try {
                clientSocket = listenSocket.accept();
                clientSocket.setSoLinger(true, 3);
                clientSocket.setSoTimeout(READ_TIMEOUT);
                StringBuilder sbl = new StringBuilder();
                NewUiHttpService reqServer = null;
                while (reqServer == null) {
                    synchronized (idleThreads) {
                        if (!idleThreads.isEmpty()) {
                            for (NewUiHttpService item : (LinkedList<NewUiHttpService>) idleThreads) {
                                sbl.append(item.instanceName + ":" + item.state + " ");

                            }
                            reqServer = (NewUiHttpService) idleThreads.removeFirst();
                        }
                        else
                            sbl.append("LIST is EMPTY!");
                    }
                    // Runs on every pass, including the one that found a worker, so each hand-off
                    // is delayed 300 ms and an empty list is checked again every 300 ms.
                    StringUtil.pause(300);
                }
                reqServer.assignConnection(clientSocket);
                acFail = 0;
            }
            catch (InterruptedIOException intex) {
                throw new AbortException(true);
            }
            catch (IOException ex) {
                acFail++;
                Logger.log(23605, "ACCEPT() FAILED [" + acFail + "]," + ex);
            }
        }
        HitDFmon.instance.removeThread();
    } // end acceptConnections

    /**
     * All text output goes through here; with debug flag 4 it also gathers the text until a line
     * end and logs each complete line without its terminator.
     */
    @Override
    public final void write(String msg) {
        if (ConfigManager.hasFlags(4)) {
            logBuffer.append(msg);
            if (msg.endsWith("\r\n") || msg.endsWith("\n")) {
                int subFrom = msg.endsWith("\r\n") ? 2 : 1;
                String xy = logBuffer.substring(0, logBuffer.length() - subFrom).toString();
                Logger.log(23447, "Send: " + "'" + xy + "'");
                logBuffer.setLength(0);
            }
        }
        writer.write(msg);
    } // end write

    /**
     * Writes the Content-Type chosen by file extension (text/plain when none matches) and an
     * optional Cache-Control header, ends the header block, then copies the file's bytes straight
     * to the socket stream in 3000-byte blocks.
     */
    private void sendFileBody(File pFile) { // send file content
        String cType, fnLower;
        int nRead;
        final int BUFSIZE = 3000; // read data buffer size
        FileInputStream ins = null; // input stream
        cType = "text/plain";
        fnLower = pFile.getName().toLowerCase();
        if (fnLower.endsWith(".css"))
            cType = "text/css";
        else if (fnLower.endsWith(".js"))
            cType = "text/javascript";
        else if (fnLower.endsWith(".html"))
            cType = "text/html";
        else if (fnLower.endsWith(".png"))
            cType = "image/png";
        else if (fnLower.endsWith(".jpeg"))
            cType = "image/jpeg";
        else if (fnLower.endsWith(".jpg"))
            cType = "image/jpeg";
        else if (fnLower.endsWith(".gif"))
            cType = "image/gif";
        writeHeader("Content-Type:", cType);
        if (cacheControl != 0) {
            // A positive setting counts minutes and a negative one seconds, for example 5 gives
            // max-age=300 and -90 gives max-age=90.
            int maxAge = cacheControl > 0 ? cacheControl * 60 : -cacheControl;
            writeHeader("Cache-Control", "max-age=" + maxAge);
        }
        writer.print("\r\n");
        // The bytes below bypass writer, so the buffered headers must leave first or they would
        // arrive after the file data.
        writer.flush(); // be sure header is sent
        try {
            ins = new FileInputStream(pFile); // input stream
            BufferedOutputStream outs =
                new BufferedOutputStream(clientSocket.getOutputStream());
            byte[] buff = new byte[BUFSIZE]; // create buffer
            do {
                nRead = ins.read(buff, 0, BUFSIZE);
                if (nRead > 0)
                    outs.write(buff, 0, nRead);
            } while (nRead > 0);
            // The stream is flushed but not closed, because closing a socket's output stream
            // closes the socket itself.
            outs.flush();
            ins.close();
            ins = null;
        }
        catch (Exception thr) {
            String excName = thr.getClass().getName();
            if (    "java.io.InterruptedIOException".equals(excName) ||
                    "java.lang.InterruptedException".equals(excName))
                throw new AbortException(true);
            Logger.log(23600, "FAILED TO SEND FILE: " + pFile.getName());
            if (ins != null) {
                try {
                    ins.close();
                }
                catch (Exception e1) {
                }
            }
        }
    } // end sendFileBody

    /**
     * Formats a header line the same way as writeHeader, but keeps it in extraHeaders until
     * serveResource or redirect writes it after the status line.
     */
    final void addHeader(String hdrName, String hdrValue) {
        StringBuilder sbl = new StringBuilder();
        sbl.append(hdrName);
        if (!hdrName.endsWith(":"))
            sbl.append(':');
        sbl.append(' ');
        sbl.append(hdrValue);
        sbl.append("\r\n");
        extraHeaders.add(sbl.toString());
    } // end addHeader

    /** A redirect also carries the headers added for this request (the logon's cookie). */
    @Override
    public final void redirect(String location) {
        sendStatus(302);
        for (String hdr : (LinkedList<String>) extraHeaders)
            write(hdr);
        writeHeader("Location:", location);
        // The blank line ends the header block; a redirect has no body.
        write("\r\n");
    }

    /**
     * Indexes outside the array are ignored; a worker whose thread has started holds 10 argument
     * slots.
     */
    @Override
    public final void setArgument(int argNumber, String argValue) {
        if (arguments == null)
            return;
        if (argNumber < 0 || arguments.length <= argNumber)
            return;
        arguments[argNumber] = argValue;
    } // end assignArgument

    /**
     * Starts this instance as a daemon thread named by instanceName, so it does not keep the JVM
     * running.
     */
    @Override
    public final boolean startThread() {
        try {
            serviceThread = new Thread(this, instanceName);
            serviceThread.setDaemon(true);
            serviceThread.start();
            Logger.log(23102, "Created HTTP Service Thread [" + instanceName
                + "]");
            return true;
        }
        catch (IllegalThreadStateException ex) {
            HitDFmon.fatalError(23903, "FAILED TO START HTML SERVICE THREAD [" + instanceName + "], EXCEPTION = " + ex);
            return false;
        }
    }

} // end class NewUiHttpService

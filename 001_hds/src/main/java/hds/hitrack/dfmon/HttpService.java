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

final class HttpService implements CgiRequest, RpcTask, HtmlEscaper {
  // instance variables
  private String threadName;
  private Thread serviceThread;
  private BufferedReader requestReader;
  private PrintWriter responseWriter;
  private Socket clientSocket;
  private String requestLine;
  private String requestMethod;
  private String requestPath;
  private String requestProtocol;
  private InetAddress clientAddress;
  private Hashtable parameters;
  private String[] fileFilters;
  private boolean responseSent;
  private StringBuffer sentBuffer;
  private SimpleDateFormat httpDateFormat;
  private WebSession userSession;
  private LogonUserSecurity authUser;
  // static variables
  private static final int BASE_PORT = 23000;
  /** A client that sends nothing for this long is dropped, so that it holds no service thread. */
  private static final int READ_TIMEOUT = 30000;
  private static ServerSocket serverSocket;
  private static Vector services;
  private static int servicePort;
  private static String serviceAddress;
  private static String documentRoot = null;
  private static DecimalFormat sessionIdFormat;
  private static boolean hideIpAddresses = false;
  private static boolean ignoreCookieIp = false;
  private static int cacheMaxAge = 0; // default is no cache-control entry
  private static String sessionCookieName = "HiTrack1";

  static {
    sessionIdFormat = new DecimalFormat("HT00");
  }

  private CgiPage findCgiHandler(String pageName) {
    CgiPage page = null;
    if (!pageName.startsWith("/CGI")) {
    } else if (pageName.equals("/CGI-ABOUT")) {
      page = new AboutPage(this);
    } else if (pageName.equals("/CGI-ADD")) {
      page = new DeviceManagementPage(this);
    } else if (pageName.equals("/CGI-BACKUP")) {
      page = new BackupPage(this);
    } else if (pageName.equals("/CGI-BASECFG")) {
      page = new BaseConfigCgi(this);
    } else if (pageName.equals("/CGI-BROCADEDISPLAY")) {
      page = new BrocadeDisplayPage(this);
    } else if (pageName.equals("/CGI-BULLDISPLAY")) {
      page = new HardwareReportPage(this);
    } else if (pageName.equals("/CGI-CALLHOMEHISTORY")) {
      page = new TransportActivityCgi(this);
    } else if (pageName.equals("/CGI-CB500DISPLAY")) {
      page = new Cb500DumpPage(this);
    } else if (pageName.equals("/CGI-CB2500DISPLAY")) {
      page = new Cb2500DumpPage(this);
    } else if (pageName.equals("/CGI-CISCODISPLAY") || pageName.equals("/CGI-ASYNCSNMP")) {
      page = new CiscoDeviceDetailPage(this);
    } else if (pageName.equals("/CGI-CR220DISPLAY")) {
      page = new Cr220ChassisPage(this);
    } else if (pageName.equals("/CGI-DEBUG")) {
      page = new DebugTraceSettingsPage(this);
    } else if (pageName.equals("/CGI-DELMOD")) {
      page = new DeviceManagementPage(this);
    } else if (pageName.equals("/CGI-DEVSOFTDETAIL")) {
      page = new FaultReportPage(this);
    } else if (pageName.equals("/CGI-DEVPOLLING")) {
      page = new DevPollingCgi(this);
    } else if (pageName.equals("/CGI-DF800DISPLAY")) {
      page = new ArrayDetailPage(this);
    } else if (pageName.equals("/CGI-DF850DISPLAY")) {
      page = new DeviceStatusPage(this);
    } else if (pageName.equals("/CGI-DFSIMPLETRACE")) {
      page = new SimpleTraceTask(this);
    } else if (pageName.equals("/CGI-DUMPFETCHSTATUS")) {
      page = new CentralDumpFetchCgi(this);
    } else if (pageName.equals("/CGI-EMAILCFG")) {
      page = new MailConfigPage(this);
    } else if (pageName.equals("/CGI-FCDISPLAY")) {
      page = new FcDisplayPage(this);
    } else if (pageName.equals("/CGI-HADDISPLAY")) {
      page = new AutomatorDetailPage(this);
    } else if (pageName.equals("/CGI-HCIDISPLAY")) {
      page = new DeviceReport(this);
    } else if (pageName.equals("/CGI-HCPAWDISPLAY")) {
      page = new AnywhereDisplayReport(this);
    } else if (pageName.equals("/CGI-HCPDISPLAY")) {
      page = new SystemReportPage(this);
    } else if (pageName.equals("/CGI-HCPSX0DISPLAY")) {
      page = new DeviceHtmlPage(this);
    } else if (pageName.equals("/CGI-HCPCSDISPLAY")) {
      page = new HcpCsDetailReport(this);
    } else if (pageName.equals("/CGI-HDIDISPLAY")) {
      page = new HdiDetailReport(this);
    } else if (pageName.equals("/CGI-HDIDDISPLAY")) {
      page = new HdidDetailPage(this);
    } else if (pageName.equals("/CGI-HPEDISPLAY")) {
      page = new HpeDetailPage(this);
    } else if (pageName.equals("/CGI-HM850DISPLAY")) {
      page = new VspGSeriesDevice(this);
    } else if (pageName.equals("/CGI-HM900DISPLAY")) {
      page = new VspE990Device(this);
    } else if (pageName.equals("/CGI-HPPS2100DISPLAY")) {
      page = new HppDeviceReport(this);
    } else if (pageName.equals("/CGI-HSMUDISPLAY")) {
      page = new SmuDumpPage(this);
    } else if (pageName.equals("/CGI-HSMUSERVER_DISPLAY")) {
      page = new HnasServerPage(this);
    } else if (pageName.equals("/CGI-iAPP")) {
      page = new DeviceMonitorPage(this);
    } else if (pageName.equals("/CGI-LOAD")) {
      page = new LoadPage(this);
    } else if (pageName.equals("/CGI-LOGON")) {
      page = new LogonPage(this);
    } else if (pageName.equals("/CGI-MENUHEAD")) {
      page = new MenuPage(this);
    } else if (pageName.equals("/CGI-MSERVICE")) {
      page = new ServiceZipBuilder(this);
    } else if (pageName.equals("/CGI-QUANTASINODISPLAY")) {
      page = new QuantaDisplayPage(this);
    } else if (pageName.equals("/CGI-PRIMARY")) {
      page = new PrimaryPage(this);
    } else if (pageName.equals("/CGI-SHOWDEVICE")) {
      page = new DeviceSelectPage(this);
    } else if (pageName.equals("/CGI-SHOWLAYOUTS")) {
      page = new RecordFormatsPage(this);
    } else if (pageName.equals("/CGI-SHOWMAR")) {
      page = new MarlogDetailPage(this);
    } else if (pageName.equals("/CGI-SYMPHONY")) {
      page = new BladeDisplayPage(this);
    } else if (pageName.equals("/CGI-SYMPHONYIOEU")) {
      page = new IoeuDisplayPage(this);
    } else if (pageName.equals("/CGI-SUMMARY")) {
      page = new DeviceSummaryPage(this);
    } else if (pageName.equals("/CGI-TESTEMAIL")) {
      page = new TestEmailCgi(this);
    } else if (pageName.equals("/CGI-TIMEZONE")) {
      page = new CgiTimeZone(this);
    } else if (pageName.equals("/CGI-THREADDISPLAY")) {
      page = new ThreadDisplayCgi(this);
    } else if (pageName.equals("/CGI-UCPADVDISPLAY")) {
      page = new UcpDeviceReport(this);
    } else if (pageName.equals("/CGI-UCPDIRDISPLAY")) {
      page = new UcpDirectorPage(this);
    } else if (pageName.equals("/CGI-USERMANAGE")) {
      page = new UserManagementPage(this);
    } else if (pageName.equals("/CGI-USPDISPLAY")) {
      page = new DevicePage(this);
    } else if (pageName.equals("/CGI-SHUTDOWN")) {
      // start service disconnect, for a user with the Change Config. right
      page = new ThreadDisplayCgi(this);
      if (!HitDFmon.stopping && page.isAllowed(256, false)) HitDFmon.instance.beginShutdown();
    } else if (pageName.equals("/CGI-HM850")) {
      page = new VspGSeriesDevice(this);
    } else if (pageName.equals("/CGI-HM900")) {
      page = new VspE990Device(this);
    }
    return (page);
  }

  /**
   * Set the session status text for a known template file name.
   */
  private void setPageTitle(String pageName) {
    String title;
    if (pageName.equals("addBase.jlml")) {
      title = "Add Device (base)";
    } else if (pageName.equals("addDFDevice.jlml")) {
      title = "Add DF Storage Device";
    } else if (pageName.equals("addFibre.jlml")) {
      title = "Add Fibre Device";
    } else if (pageName.equals("baseCfg.jlml")) {
      title = "Configuration";
    } else if (pageName.startsWith("ModDel")) {
      title = "Device Management";
    } else {
      return;
    }
    userSession.setStatus(title);
  }

  /**
   * Create a new HTTP Service instance.
   */
  private HttpService(String threadName) {
    this.threadName = threadName;
    fileFilters = new String[6];
    parameters = new Hashtable(20, 0.75f);
    sentBuffer = new StringBuffer(80);
    httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz");
    httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    startThread();
  }

  /**
   * Does this task run a single iteration and then quit (as opposed to running
   * forever)?
   * @return True if the task performs one function and then completes.
   */
  @Override
  public final boolean isRunning() {
    return (false);
  }

  /**
   * Is this task ready to execute?
   * @return True if the task is ready to run.
   */
  @Override
  public final boolean isReady() {
    return (serviceThread.isAlive() ? false : true);
  }

  /**
   * Handle an HTTP request from the remote client.
   */
  private void handleRequest() {
    CgiPage page = null;
    StringBuilder logBuf;
    responseSent = false;
    //
    // Log the HTTP request
    //
    if (!requestPath.endsWith(".css") && !requestPath.endsWith(".gif")) {
      logBuf = new StringBuilder("reqCmd(");
      logBuf.append(requestMethod);
      logBuf.append(") URL(");
      logBuf.append(requestPath);
      logBuf.append(')');
      if (!hideIpAddresses && ConfigManager.hasFlags(1024)) {
        logBuf.append(" IP:");
        logBuf.append(clientAddress.getHostName());
      }
      Logger.log(23119, logBuf.toString());
    }
    //
    // If the user is not logged on, redirect the request to
    // the logon screen.
    //
    authUser = null;
    String sessionCookie = getCookie(sessionCookieName);
    if (ignoreCookieIp) userSession = WebSession.get(sessionCookie);
    else userSession = WebSession.validate(sessionCookie, clientAddress
                      .getHostName());
    if (userSession == null) {
      if (requestPath.equals("/hdslogo.gif")
       || requestPath.equals("/HDS_logo_blk_min.png")
       || requestPath.equals("/dfStyle.css")
       || requestPath.equals("/CGI-LOGON")
       || requestPath.startsWith("/CGI-PRIMARY")
       || requestPath.startsWith("/CGI-XMLRESPONSE")
       || requestPath.startsWith("/CGI-iAPP")
       || requestPath.startsWith("/favicon.ico")) {
        // pages we can send if we are not logged on
      } else {
        requestPath = "/CGI-LOGON";
        requestMethod = "GET"; // in case of a PUT
      }
    } else {
      // Session present, set authorized user name and level.
      authUser = userSession.getDevice();
    }
    //
    // If the requested page is the home page, show the
    // device summary page.
    //
    if (requestPath.length() <= 0 || requestPath.equals("/")) {
      requestPath = "/CGI-SUMMARY";
    }
    //
    // If the request path contains parameters, extract
    // and parse them into name/value pairs.
    //
    int tokPos;
    String paramData;
    if ((tokPos = requestPath.indexOf('?')) > 0) {
      paramData = requestPath.substring(tokPos + 1);
      requestPath = requestPath.substring(0, tokPos);
      parseParams(paramData);
    }
    //
    // Use the path as a file name to read data
    // from, check for virtual paths first...
    //
    if (requestMethod.equals("GET")) {
      if ((page = findCgiHandler(requestPath)) == null) {
        sendFile(requestPath);
      }
    } else {
      Logger.log(23111, "PUT " + requestPath);
      if ((page = findCgiHandler(requestPath)) == null) {
        send404(requestPath);
      }
    }
    if (page != null) {
      if (userSession != null) {
        userSession.setStatus(page.getPageTitle());
      }
      page.render();
    }
    //
    // close and delete request info, and back for next
    //
    try {
      responseWriter.flush();
      clientSocket.close();
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23436, "Disconnecting");
      }
    } catch (java.io.InterruptedIOException e) {
      throw (new AbortException(true));
    } catch (IOException e) {
      Logger.log(23622, "FAILED TO DISCONNECT - " + e);
    }
  }

  /**
   * Parse query string contained in a request to extract parameters and
   * store them in a hash table for later access.
   */
  private void parseParams(String allParams) {
    char ch;
    StringBuffer pName;
    StringBuffer pValue;
    int mode;
    int pos;
    char decodeChar;
    pName = new StringBuffer();
    pValue = new StringBuffer();
    pos = 0;
    mode = 1;
    if (ConfigManager.hasFlags(4)) {
      if (allParams.indexOf("ListId=") >= 0) {
        Logger.log(23428, "Logon Data (hidden)");
      } else Logger.log(23428, allParams);
    }
    try {
      //
      // Parse the data stream, removing sequence continuation
      // and other SGML sequences along the way. Parameters are
      // extracted from the stream as they are completed.
      //
      while (pos < allParams.length()) {
        switch (ch = allParams.charAt(pos++)) {
          case '+' : // signals a space char
            if (mode == 1) pName.append(' ');
            else pValue.append(' ');
            break;
          case '%' :
            decodeChar = (char) Integer.parseInt(allParams.substring(pos, pos
                + 2), 16);
            pos += 2;
            if (mode == 1) pName.append(decodeChar);
            else pValue.append(decodeChar);
            break;
          case '=' : // break between name and value
            mode = 2;
            break;
          case '&' : // terminating a parameter
            mode = 1;
            parameters.put(pName.toString().toUpperCase(), pValue.toString());
            pName.setLength(0);
            pValue.setLength(0);
            break;
          default :
            if (mode == 1) pName.append(ch);
            else pValue.append(ch);
        }
      }
      //
      // Enter final parameter into table.
      //
      parameters.put(pName.toString().toUpperCase(), pValue.toString());
    } catch (Exception pe) {
      String pn = pe.getClass().getName();
      if ("java.io.InterruptedIOException".equals(pn)
       || "java.lang.InterruptedException".equals(pn)) {
        throw (new AbortException(true));
      }
      Logger.log(23608, "PARAMETER DECODE FAILED - " + pe);
    }
  }

  /**
   * Process a raw string and return an HTML equivalent with any HTML sensitive
   * characters replaces with the appropriate numeric SGML sequences.
   */
  static String htmlEscape(String str) {
    char ch;
    String htmlChars = "<>&";
    StringBuffer result = new StringBuffer(str.length() + 100);
    //
    // Scan the raw string looking for HTML sensitive
    // chars to replace with SGML control sequences.
    //
    for (int x = 0; x < str.length(); x++) {
      ch = str.charAt(x);
      if (htmlChars.indexOf(ch) < 0) result.append(ch);
      else {
        result.append('&');
        result.append('#');
        result.append((int) ch);
        result.append(';');
      }
    }
    return (result.toString());
  }

  /**
   * Get a host name from the DNS for the thread's client.
   * @return String containing the host name.
   */
  @Override
  public final String getHostName() {
    return (clientAddress.getHostName());
  }

  /**
   * Get the value of a cookie from an HTTP header
   *
   * @param cookieName
   *            Name of the cookie to retrieve.
   * @return String holding the value of the cookie, or null if it is not
   *         present.
   */
  private String getCookie(String cookieName) {
    String cookieValue;
    String cname, cvalue;
    StringTokenizer ctk0, ctk1;
    //
    // Get the raw value of the cookie header.
    //
    if ((cookieValue = getParam("COOKIE")) == null) return (null);
    //
    // Search through the cookie for the desired cookie
    // and return its value to the caller.
    //
    ctk0 = new StringTokenizer(cookieValue, ";");
    while (ctk0.hasMoreElements()) {
      cookieValue = ctk0.nextToken().trim();
      ctk1 = new StringTokenizer(cookieValue, "=");
      if (ctk1.countTokens() == 2) {
        cname = ctk1.nextToken();
        cvalue = ctk1.nextToken();
        if (ConfigManager.hasFlags(4)) {
          Logger.log(23429, "getCookie: " + cname + "=(hidden)");
        }
        if (cname.equalsIgnoreCase(cookieName)) return (cvalue);
      }
    }
    return (null);
  }

  /**
   * Return the HTTP request method.
   */
  @Override
  public final String getMethod() {
    return (requestMethod);
  }

  /**
   * Return the IP address of the client.
   */
  @Override
  public final InetAddress getClientAddress() {
    return (clientAddress);
  }

  /**
   * Format and return the service URL for the local host.
   */
  static String getServerUrl() {
    try {
      return ((serverSocket instanceof SSLServerSocket ? "https://" : "http://")
       + InetAddress.getLocalHost().getHostName() + ":"
       + servicePort + "/");
    } catch (UnknownHostException uhe) {
      Logger.log(23737, "FAILED TO GET LOCAL HOST ADDRESS - " + uhe);
      return ((serverSocket instanceof SSLServerSocket ? "https://" : "http://")
       + serverSocket.getInetAddress().getHostName() + ":"
       + servicePort + "/");
    }
  }

  /**
   * Get the value of a named HTTP parameter.
   */
  @Override
  public final String getParam(String pName) {
    String pValue;
    //
    // If the named parameter is not found, return null.
    //
    pName = pName.toUpperCase();
    if ((pValue = (String) parameters.get(pName)) == null) return (null);
    return (pValue.trim());
  }

  private static ServerSocket createServerSocket(int reqQueValue) {
    String keyStoreFname;
    ServerSocketFactory socketFactory;
    SSLContext sslContext;
    try {
      //
      // If no keystore specified use non ssl
      //
      keyStoreFname = ConfigManager.getStringOrDefault("HTTPsCertName", "");
      if (keyStoreFname.length() <= 0) {
        return (new ServerSocket(servicePort, reqQueValue, null));
      }
      Credentials security = SecurityRegistry.findByName(keyStoreFname);
      SecuritySSL secInt = null;
      if (security == null) HitDFmon.fatalError(23900,
          "No SecurityInterface matches name: " + keyStoreFname);
      else {
        if (security.getType() != 7) HitDFmon.fatalError(23900,
            "SecurityInterface name " + keyStoreFname + " is not a KeyStore");
        else secInt = (SecuritySSL) security;
      }
      //
      // use the key store to establish our keys and certs we will use
      //
      KeyStore storeEntry = KeyStore.getInstance("JKS");
      FileInputStream storeStream = new FileInputStream(secInt.getField(1));
      try {
        storeEntry.load(storeStream, secInt.getField(2).toCharArray());
      } finally {
        storeStream.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
          .getDefaultAlgorithm());
      kmf.init(storeEntry, secInt.getField(5).toCharArray());
      //
      // use the same key store to build the trust managers
      //
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(storeEntry);
      //
      // Allocate context with protocol - then init with the key and trust
      // managers
      //
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
          new SecureRandom());
      //
      // server socket factory will provide a handler for https to supply key
      // and certs
      //
      socketFactory = sslContext.getServerSocketFactory();
      Logger.log(23100, "Creating SSL Server Socket");
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23401, "Security Providers: "
         + Arrays.toString(Security.getProviders()));
      }
      SSLServerSocket sslServerSocket = (SSLServerSocket) socketFactory
          .createServerSocket(servicePort, reqQueValue, null);
      String[] supportedCipherSuites = sslServerSocket
          .getSupportedCipherSuites();
      String[] supportedProtocols = sslServerSocket.getSupportedProtocols();
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23499, "SUPPORTED Protocols are: "
         + Arrays.toString(sslServerSocket.getSupportedProtocols()));
        Logger.log(23499, "SUPPORTED cipherSuites are: "
         + Arrays.toString(supportedCipherSuites));
      }
      //
      // set protocols to be allowed
      //
      String[] allowedProtocols = filterOptions(supportedProtocols,
          "HttpsProtocols");
      if (allowedProtocols.length <= 0) {
        Logger.log(23500, "Empty Protocols Options");
      } else {
        sslServerSocket.setEnabledProtocols(allowedProtocols);
      }
      //
      // set cipherSuites to be used
      //
      String[] allowedCipherSuites = filterOptions(supportedCipherSuites,
          "HttpsCipherSuites");
      if (allowedCipherSuites.length <= 0) {
        Logger.log(23500, "Empty CipherSuites Options");
      } else {
        sslServerSocket.setEnabledCipherSuites(allowedCipherSuites);
      }
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23401, "ENABLED Protocols are: "
         + Arrays.toString(sslServerSocket.getEnabledProtocols()));
        Logger.log(23401, "ENABLED CipherSuites are: "
         + Arrays.toString(sslServerSocket.getEnabledCipherSuites()));
      }
      return (sslServerSocket);
    } catch (InterruptedIOException e) {
      throw (new AbortException(true));
    } catch (Exception e) {
      HitDFmon.fatalError(23909, "HTTP(S) SERVICE DAEMON FAILURE - " + e);
    }
    return (null);
  }

  @Override
  public final WebSession getSession() {
    return (userSession);
  }

  /**
   * Get this task's ID.
   */
  @Override
  public final long getId() {
    int x;
    try {
      Number no = sessionIdFormat.parse(threadName);
      x = no.intValue();
    } catch (ParseException pe) {
      x = 9;
    }
    return (1048576 + x);
  }

  @Override
  public final LogonUserSecurity getUser() {
    return (authUser);
  }

  private static String[] filterOptions(String[] supportedValues, String option) {
    String mode;
    String[] params;
    params = ConfigManager.getStringOrDefault(option, "ABSENT").trim()
        .toUpperCase().split(" ");
    mode = params[0];
    if ("ABSENT".equals(mode)) {
      Logger.log(23600, "Config Option '" + option + "' Absent");
      return (new String[0]);
    }
    //
    // convert list of options to upper case for comparison - null if
    // not-allowed
    //
    String[] allVals = new String[supportedValues.length];
    for (int x = 0; x < supportedValues.length; x++) {
      allVals[x] = supportedValues[x].toUpperCase();
    }
    //
    // get a linked list to work with
    //
    LinkedList llValues = new LinkedList<String>();
    if ("REMOVE".equals(mode)) {
      //
      // we need to null out ones to be removed then return non null in list
      //
      for (int p = 1; p < params.length; p++) {
        for (int x = 0; x < allVals.length; x++) {
          if (allVals[x] != null && allVals[x].contains(params[p])) {
            allVals[x] = null;
          }
        }
      }
      for (int x = 0; x < allVals.length; x++) {
        if (allVals[x] != null) llValues.add(supportedValues[x]);
      }
    } else if ("ALLOW".equals(mode)) {
      for (int p = 1; p < params.length; p++) {
        for (int x = 0; x < allVals.length; x++) {
          if (allVals[x] != null && allVals[x].contains(params[p])) {
            llValues.add(supportedValues[x]);
            allVals[x] = null;
          }
        }
      }
    } else {
      Logger.log(23500, "Config Option '" + option
       + "' MUST specify Allow or Remove as first word");
      return (new String[0]);
    }
    String[] values = new String[llValues.size()];
    values = (String[]) llValues.toArray(values);
    return (values);
  }

  /**
   * Get the value of a named HTTP parameter.
   */
  @Override
  public final String getParameter(String pName) {
    return (getParam(pName));
  }

  /**
   * Get the names of all HTTP parameters that start with the given prefix.
   */
  @Override
  public final String[] findParameterNames(String patName) {
    Vector result;
    String pName;
    patName = patName.toUpperCase();
    result = null;
    for (Enumeration pEnum = parameters.keys(); pEnum.hasMoreElements();) {
      pName = (String) pEnum.nextElement();
      if (pName.startsWith(patName)) {
        if (result == null) result = new Vector(2);
        result.addElement(pName);
      }
    }
    if (result == null) return (null);
    String[] names = new String[result.size()];
    return ((String[]) result.toArray(names));
  }

  /**
   * Format a date as an HTTP date header string.
   */
  private String formatDate(Date dateToFormat) {
    synchronized (httpDateFormat) {
      return (httpDateFormat.format(dateToFormat));
    }
  }

  /**
   * Read the HTTP service configuration, open the server socket and start the
   * service threads.
   */
  static void initConfig() {
    try {
      //
      // Get configuration option values for the location of our
      // root HTML directory and the TCP port for the browser to
      // connect to our service on.
      //
      documentRoot = ConfigManager.getStringOrDefault("HTMLdocRoot",
          "Documents");
      servicePort = ConfigManager.getInt("HTMLservicePort");
      serviceAddress = ConfigManager.getString("HTMLserviceIP");
      cacheMaxAge = ConfigManager.getIntOrDefault("HTTPcacheControl",
          cacheMaxAge);
      hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
      ignoreCookieIp = ConfigManager.getStringOrDefault("FeatureSet", "")
          .toLowerCase().indexOf("ignorecookieip") >= 0;
      serviceAddress = serviceAddress.trim();
      //
      // Allocate the server socket and a number of socket
      // service threads to process incoming HTTP connections.
      //
      int maxConns = 3;
      serverSocket = createServerSocket(maxConns);
      Logger.log(23101, "Offered HTML Service on TCP port " + servicePort);
      services = new Vector(maxConns);
      for (int x = 0; x < maxConns; x++) {
        services.addElement(new HttpService(sessionIdFormat.format(x + 1)));
      }
    } catch (ConfigException se) {
      HitDFmon.fatalError(23909, "HTTP SERVICE DAEMON FAILURE - " + se);
    }
  }

  /**
   * Is this an SSL connection to the client?
   * @return Always false.
   */
  @Override
  public final boolean isEnabled() {
    return (false);
  }

  /**
   * Has a response form been sent for the current request?
   */
  @Override
  public final boolean isFormResponse() {
    return (responseSent);
  }

  /**
   * Generate an HTTP error response indicating the template file could not be
   * found.
   */
  private void send404(String fileName) {
    Logger.log(23638, "URL not available: " + fileName);
    sendStatus(404);
    sendHeader("Cache-Control", "no-cache");
    write("\n" + "<html><head>\n"
     + "<title>Example Remote Ops Monitor Agent:");
    write("404");
    write("</title>\n"
     + "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n"
     + "</head><body>\n");
    write("<h2>404 - Resource Not Found</h2>\n");
    write("<p>The URL '");
    write(htmlEscape(fileName));
    write("' could not be found on the this server</p>\n");
    write("<p><a href=\"CGI-SUMMARY\">Display the Device Summary Page</a>"
     + "</p>\n");
    write("<hr>" + "</body></html>");
  }

  /**
   * Read a requested file from the file system and send it to the client.
   */
  private void sendFile(String fileName) {
    boolean handled;
    FileInputStream rStream;
    handled = false;
    rStream = null;
    {
      String requested = fileName;
      String title;
      if (requested.equals("addBase.jlml")) {
        title = "Add Device (base)";
        userSession.setStatus(title);
      } else if (requested.equals("addDFDevice.jlml")) {
        title = "Add DF Storage Device";
        userSession.setStatus(title);
      } else if (requested.equals("addFibre.jlml")) {
        title = "Add Fibre Device";
        userSession.setStatus(title);
      } else if (requested.equals("baseCfg.jlml")) {
        title = "Configuration";
        userSession.setStatus(title);
      } else if (requested.startsWith("ModDel")) {
        title = "Device Management";
        userSession.setStatus(title);
      }
    }
    //
    // Send a file that we are passed, protect against attempts to
    // recurse up the directory tree with a dot in the request path.
    //
    try {
      if (fileName.startsWith(".") || fileName.indexOf("..") >= 0) {
        fileName = new String("IllegalReference");
      }
      //
      // Verify the file existence and get its size.
      //
      String fullName = documentRoot + "/" + fileName;
      fullName = fullName.replace('/', File.separatorChar);
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23423, "FullName = " + fullName);
      }
      File fileData = new File(fullName);
      Date fileMod = new Date(fileData.lastModified());
      //
      // If the file exists, send it on to the client.
      //
      if (fileData.exists()) {
        //
        // If the name of the file ends in .jlml, it is a template
        // file that must be filtered, filter the file.
        //
        if (fullName.endsWith(".jlml")) {
          StringBuffer titleStr = new StringBuffer(40);
          char ch;
          for (int pos = 0; pos < fileName.length(); pos++) {
            ch = fileName.charAt(pos);
            if (ch == '/') continue;
            if (ch == '.') break;
            if (titleStr.length() == 0 && ch >= 'a' && ch <= 'z') {
              ch -= 32;
            }
            if (titleStr.length() > 0 && ch >= 'A' && ch <= 'Z') {
              titleStr.append(' ');
            }
            titleStr.append(ch);
          }
          if (userSession != null) userSession.setStatus(titleStr.toString());
          //
          // Instantiate the file filter for this host and
          // tell it to filter the file and send it out.
          //
          FileCharFilter filter;
          try {
            filter = new FileCharFilter(fileData, this, fileFilters, parameters);
          } catch (Exception ff) {
            Logger.log(23639, "FILEFILTER FAILED: " + ff);
            filter = null;
          }
          if (filter == null) {
            send404(fileName);
            return;
          }
          //
          // Filter the file and send it.
          //
          sendStatus(200);
          sendHeader("Cache-Control", "no-cache");
          write("\r\n");
          filter.filterFile();
          handled = true;
        }
        //
        // If the browser has sent an "If Modified Since"
        // header, check the file date to see if it is the
        // same one that is in the browser cache.
        //
        String dValue;
        Date parsedDate;
        if (handled == false
         && (dValue = (String) parameters.get("IF-MODIFIED-SINCE")) != null) {
          //
          // Extract date from browser header.
          //
          synchronized (httpDateFormat) {
            try {
              parsedDate = new Date(0);
              if ((parsedDate = httpDateFormat.parse(dValue)) == null) {
                Logger.log(23640, "NULL DATE");
                parsedDate = new Date(0);
                Logger
                    .log(
                        23641,
                        "File Date: "
                         + StringUtil.formatDate(fileMod, StringUtil.DEFAULT_DATE_FORMAT)
                         + ", Browser String: '" + dValue);
              } else if (fileMod.before(parsedDate)
               || fileMod.equals(parsedDate)) {
                //
                // Browser file can be used if its self consistent
                //
                sendStatus(304);
                sendHeader("Last-Modified:", formatDate(fileMod));
                write("\r\n");
                handled = true;
                if (ConfigManager.hasFlags(4)) {
                  Logger.log(23432, "(" + fileName
                   + ") Use file cache in browser");
                }
              }
            } catch (Exception pe) {
              String pn = pe.getClass().getName();
              if ("java.io.InterruptedIOException".equals(pn)
               || "java.lang.InterruptedException".equals(pn)) {
                throw (new AbortException(true));
              }
              if (ConfigManager.hasFlags(4)) {
                Logger.log(23633, "Failed to Convert Browser Date-[" + dValue
                 + "]: " + pe);
              }
            }
          }
        }
        //
        // Send the requested file data to the client.
        //
        if (handled == false) {
          sendStatus(200);
          sendHeader("Last-Modified:", formatDate(fileMod));
          sendHeader("Content-Length:", Long.toString(fileData.length()));
          if (cacheMaxAge != 0) {
            int z = (cacheMaxAge > 0) ? cacheMaxAge * 60 : -cacheMaxAge;
            sendHeader("Cache-Control", "max-age=" + z);
          }
          responseWriter.print("\r\n");
          responseWriter.flush();
          rStream = new FileInputStream(fileData);
          BufferedOutputStream dStream = new BufferedOutputStream(clientSocket
              .getOutputStream());
          //
          // Read the file and send it to the client.
          //
          int sizeMax = 3000;
          byte[] file = new byte[sizeMax];
          int readCount = 0;
          do {
            if ((readCount = rStream.read(file, 0, sizeMax)) > 0)
              dStream.write(file, 0, readCount);
          } while (readCount > 0);
          dStream.flush();
          rStream.close();
        }
      } else {
        //
        // If the file does not exist, reply with an error.
        //
        send404(fileName);
      }
    } catch (Exception se) {
      String sn = se.getClass().getName();
      if ("java.io.InterruptedIOException".equals(sn)
       || "java.lang.InterruptedException".equals(sn)) {
        throw (new AbortException(true));
      }
      send404(fileName);
      Logger.log(23634, "Cannot Supply File: " + se);
    }
    try {
      if (rStream != null) rStream.close();
    } catch (java.io.InterruptedIOException e) {
      throw (new AbortException(true));
    } catch (IOException e) {
      // ignore
    }
  }

  /**
   * Read request, parse it, and send requested page (if any), then close the
   * client connection.
   */
  private void readRequest()
  {
    String reqLine;
    String pName;
    String pValue;
    int step;
    char[] clBuf;
    String reqBuf;
    int clLen;
    int tokPos;
    String paramData;
    CgiPage page = null;
    step = 1;
    while (step < 5) {
      try {
        reqLine = requestReader.readLine();
      } catch (java.net.SocketTimeoutException e) {
        Logger.log(23643, "FAILED TO READ SOCKET - " + e);
        return;
      } catch (java.io.InterruptedIOException e) {
        throw (new AbortException(true));
      } catch (IOException ioe) {
        Logger.log(23643, "FAILED TO READ SOCKET - " + ioe);
        return;
      }
      if (reqLine == null) {
        if (ConfigManager.hasFlags(4)) {
          Logger.log(23242, "Read Disconnect");
        }
        return;
      }
      if (ConfigManager.hasFlags(4)) {
        Logger.log(23444, "Received [" + step + "] " + reqLine);
      }
      switch (step) {
        case 1 : // Looking for the initial request line.
          //
          // Break the request into its component parts. Remove any
          // beginning or trailing white space.
          //
          StringTokenizer rTok = new StringTokenizer(reqLine);
          if (rTok.countTokens() < 3) {
            Logger.log(23614, "HTTP Client Function Error - " + reqLine);
            step = 0;
            continue;
          }
          requestMethod = rTok.nextToken();
          requestPath = rTok.nextToken();
          requestProtocol = rTok.nextToken();
          step = 2;
          continue;
        case 2 : // Looking for next header line until length found
          //
          // If the line is a header, process it. Look for the
          // colon that separates the name from the value.
          //
          int spos = reqLine.indexOf(':');
          if (spos < 2) {
            String leName = "Content-Length";
            String lenStr;
            if ((lenStr = getParam(leName)) == null) {
              step = 6;
              continue;
            }
            try {
              clLen = Math.max(Integer.parseInt(lenStr, 10), 0);
            } catch (NumberFormatException nfe) {
              Logger.log(23614, "HTTP Client Function Error - " + lenStr);
              return;
            }
            clBuf = new char[Math.min(clLen, 4096)];
            StringBuilder bodyBuf = new StringBuilder(clBuf.length);
            try {
              int readLen;
              while (bodyBuf.length() < clLen
               && (readLen = requestReader.read(clBuf, 0, Math.min(
                   clBuf.length, clLen - bodyBuf.length()))) > 0) {
                bodyBuf.append(clBuf, 0, readLen);
              }
            } catch (IOException ioe) {
              Logger.log(23645, "READ FAILED!" + ioe);
            }
            reqBuf = bodyBuf.toString();
            //
            // Log the received CGI parameters, hiding logon data
            //
            if (ConfigManager.hasFlags(1028)
             || clLen != reqBuf.trim().length()) {
              Logger.log(23446, StringUtil.format("CGI Post [%d/%d]: %s",
                  Integer.valueOf(clLen), Integer.valueOf(reqBuf.length()),
                  reqBuf.indexOf("ListId=") >= 0 ? "(hidden)" : reqBuf));
            }
            //
            // Parse all parameters for the CGI
            //
            parseParams(reqBuf);
            //
            // Enough parsing complete so move to state 6
            //
            step = 6;
            continue;
          }
          pName = reqLine.substring(0, spos);
          pValue = reqLine.substring(Math.min(spos + 2, reqLine.length()));
          parameters.put(pName.toUpperCase(), pValue);
          break;
        default : // skip lines after a bad request line
          break;
      }
    }
    if (step > 5) // must be 6
    {
      //
      // Log the HTTP request
      //
      responseSent = false;
      if (!requestPath.endsWith(".css") && !requestPath.endsWith(".gif")) {
        StringBuilder logBuf = new StringBuilder("reqCmd(");
        logBuf.append(requestMethod);
        logBuf.append(") URL(");
        logBuf.append(requestPath);
        logBuf.append(')');
        if (!hideIpAddresses && ConfigManager.hasFlags(1024)) {
          logBuf.append(" IP:");
          logBuf.append(clientAddress.getHostName());
        }
        Logger.log(23119, logBuf.toString());
      }
      //
      // If the user is not logged on, redirect the request to
      // the logon screen.
      //
      authUser = null;
      String sessionCookie = getCookie(sessionCookieName);
      if (ignoreCookieIp) userSession = WebSession.get(sessionCookie);
      else userSession = WebSession.validate(sessionCookie, clientAddress
                        .getHostName());
      if (userSession == null) {
        if (requestPath.equals("/hdslogo.gif")
         || requestPath.equals("/HDS_logo_blk_min.png")
         || requestPath.equals("/dfStyle.css")
         || requestPath.equals("/CGI-LOGON")
         || requestPath.startsWith("/CGI-PRIMARY")
         || requestPath.startsWith("/CGI-XMLRESPONSE")
         || requestPath.startsWith("/CGI-iAPP")
         || requestPath.startsWith("/favicon.ico")) {
          // pages we can send if we are not logged on
        } else {
          requestPath = "/CGI-LOGON";
          requestMethod = "GET"; // in case of a PUT
        }
      } else {
        // Session present, set authorized user name and level.
        authUser = userSession.getDevice();
      }
      //
      // If the requested page is the home page, show the
      // device summary page.
      //
      if (requestPath.length() <= 0 || requestPath.equals("/")) {
        requestPath = "/CGI-SUMMARY";
      }
      //
      // If the request path contains parameters, extract
      // and parse them into name/value pairs.
      //
      if ((tokPos = requestPath.indexOf('?')) > 0) {
        paramData = requestPath.substring(tokPos + 1);
        requestPath = requestPath.substring(0, tokPos);
        parseParams(paramData);
      }
      //
      // Use the path as a file name to read data
      // from, check for virtual paths first...
      //
      if (requestMethod.equals("GET")) {
        if ((page = findCgiHandler(requestPath)) == null) {
          sendFile(requestPath);
        }
      } else {
        Logger.log(23111, "PUT " + requestPath);
        if ((page = findCgiHandler(requestPath)) == null) {
          send404(requestPath);
        }
      }
      if (page != null) {
        if (userSession != null) {
          userSession.setStatus(page.getPageTitle());
        }
        page.render();
      }
      //
      // close and delete request info, and back for next
      //
      try {
        responseWriter.flush();
        clientSocket.close();
        if (ConfigManager.hasFlags(4)) {
          Logger.log(23436, "Disconnecting");
        }
      } catch (java.io.InterruptedIOException e) {
        throw (new AbortException(true));
      } catch (IOException e) {
        Logger.log(23622, "FAILED TO DISCONNECT - " + e);
      }
    }
  }

  /**
   * Send an HTTP response status line.
   * @param statusCode
   *            HTTP status code for the response.
   */
  @Override
  public final void sendStatus(int statusCode) {
    String statusLine;
    String msgTxt;
    statusLine = "HTTP/1.1";
    switch (statusCode) {
      case 100 :
        msgTxt = "Continue";
        break;
      case 200 :
        msgTxt = "OK";
        break;
      case 304 :
        msgTxt = "Not Modified";
        break;
      case 401 :
        msgTxt = "Unauthorized";
        break;
      case 404 :
        msgTxt = "Not Found";
        break;
      default :
        msgTxt = "*unknown*";
    }
    statusLine += (" " + statusCode + " " + msgTxt + "\r\n");
    write(statusLine);
    sendHeader("Server:", "Example Monitor Server/1.1");
    sendHeader("Date:", formatDate(new Date()));
    sendHeader("Connection:", "Close");
  }

  /**
   * Evaluate a form through the filtering code and send it to write().
   * @param pageFormName
   *            Page form that identifies the file to send.
   */
  @Override
  public final void serveForm(String pageFormName) {
    Logger.log(23106, "responseForm: " + pageFormName);
    responseSent = true;
    //
    // If the name has a file type, send it.
    //
    if (pageFormName.indexOf('.') > 0) {
      sendFile(pageFormName);
    } else {
      sendFile(pageFormName + ".jlml");
    }
  }

  /**
   * Evaluate a form through the filtering code and send it to write().
   * @param pForm
   *            Page form that identifies the file to send.
   * @param useFilters
   *            Filters to use, overiding the default.
   */
  private void sendFormWithFilters(String pForm, String[] useFilters) {
    fileFilters = useFilters;
    serveForm(pForm);
  }

  /**
   * Write an HTTP header line to the client.
   * @param fieldName
   *            Name of the header field to send.
   * @param fieldValue
   *            Value of the field to send.
   */
  @Override
  public final void writeHeader(String fieldName, String fieldValue) {
    String header;
    header = fieldName;
    if (!fieldName.endsWith(":")) header += ":";
    header += (" " + fieldValue);
    header += "\r\n";
    write(header);
  }

  /**
   * Wait for connections from an HTTP client then process the requests received
   * on those connections.
   */
  @Override
  public final void run() {
    int errs;
    errs = 0;
    try {
      Logger.log(23104, "Starting HTTP Service Thread");
      HitDFmon.instance.registerThread(this);
      fileFilters = new String[10];
      while (errs < 6) {
        try {
          //
          // Wait indefinitely for the next connection.
          //
          clientSocket = serverSocket.accept();
          clientSocket.setSoLinger(true, 3);
          clientSocket.setSoTimeout(READ_TIMEOUT);
          requestReader = new BufferedReader(new InputStreamReader(clientSocket
              .getInputStream()));
          responseWriter = new PrintWriter(clientSocket.getOutputStream());
          clientAddress = clientSocket.getInetAddress();
          //
          // Clear any connection context, and mark the thread
          // as ready to accept a new connection.
          //
          if (ConfigManager.hasFlags(4)) {
            Logger.log(23112, "HTTP Service Connection from " + clientAddress);
          }
          parameters.clear();
          for (int x = 0; x < fileFilters.length; x++) {
            fileFilters[x] = null;
          }
          //
          // Process the HTTP request from the client.
          //
          try {
            readRequest();
          } finally {
            clientSocket.close();
          }
          errs = 0;
        } catch (java.io.InterruptedIOException e) {
          throw (new AbortException(true));
        } catch (IOException ioe) {
          Logger.log(23605, "ACCEPT() FAILED, " + ioe);
          errs++;
        }
      }
      Logger.log(23107, "Thread Ending!");
    } catch (AbortException mtte) {
      Logger.log(23600, "Caught MTTE: " + mtte);
    } catch (RuntimeException rte) {
      Logger.log(23610, rte, "THREAD FAILED! - " + rte);
    }
  }

  /**
   * Send an HTTP data item to the remote client. This method is used to write
   * status lines, headers, and page data to the client via the socket.
   * @param text
   *            Text to send to the client.
   */
  @Override
  public final void write(String text) {
    if (ConfigManager.hasFlags(4)) {
      int len;
      sentBuffer.append(text);
      if (text.endsWith("\r\n") || text.endsWith("\n")) {
        len = (text.endsWith("\r\n")) ? 2 : 1;
        Logger.log(23447, "Send: '"
         + sentBuffer.substring(0, sentBuffer.length() - len).toString() + "'");
        sentBuffer.setLength(0);
      }
    }
    responseWriter.write(text);
  }

  /**
   * add a filter Arg - 2nd argument only currently allowed
   *
   * @param argNo
   *            the arg no
   * @param argValue
   *            the arg value to incorporate
   */
  @Override
  public final void setArgument(int argNo, String argValue) {
    if (fileFilters == null) {
      return;
    } else if (fileFilters.length <= 1) {
      return;
    }
    fileFilters[1] = argValue;
  }

  /**
   * Create and start the daemon thread that serves HTTP connections for this
   * instance.
   */
  @Override
  public final boolean startThread() {
    try {
      serviceThread = new Thread(this, threadName);
      serviceThread.setDaemon(true);
      serviceThread.start();
      Logger.log(23102, "Created HTTP Service Thread [" + threadName + "]");
    } catch (IllegalThreadStateException ste) {
      HitDFmon.fatalError(23903,
          "FAILED TO START HTML SERVICE THREAD [" + threadName + "], EXCEPTION = "
           + ste);
      return (false);
    }
    return (true);
  }
}

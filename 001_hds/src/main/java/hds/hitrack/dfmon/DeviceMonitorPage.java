package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TooManyListenersException;

/**
 * Serves the device list as XML. Each request needs Basic credentials that match a stored
 * credential, and the page may proxy the request to the primary instead.
 */
final class DeviceMonitorPage extends CgiPage {
  private static final int TIMEOUT_MS = 90000;
  /**
   * Holds devices that are not in Error, in lookup order.
   */
  private StringBuilder xmlBody = new StringBuilder();
  private static final String AUTH_SCHEME_BASIC = "Basic";   // The authentication scheme.
  private static String htmVersion = "NOT_SET";
  private static String maskedIpText = "(masked)";
  private static boolean hideIpAddresses = false;
  /**
   * Shared by all requests. Replaced with the current time on each settings reload.
   */
  private static Date lastSettingsLoad = new java.util.Date(0);
  private static final int RESULT_GRANTED = 1;
  private static final int RESULT_DENIED = -1;
  private static final int RESULT_BAD_CREDENTIALS = -2;
  private String userName;
  private String password;
  private int okayCount;
  private int errorCount;
  private int commErrorCount;
  private int notMonitoredCount;
  private Date latestDeviceTime;
  /**
   * Maps the error time in milliseconds (a Long) to the XML of one Error device.
   */
  private HashMap devicesByTime = new HashMap();

  DeviceMonitorPage(CgiRequest request) {
    super(request);
    okayCount = 0;
    errorCount = 0;
    commErrorCount = 0;
    notMonitoredCount = 0;
    // Starts at epoch so any later device error time replaces it.
    latestDeviceTime = new Date(0);  // the beginning of all device information
  }

  /**
   * Adds one device's XML and counts it by status. Error devices are kept apart so they can be
   * listed first.
   */
  private void appendDevice(Device dev) {
    String status = "unknown";
    int bits = dev.getStatusBits();
    String extra = null;
    StringBuilder sb = xmlBody;
    // Only the low 4 bits pick the status. Values 7 to 15 keep "unknown", count toward no total,
    // and are still listed.
    switch (bits & 0xf) {
      case 1 :
        status = "Okay";
        okayCount++;
        break;
      case 2 :
      case 5 :
        status = "CommError";
        commErrorCount++;
        break;
      case 4 :
      case 6 :
        status = "Error";
        errorCount++;
        extra = dev.getExtraInfo();
        // A fresh builder per Error device, filed under its error time below.
        sb = new StringBuilder();
        break;
      case 3 :
        status = "NotMonitored";
        notMonitoredCount++;
        break;
      case 0 :
        return;  // don't processs dummy records
    }

    // check for new "latest" time
    Date edate = dev.getDate2(12);
    // Becomes the root LastError attribute, so the newest error time across all listed devices
    // wins.
    if (edate.after(latestDeviceTime))
      latestDeviceTime = edate;

    sb.append("<Device");
    sb.append(attribute("Name", dev.getFieldString(0)));
    sb.append(attribute("Location", dev.getFieldString(1)));
    sb.append(attribute("Group", dev.getFieldString(2)));
    sb.append(attribute("Type", dev.getFieldString(-30)));
    sb.append(attribute("Model", dev.getFieldString(-31)));
    sb.append(attribute("Serial", dev.getFieldString(3)));
    sb.append(attribute("Status", status));
    sb.append(attribute("StatusText", dev.getFieldString(5)));
    String sdate = StringUtil.formatDate(dev.getDate2(8),
                                         StringUtil.DATE_FORMAT);
    sb.append(attribute("LastCommunication", sdate));
    sdate = StringUtil.formatDate(edate, StringUtil.DATE_FORMAT);
    sb.append(attribute("LastError", sdate));
    sb.append(attribute("SiteID", dev.getFieldString(4)));
    if (hideIpAddresses) {
      sb.append(attribute("IPaddress1", DeviceMonitorPage.maskedIpText));
      sb.append(attribute("IPaddress2", DeviceMonitorPage.maskedIpText));
    }
    else {
      sb.append(attribute("IPaddress1", dev.getFieldValue("ip1")));
      sb.append(attribute("IPaddress2", dev.getFieldValue("ip2")));
    }
    if (extra != null) {
      sb.append(">\r\n");
      sb.append(extra);
      sb.append("</Device>\r\n");
    }
    else {
      sb.append("/>\r\n");
    }

    // True only for Error devices. Devices with the same error time share one entry.
    if (sb != xmlBody) {
      Object sameTime = devicesByTime.get(edate.getTime());
      devicesByTime.put(edate.getTime(), (sameTime != null ? sameTime : "") + sb.toString());
    }

  }

  /**
   * Builds one attribute with a leading space, ready to append after the element name; the value
   * is escaped.
   */
  private static String attribute(String name, String val) {
    return " " + name + "=\"" + StringUtil.escapeXml(String.valueOf(val)) + "\"";
  }

  private static String attributeInt(String name, int val) {
    return " " + name + "=\"" + val + "\"";
  }

  /**
   * Returns RESULT_DENIED when the header is missing, shorter than 3 characters or not "Basic".
   * Returns RESULT_BAD_CREDENTIALS when no credential matches. Sets userName and password as a
   * side effect.
   */
  private int authorize() {
    String auth_CL = request.getHeader("AUTHORIZATION");
    if (auth_CL == null || auth_CL.length() < 3) {
      return RESULT_DENIED;
    }

    int schemeIndex = AUTH_SCHEME_BASIC.length();
    if (!auth_CL.startsWith(AUTH_SCHEME_BASIC)) {
      return RESULT_DENIED;
    }

    // Skips "Basic" plus one separator character, so "Basic abc=" leaves "abc=".
    auth_CL = auth_CL.substring(schemeIndex + 1).trim();
    // get the course username string
    String base64_userString = auth_CL;
    // decode it
    String userpassString = StringUtil.decode(base64_userString);
    // Now, try to extract username and password.

    userName = "";
    password = "";
    // Now we'll try to further breakdown the username and password.
    int ndx = userpassString.indexOf(":");
    // Check if we have ":".
    if (ndx > 0) {
      // get username from the beginning of user-pass string until ":"
      userName = userpassString.substring(0, ndx);
      // get user password right after ":" until the end of
      password = userpassString.substring(ndx + 1);
    }
    else {
      // if we didn't find ":", assign whole string to the username,
      // and leave the password empty.
      userName = userpassString;
    }

    if (ConfigManager.hasFlags(4)) {
      Logger.log(90401, "Basic Auth UserName: " + userName);
    }

    // Now go through all credentials to find a match using
    // username and password.
    String[] credentialNames = SecurityRegistry.getCredentialNames(11);
    for (String name : credentialNames) {
      Credentials creds = SecurityRegistry.getCredentials(name);
      if (userName.equals(creds.getValue(1)) && password.equals(creds.getValue(2)))
        return RESULT_GRANTED;
    }

    return RESULT_BAD_CREDENTIALS;
  }

  /**
   * attempt to proxy directly to the primary.
   * @return true if successful
   */
  private boolean fetchPrimary() {
    // Forwards only in BACKUP or RECOVERED mode. Any other mode returns false so the page is built
    // locally.
    if (AppContext.instance.getMode() != AppMode.BACKUP &&
        AppContext.instance.getMode() != AppMode.RECOVERED)
      return false;

    Http http = new Http();
    http.setRuntimeLicense(ConfigManager.buildKey(1));
    // 90000 ms is a 90 second limit.
    HttpEventHandler listener = new HttpEventHandler(TIMEOUT_MS, 4);
    String url = AppContext.getPrimaryUrl() + "CGI-iAPP";
    try {
      http.addHttpEventListener(listener);
      http.setAuthScheme(0);
      http.setUser(userName);
      http.setPassword(password);
      http.get(url);
      // Status and body are written only after the primary's reply has arrived. On an exception
      // nothing is written here and the caller builds the page locally.
      request.setStatus(200);
      this.write("\r\n");
      this.write(new String(http.getTransferredData()));
      return true;
    } catch (TooManyListenersException e) {
      Logger.log(90602, "TOO MANY LISTENERS");
    } catch (IPWorksException ipe) {
      Logger.log(90603, "Primary Fetch Failed: " + ipe);
    }
    return false;
  }


  /**
   * Order matters: credentials are parsed first because fetchPrimary reuses userName and password.
   * The device walk must finish before the root element is written, since the counts and LastError
   * come from appendDevice.
   */
  @Override
  public final void render() {
    if (request == null)
      return;

    String auth_CL = request.getHeader("AUTHORIZATION");
    int scheme_mark = AUTH_SCHEME_BASIC.length();
    int result;
    if (auth_CL == null || auth_CL.length() < 3) {
      result = RESULT_DENIED;
    } else if (!auth_CL.startsWith(AUTH_SCHEME_BASIC)) {
      result = RESULT_DENIED;
    } else {
      auth_CL = auth_CL.substring(scheme_mark + 1).trim();
      // get the course username string
      String base64_userString = auth_CL;
      // decode it
      String userpassString = StringUtil.decode(base64_userString);
      // Now, try to extract username and password.

      userName = "";
      password = "";
      // Now we'll try to further breakdown the username and password.
      int ndx = userpassString.indexOf(":");
      // Splits at the first colon, so the password may itself contain colons. A colon at index 0
      // makes the whole string the username.
      if (ndx > 0) {
        // get username from the beginning of user-pass string until ":"
        userName = userpassString.substring(0, ndx);
        // get user password right after ":" until the end of
        password = userpassString.substring(ndx + 1);
      } else {
        // if we didn't find ":", assign whole string to the username,
        // and leave the password empty.
        userName = userpassString;
      }

      if (ConfigManager.hasFlags(4)) {
        Logger.log(90401, "Basic Auth UserName: " + userName);
      }

      // Now go through all credentials to find a match using
      // username and password.
      String[] credentialNames = SecurityRegistry.getCredentialNames(11);
      boolean grantedAccess = false;
      for (String name : credentialNames) {
        Credentials creds = SecurityRegistry.getCredentials(name);
        if (userName.equals(creds.getValue(1)) && password.equals(creds.getValue(2))) {
          grantedAccess = true;
          break;
        }
      }
      if (grantedAccess)
        result = RESULT_GRANTED;
      else
        result = RESULT_BAD_CREDENTIALS;
    }

    // Covers both DENIED and BAD_CREDENTIALS. Only BAD_CREDENTIALS is audited, so a request with
    // no Basic header is challenged without an audit entry.
    if (result < RESULT_GRANTED) {
      request.setStatus(401);
      request.setHeader("WWW-Authenticate:", "Basic realm=\"Hi-Track App\"");
      this.write("<HTML>\r\n<HEAD> <TITLE>Error</TITLE>\r\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">\r\n</HEAD>  <BODY><H1>401 Unauthorized.</H1></BODY>\r\n</HTML>\r\n");

      // audit failure here
      if (result == RESULT_BAD_CREDENTIALS)
        AuditLog.instance.record(false, request.getRemoteAddress());

      return;
    }

    // we have a valid login - check to see if this should be forwarded to primary
    if (fetchPrimary()) {
      // The primary's reply is already written. The success audit below is recorded only for
      // locally built pages.
      return;
    }


    // else, carry on..
    if (ConfigManager.isBeforeLoad(lastSettingsLoad)) {
      // The static settings reload only when ConfigManager reports a newer load than
      // lastSettingsLoad.
      lastSettingsLoad = new java.util.Date();  // reset load time
      hideIpAddresses = ConfigManager.getBoolean("HideIPmobileApp");
      maskedIpText = ConfigManager.getStringOrDefault("HiddenIPText", "(masked)");
      htmVersion = ConfigManager.getStringOrDefault("Version", "NOT_SET");
    }
    AuditLog.instance.record(true, request.getRemoteAddress());
    request.setStatus(200);
    this.write("\r\n");


    Device dev = Device.lookupDevice();
    while (dev != null) {
      appendDevice(dev);
      dev = dev.lookupDeviceFor();
    }


    write("<?xml version=\"1.0\"?>\n");
    write("<HiTrackMonitor");
    write(attribute("SiteID", ConfigManager.getStringOrDefault("SiteId", "NOT_SET")));
    write(attributeInt("Devices_Okay", okayCount));
    write(attributeInt("Devices_Error", errorCount));
    write(attributeInt("Devices_CommError", commErrorCount));
    write(attributeInt("Devices_NotMonitored", notMonitoredCount));
    write(attribute("LastError", StringUtil.formatDate(latestDeviceTime, StringUtil.DATE_FORMAT)));
    write(attribute("HTMVersion", htmVersion));
    write(">\n");
    write("<Devices>\n");
    // Error devices are written newest first (keys sorted ascending, read backwards), then the
    // rest in lookup order.
    int s = devicesByTime.size();
    if (s > 0) {
      Long[] timeArr = (Long[])(devicesByTime.keySet().toArray(new Long[s]));
      Arrays.sort(timeArr);
      for (int i = timeArr.length - 1; i >= 0; i--) {
        write((String)devicesByTime.get(timeArr[i]));
      }
    }
    write(xmlBody.toString());
    write("</Devices>\n");
    write("</HiTrackMonitor>\n");
  }

  /**
   * Same reload rule as the block in respond.
   */
  private static void loadSettings() {
    if (ConfigManager.isBeforeLoad(lastSettingsLoad)) {
      lastSettingsLoad = new java.util.Date();  // reset load time
      DeviceMonitorPage.hideIpAddresses = ConfigManager.getBoolean("HideIPmobileApp");
      DeviceMonitorPage.maskedIpText = ConfigManager.getStringOrDefault("HiddenIPText", "(masked)");
      DeviceMonitorPage.htmVersion = ConfigManager.getStringOrDefault("Version", "NOT_SET");
    }
  }
}

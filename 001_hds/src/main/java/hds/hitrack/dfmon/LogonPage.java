/*
 * Shows the logon screen and checks the credentials posted back from it, in either a frameset-era
 * page or a Bootstrap-styled form. Each constructor calls loadSettings to read the user id,
 * password and authentication type from request values. render then either shows an empty form,
 * when the id or password is missing, or authenticates against the directory object in
 * SecurityRegistry or against the local users listed there. A successful logon creates a
 * WebSession, stores the interface choice in it and hands back a session cookie. The browser is
 * then either redirected to /index.html or given a frameset; a failure re-shows the form with an
 * error or redirects to LogonRejected.
 */
package hds.hitrack.dfmon;

import java.net.InetAddress;

final class LogonPage extends CgiPage {
  private static final int defaultTimeout = 60 * 60 * 5;
  /**
   * Set true only by the NewUiHttpService constructor. When credentials are missing, render uses
   * it to pick renderLoginPage over sendLogonPage.
   */
  private boolean         useLoginForm;
  private String  userId;
  private String  password;
  private String  lastError;
  private String  authType;

  /**
   * Both constructors call loadSettings after super(m), so the credential fields already hold the
   * submitted values before render runs.
   */
  LogonPage(HttpService m) {
    super(m);
    useLoginForm = false;
    loadSettings();
  }

  LogonPage(NewUiHttpService m) {
    super(m);
    useLoginForm = true;
    loadSettings();
  }
  
  /**
   * SecretId wins whenever it is non-empty; authType is consulted only otherwise. "local" selects
   * ListId, any other non-empty value selects LdapId, and a missing authType leaves userId null.
   * Example: SecretId empty, authType "ldap", LdapId "jdoe" gives userId "jdoe".
   */
  private void loadSettings(){
	    authType = getCookie("authType");
	    userId = getCookie("SecretId");
	    if (userId == null || userId.length() <= 0){
	    	if (authType != null && authType.length() > 0){
	    		if (authType.equals("local"))
	    			userId = getCookie("ListId");
	    		else
	    			userId = getCookie("LdapId");
	    	}
	    	else
	    		userId = null;
	    }
	    // A null password, like a null userId, makes render show the form instead of
	    // authenticating.
	    password = getCookie("pword");
	    lastError = null;
  }
  /**
   * Writes the Bootstrap form that posts back to /CGI-LOGON. errCode 1 and 2 show the same
   * "Invalid username or password." box, so the page does not say which check failed; 0 shows no
   * error.
   */
  private void renderLoginPage(int errCode){
	  int hasLdap = 0;
	  String msg;
	  // Issue a mandatory cookie deletion to clean out remnants of the most 
	  // recent HiTrack sessions.
	  String deleteCookie = new String("Maryland=DELETE; Expires=Mon, 01 Jan 1970 01:01:01 GMT");
	  // Any session attached to the request is closed first, so showing this form also ends that
	  // session.
	  WebSession ses = request.getSession();
	  if (ses != null)
		  ses.close();
	  request.sendStatus(200);
	  // The past expiry date makes the browser discard the Maryland cookie, the one render sets
	  // for the new interface.
	  request.sendHeader("Set-Cookie:", deleteCookie);
	  request.sendHeader("cache-control:", "no-cache");

	  write("\n<!DOCTYPE html>\r\n" );
	  write("<html><head><meta charset=\"utf-8\" />" );
	  write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" );
	  write("<title>Acme Remote Ops Monitor Agent</title>");
	  write("<script>");
	  write("if (\"-ms-user-select\" in document.documentElement.style && navigator.userAgent.match(/IEMobile\\/10\\.0/)) {" +
		        "var msViewportStyle = document.createElement(\"style\");" +
		            "var mq = \"@@-ms-viewport{width:auto!important}\";" +
		            "msViewportStyle.appendChild(document.createTextNode(mq));" +
		            "document.getElementsByTagName(\"head\")[0].appendChild(msViewportStyle);" +
		    "}" +
		"</script>\r\n"  );
	  write("<link href=\"content/css/bootstrap.min.css\" rel=\"stylesheet\" />" +
	        "<link href=\"content/css/styles.css\" rel=\"stylesheet\" />" +
	        "<link href=\"content/css/customtheme.css\" rel=\"stylesheet\">" +
	        "<link href=\"content/css/styles2.css\" rel=\"stylesheet\" />" +
			"<link href=\"content/fonts/font-awesome.css\" rel=\"stylesheet\" />" +
			"<link href=\"content/css/hitachi.css\" rel=\"stylesheet\" />\r\n" );
	  write("<style>        .validation-summary-errors ul {\r\n" +
			"            list-style: none;\r\n" +
			"        }\r\n" +
			"\r\n"+
			"            .validation-summary-errors ul li {\r\n" +
			"                display: block;\r\n" +
			"                margin-top: 5px;\r\n" +
			"                margin-bottom: 15px;\r\n" +
			"                padding: 5px 12px;\r\n" +
			"                background-color: #fffafa;\r\n" +
			"                border: 1px solid #ea2b2b;\r\n" +
			"                color: #ea2b2b;\r\n" +
			"            }\r\n" +
			"\r\n"+
			"        .field-validation-error {\r\n" +
			"            display: block;\r\n" +
			"            margin-top: 5px;\r\n" +
			"            margin-bottom: 15px;\r\n" +
			"            padding: 5px 12px;\r\n" +
			"            background-color: #fffafa;\r\n" +
			"            border: 1px solid #ea2b2b;\r\n" +
			"            color: #ea2b2b;\r\n" +
			"        }</style>" );
	  write("<meta name=\"Acme Remote Ops Monitor Agent\" content=\"Acme Remote Ops Monitor Agent\" /></head>\r\n");

	  write("<body style=\"margin: 0; padding-top:0\" >" +
			  "<nav class=\"navbar navbar-fixed-top navbar-inverse\">" + 
			    "<div class=\"navbar-desktop\"><div class=\"container \" id=\"logopane\"><div class=\"navbar-header \">" +
			      "<a href=\"http://acme.example\" target=\"_blank\" class=\"brand\"><img class=\"pull-left brand-image\" src=\"content/images/hitachi-inspire-logo.png\" /></a>" +
			      "<a class=\"brand\"><span class=\"brand-title hidden-xs\">Acme Remote Ops Monitor Agent</span></a></div></div></div></nav>\r\n" );  
	  write("<noscript>&lt;b&gt;Javascript must be enabled for this application.&lt;/b&gt; </noscript>\r\n");
	  write("<div class=\"container\" style=\"margin-top: 60px;\"><section id=\"loginForm\">");
	  write("<form class=\"col-sm-3\" name=\"Logon\" method=\"POST\" action=\"/CGI-LOGON\">" );
	    write("<h4>Login</h4>" +
	      "<hr />" );
		    // Codes: 1 comes from a failed LDAP bind or an unknown local user, and 2 from a wrong
		    // local password.
		    switch (errCode){
		    case 1:
		    	msg = "Invalid username or password.";
		    	write("<div class=\"validation-summary-errors\"><ul><li>" + msg + "</li>\r\n" +
		                "</ul>\r\n" +
		            "</div><div class=\"clearfix\"></div>");
		    	break;
		    case 2:
		    	msg = "Invalid username or password.";
		    	write("<div class=\"validation-summary-errors\"><ul><li>" + msg + "</li>\r\n" +
		                "</ul>\r\n" +
		            "</div><div class=\"clearfix\"></div>");
		    	break;
		    default:
		    	break;
		    }
	  
	  // Get the LDAP information
	    LdapDirectory ldap = null;
	    // If the registry lookup throws, ldap stays null and only local fields are offered.
	    try {
	      ldap = (LdapDirectory) SecurityRegistry.get("Hi-Track Monitor LDAP Object");
	    } catch (Exception e) {
	        // ldap object not created.
	    }
	    // The LDAP username field appears only when the directory object exists and attribute 5
	    // equals "true", ignoring case. Attribute 3 is shown in the "LDAP Domain" addon.
	    if (ldap != null && ldap.getAttribute(5).equalsIgnoreCase("true")) {
	      // An empty or absent HTTPsCertName setting (default "") adds the plain-text warning.
	      if (ConfigManager.getStringOrDefault("HTTPsCertName","").length() <= 0)
	    	write("<div class=\"col-md-8\">\r\n" +
	          "<div class=\"validation-summary-errors\"><ul><li>This connection is not secure. Your username and password will be sent to the server in plain text. The Acme Remote Ops Monitor Agent HTTP server should be configured to use SSL.</li>\r\n" +
	                "</ul></div>\r\n" +
	            "</div><div class=\"clearfix\"></div>");
	      write("<div class=\"col-sm-8 form-horizontal\">" +
	          "<div class=\"form-group\">"+
        	  "<label class=\" control-label\" for=\"ListId\"> Username </label>" +
                  "<div class=\"input-group\">" +
                    "<span class=\"input-group-addon\" tooltip=\"LDAP Domain\">\r\n" + 
                    ldap.getAttribute(3) + 
                    "</span><input class=\"form-control\"type=\"text\" name=\"LdapId\" value=\"\"></input></div></div>\n" +
                    "<input type=\"hidden\" name=\"authType\" value=\"ldap\"></input>\n");
	      hasLdap = 1;
	    }
	    else {
	      // With no LDAP field the hidden authType is "local", so an empty SecretId makes
	      // loadSettings fall back to ListId.
	      write("<input type=\"hidden\" name=\"authType\" value=\"local\"></input>\n");
	    }

	    // Get the local users
	    String[] ids = SecurityRegistry.listIds(2);
	    LogonUserSecurity user;
	    int secureCount = 0;
	    int localCount = 0;
	    // The first pass only counts users with bit 0x100000 set in field 8, to size the two
	    // arrays. Example: three ids, one flagged, gives secureIds length 1 and localIds length 2.
	    for (int i=0; i < ids.length; i++) {
	      user = (LogonUserSecurity)SecurityRegistry.get(ids[i]);
	      if ((user.getFieldLong(8)&0x100000L) != 0)
	        ++secureCount;
	    }
	    String[] localIds = new String[ids.length - secureCount];      // Local user names
	    String[] secureIds = new String[secureCount];      // Secure user names
	    int j = 0;
	    // The second pass fills both arrays; j ends equal to secureCount, and localCount equals
	    // the number of unflagged ids.
	    for (int i=0; i < ids.length; i++) {
	      user= (LogonUserSecurity)SecurityRegistry.get(ids[i]);
	      if ((user.getFieldLong(8)&0x100000L) != 0)
	        secureIds[j++] = ids[i];
	      else
	        localIds[localCount++] = ids[i];
	    }
	    // Traced cases: j=1, localCount=2 gives a blank text box plus the drop-down; j=0,
	    // localCount=1 gives the box prefilled with that id and no drop-down; j=0, localCount=3
	    // gives only the drop-down; no users gives neither.
	    boolean showSelect = j > 0 || localCount == 1; // Show the UserId text box
	    boolean showOneLocal = localCount == 1;
	    boolean showLocalSelect = localCount > 1; // Use local drop-down for local IDs
	    if (showSelect || showOneLocal) {
	    	if (showOneLocal)
		        write("<p>Accept this default UserId, or enter a different UserId");
		      else
		        write("<p>Enter a UserId");
		      // The box is named SecretId, which loadSettings reads before ListId; that is why the
		      // drop-down text asks for this box to be empty.
		      write("<br><input type=\"text\" name=\"SecretId\" value=\"");
		      if (showOneLocal)
		        write(localIds[0]);
	      
		      write("\" size=\"30\" ></input></p>\n");

	    }
	    if (showLocalSelect) {
	      // Use drop-down for local userIds
	      if (showSelect){
	        write("<p>Alternatively, make sure the above UserId box is empty, and select");
	      }
	      else {
	    	  // The drop-down's wrapper is hidden when the LDAP username field is shown.
	    	  write("<div id=\"ListId\" ");
	          if (hasLdap == 1){
	    		  write(" style=\"display:none;\"");
	    	  }
	    	  write("> ");
	          write("<label class=\"control-label \" for=\"ListId\"> Select one of the following UserIds</label>");
	      }

	      write("<br><select class=\"form-control\" name=\"ListId\">\n");
	      String lIds;
	      for (int i=0; i < localIds.length; i++) {
	        // lIds first holds the registry id for the lookup, then field 1 of that user. Field 1
	        // is both option value and label, and it is the value render compares userId against.
	        user = (LogonUserSecurity)SecurityRegistry.get(lIds = localIds[i]);
	        lIds = user.getFieldValue(1);
	        write("  <option value=\""+lIds+"\"");
	        // A user holding right 2097152 is preselected; if several hold it, the browser decides
	        // which stays selected.
	        if (user.hasRight(2097152))
	          write(" selected ");   
	        write(">"+lIds+"\n");
	      }
		  write("</select></div>\n");
	    }
	    write("<br><input placeholder=\"Password\" class=\"form-control input-sm\" type=\"password\" name=\"pword\" value=\"\"></input></p>\n");
	    write("<input type=\"hidden\" name=\"ui\" value=\"new\">");  
	    write("<br><input class=\"btn btn-primary btn-sm\" type=\"submit\" name=\"submit\" value=\"Logon\"></div></div></form>");
	    
	    write("</section></div></body></html>\r\n");
  }
  /**
   * Writes the older plain-HTML logon page. Like renderLoginPage, it closes any current session
   * and expires the cookie that render sets for the old interface, before writing the page.
   */
  private void sendLogonPage() {
    int hasLdap = 0;
    // Issue a mandatory cookie deletion to clean out remnants of the most 
    // recent HiTrack sessions.
    String deleteCookie = new String("HiTrack1=DELETE; Expires=Mon, 01 Jan 1970 01:01:01 GMT");
    WebSession ses = request.getSession();
    if (ses != null)
      ses.close();
    request.sendStatus(200);
    request.sendHeader("Set-Cookie:", deleteCookie);
    request.sendHeader("cache-control:", "no-cache");

    write("\n<html><head>\n");
    write("<title>Acme Remote Ops Monitor Agent: Logon</title>\n");
    write("<link rel=\"shortcut icon\" href=\"/favicon.ico\" />");
    write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
    write("<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\">\n");
    write("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n");
    write("<script language=\"JavaScript\">\n");
    write("<!--\n");
    // checkNoFrames reloads the whole window at CGI-LOGON when this page is loaded inside a frame,
    // because a successful logon returns a top-level frameset.
    write("  function checkNoFrames() {\n");
    write("  if ( top.length != 0 )\n");
    write("    top.location.href = \"CGI-LOGON\"\n");
    write("  }\n");
    // showLdap and showLocal are called only from the radio buttons in writeLdapFields, which
    // always write the LdapId div. ListId may be absent, hence the if (el) check.
    write("  function showLdap() {\n");
    write("  var el = document.getElementById('ListId');\n");
    write("  if (el) el.style.display = \"none\";\n");
    write("  var el2 = document.getElementById('LdapId');\n");
    write("  el2.style.display = \"initial\";\n");
    write("  }\n");
    write("  function showLocal() {\n");
    write("  var el = document.getElementById('ListId');\n");
    write("  if (el) el.style.display = \"initial\";\n");
    write("  var el2 = document.getElementById('LdapId');\n");
    write("  el2.style.display = \"none\";\n");
    write("  }\n");
    write("// -->\n");
    write("</script>\n");
    write("</head>\n");
    write("<body onLoad=\"checkNoFrames()\">\n");
    write("  <noscript>");
    write("<b>Javascript must be enabled for this application.</b>");
    write(" </noscript>\n");
    write("<DIV class=Project>\n");
    write("<h1><img src=\"hdslogo.gif\" height=41 width=78>\n");
    write("&nbsp;&nbsp;&nbsp;\n");
    write("Acme Remote Ops Monitor Agent</h1>\n");
    write("</DIV>\n");
    write("<h2>Logon to Acme Remote Ops Monitor Agent</h2>\n");
    write("<form name=\"Logon\" method=\"POST\" action=\"/CGI-LOGON\" >\n");
    
    // Get the LDAP information
    LdapDirectory ldap = null;
    try {
      ldap = (LdapDirectory) SecurityRegistry.get("Hi-Track Monitor LDAP Object");
    } catch (Exception e) {
        // ldap object not created.
    }
    // Same enabling test as in renderLoginPage: object present and attribute 5 "true".
    if (ldap != null && ldap.getAttribute(5).equalsIgnoreCase("true")) {
      writeLdapFields(ldap);
      hasLdap = 1;
    }
    else {
      write("<input type=\"hidden\" name=\"authType\" value=\"local\"></input>\n");
    }

    // Get the local users
    String[] ids = SecurityRegistry.listIds(2);
    LogonUserSecurity user;
    int secureCount = 0;
    int localCount = 0;
    for (int i=0; i < ids.length; i++) {
      user = (LogonUserSecurity)SecurityRegistry.get(ids[i]);
      if ((user.getFieldLong(8)&0x100000L) != 0)
        ++secureCount;
    }
    // The user list is split and laid out exactly as in renderLoginPage; only the markup differs.
    String[] localIds = new String[ids.length - secureCount];      // Local user names
    String[] secureIds = new String[secureCount];      // Secure user names
    int j = 0;
    for (int i=0; i < ids.length; i++) {
      user= (LogonUserSecurity)SecurityRegistry.get(ids[i]);
      if ((user.getFieldLong(8)&0x100000L) != 0)
        secureIds[j++] = ids[i];
      else
        localIds[localCount++] = ids[i];
    }
    boolean showSelect = j > 0 || localCount == 1; // Show the UserId text box
    boolean showOneLocal = localCount == 1;
    boolean showLocalSelect = localCount > 1; // Use local drop-down for local IDs
    if (showSelect || showOneLocal) {
      if (showOneLocal)
        write("<p>Accept this default UserId, or enter a different UserId");
      else
        write("<p>Enter a UserId");
      write("<br><input type=\"text\" name=\"SecretId\" value=\"");
      if (showOneLocal)
        write(localIds[0]);
      write("\" size=\"30\" ></input></p>\n");
    }
    if (showLocalSelect) {
      // Use drop-down for local userIds
      if (showSelect){
        write("<p>Alternatively, make sure the above UserId box is empty, and select");
      } else {
    	  // Hidden when LDAP is offered, matching the LDAP radio button that starts checked;
    	  // clicking "Local" calls showLocal to reveal it.
    	  write("<div id=\"ListId\"");
          if (hasLdap == 1){
    		  write(" style=\"display:none;\"");
    	  }
    	  write("><p>Select");
      }

      write(" one of the following UserIds\n");
      write("<br><select name=\"ListId\">\n");
      String lIds;
      for (int i=0; i < localIds.length; i++) {
        user = (LogonUserSecurity)SecurityRegistry.get(lIds = localIds[i]);
        lIds = user.getFieldValue(1);
        write("  <option value=\""+lIds+"\"");
        if (user.hasRight(2097152))
          write(" selected ");   
        write(">"+lIds+"\n");
      }
      write("</select></div>\n");
    }
    // The hidden ui field below marks this page "old". render itself chooses the interface from
    // request.isSecure().
    write("<p>Enter the corresponding password and click the 'Logon' button.\n");
    write("<br><input type=\"password\" name=\"pword\" value=\"\"></input></p>\n");
    write("<input type=\"hidden\" name=\"ui\" value=\"old\">");  
    write("<p><input type=\"submit\" name=\"submit\" value=\"Logon\"></p>\n");
    write("</form>\n");
    write("</body></html>\n");
  }
  /** Get the page prefix for this page. */
  @Override
  protected final String getPageName() { return "Logon"; }


  /**
   * Writes the authType radio pair and the LDAP username box; it adds the plain-text warning when
   * no HTTPsCertName is configured. The domain text comes from attribute 3.
   */
  private void writeLdapFields(LdapDirectory ldap){
	  if (ConfigManager.getStringOrDefault("HTTPsCertName","").length() <= 0)
	      write("<p class=\"warnuser\">This connection is not secure.<br>Your username and password will be sent to the server in plain text.<br>The Acme Remote Ops Monitor Agent HTTP server should be configured to use SSL.</p>");
	    write("<form name=\"Logon\" method=\"POST\" action=\"/CGI-LOGON\" >\n");
	    write("<p>Use LDAP or local authentication: \n");
	    write("<br><input type=\"radio\" name=\"authType\" value=\"ldap\" checked=\"checked\" onclick=\"showLdap()\">LDAP</input>\n");
	    write("<br><input type=\"radio\" name=\"authType\" value=\"local\" onclick=\"showLocal()\">Local</input></p>\n");
	    write("<div id=\"LdapId\"><p>Enter your Username for domain: "+ldap.getAttribute(3)+".\n");
	    write("<br><input type=\"text\" name=\"LdapId\" value=\"\"></input></div></p>\n");
	  
  }
  
  /** Process CGI request for page. */
  @Override
  final void render() {
    // Authenticates the submitted credentials and, on success, creates the session and sends the
    // first post-logon response. Every branch writes exactly one response: a form, a redirect or
    // the frameset.
    String addCookie;
    LogonUserSecurity user;
    user = null;
    String hostName;
    // No authentication is tried until both values are present. A first visit, with nothing
    // submitted, therefore lands here and gets the form in the style chosen by the constructor.
    if (userId == null || password == null) {
      if (useLoginForm)
    	renderLoginPage(0);  
      else
        sendLogonPage();
      return;
    }
    // Get the LDAP information
    int hasLdap = 0;
    LdapDirectory ldap = null;
    try {
      ldap = (LdapDirectory) SecurityRegistry.get("Hi-Track Monitor LDAP Object");
    } catch (Exception e) {
        // ldap object not created.
    }
    String[] ids;
    // The LDAP path is taken only if the directory is enabled and the submitted authType is
    // exactly "ldap"; otherwise local users are checked even when LDAP is enabled.
    if (ldap != null && ldap.getAttribute(5).equalsIgnoreCase("true") && "ldap".equals(authType)) {
      if ((user = ldap.authenticate(userId, password)) == null) {
          // A secure request re-shows the new form with error 1; otherwise the browser is
          // redirected to LogonRejected. No log entry is written on this path.
          if (request.isSecure()) {
           renderLoginPage(1);
          } 
          else
        	  request.sendRedirect("LogonRejected");
          return;
      }
      else {
        hasLdap = 1;
      }
    }
    // The local path scans the level-2 ids and compares userId to field 1 with case-sensitive
    // equals. user is reset to null after each miss, so the loop ends with either the match or
    // null. Example: ids [a, b] with b matching: a is fetched and cleared, b is fetched and the
    // loop breaks.
    if (hasLdap == 0){
      ids = SecurityRegistry.listIds(2);
      for (int i=0; i < ids.length; i++) {
        if (user != null)
          break;
        user = (LogonUserSecurity)SecurityRegistry.get(ids[i]);
        if (userId.equals(user.getFieldValue(1))) {
          //found matching entry
          break;       
        }
        user = null;
      }
      if (user == null) {
        if (request.isSecure()) {
            renderLoginPage(1);
        } 
        else
        	request.sendRedirect("LogonRejected");
        // Logged after the response has been sent, with the submitted name, under event 18501.
        Logger.log(18501, "User Name "+userId+" is not known");
        return;
      }
      // Field 2 of the local user is cast to PasswordField and checked; a mismatch reports error
      // 2, which shows the same text as error 1.
      if (!((PasswordField)user.fields[2]).verifyPassword(password)) {
        if (request.isSecure()){
          renderLoginPage(2);
          }
          else
        	  request.sendRedirect("LogonRejected");
          Logger.log(18502, "User Name " + userId + " wrong password");
          return;
      }
    }
    // The session is bound to the authenticated user and to the request key.
    WebSession session = WebSession.create(user, request.getRequestKey());
    if (hasLdap != 0){
      // For LDAP logons the log and the LDAP_LOGON_USERID value pair the typed id with field 1 of
      // the returned user, e.g. "jdoe (Admin)".
      Logger.log(18105, "Logon User "+userId+", Role: "+
          user.getFieldValue(1)+" ("+session.getId()+")");
      session.put("LDAP_LOGON_USERID", userId + " ("+ user.getFieldValue(1) +")");
    }
    else {
      Logger.log(18105, "Logon User " + userId + " (" + session.getId() + ")");
    }
    // The session records "new" only for secure requests (the new console, NewUiHttpService).
    String ui = "OLD";
    if (request != null && request.isSecure()){
    	ui = "new";
    }
    session.put("ui", ui);
    // For the new interface the session id goes into the Maryland cookie and the browser is sent
    // to /index.html.
    if ("new".equalsIgnoreCase(ui)){
    	((NewUiHttpService) request).addHeader("Set-Cookie:", new String("Maryland=" + session.getId()));
    	request.sendRedirect("/index.html");
    	return;
    }
    request.sendStatus(200);
    // Old interface: the session id goes into the cookie that sendLogonPage later expires.
    addCookie = new String("HiTrack1="+session.getId());
    request.sendHeader("Set-Cookie:", addCookie);
    write("\r\n");
    
    write("<html><head>\n");
    // Insert the host name in the <TITLE> of the HTML document
    hostName = userId;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception uhe) {}
    write("<TITLE>Acme Remote Ops Monitor Agent: "+hostName+"</TITLE>\n");
    write("<script src=\"HitMonClient.js\"></script>");  
    // The top frame is 95 pixels high and loads CGI-MENUHEAD; the rest of the window loads
    // CGI-ABOUT.
    write("<FRAMESET ROWS=\"95,*\" BORDER=0>\n");
    write("  <FRAME NAME=\"headFrame\" SRC=\"CGI-MENUHEAD\" SCROLLING=NO>\n");
    write("  <FRAME NAME=\"bodyFrame\" SRC=\"CGI-ABOUT\">\n");
    write("<NOFRAMES>\n");
    write("<P>HTML FRAMES ARE REQUIRED !</P>\n");
    write("</NOFRAMES>\n");
    write("</FRAMESET>\n");
    write("</head></html>\n");
 
  }
}

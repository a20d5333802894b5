package hds.hitrack.dfmon;

/**
 * Fetch XML from a device's Automation REST API.
 */
public final class RestClient
{
   /** Base of the log message codes. */
   private final static int BASE_ERROR_CODE = 90000;

   /** Default timeout in seconds. */
   private final static int DEFAULT_TIMEOUT_SECS = 60;

   /** JSON MIME type. */
   private final static String JSON_CONTENT_TYPE = "application/json";

    //---------------------------------------------------------
    // Private Fields
    //---------------------------------------------------------

    /** Connection DeviceBase. */
    private DeviceBase connection;

    /** Credentials for this Device. */
    private Credentials credentials;

    /** Client used for the web requests. */
    private HttpRequest httpClient;

   //---------------------------------------------------------
   // Constructors
   //---------------------------------------------------------

   /**
    * Create a client for the device of the given service.
    * @param service The service that requested this fetch.
    */
   RestClient(AutomatorCollector service)
   {
      // The service also serves as the connection. Its property 19 is the access id used for the
      // credential lookup.
      this.connection = service;
      String accessId = connection.getFieldString(19);

      // Lookup the credentials for the account accessId string
      credentials = SecurityRegistry.getCredentials(accessId);
      // Credentials must exist and be of type 10. Otherwise only a log entry is made, and the
      // stored value, possibly null, is still passed on every request.
      if (credentials == null || credentials.getType() != 10)
      {
         Logger.log(BASE_ERROR_CODE + 500, "REST API AccessID '" + accessId + "' invalid");
      }
   }

   //---------------------------------------------------------
   // Public Methods
   //---------------------------------------------------------

   /**
    * Get an XML structure for the specified url.
    * @param restCallUrl XML Url to Fetch.
    * @param verbose Flag for verbose output mode, defaults to false
    * @param origMsg Original message for failure use
    * @return XML structure for the specified command. 
    */
   final XmlParser fetchXml(String restCallUrl, boolean verbose,
      String origMsg)
   {
      // The client is built on first use. The debug flag is read only then, so a later flag change
      // does not reach an existing client.
      if (httpClient == null)
      {
         httpClient = new HttpRequest();
         httpClient.setDebug(ConfigManager.hasFlag(4096));
      }

      return fetchXmlWrapped(restCallUrl, null, verbose, origMsg);
   }

   /**
    * Get an XML structure for the specified url.
    * @param restCallUrl XML Url to Fetch.
    * @param tagName XML tag to wrap the rest call result in.
    * @param verbose Flag for verbose output mode, defaults to false
    * @param origMsg Original message for failure use
    * @return XML structure for the specified command. 
    */
   final XmlParser fetchXmlWrapped(String restCallUrl, String tagName,
      boolean verbose, String origMsg)
   {
      if (httpClient == null)
      {
         httpClient = new HttpRequest();
         httpClient.setDebug(ConfigManager.hasFlag(4096));
      }

      String webNodeIp = "http://";
      if ((connection.getNodeType() & 0x100000) != 0)
      {
         webNodeIp =	"https://";
      }

      webNodeIp = webNodeIp + connection.getValue("ip1");

      // Create the URL According to the connection Node
      // No colon -- no port
      if (!connection.getValue("ip1").contains(":"))
      {
         if ((connection.getNodeType() & 0x100000) != 0)
         {
            webNodeIp += ":22016";
         }
         else
         {
            webNodeIp += ":22015";
         }
      }
		
      // Add "/Automation/v1" and the requested Command to the URL
      webNodeIp += "/Automation/v1/" + restCallUrl;

      // With flag 4096 the request is logged; verbose logs origMsg in place of the full URL.
      if (ConfigManager.hasFlag(4096))
      {
         if (!verbose)
         {
            Logger.log(BASE_ERROR_CODE + 400, "restRequest: " + webNodeIp);
         }
         else
         {
            Logger.log(BASE_ERROR_CODE + 400, "restRequest: " + origMsg);
         }
      }

      String webPull;

      // A null body means the request failed. It returns null without logging here.
      if ((webPull = httpClient.get(webNodeIp, credentials)) == null)
      {
         return(null);
      }

      // Strip the trailing count element.
      webPull = webPull.trim();
      // Everything from the first "<count>" is cut and the rest is trimmed. Example:
      // "<a/>\n<count>1</count>" becomes "<a/>".
      if ((webPull.endsWith("</count>")) && (webPull.indexOf("<count>") >= 0))
      {
         webPull = webPull.substring(0, webPull.indexOf("<count>")).trim();
      }

      if (ConfigManager.hasFlag(4096))
      {
         Logger.log(BASE_ERROR_CODE + 400, "restResponse: " + webPull);
      }

      String xmlWrapper; 

      // Without a tag name, the body must already have a single root element. A tag name wraps it
      // so that several top-level elements still form one document.
      if (tagName == null)
      {
         xmlWrapper = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
            webPull;
      }
      else
      {
         xmlWrapper = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<" + tagName + ">" +
            webPull + "</" + tagName + ">";
      }

      XmlParser response;

      response = new XmlParser(xmlWrapper.getBytes());

      if (response.isValid() == true)
      {
         // valid xml result
         return(response);
      }
      
      if (!verbose)
      {
         Logger.log(BASE_ERROR_CODE + 500, "Failed to Fetch " + webNodeIp);
      }
      else
      {
         Logger.log(BASE_ERROR_CODE + 500, "Failed to Fetch " + origMsg);
      }

      return(null);
   }

   /**
    * Post to the specified url and get the XML structure of the reply.
    * @param restCallUrl XML Url to Fetch.
    * @param postData Body for the HTTP requet.
    * @param verbose Flag for verbose output mode, defaults to false
    * @param origMsg Original message for failure use
    * @return XML structure for the specified command. 
    */
   private XmlParser postXml(String restCallUrl, String postData,
      boolean verbose, String origMsg)
   {
      if (httpClient == null)
      {
         httpClient = new HttpRequest();
         httpClient.setDebug(ConfigManager.hasFlag(4096));
      }

      String webNodeIp = "http://";
      if ((connection.getNodeType() & 0x100000) != 0)
      {
         webNodeIp =	"https://";
      }

      webNodeIp = webNodeIp + connection.getValue("ip1");

      // Create the URL According to the connection Node
      // No colon -- no port
      if (!connection.getValue("ip1").contains(":"))
      {
         if ((connection.getNodeType() & 0x100000) != 0)
         {
            webNodeIp += ":22016";
         }
         else
         {
            webNodeIp += ":22015";
         }
      }
		
      // Add "/Automation/v1" and the requested Command to the URL
      webNodeIp += "/Automation/v1/" + restCallUrl;

      if (ConfigManager.hasFlag(4096))
      {
         if (!verbose)
         {
            Logger.log(BASE_ERROR_CODE + 400, "restRequest: " + webNodeIp);
         }
         else
         {
            Logger.log(BASE_ERROR_CODE + 400, "restRequest: " + origMsg);
         }
      }

      httpClient.setPostData(postData);

      String webPull;

      if ((webPull = httpClient.post(webNodeIp)) == null)
      {
         return(null);
      }

      // Strip the trailing count element.
      webPull = webPull.trim();
      if ((webPull.endsWith("</count>")) && (webPull.indexOf("<count>") >= 0))
      {
         webPull = webPull.substring(0, webPull.indexOf("<count>")).trim();
      }

      if (ConfigManager.hasFlag(4096))
      {
         Logger.log(BASE_ERROR_CODE + 400, "restResponse: " + webPull);
      }

      // Replies are always wrapped in <Response>, so several top-level elements still parse as one
      // document.
      String xmlWrapper =
         "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<Response>" +
             webPull + "</Response>";

      XmlParser response;

      response = new XmlParser(xmlWrapper.getBytes());

      if (response.isValid() == true)
      {
         // valid xml result
         return(response);
      }
      
      if (!verbose)
      {
         Logger.log(BASE_ERROR_CODE + 500, "Failed to Fetch " + webNodeIp);
      }
      else
      {
         Logger.log(BASE_ERROR_CODE + 500, "Failed to Fetch " + origMsg);
      }

      return(null);
   }
}

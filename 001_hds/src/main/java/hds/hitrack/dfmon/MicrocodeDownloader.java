/*
 * Requests a microcode file from an enabled HTTPS center through a SOAP call sent as a
 * multipart/related XOP message, saves the raw multipart response to a temporary file, then cuts
 * the binary attachment out of it into the Firmware folder. downloadMicrocode drives up to three
 * attempts. On each, connect configures the Http client, postSoapRequest sends the request and
 * records the response's part delimiter in serverBoundary, and extractStream uses that delimiter
 * to locate the parts. statusMessage carries extractStream's outcome text into the request's final
 * status.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public final class MicrocodeDownloader
{
	private Http http;
	private String centerHost;
	private HttpEventHandler listener;
	private static final int LOG_CODE_BASE = 76000;
	private boolean started = false;
	/**
	 * Part delimiter for the outgoing multipart body; it must equal the boundary parameter that
	 * connect puts on the Content-Type header.
	 */
	private String boundary = "htm";
	/**
	 * "--" plus the boundary value taken from the response Content-Type; it is null until a post
	 * finds one and is never reset between attempts.
	 */
	private String serverBoundary;
	/**
	 * Set by extractStream and used by downloadMicrocode as the text of the final status.
	 */
	private String statusMessage = "Download failed.";
	private HttpsTransport center;
	
	/**
	 * Builds a fresh Http client for the given center. Field 1 is the host, field 3 names the
	 * security entry, and field 6 receives the connection time. A null lookup falls back to the
	 * "None" entry. Type 5 installs that entry's firewall, type 8 its proxy, and any other type
	 * the default firewall. Returns false if any configuration step throws.
	 */
	private boolean connect(HttpsTransport center)
	{
		
		 boolean result = false;
		 this.center = center;
		 centerHost = this.center.getField(1);	
		 SecurityInterface sf = SecurityRegistry.getSecurity(this.center.getField(3));
		 
		 http = new Http();
		 listener = new HttpEventHandler(LOG_CODE_BASE, 131072);
		 http.setRuntimeLicense(Settings.buildKey(1));
		 
		 try
		 {	  
			 http.addHttpEventListener(listener);
			 http.config("GUIAvailable=false");  
			 http.config("UseDaemonThreads=true");
			 http.setAllowHTTPCompression(true);
			 
			 if(sf == null)
			 {
				 sf = SecurityRegistry.getSecurity("None");
			 }	
			 
			 switch(sf.getType())
			 {
				 case 5:			// Firewall
					 http.setFirewall(((FirewallInterface)sf).getFirewall());
					 break;
				 case 8:			// Proxy
					 http.setProxy(((SecurityProxy)sf).getProxy());
					 break;
				 default:
					 http.setFirewall(SecurityRegistry.defaultFirewall);
					 break;
			 }	

			 listener.enableDumpAll();
			 listener.enableResetOnServer();
			 // The start parameter names the Content-ID that postSoapRequest gives the XML part,
			 // and the boundary parameter must match the delimiter it writes.
			 http.setContentType("multipart/related; type=\"application/xop+xml\";start=\"<http://tempuri.org/0>\";boundary=\""
					 			+ this.boundary + "\";start-info=\"text/xml\"");
			 http.setOtherHeaders("SOAPAction: \"https://center.example/HiTrack/HiTrackFS/" +
					 			"HiTrackFS_Interface/RequestMicrocode\"");

			 this.center.setField(6, ByteUtils.formatDate(new Date(), ByteUtils.TIMESTAMP_FORMAT));
			 
			 Logger.log(76101, "Connected to Center: " + centerHost);
	 
			 result = true;
		 }
		 catch(Exception e)
		 {
			 Logger.log(76602, "Connect To Center '" + centerHost + "' FAILED - " + e);
			 result = false;
		 }	
		 
		 return result;
	}
	
	/**
	 * Only the HM850 folder under Firmware is examined, and each top-level entry is judged by its
	 * own last-modified time; an old subdirectory is removed with everything in it.
	 */
	public static void deleteOldMicrocode()
	{
		// Find all microcode files over 90 days old, and delete them.
		
		
		File folder = new File("Firmware");
		
		if (!folder.exists())
		{
			return;
		}
		
		folder = new File("Firmware" + File.separator + "HM850");
		
		if (!folder.exists())
		{
			return;
		}
		
		Logger.log(76103, "Deleting old microcode files...");
		File[] listofFiles = folder.listFiles();
		// The 1000L makes the product long: 90 days is 7,776,000,000 ms, which would overflow int
		// arithmetic.
		Date oldestDate = new Date(System.currentTimeMillis() - (1000L*60*60*24*90));
		
		for(File file : listofFiles)
		{
			Date fileDate = new Date(file.lastModified());
			
			if(fileDate.before(oldestDate))
			{
				deleteRecursive(file);
			}
		}
	}
	
	/**
	 * Children are removed first because File.delete cannot remove a non-empty directory.
	 */
	private static void deleteRecursive(File file)
	{
		if(file.isDirectory())
		{
			for(File child : file.listFiles())
			{
				deleteRecursive(child);
			}
		}
		
		Logger.log(76104, "Deleting: " + file.getAbsolutePath());
		file.delete();
	}
	
	/**
	 * Builds the SOAP envelope once. Each attempt reconnects, posts into a temporary file named
	 * from attribute 20, and extracts the attachment to Firmware/D/F.zip, where D is attribute 2
	 * and F is attribute 20. Status 2 is set at the start, 3 on success and 12 after the third
	 * failure.
	 */
	public final boolean downloadMicrocode(MicrocodeUpdateRequest request)
	{
		request.updateStatus(2, "DownloadStarted", "Download started.");
		

		int counter = 0;
		List centers = getHttpsCenters();
        XmlNode soapCommand = buildRequestMicrocode(request);
        XmlNode envelope = buildSoapEnvelope(soapCommand);
      
        
        while(counter < 3)
        {
        	// A new Random for each attempt picks uniformly among the enabled HTTPS centers, so a
        	// retry may land on the same center.
        	HttpsTransport center = (HttpsTransport)centers.get(new Random().nextInt(centers.size()));
        	
        	this.connect(center);
        	
        	Logger.log(76105, "MICROCODE DOWNLOAD: Attempt " + counter + " of 3");
        	
        	String filePath = request.getAttribute(20) + "-TEMP.zip";
        	
        	if(postSoapRequest(envelope, filePath) )
        	{
        		// The server boundary is used by extractStream().
        		
        		http = null;
        		// Once the response is on disk the client and listener are dropped; connect builds
        		// new ones on the next attempt.
        		listener = null;
        		Logger.log(76106, "Disconnect from Center: " + centerHost);
        		
        		Logger.log(76107, "MICROCODE DOWNLOAD: Extracting microcode file download stream from transferred data...");
        		Logger.log(76408, "Server boundary: " + this.serverBoundary);
        		
        		if(extractStream(request.getAttribute(20) + "-TEMP.zip",
        				"Firmware" + File.separator + request.getAttribute(2) + File.separator +
        				request.getAttribute(20) + ".zip"))
        		{
        			break;
        		}
        		else if(counter == 2)
        		{
        			request.updateStatus(12, "DownloadFailed", this.statusMessage);
        			return false;
        		}
        	}
        	else if(counter == 2)
        	{
        		request.updateStatus(12, "DownloadFailed", "Download failed.");
        		return false;
        	}
        	
        	// Failures on the first two attempts reach here and retry; only a failure with counter
        	// 2 returns.
        	counter++;
        }
        
        // Reached only through the break, since the third failed attempt returns; statusMessage
        // then holds extractStream's success text with the byte count.
        request.updateStatus(3, "DownloadSuccess", this.statusMessage);
        return true;
	} 
	

    
    /**
     * Transports are numbered from 1, so the loop runs from 1 through getCount inclusive and keeps
     * enabled transports whose protocol is exactly "HTTPS".
     */
    private static List getHttpsCenters() 
    {
        List list = new LinkedList();

        for (int i = 1; i <= Transport.getCount(); i++) 
        {
            Transport ds = Transport.get(i);

            if (ds.getProtocol().equals("HTTPS") && ds.enabled) 
            {
                list.add((HttpsTransport) ds);
            }
        }

        return list;
    }

    /**
     * Attribute indexes map to request fields: 19 is the request id, 20 the file name, 14 the
     * site, 7 the serial and 2 the device type. Attributes 20 and 2 also name the temporary and
     * output files.
     */
    private XmlNode buildRequestMicrocode(MicrocodeUpdateRequest request) 
    {
        XmlNode xml = new XmlNode("hit:RequestMicrocode");
        XmlNode info = new XmlNode("hit:RequestInfo");
        info.add("APIVesion", "1");
        info.add("RequestID", request.getAttribute(19));
        info.add("File", request.getAttribute(20));
        info.add("SiteID", request.getAttribute(14));
        info.add("Serial", request.getAttribute(7));
        info.add("DeviceType", request.getAttribute(2));
        xml.addChild(info);
        return xml;
    }
	
	private XmlNode buildSoapEnvelope(XmlNode soapCommand) 
	{
		XmlNode envelope = new XmlNode("soapenv:Envelope");
		envelope.add("xmlns:hit", "https://center.example/HiTrack/HiTrackFS/");
		envelope.add("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

		XmlNode body = new XmlNode("soapenv:Body");
		body.add("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		body.add("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.addChild(body, true);
		body.addChild(soapCommand, true);
		return envelope;
	}
	
	/**
	 * Works in byte positions within the temporary file. It finds the first delimiter, then the
	 * next one to bound the XML part, checks that part, skips the second delimiter and the
	 * attachment's header, and copies bytes up to the closing delimiter. Each search looks only in
	 * the one 4096-byte window read from the current position, so each marker must lie within 4096
	 * bytes of where its search begins.
	 */
	private boolean extractStream(String fromFile, String toFile)
	{
		String innerBoundary = "Content-Type: application/octet-stream\r\n\r\n";
		byte[] outerBoundaryBytes = innerBoundary.getBytes();
		byte[] innerBoundaryBytes = this.serverBoundary.getBytes();
		byte[] input = new byte[4096];
		int location;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try 
		{							
			/* ===========================================================
			 * First, find the end of the xml response.
			 * ===========================================================
			 */
			
			File source = new File(fromFile);
			fis = new FileInputStream(source);
			
			int r = fis.read(input, 0, input.length);
			
			if (r <= 0)
			{
				fis.close();
				return false;
			}						
			
			location = ByteUtils.indexOf(input, innerBoundaryBytes);
			
			if (location < 0)
			{
				fis.close();
				this.statusMessage = "Parsing failed: Unable to locate the expected boundary declaration of the " +
									 "soap response within the transferred data.";
				Logger.log(76510, this.statusMessage);
				return false;
			}
			else
			{	
				// For example, a 4-byte delimiter "--b1" found at offset 40 moves location to 44,
				// the first byte after it.
				location += this.serverBoundary.length();
				Logger.log(76409, "Located the soap boundary in the transferred data at position " + 
						Integer.toString(location) + " of the temporary file...");
				fis.getChannel().position(location);
				r = fis.read(input, 0, input.length);
			
				if (r <= 0)
				{
					fis.close();
					return false;
				}
				
				// Searching from just past the first delimiter, the next delimiter's offset is the
				// length of the XML part, so location plus length points at the second delimiter;
				// for example, 44 + 300 = 344.
				int length = ByteUtils.indexOf(input, innerBoundaryBytes);
				
				// length is the offset of the end of the xml response.
				if (length < 0)
				{
					fis.close();
					this.statusMessage = "Parsing failed: Unable to determine the end of the " +
											 "soap response within the transferred data.";
					Logger.log(76514, this.statusMessage);
					return false;
				}
				
				location+=length;
				Logger.log(76111, "Located the end of the soap response in the transferred data at position " + 
						Integer.toString(location) + " of the temporary file...");
				
				// A quick sanity check to make sure that the expected xml was transferred. We definitely
				// need to ensure that the transfer occurred as expected before attempting to manufacture 
				// a new download file.
				
				String temp = new String(input, 0, length, "UTF-8");
				String requiredContent1 = "Content-Type: application/xop+xml;charset=utf-8;type=\"text/xml\"";
				String requiredContent2= "<h:Message s:mustUnderstand=\"1\" " +
										 "xmlns:h=\"https://center.example/HiTrack/HiTrackFS/\" " +
										 "xmlns=\"https://center.example/HiTrack/HiTrackFS/\">";
				
				// Both the XOP content-type line and the Message header element must appear in the
				// XML part before its text is examined.
				if(!temp.contains(requiredContent1) || !temp.contains(requiredContent2))
				{
					fis.close();
					this.statusMessage = "Parsing failed: The soap response is malformed. Unable to post-process " + 
							 			 "the expected stream within the transferred data";
					Logger.log(76512, this.statusMessage);
					return false;
				}
				
				// Make sure that there was a 'Download request accepted.' response. 
				String temp2 = temp.substring(temp.indexOf(requiredContent1) + (requiredContent1.length()));
				temp2 = temp2.trim();
				temp2 = temp2.substring(temp2.indexOf(requiredContent2) + (requiredContent2.length()));
				int endOfString = temp2.indexOf("<");
				temp2 = temp2.substring(0, endOfString);
				
				if(!temp2.contains("Download request accepted."))
				{
					fis.close();
					this.statusMessage = "Request denied.";
					Logger.log(76513, "The download request was not accepted. The soap response contained the following message header: " + temp2);
					return false;
				}
				
				/* ===========================================================
				 * Next, find the beginning of the binary stream.
				 * ===========================================================
				 */
				
				fis.getChannel().position(location);
				
				r = fis.read(input, 0, input.length);
			
				if (r <= 0)
				{
					fis.close();
					return false;
				}
				
				// Reading starts at the second delimiter, so it is found at offset 0 and location
				// moves just past it.
				int streamHeaderPosition = ByteUtils.indexOf(input, innerBoundaryBytes);
				
				if (streamHeaderPosition < 0)
				{
					fis.close();
					this.statusMessage = "Parsing failed: Unable to determine the expected stream position within " +
										 "the transferred data from the microcode download request.";
					Logger.log(76516, this.statusMessage);
					return false;
				}
				else
				{													
					location += streamHeaderPosition + this.serverBoundary.length();
					Logger.log(76115, "Located the stream header in the transferred data at position " + 
									Integer.toString(location) + " of the temporary file...");
					
					fis.getChannel().position(location);
					r = fis.read(input, 0, input.length);
				
					if (r <= 0)
					{
						fis.close();
						return false;
					}
					
					// The attachment body begins after the octet-stream Content-Type line and its
					// blank line, which is why the whole header length is added below.
					int bodyPosition = ByteUtils.indexOf(input, outerBoundaryBytes);
					
					if (bodyPosition < 0)
					{
						fis.close();
						this.statusMessage = "Parsing failed: Unable to determine the beginning of the streaming content " +
											 "within the transferred data from the microcode download request.";
						Logger.log(76518, this.statusMessage);
						return false;
					}
					else
					{														
						location += bodyPosition;
						location += innerBoundary.length();
						Logger.log(76117, "Located the stream body in the transferred data at position " + 
										Integer.toString(location) + " of the temporary file...");
					
						long dataTransferred = 0;
						fis.getChannel().position(location);
						fos = new FileOutputStream(new File(toFile));
						
						r = fis.read(input, 0, input.length);

						long endOfStream = -1;
						
						// A window containing the server boundary is written only up to it, and the
						// copy stops there. Any other window is written whole. dataTransferred
						// counts the bytes written, so endOfStream = location + dataTransferred +
						// endLocation.
						while (r > 0)
						{
							// Copying input to r bytes keeps leftover bytes from a longer earlier
							// read out of the search.
							int endLocation = ByteUtils.indexOf(java.util.Arrays.copyOf(input, r), innerBoundaryBytes);
													
							if (endLocation >= 0)
							{
								fos.write(input, 0, endLocation);
								endOfStream = location+dataTransferred+endLocation;
								dataTransferred += endLocation;
								Logger.log(76119, "Located the stream end boundary in the transferred data at position " + 
										Long.toString(endOfStream) + " of the temporary file...");
							}
							else
							{
								fos.write(input, 0, r);
								dataTransferred += r;
							}
							
							if (endOfStream >= 0)
							{
								break;
							}
							r = fis.read(input, 0, input.length);
						}
						
						if(endOfStream == -1)
						{
							fis.close();
							fos.close();
							this.statusMessage = "Parsing failed: Unable to locate the expected end-of-stream" +
													" boundary position within the transferred data from the microcode download request.";
														
							Logger.log(76520, this.statusMessage);
							return false;
						}
						else
						{						
							this.statusMessage = "Download successful: " + Long.toString(dataTransferred) + 
									" downloaded.";
							
							fos.close();
							fis.close();
							// The temporary file is deleted only here, on success; every failure
							// path leaves it on disk.
							source.delete();
							return true;			
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Either stream may be open or still null here, so both are closed with errors
			// ignored.
			closeQuietly(fis);
			closeQuietly(fos);
			Logger.log(76521, "PARSEDOWNLOAD FAILED: " + e.getMessage());
			this.statusMessage = "Parsing failed: " + e.getMessage();
			return false;
		}
	}
	
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (java.io.IOException e)
			{
			}
		}
	}
	
	/**
	 * Wraps the envelope in one MIME part delimited by boundary, with the Content-ID and XOP
	 * content type that connect declared, and ends with the closing delimiter. The response body
	 * is written to fileName. Success needs a status line containing "200" and a boundary found in
	 * a Content-Type response header.
	 */
	private boolean postSoapRequest(XmlNode env, String fileName)
	{
		final String CRLF = "\r\n";
		String boundaryHeaderLine1 = "--" + boundary + CRLF;
		String boundaryHeaderLine2 = "Content-ID: <http://tempuri.org/0>" + CRLF;
		String boundaryHeaderLine3 = "Content-Transfer-Encoding: 8bit" + CRLF;
		String boundaryHeaderLine4 = "Content-Type: application/xop+xml;charset=utf-8;type=\"text/xml\""+ CRLF + CRLF;

		try
		{
			StringBuilder request = new StringBuilder();
			request.append(boundaryHeaderLine1);
			request.append(boundaryHeaderLine2);
			request.append(boundaryHeaderLine3);
			request.append(boundaryHeaderLine4);
			String xml = env.toString();
			
			if(Settings.hasFlags(131072) )
			{
				Logger.log(76522, "REQUEST: " + CRLF + xml);
			}
			
			request.append(xml.toString());			
			request.append("--" + boundary + "--"); // Final Boundary
			
			if(Settings.hasFlags(131072) )
			{
				Logger.log(76423, "REQUEST: " + CRLF + request.toString());
			}
			
			this.http.setPostData(request.toString());
			this.http.setTransferredDataLimit(0);					
			this.http.setLocalFile(fileName);
			this.http.post("https://" + this.centerHost + "/HiTrackFS.svc");					
			
			if (!this.http.getStatusLine().contains("200"))
			{
				return false;
			}
			
			// We've received the default header from the server.
			// We need to parse out the boundary value.
			
			for(String header : this.http.getTransferredHeaders().split("\n"))
			{
				// Matches the header name case-insensitively. The offset 11 skips ";boundary=" (10
				// characters) plus the opening quote, and the value runs to the next quote. For
				// example, ;boundary="uuid:a1" is stored as "--uuid:a1".
				if(header.regionMatches(true, 0, "Content-Type", 0, 12))
				{
					String t = header.substring(header.indexOf(";boundary=") + 11);
					t = t.substring(0, t.indexOf('\"'));
					this.serverBoundary = "--" + t; // prepend the additional "--".
					break;
				}
			}
			
			if (this.serverBoundary == null)
			{ 
				Logger.log(76524, "Unable to find the expected boundary value declaration in the Content-Type HTTP header of " +
								"the returned HTTP response and is unable to post-process the downloaded file.");
				return false;
			}
		}
		catch (IPWorksException e)
		{
			// Only IPWorksException is caught here. It marks field 7 of the center as failed and
			// logs the first child name of the Body, or a placeholder when the Body has no
			// children.
			String[] temp = env.getChild("Body").getChildNames();
			String commandName = "NO SOAP COMMAND!";
			
			if(temp.length > 0)
			{
				commandName = temp[0];
			}
			
			Logger.log(76525, ByteUtils.format("Failed to Issue SOAP Request: %s to Center %s - %s", commandName, this.centerHost, e));
			this.center.setField(7, "Request Failed");
			return false;
		} 
			
		return true;
	}
}

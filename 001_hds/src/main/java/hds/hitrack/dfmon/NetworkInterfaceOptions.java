/*
 * Builds HTML option elements for a select list from the host's network interfaces. The
 * IncludeLoopback setting is loaded on the first call and reused after that. The list starts with
 * NOT_SET and then -any- unless FLAG_SKIP_ANY is set. Each interface with at least one kept
 * address adds its bare name followed by one name:address entry per address. The flags are bit
 * masks that callers OR together into options.
 */
package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * reads network configuration and creates a list of options, formatted for html
 */
final class NetworkInterfaceOptions
{
	private static boolean configLoaded = false;
	private static boolean includeLoopback = false;
	private static String defaultIfaceName;
	static int FLAG_SKIP_ANY = 1;
	static int FLAG_SKIP_LOOPBACK = 2;

	private NetworkInterfaceOptions()
	{
	}

	static String buildOptions(String selected, int options)
	{
		StringBuffer sb = new StringBuffer();

		if(!configLoaded)
		{
			loadConfig();
		}

		// create vector to sort entries
		Vector list = new Vector(20);
		list.add("NOT_SET"); // always listed first

		if((options & FLAG_SKIP_ANY) == 0)
		{
			list.add("-any-");
		}

		// Process each interface
		try
		{
			for(Enumeration ifaceList = NetworkInterface.getNetworkInterfaces(); ifaceList.hasMoreElements();)
			{
				NetworkInterface iface = (NetworkInterface)ifaceList.nextElement();
				String ifaceName = iface.getName();

				//
				// Process each address assigned to this interface
				//
				boolean ifaceUsed = false;
				for(Enumeration addrList = iface.getInetAddresses(); addrList.hasMoreElements();)
				{
					InetAddress addr = (InetAddress)addrList.nextElement();

					// skip loopbacks (if not included)
					if((addr.isLoopbackAddress() && (options & FLAG_SKIP_LOOPBACK) != 0) || (!includeLoopback && addr.isLoopbackAddress()))
					{
						// A loopback address is skipped when the caller passes FLAG_SKIP_LOOPBACK
						// or when IncludeLoopback is not "yes", so it is listed only when both
						// allow it.
						continue;
					}

					// An interface whose addresses are all skipped gets no entry. For example,
					// eth0 with two addresses yields eth0, eth0:a, eth0:b.
					if(!ifaceUsed)
					{
						list.add(ifaceName); // interface name alone.
						ifaceUsed = true;
					}
					list.add(ifaceName + ":" + addr.getHostAddress());
				}
			}
		}
		catch(SocketException e)
		{
			// The result is then plain text, not option markup, and entries gathered so far are
			// discarded.
			return("Error In creating list");
		}

		String opt;
		for(int ii = 0; ii < list.size(); ii++)
		{
			opt = (String)list.elementAt(ii);

			sb.append("<option value=\"");
			sb.append(opt);
			// The match is exact and case-sensitive, so at most one value is marked, and none when
			// selected is null.
			if(opt.equals(selected))
			{
				sb.append("\" selected>");
			}
			else
			{
				sb.append("\">");
			}
			sb.append(opt);
			sb.append("</option>\n");
		}

		return(sb.toString());
	}

	private static void loadConfig()
	{
		if(configLoaded)
		{
			return;
		}

		includeLoopback = ConfigManager.getStringOrDefault("IncludeLoopback", "no").equalsIgnoreCase("yes");
		ConfigManager.getStringOrDefault("DefaultIFace", "");

		configLoaded = true;
	}
}

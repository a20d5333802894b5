/*
 * Splits a target string into a host and a port, using the given default port when none is
 * present. The constructor first checks whether the text is an IPv6 literal, bare or in brackets,
 * and otherwise splits it at the first colon. canonicalHost returns literals, dotted IPv4
 * addresses and dotted names unchanged, and asks DNS only for single-label names.
 */
package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class IpAddressPort
{
  String        host;
  int           port;
  private boolean isLiteralIp;

  IpAddressPort(String targetHost, int defaultPort) {
    // check for an ipv6 literal, optionally bracketed and followed by a port

    String      ipv6Port;
    boolean     brckt;
    int         cx, xx;
    ipv6Port    = "";
    String      hexDigits;
    hexDigits   = "0123456789abcdefABCDEF";
    brckt       = false;
    cx          = 0;
    isLiteralIp = true;
    host        = "";
    // The text stays a literal only while every character is a hex digit, a colon, a leading "["
    // or a "]"; any other character, such as "h" in "host:80", ends the scan.
    for (xx = 0; (xx < targetHost.length()) && isLiteralIp; xx++) {
      char      ch;
      ch      = targetHost.charAt(xx);
      if ((ch == '[') && (xx == 0)) {
        brckt   = true;
        continue;
      }
      if (ch == ':') {
        cx++;
        continue;
      }
      if ((ch == ']') && brckt) {
        // With "[fe80::1]:8080", the "]" is found at index 8 after two colons, so the host is
        // "fe80::1" and ":8080" is kept for the port.
        if ((cx > 1) && (xx > 3)) {
          // had [host]port
          host    = targetHost.substring(1, xx);
          if (xx+1 < targetHost.length()) ipv6Port = targetHost.substring(xx+1);
          break;
        }
      }
      else
      if (hexDigits.indexOf(ch) < 0)
        isLiteralIp = false;
    }
    // Without brackets, a single colon means host:port, not IPv6.
    if (!brckt && (cx == 1))
      isLiteralIp = false;
    if (isLiteralIp) {
      // A bare literal such as "fe80::1" keeps the whole text as host and uses the default port.
      if ((ipv6Port.length() == 0) && (host.length() == 0)) {
        host    = targetHost;
        port    = defaultPort;
        return;
      }
      if (ipv6Port.length() == 0)  {
        port    = defaultPort;
        return;
      }
      try {
        // The text after "]" must start with ":" and parse as a number; otherwise the code logs it
        // and falls back to the default port.
        if (ipv6Port.charAt(0) == ':') {
          port    = Integer.parseInt(ipv6Port.substring(1));
          return;
        }
      }
      catch (NumberFormatException ne) {
      }
      Logger.log(90600, "IpAddressPort: Bad Port number: " + targetHost + " - " + ipv6Port);
      port    = defaultPort;
      return;
    }

    // not a literal: split host:port
    int         xport;
    xport   = targetHost.indexOf(':');
    if (xport >= 0) {
      host    = targetHost.substring(0, xport);
      try {
        port    = Integer.parseInt(targetHost.substring(xport+1));
      }
      catch (NumberFormatException ne) {
        Logger.log(90600, "IpAddressPort: Bad port number: " + targetHost + " [" + xport + "]");
        port  = defaultPort;
      }
    }
    else {
      host  = targetHost;
      port  = defaultPort;
    }
  }

  final String canonicalHost() {
    String        hostCan;

    if (isLiteralIp)
      return host;

    // see if its a valid ipv4 address
    String[]    chunks;
    boolean     isIp4;
    int         xx;
    chunks      = host.split("\\.");
    // Four numeric parts, each from 0 to 255, count as an IPv4 address and are returned as given.
    if (chunks.length == 4) {
      // check if all 4 are valid numbers
      isIp4       = true;
      for (xx = 0; xx < 4; xx++) {
        try {
          int   tmpi;
          tmpi  = Integer.parseInt(chunks[xx]);
          if ((tmpi < 0) || (tmpi > 255))
            isIp4 = false;
        }
        catch (NumberFormatException ne) {
          isIp4 = false;
          break;
        }
      }
      if (isIp4)
        return host;
    }

    // Any name containing a dot is treated as already qualified.
    if (chunks.length > 1)    // no need to resolve if fqdn
      return host;

    try  {
    InetAddress inetAddress;
      // A single-label name is resolved and replaced by its canonical name; if the host is
      // unknown, this is logged and the name is returned unchanged.
      inetAddress = InetAddress.getByName(host);
      hostCan   = inetAddress.getCanonicalHostName();
    }
    catch (UnknownHostException e) {
      Logger.log(600, "CANNOT QUALIFY REMOTE ADRESS: " + host);
      hostCan = host;
    }

    return hostCan;
  }


  @Override
  public final String toString() {
    return host + ":" + port;
  }

}

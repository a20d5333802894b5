package hds.hitrack.dfmon;

/**
 * A client that talks IPMI over UDP to one host; UdpDataListener hands it the datagrams from
 * that host. No device family of this agent creates one.
 */
abstract class IpmiClient {
    /** Address the requests go to; a datagram from it marks the response as received. */
    String host;
    volatile boolean responseReceived;

    abstract void onDatagram(String source, byte[] datagram);
}

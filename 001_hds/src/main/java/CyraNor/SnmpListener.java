package CyraNor;

/**
 * Receives the events of an SNMP component, on the thread that made the call. Each event is
 * ignored unless overridden. fireResponse gets, in order: SNMP version (2 for v2c, 3), PDU type,
 * context name, source address, source port, security name (community or user), error status,
 * request id, error index and error description; fireReport the same with the report's OID last.
 */
public interface SnmpListener {
   default void firePacketTrace(byte[] packet, int size, String address, int port) {
   }

   default void fireReport(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String reportOid) {
   }

   default void fireDiscoveryResponse(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String address, int port) {
   }

   default void fireError(int errorCode, String description) {
   }

   default void fireBadPacket(byte[] packet, String address, int port, int errorCode, String description, boolean[] report) {
   }

   default void fireInformRequest(int version, int type, String context, String address, int port, String securityName, int errorStatus, int[] requestId, int[] errorIndex, String description, boolean[] respond) {
   }

   default void fireResponse(int version, int type, String context, String address, int port, String securityName, int errorStatus, int requestId, int errorIndex, String errorDescription) {
   }

   default void fireTrap(int version, int type, String context, String address, int port, String securityName, long timeStamp, String trapOid, int securityLevel) {
   }

   default void fireDiscoveryRequest(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String address, int port, boolean[] respond) {
   }

   default void fireHashPassword(String password, int algorithm, String[] hash) {
   }
}

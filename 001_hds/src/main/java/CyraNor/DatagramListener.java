package CyraNor;

/**
 * Receives the events of a DatagramControl: each datagram that arrives, and receive errors.
 */
public interface DatagramListener {
	void onDataIn(byte[] data, String remoteHost, int remotePort);

	void onError(int errorCode, String message);
}

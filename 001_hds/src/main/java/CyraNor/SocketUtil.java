/*
 * Thin wrappers over DatagramSocket and DatagramPacket: createSocket performs the create,
 * configure and bind sequence, and the other methods forward single calls.
 */
package CyraNor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

// Datagram socket set-up for DatagramControl.
final class SocketUtil {
	private SocketUtil() {
	}

	/** Binds to the local address (null for any) and port (0 for any), sharing the port if asked. */
	static DatagramSocket createSocket(InetAddress localAddr, int localPort, boolean reuseAddress) throws SocketException {
		// The socket is created unbound so the reuse option can be set before bind; setting it
		// after binding would not affect that bind.
		DatagramSocket socket = new DatagramSocket(null);
		try {
			socket.setReuseAddress(reuseAddress);
			socket.bind(new InetSocketAddress(localAddr, localPort));
		} catch (SocketException e) {
			// Closing on failure keeps a socket that never bound from holding on to its resources.
			socket.close();
			throw e;
		}
		return socket;
	}

	static boolean isReuseAddress(DatagramSocket socket) throws SocketException {
		return socket.getReuseAddress();
	}

	static void connect(DatagramSocket socket, InetAddress address, int port) throws SocketException {
		// After this call the socket only exchanges datagrams with that address and port.
		socket.connect(address, port);
	}

	static void setSendBufferSize(DatagramSocket socket, int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	static void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	static void setData(DatagramPacket packet, byte[] data, int offset, int length) {
		packet.setData(data, offset, length);
	}
}

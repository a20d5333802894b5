/*
 * Wraps a UDP socket as a configurable control. Settings are kept in fields while inactive;
 * setActive(true) opens the socket and starts a background ReceiveThread, and setActive(false) or
 * shutdown stops both. Activation and most setters synchronize on the base class lock, which the
 * receive thread also takes to read buffer sizes, wait while receiving is disabled and hand data
 * to the listener. Outgoing datagrams reuse one packet addressed from RemoteHost and RemotePort.
 * Options can also be read and written by name through getOption.
 */
package CyraNor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DatagramControl extends BaseControl {

	/**
	 * Only two states exist. CONNECTED means the socket is open and the receive thread is running,
	 * whether or not UseConnected bound the socket to one peer.
	 */
	private static final int STATE_CLOSED     = 1;
	private static final int STATE_CONNECTED  = 2;

	private int state = STATE_CLOSED;
	private DatagramListener listener;
	private DatagramSocket socket = null;
	private DatagramPacket packet;
	private ReceiveThread receiveThread;

	private String remoteHost = "";
	private int remotePort = 0;
	private String localHost = "";
	private int localPort = 0;
	private int inBufferSize = 2048;
	private int outBufferSize = 2048;
	private boolean receiveEnabled = true;
	private boolean useConnected = false;
	private boolean idleFlag = false;
	private int maxPacketSize = 2048;
	private boolean shareLocalPort = false;
	private boolean keepSocketActive = false;

	/**
	 * The listener arrives as Object. If it is not a DatagramListener the field stays null, and
	 * deliverData and notifyError then drop every event.
	 */
	public DatagramControl(Object listener, Object trace) {
		super(trace);
		if (listener instanceof DatagramListener) {
			this.listener = (DatagramListener) listener;
		}
	}

	/**
	 * Restores each configuration field and the state to its declared initial value; the listener
	 * is kept.
	 */
	public void reset() {
		state = STATE_CLOSED;
		socket = null;
		packet = null;
		receiveThread = null;
		remoteHost = "";
		remotePort = 0;
		localHost = "";
		localPort = 0;
		inBufferSize = 2048;
		outBufferSize = 2048;
		receiveEnabled = true;
		useConnected = false;
		idleFlag = false;
		maxPacketSize = 2048;
		shareLocalPort = false;
		keepSocketActive = false;
	}

	/**
	 * isGet() selects reading, which returns the value as text. Otherwise the parsed value goes
	 * through the matching setter, so that setter's Active checks still apply. Names not matched
	 * here fall through to the base class.
	 */
	@Override
	protected String getOption(SnmpParams params) throws ConfigException {
		if (params.isName("QOSFlags")) {
			if (!params.isGet()) {
				setQOSFlags(params.getInt());
			} else {
				return "" + getQOSFlags();
			}
		} else if (params.isName("ShareLocalPort")) {
			if (!params.isGet()) {
				setShareLocalPort(params.getBoolean());
			} else {
				return "" + isShareLocalPort();
			}
		} else if (params.isName("UseConnected")) {
			if (!params.isGet()) {
				setUseConnected(params.getBoolean());
			} else {
				return "" + isUseConnected();
			}
		} else if (params.isName("MaxPacketSize")) {
			if (!params.isGet()) {
				setMaxPacketSize(params.getInt());
			} else {
				return "" + getMaxPacketSize();
			}
		} else if (params.isName("InBufferSize")) {
			if (!params.isGet()) {
				setInBufferSize(params.getInt());
			} else {
				return "" + getInBufferSize();
			}
		} else if (params.isName("OutBufferSize")) {
			if (!params.isGet()) {
				setOutBufferSize(params.getInt());
			} else {
				return "" + getOutBufferSize();
			}
		} else if (params.isName("AbsoluteTimeout")) {
			// accepted but has no effect
		} else if (params.isName("SocketHandle")) {
			if (!params.isGet()) {
				// A setting's text can't name a socket: only setSocketHandle takes one
				throw new ConfigException(201, "Invalid value for SocketHandle: " + params.getString());
			} else{
				// String concatenation gives the socket's string form, or "null" when no socket is
				// held.
				return "" + getSocketHandle();
			}
		} else if (params.isName("TimeToLive")) {
			if (!params.isGet()) {
				setTimeToLive(params.getInt());
			} else {
				return "" + getTimeToLive();
			}
		} else if (params.isName("KeepSocketActive")) {
			if (!params.isGet()) {
				// Written straight to the field, without the lock and without an Active check;
				// only the receive thread's error path reads it.
				keepSocketActive = params.getBoolean();
			} else{
				// Capitalised, unlike the other boolean options, which come out as "true" or
				// "false".
				return keepSocketActive ? "True": "False";
			}
		} else if (params.isName("LocalHost")) {
			if (params.isGet()) {
				return (getLocalHost());
			} else {
				setLocalHost(params.getString());
			}
		} else if (params.isName("LocalPort")) {
			if (params.isGet()) {
				return (getLocalPort() + "");
			} else {
				setLocalPort(params.getInt());
			}
		} else {
			return super.getOption(params);
		}
		// Every set branch but SocketHandle's, and AbsoluteTimeout in both directions, returns the
		// empty string.
		return "";
	}

	/**
	 * Anything that is not a DatagramSocket fails the cast with ClassCastException. A later
	 * openSocket closes and replaces whatever socket is held here.
	 */
	public void setSocketHandle(Object socketHandle) throws ConfigException {
        socket = (DatagramSocket) socketHandle;
	}

	public Object getSocketHandle() {
        return socket;
	}

	public int getTimeToLive() {
        // TODO implement getTimeToLive
		return 0;
	}

	public void setTimeToLive(int timeToLive) throws ConfigException {
        // TODO implement setTimeToLive
        throw new ConfigException(702, "SetTimeToLive not yet implemented.");
	}

	public int getQOSFlags() {
        // TODO implement getQOSFlags
		return 0;
	}

	public void setQOSFlags(int QOSFlags) throws ConfigException {
        // TODO implement setQOSFlags
        throw new ConfigException(702, "SetQOSFlags not yet implemented.");
	}


	/**
	 * Activating twice throws 104. Deactivating while closed does nothing, which lets shutdown
	 * call this unconditionally.
	 */
	public void setActive(boolean active) throws ConfigException {
		synchronized (lock) {
			if (active) {
				if (state == STATE_CONNECTED) {
					throw new ConfigException(104, "Control is already Active.");
				}
                open();
			} else if (state == STATE_CONNECTED) {
				close();
			}
		}
	}

	public boolean isActive() {
		return state == STATE_CONNECTED;
	}

	private void open() throws ConfigException {
        try {
            openSocket();

            // The thread starts while setActive still holds the lock, so its first synchronized
            // block waits until activation finishes and the socket field is final.
            receiveThread = new ReceiveThread(useDaemonThreads);
            receiveThread.start();
            state = STATE_CONNECTED;
        } catch (IOException e) {
            // Undoes whatever part of activation succeeded, such as a socket already created,
            // before the failure is rethrown.
            close();
            throw new ConfigException(e);
        }
	}

    /**
     * Any socket already held, including one supplied through setSocketHandle, is closed first, so
     * each call leaves exactly one fresh socket.
     */
    private void openSocket() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // An empty LocalHost passes null rather than resolving a name.
        InetAddress localAddr = localHost.length() == 0 ? null :
                InetAddress.getByName(localHost);
        InetAddress remoteAddr = InetAddress.getByName(remoteHost);
        socket = SocketUtil.createSocket(localAddr, localPort, shareLocalPort);
        shareLocalPort = SocketUtil.isReuseAddress(socket);  // reflects what the socket actually got
        // The 100 ms timeout makes each blocking receive return regularly, so the thread can
        // notice buffer size changes without waiting for traffic.
        socket.setSoTimeout(100);
        if (useConnected) {
            if (remotePort == 0) {
                throw new ConfigException(116, "RemotePort can't be zero. Please specify a valid service port number.");
            }
            // In connected mode a zero port is rejected before connecting, since the socket would
            // have no real peer.
            SocketUtil.connect(socket, remoteAddr, remotePort);
        }

        SocketUtil.setSendBufferSize(socket, outBufferSize);
        SocketUtil.setReceiveBufferSize(socket, inBufferSize);

        // Destination for every send: sendRange swaps in the caller's bytes, and setRemoteHost or
        // setRemotePort retarget it while unconnected.
        packet = new DatagramPacket(emptyBuffer, 0, remoteAddr, remotePort);
    }

	/**
	 * State is cleared first and the thread is told to stop before the socket closes. Closing
	 * makes the blocked receive throw, and the thread then sees running false and exits.
	 */
	private void close() {
		state = STATE_CLOSED;
		if (receiveThread != null) {
			receiveThread.stopReceiving();
			receiveThread = null;
		}
		if (socket != null) {
			socket.close();
		}
		socket = null;
		packet = null;
	}

	public void setUseConnected(boolean useConnected) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				throw new ConfigException(117, "Cannot change UseConnection while control is Active.");
			}
			this.useConnected = useConnected;
		}
	}

	public boolean isUseConnected() {
		return useConnected;
	}

	/**
	 * While false, the receive thread holds the next datagram it gets and polls every 100 ms. The
	 * wake on the lock lets it deliver as soon as receiving is re-enabled.
	 */
	public void setReceiveEnabled(boolean receiveEnabled) {
		synchronized (lock) {
			this.receiveEnabled = receiveEnabled;
			Monitors.wakeAll(lock);
		}
	}

	public boolean isReceiveEnabled() {
		return receiveEnabled;
	}

	public void setMaxPacketSize(int maxPacketSize) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				throw new ConfigException(112, "Cannot change the MaxPacketSize while control is Active.");
			}
			this.maxPacketSize = maxPacketSize;
		}
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	/**
	 * A null array or zero count returns silently before the Active check, so it never throws even
	 * when inactive. The lock keeps concurrent sends from overwriting the shared packet's data
	 * mid-send.
	 */
	public void sendRange(byte[] b, int index, int count) throws ConfigException {
		if (b == null || count == 0) {
			return;
		}

		synchronized (lock) {
			if (state != STATE_CONNECTED) {
				throw new ConfigException(109, "Control must be Active for this operation.");
			}

		    try {
                SocketUtil.setData(packet, b, index, count);

                socket.send(packet);

                onBytesTransferred(count);

			} catch (IOException e) {
				throw new ConfigException(e);
			}
		}
	}

	public void send(byte[] b) throws ConfigException {
		if (b == null || b.length == 0) {
			return;
		}
		sendRange(b, 0, b.length);
	}

	public boolean isShareLocalPort() {
		return shareLocalPort;
	}

	public void setShareLocalPort(boolean shareLocalPort) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED)
				throw new ConfigException(113, "Cannot change ShareLocalPort option while the control is Active.");
			this.shareLocalPort = shareLocalPort;
		}
	}

	/**
	 * While Active the socket is updated first. If it rejects the size, the field keeps its old
	 * value. The receive thread applies the new size on its next loop pass.
	 */
	public void setInBufferSize(int inBufferSize) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
                try {
                    SocketUtil.setReceiveBufferSize(socket, inBufferSize);
                } catch (SocketException mex) {
                    throw new ConfigException(mex);
                }
            }
            this.inBufferSize = inBufferSize;
		}
	}

	public int getInBufferSize() {
		return inBufferSize;
	}

	public void setOutBufferSize(int outBufferSize) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
                try {
                    SocketUtil.setSendBufferSize(socket, outBufferSize);
                } catch (SocketException mex) {
                    throw new ConfigException(mex);
                }
            }
			this.outBufferSize = outBufferSize;
		}
	}

	public int getOutBufferSize() {
		return outBufferSize;
	}

	public void setLocalHost(String localHost) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				throw new ConfigException(107, "Cannot change the LocalHost while control is Active.");
			}
			this.localHost = (localHost != null) ? localHost : "";
		}
	}

	/**
	 * While Active this reports the socket's actual bound address rather than the configured text.
	 */
	public String getLocalHost() {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				return socket.getLocalAddress().getHostAddress();
			}
			return localHost;
		}
	}

	public void setLocalPort(int localPort) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				throw new ConfigException(106, "Cannot change the LocalPort while control is Active.");
			}
			this.localPort = localPort;
		}
	}

	/**
	 * While Active this returns the socket's bound port, which can differ from the configured
	 * value, for example when 0 was set.
	 */
	public int getLocalPort() {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				return socket.getLocalPort();
			}
			return localPort;
		}
	}

	/**
	 * Null is stored as "". While Active and unconnected, the name is resolved and the send packet
	 * retargeted immediately, so a bad name throws and leaves the old host in place.
	 */
	public void setRemoteHost(String remoteHost) throws ConfigException {
		synchronized (lock) {
			if (remoteHost == null) {
			    remoteHost = "";
			}
			if (state == STATE_CONNECTED) {
				if (useConnected) {
					throw new ConfigException(114, "Cannot change the RemoteHost when control is Active.");
				}
				try {
					packet.setAddress(InetAddress.getByName(remoteHost));
				} catch (UnknownHostException mex) {
					throw new ConfigException(mex);
				}
			}
			this.remoteHost = remoteHost;
		}
	}

	public String getRemoteHost() {
		return remoteHost;
	}


	/**
	 * While Active and unconnected, the send packet's port changes at once, so the next sendRange
	 * uses it.
	 */
	public void setRemotePort(int remotePort) throws ConfigException {
		synchronized (lock) {
			if (state == STATE_CONNECTED) {
				if (useConnected) {
					throw new ConfigException(115, "You cannot change the RemotePort when control is Active.");
				}
				packet.setPort(remotePort);
			}
			this.remotePort = remotePort;
		}
	}


	public int getRemotePort() {
		return remotePort;
	}

	public void deliverData(byte[] data, String remoteAddr, int remotePort) {
		if (listener != null) {
			listener.onDataIn(data, remoteAddr, remotePort);
		}
	}

	@Override
	public void notifyError(int errorCode, String message) {
		if (listener != null) {
			listener.onError(errorCode, message);
		}
	}

	/**
	 * The base shutdown runs first. Errors from deactivating are swallowed so shutdown always
	 * completes.
	 */
	@Override
	void shutdown() {
		synchronized (lock) {
			super.shutdown();
			try {
				setActive(false);
			} catch (ConfigException ignore) {}
		}
	}

	/**
	 * Reads datagrams until stopped, copying each into its own array before handing it to the
	 * listener.
	 */
	class ReceiveThread extends Thread {

		private boolean running = true;

		public ReceiveThread(boolean daemon) {
			setDaemon(daemon);
		}

		/**
		 * The wake releases the thread if it is parked waiting for receiving to be re-enabled.
		 */
		void stopReceiving() {
			running = false;
			Monitors.wakeAll(lock);
		}

		@Override
		public void run() {
			int curInBufferSize;
			DatagramPacket packet;
			DatagramSocket socket;

			// The socket is copied to a local so the loop keeps using it even after close() nulls
			// the field. Only a reopen below replaces it.
			synchronized (lock) {
				if (!running) {
					return;
				}
				curInBufferSize = inBufferSize;
				packet = new DatagramPacket(new byte[inBufferSize], inBufferSize);
				socket = DatagramControl.this.socket;
			}
			while (true) {
				try {
					byte[] data;
					synchronized (lock) {
						// A smaller size only shortens the usable length and keeps the larger
						// array. For example, going from 2048 to 1024 limits each receive to 1024
						// bytes while curInBufferSize stays 2048. A larger size allocates a new
						// array.
						if (inBufferSize < curInBufferSize) {
							packet.setLength(inBufferSize);
						} else if (inBufferSize > curInBufferSize) {
							packet.setData(new byte[inBufferSize]);
							curInBufferSize = inBufferSize;
						}
					}
					socket.receive(packet);
					data = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), 0, data, 0, data.length);

                    onBytesTransferred(data.length);
					// receive shrinks the packet's length to the datagram just read, so it is
					// restored before the next call. If the size shrank, the check above trims it
					// again.
					packet.setLength(curInBufferSize);
					synchronized (lock) {
						// Waits in 100 ms steps, so a stop request ends the wait even without a
						// wake.
						while (running && !receiveEnabled) {
							try {
								lock.wait(100);
							} catch (InterruptedException ignore) {
							}
						}
						// A datagram already read is still delivered when the wait ended because
						// of a stop; the thread exits right after.
						deliverData(data, packet.getAddress().getHostAddress(), packet.getPort());
						if (!running) {
							return;
						}
					}
				} catch (InterruptedIOException e) {
					// receive timeout, poll again
				} catch (IOException e) {
					synchronized (lock) {
						if (!running) {
							return;
						}
                        // Every non-timeout I/O error is reported to the listener before the
                        // reopen decision.
                        ConfigException ex = new ConfigException(e);
                        notifyError(ex.getCode(), ex.getMessage());

                        // The socket is reopened only when KeepSocketActive is set and the error
                        // is code 700 "socket closed". If the reopen fails, the control is closed
                        // and the thread ends.
                        if (shouldReopen(ex)) {
                            try {
                                openSocket();
                                // The loop switches to the new socket; its receive packet and
                                // buffer are kept.
                                socket = DatagramControl.this.socket;
                            } catch (IOException ignore) {
                                close();
                                return;
                            }
                        }
					}
				}
			}
		}

        /**
         * The message comparison ignores case, so only that exact text, in any capitalisation,
         * with code 700 qualifies.
         */
        private boolean shouldReopen(ConfigException ex) {
            return keepSocketActive &&
                    ex.getCode() == 700 &&
                    ex.getMessage().equalsIgnoreCase("System error: socket closed");
        }
	}
}

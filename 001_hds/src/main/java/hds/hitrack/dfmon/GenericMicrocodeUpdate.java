package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs microcode updates on devices on a worker thread.
 */
final class GenericMicrocodeUpdate implements RpcTask {
	
	/** Error Key Base for this class - 75XXX */
	private static final int ERROR_BASE = 75000;

	/** Pool of letters used to name the worker threads. */
	private static StringBuilder names = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

	/** Devices waiting for a worker thread to pick them up. */
	private static List pending = new LinkedList();
	
	private static Date lastCheck = new Date(0);
	private static int counter = 0;

	/** Private worker thread is running. */
	private boolean running;
	/** Flag indicates if the worker is busy or idle now. */
	private boolean active;
	/** The worker thread instance. */
	private Thread worker;
	/** Name for the worker thread. */
	private String name;
	/** Device currently being serviced. */
	private Device oDevice;
	/** Value returned by getId(). */
	private long lNumFetch;
	
	/**
	 * Create a worker for the given device and start its thread.
	 * @param dInit Device to update.
	 * @param n String name taken from the name pool by the static enqueue method
	 */
	private GenericMicrocodeUpdate(Device dInit, String n) {
		// The constructor starts the worker thread itself, through startThread().
		oDevice = dInit;
		name =  "GMU" + n;
		startThread();
	}
	
	/** @see hds.hitrack.dfmon.RpcTask#isRunning() */
	@Override
	public final boolean isRunning() { return false; }

	/** @see hds.hitrack.dfmon.RpcTask#isReady() */
	@Override
	public final boolean isReady() {
		if (!running) return false;
		if (!worker.isAlive()) return true;
		return false;
	}
	
	/** Unregister this worker and mark it idle. */
	private void markIdle() {
		HitDFmon.instance.removeThread();
		active = false;
	}

	/** @see hds.hitrack.dfmon.RpcTask#getId() */
	@Override
	public final long getId() { return lNumFetch; }
	
	/**
	 * Try to queue this device for a microcode update. Always returns true.
	 * @param dInit Device to ask for an update
	 */
	static boolean enqueue(Device dInit) {
		// A null device is logged and dropped, but true is still returned, the same as a queued
		// device.
		if (dInit == null) {
			Logger.log( 75500 , "Null Device Queued for Generic Microcode");
			return true;
		}
		// find a name not already in use by the thread(s) available
		String n;
		synchronized(pending) {
			n = StringUtil.takeName(names);
			// Worker names come from a 26-letter pool, so at most 26 workers run at once. When no name
			// is left, the device waits in pending for a running worker to pick it up.
			if (n == " ") { // none available, put in temporary storage
				pending.add(dInit);
				return true; 
			}
		}
		// else start a new worker with the name taken
		StringUtil.pause(100);
		GenericMicrocodeUpdate gmu = new GenericMicrocodeUpdate(dInit, n);
		// Every worker gets the same value, so getId() does not tell workers apart.
		gmu.lNumFetch = 3145728L;
		return true;
	}

	/** @see Thread#run() */
	@Override
	public final void run() {
		HitDFmon.instance.registerThread(this);
		Logger.log( 75101 , "GenericMicrocodeUpdate Thread Starting");
		active = true;
		
		try {
			// One thread drains pending device by device. It stops only when pending is empty, and
			// that check is made under the pending lock.
			while (running) {
				// trackingEnabled is true only while the update runs. If the update throws, it
				// stays true.
				oDevice.trackingEnabled = true;
				/* run the update */
				oDevice.performMicrocodeUpdate();
				oDevice.trackingEnabled = false;
				/* check for new devices to service */
				synchronized(pending) {
					if (pending.isEmpty()) { // no devices to process
						running = false;
						StringUtil.releaseName(names);
					}
					else { // process the next device
						oDevice = (Device)pending.remove(0);
						active = true;
						Logger.log( 75102 , "Starting GMU on Device:" + oDevice);
					}
				}
			}
		}
		catch (Exception e) {
			// An exception ends the whole worker, and devices still in pending stay queued.
			Logger.log( 75603 , "MICROCODE UPDATE FAILED! - " + e);
		}
		if (active) HitDFmon.instance.removeThread();	
		Logger.log( 75104, "GenericMicrocodeUpdate Thread Ending");
		// The name taken in enqueue is released under the pending lock when pending is empty,
		// or here if the loop ended with an exception.
		if (running) StringUtil.releaseName(names);
	}

	/** @see hds.hitrack.dfmon.RpcTask#startThread() */
	@Override
	public final boolean startThread() {
		// running must already be true when the thread starts, or run() would skip its loop.
		running = true;
		try {
			worker = new Thread(this, name);
			// As a daemon thread, the worker does not keep the JVM alive.
			worker.setDaemon(true);
			worker.start();
			Logger.log( 75105 , "Created GMU Thread [" + name + "]");
		} catch (IllegalThreadStateException itse) {
			Logger.log( 75606 , "FAILED TO START GMU SERVICE THREAD " + itse);
			return false;
		}
		return true;
	}
}

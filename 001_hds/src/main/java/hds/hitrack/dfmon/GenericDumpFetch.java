package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Fetches dumps from devices on a worker thread.
 */
final class GenericDumpFetch implements RpcTask {
	
	/** Error Key Base for this class - 69XXX */
	private static final int ERROR_BASE = 69000;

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
	 * @param dInit Device to fetch dumps from.
	 * @param n String name taken from the name pool by the static enqueue method
	 */
	private GenericDumpFetch(Device dInit, String n) {
		// The constructor starts the worker thread itself, through startThread().
		oDevice = dInit;
		name =  "GDF" + n;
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
	 * Try to queue this device for dump fetch checking. Always returns true.
	 * @param dInit Device to ask for an update
	 */
	static boolean enqueue(Device dInit) {
		// A null device is logged and dropped, but true is still returned, the same as a queued
		// device.
		if (dInit == null) {
			Logger.log( 69507 , "Null Device Queued for Generic Dump");
			return true;
		}
		// find a name not already in use by the thread(s) available
		String n = StringUtil.takeName(names);
		// Worker names come from a 26-letter pool, so at most 26 workers run at once. When no name
		// is left, the device waits in pending for a running worker to pick it up.
		if (n == " ") { // none available, put in temporary storage
			synchronized(pending) { pending.add(dInit); }
			return true; 
		}
		// else start a new worker with the name taken
		StringUtil.pause(100);
		GenericDumpFetch gds = new GenericDumpFetch(dInit, n);
		// Every worker gets the same value, so getId() does not tell workers apart.
		gds.lNumFetch = 3145728L;
		return true;
	}

	static boolean start(Device d) { return enqueue(d); }
	static boolean startFetch(Device d) { return enqueue(d); }
	static boolean startLogFetch(Device d) { return enqueue(d); }
	static boolean enqueueRequest(Device d) { return enqueue(d); }
	static boolean prepare(Device d) { return enqueue(d); }
	static boolean submit(Device d) { return enqueue(d); }

	/** @see Thread#run() */
	@Override
	public final void run() {
		HitDFmon.instance.registerThread(this);
		Logger.log( 69106 , "GenericDumpFetch Thread Starting");
		active = true;
		
		try {
			// One thread drains pending device by device. It stops only when pending is empty, and
			// that check is made under the pending lock.
			while (running) {
				oDevice.dirty = true;
				/* explore and collect information */
				oDevice.performDumpFetch2(this);
				oDevice.dirty = false;
				/* check for new devices to service */
				synchronized(pending) {
					if (pending.isEmpty()) // no devices to process
						running = false;
					else { // process the next device
						oDevice = (Device)pending.remove(0);
						active = true;
						Logger.log( 69104 , "Starting GDF on Device:" + oDevice);
					}
				}
			}
		}
		catch (Exception e) {
			// An exception ends the whole worker, and that device keeps dirty set to true. Devices
			// still in pending stay there until another worker takes them.
			Logger.log( 69605 , "DUMP FETCH FAILED! - " + e);
		}
		if (active) HitDFmon.instance.removeThread();	
		Logger.log( 69103, "GenericDumpFetch Thread Ending");
		// The name taken in enqueue is released only after the loop has ended.
		StringUtil.releaseName(names);
		// A device queued while no name was free is handed on once this name is back in the pool.
		Device next = null;
		synchronized(pending) { if (!pending.isEmpty()) next = (Device)pending.remove(0); }
		if (next != null) enqueue(next);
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
			Logger.log( 69101 , "Created GDF Thread [" + name + "]");
		} catch (IllegalThreadStateException itse) {
			Logger.log( 69602 , "FAILED TO START GDF SERVICE THREAD " + itse);
			return false;
		}
		return true;
	}
}

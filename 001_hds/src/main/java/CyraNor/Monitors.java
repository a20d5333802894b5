package CyraNor;

// Wakes the threads that wait on a component's lock.
final class Monitors {
	private Monitors() {
	}

	static void wakeAll(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}

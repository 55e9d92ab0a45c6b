// Stand-in for the host platform: a named lock; every lock of one name shares one ReentrantLock in this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock create(String key) {
		return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}
}

// Stand-in for the host platform: a named lock, here one reentrant lock per name in this process.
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

	/** Locks of the same name share one lock. */
	public static DLock create(String name) {
		return new DLock(LOCKS.computeIfAbsent(name, k -> new ReentrantLock()));
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}
}

// Stand-in for the host platform: the in-memory key-value store behind the distributed cache and redis clients.
package kd.bos.redis;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Texts, sets and lists by key, each with an optional expiry. One shared instance. */
public final class MemoryRedis {
	private static final MemoryRedis SHARED = new MemoryRedis();

	private final Map<String, Object> values = new HashMap<>();
	private final Map<String, Long> expiry = new HashMap<>();

	public static MemoryRedis shared() {
		return SHARED;
	}

	public synchronized void clear() {
		values.clear();
		expiry.clear();
	}

	public synchronized String get(String key) {
		return typed(key, String.class);
	}

	/** Stores the text; seconds &lt;= 0 means no expiry; a null value deletes the key. */
	public synchronized void set(String key, String value, int seconds) {
		del(key);
		if (value == null) {
			return;
		}
		values.put(key, value);
		if (seconds > 0) {
			expiry.put(key, System.currentTimeMillis() + seconds * 1000L);
		}
	}

	public synchronized boolean del(String key) {
		expiry.remove(key);
		return values.remove(key) != null;
	}

	/** Adds members to a set; returns how many were new. */
	@SuppressWarnings("unchecked")
	public synchronized int sadd(String key, String... members) {
		Set<String> set = typed(key, Set.class);
		if (set == null) {
			set = new LinkedHashSet<>();
			values.put(key, set);
		}
		int added = 0;
		for (String m : members) {
			if (set.add(m)) {
				added++;
			}
		}
		return added;
	}

	@SuppressWarnings("unchecked")
	public synchronized String[] smembers(String key) {
		Set<String> set = typed(key, Set.class);
		return set == null ? new String[0] : set.toArray(new String[0]);
	}

	@SuppressWarnings("unchecked")
	public synchronized int srem(String key, String... members) {
		Set<String> set = typed(key, Set.class);
		if (set == null) {
			return 0;
		}
		int removed = 0;
		for (String m : members) {
			if (set.remove(m)) {
				removed++;
			}
		}
		if (set.isEmpty()) {
			del(key);
		}
		return removed;
	}

	/** Pushes each value in turn onto the head of the list; returns the new length. */
	@SuppressWarnings("unchecked")
	public synchronized long lpush(String key, String... items) {
		Deque<String> list = typed(key, Deque.class);
		if (list == null) {
			list = new ArrayDeque<>();
			values.put(key, list);
		}
		for (String v : items) {
			list.addFirst(v);
		}
		return list.size();
	}

	/** Takes the tail of the list, null when empty. */
	@SuppressWarnings("unchecked")
	public synchronized String rpop(String key) {
		Deque<String> list = typed(key, Deque.class);
		if (list == null) {
			return null;
		}
		String v = list.pollLast();
		if (list.isEmpty()) {
			del(key);
		}
		return v;
	}

	/** The live value of the key, null when missing or expired; a value of another kind is an error. */
	private <T> T typed(String key, Class<T> type) {
		Long end = expiry.get(key);
		if (end != null && end <= System.currentTimeMillis()) {
			del(key);
		}
		Object v = values.get(key);
		if (v != null && !type.isInstance(v)) {
			throw new IllegalStateException("WRONGTYPE " + key);
		}
		return type.cast(v);
	}
}

// Stand-in for the host platform: a cache held in this process.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Items expire after the configured timeout; the oldest go first beyond the size limit. */
public class LocalMemoryCache {
	private final CacheConfigInfo config;
	private final Map<String, Object> items;
	private final Map<String, Long> times = new LinkedHashMap<>();

	public LocalMemoryCache(CacheConfigInfo config) {
		this.config = config;
		this.items = new LinkedHashMap<>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				boolean full = config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
				if (full) {
					times.remove(eldest.getKey());
				}
				return full;
			}
		};
	}

	public synchronized Object get(String key) {
		Long at = times.get(key);
		if (at == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (config.getTimeout() > 0 && now - at >= config.getTimeout() * 1000L) {
			remove(key);
			return null;
		}
		if (!config.isTimeToLive()) {
			times.put(key, now);
		}
		return items.get(key);
	}

	public synchronized void put(String key, Object value) {
		items.remove(key);
		times.put(key, System.currentTimeMillis());
		items.put(key, value);
	}

	public synchronized void remove(String... keys) {
		for (String key : keys) {
			items.remove(key);
			times.remove(key);
		}
	}

	/** Drops every item. */
	public synchronized void clear() {
		items.clear();
		times.clear();
	}
}

// Stand-in for the host platform: the distributed cache of a region, on the in-memory store.
package kd.bos.cache.redis;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.redis.MemoryRedis;

/** Keys are stored as {@code region:key}; the redis client from getJedis uses keys as given. */
public class RedisSessionlessCache extends RedisCacheBase implements DistributeSessionlessCache {
	private final String region;

	public RedisSessionlessCache(String region, MemoryRedis store) {
		super(store);
		this.region = region;
	}

	private String key(String key) {
		return region + ":" + key;
	}

	@Override
	public String get(String key) {
		return store.get(key(key));
	}

	@Override
	public void put(String key, String value) {
		store.set(key(key), value, 0);
	}

	@Override
	public void put(String key, String value, int timeoutSeconds) {
		store.set(key(key), value, timeoutSeconds);
	}

	@Override
	public void remove(String key) {
		store.del(key(key));
	}

	@Override
	public int addToSet(String key, String[] values) {
		return store.sadd(key(key), values);
	}

	@Override
	public String[] getSetValues(String key) {
		return store.smembers(key(key));
	}

	@Override
	public void removeSetValues(String key, String[] values) {
		store.srem(key(key), values);
	}
}

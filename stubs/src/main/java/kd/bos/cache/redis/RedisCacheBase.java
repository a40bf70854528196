// Stand-in for the host platform: the base of redis-backed caches; it hands out the redis client.
package kd.bos.cache.redis;

import kd.bos.redis.JedisClient;
import kd.bos.redis.MemoryRedis;
import kd.bos.redis.wrapper.CommonJedisClient;

public abstract class RedisCacheBase {
	protected final MemoryRedis store;

	protected RedisCacheBase(MemoryRedis store) {
		this.store = store;
	}

	/** A client on the same store; the caller closes it. */
	protected JedisClient getJedis() {
		return new JedisClientWrapper(new CommonJedisClient(store));
	}
}

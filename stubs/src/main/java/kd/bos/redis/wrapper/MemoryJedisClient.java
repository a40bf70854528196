// Stand-in for the host platform: a redis client on the in-memory store.
package kd.bos.redis.wrapper;

import kd.bos.redis.JedisClient;
import kd.bos.redis.MemoryRedis;

/** The common base of the client kinds; closing does nothing. */
public abstract class MemoryJedisClient implements JedisClient {
	private final MemoryRedis store;

	protected MemoryJedisClient(MemoryRedis store) {
		this.store = store;
	}

	@Override
	public long lpush(String key, String... values) {
		return store.lpush(key, values);
	}

	@Override
	public String rpop(String key) {
		return store.rpop(key);
	}

	@Override
	public void close() {
	}
}

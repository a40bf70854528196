// Stand-in for the host platform: the client handed out by the distributed cache, wrapping the real one.
package kd.bos.cache.redis;

import kd.bos.redis.JedisClient;

public class JedisClientWrapper implements JedisClient {
	private final JedisClient jedis;

	public JedisClientWrapper(JedisClient jedis) {
		this.jedis = jedis;
	}

	@Override
	public long lpush(String key, String... values) {
		return jedis.lpush(key, values);
	}

	@Override
	public String rpop(String key) {
		return jedis.rpop(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}

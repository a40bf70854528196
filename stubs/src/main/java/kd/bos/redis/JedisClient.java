// Stand-in for the host platform: a redis client.
package kd.bos.redis;

public interface JedisClient extends AutoCloseable {
	long lpush(String key, String... values);

	String rpop(String key);

	@Override
	void close();
}

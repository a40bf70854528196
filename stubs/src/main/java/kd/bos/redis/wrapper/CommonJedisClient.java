// Stand-in for the host platform: a common redis client on the in-memory store.
package kd.bos.redis.wrapper;

import kd.bos.redis.MemoryRedis;

public class CommonJedisClient extends MemoryJedisClient {
	public CommonJedisClient(MemoryRedis store) {
		super(store);
	}
}

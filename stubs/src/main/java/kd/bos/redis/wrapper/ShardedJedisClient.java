// Stand-in for the host platform: a sharded redis client on the in-memory store.
package kd.bos.redis.wrapper;

import kd.bos.redis.MemoryRedis;

public class ShardedJedisClient extends MemoryJedisClient {
	public ShardedJedisClient(MemoryRedis store) {
		super(store);
	}
}

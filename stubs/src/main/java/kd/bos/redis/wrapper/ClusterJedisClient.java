// Stand-in for the host platform: a cluster redis client on the in-memory store.
package kd.bos.redis.wrapper;

import kd.bos.redis.MemoryRedis;

public class ClusterJedisClient extends MemoryJedisClient {
	public ClusterJedisClient(MemoryRedis store) {
		super(store);
	}
}

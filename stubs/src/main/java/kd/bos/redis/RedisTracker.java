// Stand-in for the host platform: unwraps tracked redis objects (nothing is wrapped here).
package kd.bos.redis;

public class RedisTracker {
	private RedisTracker() {
	}

	public static Object getOriginalObject(Object obj) {
		return obj;
	}
}

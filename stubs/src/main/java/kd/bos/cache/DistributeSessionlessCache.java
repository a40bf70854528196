// Stand-in for the host platform: the cache shared by all servers (here the in-memory store).
package kd.bos.cache;

public interface DistributeSessionlessCache {
	String get(String key);

	void put(String key, String value);

	/** Expires after the given seconds. */
	void put(String key, String value, int timeoutSeconds);

	void remove(String key);

	/** Returns how many members were new. */
	int addToSet(String key, String[] values);

	/** The members; empty when there are none. */
	String[] getSetValues(String key);

	void removeSetValues(String key, String[] values);
}

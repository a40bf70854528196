// Stand-in for the host platform: the settings of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {
	private int maxItemSize;
	private int timeout;
	private boolean timeToLive;

	/** At most this many items; 0 means no limit. */
	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}

	/** Seconds an item lives; 0 means for ever. */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** True: the timeout counts from the put; false: from the last read. */
	public boolean isTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(boolean timeToLive) {
		this.timeToLive = timeToLive;
	}
}

// Stand-in for the host platform: gives the local and distributed caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.redis.MemoryRedis;

/** One factory; distributed caches share {@link MemoryRedis#shared()}. */
public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	/** Empties every cache and the store (the cache objects stay valid). */
	public static void reset() {
		COMMON.locals.values().forEach(LocalMemoryCache::clear);
		MemoryRedis.shared().clear();
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return distributed.computeIfAbsent(region, r -> new RedisSessionlessCache(r, MemoryRedis.shared()));
	}

	/** The local cache of region and type, created with the config on first use. */
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
		return locals.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
	}
}

/*
 * Wraps a shared distributed cache and a per-node local memory cache behind static methods that
 * prefix each stored or read key with the current request's tenant and account ids, so entries are
 * kept apart per tenant and account. Plain get, put and set calls go straight to the distributed
 * cache. get with loadLocal reads the local cache first and falls back to the distributed one.
 * List push and pop reach the underlying Redis client by reflection into the platform cache
 * classes, then pick the concrete client type before issuing the command.
 */
package yem.shmjs.sys.bill.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.redis.JedisClientWrapper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

import org.apache.commons.lang3.StringUtils;

public class CacheHelper {
    private static final Log LOG = LogFactory.getLog(CacheHelper.class);
    /**
     * Filled lazily by the methods that call getLocalMemoryCache; it is never set back to null.
     */
    private static LocalMemoryCache localcache = null;

    /**
     * Marker value that get(key, true) recognises in the local cache and answers with "{}" without
     * asking the distributed cache.
     */
    public static final String EMPTY_STR = "●◆■";
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("imc");

    /**
     * Does not assign localcache itself; each caller stores the returned instance, and later calls
     * return it once it is set.
     */
    private static LocalMemoryCache getLocalMemoryCache() {
        if (localcache != null) {
            return localcache;
        }
        CacheConfigInfo localConfig = new CacheConfigInfo();
        // Sets a limit of 5000 entries, a timeout of 180, and expiry based on time to live.
        localConfig.setMaxItemSize(5000);
        localConfig.setTimeout(180);
        localConfig.setTimeToLive(true);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("imc_region", "bdm", localConfig);
    }

    public static <T> T getLocalCache(String key) {
        localcache = getLocalMemoryCache();
        return (T) localcache.get(getCachePrefix() + key);
    }

    public static void putLocalCache(String key, Object val) {
        localcache = getLocalMemoryCache();
        localcache.put(getCachePrefix() + key, val);
    }

    public static void removeLocalCache(String key) {
        localcache = getLocalMemoryCache();
        localcache.remove(new String[]{getCachePrefix() + key});
    }

    /**
     * Reads RequestContext twice, so it needs an active request context; for tenant t1 and account
     * a2, key "k" becomes "t1_a2_k".
     */
    public static String getCachePrefix() {
        return RequestContext.get().getTenantId() + '_' + RequestContext.get().getAccountId() + '_';
    }

    public static void put(String key, String content, int timeOut) {
        cache.put(getCachePrefix() + key, content, timeOut);
    }

    public static void put(String key, String content) {
        cache.put(getCachePrefix() + key, content);
    }

    public static String get(String key) {
        return get(key, false);
    }

    /**
     * With loadLocal, a hit in the local cache avoids a network read. A miss reads the distributed
     * cache and copies a non-blank result into the local cache. A blank or null remote value is
     * returned as is and is not cached, so the next call asks the remote cache again.
     */
    public static String get(String key, boolean loadLocal) {
        if (!loadLocal) {
            return (String) cache.get(getCachePrefix() + key);
        }
        if (localcache == null) {
            localcache = getLocalMemoryCache();
        }
        // The prefixed key is used for both caches, so a locally cached copy stays under the same
        // tenant and account scope as the remote one.
        key = getCachePrefix() + key;
        String val = (String) localcache.get(key);
        //优化 防止频繁访问网络
        if (CacheHelper.EMPTY_STR.equals(val)) {
            return "{}";
        }
        if (StringUtils.isNotBlank(val)) {
            return val;
        }
        val = (String) cache.get(key);
        if (StringUtils.isBlank(val)) {
            return val;
        }
        localcache.put(key, val);
        return val;
    }

    public static void remove(String key) {
        cache.remove(getCachePrefix() + key);
    }

    public static int addToSet(String key, String[] arr) {
        return cache.addToSet(getCachePrefix() + key, arr);
    }

    public static String[] getSetValues(String key) {
        return cache.getSetValues(getCachePrefix() + key);
    }

    /**
     * Reads the current members first because removeSetValues needs the explicit values; an absent
     * or empty set returns early with no remote removal.
     */
    public static void removeAllSetValues(String key) {
        key = getCachePrefix() + key;
        String[] setValues = cache.getSetValues(key);
        if (setValues == null || setValues.length == 0) {
            return;
        }
        cache.removeSetValues(key, setValues);
    }

    /**
     * When the cache is an XCacheWhiteListCacheWrapper, its private chooseCache method picks the
     * backing cache for this key, and the client is taken from that cache. Any reflection or
     * invocation failure is logged and yields null.
     */
    private static JedisClient getJedisClient(String cacheKey) {
        String className = null;
        try {
            Class<?> classType = cache.getClass();
            className = classType.getName();
            if (isXCacheWhiteListCacheWrapper(className)) {
                // 处理 XCacheWhiteListCacheWrapper 类型的缓存对象
                Method chooseCache = classType.getDeclaredMethod("chooseCache", String.class);
                ReflectionUtils.makeAccessible(chooseCache);
                // chooseCache receives the key without the tenant and account prefix, while lpush
                // and rpop send the prefixed key to Redis.
                DistributeSessionlessCache distributeSessionlessCache = (DistributeSessionlessCache) chooseCache.invoke(cache, cacheKey);
                return getJedisClient(distributeSessionlessCache);
            } else {
                return getJedisClient(cache);
            }
        } catch (Exception e) {
            LOG.info("客户端获取失败{},{}", className, e);
            return null;
        }
    }

    private static boolean isXCacheWhiteListCacheWrapper(String className) {
        return "kd.bos.cache.XCacheWhiteListCacheWrapper".equals(className);
    }

    /**
     * Reaches the client by calling the superclass's private getJedis, then reading the private
     * jedis field of JedisClientWrapper. RedisTracker.getOriginalObject removes any tracking
     * wrapper, and the result is accepted only as a common, sharded or cluster client. Any other
     * type, or any exception, gives null.
     */
    private static JedisClient getJedisClient(DistributeSessionlessCache distributeSessionlessCache) {
        String className = null;
        try {
            Class<?> classType = distributeSessionlessCache.getClass();
            className = classType.getName();
            //拿到父类对象的属性和方法。
            Class<?> superclassType = classType.getSuperclass();
            Method method = superclassType.getDeclaredMethod("getJedis");
            ReflectionUtils.makeAccessible(method);
            JedisClient client = (JedisClient) method.invoke(distributeSessionlessCache);
            // Clients that are not JedisClientWrapper have no jedis field to read, so they are
            // rejected here.
            if (!(client instanceof JedisClientWrapper)) {
                return null;
            }
            //拿到私有属性
            JedisClientWrapper jedisClientWrapper = (JedisClientWrapper) client;
            Class<?> jedisClientWrapperClass = JedisClientWrapper.class;
            Field field = jedisClientWrapperClass.getDeclaredField("jedis");
            ReflectionUtils.makeAccessible(field);
            Object jedis = field.get(jedisClientWrapper);
            Object originalObject = RedisTracker.getOriginalObject(jedis);
            if (originalObject instanceof CommonJedisClient) {
                return (CommonJedisClient) originalObject;
            } else if (originalObject instanceof ShardedJedisClient) {
                return (ShardedJedisClient) originalObject;
            } else if (originalObject instanceof ClusterJedisClient) {
                return (ClusterJedisClient) originalObject;
            }
            LOG.info("客户端类型错误{}", originalObject);
            return null;
        } catch (Exception e) {
            LOG.info("客户端获取失败{},{}", className, e);
            return null;
        }
    }

    /**
     * Returns the new list length reported by Redis, or -1 when no client is found, the client
     * type is unknown or anything throws. The outer try also catches exceptions raised while
     * closing the client.
     */
    public static Long lpush(String cachekey, String... string) {
        try {
            // try-with-resources closes the client once the command finishes, and it skips close
            // when the client is null.
            try (JedisClient jedisClient = getJedisClient(cachekey)) {
                if (jedisClient != null) {
                    cachekey = getCachePrefix() + cachekey;
                    if (jedisClient instanceof CommonJedisClient) {
                        return ((CommonJedisClient) jedisClient).lpush(cachekey, string);
                    } else if (jedisClient instanceof ShardedJedisClient) {
                        return ((ShardedJedisClient) jedisClient).lpush(cachekey, string);
                    } else if (jedisClient instanceof ClusterJedisClient) {
                        return ((ClusterJedisClient) jedisClient).lpush(cachekey, string);
                    }
                    LOG.info("客户端获取失败{}", jedisClient.getClass().getName());
                } else {
                    LOG.info("客户端获取为空");
                }
                // Reached when the client was null or matched none of the three types.
                return -1L;
            }
        } catch (Exception e) {
            LOG.info("客户端获取失败" + e);
            return -1L;
        }
    }

    /**
     * Returns null when no client or type matches. Unlike lpush, exceptions from the command or
     * from close are not caught here and reach the caller.
     */
    public static String rpop(String cachekey) {
        try (JedisClient jedisClient = getJedisClient(cachekey)) {
            if (jedisClient != null) {
                cachekey = getCachePrefix() + cachekey;
                if (jedisClient instanceof CommonJedisClient) {
                    return jedisClient.rpop(cachekey);
                }

                if (jedisClient instanceof ShardedJedisClient) {
                    return jedisClient.rpop(cachekey);
                }

                if (jedisClient instanceof ClusterJedisClient) {
                    return jedisClient.rpop(cachekey);
                }

                return null;
            }
            return null;
        }
    }
}

/*
 * Checks that every CacheHelper store, including the local cache, the shared cache, sets and
 * queues, is kept per tenant. Data written under tenant t1 is invisible after switching
 * RequestContext to t2 and back again once t1 is restored.
 */
package yem.shmjs.sys.bill.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

class CacheHelperTest {
	private static final RequestContext TENANT1 = new RequestContext(1L, 1L, "t1", "a1", "张三");

	@Test
	void cachesSetsAndQueuesKeptPerTenant() {
		// Clears whatever earlier tests left in the caches.
		CacheFactory.reset();
		RequestContext.set(TENANT1);
		CacheHelper.putLocalCache("local", 5);
		CacheHelper.put("shared", "v1");
		assertEquals(2, CacheHelper.addToSet("set", new String[] {"x", "y"}));
		assertEquals(2L, CacheHelper.lpush("queue", "a", "b"));

		RequestContext.set(new RequestContext(2L, 1L, "t2", "a1", "李四"));
		assertNull(CacheHelper.getLocalCache("local"));
		assertNull(CacheHelper.get("shared"));
		assertEquals(0, CacheHelper.getSetValues("set").length);
		assertNull(CacheHelper.rpop("queue"));

		RequestContext.set(TENANT1);
		assertEquals(5, (Integer) CacheHelper.getLocalCache("local"));
		CacheHelper.removeLocalCache("local");
		assertNull(CacheHelper.getLocalCache("local"));
		// After remove the plain get gives null, but get with true still gives "v1". The same call
		// gives "{}" for a key holding EMPTY_STR locally.
		assertEquals("v1", CacheHelper.get("shared", true));
		CacheHelper.remove("shared");
		assertNull(CacheHelper.get("shared"));
		assertEquals("v1", CacheHelper.get("shared", true));
		CacheHelper.putLocalCache("none", CacheHelper.EMPTY_STR);
		assertEquals("{}", CacheHelper.get("none", true));
		assertArrayEquals(new String[] {"x", "y"}, CacheHelper.getSetValues("set"));
		CacheHelper.removeAllSetValues("set");
		assertEquals(0, CacheHelper.getSetValues("set").length);
		// lpush("a", "b") puts b at the head, so rpop takes a first, then b, then null once the
		// queue is empty.
		assertEquals("a", CacheHelper.rpop("queue"));
		assertEquals("b", CacheHelper.rpop("queue"));
		assertNull(CacheHelper.rpop("queue"));
	}
}

/*
 * Drives PolicyReportUpdateApi the way the host would for a POST. post() finds the handler from
 * the class ApiMapping plus the method ApiPostMapping, parses the JSON body into the handler's
 * parameter type and calls it on a new instance. policy() saves bare numbered policies. The test
 * expects a per-id success map and profit/loss stored at two decimals. It also expects codes 400,
 * 404 and 500 for the failing bodies.
 */
package yem.shmjs.sys.bill.policynumber.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PolicyReportUpdateApiTest {

	/** What the host does for a POST: finds the controller method by its path and binds the request body to its parameter. */
	private static CustomApiResult<?> post(String path, String body) throws Exception {
		// The class path gets a trailing slash, so a path matches only as classValue + "/" +
		// methodValue.
		String base = PolicyReportUpdateApi.class.getAnnotation(ApiMapping.class).value() + "/";
		for (Method m : PolicyReportUpdateApi.class.getMethods()) {
			ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
			if (mapping != null && path.equals(base + mapping.value())) {
				// The generic parameter type keeps any type arguments for fastjson. Casting to
				// Object keeps invoke from spreading the parsed value as varargs.
				return (CustomApiResult<?>) m.invoke(new PolicyReportUpdateApi(), (Object) JSON.parseObject(body, m.getGenericParameterTypes()[0]));
			}
		}
		// An unmapped path throws here, so a mistyped path fails the test instead of yielding
		// null.
		throw new IllegalArgumentException(path);
	}

	private static long policy(String number) {
		DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("yem_bd_policynumber");
		policy.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] {policy});
		return policy.getLong("id");
	}

	@Test
	void profitLossWrittenOntoPolicies() throws Exception {
		Store.clear();
		long first = policy("PN001");
		long second = policy("PN002");
		String path = "policy-report/pl-info-update";

		// Id 999 belongs to neither saved policy and should map to false without failing the
		// batch. 12.345 checks rounding.
		CustomApiResult<?> result = post(path, "[{\"id\":" + first + ",\"value\":12.345},{\"id\":" + second + ",\"value\":3},{\"id\":999,\"value\":1}]");

		assertTrue(result.getStatus());
		assertEquals(Map.of(first, true, second, true, 999L, false), result.getData());
		// assertEquals on BigDecimal compares scale too: 12.345 must become 12.35 and 3 must
		// become 3.00, not 3.
		assertEquals(new BigDecimal("12.35"), Store.find("yem_bd_policynumber", first).getBigDecimal("uav6_profitloss"));
		assertEquals(new BigDecimal("3.00"), Store.find("yem_bd_policynumber", second).getBigDecimal("uav6_profitloss"));
		assertEquals("400", post(path, "[]").getErrorCode());
		// A body whose only id is unknown gives 404, unlike the mixed body above, which succeeds.
		assertEquals("404", post(path, "[{\"id\":999,\"value\":1}]").getErrorCode());
		// With a repeated id the call gives 500, and the next line shows neither value 1 nor 2 was
		// kept.
		assertEquals("500", post(path, "[{\"id\":" + first + ",\"value\":1},{\"id\":" + first + ",\"value\":2}]").getErrorCode());
		assertEquals(new BigDecimal("12.35"), Store.find("yem_bd_policynumber", first).getBigDecimal("uav6_profitloss"));
	}
}

/*
 * Checks the API that an outside system calls with an order id, a hang status and a remark. Both
 * statuses are stored on the bill, and status "A" also moves the draft to status B while "B"
 * leaves it at A. An unknown id still reports success and creates nothing. A missing status fails
 * with code 501 and leaves the bill unchanged.
 */
package yem.shmjs.sys.bill.placeAnOrder.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class placeAnOrderUpdateApiTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/**
	 * Saves a draft order (status A) and returns its key for the API call.
	 */
	private static Object order(String billno) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yem_te_ordercmd");
		bill.set("billno", billno);
		bill.set("billstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill.getPkValue();
	}

	/**
	 * Joins hang status, remark and bill status with slashes for a single comparison.
	 */
	private static String state(Object pk) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "yem_te_ordercmd");
		return bill.getString("yem_hangstatus") + "/" + bill.getString("yem_apiremark") + "/" + bill.getString("billstatus");
	}

	@Test
	void outsideSystemSetsHangStatusAndAllowedOrdersAreSubmitted() {
		Object allowed = order("XD001"), held = order("XD002");
		placeAnOrderUpdateApi api = new placeAnOrderUpdateApi();
		assertEquals("success 成功", api.updatePlace((Long) allowed, "A", "ok").toString());
		assertEquals("success 成功", api.updatePlace((Long) held, "B", "超限").toString());
		assertEquals("A/ok/B", state(allowed));
		assertEquals("B/超限/A", state(held));

		// an unknown id changes nothing; a missing status fails with 501
		assertEquals("success 成功", api.updatePlace(99L, "A", "x").toString());
		CustomApiResult<Object> failed = api.updatePlace((Long) held, null, "x");
		assertEquals("501", failed.getErrorCode());
		assertEquals("B/超限/A", state(held));
		// Exactly two orders exist, so the call for id 99 created no bill.
		assertEquals(2, BusinessDataServiceHelper.load("yem_te_ordercmd", "id", null).length);
	}
}

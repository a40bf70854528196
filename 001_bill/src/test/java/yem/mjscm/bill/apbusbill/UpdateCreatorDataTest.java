/*
 * Checks that the "updatecretor" list operation fills each payable's creator, stock type and row
 * warehouses from its source bill, and leaves out one kind of reversal. The test stores a purchase
 * inbound, an original payable, and three payables that point at them. It selects the three in a
 * list view, runs the operation, and reloads each bill to read what was written. The result counts
 * as not successful yet still shows a per-bill message, so both flags and the exact text are
 * asserted.
 */
package yem.mjscm.bill.apbusbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.mjscm.bill.Records.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;

/** AP provisional payable list operation "updatecretor": UpdateCreatorData (B31). */
class UpdateCreatorDataTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/**
	 * Adds one entry row per value with only the given field set, then saves so the rows get
	 * primary keys that rowId can read back; row i holds values[i].
	 */
	private static DynamicObject withRows(DynamicObject bill, String entry, String field, Object... values) {
		for (Object v : values) {
			bill.getDynamicObjectCollection(entry).addNew().set(field, v);
		}
		return save(bill);
	}

	@Test
	void creatorStockTypeAndWarehousesCopiedFromTheSourceBill() {
		DynamicObject li = obj("bos_user", "name", "Li");
		DynamicObject wang = obj("bos_user", "name", "Wang");
		DynamicObject w1 = obj("bd_warehouse", "number", "W1");
		DynamicObject w2 = obj("bd_warehouse", "number", "W2");
		DynamicObject w3 = obj("bd_warehouse", "number", "W3");
		DynamicObject inbound = withRows(obj("im_purinbill", "billno", "CGRK-1", "creator", li, "yem_stocktype", "A"),
				"billentry", "warehouse", w1, w2);
		DynamicObject original = withRows(obj("ap_busbill", "billno", "B0", "creator", wang, "uav6_stocktype", "B"),
				"entry", "uav6_warehouse", w3);
		// B1 is not a reversal and its source is the inbound; its rows point at inbound row 1, at
		// nothing (0L), then at inbound row 0, so warehouses must be matched by source entry id,
		// not by position.
		DynamicObject b1 = withRows(obj("ap_busbill", "billno", "B1", "isadjust", false, "sourcebilltype", "im_purinbill",
				"sourcebillid", inbound.getPkValue()), "entry", "e_srcentryid", rowId(inbound, "billentry", 1), 0L, rowId(inbound, "billentry", 0));
		// B2 is a reversal whose source is another payable, so its values come from B0's creator,
		// uav6_stocktype and uav6_warehouse instead of the inbound's yem_stocktype and warehouse.
		DynamicObject b2 = withRows(obj("ap_busbill", "billno", "B2", "isadjust", true, "sourcebilltype", "ap_busbill",
				"sourcebillid", original.getPkValue()), "entry", "e_srcentryid", rowId(original, "entry", 0));
		DynamicObject b3 = withRows(obj("ap_busbill", "billno", "B3", "isadjust", true, "sourcebilltype", "im_purinbill",
				"sourcebillid", inbound.getPkValue()), "entry", "e_srcentryid", rowId(inbound, "billentry", 0));

		View list = View.list("ap_busbill");
		// Selected as B3, B2, B1, yet the expected message names B1 before B2 and has no line for
		// B3.
		list.select(b3.getPkValue(), b2.getPkValue(), b1.getPkValue());
		OperationResult result = list.invokeOperation("updatecretor");
		assertFalse(result.isSuccess());
		assertTrue(result.isShowMessage());
		assertEquals("非冲回单:B1,更新成功\n冲回单:B2,更新成功\n", result.getMessage());

		DynamicObject s1 = reload(b1);
		assertEquals(li.getPkValue(), s1.getLong("creator"));
		assertEquals("A", s1.getString("uav6_stocktype"));
		DynamicObjectCollection rows = s1.getDynamicObjectCollection("entry");
		// Row 0 gets W2 through inbound row 1, row 1 with source id 0 gets no warehouse, and row 2
		// gets W1 through inbound row 0.
		assertEquals(w2.getPkValue(), rows.get(0).getLong("uav6_warehouse"));
		assertEquals(0L, rows.get(1).getLong("uav6_warehouse"));
		assertEquals(w1.getPkValue(), rows.get(2).getLong("uav6_warehouse"));
		DynamicObject s2 = reload(b2);
		assertEquals(wang.getPkValue(), s2.getLong("creator"));
		assertEquals("B", s2.getString("uav6_stocktype"));
		assertEquals(w3.getPkValue(), s2.getDynamicObjectCollection("entry").get(0).getLong("uav6_warehouse"));
		// a reversal bill sourced from a purchase inbound is left alone
		DynamicObject s3 = reload(b3);
		// getLong gives 0 for a reference that was never set, so creator and warehouse are both
		// still empty.
		assertEquals(0L, s3.getLong("creator"));
		assertEquals(0L, s3.getDynamicObjectCollection("entry").get(0).getLong("uav6_warehouse"));
	}
}

/*
 * Exercises the invoice application bill: its invoice type through save and reopen, the rules that
 * block deletion, the release of referenced invoices after deletion, and the over-invoicing
 * warning on submit. Bills are built from field/value pairs by set, which also adds entry rows,
 * and are saved straight to the store. onList selects saved bills in a list view, runs an
 * operation and waits for pooled threads before returning. messages groups the result's error
 * texts by bill key. Each test starts from an empty store and cache and a request context whose
 * tenant "t1" and account "a1" also appear in the cache keys of the deletion test.
 */
package yem.shmjs.sys.bill.original.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

class InvoiceApplicationTest {
	/**
	 * Entity key of the invoice application bill, shared by every helper, view and store lookup
	 * here.
	 */
	private static final String BILL = "sim_original_bill";

	@BeforeEach
	void clear() {
		Store.clear();
		CacheFactory.reset();
		// The tenant and account ids given here form the "t1_a1_" prefix of the cache entries
		// written in unsafeDeletionBlocked.
		RequestContext.set(new RequestContext(1L, 1L, "t1", "a1", "张三"));
	}

	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** Sets field/value pairs; an Object[] value adds a row of pairs to the entry of that key. */
	private static DynamicObject set(DynamicObject obj, Object... values) {
		// Walks the varargs two at a time as key then value; an odd count makes values[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			// An Object[] value adds a new row to the entry named by the key and fills it
			// recursively, so repeating a key, as with two "items" pairs, adds rows 0 and 1 in
			// order.
			if (values[i + 1] instanceof Object[]) {
				set(obj.getDynamicObjectCollection((String) values[i]).addNew(), (Object[]) values[i + 1]);
			} else {
				obj.set((String) values[i], values[i + 1]);
			}
		}
		return obj;
	}

	private static DynamicObject save(String entity, Object... values) {
		return save(set(BusinessDataServiceHelper.newDynamicObject(entity), values));
	}

	/** A saved invoice application of the status, source type and confirm state, with more pairs. */
	private static DynamicObject application(String status, String sourceType, String confirm, Object... values) {
		// The status, source type and confirm state are set first, so a later pair with the same
		// key in values replaces them.
		return save(set(set(BusinessDataServiceHelper.newDynamicObject(BILL), "billstatus", status, "billsourcetype", sourceType, "confirmstate", confirm), values));
	}

	/**
	 * Returns its arguments as one Object[], which set reads as a single entry row.
	 */
	private static Object[] item(Object... values) {
		return values;
	}

	private static OperationResult onList(String op, DynamicObject... bills) {
		View list = View.list(BILL);
		list.select(java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
		OperationResult result = list.invokeOperation(op);
		// Waits for pooled tasks to finish, so the store reads after the call see any work the
		// operation queued off the calling thread.
		ThreadPools.awaitIdle();
		return result;
	}

	/**
	 * Keeps each bill's messages in arrival order; bills with no error get no key, which is why
	 * the deleted blank bill is absent from the expected map.
	 */
	private static Map<Object, List<String>> messages(OperationResult result) {
		Map<Object, List<String>> out = new HashMap<>();
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			out.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage());
		}
		return out;
	}

	@Test
	void invoiceTypeKeptOnSaveAndShownAgainOnOpen() {
		View form = View.create(BILL);
		// A new form starts with no invoice type; after saving, the stored bill carries the chosen
		// "026" in uav6_invoicetype.
		assertNull(form.getModel().getValue("invoicetype"));
		form.getModel().setValue("invoicetype", "026");
		assertTrue(form.invokeOperation("save").isSuccess());
		DynamicObject saved = Store.find(BILL, form.getModel().getDataEntity().getPkValue());
		assertEquals("026", saved.getString("uav6_invoicetype"));

		// On reopen, the form-saved bill shows its stored "026" rather than the plain field's
		// "004". The audited bill shows its plain "004" despite a stored "026", and the bill with
		// no stored type shows "004".
		save(set(saved, "invoicetype", "004"));
		DynamicObject audited = application("C", "A", "0", "invoicetype", "004", "uav6_invoicetype", "026");
		DynamicObject untyped = application("A", "A", "0", "invoicetype", "004");
		assertEquals("026", View.edit(BILL, saved.getPkValue()).getModel().getValue("invoicetype"));
		assertEquals("004", View.edit(BILL, audited.getPkValue()).getModel().getValue("invoicetype"));
		assertEquals("004", View.edit(BILL, untyped.getPkValue()).getModel().getValue("invoicetype"));
	}

	@Test
	void unsafeDeletionBlocked() {
		// Each bill breaks a different deletion rule. linked has an invoice relation and a busy
		// cache mark, reissued has an undeleted reissue relation, audited has status C and a busy
		// mark, and applied has confirm state 1. Only blank, with an empty status, breaks none.
		DynamicObject org = save("bos_org", "name", "上海公司");
		DynamicObject linked = application("A", "A", "0", "orgid", org, "billno", "KP1");
		DynamicObject reissued = application("A", "C", "0");
		DynamicObject audited = application("C", "A", "0");
		DynamicObject applied = application("A", "A", "1");
		DynamicObject blank = application("", "A", "0");
		save("sim_bill_inv_relation", "sbillid", linked.getPkValue());
		save("sim_bill_relation", "sbillid", reissued.getPkValue(), "tbillid", 7L);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc");
		// Busy marks: one key joins the prefix, the org key, "!!!" and bill number KP1, the other
		// joins the prefix, the bill key and "workbench"; each makes the busy message come first
		// for that bill.
		cache.put("t1_a1_" + org.getPkValue() + "!!!KP1", "1");
		cache.put("t1_a1_" + audited.getPkValue() + "workbench", "1");

		OperationResult result = onList("delete", linked, reissued, audited, applied, blank);

		// One failing bill makes the whole result unsuccessful, though blank is still deleted and
		// the failed bills stay stored.
		assertFalse(result.isSuccess());
		String busy = "删除失败，开票申请单正在开票处理中，无法删除";
		assertEquals(Map.of(linked.getPkValue(), List.of(busy, "删除失败，单据已关联发票，无法删除"),
				reissued.getPkValue(), List.of("删除失败，对应重开单未删除，请先删除重开单"),
				audited.getPkValue(), List.of(busy, "删除失败，暂存或无需审批的才能删除"),
				applied.getPkValue(), List.of("删除失败，只有未申请的才能删除")), messages(result));
		assertEquals(List.of(blank.getPkValue()), result.getSuccessPkIds());
		assertNull(Store.find(BILL, blank.getPkValue()));
		assertNotNull(Store.find(BILL, linked.getPkValue()));
	}

	@Test
	void invoicesReleasedAfterDeletion() {
		// plain and kept are occupied invoices matched by code and number. blue has two lines
		// whose remaining red amount and tax start at 100/13 and 50/5.
		DynamicObject plain = save("sim_vatinvoice", "invoicecode", "031001", "invoiceno", "1234", "occupystatus", "1");
		DynamicObject blue = save("sim_vatinvoice", "invoicecode", "031001", "invoiceno", "5678", "occupystatus", "1",
				"items", item("itemremainredamount", new BigDecimal("100"), "itemremainredtax", new BigDecimal("13")),
				"items", item("itemremainredamount", new BigDecimal("50"), "itemremainredtax", new BigDecimal("5")));
		DynamicObject kept = save("sim_vatinvoice", "invoicecode", "031001", "invoiceno", "9999", "occupystatus", "1");
		// Line ids are read after saving, since the save assigns the entry row ids the red bill
		// refers to.
		long line1 = blue.getDynamicObjectCollection("items").get(0).getLong("id");
		long line2 = blue.getDynamicObjectCollection("items").get(1).getLong("id");
		String items = "sim_original_bill_item";
		// invalid (source C) refers to plain and red (source B) refers to blue's lines, while own
		// (source A) refers to kept.
		DynamicObject invalid = application("A", "C", "0", "invoicecode", "031001", "invoiceno", "1234");
		DynamicObject red = application("A", "B", "0", "blueinvoicecode", "031001", "blueinvoiceno", "5678",
				items, item("blueinvoiceitemid", line1, "amount", new BigDecimal("30"), "tax", new BigDecimal("3.9")),
				items, item("blueinvoiceitemid", line1, "amount", new BigDecimal("10"), "tax", new BigDecimal("1.3")),
				items, item("blueinvoiceitemid", line2, "amount", new BigDecimal("10"), "tax", new BigDecimal("1")),
				items, item("blueinvoiceitemid", line2, "amount", new BigDecimal("-10"), "tax", new BigDecimal("2")));
		DynamicObject own = application("A", "A", "0", "invoicecode", "031001", "invoiceno", "9999");
		// Relation rows point at the two deleted source C and B bills and at an unrelated target
		// 42.
		for (Object target : new Object[] {invalid.getPkValue(), red.getPkValue(), 42L}) {
			save("sim_bill_relation", "sbillid", 7L, "tbillid", target);
		}

		assertTrue(onList("delete", invalid, red, own).isSuccess());

		// Only the invoices referenced by the source C and B bills are released; kept, referenced
		// by the source A bill, stays occupied.
		assertEquals("0", Store.find("sim_vatinvoice", plain.getPkValue()).getString("occupystatus"));
		assertEquals("1", Store.find("sim_vatinvoice", kept.getPkValue()).getString("occupystatus"));
		DynamicObject released = Store.find("sim_vatinvoice", blue.getPkValue());
		assertEquals("0", released.getString("occupystatus"));
		DynamicObject item1 = released.getDynamicObjectCollection("items").get(0);
		DynamicObject item2 = released.getDynamicObjectCollection("items").get(1);
		assertEquals("60 7.8 50 5", item1.getBigDecimal("itemremainredamount") + " " + item1.getBigDecimal("itemremainredtax") + " "
				+ item2.getBigDecimal("itemremainredamount") + " " + item2.getBigDecimal("itemremainredtax"));
		List<DynamicObject> relations = Store.all("sim_bill_relation");
		// Relations whose target was deleted are removed; only the one pointing at 42 remains.
		assertEquals(1, relations.size());
		assertEquals(42L, relations.get(0).getLong("tbillid"));
	}

	@Test
	void invoicedAboveReceivedWarnedOnSubmit() {
		// Received quantities per lot: L1 12, L2 100.
		save("ap_finapbill", "detailentry", item("uav6_lotnumber", "L1", "quantity", new BigDecimal("12")),
				"detailentry", item("uav6_lotnumber", "L2", "quantity", new BigDecimal("100")));
		String items = "sim_original_bill_item";
		// Existing applications on lot L1: 5 on a status B bill and 50 on a status A bill; L9 has
		// no receipt.
		application("B", "A", "0", items, item("uav6_lotnumber", "L1", "num", 5), items, item("uav6_lotnumber", "L9", "num", 99));
		application("A", "A", "0", items, item("uav6_lotnumber", "L1", "num", 50));
		// a new application, its lot row typed
		View form = View.create(BILL);
		// Bill source "1" puts this bill under the check, while manual's source "6" leaves
		// uav6_excessinvtickets unset.
		form.getModel().setValue("billsource", "1");
		form.getModel().createNewEntryRow(items);
		form.getModel().setValue("uav6_lotnumber", "L1", 0);
		form.getModel().setValue("num", 10, 0);
		assertTrue(form.invokeOperation("save").isSuccess());
		DynamicObject over = form.getModel().getDataEntity();
		DynamicObject under = application("A", "A", "0", "billsource", "1", items, item("uav6_lotnumber", "L2", "num", 20));
		DynamicObject manual = application("A", "A", "0", "billsource", "6", items, item("uav6_lotnumber", "L1", "num", 1000));

		OperationResult result = onList("submit", over, under, manual);

		assertTrue(result.isSuccess());
		// The expected 15 is this bill's 10 plus the status B bill's 5, ignoring the status A
		// bill's 50, and 15 exceeds 12. The message is only a warning: the result succeeds and the
		// bill is still submitted to status B.
		assertEquals(Map.of(over.getPkValue(), List.of("开票数量15大于收票数量12，请确认！！！")), messages(result));
		DynamicObject warned = Store.find(BILL, over.getPkValue());
		assertEquals(Boolean.TRUE, warned.get("uav6_excessinvtickets"));
		assertEquals("B", warned.getString("billstatus"));
		// under's 20 on lot L2 stays within 100, so its flag is set to false rather than left
		// unset.
		assertEquals(Boolean.FALSE, Store.find(BILL, under.getPkValue()).get("uav6_excessinvtickets"));
		assertNull(Store.find(BILL, manual.getPkValue()).get("uav6_excessinvtickets"));
	}
}

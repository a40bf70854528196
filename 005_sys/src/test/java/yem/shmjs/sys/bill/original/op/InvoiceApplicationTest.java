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
	private static final String BILL = "sim_original_bill";

	@BeforeEach
	void clear() {
		Store.clear();
		CacheFactory.reset();
		RequestContext.set(new RequestContext(1L, 1L, "t1", "a1", "张三"));
	}

	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** An object of the entity with the given field/value pairs, saved. */
	private static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return save(obj);
	}

	/** An invoice application (not yet saved) with item rows of the given field/value pairs. */
	private static DynamicObject application(String status, String sourceType, String confirm, Object[]... items) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billstatus", status);
		bill.set("billsourcetype", sourceType);
		bill.set("confirmstate", confirm);
		for (Object[] item : items) {
			DynamicObject row = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
			for (int i = 0; i < item.length; i += 2) {
				row.set((String) item[i], item[i + 1]);
			}
		}
		return bill;
	}

	private static OperationResult onList(String op, DynamicObject... bills) {
		View list = View.list(BILL);
		list.select(java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
		OperationResult result = list.invokeOperation(op);
		ThreadPools.awaitIdle();
		return result;
	}

	private static Map<Object, List<String>> messages(OperationResult result) {
		Map<Object, List<String>> out = new HashMap<>();
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			out.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage());
		}
		return out;
	}

	private static boolean same(String expected, BigDecimal actual) {
		return new BigDecimal(expected).compareTo(actual) == 0;
	}

	@Test
	void invoiceTypeKeptOnSaveAndShownAgainOnOpen() {
		View form = View.create(BILL);
		assertNull(form.getModel().getValue("invoicetype"));
		form.getModel().setValue("invoicetype", "026");
		assertTrue(form.invokeOperation("save").isSuccess());
		DynamicObject saved = Store.find(BILL, form.getModel().getDataEntity().getPkValue());
		assertEquals("026", saved.getString("uav6_invoicetype"));

		saved.set("invoicetype", "004");
		save(saved);
		DynamicObject audited = save(application("C", "A", "0"));
		audited.set("invoicetype", "004");
		audited.set("uav6_invoicetype", "026");
		save(audited);
		DynamicObject untyped = save(application("A", "A", "0"));
		untyped.set("invoicetype", "004");
		save(untyped);
		assertEquals("026", View.edit(BILL, saved.getPkValue()).getModel().getValue("invoicetype"));
		assertEquals("004", View.edit(BILL, audited.getPkValue()).getModel().getValue("invoicetype"));
		assertEquals("004", View.edit(BILL, untyped.getPkValue()).getModel().getValue("invoicetype"));
	}

	@Test
	void unsafeDeletionBlocked() {
		DynamicObject org = save("bos_org", "name", "上海公司");
		DynamicObject linked = application("A", "A", "0");
		linked.set("orgid", org);
		linked.set("billno", "KP1");
		save(linked);
		DynamicObject reissued = save(application("A", "C", "0"));
		DynamicObject audited = save(application("C", "A", "0"));
		DynamicObject applied = save(application("A", "A", "1"));
		DynamicObject blank = save(application("", "A", "0"));
		save("sim_bill_inv_relation", "sbillid", linked.getPkValue());
		save("sim_bill_relation", "sbillid", reissued.getPkValue(), "tbillid", 7L);
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc").put("t1_a1_" + org.getPkValue() + "!!!KP1", "1");
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc").put("t1_a1_" + audited.getPkValue() + "workbench", "1");

		OperationResult result = onList("delete", linked, reissued, audited, applied, blank);

		assertFalse(result.isSuccess());
		Map<Object, List<String>> messages = messages(result);
		assertEquals(List.of("删除失败，开票申请单正在开票处理中，无法删除", "删除失败，单据已关联发票，无法删除"), messages.get(linked.getPkValue()));
		assertEquals(List.of("删除失败，对应重开单未删除，请先删除重开单"), messages.get(reissued.getPkValue()));
		assertEquals(List.of("删除失败，开票申请单正在开票处理中，无法删除", "删除失败，暂存或无需审批的才能删除"), messages.get(audited.getPkValue()));
		assertEquals(List.of("删除失败，只有未申请的才能删除"), messages.get(applied.getPkValue()));
		assertEquals(List.of(blank.getPkValue()), result.getSuccessPkIds());
		assertNull(Store.find(BILL, blank.getPkValue()));
		assertNotNull(Store.find(BILL, linked.getPkValue()));
	}

	@Test
	void invoicesReleasedAfterDeletion() {
		DynamicObject plain = save("sim_vatinvoice", "invoicecode", "031001", "invoiceno", "1234", "occupystatus", "1");
		DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
		blue.set("invoicecode", "031001");
		blue.set("invoiceno", "5678");
		blue.set("occupystatus", "1");
		for (String[] amounts : new String[][] {{"100", "13"}, {"50", "5"}}) {
			DynamicObject item = blue.getDynamicObjectCollection("items").addNew();
			item.set("itemremainredamount", new BigDecimal(amounts[0]));
			item.set("itemremainredtax", new BigDecimal(amounts[1]));
		}
		save(blue);
		DynamicObject kept = save("sim_vatinvoice", "invoicecode", "031001", "invoiceno", "9999", "occupystatus", "1");
		long line1 = blue.getDynamicObjectCollection("items").get(0).getLong("id");
		long line2 = blue.getDynamicObjectCollection("items").get(1).getLong("id");

		DynamicObject invalid = application("A", "C", "0");
		invalid.set("invoicecode", "031001");
		invalid.set("invoiceno", "1234");
		save(invalid);
		DynamicObject red = application("A", "B", "0",
				new Object[] {"blueinvoiceitemid", line1, "amount", new BigDecimal("30"), "tax", new BigDecimal("3.9")},
				new Object[] {"blueinvoiceitemid", line1, "amount", new BigDecimal("10"), "tax", new BigDecimal("1.3")},
				new Object[] {"blueinvoiceitemid", line2, "amount", new BigDecimal("10"), "tax", new BigDecimal("1")},
				new Object[] {"blueinvoiceitemid", line2, "amount", new BigDecimal("-10"), "tax", new BigDecimal("2")});
		red.set("blueinvoicecode", "031001");
		red.set("blueinvoiceno", "5678");
		save(red);
		DynamicObject own = application("A", "A", "0");
		own.set("invoicecode", "031001");
		own.set("invoiceno", "9999");
		save(own);
		save("sim_bill_relation", "sbillid", 7L, "tbillid", invalid.getPkValue());
		save("sim_bill_relation", "sbillid", 7L, "tbillid", red.getPkValue());
		save("sim_bill_relation", "sbillid", 7L, "tbillid", 42L);

		assertTrue(onList("delete", invalid, red, own).isSuccess());

		assertEquals("0", Store.find("sim_vatinvoice", plain.getPkValue()).getString("occupystatus"));
		assertEquals("1", Store.find("sim_vatinvoice", kept.getPkValue()).getString("occupystatus"));
		DynamicObject released = Store.find("sim_vatinvoice", blue.getPkValue());
		assertEquals("0", released.getString("occupystatus"));
		DynamicObject item1 = released.getDynamicObjectCollection("items").get(0);
		DynamicObject item2 = released.getDynamicObjectCollection("items").get(1);
		assertTrue(same("60", item1.getBigDecimal("itemremainredamount")) && same("7.8", item1.getBigDecimal("itemremainredtax")));
		assertTrue(same("50", item2.getBigDecimal("itemremainredamount")) && same("5", item2.getBigDecimal("itemremainredtax")));
		List<DynamicObject> relations = Store.all("sim_bill_relation");
		assertEquals(1, relations.size());
		assertEquals(42L, relations.get(0).getLong("tbillid"));
	}

	@Test
	void invoicedAboveReceivedWarnedOnSubmit() {
		DynamicObject payable = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
		for (Object[] line : new Object[][] {{"L1", 12}, {"L2", 100}}) {
			DynamicObject row = payable.getDynamicObjectCollection("detailentry").addNew();
			row.set("uav6_lotnumber", line[0]);
			row.set("quantity", new BigDecimal(line[1].toString()));
		}
		save(payable);
		save(application("B", "A", "0", new Object[] {"uav6_lotnumber", "L1", "num", 5}, new Object[] {"uav6_lotnumber", "L9", "num", 99}));
		save(application("A", "A", "0", new Object[] {"uav6_lotnumber", "L1", "num", 50}));
		DynamicObject over = application("A", "A", "0", new Object[] {"uav6_lotnumber", "L1", "num", 10});
		DynamicObject under = application("A", "A", "0", new Object[] {"uav6_lotnumber", "L2", "num", 20});
		DynamicObject manual = application("A", "A", "0", new Object[] {"uav6_lotnumber", "L1", "num", 1000});
		over.set("billsource", "1");
		under.set("billsource", "1");
		manual.set("billsource", "6");
		save(over);
		save(under);
		save(manual);

		OperationResult result = onList("submit", over, under, manual);

		assertTrue(result.isSuccess());
		assertEquals(Map.of(over.getPkValue(), List.of("开票数量15大于收票数量12，请确认！！！")), messages(result));
		DynamicObject warned = Store.find(BILL, over.getPkValue());
		assertEquals(Boolean.TRUE, warned.get("uav6_excessinvtickets"));
		assertEquals("B", warned.getString("billstatus"));
		assertEquals(Boolean.FALSE, Store.find(BILL, under.getPkValue()).get("uav6_excessinvtickets"));
		assertNull(Store.find(BILL, manual.getPkValue()).get("uav6_excessinvtickets"));
	}
}

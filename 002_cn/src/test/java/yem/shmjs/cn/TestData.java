package yem.shmjs.cn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/** Data stored the way the project stores it, and operations run on it, for the tests of 002_cn. */
public final class TestData {

	private TestData() {
	}

	/** A new object with field/value pairs (an int becomes an amount), not saved. */
	public static DynamicObject bill(String entity, Object... kv) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
	}

	public static DynamicObject obj(String entity, Object... kv) {
		return save(bill(entity, kv));
	}

	public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
	}

	/** A saved object with its header pairs and one entry row per pair list. */
	public static DynamicObject doc(String entity, Object[] head, String entry, Object[]... rows) {
		DynamicObject bill = bill(entity, head);
		for (Object[] r : rows) {
			row(bill, entry, r);
		}
		return save(bill);
	}

	public static Object[] kv(Object... kv) {
		return kv;
	}

	public static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	public static DynamicObject load(DynamicObject obj) {
		return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
	}

	/** Runs an operation on the stored bill, as a list toolbar does. */
	public static OperationResult run(String op, DynamicObject bill) {
		return OperationServiceHelper.executeOperate(op, bill.getDynamicObjectType().getName(), new Object[] {bill.getPkValue()}, OperateOption.create());
	}

	public static void ok(String op, DynamicObject bill) {
		OperationResult result = run(op, bill);
		assertTrue(result.isSuccess(), result.getMessage());
	}

	public static void fails(String message, String op, DynamicObject bill) {
		OperationResult result = run(op, bill);
		assertFalse(result.isSuccess());
		assertEquals(message, result.getMessage());
	}

	public static void assertAmount(Object expected, Object actual) {
		assertEquals(0, dec(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
	}

	public static BigDecimal dec(Object v) {
		return new BigDecimal(v.toString());
	}

	/** A base-data item known by its number (natures of payment and receipt). */
	public static DynamicObject nature(String number) {
		return obj("ar_payproperty", "number", number);
	}

	/** A purchase contract; as a reference its number is its bill number. */
	public static DynamicObject contract(String billno, Object... kv) {
		return save(set(bill("yem_cnb_purcontract", "billno", billno, "number", billno), kv));
	}

	/** An audited main credit line of a customer (A) or supplier (B). */
	public static void creditLine(String type, DynamicObject counterparty, DynamicObject currency, int amount) {
		obj("yem_cr_creditlimit", "yem_type", type, "yem_cusorsupn", counterparty.getDynamicObjectType().getName(), "yem_tradername", counterparty,
				"yem_currency", currency, "yem_amount", dec(amount), "yem_ismain", true, "billstatus", "C");
	}

	public static BigDecimal remain(String type, DynamicObject counterparty, DynamicObject currency) {
		return CreditapplyforUtils.quireRemainLiness(type, counterparty, currency);
	}

	private static DynamicObject set(DynamicObject obj, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1] instanceof Integer ? dec(kv[i + 1]) : kv[i + 1]);
		}
		return obj;
	}
}

package yem.shmjs.cn;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/** Data stored the way the project stores it, for the tests of 002_cn. */
public final class TestData {

	private TestData() {
	}

	/** A new object with the given field/value pairs, not saved. */
	public static DynamicObject bill(String entity, Object... kv) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
	}

	/** A saved object with the given field/value pairs. */
	public static DynamicObject obj(String entity, Object... kv) {
		return save(bill(entity, kv));
	}

	/** Adds an entry row. */
	public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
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

	public static BigDecimal dec(Object v) {
		return new BigDecimal(v.toString());
	}

	/** A base-data item known by its number (natures of payment and receipt). */
	public static DynamicObject nature(String number) {
		return obj("yem_naturetype", "number", number);
	}

	/** A purchase contract; its number as a reference is its bill number. */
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

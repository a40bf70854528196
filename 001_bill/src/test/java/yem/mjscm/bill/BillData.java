package yem.mjscm.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stores test data the way the project does, and reads back the credit records of a bill. */
public final class BillData {

	private BillData() {
	}

	public static BigDecimal bd(String value) {
		return new BigDecimal(value);
	}

	/** A new object of the entity with the given field/value pairs. */
	public static DynamicObject bill(String entity, Object... kv) {
		return fill(BusinessDataServiceHelper.newDynamicObject(entity), kv);
	}

	public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
		return fill(bill.getDynamicObjectCollection(entry).addNew(), kv);
	}

	private static DynamicObject fill(DynamicObject obj, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	public static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	public static DynamicObject base(String entity, String name) {
		return save(bill(entity, "number", name, "name", name));
	}

	/** An audited main credit line of a customer (A) or supplier (B). */
	public static void line(String type, DynamicObject party, DynamicObject currency, String amount) {
		save(bill("yem_cr_creditlimit", "yem_type", type, "yem_cusorsupn", party.getDynamicObjectType().getName(),
				"yem_tradername", party, "yem_currency", currency, "yem_amount", bd(amount), "yem_ismain", true, "billstatus", "C"));
	}

	/** The bill's occupy (A) and release (B) records in order, e.g. "B8,A56". */
	public static String details(DynamicObject bill) {
		return Arrays.stream(BusinessDataServiceHelper.load("yem_cr_creditdetail", "yem_type,yem_amount",
				new QFilter("yem_billid", "=", bill.getPkValue()).toArray()))
				.map(d -> d.getString("yem_type") + d.getBigDecimal("yem_amount").stripTrailingZeros().toPlainString())
				.collect(Collectors.joining(","));
	}

	/** The values as text joined by commas: amounts without trailing zeros, references as their pk. */
	public static String text(DynamicObject obj, String... keys) {
		return Arrays.stream(keys).map(k -> {
			Object v = obj.get(k);
			return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
					: v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
		}).collect(Collectors.joining(","));
	}

	public static String status(DynamicObject bill) {
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName()).getString("billstatus");
	}
}

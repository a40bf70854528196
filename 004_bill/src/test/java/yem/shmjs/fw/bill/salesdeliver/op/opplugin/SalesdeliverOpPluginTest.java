/*
 * Tests the sales delivery operations through the operation service: credit lines are occupied on
 * submit and by occupyorrelease and released on unsubmit and unaudit, and audit pushes an audited
 * sales outbound bill. Its public static save and op are shared by the other test classes. Each
 * test starts from an empty Store holding a CNY currency and a customer whose main, audited credit
 * line is 1000.
 */
package yem.shmjs.fw.bill.salesdeliver.op.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SalesdeliverOpPluginTest {
	private DynamicObject cny;
	/**
	 * The customer with a credit line, reused across the deliveries of a test.
	 */
	private DynamicObject withLine;

	@BeforeEach
	void setUp() {
		Store.clear();
		cny = save("bd_currency", "number", "CNY");
		withLine = save("bd_customer", "name", "甲公司");
		line(withLine, "1000");
	}

	private void line(DynamicObject customer, String amount) {
		// A main credit line of type A for a bd_customer in the given currency, in status C; save
		// turns the amount text into a BigDecimal.
		save("yem_cr_creditlimit", "yem_type", "A", "yem_cusorsupn", "bd_customer", "yem_tradername", customer, "yem_currency", cny,
				"yem_amount", amount, "yem_ismain", true, "billstatus", "C");
	}

	/** Stores an object; a decimal text becomes a BigDecimal. */
	public static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			// Values are read as key, value pairs. Only text made of digits and dots is converted,
			// so "1000" becomes 1000 and "12.5" becomes 12.5, while "C", "-5" and the empty string
			// stay strings. A text like "1.2.3" passes the pattern but makes the BigDecimal
			// constructor throw NumberFormatException.
			obj.set((String) kv[i], kv[i + 1] instanceof String && ((String) kv[i + 1]).matches("[0-9.]+") ? new BigDecimal((String) kv[i + 1]) : kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	public static OperationResult op(String key, DynamicObject d) {
		// Runs the operation on the stored bill by its primary key, not through a form view.
		return OperationServiceHelper.executeOperate(key, "yem_fwb_salesdeliver", new Object[] {d.getPkValue()}, OperateOption.create());
	}

	private DynamicObject delivery(DynamicObject customer, DynamicObject currency, String amount, String status, String... rowQtys) {
		// The header is saved first, with a fresh org and stock type A, then saved again once the
		// rows are added; a null currency is stored as null in yem_fromcurr.
		DynamicObject d = save("yem_fwb_salesdeliver", "org", save("bos_org"), "yem_customer", customer, "yem_fromcurr", currency,
				"yem_amounttaxbase", amount, "billstatus", status, "yem_stocktype", "A");
		for (String qty : rowQtys) {
			DynamicObject row = d.getDynamicObjectCollection("yem_materialentry").addNew();
			// Each row gets a new material numbered "M" plus its qty, e.g. M10.
			row.set("yem_material", save("bd_material", "number", "M" + qty));
			row.set("yem_qty", new BigDecimal(qty));
		}
		SaveServiceHelper.save(new DynamicObject[] {d});
		return d;
	}

	/** The bill's credit records, e.g. "A600,B600" for an occupation of 600 and its release. */
	private static String credit(DynamicObject d) {
		List<String> out = new ArrayList<>();
		// Gives the empty string when the bill has no credit record.
		for (DynamicObject r : BusinessDataServiceHelper.load("yem_cr_creditdetail", "yem_type,yem_amount", new QFilter("yem_billid", "=", d.getPkValue()).toArray())) {
			out.add(r.getString("yem_type") + r.getString("yem_amount"));
		}
		return String.join(",", out);
	}

	@Test
	void submitOccupiesTheCustomersLineAndUnsubmitOrUnauditReleasesIt() {
		DynamicObject d1 = delivery(withLine, cny, "600", "A");
		DynamicObject d2 = delivery(withLine, cny, "300", "A");
		DynamicObject noLine = delivery(save("bd_customer", "name", "乙公司"), cny, "500", "A");
		DynamicObject noCurrency = delivery(withLine, null, "200", "A");
		for (DynamicObject d : new DynamicObject[] {d1, d2, noLine, noCurrency}) {
			// Every submit succeeds, even for a customer without a line or a bill without a
			// currency.
			assertTrue(op("submit", d).isSuccess());
		}
		// Only d1 and d2 get an occupation record; the bills without a line or a currency get
		// none.
		assertEquals("A600|A300||", credit(d1) + "|" + credit(d2) + "|" + credit(noLine) + "|" + credit(noCurrency));

		// d1 has its record: nothing more; noLine, its customer's line set up later, occupies once
		line(noLine.getDynamicObject("yem_customer"), "500");
		for (DynamicObject d : new DynamicObject[] {d1, noLine, noLine}) {
			// The second run on noLine finds its record and adds nothing, and d1 is left as it
			// was.
			assertTrue(op("occupyorrelease", d).isSuccess());
		}
		assertEquals("A600|A500", credit(d1) + "|" + credit(noLine));
		// a submitted bill without its record: 1000 - 600 - 300 = 100 left is not enough for 200
		assertEquals("客商为甲公司的授信额度不足，请检查!", op("occupyorrelease", delivery(withLine, cny, "200", "B")).getMessage());
		assertTrue(op("unsubmit", d1).isSuccess());
		assertTrue(op("unaudit", d2).isSuccess());
		// Each release is a B record of the same amount, added after the A record, which stays.
		assertEquals("A600,B600|A300,B300", credit(d1) + "|" + credit(d2));
	}

	@Test
	void auditPushesAnAuditedSalesOutboundFromTheMainWarehouse() {
		// Two warehouses; the outbound rows must use ZYCK, not W2.
		save("bd_warehouse", "number", "W2");
		save("bd_warehouse", "number", "ZYCK");
		// A submitted delivery (status B) with rows of 10 and 5.
		DynamicObject d = delivery(withLine, cny, "1000", "B", "10", "5");
		DynamicObject match = d.getDynamicObjectCollection("uav6_fwb_match").addNew();
		// The match row points at the first material row by its primary key, with 4 of its 10
		// already out.
		match.set("uav6_materialentryid", d.getDynamicObjectCollection("yem_materialentry").get(0).getPkValue());
		match.set("uav6_qtyc", new BigDecimal("10"));
		match.set("uav6_outboundqtyc", new BigDecimal("4"));
		SaveServiceHelper.save(new DynamicObject[] {d});
		// Audited through an edit view rather than the operation service.
		assertTrue(View.edit("yem_fwb_salesdeliver", d.getPkValue()).invokeOperation("audit").isSuccess());
		// the outbound bill's save wrote the outbound quantities back; the audit keeps them
		DynamicObject audited = Store.find("yem_fwb_salesdeliver", d.getPkValue());
		DynamicObject first = audited.getDynamicObjectCollection("yem_materialentry").get(0);
		// Status C, 4 out and 10 - 4 = 6 not yet out on the first row.
		assertEquals("C:4:6", audited.getString("billstatus") + ":" + first.getBigDecimal("uav6_outboundqty").stripTrailingZeros() + ":"
				+ first.getBigDecimal("uav6_unoutboundqty").stripTrailingZeros());
		DynamicObject[] outs = BusinessDataServiceHelper.load("im_saloutbill", "id", new QFilter("billentry.srcbillid", "=", d.getPkValue()).toArray());
		// The outbound bill is found through its rows' srcbillid; it is audited (C) and has the
		// same customer.
		assertEquals("C" + withLine.getPkValue(), outs[0].getString("billstatus") + outs[0].getString("customer"));
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : outs[0].getDynamicObjectCollection("billentry")) {
			rows.add(row.getString("material.number") + ":" + row.getString("qty") + ":" + row.getString("lotnumber") + ":" + row.getString("warehouse.number"));
		}
		// One outbound row per delivery row, each with the full qty, lot "-" and warehouse ZYCK.
		assertEquals(List.of("M10:10:-:ZYCK", "M5:5:-:ZYCK"), rows);

		// a delivery without rows pushes nothing: back to submitted, no outbound bill
		DynamicObject empty = delivery(withLine, cny, "0", "B");
		// A zero-amount delivery with no rows fails audit with the no-data message.
		assertEquals("销售发货单审核生成销售出库单失败: 没有可下推的数据", op("audit", empty).getMessage());
		assertEquals("B", Store.find("yem_fwb_salesdeliver", empty.getPkValue()).getString("billstatus"));
		// The one outbound bill is the one pushed above; the failed audit added none.
		assertEquals(1, Store.all("im_saloutbill").size());
	}
}

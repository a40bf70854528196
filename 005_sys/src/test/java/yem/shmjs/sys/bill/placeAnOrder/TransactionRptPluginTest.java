/*
 * Checks the transaction report built from audited order commands: filters on business date range,
 * department and buy/sell side, with one output row per matching trade result and its average
 * price. order saves a command with department, contract, futures account F1 and trade result
 * rows. The test sets the report form's filter fields, runs ReportGrid.search and compares each
 * row's bill number, contract, side, open flag and price. Five orders are made so that each filter
 * excludes exactly one of them.
 */
package yem.shmjs.sys.bill.placeAnOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ReportGrid;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransactionRptPluginTest {
	/**
	 * Parses the yyyy-MM-dd strings used both for order business dates and for the report's start
	 * and end filters.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject saved(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * Saves a record with only a number, used here as department or contract.
	 */
	private static DynamicObject base(String entity, String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("number", number);
		return saved(obj);
	}

	/** An order command with its trade results, each {isbuy, isopen, hands, tons per hand, amount}. */
	private DynamicObject order(String billno, String status, String date, DynamicObject dept, DynamicObject contract, Object[]... results)
			throws Exception {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yem_te_ordercmd");
		bill.set("billno", billno);
		bill.set("billstatus", status);
		bill.set("yem_bizdate", day.parse(date));
		bill.set("yem_dept", dept);
		bill.set("yem_constract", contract);
		bill.set("yem_futuresaccount", "F1");
		// Each array is read by position; values go through toString into BigDecimal, so plain int
		// literals in the tests are accepted.
		for (Object[] r : results) {
			DynamicObject row = bill.getDynamicObjectCollection("yem_xdzl_cjjg").addNew();
			row.set("yem_isbuye", r[0]);
			row.set("yem_isopens", r[1]);
			row.set("yem_count", new BigDecimal(r[2].toString()));
			row.set("uav6_tonnageperhand", new BigDecimal(r[3].toString()));
			row.set("uav6_transactionamount", new BigDecimal(r[4].toString()));
		}
		return saved(bill);
	}

	@Test
	void auditedTradesFilteredByDateDepartmentAndSideWithAveragePrice() throws Throwable {
		DynamicObject dept = base("bos_adminorg", "D1"), otherDept = base("bos_adminorg", "D2");
		DynamicObject c31 = base("yem_bd_contractor", "C31"), c32 = base("yem_bd_contractor", "C32");
		// XD001 lies inside the window, and XD002 falls on its last day, so the end bound is
		// inclusive. XD003 falls after the window, XD004 belongs to another department and XD005
		// has status B, so all three are excluded.
		order("XD001", "C", "2024-03-10", dept, c31, new Object[] { "B", "A", 2, 10, 60000 }, new Object[] { "A", "A", 1, 10, 31000 });
		order("XD002", "C", "2024-03-31", dept, c32, new Object[] { "B", "B", 4, 5, 50000 });
		order("XD003", "C", "2024-04-01", dept, c31, new Object[] { "B", "A", 1, 10, 30000 });
		order("XD004", "C", "2024-03-15", otherDept, c31, new Object[] { "B", "A", 1, 10, 30000 });
		order("XD005", "B", "2024-03-15", dept, c31, new Object[] { "B", "A", 1, 10, 30000 });

		// the report form: March, department D1, sell; no contract and an empty account add no condition
		View report = View.create("uav6_transactionrpt");
		report.getModel().setValue("uav6_startdates", day.parse("2024-03-01"));
		report.getModel().setValue("uav6_enddates", day.parse("2024-03-31"));
		report.getModel().setValue("uav6_depts", dept.getPkValue());
		report.getModel().setValue("uav6_futuresaccounts", "");
		// Side "B" keeps only result rows with that side, so XD001's "A"-side row does not appear.
		report.getModel().setValue("uav6_isbuys", "B");
		List<String> rows = new ArrayList<>();
		for (Row r : ReportGrid.search(report).rows()) {
			// Every row must carry the filter department and the account F1 that order always
			// sets.
			assertEquals(dept.getPkValue(), r.getLong("uav6_dept"));
			assertEquals("F1", r.getString("uav6_futuresaccount"));
			rows.add(r.getString("billno") + " " + r.getLong("uav6_constract").equals(c31.getPkValue()) + " " + r.getString("uav6_isbuy")
					+ r.getString("uav6_isopen") + " " + r.getBigDecimal("uav6_averageprice").stripTrailingZeros().toPlainString());
		}
		// Average price is amount over hands times tons per hand: XD001 60000 / (2 × 10) = 3000,
		// XD002 50000 / (4 × 5) = 2500.
		assertEquals("[XD001 true BA 3000, XD002 false BB 2500]", rows.toString());
	}
}

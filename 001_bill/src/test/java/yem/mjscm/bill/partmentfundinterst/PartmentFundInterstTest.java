/*
 * Tests the department fund interest form, which builds one row per day from the first of the
 * month to the business date. Day 1 opens with the occupied amount of the department's earlier
 * record, and each later day opens with the previous day's occupied amount. Receipts and payments
 * of the department that day change the balance, a rate is picked from the enabled fund rate, and
 * the daily interest is worked out. The average occupied amount over the days is stored as well.
 * Setting the business date builds the rows, and the getmxxx operation builds them again after new
 * data.
 */
package yem.mjscm.bill.partmentfundinterst;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PartmentFundInterstTest {
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** Stores an object; texts of dates and of amounts are turned into them. */
	private DynamicObject save(String entity, Object... keyValues) throws Exception {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			String s = String.valueOf(v);
			// A string that looks like yyyy-MM-dd becomes a Date, and one made of digits, dots and
			// an optional minus becomes a BigDecimal, so "3.6" is stored as 3.6 and a flag such as
			// "1" too; other strings and non-strings are kept as given.
			obj.set((String) keyValues[i], !(v instanceof String) ? v : s.matches("\\d{4}-\\d\\d-\\d\\d") ? day.parse(s) : s.matches("-?[\\d.]+") ? new BigDecimal(s) : v);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Saves a cash bill with a business date, status and company-amount flag, then adds one row
	 * per department/amount pair and saves again; each amount must be numeric text.
	 */
	private void cash(String entity, String date, String status, boolean companyAmt, Object... deptAmounts) throws Exception {
		DynamicObject bill = save(entity, "bizdate", date, "billstatus", status, "uav6_companyamt", companyAmt);
		for (int i = 0; i < deptAmounts.length; i += 2) {
			DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
			row.set("uav6_department", deptAmounts[i]);
			row.set("e_actamt", new BigDecimal((String) deptAmounts[i + 1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}

	/**
	 * Saves an earlier interest record of the department with status C, then adds one row per
	 * occupied amount and saves again.
	 */
	private void earlier(DynamicObject dept, String date, String... occupied) throws Exception {
		DynamicObject bill = save("uav6_partmentfundinterst", "yem_department", dept, "yem_bizdate", date, "billstatus", "C");
		for (String amt : occupied) {
			bill.getDynamicObjectCollection("uav6_mjscm_bmzjlxd_mxxx").addNew().set("uav6_occupiedamt", new BigDecimal(amt));
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}

	/**
	 * Writes each row as its date followed by six amounts in fixed order, trailing zeros stripped
	 * so that 0.10 compares as 0.1.
	 */
	private List<String> rows(Model model) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity("uav6_mjscm_bmzjlxd_mxxx")) {
			StringBuilder text = new StringBuilder(day.format(row.getDate("uav6_date")));
			for (String key : new String[] {"uav6_bopoccmoney", "uav6_todayproceed", "uav6_todaypay", "uav6_occupiedamt", "uav6_rate", "uav6_todayinterest"}) {
				text.append(' ').append(row.getBigDecimal(key).stripTrailingZeros().toPlainString());
			}
			rows.add(text.toString());
		}
		return rows;
	}

	@Test
	void dailyRowsAndDailyAverageFromMonthStartToBusinessDate() throws Exception {
		DynamicObject dept = save("bos_adminorg", "name", "D");
		DynamicObject other = save("bos_adminorg", "name", "E");
		// Day 1 is expected to open at 1000, the earlier record's last row, not 700 or the sum
		// 1700; the record of department E plays no part.
		earlier(dept, "2024-02-29", "700", "1000");
		earlier(other, "2024-02-29", "9");
		// Only the 200 row of department D counts; the 999 row belongs to E.
		cash("cas_recbill", "2024-03-02", "C", false, dept, "200", other, "999");
		cash("cas_recbill", "2024-03-01", "C", true, dept, "50");
		// The receipt flagged uav6_companyamt and the status-A receipt are both left out, so day 1
		// has no receipts.
		cash("cas_recbill", "2024-03-01", "A", false, dept, "60");
		// The status-D payment counts on 03-03; the 03-04 payment falls after the business date
		// and is ignored.
		cash("cas_paybill", "2024-03-03", "D", false, dept, "500");
		cash("cas_paybill", "2024-03-04", "C", false, dept, "70");
		// The enabled rate covers March with 3.6 up and 1.8 down; the disabled rate of 9 is not
		// used.
		save("uav6_departmentfundrate", "enable", "1", "uav6_rateup", "3.6", "uav6_ratedown", "1.8", "uav6_effectivitystart", "2024-01-01", "uav6_effectiveend", "2024-12-31");
		save("uav6_departmentfundrate", "enable", "0", "uav6_rateup", "9", "uav6_ratedown", "9", "uav6_effectivitystart", "2024-03-01", "uav6_effectiveend", "2024-03-31");

		View form = View.create("uav6_partmentfundinterst");
		Model model = form.getModel();
		model.setValue("yem_department", dept.getPkValue());
		// the harmless mistake: no business date yet, so no rows
		assertEquals(0, model.getEntryRowCount("uav6_mjscm_bmzjlxd_mxxx"));
		model.setValue("yem_bizdate", day.parse("2024-03-03"));
		// Occupied = opening − receipts + payments, so day 3 is 800 − 0 + 500 = 1300; interest =
		// occupied × rate / 100 / 360, so 1300 × 3.6 / 36000 = 0.13.
		assertEquals(List.of("2024-03-01 1000 0 0 1000 3.6 0.1", "2024-03-02 1000 200 0 800 3.6 0.08", "2024-03-03 800 0 500 1300 3.6 0.13"), rows(model));
		// The average is (1000 + 800 + 1300) / 3 = 1033.33 at two decimals.
		assertEquals(new BigDecimal("1033.33"), model.getValue("uav6_dailyocc"));

		// getmxxx rebuilds the rows; a negative occupation takes the down rate
		cash("cas_recbill", "2024-03-01", "C", false, dept, "3000");
		form.invokeOperation("getmxxx");
		// Day 1 becomes 1000 − 3000 = −2000; below zero the 1.8 rate applies, giving −2000 × 1.8 /
		// 36000 = −0.1.
		assertEquals("2024-03-01 1000 3000 0 -2000 1.8 -0.1", rows(model).get(0));
	}
}

/*
 * Tests the fund rate form. A new record's start date is one day after the end of the latest
 * enabled record, and the field is then locked. With no enabled record, the start date is today
 * and stays editable. Saving is refused when the range overlaps another record, enabled or not,
 * but a record's own range never counts against itself.
 */
package yem.mjscm.bill.departmentfundrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DepartmentFundrateTest {
	/**
	 * Formats and parses calendar days; SimpleDateFormat is not thread-safe, and JUnit makes a new
	 * test instance, so a new format, for each test.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/**
	 * Saves a rate record with a number, an enable flag and an effective range parsed from
	 * yyyy-MM-dd text.
	 */
	private DynamicObject rate(String number, String enable, String start, String end) throws Exception {
		DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("uav6_departmentfundrate");
		rate.set("number", number);
		rate.set("enable", enable);
		rate.set("uav6_effectivitystart", day.parse(start));
		rate.set("uav6_effectiveend", day.parse(end));
		SaveServiceHelper.save(new DynamicObject[] {rate});
		return rate;
	}

	@Test
	void newRecordStartsAfterLatestEnabledRecordAndIsLocked() throws Exception {
		// R3 follows R2 but is disabled, so the expected 2024-07-01 is R2's end 2024-06-30 plus
		// one day, not a date taken from R3.
		rate("R1", "1", "2024-01-01", "2024-03-31");
		rate("R2", "1", "2024-04-01", "2024-06-30");
		rate("R3", "0", "2024-07-01", "2024-12-31");
		View form = View.create("uav6_departmentfundrate");
		assertEquals("2024-07-01", day.format(form.getModel().getValue("uav6_effectivitystart")));
		assertFalse(form.isEnabled("uav6_effectivitystart"));
	}

	@Test
	void withoutEnabledRecordStartIsTodayAndEditable() throws Exception {
		rate("R3", "0", "2024-07-01", "2024-12-31");
		View form = View.create("uav6_departmentfundrate");
		assertEquals(day.format(new Date()), day.format(form.getModel().getValue("uav6_effectivitystart")));
		assertTrue(form.isEnabled("uav6_effectivitystart"));
	}

	@Test
	void saveBlockedWhenRangeOverlapsAnotherRecord() throws Exception {
		rate("R1", "1", "2024-01-01", "2024-03-31");
		rate("R2", "0", "2024-04-01", "2024-06-30");
		View form = View.create("uav6_departmentfundrate");
		form.getModel().setValue("number", "R4");
		// The new range starts on R2's last day, so one shared day counts as an overlap; R2 is
		// disabled yet is the record named.
		form.getModel().setValue("uav6_effectivitystart", day.parse("2024-06-30"));
		form.getModel().setValue("uav6_effectiveend", day.parse("2024-08-31"));
		OperationResult result = form.invokeOperation("save");
		assertFalse(result.isSuccess());
		assertEquals("有效日期与编码为R2的单据有效日期重叠，请检查！", result.getMessage());
	}

	@Test
	void recordResavedWithItsOwnDatesPasses() throws Exception {
		DynamicObject r1 = rate("R1", "1", "2024-01-01", "2024-03-31");
		rate("R2", "1", "2024-04-01", "2024-06-30");
		View form = View.edit("uav6_departmentfundrate", r1.getPkValue());
		// R2 starts the day after R1 ends, so ranges that only touch do not overlap, and R1 is not
		// compared with itself.
		assertTrue(form.invokeOperation("save").isSuccess());
	}
}

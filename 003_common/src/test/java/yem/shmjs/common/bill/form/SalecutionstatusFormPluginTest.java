package yem.shmjs.common.bill.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.host.ReportGrid;
import kd.bos.host.View;

class SalecutionstatusFormPluginTest {

	@Test
	void cellsOfANewContractDoNotMergeIntoTheBlockAbove() {
		View report = View.create("uav6_salecutionstatusrpt");
		List<String> merge = ReportGrid.mergeColumns(report);
		assertEquals(30, merge.size());
		DataSet rows = DataSet.of(new String[] {"uav6_contractbillno", "uav6_org", "uav6_contractqty"}, Arrays.asList(
				new Object[] {"XS001", 100L, new BigDecimal("4")},
				new Object[] {"XS001", 100L, new BigDecimal("4")},
				new Object[] {"XS002", 100L, new BigDecimal("5")}));
		List<Set<String>> noMerge = ReportGrid.fill(report, rows);
		// the first row has no previous number in the page cache; equal numbers merge
		assertTrue(noMerge.get(0).isEmpty());
		assertTrue(noMerge.get(1).isEmpty());
		assertEquals(new LinkedHashSet<>(merge), noMerge.get(2));
		assertEquals("XS002", report.getPageCache().get("srstatusa_prevalue"));
	}
}

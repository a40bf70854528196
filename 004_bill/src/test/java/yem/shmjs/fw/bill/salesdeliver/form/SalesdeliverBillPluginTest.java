/*
 * Exercises the sales delivery form: the splitrow operation, which needs one selected row and
 * opens a dialog asking for a row count, and the F7 filter on the uav6_payer field. Each test
 * starts from an empty Store.
 */
package yem.shmjs.fw.bill.salesdeliver.form;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.fw.bill.salesdeliver.op.opplugin.SalesdeliverOpPluginTest.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;

class SalesdeliverBillPluginTest {
	/**
	 * Link fields set on every row, so the rows a split creates can be checked for the values they
	 * carry.
	 */
	private static final String[] LINKS = {"yem_cobillkey", "yem_cobillno", "yem_cobillid", "yem_coentryid", "yem_srcbillkey",
			"yem_srcbillno", "yem_srcbillid", "yem_srcentryid", "yem_rowclosestatus"};

	@BeforeEach
	void clear() {
		Store.clear();
	}

	@Test
	void selectedRowIsSplitIntoTheCountEnteredInTheDialog() {
		View form = View.create("yem_fwb_salesdeliver");
		for (String qty : new String[] {"100", "50"}) {
			int row = form.getModel().createNewEntryRow("yem_materialentry");
			form.getModel().setValue("yem_qty", new BigDecimal(qty), row);
			for (String link : LINKS) {
				// Every link field of a row holds "L" plus its qty, e.g. "L100" on the 100 row.
				form.getModel().setValue(link, "L" + qty, row);
			}
		}

		// nothing selected: a tip, no dialog
		form.invokeOperation("splitrow");
		assertEquals(List.of("请选择一行数据。"), form.getNotifications());
		assertNull(form.lastChild());

		((EntryGrid) form.getControl("yem_materialentry")).selectRows(0);
		form.invokeOperation("splitrow");
		View dialog = form.lastChild();
		assertEquals("拆分行设置", dialog.getFormShowParameter().getCaption());
		dialog.getModel().setValue("uav6_rowcount", 3);
		// A count of 3 turns row 0 into three rows.
		dialog.click("btnok");

		List<String> rows = new ArrayList<>();
		for (DynamicObject r : form.getModel().getEntryEntity("yem_materialentry")) {
			rows.add(r.getBigDecimal("yem_qty").stripTrailingZeros().toPlainString() + r.getString("yem_srcbillno") + r.getString("yem_rowclosestatus"));
		}
		// Row 0 keeps its 100, and two rows with qty 0 are inserted right after it, carrying its
		// srcbillno and rowclosestatus. The 50 row moves to index 3.
		assertEquals(List.of("100L100L100", "0L100L100", "0L100L100", "50L50L50"), rows);
	}

	@Test
	void payerPickerOffersOnlyAuditedEnabledCustomerAgencies() {
		DynamicObject c1 = save("bd_customer", "name", "甲公司");
		DynamicObject c2 = save("bd_customer", "name", "乙公司");
		DynamicObject c3 = save("bd_customer", "name", "丙公司");
		// Customers 1 and 2 have enabled agency records of customer type in status C. Customer 3
		// has one record of customer type in status A and one of supplier type in status C.
		for (Object[] r : new Object[][] {{"bd_customer", "1", "C", c1}, {"bd_customer", "1", "C", c2}, {"bd_customer", "1", "A", c3},
				{"bd_supplier", "1", "C", c3}}) {
			save("uav6_bd_dsfsfkksba", "uav6_cusorsupn", r[0], "enable", r[1], "status", r[2], "uav6_tradername", r[3]);
		}
		// Collects the filters the payer list would apply, then runs them directly against
		// bd_customer below.
		List<QFilter> filters = View.create("yem_fwb_salesdeliver").f7("uav6_payer").getListFilterParameter().all();
		List<Object> offered = new ArrayList<>();
		Query.load("bd_customer", filters.toArray(new QFilter[0]), null).forEach(c -> offered.add(c.getPkValue()));
		// Customer 3 is left out: its customer-type record is not in status C, and its status C
		// record is of supplier type.
		assertEquals(List.of(c1.getPkValue(), c2.getPkValue()), offered);
	}
}

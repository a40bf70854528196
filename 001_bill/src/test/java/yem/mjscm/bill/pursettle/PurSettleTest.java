/*
 * Exercises the purchase settlement form and its audit and unaudit operations against the
 * in-memory host. Each test starts from an empty Store and builds records with the Records
 * helpers. It then drives a View through field changes, a button click, a child dialog or an
 * operation, and checks entry rows or reloaded records. Local helpers turn amounts and strings
 * into comparable lists, build purchase inbound bills whose goods details derive from a line
 * label, and assemble settlements over contracts. The audit and unaudit tests share the
 * settlements fixture, so the same surrounding settlements feed both sets of expected totals.
 */
package yem.mjscm.bill.pursettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.mjscm.bill.Records.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import yem.mjscm.bill.pursettle.form.PurSettleFormPlugin;

/** Purchase settlement form, warehouse-selection dialog, audit and unaudit (B32-B38). */
class PurSettleTest {

	@BeforeEach
	void clear() {
		// Clearing before every test keeps records saved by one test out of the queries and totals
		// of the next.
		Store.clear();
	}

	private static BigDecimal num(String text) {
		return new BigDecimal(text);
	}

	private static void assertNums(String expected, DynamicObject o, String... keys) {
		List<String> actual = new ArrayList<>();
		for (String k : keys) {
			// Trailing zeros are stripped so a stored 50.00 compares equal to the expected text
			// 50.
			actual.add(o.getBigDecimal(k).stripTrailingZeros().toPlainString());
		}
		// The expected text is split on commas, so "10,5,50" must list one value per key, in the
		// order the keys are given.
		assertEquals(Arrays.asList(expected.split(",")), actual);
	}

	/** Goods details {type, brand, spec, lading, cabinet} of a purchase inbound line. */
	private static List<String> goods(String line) {
		// Each detail is a fixed prefix plus the line label, so label "1" yields A1, B1, S1, BL1,
		// C1, and a test can recompute the values a row should receive.
		return Arrays.asList("A" + line, "B" + line, "S" + line, "BL" + line, "C" + line);
	}

	private static DynamicObject inbound(String... lines) {
		DynamicObject in = bill("im_purinbill");
		for (String l : lines) {
			List<String> g = goods(l);
			addRow(in, "billentry", "yem_materialtype", g.get(0), "yem_brand", g.get(1), "yem_specification", g.get(2),
					"yem_billadingno", g.get(3), "yem_cabinetno", g.get(4));
		}
		// Saved so the inbound lines get row ids that settlement and dialog rows can reference.
		return save(in);
	}

	private static List<String> values(DynamicObject row, String... keys) {
		List<String> out = new ArrayList<>();
		for (String k : keys) {
			out.add(row.getString(k));
		}
		return out;
	}

	@Test
	void contractPickerLimitedToTheDepartmentOnceTradeNatureIsSet() {
		DynamicObject d1 = obj("bos_adminorg", "name", "D1");
		DynamicObject d2 = obj("bos_adminorg", "name", "D2");
		DynamicObject trade = obj("yem_bd_natureoftrade", "number", "01");
		DynamicObject c1 = obj("yem_bd_contractinfor", "yem_ordernum", "PO-1", "uav6_department", d1);
		obj("yem_bd_contractinfor", "yem_ordernum", "PO-2", "uav6_department", d2);
		View form = View.create("yem_sm_pursettlem");
		form.getModel().setValue("yem_department", d1.getPkValue());
		// no trade nature yet: the picker is not narrowed
		assertTrue(form.f7("yem_contractno_ht").getListFilterParameter().getQFilters().isEmpty());

		// Setting the trade nature is what narrows the picker; the returned filters are then run
		// as a real query to see which contracts they let through.
		form.getModel().setValue("yem_natureoftrade", trade.getPkValue());
		List<QFilter> filters = form.f7("yem_contractno_ht").getListFilterParameter().getQFilters();
		// Only PO-1, whose department is D1 like the form's, should pass; PO-2 belongs to D2.
		List<DynamicObject> shown = Query.load("yem_bd_contractinfor", filters.toArray(new QFilter[0]), null);
		assertEquals(1, shown.size());
		assertEquals(c1.getPkValue(), shown.get(0).getPkValue());
	}

	@Test
	void pricingRowsRebuiltFromTheContractsAppraisals() {
		DynamicObject pricing = obj("yem_fw_pointpriccon", "billno", "DJ-1");
		DynamicObject contract = obj("yem_bd_contractinfor", "yem_billid", 2001L, "yem_ordernum", "PO-1");
		DynamicObject other = obj("yem_bd_contractinfor", "yem_billid", 2002L, "yem_ordernum", "PO-2");
		DynamicObject a1 = obj("yem_fw_appraise", "yem_contractbillnum", contract, "uav6_pointpriccon", pricing, "uav6_checkprice", "Zhang",
				"uav6_orderpriqty", num("10"), "uav6_orderprice", num("5"), "uav6_orderpriamt", num("50"));
		DynamicObject a2 = obj("yem_fw_appraise", "yem_contractbillnum", contract, "uav6_checkprice", "Li", "uav6_orderpriqty", num("4"),
				"uav6_orderprice", num("6"), "uav6_orderpriamt", num("24"));
		// An appraisal of the other contract, which must not produce a pricing row.
		obj("yem_fw_appraise", "yem_contractbillnum", other, "uav6_orderpriqty", num("1"));
		DynamicObject bill = bill("yem_sm_pursettlem");
		addRow(bill, "yem_jsgl_htxx");
		addRow(bill, "yem_jsgl_htxx");
		// Of these three pricing rows, the one for contract 2001 and the one without a contract id
		// are gone after the pick, leaving the 3003 row first.
		addRow(bill, "yem_jsgl_djxx", "yem_contractid_dj", 2001L, "yem_amounts_dj", num("1"));
		addRow(bill, "yem_jsgl_djxx", "yem_amounts_dj", num("2"));
		addRow(bill, "yem_jsgl_djxx", "yem_contractid_dj", 3003L, "yem_amounts_dj", num("3"));
		save(bill);

		View form = View.edit("yem_sm_pursettlem", bill.getPkValue());
		// The contract is set on the first contract-information row; contract 2001's appraisals a1
		// and a2 become the new pricing rows after the 3003 row.
		form.getModel().setValue("yem_contractno_ht", contract.getPkValue(), 0);
		DynamicObjectCollection rows = form.getModel().getEntryEntity("yem_jsgl_djxx");
		assertEquals(3, rows.size());
		assertNums("3", rows.get(0), "yem_amounts_dj");
		DynamicObject added = rows.get(1);
		// Ids and numbers are compared as strings, so pk values are concatenated with an empty
		// string.
		assertEquals(Arrays.asList("PO-1", "Zhang", "2001", a1.getPkValue() + "", pricing.getPkValue() + ""),
				values(added, "yem_purchaconnum_dj", "yem_pricedpeople_dj", "yem_contractid_dj", "yem_appraise_dj", "yem_pricecontract_dj"));
		assertNums("10,5,50", added, "yem_inboundquantity_dj", "yem_prices_dj", "yem_amounts_dj");
		assertEquals(a2.getPkValue() + "", rows.get(2).getString("yem_appraise_dj"));
		assertTrue(form.getUpdated().contains("yem_jsgl_djxx"));

		// update info: the contract's rows are replaced, not appended; the row without contract is skipped
		form.itemClick("uav6_updateinfo");
		// Still three rows: the contract's two rows are rebuilt in place after the 3003 row, and
		// the second contract-information row adds nothing.
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("3003", a1.getPkValue() + ""), Arrays.asList(rows.get(0).getString("yem_contractid_dj"),
				rows.get(1).getString("yem_appraise_dj")));
	}

	@Test
	void contractTypeFollowsTradeNature() {
		DynamicObject trade = obj("yem_bd_natureoftrade", "number", "01");
		View form = View.create("yem_sm_pursettlem");
		form.getModel().setValue("yem_natureoftrade", trade.getPkValue());
		// Trade nature number 01 maps to the purchase contract entity.
		assertEquals("yem_cnb_purcontract", form.getModel().getValue("yem_contracttype"));
		// clearing trade nature leaves the contract type
		form.getModel().setValue("yem_contracttype", "other");
		form.getModel().setValue("yem_natureoftrade", null);
		assertEquals("other", form.getModel().getValue("yem_contracttype"));
	}

	@Test
	void goodsDetailsFilledAfterTheWarehouseSelectionCloses() {
		DynamicObject in1 = inbound("1", "2");
		DynamicObject in2 = inbound("3");
		View form = View.create("yem_sm_pursettlem");
		// Rows reference inbound lines out of bill order, plus id 999 that matches no inbound
		// line, so each row must be filled from its own line.
		for (Object id : new Object[] {rowId(in2, "billentry", 0), rowId(in1, "billentry", 0), 999L}) {
			form.getModel().setValue("yem_entryid_rk", id, form.getModel().createNewEntryRow("yem_jsgl_rkxx"));
		}
		// The unmatched third row is given a brand so the test can see it is kept.
		form.getModel().setValue("uav6_brand_rk", "OLD", 2);

		FormShowParameter dialog = new FormShowParameter();
		dialog.setFormId("yem_sm_selectwarehouse");
		Object plugin = form.getPlugins().stream().filter(PurSettleFormPlugin.class::isInstance).findFirst().get();
		// The callback targets the form's own PurSettleFormPlugin with the dialog's form id as
		// action key, so closing the child runs that plugin's close handling.
		dialog.setCloseCallBack(new CloseCallBack(plugin, "yem_sm_selectwarehouse"));
		form.showForm(dialog);
		// Closing with an empty selection still fills the rows, so the details come from the entry
		// ids already on the form.
		form.lastChild().close(new ListSelectedRowCollection());

		DynamicObjectCollection rows = form.getModel().getEntryEntity("yem_jsgl_rkxx");
		String[] keys = {"uav6_materialtype_rk", "uav6_brand_rk", "uav6_specification_rk", "uav6_billadingno_rk", "uav6_cabinetno_rk"};
		assertEquals(Arrays.asList(goods("3"), goods("1"), Arrays.asList("", "OLD", "", "", "")),
				Arrays.asList(values(rows.get(0), keys), values(rows.get(1), keys), values(rows.get(2), keys)));
		assertTrue(form.getUpdated().contains("yem_jsgl_rkxx"));
	}

	@Test
	void warehouseSelectionDialogShowsGoodsDetails() {
		DynamicObject in1 = inbound("1", "2");
		DynamicObject dialog = bill("yem_sm_selectwarehouse");
		// Dialog rows reference the second inbound line, a missing id 999 that carries a brand,
		// and then the first line; the expected lists follow that order.
		addRow(dialog, "yem_entryentity", "yem_entryid_rk", rowId(in1, "billentry", 1));
		addRow(dialog, "yem_entryentity", "yem_entryid_rk", 999L, "uav6_brand", "OLD");
		addRow(dialog, "yem_entryentity", "yem_entryid_rk", rowId(in1, "billentry", 0));
		save(dialog);

		View view = View.edit("yem_sm_selectwarehouse", dialog.getPkValue());
		DynamicObjectCollection rows = view.getModel().getEntryEntity("yem_entryentity");
		String[] keys = {"uav6_materialtype", "uav6_brand", "uav6_specification", "uav6_billadingno", "uav6_cabinetno"};
		assertEquals(Arrays.asList(goods("2"), Arrays.asList("", "OLD", "", "", ""), goods("1")),
				Arrays.asList(values(rows.get(0), keys), values(rows.get(1), keys), values(rows.get(2), keys)));
		assertTrue(view.getUpdated().contains("yem_entryentity"));
	}

	/** Contracts HT-1 and HT-2, other settlements, and bill X naming both contracts and a contract never stored. */
	private DynamicObject[] settlements(String status) {
		// HT-1 has tax amount 700 and payment 300; HT-2 has 1000 and no payment.
		DynamicObject c1 = obj("yem_cnb_purcontract", "billno", "HT-1", "yem_amounttax", num("700"), "uav6_payment", num("300"),
				"uav6_payableamt", num("700"));
		DynamicObject c2 = obj("yem_cnb_purcontract", "billno", "HT-2", "yem_amounttax", num("1000"), "uav6_payableamt", num("1000"));
		// Audited final (C, B) on HT-1 with 500 over 2, audited non-final (C, A) on HT-2 with 400
		// over 4, and submitted (B) on HT-1 with 50 over 1.
		settlement("C", "B", c1, "HT-1", "500", "2");
		settlement("C", "A", c2, "HT-2", "400", "4");
		settlement("B", "B", c1, "HT-1", "50", "1");
		// Bill X settles 300 on HT-1, 100 on HT-2 and 10 on id 9999, which matches no stored
		// contract; its status comes from the caller.
		DynamicObject x = settlement(status, "B", c1, "HT-1", "300", "1", c2, "HT-2", "100", "1", 9999L, "HT-9", "10", "1");
		return new DynamicObject[] {x, c1, c2};
	}

	/** A settlement with rows {contract, contract number, amount, quantity}. */
	private DynamicObject settlement(String status, String finalSettle, Object... rows) {
		DynamicObject bill = bill("yem_sm_pursettlem", "billstatus", status, "yem_isfinalsett", finalSettle, "yem_contracttype", "yem_cnb_purcontract");
		// Rows are read four values at a time, so the varargs length must be a multiple of four.
		for (int i = 0; i < rows.length; i += 4) {
			addRow(bill, "yem_jsgl_htxx", "yem_srcbillid_ht", DynamicObject.toLong(rows[i]), "yem_srcbillno_ht", rows[i + 1],
					"yem_settleamount_ht", num((String) rows[i + 2]), "yem_difqty_ht", num((String) rows[i + 3]));
		}
		return save(bill);
	}

	@Test
	void auditWritesSettledTotalsToEachContract() {
		DynamicObject[] data = settlements("B");
		assertTrue(View.edit("yem_sm_pursettlem", data[0].getPkValue()).invokeOperation("audit").isSuccess());
		// HT-1 adds X's 300 to the audited final 500 for 800 and quantities 1 plus 2 for 3; the
		// submitted 50 is left out, and 800 less the 300 payment gives 500.
		assertNums("800,3,800,500", reload(data[1]), "uav6_settleamt", "uav6_settleqty", "uav6_payableamt", "uav6_remainingamt");
		// total 100 within 1000: the contract's own save plug-in (002_cn) keeps payable 1000 and remaining 1000
		assertNums("100,1,1000,1000", reload(data[2]), "uav6_settleamt", "uav6_settleqty", "uav6_payableamt", "uav6_remainingamt");
	}

	@Test
	void unauditResetsEachContractToTheOtherSettlements() {
		DynamicObject[] data = settlements("C");
		assertTrue(View.edit("yem_sm_pursettlem", data[0].getPkValue()).invokeOperation("unaudit").isSuccess());
		// Without X, HT-1 keeps only the audited final 500 over 2, and payable returns to the 700
		// tax amount.
		assertNums("500,2,700", reload(data[1]), "uav6_settleamt", "uav6_settleqty", "uav6_payableamt");
		// no other qualifying settlement: 0 and 0
		assertNums("0,0", reload(data[2]), "uav6_settleamt", "uav6_settleqty");
	}
}

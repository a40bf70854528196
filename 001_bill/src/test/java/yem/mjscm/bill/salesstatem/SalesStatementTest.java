package yem.mjscm.bill.salesstatem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.mjscm.bill.CreditData.base;
import static yem.mjscm.bill.CreditData.bd;
import static yem.mjscm.bill.CreditData.bill;
import static yem.mjscm.bill.CreditData.details;
import static yem.mjscm.bill.CreditData.line;
import static yem.mjscm.bill.CreditData.row;
import static yem.mjscm.bill.CreditData.save;
import static yem.mjscm.bill.CreditData.status;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SalesStatementTest {
	private static final String STATEMENT = "yem_sm_salesstatem";
	private static final String CK = "yem_sm_salesse_ckxx";

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** A sales-outbound bill with the lines given as field/value lists. */
	private static DynamicObject outbound(String status, String rate, Object[]... lines) {
		DynamicObject out = bill("im_saloutbill", "billno", "XSCK-" + status, "billstatus", status, "exchangerate", bd(rate));
		for (Object[] kv : lines) {
			row(out, "billentry", kv);
		}
		return save(out);
	}

	private static long lineId(DynamicObject out, int i) {
		return out.getDynamicObjectCollection("billentry").get(i).getLong("id");
	}

	private static DynamicObject lineOf(DynamicObject out, int i) {
		return BusinessDataServiceHelper.loadSingle(out.getPkValue(), "im_saloutbill").getDynamicObjectCollection("billentry").get(i);
	}

	private static OperationResult run(String op, DynamicObject... bills) {
		Object[] pks = new Object[bills.length];
		for (int i = 0; i < bills.length; i++) {
			pks[i] = bills[i].getPkValue();
		}
		return OperationServiceHelper.executeOperate(op, STATEMENT, pks, OperateOption.create());
	}

	private static DynamicObject steelOutbound() {
		return outbound("C", "1", new Object[] {"uav6_brand", "BR0"}, new Object[] {"uav6_brand", "BR", "uav6_billadingno", "BL1",
				"uav6_specification", "S1", "uav6_cabinetno", "C1", "uav6_materialtype", "A", "uav6_billableprice", bd("11.30"),
				"amountandtax", bd("113.00")});
	}

	@Test
	void pickingOutboundEntryFillsTheRowFromThatLine() {
		DynamicObject out = steelOutbound();
		IDataModel m = View.create(STATEMENT).getModel();
		m.createNewEntryRow(CK);
		m.createNewEntryRow(CK);
		m.setValue("yem_outbillid", out.getPkValue(), 0);
		m.setValue("yem_entryid", lineId(out, 1), 0);
		assertEquals("BR", m.getValue("uav6_brand", 0));
		assertEquals("BL1", m.getValue("uav6_billadingno", 0));
		assertEquals("S1", m.getValue("uav6_specification", 0));
		assertEquals("C1", m.getValue("uav6_cabinetno", 0));
		assertEquals("A", m.getValue("uav6_materialtype", 0));
		assertEquals(bd("11.30"), m.getValue("uav6_initprice", 0));
		assertEquals(bd("113.00"), m.getValue("uav6_initamount", 0));
		// a row without an outbound bill, or an entry id no line of the bill has, is left as it is
		m.setValue("yem_entryid", lineId(out, 1), 1);
		m.setValue("yem_outbillid", out.getPkValue(), 1);
		m.setValue("yem_entryid", 999L, 1);
		assertNull(m.getValue("uav6_brand", 1));
	}

	@Test
	void pickingContractAppendsPricingRowsFromItsAppraisals() throws Exception {
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-05");
		DynamicObject order = save(bill("yem_cnb_salorder", "billno", "HT-001"));
		DynamicObject other = save(bill("yem_cnb_salorder", "billno", "HT-002"));
		DynamicObject info = save(bill("yem_bd_contractinfor", "number", "HT-001", "yem_billid", order.getPkValue(), "yem_billkey", "yem_cnb_salorder"));
		DynamicObject blank = save(bill("yem_bd_contractinfor", "number", "HT-000", "yem_billid", 0L, "yem_billkey", "yem_cnb_salorder"));
		DynamicObject unit = base("bd_measureunits", "吨");
		DynamicObject point = base("yem_cnb_pointprice", "DJ-1");
		DynamicObject a1 = save(bill("yem_fw_appraise", "yem_corebillid", order.getPkValue(), "uav6_pointpriccon", point, "uav6_orderpriqty", bd("10"),
				"uav6_orderpriunit", unit, "uav6_orderprice", bd("5"), "uav6_orderpriamt", bd("50"), "uav6_checkprice", "张三", "uav6_pricedate", day));
		save(bill("yem_fw_appraise", "yem_corebillid", other.getPkValue(), "uav6_orderpriqty", bd("7")));
		DynamicObject a2 = save(bill("yem_fw_appraise", "yem_corebillid", order.getPkValue(), "uav6_orderpriqty", bd("4"), "uav6_orderprice", bd("6")));

		IDataModel m = View.create(STATEMENT).getModel();
		m.setValue("yem_contractno_xx", blank.getPkValue());
		assertEquals(0, m.getEntryRowCount("yem_sm_salesse_djxx"));
		m.setValue("yem_contractno_xx", info.getPkValue());
		assertEquals(2, m.getEntryRowCount("yem_sm_salesse_djxx"));
		assertEquals("HT-001", m.getValue("yem_purchaconnum_dj", 0));
		assertEquals(a1.getPkValue(), ((DynamicObject) m.getValue("yem_fw_appraise", 0)).getPkValue());
		assertEquals(point.getPkValue(), ((DynamicObject) m.getValue("yem_pricecontract_dj", 0)).getPkValue());
		assertEquals(bd("10"), m.getValue("yem_inboundquantity_dj", 0));
		assertEquals(unit.getPkValue(), ((DynamicObject) m.getValue("yem_units_dj", 0)).getPkValue());
		assertEquals(bd("5"), m.getValue("yem_prices_dj", 0));
		assertEquals(bd("50"), m.getValue("yem_amounts_dj", 0));
		assertEquals("张三", m.getValue("yem_pricedpeople", 0));
		assertEquals(day, m.getValue("yem_pricedate_dj", 0));
		assertEquals(order.getPkValue(), m.getValue("yem_contractid_dj", 0));
		assertEquals(a2.getPkValue(), ((DynamicObject) m.getValue("yem_fw_appraise", 1)).getPkValue());
	}

	@Test
	void selectionFormShowsTheOutboundLinesDescriptiveFields() {
		DynamicObject out = steelOutbound();
		DynamicObject form = bill("yem_sm_selectoutbill");
		row(form, "yem_entryentity", "yem_outbillid", out.getPkValue(), "yem_entryid", lineId(out, 1));
		row(form, "yem_entryentity", "yem_outbillid", 0L, "yem_entryid", lineId(out, 1));
		row(form, "yem_entryentity", "yem_outbillid", out.getPkValue(), "yem_entryid", 999L, "uav6_materialtype", "X", "uav6_brand", "旧",
				"uav6_billadingno", "旧", "uav6_specification", "旧", "uav6_cabinetno", "旧");
		save(form);
		IDataModel m = View.edit("yem_sm_selectoutbill", form.getPkValue()).getModel();
		assertEquals("A", m.getValue("uav6_materialtype", 0));
		assertEquals("BR", m.getValue("uav6_brand", 0));
		assertEquals("BL1", m.getValue("uav6_billadingno", 0));
		assertEquals("S1", m.getValue("uav6_specification", 0));
		assertEquals("C1", m.getValue("uav6_cabinetno", 0));
		assertNull(m.getValue("uav6_brand", 1));
		assertEquals("旧", m.getValue("uav6_brand", 2));
		assertEquals("X", m.getValue("uav6_materialtype", 2));
	}

	@Test
	void submitBlockedWhenContractAmountDiffersFromItsOutboundAmounts() {
		DynamicObject wrong = bill(STATEMENT, "billno", "JS-1", "billstatus", "A");
		row(wrong, "yem_sm_salesse_htxx", "yem_contractno_dd", "HT1", "yem_amountorder", bd("120.75"));
		row(wrong, "yem_sm_salesse_htxx", "yem_contractno_dd", "HT2", "yem_amountorder", bd("50"));
		row(wrong, "yem_sm_salesse_htxx", "yem_contractno_dd", "HT3", "yem_amountorder", bd("9"));
		row(wrong, CK, "yem_constratnumber", "HT1", "yem_amounts", bd("100.5"));
		row(wrong, CK, "yem_constratnumber", "HT1", "yem_amounts", bd("20.25"));
		row(wrong, CK, "yem_constratnumber", "HT2", "yem_amounts", bd("40"));
		row(wrong, CK, "yem_constratnumber", "", "yem_amounts", bd("5"));
		DynamicObject right = bill(STATEMENT, "billno", "JS-2", "billstatus", "A");
		row(right, "yem_sm_salesse_htxx", "yem_contractno_dd", "HT4", "yem_amountorder", bd("30"));
		row(right, CK, "yem_constratnumber", "HT4", "yem_amounts", bd("30.00"));
		save(wrong);
		save(right);
		OperationResult result = run("submit", wrong, right);
		assertFalse(result.isSuccess());
		assertEquals("合同号: HT2合同信息【本次结算金额】与出库信息【本次结算结算】不相等，请检查！", result.getMessage());
		assertEquals("A", status(wrong));
		assertEquals("B", status(right));
	}

	/** A type-B statement settling the given outbound lines: {outbill, entry, amount, qty}. */
	private static DynamicObject statement(String type, String status, Object[]... rows) {
		DynamicObject s = bill(STATEMENT, "billno", "JS-" + type, "billstatus", status, "yem_ispurdetsett", type);
		for (Object[] r : rows) {
			row(s, CK, "yem_outbillid", r[0], "yem_entryid", r[1], "yem_amounts", bd((String) r[2]), "yem_inqtyunsettled", bd((String) r[3]));
		}
		return save(s);
	}

	@Test
	void auditWritesSettlementOntoSalesOutboundLines() {
		DynamicObject out = outbound("C", "2", new Object[] {"qty", bd("10"), "taxrate", bd("13"), "uav6_invoicesnum", bd("2")},
				new Object[] {"qty", bd("4"), "taxrate", bd("13")});
		DynamicObject draft = outbound("B", "1", new Object[] {"qty", bd("3"), "amountandtax", bd("9")});
		DynamicObject s = statement("B", "B", new Object[] {out.getPkValue(), lineId(out, 0), "113", "10"},
				new Object[] {out.getPkValue(), lineId(out, 1), "56.5", "5"}, new Object[] {draft.getPkValue(), lineId(draft, 0), "60", "3"},
				new Object[] {0L, 0L, "1", "1"});
		assertTrue(run("audit", s).isSuccess());
		DynamicObject l1 = lineOf(out, 0);
		assertTrue(l1.getBoolean("uav6_settenden"));
		assertEquals(0, bd("8").compareTo(l1.getBigDecimal("uav6_uninvoicesnum")));
		assertEquals(0, bd("10").compareTo(l1.getBigDecimal("uav6_actualqty")));
		assertEquals(0, bd("113").compareTo(l1.getBigDecimal("amountandtax")));
		assertEquals(bd("11.3000"), l1.getBigDecimal("priceandtax"));
		assertEquals(bd("100.0000"), l1.getBigDecimal("amount"));
		assertEquals(bd("13.0000"), l1.getBigDecimal("taxamount"));
		assertEquals(bd("200.0000"), l1.getBigDecimal("curamount"));
		assertEquals(bd("26.0000"), l1.getBigDecimal("curtaxamount"));
		assertEquals(bd("10.0000"), l1.getBigDecimal("uav6_billableuntaxprice"));
		assertEquals(bd("13.0000"), l1.getBigDecimal("uav6_uninvoicedtaxamt"));
		// the unit price divides by the line quantity, the billable price by the settled quantity
		DynamicObject l2 = lineOf(out, 1);
		assertEquals(bd("14.1250"), l2.getBigDecimal("priceandtax"));
		assertEquals(bd("11.3000"), l2.getBigDecimal("uav6_billableprice"));
		// an outbound bill not yet audited is not touched
		assertEquals(bd("9"), lineOf(draft, 0).getBigDecimal("amountandtax"));
		assertFalse(lineOf(draft, 0).getBoolean("uav6_settenden"));
	}

	@Test
	void unauditClearsTheSettledFlagOfTypeBStatements() {
		DynamicObject out = outbound("C", "1", new Object[] {"uav6_settenden", true, "amountandtax", bd("113")},
				new Object[] {"uav6_settenden", true});
		DynamicObject typeB = statement("B", "C", new Object[] {out.getPkValue(), lineId(out, 0), "113", "10"});
		DynamicObject typeA = statement("A", "C", new Object[] {out.getPkValue(), lineId(out, 1), "50", "5"});
		assertTrue(run("unaudit", typeB, typeA).isSuccess());
		assertFalse(lineOf(out, 0).getBoolean("uav6_settenden"));
		assertEquals(bd("113"), lineOf(out, 0).getBigDecimal("amountandtax"));
		assertTrue(lineOf(out, 1).getBoolean("uav6_settenden"));
	}

	private static DynamicObject creditStatement(DynamicObject customer, DynamicObject currency) {
		DynamicObject s = bill(STATEMENT, "billno", "JS-" + customer.getString("name"), "billstatus", "B", "yem_ispurdetsett", "B",
				"yem_customer", customer, "yem_fromcurr", currency);
		row(s, CK, "yem_inqtyunsettled", bd("10"), "yem_prices", bd("5"), "uav6_initamount", bd("60"));
		row(s, CK, "yem_inqtyunsettled", bd("2"), "yem_prices", bd("3"), "uav6_initamount", bd("8"));
		return save(s);
	}

	@Test
	void creditReleasedAndOccupiedOnAuditUnauditAndOccupyorrelease() {
		DynamicObject cny = base("bd_currency", "CNY");
		DynamicObject acme = base("bd_customer", "ACME");
		DynamicObject tiny = base("bd_customer", "TINY");
		DynamicObject none = base("bd_customer", "NONE");
		line("A", acme, cny, "1000");
		line("A", tiny, cny, "40");
		DynamicObject s = creditStatement(acme, cny);
		// audit releases the last row's initial amount, then occupies Σ unsettled qty × price
		assertTrue(run("audit", s).isSuccess());
		assertEquals("B8,A56", details(s));
		// at status C: released again (a release record exists), occupied again (an occupy record exists)
		assertTrue(run("occupyorrelease", s).isSuccess());
		assertEquals("B8,A56,B8,A56", details(s));
		// unaudit occupies first, then releases
		assertTrue(run("unaudit", s).isSuccess());
		assertEquals("B8,A56,B8,A56,A56,B8", details(s));
		// 40 + 8 released is not more than 56
		DynamicObject short1 = creditStatement(tiny, cny);
		OperationResult result = run("audit", short1);
		assertFalse(result.isSuccess());
		assertEquals("客商为TINY的授信额度不足，请检查!", result.getMessage());
		assertEquals("B", status(short1));
		DynamicObject free = creditStatement(none, cny);
		assertTrue(run("audit", free).isSuccess());
		assertEquals("", details(free));
	}
}

/*
 * Exercises the sales statement form, the outbound-selection form and the statement's submit,
 * audit, unaudit and occupyorrelease operations against the in-memory host. Helpers from BillData
 * build and save bills and render fields as comma-joined text. The run helper executes one
 * operation on the statement entity for the pk values of every given bill through
 * OperationServiceHelper. Outbound lines are reloaded after each operation to read what was
 * written back. The credit test follows one statement through several operations and checks the
 * accumulated credit records after each.
 */
package yem.mjscm.bill.salesstatem;

import static org.junit.jupiter.api.Assertions.*;
import static yem.mjscm.bill.BillData.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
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
	/**
	 * Descriptive fields rendered in this order by text(); ",,,," means all five are empty.
	 */
	private static final String[] SHOWN = {"uav6_brand", "uav6_billadingno", "uav6_specification", "uav6_cabinetno", "uav6_materialtype"};

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** A sales-outbound bill with lines as field/value lists. */
	private static DynamicObject outbound(String status, String rate, Object[]... lines) {
		// The bill number embeds the status, so outbound bills built in one test differ by number
		// when their statuses differ.
		DynamicObject out = bill("im_saloutbill", "billno", "XSCK-" + status, "billstatus", status, "exchangerate", bd(rate));
		for (Object[] kv : lines) {
			row(out, "billentry", kv);
		}
		return save(out);
	}

	private static long lineId(DynamicObject out, int i) {
		// Entry ids exist only after the bill is saved, which outbound() does before returning.
		return out.getDynamicObjectCollection("billentry").get(i).getLong("id");
	}

	private static DynamicObject lineOf(DynamicObject out, int i) {
		// Reloads the bill so the line shows what an operation stored, not the in-memory copy.
		return BusinessDataServiceHelper.loadSingle(out.getPkValue(), "im_saloutbill").getDynamicObjectCollection("billentry").get(i);
	}

	private static OperationResult run(String op, DynamicObject... bills) {
		// One call covers all bills; the submit test shows one statement refused and another
		// submitted within the same call.
		return OperationServiceHelper.executeOperate(op, STATEMENT, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), OperateOption.create());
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
		// The bill is set before the entry id on row 0, so the entry-id change has a bill to look
		// the line up in.
		m.setValue("yem_outbillid", out.getPkValue(), 0);
		m.setValue("yem_entryid", lineId(out, 1), 0);
		// The prices 11.30 and 113.00 render as 11.3 and 113, since text() drops trailing zeros.
		assertEquals("BR,BL1,S1,C1,A,11.3,113", text(m.getEntryRowEntity(CK, 0), SHOWN) + "," + text(m.getEntryRowEntity(CK, 0), "uav6_initprice", "uav6_initamount"));
		// a row without an outbound bill, or an entry id no line of the bill has, is left as it is
		m.setValue("yem_entryid", lineId(out, 1), 1);
		m.setValue("yem_outbillid", out.getPkValue(), 1);
		m.setValue("yem_entryid", 999L, 1);
		assertEquals(",,,,", text(m.getEntryRowEntity(CK, 1), SHOWN));
	}

	@Test
	void pickingContractAppendsPricingRowsFromItsAppraisals() throws Exception {
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-05");
		DynamicObject order = save(bill("yem_cnb_salorder", "billno", "HT-001"));
		// The contract information points at the sales order through yem_billid and yem_billkey,
		// and appraisals are tied to the order's pk through yem_corebillid.
		DynamicObject info = save(bill("yem_bd_contractinfor", "yem_billid", order.getPkValue(), "yem_billkey", "yem_cnb_salorder"));
		DynamicObject unit = base("bd_measureunits", "吨");
		DynamicObject point = base("yem_cnb_pointprice", "DJ-1");
		DynamicObject a1 = save(bill("yem_fw_appraise", "yem_corebillid", order.getPkValue(), "uav6_pointpriccon", point, "uav6_orderpriqty", bd("10"),
				"uav6_orderpriunit", unit, "uav6_orderprice", bd("5"), "uav6_orderpriamt", bd("50"), "uav6_checkprice", "张三", "uav6_pricedate", day));
		save(bill("yem_fw_appraise", "yem_corebillid", info.getPkValue(), "uav6_orderpriqty", bd("7"))); // not of that bill
		// A second appraisal of the order with only a quantity; it becomes the second pricing row.
		save(bill("yem_fw_appraise", "yem_corebillid", order.getPkValue(), "uav6_orderpriqty", bd("4")));

		IDataModel m = View.create(STATEMENT).getModel();
		m.setValue("yem_contractno_xx", info.getPkValue());
		m.setValue("yem_contractno_xx", null); // cleared: adds nothing
		// Two rows prove the appraisals were appended once on the pick and nothing was added when
		// the contract was cleared.
		assertEquals(2, m.getEntryRowCount("yem_sm_salesse_djxx"));
		DynamicObject r = m.getEntryRowEntity("yem_sm_salesse_djxx", 0);
		// The row takes the order's bill number, the appraisal and pricing ids, quantity, unit,
		// price, amount, pricer, date and the order pk, in this order.
		assertEquals(String.join(",", "HT-001", a1.getPkValue() + "", point.getPkValue() + "", "10", unit.getPkValue() + "", "5", "50", "张三",
				day + "", order.getPkValue() + ""), text(r, "yem_purchaconnum_dj", "yem_fw_appraise", "yem_pricecontract_dj",
						"yem_inboundquantity_dj", "yem_units_dj", "yem_prices_dj", "yem_amounts_dj", "yem_pricedpeople", "yem_pricedate_dj", "yem_contractid_dj"));
		assertEquals("4", text(m.getEntryRowEntity("yem_sm_salesse_djxx", 1), "yem_inboundquantity_dj"));
	}

	@Test
	void selectionFormShowsTheOutboundLinesDescriptiveFields() {
		DynamicObject out = steelOutbound();
		DynamicObject form = bill("yem_sm_selectoutbill");
		row(form, "yem_entryentity", "yem_outbillid", out.getPkValue(), "yem_entryid", lineId(out, 1));
		// Bill id 0 with a valid entry id stays empty, so the line is looked up within the chosen
		// bill only.
		row(form, "yem_entryentity", "yem_outbillid", 0L, "yem_entryid", lineId(out, 1));
		// An entry id matching no line of the bill keeps the values the row was saved with.
		row(form, "yem_entryentity", "yem_outbillid", out.getPkValue(), "yem_entryid", 999L, "uav6_materialtype", "X", "uav6_brand", "旧",
				"uav6_billadingno", "旧", "uav6_specification", "旧", "uav6_cabinetno", "旧");
		save(form);
		IDataModel m = View.edit("yem_sm_selectoutbill", form.getPkValue()).getModel();
		assertEquals("BR,BL1,S1,C1,A", text(m.getEntryRowEntity("yem_entryentity", 0), SHOWN));
		assertEquals(",,,,", text(m.getEntryRowEntity("yem_entryentity", 1), SHOWN));
		assertEquals("旧,旧,旧,旧,X", text(m.getEntryRowEntity("yem_entryentity", 2), SHOWN));
	}

	/** A statement with contract rows and outbound rows given as "number:amount,...". */
	private static DynamicObject amounts(String contracts, String outbound) {
		DynamicObject s = bill(STATEMENT, "billstatus", "A");
		for (String c : contracts.split(",")) {
			// Each pair is split on ':', so ":5" gives a row with an empty contract number.
			row(s, "yem_sm_salesse_htxx", "yem_contractno_dd", c.split(":")[0], "yem_amountorder", bd(c.split(":")[1]));
		}
		for (String c : outbound.split(",")) {
			row(s, CK, "yem_constratnumber", c.split(":")[0], "yem_amounts", bd(c.split(":")[1]));
		}
		return save(s);
	}

	@Test
	void submitBlockedWhenContractAmountDiffersFromItsOutboundAmounts() {
		// HT1's 120.75 equals 100.5 plus 20.25, HT2's 50 differs from its outbound 40, HT3 has no
		// outbound rows, and the 5 has no contract; the expected message names only HT2.
		DynamicObject wrong = amounts("HT1:120.75,HT2:50,HT3:9", "HT1:100.5,HT1:20.25,HT2:40,:5");
		// 30 and 30.00 are equal amounts, so this statement passes.
		DynamicObject right = amounts("HT4:30", "HT4:30.00");
		OperationResult result = run("submit", wrong, right);
		assertFalse(result.isSuccess());
		assertEquals("合同号: HT2合同信息【本次结算金额】与出库信息【本次结算结算】不相等，请检查！", result.getMessage());
		// The refused statement stays at A while the other moves to B in the same run.
		assertEquals("A", status(wrong));
		assertEquals("B", status(right));
	}

	/** A statement settling outbound lines given as {outbill, entry, amount, qty}. */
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
				new Object[] {out.getPkValue(), lineId(out, 1), "56.5", "5"}, new Object[] {draft.getPkValue(), lineId(draft, 0), "60", "3"});
		assertTrue(run("audit", s).isSuccess());
		// From 113 over 10: price and tax 11.3, amount 113 / 1.13 = 100, local amount 100 × 2 =
		// 200, local tax 13 × 2 = 26, untaxed billable price 10, uninvoiced 10 − 2 = 8.
		assertEquals("true,8,10,11.3,100,200,26,10,13", text(lineOf(out, 0), "uav6_settenden", "uav6_uninvoicesnum", "uav6_actualqty",
				"priceandtax", "amount", "curamount", "curtaxamount", "uav6_billableuntaxprice", "uav6_uninvoicedtaxamt"));
		// the unit price divides by the line quantity, the billable price by the settled quantity
		assertEquals("14.125,11.3", text(lineOf(out, 1), "priceandtax", "uav6_billableprice"));
		// an outbound bill not yet audited is not touched
		assertEquals(",9", text(lineOf(draft, 0), "uav6_settenden", "amountandtax"));
	}

	@Test
	void unauditClearsTheSettledFlagOfTypeBStatements() {
		DynamicObject out = outbound("C", "1", new Object[] {"uav6_settenden", true, "amountandtax", bd("113")},
				new Object[] {"uav6_settenden", true});
		DynamicObject typeB = statement("B", "C", new Object[] {out.getPkValue(), lineId(out, 0), "113", "10"});
		DynamicObject typeA = statement("A", "C", new Object[] {out.getPkValue(), lineId(out, 1), "50", "5"});
		assertTrue(run("unaudit", typeB, typeA).isSuccess());
		// The tax-inclusive 113 stays, so unaudit clears only the flag.
		assertEquals("false,113", text(lineOf(out, 0), "uav6_settenden", "amountandtax"));
		assertEquals("true", text(lineOf(out, 1), "uav6_settenden"));
	}

	private static DynamicObject creditStatement(DynamicObject customer, DynamicObject currency, String initAmount) {
		DynamicObject s = bill(STATEMENT, "billno", "JS-" + customer.getString("name"), "billstatus", "B", "yem_ispurdetsett", "B",
				"yem_customer", customer, "yem_fromcurr", currency);
		// Occupied amount is 10 × 5 + 2 × 3 = 56; released initial amounts are 60 + 8 = 68.
		row(s, CK, "yem_inqtyunsettled", bd("10"), "yem_prices", bd("5"), "uav6_initamount", bd(initAmount));
		row(s, CK, "yem_inqtyunsettled", bd("2"), "yem_prices", bd("3"), "uav6_initamount", bd("8"));
		return save(s);
	}

	@Test
	void creditReleasedAndOccupiedOnAuditUnauditAndOccupyorrelease() {
		DynamicObject cny = base("bd_currency", "CNY");
		DynamicObject acme = base("bd_customer", "ACME");
		DynamicObject tiny = base("bd_customer", "TINY");
		// CNY credit lines of 1000 for ACME and 40 for TINY; NONE has none yet.
		line("A", acme, cny, "1000");
		line("A", tiny, cny, "40");
		DynamicObject s = creditStatement(acme, cny, "60");
		// audit releases the rows' initial amounts, then occupies Σ unsettled qty × price
		assertTrue(run("audit", s).isSuccess());
		// Records read as kind and amount in write order: B68 for the release of 60 + 8, then A56
		// for the 56 occupied.
		assertEquals("B68,A56", details(s));
		// its records exist: occupyorrelease refuses
		assertEquals("客商为ACME的授信额度不足，请检查!", run("occupyorrelease", s).getMessage());
		// unaudit undoes the audit: it releases the 56 and occupies the initial amounts again
		assertTrue(run("unaudit", s).isSuccess());
		assertEquals("B68,A56,B56,A68", details(s));
		// 40 + 12 released does not cover 56
		DynamicObject short1 = creditStatement(tiny, cny, "4");
		assertEquals("客商为TINY的授信额度不足，请检查!", run("audit", short1).getMessage());
		assertEquals("B", status(short1));
		// the refusal undoes the release written before it
		assertEquals("", details(short1));
		DynamicObject none = base("bd_customer", "NONE");
		DynamicObject free = creditStatement(none, cny, "60");
		// NONE has no credit line, so audit passes and writes no records.
		assertTrue(run("audit", free).isSuccess());
		assertEquals("", details(free));
		// a line set up after the audit: occupyorrelease generates the missing records once
		line("A", none, cny, "100");
		// The first call writes the release and occupation; the second finds them and refuses,
		// leaving the same two records.
		assertTrue(run("occupyorrelease", free).isSuccess());
		assertEquals("客商为NONE的授信额度不足，请检查!", run("occupyorrelease", free).getMessage());
		assertEquals("B68,A56", details(free));
	}
}

/*
 * End-to-end tests of three reports: each builds bills in the in-memory store with save, sets
 * filters on a report form view, runs ReportGrid.search and checks the returned rows keyed by one
 * column. rows, row, day, n and many only shape test data; byKey turns the result into a map whose
 * key order is the order rows first appeared, and num compares decimals by value. Expected figures
 * are sums and quotients of the saved amounts, traced at each assertion.
 */
package yem.shmjs.common.bill.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.ReportGrid;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The reports of 003_common, searched from their report forms on stored bills. */
class ReportQueryTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** A saved object of the entity with the given fields; a value Object[][] fills an entry. */
	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			// An Object[][] value is an entry: each inner array is a flat name/value list for one
			// new row, so rows(row("qty", n(25))) adds one row with qty 25.
			if (kv[i + 1] instanceof Object[][] rows) {
				for (Object[] r : rows) {
					DynamicObject row = obj.getDynamicObjectCollection((String) kv[i]).addNew();
					for (int j = 0; j < r.length; j += 2) {
						row.set((String) r[j], r[j + 1]);
					}
				}
			} else {
				// Other values are set as given, with no text conversion, unlike
				// FormPluginTest.save.
				obj.set((String) kv[i], kv[i + 1]);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static Object[][] rows(Object[]... rows) {
		return rows;
	}

	private static Object[] row(Object... kv) {
		return kv;
	}

	private static Date day(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}

	private static BigDecimal n(long v) {
		return BigDecimal.valueOf(v);
	}

	/**
	 * Wraps objects into a collection, the value type the multi-org filters are set with.
	 */
	private static DynamicObjectCollection many(DynamicObject... objs) {
		DynamicObjectCollection c = new DynamicObjectCollection();
		for (DynamicObject o : objs) {
			c.add(o);
		}
		return c;
	}

	/** The rows by the value of a key column (the last row of a key wins). */
	private static Map<String, Row> byKey(List<Row> shown, String key) {
		// LinkedHashMap keeps first-insertion order even when a later row replaces a key's value,
		// so keySet().toString() also checks row order; a null key is allowed.
		Map<String, Row> out = new LinkedHashMap<>();
		for (Row r : shown) {
			out.put(r.getString(key), r);
		}
		return out;
	}

	private static void num(long expected, Row r, String field) {
		// Compared by value, so 25 equals 25.00; a failure names the field and its actual value.
		assertEquals(0, n(expected).compareTo(r.getBigDecimal(field)), field + " = " + r.get(field));
	}

	@Test
	void purchaseContractStatusJoinsInvoicesInboundAndPaymentsPerContract() throws Throwable {
		DynamicObject org = save("bos_org", "number", "100");
		DynamicObject m1 = save("bd_material", "number", "M1"), m2 = save("bd_material", "number", "M2");
		DynamicObject wh1 = save("bd_warehouse", "name", "WH1"), wh2 = save("bd_warehouse", "name", "WH2");
		DynamicObject goods = save("bd_paymenttype", "number", "2001"), deposit = save("bd_paymenttype", "number", "BD-0008");
		// CG001 has two material lines, 30 for 750 and 10 for 250, plus settle figures of 500 over
		// 20.
		DynamicObject cg1 = save("yem_cnb_purcontract", "billno", "CG001", "billstatus", "C", "org", org, "yem_contractno", "HT-1",
				"yem_bizdate", day("2024-01-10"), "uav6_settleamt", n(500), "uav6_settleqty", n(20), "yem_materialentry",
				rows(row("yem_material", m1, "yem_qty", n(30), "yem_amttax", n(750)), row("yem_material", m2, "yem_qty", n(10), "yem_amttax", n(250))));
		save("yem_cnb_purcontract", "billno", "CG002", "billstatus", "C", "org", org, "yem_bizdate", day("2023-12-01"),
				"yem_materialentry", rows(row("yem_material", m2, "yem_qty", n(10), "yem_amttax", n(300))));
		// CG003 is in status A with no org and does not appear in the result.
		save("yem_cnb_purcontract", "billno", "CG003", "billstatus", "A", "yem_materialentry", rows(row("yem_material", m1, "yem_qty", n(5))));
		// One invoice bill for CG001: its detail gives quantity 40, amount 900 and 1017 with tax;
		// its two invoice rows give the dates and numbers.
		save("ap_finapbill", "billstatus", "C",
				"detailentry", rows(row("corebillid", cg1.getPkValue(), "quantity", n(40), "e_amount", n(900), "e_pricetaxtotal", n(1017))),
				"inventry", rows(row("i_invoicedate", day("2024-03-01"), "i_invoiceno", "INV1"), row("i_invoicedate", day("2024-03-05"), "i_invoiceno", "INV2")));
		save("im_purinbill", "billstatus", "C", "billentry", rows(row("mainbillid", cg1.getPkValue(), "qty", n(25), "warehouse", wh1),
				row("mainbillid", cg1.getPkValue(), "qty", n(15), "warehouse", wh2)));
		// Goods 200 on a payment bill in status D and 300 on a paid bill give 500; deposit 100 and
		// 50 give 150, so the status D bill is counted.
		save("cas_paybill", "billstatus", "D", "yem_naturetype", goods, "entry", rows(row("yem_purbillno", cg1, "e_payableamt", n(200))));
		save("cas_paybill", "billstatus", "C", "yem_naturetype", deposit, "entry", rows(row("yem_purbillno", cg1, "e_payableamt", n(100))));
		save("ap_paidbill", "billstatus", "C", "yem_natureofpt", goods, "entry", rows(row("yem_purbillno", cg1, "e_actamt", n(300))));
		save("ap_paidbill", "billstatus", "C", "yem_natureofpt", deposit, "entry", rows(row("yem_purbillno", cg1, "e_actamt", n(50))));
		// goods paid by a payment bill alone, deposit by a paid bill alone
		DynamicObject cg4 = save("yem_cnb_purcontract", "billno", "CG004", "billstatus", "C", "org", org);
		save("cas_paybill", "billstatus", "C", "yem_naturetype", goods, "entry", rows(row("yem_purbillno", cg4, "e_payableamt", n(70))));
		save("ap_paidbill", "billstatus", "C", "yem_natureofpt", deposit, "entry", rows(row("yem_purbillno", cg4, "e_actamt", n(30))));

		// only a start date (no range applied) and an empty contract number (no condition)
		View report = View.create("uav6_purimpstatusrpt");
		report.getModel().setValue("uav6_datestartfilter", day("2024-01-01"));
		report.getModel().setValue("uav6_contractnumfilter", "");
		Map<String, Row> rows = byKey(ReportGrid.search(report).rows(), "uav6_contractbillno");
		// CG002 is dated before the start date and CG004 has no date, yet both appear, so no date
		// range is applied; the key order is also the row order.
		assertEquals("[CG001, CG002, CG004]", rows.keySet().toString());
		num(70, rows.get("CG004"), "uav6_payamt");
		num(30, rows.get("CG004"), "uav6_depositamt");
		Row r = rows.get("CG001");
		assertEquals(cg1.getPkValue(), r.getLong("purid"));
		// One CG001 row, carrying m1, the first line's material.
		assertEquals(m1.getPkValue(), r.getLong("uav6_material"));
		num(40, r, "uav6_contractqty");
		// Contract amount sums the lines, 750 + 250 = 1000, and the price is 1000 / 40 = 25.
		num(1000, r, "uav6_contractamt");
		num(25, r, "uav6_contractprice");
		// Settle price is settleamt / settleqty = 500 / 20 = 25.
		num(25, r, "uav6_settprice");
		num(40, r, "uav6_ticketqty");
		num(900, r, "uav6_ticketamt");
		num(1017, r, "uav6_ticketamttax");
		// Invoice dates and numbers are joined with commas in row order.
		assertEquals("2024-03-01,2024-03-05", r.getString("uav6_invoicedate"));
		assertEquals("INV1,INV2", r.getString("uav6_invoicenum"));
		// Inbound rows 25 + 15 = 40; warehouse names are joined with semicolons.
		num(40, r, "uav6_warehouseqty");
		assertEquals("WH1;WH2", r.getString("uav6_warehouse"));
		num(500, r, "uav6_payamt");
		num(150, r, "uav6_depositamt");
		Row r2 = rows.get("CG002");
		// CG002: 300 / 10 = 30; with no settle figures its settle price is 0, while its invoice
		// and payment columns stay null.
		num(30, r2, "uav6_contractprice");
		num(0, r2, "uav6_settprice");
		assertNull(r2.get("uav6_ticketqty"));
		assertNull(r2.get("uav6_payamt"));

		// the material filter applies last, to the one material kept per contract
		report.getModel().setValue("uav6_materialfilter", m2);
		rows = byKey(ReportGrid.search(report).rows(), "uav6_contractbillno");
		// CG001 also has an m2 line but its row carries m1, so only CG002 is left.
		assertEquals("[CG002]", rows.keySet().toString());
	}

	@Test
	void salesContractStatusJoinsInvoicesSettlementOutboundMatchesAndReceiptsAndKeepsContractsApartInTheGrid() throws Throwable {
		DynamicObject org = save("bos_org", "number", "100"), other = save("bos_org", "number", "101");
		DynamicObject m = save("bd_material", "number", "M4");
		DynamicObject goods = save("bd_paymenttype", "number", "1001"), deposit = save("bd_paymenttype", "number", "BD-0006");
		DynamicObject xs1 = save("yem_cnb_salorder", "billno", "XS001", "billstatus", "C", "org", org, "yem_contractno", "HT-S1",
				"yem_bizdate", day("2024-03-01"), "yem_materialentry", rows(row("yem_material", m, "yem_qty", n(4), "yem_amttax", n(1000))));
		DynamicObject xs2 = save("yem_cnb_salorder", "billno", "XS002", "billstatus", "C", "org", org, "yem_bizdate", day("2024-01-01"),
				"yem_materialentry", rows(row("yem_material", m, "yem_qty", n(2), "yem_amttax", n(600))));
		// XS003 belongs to the other org and is left out by the org picked below.
		save("yem_cnb_salorder", "billno", "XS003", "billstatus", "C", "org", other);
		DynamicObject cg1 = save("yem_cnb_purcontract", "billno", "CG001", "billstatus", "C", "yem_contractno", "HT-P1");
		DynamicObject cg2 = save("yem_cnb_purcontract", "billno", "CG002", "billstatus", "C", "yem_contractno", "HT-P2");
		// Two settlement statements for XS001 with different yem_isfinalsett values: B with 4 for
		// 1100, A with 1 for 90.
		save("yem_sm_salesstatem", "billstatus", "C", "yem_isfinalsett", "B",
				"yem_sm_salesse_htxx", rows(row("yem_contractno_dd", "XS001", "yem_difqty", n(4), "yem_amountorder", n(1100))));
		save("yem_sm_salesstatem", "billstatus", "C", "yem_isfinalsett", "A",
				"yem_sm_salesse_htxx", rows(row("yem_contractno_dd", "XS001", "yem_difqty", n(1), "yem_amountorder", n(90))));
		save("sim_original_bill", "billstatus", "C", "sim_original_bill_item", rows(row("corebillid", xs1.getPkValue(), "num", n(4), "taxamount", n(1100))));
		// The invoice's billsourceid holds the contract pk as text.
		save("sim_vatinvoice", "billstatus", "C", "issuetime", day("2024-02-01"), "invoiceno", "0001",
				"items", rows(row("billsourceid", String.valueOf(xs1.getPkValue()))));
		save("sim_vatinvoice", "billstatus", "C", "issuetime", day("2024-02-03"), "invoiceno", "0002",
				"items", rows(row("billsourceid", String.valueOf(xs1.getPkValue()))));
		save("im_saloutbill", "billstatus", "C", "billentry", rows(row("mainbillid", xs1.getPkValue(), "qty", n(4))));
		DynamicObject purin = save("bos_formmeta", "number", "im_purinbill");
		// Two match relations tie XS001 to two purchase contracts, 3 to CG001 and 1 to CG002; each
		// gives its own report row.
		save("yem_pa_matchrelation", "yem_procurebill", purin, "yem_mainbillid_s", xs1.getPkValue(), "yem_mainbillno_p", "CG001",
				"yem_mainbillid_p", cg1.getPkValue(), "yem_matchqty", n(3));
		save("yem_pa_matchrelation", "yem_procurebill", purin, "yem_mainbillid_s", xs1.getPkValue(), "yem_mainbillno_p", "CG002",
				"yem_mainbillid_p", cg2.getPkValue(), "yem_matchqty", n(1));
		// A receivable in status D with a goods line of 600 and a deposit line of 80; here the
		// nature sits on each entry, on received bills it sits on the header.
		save("cas_recbill", "billstatus", "D", "entry", rows(row("yem_salebillno", xs1, "yem_naturetype_e", goods, "e_receivableamt", n(600)),
				row("yem_salebillno", xs1, "yem_naturetype_e", deposit, "e_receivableamt", n(80))));
		save("ar_receivedbill", "billstatus", "C", "yem_natureofpt", goods, "entry", rows(row("yem_salebillno", xs1, "e_amount", n(400))));
		save("ar_receivedbill", "billstatus", "C", "yem_natureofpt", deposit, "entry", rows(row("yem_salebillno", xs1, "e_amount", n(20))));
		// XS002: goods received by a receivable alone, deposit by a receipt alone
		save("ar_receivedbill", "billstatus", "C", "yem_natureofpt", goods, "entry", rows(row("yem_salebillno", xs2, "e_amount", n(50))));
		save("cas_recbill", "billstatus", "C", "entry", rows(row("yem_salebillno", xs2, "yem_naturetype_e", deposit, "e_receivableamt", n(30))));

		// the org picked; only an end date (no range applied) and an empty bill number (no condition)
		View report = View.create("uav6_salecutionstatusrpt");
		report.getModel().setValue("uav6_orgfilter", many(org));
		report.getModel().setValue("uav6_dateendfilter", day("2024-01-31"));
		report.getModel().setValue("uav6_contractbillnofilter", "");
		// one row per matched purchase contract
		ReportGrid.Shown shown = ReportGrid.search(report);
		Map<String, Row> rows = byKey(shown.rows(), "uav6_prcontract");
		// XS002 has no match relation, so its row's purchase contract is null; XS001, dated after
		// the end date, still appears.
		assertEquals("[CG001, CG002, null]", rows.keySet().toString());
		Row r = rows.get("CG001");
		assertEquals("XS001", r.getString("uav6_contractbillno"));
		assertEquals(m.getPkValue(), r.getLong("uav6_material"));
		// 1000 / 4 = 250.
		num(250, r, "uav6_contractprice");
		num(4, r, "uav6_settqty");
		// Only the B statement enters: 1100 / 4 = 275, where adding the A one would give 1190 / 5
		// = 238.
		num(275, r, "uav6_settprice");
		num(4, r, "uav6_ticketqty");
		num(1100, r, "uav6_ticketamt");
		assertEquals("2024-02-01,2024-02-03", r.getString("uav6_invoicedate"));
		assertEquals("0001,0002", r.getString("uav6_invoicenum"));
		num(4, r, "uav6_warehouseqty");
		assertEquals("HT-P1", r.getString("uav6_yem_contractno"));
		// The CG001 row carries its own matched quantity, 3, and its contract number HT-P1.
		num(3, r, "uav6_corrquantity");
		// Goods 600 + 400 = 1000 and deposit 80 + 20 = 100, counting the status D receivable.
		num(1000, r, "uav6_payamt");
		num(100, r, "uav6_depositamt");
		assertEquals("HT-P2", rows.get("CG002").getString("uav6_yem_contractno"));
		Row r2 = rows.get(null);
		assertEquals("XS002", r2.getString("uav6_contractbillno"));
		num(300, r2, "uav6_contractprice");
		// XS002 has no statement, so its settle price is null, unlike the 0 the purchase report
		// shows.
		assertNull(r2.get("uav6_settprice"));
		num(50, r2, "uav6_payamt");
		num(30, r2, "uav6_depositamt");
		// the grid (M8): XS001's second row merges into its first; XS002's cells do not merge into XS001's block
		assertEquals(30, shown.mergeColumns().size());
		assertEquals(List.of(Set.of(), Set.of(), new LinkedHashSet<>(shown.mergeColumns())), shown.noMerge());
	}

	@Test
	void depositReportUnitesContractsWithNewestPriceCompletionAndPricedQuantity() throws Throwable {
		DynamicObject org = save("bos_org", "number", "100"), other = save("bos_org", "number", "101");
		DynamicObject plan = save("uav6_pi_warantyplan", "number", "P1");
		// Spot contract 9001 took effect a day before now and 9002 takes effect a day after now.
		DynamicObject spot = save("yem_bd_contractor", "number", "9001", "uav6_effectivedate", new Date(System.currentTimeMillis() - 86400000L));
		DynamicObject open = save("yem_bd_contractor", "number", "9002", "uav6_effectivedate", new Date(System.currentTimeMillis() + 86400000L));
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", n(105), "createtime", day("2024-01-01"));
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", n(110), "createtime", day("2024-01-02"));
		save("yem_te_marketprice", "yem_contractor", open, "yem_price", n(99), "createtime", day("2024-01-01"));
		// CG001 carries a stored first deposit of 600 that the report shows as is.
		DynamicObject cg1 = save("yem_cnb_purcontract", "billno", "CG001", "billstatus", "C", "org", org, "yem_spotprice", spot,
				"uav6_pi_warantyplan", plan, "uav6_consitdeposit", n(600));
		DynamicObject cg2 = save("yem_cnb_purcontract", "billno", "CG'2", "billstatus", "C", "org", org, "yem_spotprice", open,
				"uav6_pi_warantyplan", plan);
		// CG003 (other org), CG004 (no plan), CG005 (no spot contract, marked completed) and the
		// sales order XS001 all drop out under type A and the org picked.
		save("yem_cnb_purcontract", "billno", "CG003", "billstatus", "C", "org", other, "yem_spotprice", spot, "uav6_pi_warantyplan", plan);
		save("yem_cnb_purcontract", "billno", "CG004", "billstatus", "C", "org", org, "yem_spotprice", spot);
		save("yem_cnb_purcontract", "billno", "CG005", "billstatus", "C", "org", org, "uav6_pi_warantyplan", plan, "uav6_contcompleted", true);
		save("yem_cnb_salorder", "billno", "XS001", "billstatus", "C", "org", org, "yem_spotprice", spot, "uav6_pi_warantyplan", plan);
		// Pricing bills: 30 and 20 audited, 5 in status A; yem_ydjnum shows 30 + 20 = 50.
		save("yem_fw_appraise", "billstatus", "C", "yem_corebillid", cg1.getPkValue(), "uav6_orderpriqty", n(30));
		save("yem_fw_appraise", "billstatus", "C", "yem_corebillid", cg1.getPkValue(), "uav6_orderpriqty", n(20));
		save("yem_fw_appraise", "billstatus", "A", "yem_corebillid", cg1.getPkValue(), "uav6_orderpriqty", n(5));

		// type A, the org picked, an empty bill number (no condition)
		View report = View.create("uav6_postbailrpt");
		report.getModel().setValue("yem_contracttypes", "A");
		report.getModel().setValue("yem_contractbillnos", "");
		report.getModel().setValue("yem_orgs", many(org));
		Map<String, Row> rows = byKey(ReportGrid.search(report).rows(), "yem_contractbillno");
		assertEquals("[CG001, CG'2]", rows.keySet().toString());
		Row r = rows.get("CG001");
		assertEquals(cg1.getPkValue(), r.getLong("yem_contractid"));
		assertEquals("A", r.getString("yem_contracttype"));
		assertEquals(spot.getPkValue(), r.getLong("yem_catchupcontractid"));
		// 110 is the later of the two prices for 9001.
		num(110, r, "yem_price");
		// CG001 shows 1 here, while CG'2, whose spot contract takes effect tomorrow, shows null.
		num(1, r, "yem_contcompleted");
		num(50, r, "yem_ydjnum");
		num(600, r, "yem_consitdeposit");
		Row r2 = rows.get("CG'2");
		num(99, r2, "yem_price");
		assertNull(r2.get("yem_contcompleted"));
		// CG'2 has no pricing bills, so its priced quantity is null, not 0.
		assertNull(r2.get("yem_ydjnum"));

		// a bill number with a quote is escaped
		report.getModel().setValue("yem_contractbillnos", "CG'2");
		// Keyed by contract id this time; the single key is cg2's pk, so the quoted number matched
		// exactly.
		rows = byKey(ReportGrid.search(report).rows(), "yem_contractid");
		assertEquals("[" + cg2.getPkValue() + "]", rows.keySet().toString());
	}
}

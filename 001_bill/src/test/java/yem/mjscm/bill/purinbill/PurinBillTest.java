/*
 * Tests purchase inbound behaviour and the supplier credit tied to it. It covers the material-type
 * text, the mirrored exchange rates and their lock, and the contract-available quantity check. It
 * also covers credit occupied and released on audit, unaudit and occupyorrelease of inbound and
 * finance payable bills, and the stock-age warning task. Credit effects are read back with details
 * as A (occupy) and B (release) records in order, and stored data and sent messages are cleared
 * before each test.
 */
package yem.mjscm.bill.purinbill;

import static org.junit.jupiter.api.Assertions.*;
import static yem.mjscm.bill.BillData.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper.Message;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import yem.mjscm.bill.purinbill.task.PurinbillTaskPlugin;

class PurinBillTest {
	private static final String PURIN = "im_purinbill";

	@BeforeEach
	void clear() {
		Store.clear();
		MessageServiceHelper.clear();
	}

	/**
	 * Runs one operation on a single saved bill through the operation service, taking the entity
	 * from the bill's type.
	 */
	private static OperationResult run(String op, DynamicObject bill) {
		return OperationServiceHelper.executeOperate(op, bill.getDynamicObjectType().getName(), new Object[] {bill.getPkValue()}, OperateOption.create());
	}

	@Test
	void materialTypeTextFollowsTheComboItem() {
		// other inbound (OtherinBillPlugin), and the purchase delivery and inbound forms that share its helper
		for (String entity : new String[] {"im_otherinbill", "yem_fwb_purdeliver", PURIN}) {
			IDataModel m = View.create(entity).getModel();
			m.setValue("uav6_materialtype", "2");
			// Setting item "2" copies that item's caption to the text field; the entity id labels
			// any failing assertion.
			assertEquals("铝材", m.getValue("uav6_materialtypetext"), entity);
			m.setValue("uav6_materialtype", "1");
			// a value no item has leaves the text as it was
			m.setValue("uav6_materialtype", "9");
			// The expected text is the caption of item "1", set just before the unknown "9".
			assertEquals("钢材", m.getValue("uav6_materialtypetext"), entity);
		}
	}

	@Test
	void exchangeRatesMirrorAndRateIsEditableOnlyAtStatusA() {
		View form = View.edit(PURIN, save(bill(PURIN, "billstatus", "A")).getPkValue());
		assertTrue(form.isEnabled("exchangerate") && form.isEnabled("qtyunit2nd"));
		form.getModel().setValue("exchangerate", bd("7.1"));
		form.getModel().setValue("uav6_exchangerate", bd("6.9"));
		// After 7.1, then 6.9 on the other field, then 7.2, both fields read 7.2, and only these
		// two fields are reported as updated.
		form.getModel().setValue("exchangerate", bd("7.2"));
		assertEquals("7.2,7.2", text(form.getModel().getDataEntity(), "exchangerate", "uav6_exchangerate"));
		assertEquals(Set.of("exchangerate", "uav6_exchangerate"), form.getUpdated());
		View audited = View.edit(PURIN, save(bill(PURIN, "billstatus", "C")).getPkValue());
		// At status C the exchange rate is locked while qtyunit2nd stays editable.
		assertFalse(audited.isEnabled("exchangerate"));
		assertTrue(audited.isEnabled("qtyunit2nd"));
	}

	/**
	 * Opens in edit status a saved status-A inbound of the given stock type, with one row of
	 * quantity 50 and 100 available.
	 */
	private static View stocked(String stocktype) {
		DynamicObject b = bill(PURIN, "billstatus", "A", "yem_stocktype", stocktype);
		row(b, "billentry", "qty", bd("50"), "uav6_enableqty", bd("100"));
		return View.edit(PURIN, save(b).getPkValue());
	}

	@Test
	void quantityAboveContractAvailableIsPutBackWithATip() {
		View form = stocked("B");
		IDataModel m = form.getModel();
		m.setValue("qty", bd("120"), 0);
		// At stock type B, 120 is above the 100 available, so the quantity goes back to 50 and one
		// tip shows the available amount at two decimals.
		assertEquals(bd("50"), m.getValue("qty", 0));
		assertEquals(List.of("超出采购合同可用数量！可用数量：100.00"), form.getNotifications());
		// a row added on the form has no available quantity (0), or another stock type: no limit
		m.createNewEntryRow("billentry");
		m.setValue("qty", bd("500"), 1);
		assertEquals(bd("500"), m.getValue("qty", 1));
		IDataModel other = stocked("A").getModel();
		other.setValue("qty", bd("120"), 0);
		assertEquals(bd("120"), other.getValue("qty", 0));
	}

	/**
	 * The bill's amount for credit is 300 + 200 = 500 over its two rows.
	 */
	private static DynamicObject inbound(String status, DynamicObject supplier, DynamicObject currency) {
		DynamicObject b = bill(PURIN, "billstatus", status, "supplier", supplier, "settlecurrency", currency);
		row(b, "billentry", "amountandtax", bd("300"));
		row(b, "billentry", "amountandtax", bd("200"));
		return save(b);
	}

	@Test
	void inboundAuditReleasesAndUnauditOccupiesSupplierCredit() {
		DynamicObject cny = base("bd_currency", "CNY");
		DynamicObject s1 = base("bd_supplier", "S1");
		line("B", s1, cny, "400");
		DynamicObject b1 = inbound("B", s1, cny);
		// Auditing b1 at status B releases 500, so the line then has 400 + 500 = 900 left.
		assertTrue(run("audit", b1).isSuccess());
		// remaining 400 + 500 covers the 500 unaudit occupies
		assertTrue(run("unaudit", b1).isSuccess());
		assertEquals("B500,A500", details(b1));
		// remaining 400 < 500: unaudit blocked by the validator
		DynamicObject b2 = inbound("C", s1, cny);
		// b2 is stored already at status C and has no release of its own, so only 400 is left
		// against 500; the refusal leaves b2 at C with no records.
		assertEquals("客商为S1的授信额度不足，请检查。", run("unaudit", b2).getMessage());
		assertEquals("C", status(b2));
		// a supplier without a credit line: no credit records
		DynamicObject s2 = base("bd_supplier", "S2");
		DynamicObject b3 = inbound("B", s2, cny);
		assertTrue(run("audit", b3).isSuccess() && run("unaudit", b3).isSuccess());
		assertEquals("", details(b2) + details(b3));
		// its line set up later: occupyorrelease at status A occupies once (an equal line will do)
		line("B", s2, cny, "500");
		// The second call adds nothing: details show one A500, and a line of exactly 500 covers
		// the 500.
		assertTrue(run("occupyorrelease", b3).isSuccess() && run("occupyorrelease", b3).isSuccess());
		assertEquals("A500", details(b3));
	}

	@Test
	void apBillCreditFollowsThePurchaseWriteOff() {
		DynamicObject cny = base("bd_currency", "CNY");
		DynamicObject s1 = base("bd_supplier", "S1");
		DynamicObject standard = base("bos_billtype", "标准采购应付");
		line("B", s1, cny, "1000");
		// Write-off rows are tied to the payable by e_billno; this record gives AP-1 a header
		// amount of 500 and rows of 300 + 200.
		DynamicObject record = bill("cal_purwfrecord", "verifytaxamount", bd("500"));
		row(record, "entry", "e_billno", "AP-1", "e_verifytaxamount", bd("300"));
		row(record, "entry", "e_billno", "AP-1", "e_verifytaxamount", bd("200"));
		save(record);
		DynamicObject record2 = bill("cal_purwfrecord", "verifytaxamount", bd("150"));
		row(record2, "entry", "e_billno", "AP-1", "e_verifytaxamount", bd("100"));
		save(record2);
		DynamicObject ap1 = save(bill("ap_finapbill", "billno", "AP-1", "billstatus", "B", "billtypeid", standard, "asstact", s1, "currency", cny));
		// both write-off records count: 500 + 150 occupied, 300 + 200 + 100 released
		assertTrue(run("audit", ap1).isSuccess());
		// Occupied is the sum of the header amounts, 500 + 150 = 650, and released is the sum of
		// AP-1's rows, 300 + 200 + 100 = 600.
		assertEquals("A650,B600", details(ap1));
		// unaudit undoes it: releases the 650 and occupies the 600 again
		assertTrue(run("unaudit", ap1).isSuccess());
		assertEquals("A650,B600,B650,A600", details(ap1));
		DynamicObject ap2 = save(bill("ap_finapbill", "billno", "AP-2", "billstatus", "B", "billtypeid", standard, "asstact", s1, "currency", cny));
		// AP-2 has no write-off record, so its audit is refused and its status stays B.
		assertEquals("采购核销记录未生成，请检查!", run("audit", ap2).getMessage());
		assertEquals("B", status(ap2));
		// AP-3 has no status set and the other bill type; its audit passes and writes no credit
		// records.
		DynamicObject ap3 = save(bill("ap_finapbill", "billno", "AP-3", "billtypeid", base("bos_billtype", "费用应付"), "asstact", s1, "currency", cny));
		assertTrue(run("audit", ap3).isSuccess());
		assertEquals("", details(ap3));
		// audited without its records: occupyorrelease occupies and releases once, then refuses
		DynamicObject record4 = bill("cal_purwfrecord", "verifytaxamount", bd("100"));
		row(record4, "entry", "e_billno", "AP-4", "e_verifytaxamount", bd("100"));
		save(record4);
		DynamicObject ap4 = save(bill("ap_finapbill", "billno", "AP-4", "billstatus", "C", "billtypeid", standard, "asstact", s1, "currency", cny));
		// AP-4 is stored audited with one write-off record: the first call occupies 100 and
		// releases 100, and the second is refused, leaving just that one pair.
		assertTrue(run("occupyorrelease", ap4).isSuccess());
		assertEquals("客商为S1的授信额度不足，请检查!", run("occupyorrelease", ap4).getMessage());
		assertEquals("A100,B100", details(ap4));
	}

	@Test
	void stockAgeTaskWarnsTheInboundBillsPeople() throws Exception {
		DynamicObject u11 = base("bos_user", "业务员");
		DynamicObject u12 = base("bos_user", "制单人");
		DynamicObject u13 = base("bos_user", "审核人");
		DynamicObject steel = base("bd_material", "钢板");
		// Each stored form key gets a name; the name for im_purinbill is expected in the message
		// after the contract number.
		save(bill("yem_pa_inventorybills", "name", "采购合同", "number", PURIN));
		save(bill("yem_pa_inventorybills", "name", "采购合同(大宗)", "number", "im_otherinbill"));
		// One day before and one day after now, so each bill has one expired line and one fresh
		// line.
		Date past = new Date(System.currentTimeMillis() - 86400000L);
		Date future = new Date(System.currentTimeMillis() + 86400000L);
		// RK-01 has an expired and a fresh line; RK-02 is not audited (not in stock); RK-03 is of a bulk purchase contract
		String[][] bills = {{PURIN, "RK-01", "C"}, {PURIN, "RK-02", "A"}, {"im_otherinbill", "RK-03", "C"}};
		for (String[] b : bills) {
			// The same user is both creator and modifier.
			DynamicObject rk = bill(b[0], "billno", b[1], "billstatus", b[2], "bizoperator", u11, "creator", u12, "modifier", u12, "auditor", u13);
			row(rk, "billentry", "mainbillnumber", "HT-01", "material", steel, "uav6_latestexpirationdate", past);
			row(rk, "billentry", "mainbillnumber", "HT-01", "material", base("bd_material", "钢管"), "uav6_latestexpirationdate", future);
			save(rk);
		}
		new PurinbillTaskPlugin().execute(RequestContext.get(), new HashMap<>());
		List<Message> sent = MessageServiceHelper.getSentMessages();
		// Only RK-01's expired steel line gives a message: the fresh lines, the status-A RK-02 and
		// the im_otherinbill RK-03 give none.
		assertEquals(1, sent.size());
		Message m = sent.get(0);
		// Type, title, tag and content are joined with spaces into one expected string.
		assertEquals("message 库龄预警 库龄预警 HT-01采购合同下RK-01入库单的钢板商品已超库龄，请注意！", String.join(" ", m.type(), m.title(), m.tag(), m.content()));
		assertEquals(Set.of(u11.getPkValue(), u12.getPkValue(), u13.getPkValue()), Set.copyOf(m.receiverIds()));
		// Four person fields hold three users, and exactly three receivers are expected, so the
		// repeated user is listed once.
		assertEquals(3, m.receiverIds().size());
	}
}

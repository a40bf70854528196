package yem.shmjs.cn.bill.payapply.opplugin.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yem.shmjs.cn.TestData.bill;
import static yem.shmjs.cn.TestData.contract;
import static yem.shmjs.cn.TestData.creditLine;
import static yem.shmjs.cn.TestData.dec;
import static yem.shmjs.cn.TestData.load;
import static yem.shmjs.cn.TestData.nature;
import static yem.shmjs.cn.TestData.obj;
import static yem.shmjs.cn.TestData.remain;
import static yem.shmjs.cn.TestData.row;
import static yem.shmjs.cn.TestData.run;
import static yem.shmjs.cn.TestData.save;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class PayOpsTest {
	private DynamicObject cny;

	@BeforeEach
	void clear() {
		Store.clear();
		cny = obj("bd_currency", "number", "CNY");
	}

	/** A pay apply of a nature, in CNY, saved with the given rows (field/value pairs each). */
	private DynamicObject payApply(String natureNumber, Object[]... rows) {
		DynamicObject pay = bill("ap_payapply", "paycurrency", cny, "yem_naturetype", natureNumber == null ? null : nature(natureNumber));
		for (Object[] kv : rows) {
			row(pay, "entry", kv);
		}
		return save(pay);
	}

	/** A pay row to a supplier who is both settlement and target counterparty. */
	private static Object[] to(DynamicObject supplier, Object... kv) {
		Object[] out = new Object[kv.length + 6];
		System.arraycopy(new Object[] {"uav6_settlement", supplier, "e_asstact", supplier, "e_asstacttype", supplier.getDynamicObjectType().getName()}, 0, out, 0, 6);
		System.arraycopy(kv, 0, out, 6, kv.length);
		return out;
	}

	private static void assertAmount(int expected, Object actual) {
		assertEquals(0, dec(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
	}

	@Test
	void submitKeepsContractPaidAndRemainingAndBlocksOverPayment() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject k1 = contract("CG-001", "uav6_payableamt", 1000);
		Object id = k1.getPkValue();
		DynamicObject other = bill("ap_payapply", "billstatus", "C", "yem_naturetype", nature("2001"));
		row(other, "entry", "e_corebillid", id, "e_applyamount", 500, "lockedamt", 100);
		save(other);
		DynamicObject paid = bill("cas_paybill", "yem_naturetype", nature("2001"));
		row(paid, "entry", "e_corebillid", id, "e_payableamt", 200);
		save(paid);
		DynamicObject pay = payApply("2001", to(supplier, "e_corebillid", id, "e_applyamount", 50));

		assertTrue(run("submit", pay).isSuccess());
		assertAmount(650, load(k1).get("uav6_payment"));
		assertAmount(350, load(k1).get("uav6_remainingamt"));
		assertTrue(run("unsubmit", pay).isSuccess());
		assertAmount(600, load(k1).get("uav6_payment"));
		assertAmount(400, load(k1).get("uav6_remainingamt"));

		OperationResult over = run("submit", payApply("2001", to(supplier, "e_corebillid", id, "e_applyamount", 450)));
		assertFalse(over.isSuccess());
		assertEquals("采购合同单据编号为CG-001，不允许超过【剩余可付款金额】，请检查！", over.getMessage());
		assertAmount(600, load(k1).get("uav6_payment"));
	}

	@Test
	void submitChecksCreditAndWarnsOfPaymentAboveReceivedGoods() {
		DynamicObject s1 = obj("bd_supplier", "name", "供应商甲");
		DynamicObject s2 = obj("bd_supplier", "name", "供应商乙");
		creditLine("B", s1, cny, 500);
		obj("uav6_bd_dsfsfkksba", "uav6_cusorsupn", "bd_supplier", "uav6_tradername", s1, "status", "C");
		DynamicObject k1 = contract("CG-001", "uav6_relationship", "A", "uav6_payableamt", 100000);
		DynamicObject k2 = contract("CG-002", "uav6_relationship", "B", "uav6_payableamt", 100000);

		// relationship A, line 500 below 800 (the agency record of the same supplier does not lift the check)
		OperationResult a = run("submit", payApply("2001", to(s1, "e_corebillid", k1.getPkValue(), "yem_purbillno", k1, "e_approvedamt", 800, "e_applyamount", 800)));
		assertEquals("客商为供应商甲的授信额度不足，请检查。", a.getMessage());
		// settled by another counterparty for a target with an agency record: no credit check
		assertTrue(run("submit", payApply("2001", new Object[] {"uav6_settlement", s2, "e_asstact", s1, "e_asstacttype", "bd_supplier",
				"e_corebillid", k1.getPkValue(), "yem_purbillno", k1, "e_approvedamt", 800, "e_applyamount", 800})).isSuccess());
		// no credit application
		OperationResult c = run("submit", payApply("2001", to(s2, "e_corebillid", k1.getPkValue(), "yem_purbillno", k1, "e_approvedamt", 100, "e_applyamount", 100)));
		assertEquals("该客商未维护客商授信,请先维护客商授信申请！", c.getMessage());

		// relationship B: 650 claimed against 300 + 200 received gives a warning; no credit application, no credit check
		DynamicObject bus = bill("ap_busbill");
		row(bus, "entry", "e_corebilltype", "yem_cnb_purcontract", "corebillid", k2.getPkValue(), "e_uninvoicedamt", 300);
		save(bus);
		DynamicObject fin = bill("ap_finapbill");
		row(fin, "detailentry", "corebilltype", "yem_cnb_purcontract", "corebillid", k2.getPkValue(), "e_pricetaxtotal", 200);
		save(fin);
		DynamicObject d = payApply("BD-0002", to(s2, "e_corebillid", k2.getPkValue(), "e_approvedamt", 650, "e_applyamount", 650));
		OperationResult warned = run("submit", d);
		assertTrue(warned.isSuccess());
		assertEquals("采购合同号：CG-002，超出收货金额，请检查。", warned.getAllErrorInfo().get(0).getMessage());
		assertTrue(load(d).getBoolean("uav6_isoverpay"));
		assertEquals("采购合同号：CG-002，超出收货金额，请检查。", load(d).getString("uav6_overpayamt"));
	}

	@Test
	void payApplyOccupiesAndReleasesCounterpartyCredit() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject customer = obj("bd_customer", "name", "客户丙");
		creditLine("B", supplier, cny, 1000);
		creditLine("A", customer, cny, 1000);
		DynamicObject pay = payApply("2001", to(supplier, "e_approvedamt", 500, "e_paidamt", 100), to(supplier, "e_approvedamt", 300, "e_paidamt", 200),
				to(customer, "e_approvedamt", 400));

		assertTrue(run("submit", pay).isSuccess());
		assertAmount(200, remain("B", supplier, cny));
		assertAmount(600, remain("A", customer, cny));
		assertTrue(run("unsubmit", pay).isSuccess());
		assertAmount(1000, remain("B", supplier, cny));
		assertTrue(run("submit", pay).isSuccess());
		assertTrue(run("audit", pay).isSuccess());
		// closing releases what is not paid: 800 - 300 and 400
		assertTrue(run("closepay", pay).isSuccess());
		assertAmount(700, remain("B", supplier, cny));
		assertAmount(1000, remain("A", customer, cny));
		OperationResult again = run("occupyorrelease", pay);
		assertEquals("客商为供应商甲的授信额度不足或已生成授信,请检查!", again.getMessage());
		assertAmount(700, remain("B", supplier, cny));

		// no nature: no credit touched
		assertTrue(run("submit", payApply(null, to(supplier, "e_approvedamt", 100))).isSuccess());
		assertAmount(700, remain("B", supplier, cny));
	}

	@Test
	void auditWritesRefundsBackToTheReceipt() {
		DynamicObject rec = bill("cas_recbill", "billno", "SK-001");
		DynamicObject r1 = row(rec, "entry", "e_actamt", 1000, "yem_recamt", 300, "yem_returnamt", 200);
		DynamicObject r2 = row(rec, "entry", "e_actamt", 500);
		save(rec);
		DynamicObject pay = payApply("BD-0008", new Object[] {"uav6_recid", rec.getPkValue(), "uav6_recentryid", r1.getPkValue(), "e_applyamount", 50},
				new Object[] {"uav6_recid", rec.getPkValue(), "uav6_recentryid", r2.getPkValue(), "e_applyamount", 30},
				new Object[] {"e_applyamount", 70});

		assertTrue(run("audit", pay).isSuccess());
		DynamicObject audited = load(rec);
		assertAmount(250, audited.getDynamicObjectCollection("entry").get(0).get("yem_returnamt"));
		assertAmount(450, audited.getDynamicObjectCollection("entry").get(0).get("yem_canrecamt"));
		assertAmount(30, audited.getDynamicObjectCollection("entry").get(1).get("yem_returnamt"));
		assertAmount(470, audited.getDynamicObjectCollection("entry").get(1).get("yem_canrecamt"));
		assertTrue(run("unaudit", pay).isSuccess());
		assertAmount(200, load(rec).getDynamicObjectCollection("entry").get(0).get("yem_returnamt"));
		assertAmount(500, load(rec).getDynamicObjectCollection("entry").get(0).get("yem_canrecamt"));
	}

	@Test
	void refundSubmitNeedsRefundableReceiptAndContractMoney() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject k1 = contract("CG-001");
		DynamicObject rec = bill("cas_recbill", "billno", "SK-001", "billstatus", "C");
		DynamicObject r1 = row(rec, "entry", "yem_canrecamt", 100, "yem_purbillno", k1, "yem_naturetype_e", nature("BD-0005"), "e_receivableamt", 100);
		save(rec);
		Object[] link = {"uav6_recid", rec.getPkValue(), "uav6_recentryid", r1.getPkValue(), "uav6_recbillno", "SK-001", "yem_purbillno", k1};

		OperationResult over = run("submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 120))));
		assertEquals("收款处理单号：SK-001 剩余可退款金额不足，请检查。\n当前合同可退保证金不足，不允许提交。", over.getMessage());
		// a row without a receipt only counts for the contract: 60 + 30 fit
		assertTrue(run("submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 60)), to(supplier, "yem_purbillno", k1, "e_applyamount", 30))).isSuccess());
		// the submitted 90 and 20 more exceed the contract's 100
		assertEquals("当前合同可退保证金不足，不允许提交。", run("submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 20)))).getMessage());

		// sales deposit: receivable 50 and received 20 do not cover 80
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001");
		DynamicObject deposit = nature("BD-0006");
		DynamicObject srec = bill("cas_recbill", "billstatus", "C");
		row(srec, "entry", "yem_salebillno", order, "yem_naturetype_e", deposit, "e_receivableamt", 50);
		save(srec);
		DynamicObject received = bill("ar_receivedbill", "billstatus", "B", "yem_natureofpt", deposit);
		row(received, "entry", "yem_salebillno", order, "e_amount", 20);
		save(received);
		assertEquals("当前合同可退保证金不足，不允许提交。", run("submit", payApply("BD-0004", to(supplier, "yem_salebillno", order, "e_applyamount", 80))).getMessage());
		// not a refund nature: not checked
		assertTrue(run("submit", payApply("2001", to(supplier, append(link, "e_applyamount", 500)))).isSuccess());
	}

	private static Object[] append(Object[] a, Object... b) {
		Object[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	void paymentBillAuditMovesTheMargin() {
		DynamicObject k1 = contract("CG-001", "billstatus", "C", "uav6_recpaidtotalmargin", 1000);
		DynamicObject k2 = contract("CG-002", "billstatus", "A", "uav6_recpaidtotalmargin", 1000);
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001", "number", "SO-001", "billstatus", "C", "uav6_recpaidtotalmargin", 300);
		DynamicObject pay = bill("cas_paybill", "yem_naturetype", nature("BD-0008"));
		row(pay, "entry", "yem_purbillno", k1, "e_payableamt", 200);
		row(pay, "entry", "yem_purbillno", k1, "e_payableamt", 300);
		row(pay, "entry", "yem_purbillno", k2, "e_payableamt", 100);
		row(pay, "entry", "yem_salebillno", order, "e_payableamt", 50);
		save(pay);

		assertTrue(run("audit", pay).isSuccess());
		assertAmount(500, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(1000, load(k2).get("uav6_recpaidtotalmargin"));
		assertAmount(300, load(order).get("uav6_recpaidtotalmargin"));
		assertTrue(run("unaudit", pay).isSuccess());
		assertAmount(1000, load(k1).get("uav6_recpaidtotalmargin"));

		DynamicObject refund = bill("cas_paybill", "yem_naturetype", nature("BD-0004"));
		row(refund, "entry", "yem_salebillno", order, "e_payableamt", 100);
		assertTrue(run("audit", save(refund)).isSuccess());
		assertAmount(200, load(order).get("uav6_recpaidtotalmargin"));
	}
}

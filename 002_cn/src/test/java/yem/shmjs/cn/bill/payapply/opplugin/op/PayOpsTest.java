/*
 * Tests the operations of pay apply bills (submit, unsubmit, audit, unaudit, closepay,
 * occupyorrelease) and the audit of payment bills. Each test checks stored amounts after running
 * an operation through TestData's ok, fails or run. The effects checked are a purchase contract's
 * paid and remaining amounts, counterparty credit remaining as reported by CreditapplyforUtils,
 * refund amounts written back to receipt rows, and the margin totals of contracts and sales
 * orders. Before each test the Store is cleared and a CNY currency is saved, and every pay apply
 * built here uses that currency.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.cn.TestData.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;

class PayOpsTest {
	/**
	 * Recreated after each Store.clear, since the clear would otherwise leave it pointing at a
	 * deleted record.
	 */
	private DynamicObject cny;

	@BeforeEach
	void clear() {
		Store.clear();
		cny = obj("bd_currency", "number", "CNY");
	}

	/** A saved pay apply of a nature, in CNY. */
	private DynamicObject payApply(String natureNumber, Object[]... rows) {
		return doc("ap_payapply", kv("paycurrency", cny, "yem_naturetype", natureNumber == null ? null : nature(natureNumber)), "entry", rows);
	}

	/** A pay row to a counterparty who is both settlement and target counterparty. */
	private static Object[] to(DynamicObject counterparty, Object... kv) {
		return append(kv("uav6_settlement", counterparty, "e_asstact", counterparty, "e_asstacttype", counterparty.getDynamicObjectType().getName()), kv);
	}

	/**
	 * Returns a new array of a followed by b and changes neither input.
	 */
	private static Object[] append(Object[] a, Object... b) {
		Object[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	void submitKeepsContractPaidAndRemainingAndBlocksOverPayment() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject k1 = contract("CG-001", "uav6_payableamt", 1000);
		Object id = k1.getPkValue();
		// This already audited apply gives 500 applied with 100 locked, and the payment bill adds
		// 200 paid, all against the same contract id.
		doc("ap_payapply", kv("billstatus", "C", "yem_naturetype", nature("2001")), "entry", kv("e_corebillid", id, "e_applyamount", 500, "lockedamt", 100));
		doc("cas_paybill", kv("yem_naturetype", nature("2001")), "entry", kv("e_corebillid", id, "e_payableamt", 200));
		DynamicObject pay = payApply("2001", to(supplier, "e_corebillid", id, "e_applyamount", 50));

		ok("submit", pay);
		// The figures fit 500 − 100 + 200 + 50 = 650 paid, leaving 1000 − 650 = 350. Unsubmitting
		// takes the 50 back out, giving 600 and 400.
		assertAmount(650, load(k1).get("uav6_payment"));
		assertAmount(350, load(k1).get("uav6_remainingamt"));
		ok("unsubmit", pay);
		assertAmount(600, load(k1).get("uav6_payment"));
		assertAmount(400, load(k1).get("uav6_remainingamt"));
		// 450 is more than the 400 left after the unsubmit, so the submit fails with a message
		// naming the contract number.
		fails("采购合同单据编号为CG-001，不允许超过【剩余可付款金额】，请检查！", "submit", payApply("2001", to(supplier, "e_corebillid", id, "e_applyamount", 450)));
	}

	@Test
	void submitChecksCreditAndWarnsOfPaymentAboveReceivedGoods() {
		DynamicObject s1 = obj("bd_supplier", "name", "供应商甲");
		DynamicObject s2 = obj("bd_supplier", "name", "供应商乙");
		// Only s1 has a credit line (supplier type B, 500) and an agency record. s2 has neither.
		creditLine("B", s1, cny, 500);
		obj("uav6_bd_dsfsfkksba", "uav6_cusorsupn", "bd_supplier", "uav6_tradername", s1, "status", "C");
		DynamicObject k1 = contract("CG-001", "uav6_relationship", "A", "uav6_payableamt", 100000);
		DynamicObject k2 = contract("CG-002", "uav6_relationship", "B", "uav6_payableamt", 100000);
		// The same row payload, 800 approved and applied against CG-001, is reused for each case
		// below.
		Object[] onK1 = kv("e_corebillid", k1.getPkValue(), "yem_purbillno", k1, "e_approvedamt", 800, "e_applyamount", 800);

		// relationship A: line 500 below 800 (an agency record of the same supplier does not lift the check)
		fails("客商为供应商甲的授信额度不足，请检查。", "submit", payApply("2001", to(s1, onK1)));
		// settled by another counterparty for a target with an agency record: no credit check
		ok("submit", payApply("2001", append(kv("uav6_settlement", s2, "e_asstact", s1, "e_asstacttype", "bd_supplier"), onK1)));
		fails("该客商未维护客商授信,请先维护客商授信申请！", "submit", payApply("2001", to(s2, onK1)));
		// a row without a settlement counterparty: the validator's exception fails the submit, shown on the form
		View form = View.edit("ap_payapply", payApply("2001", kv("e_corebillid", k1.getPkValue(), "e_applyamount", 10)).getPkValue());
		OperationResult thrown = form.invokeOperation("submit");
		assertTrue(!thrown.isSuccess() && thrown.getMessage().contains("\"settlement\" is null"), thrown.getMessage());
		// The failure message is the only notification the form shows.
		assertEquals(List.of(thrown.getMessage()), form.getNotifications());

		// relationship B: 650 claimed against 300 + 200 received warns; no credit application, no credit check
		doc("ap_busbill", kv(), "entry", kv("e_corebilltype", "yem_cnb_purcontract", "corebillid", k2.getPkValue(), "e_uninvoicedamt", 300));
		doc("ap_finapbill", kv(), "detailentry", kv("corebilltype", "yem_cnb_purcontract", "corebillid", k2.getPkValue(), "e_pricetaxtotal", 200));
		// s2 has no credit line, yet this submit succeeds, because under relationship B no credit
		// check runs.
		DynamicObject d = payApply("BD-0002", to(s2, "e_corebillid", k2.getPkValue(), "e_approvedamt", 650, "e_applyamount", 650));
		String warning = "采购合同号：CG-002，超出收货金额，请检查。";
		OperationResult warned = run("submit", d);
		assertTrue(warned.isSuccess());
		// The warning arrives as error info on a result that still counts as a success. It is also
		// stored on the bill in uav6_overpayamt, with uav6_isoverpay set.
		assertEquals(warning, warned.getAllErrorInfo().get(0).getMessage());
		assertTrue(load(d).getBoolean("uav6_isoverpay"));
		assertEquals(warning, load(d).getString("uav6_overpayamt"));
	}

	@Test
	void payApplyOccupiesAndReleasesCounterpartyCredit() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject customer = obj("bd_customer", "name", "客户丙");
		creditLine("B", supplier, cny, 1000);
		creditLine("A", customer, cny, 1000);
		// The supplier has two rows approving 500 and 300 and paying 100 and 200. The customer has
		// one row approving 400 with nothing paid.
		DynamicObject pay = payApply("2001", to(supplier, "e_approvedamt", 500, "e_paidamt", 100), to(supplier, "e_approvedamt", 300, "e_paidamt", 200),
				to(customer, "e_approvedamt", 400));

		ok("submit", pay);
		// Submit occupies the approved amounts: 1000 − 800 = 200 for the supplier and 1000 − 400 =
		// 600 for the customer.
		assertAmount(200, remain("B", supplier, cny));
		assertAmount(600, remain("A", customer, cny));
		ok("audit", pay);
		// closing releases what is not paid: 800 - 300, and 400
		ok("closepay", pay);
		assertAmount(700, remain("B", supplier, cny));
		assertAmount(1000, remain("A", customer, cny));
		// Once the bill is closed, a further occupyorrelease is refused, and the message names the
		// customer.
		fails("客商为客户丙的授信额度不足或已生成授信,请检查!", "occupyorrelease", pay);
		// submitted before the customer had a line: occupyorrelease occupies once, then refuses
		DynamicObject late = obj("bd_customer", "name", "客户丁");
		DynamicObject pay2 = payApply("2001", to(late, "e_approvedamt", 100));
		// The submit succeeds even though the customer has no credit line yet.
		ok("submit", pay2);
		creditLine("A", late, cny, 300);
		ok("occupyorrelease", pay2);
		fails("客商为客户丁的授信额度不足或已生成授信,请检查!", "occupyorrelease", pay2);
		// A single occupation of 100 took place: 300 − 100 = 200, and the refused second call
		// leaves it there.
		assertAmount(200, remain("A", late, cny));

		// no nature: no credit touched
		ok("submit", payApply(null, to(supplier, "e_approvedamt", 100)));
		// Still 700, the value after closepay, so the nature-less submit occupied nothing.
		assertAmount(700, remain("B", supplier, cny));
	}

	@Test
	void auditWritesRefundsBackToTheReceipt() {
		// Row 0 has 1000 received, 300 already applied elsewhere and 200 returned. Row 1 has 500
		// received.
		DynamicObject rec = doc("cas_recbill", kv("billno", "SK-001"), "entry", kv("e_actamt", 1000, "yem_recamt", 300, "yem_returnamt", 200), kv("e_actamt", 500));
		DynamicObjectCollection rows = rec.getDynamicObjectCollection("entry");
		// 50 refunds row 0 and 30 refunds row 1. The 70 row names no receipt and touches neither
		// row.
		DynamicObject pay = payApply("BD-0008", kv("uav6_recid", rec.getPkValue(), "uav6_recentryid", rows.get(0).getPkValue(), "e_applyamount", 50),
				kv("uav6_recid", rec.getPkValue(), "uav6_recentryid", rows.get(1).getPkValue(), "e_applyamount", 30), kv("e_applyamount", 70));

		ok("audit", pay);
		rows = load(rec).getDynamicObjectCollection("entry");
		// The values fit 200 + 50 = 250 returned, 1000 − 300 − 250 = 450 still refundable on row
		// 0, and 500 − 30 = 470 on row 1.
		assertAmount(250, rows.get(0).get("yem_returnamt"));
		assertAmount(450, rows.get(0).get("yem_canrecamt"));
		assertAmount(470, rows.get(1).get("yem_canrecamt"));
		ok("unaudit", pay);
		rows = load(rec).getDynamicObjectCollection("entry");
		// Unaudit takes the 50 back: 200 returned and 1000 − 300 − 200 = 500 refundable.
		assertAmount(200, rows.get(0).get("yem_returnamt"));
		assertAmount(500, rows.get(0).get("yem_canrecamt"));
	}

	@Test
	void refundSubmitNeedsRefundableReceiptAndContractMoney() {
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject k1 = contract("CG-001");
		// One audited receipt row has 100 refundable and 100 receivable, under contract CG-001 and
		// margin nature BD-0005.
		DynamicObject rec = doc("cas_recbill", kv("billno", "SK-001", "billstatus", "C"), "entry",
				kv("yem_canrecamt", 100, "yem_purbillno", k1, "yem_naturetype_e", nature("BD-0005"), "e_receivableamt", 100));
		Object[] link = kv("uav6_recid", rec.getPkValue(), "uav6_recentryid", rec.getDynamicObjectCollection("entry").get(0).getPkValue(), "uav6_recbillno", "SK-001",
				"yem_purbillno", k1);

		// 120 exceeds both the receipt row and the contract, so both messages are expected, joined
		// by a newline.
		fails("收款处理单号：SK-001 剩余可退款金额不足，请检查。\n当前合同可退保证金不足，不允许提交。", "submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 120))));
		// a row without a receipt counts for the contract only: 60 + 30 fit
		ok("submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 60)), to(supplier, "yem_purbillno", k1, "e_applyamount", 30)));
		// the submitted 90 and 20 more exceed the contract's 100
		fails("当前合同可退保证金不足，不允许提交。", "submit", payApply("BD-0008", to(supplier, append(link, "e_applyamount", 20))));

		// sales deposit: receivable 50 and received 20 do not cover 80
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001");
		DynamicObject deposit = nature("BD-0006");
		// The source bills carry deposit nature BD-0006, while the pay apply uses BD-0004.
		doc("cas_recbill", kv("billstatus", "C"), "entry", kv("yem_salebillno", order, "yem_naturetype_e", deposit, "e_receivableamt", 50));
		doc("ar_receivedbill", kv("billstatus", "B", "yem_natureofpt", deposit), "entry", kv("yem_salebillno", order, "e_amount", 20));
		fails("当前合同可退保证金不足，不允许提交。", "submit", payApply("BD-0004", to(supplier, "yem_salebillno", order, "e_applyamount", 80)));
	}

	@Test
	void paymentBillAuditMovesTheMargin() {
		// Only CG-001 is audited. CG-002 is still at status A, and the order is audited with a
		// margin of 300.
		DynamicObject k1 = contract("CG-001", "billstatus", "C", "uav6_recpaidtotalmargin", 1000);
		DynamicObject k2 = contract("CG-002", "billstatus", "A", "uav6_recpaidtotalmargin", 1000);
		DynamicObject order = obj("yem_cnb_salorder", "billno", "SO-001", "number", "SO-001", "billstatus", "C", "uav6_recpaidtotalmargin", 300);
		DynamicObject pay = doc("cas_paybill", kv("yem_naturetype", nature("BD-0008")), "entry", kv("yem_purbillno", k1, "e_payableamt", 200),
				kv("yem_purbillno", k1, "e_payableamt", 300), kv("yem_purbillno", k2, "e_payableamt", 100), kv("yem_salebillno", order, "e_payableamt", 50));

		ok("audit", pay);
		// CG-001 drops by both of its rows, 1000 − 200 − 300 = 500. CG-002 and the order stay as
		// they were under this BD-0008 payment.
		assertAmount(500, load(k1).get("uav6_recpaidtotalmargin"));
		assertAmount(1000, load(k2).get("uav6_recpaidtotalmargin"));
		assertAmount(300, load(order).get("uav6_recpaidtotalmargin"));
		ok("unaudit", pay);
		assertAmount(1000, load(k1).get("uav6_recpaidtotalmargin"));
		ok("audit", doc("cas_paybill", kv("yem_naturetype", nature("BD-0004")), "entry", kv("yem_salebillno", order, "e_payableamt", 100)));
		// A BD-0004 payment does move the order's margin: 300 − 100 = 200.
		assertAmount(200, load(order).get("uav6_recpaidtotalmargin"));
	}
}

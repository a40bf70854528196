/*
 * Checks the submit validator of the sales delivery. For a contract with relationship A, the
 * audited receipts of the linked sales order must cover the submitted deliveries plus this one.
 * For relationship B, the customer needs a credit line with enough left, and a payer picked on the
 * bill skips both checks. submit fills a new form the way a user picks values, then submits it.
 */
package yem.shmjs.fw.bill.salesdeliver.op.validator;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.fw.bill.salesdeliver.op.opplugin.SalesdeliverOpPluginTest.save;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GoodsRightsSubmitValidatorTest {
	private DynamicObject cny;

	/**
	 * Adds one row to the bill's entry collection, sets the given key, value pairs without the
	 * BigDecimal conversion of save, and saves the bill again.
	 */
	private static void row(DynamicObject bill, Object... kv) {
		DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}

	/** Submits a new delivery: org, customer, currency, contract and payer picked, the amount typed. */
	private OperationResult submit(DynamicObject customer, DynamicObject contract, String amount, DynamicObject payer) {
		View form = View.create("yem_fwb_salesdeliver");
		Object[] picks = {"org", save("bos_org"), "yem_customer", customer, "yem_fromcurr", cny, "yem_salescontnum", contract, "uav6_payer", payer};
		for (int i = 0; i < picks.length; i += 2) {
			// Picks are set by primary key; a null payer leaves the field empty.
			form.getModel().setValue((String) picks[i], picks[i + 1] == null ? null : ((DynamicObject) picks[i + 1]).getPkValue());
		}
		form.getModel().setValue("yem_amounttaxbase", new BigDecimal(amount));
		return form.invokeOperation("submit");
	}

	@Test
	void submitNeedsContractReceiptsUpstreamAndCreditDownstream() {
		// This class has no @BeforeEach, so the test clears the Store itself before building its
		// data.
		Store.clear();
		cny = save("bd_currency", "number", "CNY");
		DynamicObject withLine = save("bd_customer", "name", "甲公司");
		DynamicObject noLine = save("bd_customer", "name", "乙公司");
		save("yem_cr_creditlimit", "yem_type", "A", "yem_cusorsupn", "bd_customer", "yem_tradername", withLine, "yem_currency", cny,
				"yem_amount", "1000", "yem_ismain", true, "billstatus", "C");
		DynamicObject goods = save("bd_naturetype", "number", "1001");
		Object order = save("yem_cnb_salorder").getPkValue();
		DynamicObject upstream = save("yem_bd_contractinfor", "uav6_relationship", "A", "yem_billkey", "yem_cnb_salorder", "yem_billid", order);
		DynamicObject downstream = save("yem_bd_contractinfor", "uav6_relationship", "B");
		// An audited receipt tied to the order by core bill type and by its id as text, 600 of
		// goods nature.
		row(save("cas_recbill", "billstatus", "C"), "e_corebilltype", "yem_cnb_salorder", "e_corebillid", String.valueOf(order),
				"yem_naturetype_e", goods, "e_localamt", new BigDecimal("600"));
		// An audited received bill of the same nature against the upstream contract, 100.
		row(save("ar_receivedbill", "billstatus", "C", "yem_natureofpt", goods), "yem_salebillno", upstream, "e_amount", new BigDecimal("100"));
		save("yem_fwb_salesdeliver", "billstatus", "B", "yem_corebillkey", "yem_cnb_salorder", "yem_corebillid", order, "yem_amounttaxbase", "300");
		// The first delivery is submitted (B) with 300. The second, still in status A with 900,
		// does not count in the results below.
		save("yem_fwb_salesdeliver", "billstatus", "A", "yem_corebillkey", "yem_cnb_salorder", "yem_corebillid", order, "yem_amounttaxbase", "900");

		// receipts 600 + 100 against deliveries 300 + this one
		assertEquals("合同收款金额不足，差100.00，请检查后重试！", submit(noLine, upstream, "500", null).getMessage());
		// 400 brings the total to exactly 700, which passes.
		assertTrue(submit(noLine, upstream, "400", null).isSuccess());
		// Downstream contract for a customer without any credit line.
		assertEquals("本次发货存在授信占用情况，请先进行授信申请！", submit(noLine, downstream, "100", null).getMessage());
		// 1200 against the 1000 line leaves it 200 short.
		assertEquals("客商甲公司可用授信额度不足，差200.00，请检查后重试！", submit(withLine, downstream, "1200", null).getMessage());
		// a payer (agency) skips the checks
		assertTrue(submit(noLine, downstream, "100", withLine).isSuccess());
	}
}

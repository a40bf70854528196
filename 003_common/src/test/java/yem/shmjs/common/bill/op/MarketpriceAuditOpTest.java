/*
 * Tests that saving a market price through its form recomputes the stored deposit figures of
 * contracts on that price's spot contract. It reuses FormPluginTest's save, contract and
 * assertDeposit, and clears the store at the start of each test itself.
 */
package yem.shmjs.common.bill.op;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.common.bill.form.FormPluginTest.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.View;

class MarketpriceAuditOpTest {

	/**
	 * Goes through the form's save operation rather than the store, so the price-saving logic
	 * runs; a null spot pk gives a price with no spot contract.
	 */
	private static void savePrice(Object spotPk, String price) {
		View form = View.create("yem_te_marketprice");
		form.getModel().setValue("yem_contractor", spotPk);
		form.getModel().setValue("yem_price", new BigDecimal(price));
		assertTrue(form.invokeOperation("save").isSuccess());
	}

	@Test
	void savingAPriceRecomputesEveryContractOnItsSpotContract() throws Exception {
		Store.clear();
		DynamicObject spot = save("yem_bd_contractor");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "105", "createtime", "2024-01-01");
		Object plan = save("uav6_pi_warantyplan").getPkValue();
		DynamicObject other = save("yem_bd_contractor");
		save("yem_te_marketprice", "yem_contractor", other, "yem_price", "100", "createtime", "2024-01-01");
		// All three contracts use plan C:10 and 100:100:40, so each has a first figure of 60 x 100
		// x 10% = 600.
		View pur = contract("yem_cnb_purcontract", spot.getPkValue(), plan, "C:10", "100:100:40");
		View sal = contract("yem_cnb_salorder", spot.getPkValue(), plan, "C:10", "100:100:40");
		View elsewhere = contract("yem_cnb_purcontract", other.getPkValue(), plan, "C:10", "100:100:40");
		// Each contract must save successfully before the new price is saved.
		for (View form : new View[] {pur, sal, elsewhere}) {
			assertTrue(form.invokeOperation("save").isSuccess());
		}

		savePrice(spot.getPkValue(), "110");
		// Purchase at 110 on base 100: step 0.1 x 100 x 100 = 1000, plus 600 gives 1600.
		assertDeposit(pur, "600", "1600", "1000", "0");
		// sales order, fixed spread 5: |110 - 100| = 10, sell above base: 10 x 60 = 600
		assertDeposit(sal, "600", "1200", "600", "0");
		// on its own spot contract at base price 100: the existing deposit only
		assertDeposit(elsewhere, "600", "600", "0", "0");

		// a price without spot contract recomputes nothing
		savePrice(null, "130");
		// Only the first two figures are checked; they keep the values from the 110 price.
		assertDeposit(pur, "600", "1600");
	}

	@Test
	void savingAPriceSpendsThePricedQuantityOfEveryAuditedPricingBill() throws Exception {
		Store.clear();
		DynamicObject spot = save("yem_bd_contractor");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "105", "createtime", "2024-01-01");
		View pur = contract("yem_cnb_purcontract", spot.getPkValue(), save("uav6_pi_warantyplan").getPkValue(), "C:10", "100:100:40");
		assertTrue(pur.invokeOperation("save").isSuccess());
		Object id = pur.getModel().getDataEntity().getPkValue();
		// Two audited pricing bills against the contract, both counted.
		save("yem_fw_appraise", "yem_corebillid", id, "billstatus", "C", "uav6_orderpriqty", "30");
		save("yem_fw_appraise", "yem_corebillid", id, "billstatus", "C", "uav6_orderpriqty", "20");
		savePrice(spot.getPkValue(), "110");
		// priced 30 + 20 = 50 of 100, 40 reached: 50 unpriced x 100 x 10% = 500; step 0.1 x 100 x 50 = 500
		assertDeposit(pur, "500", "1000", "500", "0");
	}
}

package yem.shmjs.common.bill.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ContractDepositFormTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	static DynamicObject price(DynamicObject spot, String price, String day) throws Exception {
		return save("yem_te_marketprice", "yem_contractor", spot, "yem_price", new BigDecimal(price), "createtime", new SimpleDateFormat("yyyy-MM-dd").parse(day));
	}

	/** A contract with one material row (qty, price, reached qty in {@code reachedField}) and payment plan rows (type, rate). */
	static DynamicObject contract(String entity, DynamicObject spot, DynamicObject plan, String reachedField, String[] row, String[][] planRows, Object... header) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject(entity);
		c.set("yem_spotprice", spot);
		c.set("uav6_pi_warantyplan", plan);
		for (int i = 0; i < header.length; i += 2) {
			c.set((String) header[i], header[i + 1] instanceof String && ((String) header[i + 1]).matches("[0-9.]+") ? new BigDecimal((String) header[i + 1]) : header[i + 1]);
		}
		DynamicObject m = c.getDynamicObjectCollection("yem_materialentry").addNew();
		m.set("yem_qty", new BigDecimal(row[0]));
		m.set("yem_pricetax", new BigDecimal(row[1]));
		m.set(reachedField, new BigDecimal(row[2]));
		for (String[] p : planRows) {
			DynamicObject r = c.getDynamicObjectCollection("yem_cng_paycollplan").addNew();
			r.set("yem_amttype", p[0]);
			r.set("yem_raprate", new BigDecimal(p[1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {c});
		return c;
	}

	static void assertAmount(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toBigDecimal(actual)), expected + " vs " + actual);
	}

	/** consitdeposit, theshouldpostbail, over_bond, shouldsurrender of the stored contract. */
	static void assertDeposit(DynamicObject stored, String consit, String should, String over, String surrender) {
		assertAmount(consit, stored.get("uav6_consitdeposit"));
		assertAmount(should, stored.get("uav6_theshouldpostbail"));
		assertAmount(over, stored.get("yem_over_bond"));
		assertAmount(surrender, stored.get("uav6_shouldsurrender"));
	}

	@Test
	void purchaseContractQtyChangeRecomputesDepositAgainstNewestPrice() throws Exception {
		DynamicObject spot = save("yem_bd_contractor", "name", "SP1");
		DynamicObject other = save("yem_bd_contractor", "name", "SP2");
		price(spot, "105", "2024-01-02");
		price(spot, "110", "2024-01-03");
		price(spot, "90", "2024-01-01");
		price(other, "150", "2024-01-04");
		DynamicObject plan = save("uav6_pi_warantyplan", "name", "PLAN");
		Object[] terms = {"uav6_warrantytype", "A", "uav6_procommbasis", "A", "yem_pricingtype", "B", "uav6_warcommbasis", "B",
				"yem_zbrangetype_bond", "A", "yem_zbrange_bond", "0.05", "uav6_warbenchprice", "100", "uav6_recpaidtotalmargin", "0"};
		String[][] planRows = {{"A", "5"}, {"C", "10"}};
		DynamicObject p1 = contract("yem_cnb_purcontract", spot, plan, "yem_arrivalnodebaseqty", new String[] {"90", "100", "40"}, planRows, terms);
		DynamicObject noSpot = contract("yem_cnb_purcontract", null, plan, "yem_arrivalnodebaseqty", new String[] {"90", "100", "40"}, planRows, terms);

		View form = View.edit("yem_cnb_purcontract", p1.getPkValue());
		form.getModel().setValue("yem_qty", new BigDecimal("100"), 0);
		// price 110 on base 100: step 0.1; 60 unreached and 40 reached-unpriced give 0.1 x 100 x 100 = 1000
		assertDeposit(Store.find("yem_cnb_purcontract", p1.getPkValue()), "600", "1600", "1000", "0");
		assertAmount("1600", form.getModel().getValue("uav6_theshouldpostbail"));
		assertTrue(form.getUpdated().contains(""));

		// no spot contract: no price looked up, nothing recomputed
		View empty = View.edit("yem_cnb_purcontract", noSpot.getPkValue());
		empty.getModel().setValue("yem_qty", new BigDecimal("100"), 0);
		assertEquals(null, Store.find("yem_cnb_purcontract", noSpot.getPkValue()).get("uav6_theshouldpostbail"));
		assertTrue(empty.getUpdated().contains(""));
	}

	@Test
	void purchaseContractReloadsOnlyAfterSubmitUnsubmitUnaudit() {
		DynamicObject p1 = save("yem_cnb_purcontract", "billno", "CG001");
		View form = View.edit("yem_cnb_purcontract", p1.getPkValue());
		DynamicObject shown = form.getModel().getDataEntity();
		assertTrue(form.invokeOperation("save").isSuccess());
		assertSame(shown, form.getModel().getDataEntity());
		assertTrue(form.invokeOperation("submit").isSuccess());
		assertNotSame(shown, form.getModel().getDataEntity());
		assertEquals("B", form.getModel().getValue("billstatus"));
		shown = form.getModel().getDataEntity();
		assertTrue(form.invokeOperation("unsubmit").isSuccess());
		assertNotSame(shown, form.getModel().getDataEntity());
		assertEquals("A", form.getModel().getValue("billstatus"));
	}

	@Test
	void salesOrderPriceChangeRecomputesDepositFromJoinedStorage() throws Exception {
		DynamicObject spot = save("yem_bd_contractor", "name", "SP1");
		price(spot, "103", "2024-01-01");
		price(spot, "107", "2024-01-02");
		DynamicObject plan = save("uav6_pi_warantyplan", "name", "PLAN");
		Object[] terms = {"uav6_warrantytype", "B", "uav6_procommbasis", "A", "yem_pricingtype", "A", "uav6_warcommbasis", "B",
				"yem_zbrangetype_bond", "B", "yem_zbrange_bond", "5", "uav6_warbenchprice", "100", "uav6_recpaidtotalmargin", "0"};
		String[][] planRows = {{"B", "10"}, {"D", "30"}};
		DynamicObject s1 = contract("yem_cnb_salorder", spot, plan, "yem_joinstoragebaseqty", new String[] {"100", "90", "40"}, planRows, terms);
		DynamicObject noPlan = contract("yem_cnb_salorder", spot, null, "yem_joinstoragebaseqty", new String[] {"100", "90", "40"}, planRows, terms);

		View form = View.edit("yem_cnb_salorder", s1.getPkValue());
		form.getModel().setValue("yem_pricetax", new BigDecimal("100"), 0);
		// |107 - 100| = 7 in whole steps of 5 = 5; sell above base: 5 x (100 - 40 joined) = 300
		assertDeposit(Store.find("yem_cnb_salorder", s1.getPkValue()), "600", "900", "300", "0");

		// no warranty plan: left unchanged
		View.edit("yem_cnb_salorder", noPlan.getPkValue()).getModel().setValue("yem_pricetax", new BigDecimal("100"), 0);
		assertEquals(null, Store.find("yem_cnb_salorder", noPlan.getPkValue()).get("uav6_consitdeposit"));
	}
}

package yem.shmjs.common.bill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class MarketpriceAuditOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1] instanceof String && ((String) kv[i + 1]).matches("[0-9.]+") ? new BigDecimal((String) kv[i + 1]) : kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** A contract on the spot contract: one row 100 x 100 with 40 reached, deposit plan rate 10. */
	private static DynamicObject contract(String entity, DynamicObject spot, DynamicObject plan, String reachedField, Object... terms) {
		DynamicObject c = save(entity, terms);
		c.set("yem_spotprice", spot);
		c.set("uav6_pi_warantyplan", plan);
		DynamicObject row = c.getDynamicObjectCollection("yem_materialentry").addNew();
		row.set("yem_qty", new BigDecimal("100"));
		row.set("yem_pricetax", new BigDecimal("100"));
		row.set(reachedField, new BigDecimal("40"));
		DynamicObject planRow = c.getDynamicObjectCollection("yem_cng_paycollplan").addNew();
		planRow.set("yem_amttype", "C");
		planRow.set("yem_raprate", new BigDecimal("10"));
		SaveServiceHelper.save(new DynamicObject[] {c});
		return c;
	}

	private static void assertAmount(String expected, DynamicObject stored, String field) {
		assertEquals(0, new BigDecimal(expected).compareTo(stored.getBigDecimal(field)), field + "=" + stored.get(field));
	}

	@Test
	void savingAPriceRecomputesEveryContractOnItsSpotContract() throws Exception {
		DynamicObject spot = save("yem_bd_contractor", "name", "SP1");
		DynamicObject other = save("yem_bd_contractor", "name", "SP2");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "105", "createtime", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
		save("yem_te_marketprice", "yem_contractor", other, "yem_price", "120");
		DynamicObject plan = save("uav6_pi_warantyplan", "name", "PLAN");
		Object[] common = {"uav6_procommbasis", "A", "uav6_warcommbasis", "B", "uav6_warbenchprice", "100", "uav6_recpaidtotalmargin", "0"};
		DynamicObject pur = contract("yem_cnb_purcontract", spot, plan, "yem_arrivalnodebaseqty", common);
		pur.set("uav6_warrantytype", "A");
		pur.set("yem_pricingtype", "B");
		pur.set("yem_zbrangetype_bond", "A");
		pur.set("yem_zbrange_bond", new BigDecimal("0.05"));
		SaveServiceHelper.save(new DynamicObject[] {pur});
		DynamicObject sal = contract("yem_cnb_salorder", spot, plan, "yem_joinstoragebaseqty", common);
		sal.set("uav6_warrantytype", "B");
		sal.set("yem_pricingtype", "A");
		sal.set("yem_zbrangetype_bond", "B");
		sal.set("yem_zbrange_bond", new BigDecimal("5"));
		SaveServiceHelper.save(new DynamicObject[] {sal});
		DynamicObject elsewhere = contract("yem_cnb_purcontract", other, plan, "yem_arrivalnodebaseqty", common);

		View form = View.create("yem_te_marketprice");
		form.getModel().setValue("yem_contractor", spot.getPkValue());
		form.getModel().setValue("yem_price", new BigDecimal("110"));
		assertTrue(form.invokeOperation("save").isSuccess());

		DynamicObject p = Store.find("yem_cnb_purcontract", pur.getPkValue());
		assertAmount("600", p, "uav6_consitdeposit");
		assertAmount("1600", p, "uav6_theshouldpostbail");
		assertAmount("1000", p, "yem_over_bond");
		assertAmount("0", p, "uav6_shouldsurrender");
		// sales order, fixed spread 5: |110 - 100| = 10, sell above base: 10 x 60 = 600
		DynamicObject s = Store.find("yem_cnb_salorder", sal.getPkValue());
		assertAmount("600", s, "uav6_consitdeposit");
		assertAmount("1200", s, "uav6_theshouldpostbail");
		assertAmount("600", s, "yem_over_bond");
		assertEquals(null, Store.find("yem_cnb_purcontract", elsewhere.getPkValue()).get("uav6_theshouldpostbail"));

		// a price without spot contract is saved and recomputes nothing
		View noSpot = View.create("yem_te_marketprice");
		noSpot.getModel().setValue("yem_price", new BigDecimal("130"));
		assertTrue(noSpot.invokeOperation("save").isSuccess());
		assertAmount("1600", Store.find("yem_cnb_purcontract", pur.getPkValue()), "uav6_theshouldpostbail");
	}
}

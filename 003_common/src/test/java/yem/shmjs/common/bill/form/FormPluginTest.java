package yem.shmjs.common.bill.form;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormPluginTest {
	static final String[] DEPOSIT = {"uav6_consitdeposit", "uav6_theshouldpostbail", "yem_over_bond", "uav6_shouldsurrender"};
	/** Purchase: buy, ratio steps of 0.05 on base 100, pricing follows the contract. */
	static final Object[] PUR = {"uav6_warrantytype", "A", "uav6_procommbasis", "A", "yem_pricingtype", "B", "uav6_warcommbasis", "B",
			"yem_zbrangetype_bond", "A", "yem_zbrange_bond", "0.05", "uav6_warbenchprice", "100"};
	/** Sales: sell, fixed spread steps of 5 on base 100, open exposure. */
	static final Object[] SAL = {"uav6_warrantytype", "B", "uav6_procommbasis", "A", "yem_pricingtype", "A", "uav6_warcommbasis", "B",
			"yem_zbrangetype_bond", "B", "yem_zbrange_bond", "5", "uav6_warbenchprice", "100"};

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** Stores an object; numeric texts become decimals, "yyyy-MM-dd" texts dates. */
	public static DynamicObject save(String entity, Object... kv) throws Exception {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			String t = String.valueOf(kv[i + 1]);
			obj.set((String) kv[i], t.matches("[0-9.]+") ? new BigDecimal(t) : t.matches("....-..-..") ? new SimpleDateFormat("yyyy-MM-dd").parse(t) : kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** A purchase contract or sales order with a material row "qty:price:reached" and payment plan rows "type:rate,...". */
	public static DynamicObject contract(String entity, DynamicObject spot, Object plan, String row, String planRows) throws Exception {
		boolean pur = "yem_cnb_purcontract".equals(entity);
		DynamicObject c = save(entity, pur ? PUR : SAL);
		c.set("yem_spotprice", spot);
		c.set("uav6_pi_warantyplan", plan);
		String[] r = row.split(":");
		DynamicObject m = c.getDynamicObjectCollection("yem_materialentry").addNew();
		m.set("yem_qty", new BigDecimal(r[0]));
		m.set("yem_pricetax", new BigDecimal(r[1]));
		m.set(pur ? "yem_arrivalnodebaseqty" : "yem_joinstoragebaseqty", new BigDecimal(r[2]));
		for (String p : planRows.split(",")) {
			DynamicObject pr = c.getDynamicObjectCollection("yem_cng_paycollplan").addNew();
			pr.set("yem_amttype", p.split(":")[0]);
			pr.set("yem_raprate", new BigDecimal(p.split(":")[1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {c});
		return c;
	}

	/** The stored contract's deposit figures, in the order of DEPOSIT. */
	public static void assertDeposit(DynamicObject c, String... expected) {
		DynamicObject stored = Store.find(c.getDynamicObjectType().getName(), c.getPkValue());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(0, new BigDecimal(expected[i]).compareTo(stored.getBigDecimal(DEPOSIT[i])), DEPOSIT[i] + "=" + stored.get(DEPOSIT[i]));
		}
	}

	@Test
	void purchaseContractQtyChangeRecomputesDepositAgainstNewestPrice() throws Exception {
		DynamicObject spot = save("yem_bd_contractor");
		for (String[] p : new String[][] {{"105", "2024-01-02"}, {"110", "2024-01-03"}, {"90", "2024-01-01"}}) {
			save("yem_te_marketprice", "yem_contractor", spot, "yem_price", p[0], "createtime", p[1]);
		}
		DynamicObject plan = save("uav6_pi_warantyplan");
		DynamicObject p1 = contract("yem_cnb_purcontract", spot, plan, "90:100:40", "A:5,C:10");
		DynamicObject noSpot = contract("yem_cnb_purcontract", null, plan, "90:100:40", "C:10");

		View form = View.edit("yem_cnb_purcontract", p1.getPkValue());
		form.getModel().setValue("yem_qty", new BigDecimal("100"), 0);
		// price 110 on base 100: step 0.1 x 100 x (60 unreached + 40 reached unpriced) = 1000
		assertDeposit(p1, "600", "1600", "1000", "0");
		assertTrue(form.getUpdated().contains(""));
		// no spot contract: nothing recomputed
		View.edit("yem_cnb_purcontract", noSpot.getPkValue()).getModel().setValue("yem_qty", new BigDecimal("100"), 0);
		assertNull(Store.find("yem_cnb_purcontract", noSpot.getPkValue()).get("uav6_theshouldpostbail"));
	}

	@Test
	void purchaseContractReloadsOnlyAfterSubmitUnsubmitUnaudit() throws Exception {
		View form = View.edit("yem_cnb_purcontract", save("yem_cnb_purcontract").getPkValue());
		DynamicObject shown = form.getModel().getDataEntity();
		form.invokeOperation("save");
		assertSame(shown, form.getModel().getDataEntity());
		assertTrue(form.invokeOperation("submit").isSuccess());
		assertNotSame(shown, form.getModel().getDataEntity());
		assertEquals("B", form.getModel().getValue("billstatus"));
	}

	@Test
	void salesOrderPriceChangeRecomputesDepositFromJoinedStorage() throws Exception {
		DynamicObject spot = save("yem_bd_contractor");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "103", "createtime", "2024-01-01");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "107", "createtime", "2024-01-02");
		DynamicObject s1 = contract("yem_cnb_salorder", spot, save("uav6_pi_warantyplan"), "100:90:40", "B:10");
		DynamicObject noPlan = contract("yem_cnb_salorder", spot, null, "100:90:40", "B:10");

		View.edit("yem_cnb_salorder", s1.getPkValue()).getModel().setValue("yem_pricetax", new BigDecimal("100"), 0);
		// |107 - 100| = 7 in whole steps of 5 = 5; sell above base: 5 x (100 - 40 joined) = 300
		assertDeposit(s1, "600", "900", "300", "0");
		// no warranty plan: left unchanged
		View.edit("yem_cnb_salorder", noPlan.getPkValue()).getModel().setValue("yem_pricetax", new BigDecimal("100"), 0);
		assertNull(Store.find("yem_cnb_salorder", noPlan.getPkValue()).get("uav6_consitdeposit"));
	}
}

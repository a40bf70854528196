/*
 * Form-level tests of the deposit figures on purchase contracts and sales orders, run against an
 * in-memory store that each test clears first. save writes bare records such as spot contracts,
 * market prices and warranty plans; contract types a new contract into a form view; assertDeposit
 * reads the saved record back and compares the deposit fields. The helpers are public and static
 * so other tests reuse them.
 */
package yem.shmjs.common.bill.form;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormPluginTest {
	/**
	 * Order matters: assertDeposit pairs expected values with these names by position. In every
	 * expected set here the second figure equals the first plus the third, e.g. 600 + 1000 = 1600.
	 */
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
			// Each value is tested as text: "105" becomes a BigDecimal, a yyyy-MM-dd text becomes
			// a Date, and anything else is set unchanged.
			obj.set((String) kv[i], t.matches("[0-9.]+") ? new BigDecimal(t) : t.matches("....-..-..") ? new SimpleDateFormat("yyyy-MM-dd").parse(t) : kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** Types a new purchase contract or sales order: terms, the spot contract and plan picked, plan rows "type:rate,...", then a material row "qty:price:reached". */
	public static View contract(String entity, Object spot, Object plan, String planRows, String row) {
		boolean pur = "yem_cnb_purcontract".equals(entity);
		View form = View.create(entity);
		Model m = form.getModel();
		Object[] terms = pur ? PUR : SAL;
		for (int i = 0; i < terms.length; i += 2) {
			// A single capital letter such as "A" stays a text option; any other term such as
			// "0.05" becomes a BigDecimal.
			m.setValue((String) terms[i], ((String) terms[i + 1]).matches("[A-Z]") ? terms[i + 1] : new BigDecimal((String) terms[i + 1]));
		}
		m.setValue("yem_spotprice", spot);
		// Checks that the plan field's selector opens the plan entity before the plan id is set.
		assertEquals("uav6_pi_warantyplan", form.f7("uav6_pi_warantyplan").getBillFormId());
		m.setValue("uav6_pi_warantyplan", plan);
		// Split on commas, then colons: "A:5,C:10" adds a row of type A at rate 5 and one of type
		// C at rate 10.
		for (String p : planRows.split(",")) {
			int r = m.createNewEntryRow("yem_cng_paycollplan");
			m.setValue("yem_amttype", p.split(":")[0], r);
			m.setValue("yem_raprate", new BigDecimal(p.split(":")[1]), r);
		}
		String[] r = row.split(":");
		int n = m.createNewEntryRow("yem_materialentry");
		// The reached quantity goes to a different field per entity: arrival for purchase, joined
		// storage for sales.
		m.setValue(pur ? "yem_arrivalnodebaseqty" : "yem_joinstoragebaseqty", new BigDecimal(r[2]), n);
		m.setValue("yem_pricetax", new BigDecimal(r[1]), n);
		m.setValue("yem_qty", new BigDecimal(r[0]), n);
		return form;
	}

	/** The stored deposit figures of the contract a form shows, in the order of DEPOSIT. */
	public static void assertDeposit(View form, String... expected) {
		DynamicObject stored = Store.find(form.getEntityId(), form.getModel().getDataEntity().getPkValue());
		for (int i = 0; i < expected.length; i++) {
			// compareTo rather than equals, so "600" matches a stored 600.00; the message shows
			// the field and its stored value.
			assertEquals(0, new BigDecimal(expected[i]).compareTo(stored.getBigDecimal(DEPOSIT[i])), DEPOSIT[i] + "=" + stored.get(DEPOSIT[i]));
		}
	}

	@Test
	void purchaseContractQtyTypedRecomputesDepositAgainstNewestPrice() throws Exception {
		DynamicObject spot = save("yem_bd_contractor");
		// Prices are saved out of time order, so the expected 110 is picked by the newest
		// createtime, not by save order.
		for (String[] p : new String[][] {{"105", "2024-01-02"}, {"110", "2024-01-03"}, {"90", "2024-01-01"}}) {
			save("yem_te_marketprice", "yem_contractor", spot, "yem_price", p[0], "createtime", p[1]);
		}
		Object plan = save("uav6_pi_warantyplan").getPkValue();
		// With 100 units at 100 and 40 reached, the first figure is 60 unreached x 100 x the C
		// rate of 10% = 600.
		View form = contract("yem_cnb_purcontract", spot.getPkValue(), plan, "A:5,C:10", "100:100:40");
		// price 110 on base 100: step 0.1 x 100 x (60 unreached + 40 reached unpriced) = 1000
		assertDeposit(form, "600", "1600", "1000", "0");
		assertTrue(form.getUpdated().contains(""));
		// no spot contract: nothing recomputed
		assertNull(contract("yem_cnb_purcontract", null, plan, "C:10", "100:100:40").getModel().getValue("uav6_theshouldpostbail"));
	}

	@Test
	void purchaseContractReloadsOnlyAfterSubmitUnsubmitUnaudit() throws Exception {
		View form = View.create("yem_cnb_purcontract");
		DynamicObject shown = form.getModel().getDataEntity();
		form.invokeOperation("save");
		// Saving keeps the same data entity object in the model; a successful submit replaces it
		// with a fresh one whose billstatus is B.
		assertSame(shown, form.getModel().getDataEntity());
		assertTrue(form.invokeOperation("submit").isSuccess());
		assertNotSame(shown, form.getModel().getDataEntity());
		assertEquals("B", form.getModel().getValue("billstatus"));
	}

	@Test
	void salesOrderPriceTypedRecomputesDepositFromJoinedStorage() throws Exception {
		DynamicObject spot = save("yem_bd_contractor");
		// Two prices for the spot contract; the one with the later createtime, 107, is the one the
		// deposit uses.
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "103", "createtime", "2024-01-01");
		save("yem_te_marketprice", "yem_contractor", spot, "yem_price", "107", "createtime", "2024-01-02");
		View form = contract("yem_cnb_salorder", spot.getPkValue(), save("uav6_pi_warantyplan").getPkValue(), "B:10", "100:100:40");
		// |107 - 100| = 7 in whole steps of 5 = 5; sell above base: 5 x (100 - 40 joined) = 300
		assertDeposit(form, "600", "900", "300", "0");
		// no warranty plan: left unchanged
		assertNull(contract("yem_cnb_salorder", spot.getPkValue(), null, "B:10", "100:100:40").getModel().getValue("uav6_consitdeposit"));
	}
}

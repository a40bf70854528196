/*
 * Runs the three early-warning data sources over stored bills, the way the warning engine does:
 * first the console filter, then the data under the formula billstatus = 'C'. Sales collection
 * warns when the planned collections, summed in date order, run ahead of the money received. The
 * two delivery checks warn about contracts that no delivery row points to. Each test starts from
 * an empty store.
 */
package yem.shmjs.cn.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import yem.shmjs.cn.warn.purreceived.PurReceivedDataSource;
import yem.shmjs.cn.warn.salcollection.SalCollectionDataSource;
import yem.shmjs.cn.warn.salreceived.SalRecivedDataSource;

class WarnDataSourceTest {
	/**
	 * The plan dates are parsed with this format, so they are local dates at midnight.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** As the early-warning engine runs it: console filter, then the data under the formula. */
	private static List<String> warned(IEarlyWarnDataSource ds, String entity, FilterCondition condition) {
		EarlyWarnContext context = new EarlyWarnContext();
		context.setFormula("billstatus = 'C'");
		List<QFilter> filters = ds.buildFilter(entity, condition, context);
		DynamicObjectCollection rows = ds.getData(entity, filters, context);
		return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
	}

	/**
	 * The plan argument is date, amount pairs. A null date gives an undated plan row, and the
	 * amount must be an Integer.
	 */
	private DynamicObject contract(String entity, String billno, String status, DynamicObject org, Object... plan) throws Exception {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("billno", billno);
		bill.set("billstatus", status);
		bill.set("org", org);
		for (int i = 0; i < plan.length; i += 2) {
			DynamicObject row = bill.getDynamicObjectCollection("yem_cnb_recpayentry").addNew();
			row.set("yem_recadvancedate", plan[i] == null ? null : day.parse((String) plan[i]));
			row.set("yem_rapamt", BigDecimal.valueOf((Integer) plan[i + 1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill;
	}

	/**
	 * The receipt row always names the sales order type, whatever entity the contract was saved
	 * as. Its e_localamt is the amount counted as received.
	 */
	private static void receipt(DynamicObject contract, DynamicObject nature, long amount) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
		bill.set("billstatus", "C");
		DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
		row.set("e_corebilltype", "yem_cnb_salorder");
		row.set("e_corebillid", contract.getPkValue());
		row.set("yem_naturetype_e", nature);
		row.set("e_localamt", BigDecimal.valueOf(amount));
		SaveServiceHelper.save(new DynamicObject[] {bill});
	}

	@Test
	void salesCollectionPlanAheadOfReceivedMoney() throws Exception {
		String s = "yem_cnb_salorder";
		DynamicObject org = save("bos_org", "number", "100");
		DynamicObject other = save("bos_org", "number", "200");
		DynamicObject received = save("ar_payproperty", "number", "1001");
		// BD-0010 money is counted with the 1001 money, so b has 100 + 20 = 120 received.
		DynamicObject refund = save("ar_payproperty", "number", "BD-0010");
		DynamicObject a = contract(s, "XS-HT-01", "C", org, "2023-01-10", 60, "2023-02-10", 50, null, 999);
		// b's rows are out of date order. Sorted, they run 60 on 01-01 and then 110 on 03-01,
		// never passing 120.
		DynamicObject b = contract(s, "XS-HT-02", "C", org, "2023-03-01", 50, "2023-01-01", 60, null, 999);
		contract(s, "XS-HT-03", "A", org, "2023-01-10", 500);
		contract(s, "XS-HT-04", "C", other, "2023-01-10", 500);
		receipt(a, received, 100);
		receipt(b, received, 100);
		receipt(b, refund, 20);
		FilterCondition condition = new FilterCondition();
		condition.addCondition("org", "=", org.getPkValue());

		// a: 60, 110 > 100 warned; b: 60, 110 <= 120 and its undated 999 not counted; c fails the formula; d another org
		assertEquals(List.of("XS-HT-01"), warned(new SalCollectionDataSource(), s, condition));
		// The message field tree opens expanded, and its plan-entry node lists rapamt under its
		// qualified key.
		TreeNode tree = new SalCollectionDataSource().getSingleMessageFieldTree(s);
		assertTrue(tree.isOpened());
		TreeNode plans = tree.getChildren().stream().filter(n -> "yem_cnb_recpayentry".equals(n.getId())).findFirst().get();
		assertTrue(plans.getChildren().stream().anyMatch(n -> "yem_cnb_recpayentry.yem_rapamt".equals(n.getId())));
	}

	/** Contract 1 passes, contract 2 already has a delivery, contract 3 fails the formula. */
	private void contractWithoutDelivery(IEarlyWarnDataSource ds, String contract, String delivery) throws Exception {
		DynamicObject org = save("bos_org", "number", "100");
		contract(contract, "HT-01", "C", org);
		DynamicObject c2 = contract(contract, "HT-02", "C", org);
		contract(contract, "HT-03", "A", org);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(delivery);
		// Only the delivery's material row links to HT-02, through yem_srcbillid. That is enough
		// to keep HT-02 out of the warning.
		bill.getDynamicObjectCollection("yem_materialentry").addNew().set("yem_srcbillid", c2.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] {bill});
		assertEquals(List.of("HT-01"), warned(ds, contract, new FilterCondition()));
		// For these sources the tree's root node is the contract entity itself.
		assertEquals(contract, ds.getSingleMessageFieldTree(contract).getId());
	}

	@Test
	void salesContractWithoutSalesDelivery() throws Exception {
		contractWithoutDelivery(new SalRecivedDataSource(), "yem_cnb_salorder", "yem_fwb_salesdeliver");
	}

	@Test
	void purchaseContractWithoutPurchaseDelivery() throws Exception {
		contractWithoutDelivery(new PurReceivedDataSource(), "yem_cnb_purcontract", "yem_fwb_purdeliver");
	}
}

package yem.shmjs.cn.bill.wmtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WmTplTest {
	private static final String TPL = "uav6_wmtpl";

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** A stored contract with the header pairs and one material row per quantity. */
	private static DynamicObject contract(String billno, Object[] header, long... qtys) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TPL);
		bill.set("billno", billno);
		bill.set("billstatus", "A");
		for (int i = 0; i < header.length; i += 2) {
			bill.set((String) header[i], header[i + 1]);
		}
		for (long qty : qtys) {
			DynamicObject row = bill.getDynamicObjectCollection("yem_materialentry").addNew();
			row.set("yem_qty", BigDecimal.valueOf(qty));
			row.set("uav6_brand", "");
			row.set("uav6_specification", "");
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill;
	}

	private static DynamicObject stored(DynamicObject bill) {
		return Store.find(TPL, bill.getPkValue());
	}

	private static View list(DynamicObject... bills) {
		View list = View.list(TPL);
		Object[] pks = new Object[bills.length];
		for (int i = 0; i < bills.length; i++) {
			pks[i] = bills[i].getPkValue();
		}
		list.select(pks);
		return list;
	}

	@Test
	void recyclerAndDateRecordedThroughDialog() {
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("name", "张三");
		SaveServiceHelper.save(new DynamicObject[] {user});
		RequestContext.set(new RequestContext((Long) user.getPkValue(), 0L, "t", "a", "张三"));
		DynamicObject bill = contract("HT-001", new Object[0], 1);
		View form = View.edit(TPL, bill.getPkValue());
		form.invokeOperation("recycler");
		View dialog = form.lastChild();
		assertEquals("uav6_wmtpl_contconf", dialog.getEntityId());
		assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals(user.getPkValue(), ((DynamicObject) dialog.getModel().getValue("uav6_recycler")).getPkValue());
		Date date = (Date) dialog.getModel().getValue("uav6_recyclingdate");
		assertNotNull(date);

		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		DynamicObject saved = stored(bill);
		assertEquals(user.getPkValue(), saved.getDynamicObject("uav6_recycler").getPkValue());
		assertEquals(date, saved.getDate("uav6_recyclingdate"));
		assertEquals(user.getPkValue(), ((DynamicObject) form.getModel().getValue("uav6_recycler")).getPkValue());

		// a dialog opened on its own: OK does nothing
		View orphan = View.create("uav6_wmtpl_contconf");
		orphan.click("btnok");
		assertFalse(orphan.isClosed());
	}

	@Test
	void spacesStrippedFromBrandAndSpecification() {
		DynamicObject bill = contract("HT-001", new Object[0], 1, 1);
		View form = View.edit(TPL, bill.getPkValue());
		form.getModel().setValue("uav6_brand", "A B 1", 1);
		form.getModel().setValue("uav6_specification", " 5 0 kg", 0);
		form.getModel().setValue("uav6_brand", "  ", 0);
		assertEquals("AB1", form.getModel().getValue("uav6_brand", 1));
		assertEquals("50kg", form.getModel().getValue("uav6_specification", 0));
		assertEquals("  ", form.getModel().getValue("uav6_brand", 0));
	}

	@Test
	void totalQuantityAndAveragePriceOnSave() {
		DynamicObject a = contract("HT-001", new Object[] {"yem_amounttax", BigDecimal.valueOf(1000)}, 1, 1, 1);
		DynamicObject b = contract("HT-002", new Object[] {"yem_amounttax", BigDecimal.valueOf(500), "uav6_pricetotal", BigDecimal.TEN}, 0);
		assertTrue(list(a, b).invokeOperation("save").isSuccess());
		assertEquals(0, BigDecimal.valueOf(3).compareTo(stored(a).getBigDecimal("uav6_qtytital")));
		assertEquals(new BigDecimal("333.33"), stored(a).getBigDecimal("uav6_pricetotal"));
		// no quantity: both fields left as they were
		assertEquals(BigDecimal.TEN, stored(b).getBigDecimal("uav6_pricetotal"));
		assertNull(stored(b).get("uav6_qtytital"));
	}

	@Test
	void contractCompletedAndNotCompleted() {
		DynamicObject a = contract("HT-001", new Object[0], 1);
		DynamicObject b = contract("HT-002", new Object[0], 1);
		assertTrue(list(a, b).invokeOperation("completed").isSuccess());
		assertTrue(stored(a).getBoolean("uav6_contcompleted"));
		assertTrue(stored(b).getBoolean("uav6_contcompleted"));
		assertNotNull(stored(b).getDate("uav6_completeddate"));
		assertTrue(list(b).invokeOperation("notcompleted").isSuccess());
		assertFalse(stored(b).getBoolean("uav6_contcompleted"));
		assertNull(stored(b).getDate("uav6_completeddate"));
		assertTrue(stored(a).getBoolean("uav6_contcompleted"));
	}

	@Test
	void contractNumberDefaultsToBillNumberOnSubmit() {
		DynamicObject a = contract("HT-001", new Object[] {"yem_contractno", ""}, 1);
		DynamicObject b = contract("HT-002", new Object[] {"yem_contractno", "C-9"}, 1);
		assertTrue(list(a, b).invokeOperation("submit").isSuccess());
		assertEquals("HT-001", stored(a).getString("yem_contractno"));
		assertEquals("C-9", stored(b).getString("yem_contractno"));
		assertEquals("B", stored(a).getString("billstatus"));
	}
}

/*
 * Exercises the uav6_wmtpl contract: the recycler dialog, cleaning of material rows, totals on
 * save and submit, the completed and not-completed list operations, and the default contract
 * number. The helpers save a draft bill (status A), reload it from the store, and open a list view
 * with given bills selected. The store is cleared before each test.
 */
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
import kd.bos.entity.datamodel.IDataModel;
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

	/** A stored contract with the header pairs. */
	private static DynamicObject contract(String billno, Object... header) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TPL);
		bill.set("billno", billno);
		bill.set("billstatus", "A");
		for (int i = 0; i < header.length; i += 2) {
			bill.set((String) header[i], header[i + 1]);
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
		// The current user set here is the one the dialog takes as default recycler.
		RequestContext.set(new RequestContext((Long) user.getPkValue(), 0L, "t", "a", "张三"));
		DynamicObject bill = contract("HT-001");
		View form = View.edit(TPL, bill.getPkValue());
		form.invokeOperation("recycler");
		View dialog = form.lastChild();
		assertEquals("uav6_wmtpl_contconf", dialog.getEntityId());
		assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals(user.getPkValue(), ((DynamicObject) dialog.getModel().getValue("uav6_recycler")).getPkValue());
		Date date = (Date) dialog.getModel().getValue("uav6_recyclingdate");
		assertNotNull(date);

		// OK writes the recycler and date to the stored bill and to the parent form's model. The
		// dialog then closes.
		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		DynamicObject saved = stored(bill);
		assertEquals(user.getPkValue(), saved.getDynamicObject("uav6_recycler").getPkValue());
		assertEquals(date, saved.getDate("uav6_recyclingdate"));
		assertEquals(user.getPkValue(), ((DynamicObject) form.getModel().getValue("uav6_recycler")).getPkValue());

		// a dialog opened on its own: OK does nothing
		View orphan = View.create("uav6_wmtpl_contconf");
		// With no parent form there is nothing to write to, so the dialog stays open.
		orphan.click("btnok");
		assertFalse(orphan.isClosed());
	}

	@Test
	void newContractStripsSpacesOnItsRowsAndTotalsOnSaveAndSubmit() {
		View form = View.create(TPL);
		IDataModel model = form.getModel();
		model.setValue("billno", "HT-001");
		model.setValue("yem_amounttax", BigDecimal.valueOf(1000));
		model.createNewEntryRow("yem_materialentry");
		model.createNewEntryRow("yem_materialentry");
		// Spaces are removed from brand and specification on entry rows. A value made only of
		// spaces is left as typed. Brand is not a header field, so the header has no such value.
		model.setValue("uav6_brand", "A B 1", 1);
		model.setValue("uav6_specification", " 5 0 kg", 0);
		model.setValue("uav6_brand", "  ", 0);
		assertEquals("AB1", model.getValue("uav6_brand", 1));
		assertEquals("50kg", model.getValue("uav6_specification", 0));
		assertEquals("  ", model.getValue("uav6_brand", 0));
		assertNull(model.getDataEntity().get("uav6_brand"));
		// no quantity yet: no totals
		assertTrue(form.invokeOperation("save").isSuccess());
		DynamicObject bill = model.getDataEntity();
		assertNull(stored(bill).get("uav6_qtytital"));

		model.setValue("yem_qty", BigDecimal.valueOf(3), 0);
		model.setValue("yem_qty", BigDecimal.valueOf(2), 1);
		assertTrue(form.invokeOperation("submit").isSuccess());
		// Quantities 3 and 2 total 5. The stored price total of 200.00 matches the 1000 amount
		// over that 5, at scale two.
		assertEquals(0, BigDecimal.valueOf(5).compareTo(stored(bill).getBigDecimal("uav6_qtytital")));
		assertEquals(new BigDecimal("200.00"), stored(bill).getBigDecimal("uav6_pricetotal"));
		assertEquals("AB1", stored(bill).getDynamicObjectCollection("yem_materialentry").get(1).getString("uav6_brand"));
	}

	@Test
	void contractCompletedAndNotCompleted() {
		DynamicObject a = contract("HT-001");
		DynamicObject b = contract("HT-002");
		assertTrue(list(a, b).invokeOperation("completed").isSuccess());
		assertTrue(stored(a).getBoolean("uav6_contcompleted"));
		assertTrue(stored(b).getBoolean("uav6_contcompleted"));
		assertNotNull(stored(b).getDate("uav6_completeddate"));
		// Not completed is run on b alone: its flag and date are cleared, and a stays completed.
		assertTrue(list(b).invokeOperation("notcompleted").isSuccess());
		assertFalse(stored(b).getBoolean("uav6_contcompleted"));
		assertNull(stored(b).getDate("uav6_completeddate"));
		assertTrue(stored(a).getBoolean("uav6_contcompleted"));
	}

	@Test
	void contractNumberDefaultsToBillNumberOnSubmit() {
		// An empty contract number takes the bill number on submit. A filled one stays as is.
		// Submit moves status A to B.
		DynamicObject a = contract("HT-001", "yem_contractno", "");
		DynamicObject b = contract("HT-002", "yem_contractno", "C-9");
		assertTrue(list(a, b).invokeOperation("submit").isSuccess());
		assertEquals("HT-001", stored(a).getString("yem_contractno"));
		assertEquals("C-9", stored(b).getString("yem_contractno"));
		assertEquals("B", stored(a).getString("billstatus"));
	}
}

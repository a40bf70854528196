/*
 * Tests the im_transap form and its audit operation against stored yem_fwb_salesdeliver bills.
 * data() empties the Store and saves one org and one department before each test, and delivery()
 * saves an audited delivery in that org with a single material row. The first test reads the
 * filters of the uav6_salesdeliverno picker and loads deliveries with them, so it checks the
 * picker's narrowing without opening a list. The second test audits two transap bills in one call.
 * It checks that only the one of transaction type 005 deletes the outbound bills sourced from its
 * delivery, reopens that delivery and moves its quantities into the old-quantity fields.
 */
package yem.mjscm.bill.transap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransapTest {
	private DynamicObject org;
	private DynamicObject dept;

	/**
	 * Reads keyValues as alternating field name and value and saves the new object at once. Keys
	 * must be Strings or the cast throws, and an odd-length array runs past its end at keyValues[i
	 * + 1].
	 */
	private static DynamicObject save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Depends on the org field set in data(), so it may only be called after setup. The quantities
	 * arrive as strings so that BigDecimal keeps their exact scale.
	 */
	private DynamicObject delivery(DynamicObject department, String qty, String secondQty) {
		DynamicObject d = BusinessDataServiceHelper.newDynamicObject("yem_fwb_salesdeliver");
		d.set("org", org);
		d.set("yem_department", department);
		// Status C is what the rollback test later expects to see turned back into A.
		d.set("billstatus", "C");
		DynamicObject row = d.getDynamicObjectCollection("yem_materialentry").addNew();
		row.set("yem_qty", new BigDecimal(qty));
		row.set("yem_secondqty", new BigDecimal(secondQty));
		SaveServiceHelper.save(new DynamicObject[] {d});
		return d;
	}

	@BeforeEach
	void data() {
		// Without clearing, records saved by earlier tests would be counted by the picker loads
		// and the Store lookups below.
		Store.clear();
		org = save("bos_org", "name", "O1");
		dept = save("bos_adminorg", "name", "D1");
	}

	@Test
	void salesDeliveryPickerLimitedToOrgAndDepartment() {
		DynamicObject match = delivery(dept, "1", "0");
		// Same org but a second department, D2, so only the department filter can exclude this
		// delivery.
		delivery(save("bos_adminorg", "name", "D2"), "1", "0");
		View form = View.create("im_transap");
		form.getModel().setValue("org", org.getPkValue());
		// no department yet: the picker opens and offers none
		QFilter[] filters = form.f7("uav6_salesdeliverno").getListFilterParameter().all().toArray(new QFilter[0]);
		// With only the org set, the picker's filters match none of the two deliveries in that
		// org.
		assertEquals(0, BusinessDataServiceHelper.load("yem_fwb_salesdeliver", "id", filters).length);
		form.getModel().setValue("yem_department", dept.getPkValue());
		// The filters are read again after the department is set, so the second load sees the
		// narrowed list.
		filters = form.f7("uav6_salesdeliverno").getListFilterParameter().all().toArray(new QFilter[0]);
		DynamicObject[] offered = BusinessDataServiceHelper.load("yem_fwb_salesdeliver", "id", filters);
		assertEquals(1, offered.length);
		assertEquals(match.getPkValue(), offered[0].getPkValue());
	}

	@Test
	void type005RollsBackDeliveryAndItsOutboundBills() {
		// Quantities 10 and 2 for the bill being rolled back, and 7 and 1 for the one left alone,
		// so their rows cannot be mistaken for each other.
		DynamicObject linked = delivery(dept, "10", "2");
		DynamicObject untouched = delivery(dept, "7", "1");
		Object[] outbound = new Object[2];
		DynamicObject[] sources = {linked, untouched};
		// Each iteration saves one audited outbound bill whose single entry row points back
		// through srcbillid at its delivery. outbound[0] belongs to linked and outbound[1] to
		// untouched.
		for (int i = 0; i < 2; i++) {
			DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
			out.set("billstatus", "C");
			out.getDynamicObjectCollection("billentry").addNew().set("srcbillid", sources[i].getPkValue());
			SaveServiceHelper.save(new DynamicObject[] {out});
			outbound[i] = out.getPkValue();
		}
		// The nested save creates the bd_transtype with number 005 inline and links it as the
		// transaction type.
		DynamicObject rollback = save("im_transap", "yem_transtypebase", save("bd_transtype", "number", "005"), "uav6_salesdeliverno", linked);
		// the harmless mistake: another transaction type leaves its delivery alone
		DynamicObject plain = save("im_transap", "yem_transtypebase", save("bd_transtype", "number", "001"), "uav6_salesdeliverno", untouched);

		// Both bills go through one audit call, so the operation must choose per bill by its
		// transaction type.
		OperationResult result = OperationServiceHelper.executeOperate("audit", "im_transap",
				new Object[] {rollback.getPkValue(), plain.getPkValue()}, OperateOption.create());
		assertTrue(result.isSuccess(), result.getMessage());
		assertNull(Store.find("im_saloutbill", outbound[0]));
		assertNotNull(Store.find("im_saloutbill", outbound[1]));
		DynamicObject stored = Store.find("yem_fwb_salesdeliver", linked.getPkValue());
		assertEquals("A", stored.getString("billstatus"));
		DynamicObject row = stored.getDynamicObjectCollection("yem_materialentry").get(0);
		// The four values are joined into one string so that a failure shows them all. The old
		// fields keep the former 10 and 2, and both live quantities drop to 0.
		assertEquals("10 0 2 0", row.getBigDecimal("uav6_oldqty") + " " + row.getBigDecimal("yem_qty") + " "
				+ row.getBigDecimal("uav6_oldsecondqty") + " " + row.getBigDecimal("yem_secondqty"));
		assertEquals("C", Store.find("yem_fwb_salesdeliver", untouched.getPkValue()).getString("billstatus"));
	}
}

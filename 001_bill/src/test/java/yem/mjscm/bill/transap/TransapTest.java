package yem.mjscm.bill.transap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransapTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private static DynamicObject delivery(DynamicObject org, DynamicObject dept, String qty, String secondQty) {
		DynamicObject d = BusinessDataServiceHelper.newDynamicObject("yem_fwb_salesdeliver");
		d.set("org", org);
		d.set("yem_department", dept);
		d.set("billstatus", "C");
		DynamicObject row = d.getDynamicObjectCollection("yem_materialentry").addNew();
		row.set("yem_qty", new BigDecimal(qty));
		row.set("yem_secondqty", new BigDecimal(secondQty));
		SaveServiceHelper.save(new DynamicObject[] {d});
		return d;
	}

	@Test
	void salesDeliveryPickerLimitedToOrgAndDepartment() {
		DynamicObject org = save("bos_org", "name", "O1");
		DynamicObject dept = save("bos_adminorg", "name", "D1");
		DynamicObject other = save("bos_adminorg", "name", "D2");
		DynamicObject match = delivery(org, dept, "1", "0");
		delivery(org, other, "1", "0");
		View form = View.create("im_transap");
		form.getModel().setValue("org", org.getPkValue());
		form.getModel().setValue("yem_department", dept.getPkValue());
		ListShowParameter picker = form.f7("uav6_salesdeliverno");
		DynamicObject[] offered = BusinessDataServiceHelper.load("yem_fwb_salesdeliver", "id",
				picker.getListFilterParameter().all().toArray(new QFilter[0]));
		assertEquals(1, offered.length);
		assertEquals(match.getPkValue(), offered[0].getPkValue());
	}

	@Test
	void type005RollsBackDeliveryAndItsOutboundBills() {
		DynamicObject org = save("bos_org", "name", "O1");
		DynamicObject dept = save("bos_adminorg", "name", "D1");
		DynamicObject t005 = save("bd_transtype", "number", "005");
		DynamicObject t001 = save("bd_transtype", "number", "001");
		DynamicObject linked = delivery(org, dept, "10", "2");
		DynamicObject untouched = delivery(org, dept, "7", "1");
		List<Object> outbound = new ArrayList<>();
		for (DynamicObject d : new DynamicObject[] {linked, linked, untouched}) {
			DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
			out.set("billstatus", "C");
			out.getDynamicObjectCollection("billentry").addNew().set("srcbillid", d.getPkValue());
			SaveServiceHelper.save(new DynamicObject[] {out});
			outbound.add(out.getPkValue());
		}
		DynamicObject rollback = save("im_transap", "billno", "DB-1", "yem_transtypebase", t005, "uav6_salesdeliverno", linked, "billstatus", "B");
		// the harmless mistake: another transaction type leaves its delivery alone
		DynamicObject plain = save("im_transap", "billno", "DB-2", "yem_transtypebase", t001, "uav6_salesdeliverno", untouched, "billstatus", "B");

		OperationResult result = OperationServiceHelper.executeOperate("audit", "im_transap",
				new Object[] {rollback.getPkValue(), plain.getPkValue()}, OperateOption.create());
		assertTrue(result.isSuccess(), result.getMessage());
		assertNull(Store.find("im_saloutbill", outbound.get(0)));
		assertNull(Store.find("im_saloutbill", outbound.get(1)));
		assertNotNull(Store.find("im_saloutbill", outbound.get(2)));
		DynamicObject stored = Store.find("yem_fwb_salesdeliver", linked.getPkValue());
		assertEquals("A", stored.getString("billstatus"));
		DynamicObject row = stored.getDynamicObjectCollection("yem_materialentry").get(0);
		assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("uav6_oldqty")));
		assertEquals(0, row.getBigDecimal("yem_qty").signum());
		assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("uav6_oldsecondqty")));
		assertEquals(0, row.getBigDecimal("yem_secondqty").signum());
		DynamicObject kept = Store.find("yem_fwb_salesdeliver", untouched.getPkValue());
		assertEquals("C", kept.getString("billstatus"));
		assertEquals(0, new BigDecimal("7").compareTo(kept.getDynamicObjectCollection("yem_materialentry").get(0).getBigDecimal("yem_qty")));
	}
}

package yem.mjscm.bill.saloutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sales outbound operations: SaloutOpPlugin with SubmitValidatorPlugin (B28-B30). */
class SaloutOpTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject obj(String entity, Object... keyValues) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			o.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {o});
		return o;
	}

	private static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
		DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.set((String) keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	private static DynamicObject save(DynamicObject o) {
		SaveServiceHelper.save(new DynamicObject[] {o});
		return o;
	}

	private static DynamicObject reload(DynamicObject o) {
		return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDynamicObjectType().getName());
	}

	private static DynamicObject salout(boolean supplytrans, int rows) {
		DynamicObject bill = obj("im_saloutbill", "billno", "XSCK-" + rows, "billstatus", "A", "yem_supplytrans", supplytrans);
		for (int i = 0; i < rows; i++) {
			addRow(bill, "billentry", "qty", BigDecimal.TEN);
		}
		return save(bill);
	}

	private static void match(DynamicObject billType, DynamicObject bill, int row, DynamicObject node, boolean computing) {
		obj("yem_pa_matchrelation", "yem_salebill", billType, "yem_salebillid", bill.getPkValue(),
				"yem_salebillrowid", bill.getDynamicObjectCollection("billentry").get(row).getPkValue(),
				"yem_iscomputing", computing, "yem_newmatchqty", new BigDecimal("5"), "yem_businessnode_p", node);
	}

	@Test
	void submitBlockedForRowsWhosePurchaseIsNotInStock() {
		DynamicObject billType = obj("bos_entityobject", "number", "im_saloutbill");
		DynamicObject onTheWay = obj("yem_pa_businessnode", "number", "CG-ZT");
		DynamicObject inStock = obj("yem_pa_businessnode", "number", "CG-KC");
		DynamicObject bill = salout(false, 3);
		match(billType, bill, 0, onTheWay, false);
		match(billType, bill, 1, inStock, false);
		match(billType, bill, 1, null, false);
		match(billType, bill, 1, onTheWay, true);
		match(billType, bill, 2, inStock, false);
		match(billType, bill, 2, onTheWay, false);
		DynamicObject supplyTrade = salout(true, 1);
		match(billType, supplyTrade, 0, onTheWay, false);

		OperationResult result = View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("submit");
		assertFalse(result.isSuccess());
		assertEquals("商品分录第1、3行，对应的采购还未入库，请先检查数据或进行换货处理！", result.getMessage());
		assertEquals("A", reload(bill).getString("billstatus"));
		// a supply-trade bill is not checked
		assertTrue(View.edit("im_saloutbill", supplyTrade.getPkValue()).invokeOperation("submit").isSuccess());
		assertEquals("B", reload(supplyTrade).getString("billstatus"));
	}

	@Test
	void unauditUnauditsAndDeletesTheLinkedPurchaseInbound() {
		DynamicObject linkedIn = obj("im_purinbill", "billno", "CGRK-1", "billstatus", "C");
		DynamicObject otherIn = obj("im_purinbill", "billno", "CGRK-2", "billstatus", "C");
		DynamicObject linked = obj("im_saloutbill", "billno", "XSCK-1", "billstatus", "C",
				"uav6_procurementid", String.valueOf(linkedIn.getPkValue()));
		DynamicObject unlinked = obj("im_saloutbill", "billno", "XSCK-2", "billstatus", "C", "uav6_procurementid", "");

		View list = View.list("im_saloutbill");
		list.select(linked.getPkValue(), unlinked.getPkValue());
		assertTrue(list.invokeOperation("unaudit").isSuccess());
		assertNull(reload(linkedIn));
		assertNotNull(reload(otherIn));
		assertEquals("A", reload(linked).getString("billstatus"));
		assertEquals("A", reload(unlinked).getString("billstatus"));
	}

	@Test
	void saveAndDeleteRefreshTheDeliveryOutboundQuantities() {
		DynamicObject d1 = BusinessDataServiceHelper.newDynamicObject("yem_fwb_salesdeliver");
		DynamicObject m101 = addRow(d1, "yem_materialentry", "yem_qty", new BigDecimal("10"));
		DynamicObject m102 = addRow(d1, "yem_materialentry", "yem_qty", new BigDecimal("4"));
		addRow(d1, "yem_materialentry", "yem_qty", new BigDecimal("7"), "uav6_outboundqty", 1.0, "uav6_unoutboundqty", new BigDecimal("6"));
		save(d1);
		addRow(d1, "uav6_fwb_match", "uav6_materialentryid", m101.getPkValue(), "uav6_qtyc", new BigDecimal("10"), "uav6_outboundqtyc", new BigDecimal("3"));
		addRow(d1, "uav6_fwb_match", "uav6_materialentryid", m101.getPkValue(), "uav6_qtyc", new BigDecimal("10"), "uav6_outboundqtyc", new BigDecimal("2"));
		addRow(d1, "uav6_fwb_match", "uav6_materialentryid", m102.getPkValue(), "uav6_qtyc", new BigDecimal("4"), "uav6_outboundqtyc", new BigDecimal("4"));
		save(d1);
		DynamicObject d2 = BusinessDataServiceHelper.newDynamicObject("yem_fwb_salesdeliver");
		DynamicObject m201 = addRow(d2, "yem_materialentry", "yem_qty", new BigDecimal("8"));
		save(d2);
		DynamicObject match2 = addRow(d2, "uav6_fwb_match", "uav6_materialentryid", m201.getPkValue(), "uav6_qtyc", new BigDecimal("8"), "uav6_outboundqtyc", new BigDecimal("8"));
		save(d2);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		bill.set("billno", "XSCK-1");
		addRow(bill, "billentry", "srcbillid", d1.getPkValue());
		addRow(bill, "billentry", "srcbillid", d1.getPkValue());
		addRow(bill, "billentry", "srcbillid", d2.getPkValue());
		save(bill);

		assertTrue(View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("save").isSuccess());
		DynamicObject stored = reload(d1);
		DynamicObjectCollection matches = stored.getDynamicObjectCollection("uav6_fwb_match");
		assertEquals(0, new BigDecimal("7").compareTo(matches.get(0).getBigDecimal("uav6_unoutboundqtyc")));
		assertEquals(0, new BigDecimal("8").compareTo(matches.get(1).getBigDecimal("uav6_unoutboundqtyc")));
		assertEquals(0, BigDecimal.ZERO.compareTo(matches.get(2).getBigDecimal("uav6_unoutboundqtyc")));
		DynamicObjectCollection materials = stored.getDynamicObjectCollection("yem_materialentry");
		assertEquals(5.0, materials.get(0).get("uav6_outboundqty"));
		assertEquals(0, new BigDecimal("5").compareTo(materials.get(0).getBigDecimal("uav6_unoutboundqty")));
		assertEquals(4.0, materials.get(1).get("uav6_outboundqty"));
		assertEquals(0, BigDecimal.ZERO.compareTo(materials.get(1).getBigDecimal("uav6_unoutboundqty")));
		// a material row without match rows keeps its values
		assertEquals(1.0, materials.get(2).get("uav6_outboundqty"));
		assertEquals(0, new BigDecimal("6").compareTo(materials.get(2).getBigDecimal("uav6_unoutboundqty")));
		assertEquals(8.0, reload(d2).getDynamicObjectCollection("yem_materialentry").get(0).get("uav6_outboundqty"));

		// delete: the delivery's outbound quantity, written back to 0, is refreshed again
		match2.set("uav6_outboundqtyc", BigDecimal.ZERO);
		save(d2);
		assertTrue(View.edit("im_saloutbill", bill.getPkValue()).invokeOperation("delete").isSuccess());
		assertNull(reload(bill));
		DynamicObject row = reload(d2).getDynamicObjectCollection("yem_materialentry").get(0);
		assertEquals(0.0, row.get("uav6_outboundqty"));
		assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("uav6_unoutboundqty")));
	}
}

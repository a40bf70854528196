/*
 * Tests the finance payable form: which purchase inbounds the shared-inbound picker on a detail
 * row offers, the text field that repeats the chosen bill number, and the submit check that needs
 * invoice lines. The picker is checked by taking the list filters set on row 0's F7 and loading
 * inbounds with them. The assertions therefore see the set a user would be offered.
 */
package yem.mjscm.bill.finapbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinApBillTest {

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

	/**
	 * Returns the bill numbers matched by row 0's picker filters, sorted so the comparison does
	 * not depend on load order.
	 */
	private static List<String> offered(View form) {
		QFilter[] filters = form.f7("uav6_sharepurinbill", 0).getListFilterParameter().all().toArray(new QFilter[0]);
		return Arrays.stream(BusinessDataServiceHelper.load("im_purinbill", "billno", filters))
				.map(b -> b.getString("billno")).sorted().collect(Collectors.toList());
	}

	@Test
	void sharedPurchaseInboundPickerAndItsNumberText() {
		DynamicObject org1 = save("bos_org", "name", "O1");
		// RK-01 has org O1 and status C, RK-02 has status A, and RK-03 has status C but org O2.
		DynamicObject rk01 = save("im_purinbill", "billno", "RK-01", "org", org1, "billstatus", "C");
		save("im_purinbill", "billno", "RK-02", "org", org1, "billstatus", "A");
		save("im_purinbill", "billno", "RK-03", "org", save("bos_org", "name", "O2"), "billstatus", "C");
		View form = View.create("ap_finapbill");
		Model model = form.getModel();
		model.createNewEntryRow("detailentry");
		// the harmless mistake: no org yet, so only the status limits the picker
		assertEquals(List.of("RK-01", "RK-03"), offered(form));
		// Once org O1 is set, the filter limits the org as well, leaving only RK-01.
		model.setValue("org", org1.getPkValue());
		assertEquals(List.of("RK-01"), offered(form));

		model.setValue("uav6_sharepurinbill", rk01.getPkValue(), 0);
		assertEquals("RK-01", model.getValue("uav6_sharepurinbilltx", 0));
		// Clearing the reference sets the text to an empty string, not to null.
		model.setValue("uav6_sharepurinbill", null, 0);
		assertEquals("", model.getValue("uav6_sharepurinbilltx", 0));
	}

	@Test
	void submitNeedsAtLeastOneInvoiceLine() {
		DynamicObject empty = save("ap_finapbill", "billno", "AP-1", "billstatus", "A");
		DynamicObject withLine = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
		withLine.set("billno", "AP-2");
		withLine.set("billstatus", "A");
		withLine.getDynamicObjectCollection("inventry").addNew().set("invoiceno", "F-1");
		SaveServiceHelper.save(new DynamicObject[] {withLine});

		// Both bills go through one submit: the one without invoice lines fails with the message,
		// and the other still moves from A to B, so the check applies bill by bill.
		OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_finapbill",
				new Object[] {empty.getPkValue(), withLine.getPkValue()}, OperateOption.create());
		assertFalse(result.isSuccess());
		assertEquals("【发票明细】至少要有一条数据", result.getMessage());
		assertEquals(List.of(withLine.getPkValue()), result.getSuccessPkIds());
		assertEquals("B", Store.find("ap_finapbill", withLine.getPkValue()).getString("billstatus"));
	}
}

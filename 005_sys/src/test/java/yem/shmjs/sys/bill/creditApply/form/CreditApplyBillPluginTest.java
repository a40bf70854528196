/*
 * Checks that the credit application form fills each entry row's registered capital and party
 * status from the trader chosen on that row. Each test saves customer or supplier records, opens
 * the form and creates entry rows. It sets the counterparty type and the trader per row, then
 * reads back the row fields. The trader picker's entity is checked to follow the row's
 * counterparty type. A batch fill across several rows is expected to refresh every row.
 */
package yem.shmjs.sys.bill.creditApply.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CreditApplyBillPluginTest {

	/**
	 * Store.clear runs before each test so traders saved by one test are not found by another.
	 */
	@BeforeEach
	void clear() {
		Store.clear();
	}

	/**
	 * Saves a customer or supplier with the capital and status the form should copy; saving is
	 * required because the form gets the trader by primary key.
	 */
	private static DynamicObject trader(String entity, String capital, String status) {
		DynamicObject trader = BusinessDataServiceHelper.newDynamicObject(entity);
		trader.set("regcapital", capital);
		trader.set("uav6_partystatus", status);
		SaveServiceHelper.save(new DynamicObject[] {trader});
		return trader;
	}

	/**
	 * Joins the row's capital and status with a slash; unset values print as "null", so an
	 * untouched row reads "null/null".
	 */
	private static String row(IDataModel model, int row) {
		return model.getValue("uav6_regcapital", row) + "/" + model.getValue("uav6_partystatus", row);
	}

	@Test
	void rowTakesCapitalAndStatusOfItsTrader() {
		DynamicObject customer = trader("bd_customer", "1000万", "A"), supplier = trader("bd_supplier", "500万", "B");
		View form = View.create("yem_cr_creditapplyfor");
		IDataModel model = form.getModel();
		for (int i = 0; i < 3; i++) {
			model.createNewEntryRow("yem_cr_applyentry");
		}
		// The type is set before the trader on each row, because the picker check for row 1
		// expects the type to already decide which entity the trader comes from.
		model.setValue("yem_cusorsupn_n", "bd_customer", 0);
		model.setValue("yem_tradername_n", customer.getPkValue(), 0);
		model.setValue("yem_cusorsupn_n", "bd_supplier", 1);
		// the trader picker lists the counterparty type of its row
		assertEquals("bd_supplier", form.f7("yem_tradername_n", 1).getBillFormId());
		model.setValue("yem_tradername_n", supplier.getPkValue(), 1);
		// a counterparty type without its trader: the row is left as it is
		model.setValue("yem_cusorsupn_n", "bd_customer", 2);
		assertEquals("1000万/A", row(model, 0));
		assertEquals("500万/B", row(model, 1));
		// Row 2 has a type but never a trader, so neither field is filled.
		assertEquals("null/null", row(model, 2));
	}

	@Test
	void batchFilledTraderRefreshesEveryRow() {
		DynamicObject customer = trader("bd_customer", "1000万", "A");
		View form = View.create("yem_cr_creditapplyfor");
		IDataModel model = form.getModel();
		for (int i = 0; i < 2; i++) {
			model.createNewEntryRow("yem_cr_applyentry");
			model.setValue("yem_cusorsupn_n", "bd_customer", i);
		}
		// the trader pasted into both rows at once: one change carries both
		form.getModel().fill("yem_tradername_n", customer.getPkValue(), 0, 1);
		assertEquals("1000万/A", row(model, 0));
		assertEquals("1000万/A", row(model, 1));
	}
}

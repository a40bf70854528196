/*
 * Tests the customer form plugin: the change mode that locks fields, copying the social credit
 * code into the tax register number, and linking a customer's addresses to the supplier with the
 * same number when an address row is added. saved stores an object as given. customer saves an
 * audited customer with credit code "9131" plus its number and group code "G" plus its number.
 */
package yem.shmjs.sys.basic.customer.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CustomerBillPluginTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/**
	 * Values are set unchanged here, with no BigDecimal conversion as in the shared save.
	 */
	private static DynamicObject saved(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private static DynamicObject customer(String number) {
		return saved("bd_customer", "number", number, "name", "客户" + number, "status", "C", "societycreditcode", "9131" + number,
				"uav6_level", "A", "uav6_custcode", "G" + number);
	}

	@Test
	void changeModeLocksAllButLevelAndGroupCode() {
		View form = View.edit("bd_customer", customer("C001").getPkValue());
		// Before the change button is clicked, name is still editable.
		form.itemClick("bar_other");
		assertTrue(form.isEnabled("name"));
		form.itemClick("bar_alteration");
		for (String key : new String[] {"name", "number", "societycreditcode", "entry_linkman", "contactperson", "bankaccount"}) {
			// The key doubles as the assertion message, so a failure names the field.
			assertFalse(form.isEnabled(key), key);
		}
		assertTrue(form.isEnabled("uav6_level"));
		assertTrue(form.isEnabled("uav6_custcode"));
		// The updated set includes the empty key once change mode is on.
		assertTrue(form.getUpdated().contains(""));
	}

	@Test
	void creditCodeCopiedToTaxRegisterNumber() {
		View form = View.create("bd_customer");
		form.getModel().setValue("societycreditcode", "91310000MA1XXXX");
		assertEquals("91310000MA1XXXX", form.getModel().getValue("tx_register_no"));
		form.getModel().setValue("name", "ABC");
		// Setting name between the two values does not stop the copy; clearing the code clears the
		// tax number too.
		form.getModel().setValue("societycreditcode", "");
		assertEquals("", form.getModel().getValue("tx_register_no"));
	}

	@Test
	void addressRowOnAuditedCustomerLinksItsAddressesToTwinSupplier() {
		DynamicObject c1 = customer("C001"), c2 = customer("C002");
		// The supplier numbered C001 is c1's twin; c2 has none.
		DynamicObject supplier = saved("bd_supplier", "number", "C001");
		Object a1 = saved("bd_address", "customer", c1).getPkValue(), a2 = saved("bd_address", "customer", c1).getPkValue();
		Object a3 = saved("bd_address", "customer", c2).getPkValue();
		// C002 has no twin supplier: nothing is linked
		View.edit("bd_customer", c2.getPkValue()).getModel().createNewEntryRow("entry_address");
		View form = View.edit("bd_customer", c1.getPkValue());
		// Adding one address row on c1's form links both of c1's addresses, not just one.
		form.getModel().createNewEntryRow("entry_address");
		for (Object pk : new Object[] {a1, a2}) {
			DynamicObject address = BusinessDataServiceHelper.loadSingle(pk, "bd_address");
			assertEquals(supplier.getPkValue(), address.get("supplierid"));
			assertTrue(address.getBoolean("issupplieradd"));
			assertEquals(supplier.getPkValue(), address.getDynamicObject("supplier").getPkValue());
		}
		DynamicObject other = BusinessDataServiceHelper.loadSingle(a3, "bd_address");
		// a3 belongs to c2, so it stays unlinked.
		assertFalse(other.getBoolean("issupplieradd"));
		assertEquals(null, other.get("supplier"));
	}
}

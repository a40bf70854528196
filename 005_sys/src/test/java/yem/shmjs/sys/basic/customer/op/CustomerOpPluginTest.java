/*
 * Tests the customer operation plugins through forms and the operation service. It covers the save
 * and submit checks, mirroring an audited customer into a supplier and an invoice title of the
 * same number, and passing disable and unaudit on to them. It also covers a delete that cascades
 * and a repeated save that must not duplicate rows. Each test starts from an empty Store with one
 * org and a customer group G01, which every customer built by the helper uses.
 */
package yem.shmjs.sys.basic.customer.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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

class CustomerOpPluginTest {
	/**
	 * Set in setUp and given to every customer built by customer.
	 */
	private DynamicObject org, group;

	@BeforeEach
	void setUp() {
		Store.clear();
		org = saved("bos_org", "number", "O1");
		group = saved("bd_customergroup", "number", "G01");
	}

	private static DynamicObject saved(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private DynamicObject customer(String number, String name, String status) {
		// The credit code and tax register number are both "9131" plus the number, the group code
		// is "G" plus it, and the status is the one passed.
		return saved("bd_customer", "number", number, "name", name, "status", status, "enable", "1", "org", org, "group", group,
				"societycreditcode", "9131" + number, "tx_register_no", "9131" + number, "uav6_custcode", "G" + number);
	}

	private static DynamicObject byNumber(String entity, String number) {
		return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
	}

	private static List<String> numbers(String entity) {
		List<String> out = new ArrayList<>();
		// A null filter loads every record of the entity; the tests compare the numbers in load
		// order.
		for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "number", null)) {
			out.add(obj.getString("number"));
		}
		return out;
	}

	private static OperationResult run(String op, DynamicObject... customers) {
		// Runs an operation on the given objects as they are, without reloading them by key.
		return OperationServiceHelper.executeOperate(op, "bd_customer", customers, OperateOption.create());
	}

	@Test
	void saveBlockedWithEveryFailedCheck() {
		DynamicObject abc = customer("C001", "ABC", "A");
		View form = View.create("bd_customer");
		form.getModel().setValue("number", "C002");
		form.getModel().setValue("name", "ABC");
		// A space in the credit code, with no group code set, gives the second and third messages.
		form.getModel().setValue("societycreditcode", "9131 000");
		OperationResult result = form.invokeOperation("save");
		assertFalse(result.isSuccess());
		// All failed checks are reported together, joined by newlines: duplicate name, space in
		// credit code, empty group code.
		assertEquals("已经存在该名称的客户,请检查后重新提交\n社会信用编码包含空格\n集团客商编码不能为空", result.getMessage());
		// a stored customer saved again matches only itself
		assertTrue(View.edit("bd_customer", abc.getPkValue()).invokeOperation("save").isSuccess());
		// A blank name replaces the duplicate-name message with the required-name one; submit runs
		// the same checks as save.
		form.getModel().setValue("name", " ");
		assertEquals("客户姓名为必填项目\n社会信用编码包含空格\n集团客商编码不能为空", form.invokeOperation("submit").getMessage());
	}

	/** The values of the keys (paths; an entry path reads its first row), joined by "/". */
	private static String text(DynamicObject obj, String... keys) {
		List<String> out = new ArrayList<>();
		for (String key : keys) {
			out.add(obj.getString(key));
		}
		return String.join("/", out);
	}

	@Test
	void auditedCustomerMirroredIntoSupplierAndInvoiceTitle() {
		// A supplier group and group standard that the mirrored supplier must reference.
		saved("bd_suppliergroup", "number", "G01");
		saved("bd_suppliergroupstandard", "number", "JBFLBZ");
		DynamicObject c1 = customer("C001", "ABC", "A"), c2 = customer("C002", "DEF", "A");
		DynamicObject address = saved("bd_address", "customer", c1);
		// rows typed on the customer's form, the address picked
		View form = View.edit("bd_customer", c1.getPkValue());
		for (String entry : new String[] {"entry_linkman", "entry_tax", "entry_bank"}) {
			form.getModel().createNewEntryRow(entry);
		}
		form.getModel().setValue("contactperson", "张三", 0);
		form.getModel().setValue("associatedaddress", address.getPkValue(), 0);
		form.getModel().setValue("taxcertificate", "T1", 0);
		form.getModel().setValue("bankaccount", "6222", 0);
		// not yet audited: saving mirrors nothing
		assertTrue(form.invokeOperation("save").isSuccess());
		assertTrue(numbers("bd_supplier").isEmpty());

		// Audits the edited c1, with its typed rows, and c2 together; each gets a supplier.
		assertTrue(run("audit", form.getModel().getDataEntity(), c2).isSuccess());
		assertEquals(List.of("C001", "C002"), numbers("bd_supplier"));
		DynamicObject supplier = byNumber("bd_supplier", "C001");
		// The supplier copies name, status C, enable 1, group G01, standard JBFLBZ and the first
		// linkman, tax and bank rows, including the picked address.
		assertEquals("ABC/C/1/G01/JBFLBZ/张三/" + address.getPkValue() + "/T1/6222", text(supplier, "name", "status", "enable", "group.number",
				"entry_groupstandard.standardid.number", "entry_linkman.contactperson", "entry_linkman.associatedaddress", "entry_tax.taxcertificate",
				"entry_bank.bankaccount"));
		// The picked address now points to the supplier and is flagged as a supplier address.
		assertEquals(supplier.getPkValue() + "/true", text(BusinessDataServiceHelper.loadSingle(address.getPkValue(), "bd_address"), "supplier", "issupplieradd"));
		assertEquals(List.of("C001", "C002"), numbers("bdm_invice_title_strate"));
		// The invoice title takes taxno from the credit code, buyertype 1, and one cust row with
		// the customer's pk, number and name.
		assertEquals("ABC/C/1/9131C001/1/" + c1.getPkValue() + "/C001/ABC", text(byNumber("bdm_invice_title_strate", "C001"), "name", "status", "enable",
				"taxno", "buyertype", "cust.custom", "cust.customerno", "cust.customername"));
	}

	@Test
	void enableStateAndUnauditPassedOnToSupplierAndInvoiceTitle() {
		DynamicObject c1 = customer("C001", "ABC", "C"), c2 = customer("C002", "DEF", "C");
		// Only C001 has a supplier and an invoice title, both enabled and audited.
		saved("bd_supplier", "number", "C001", "enable", "1", "status", "C");
		saved("bdm_invice_title_strate", "number", "C001", "enable", "1", "status", "C");
		// C002 has neither: skipped
		assertTrue(run("disable", c1, c2).isSuccess());
		assertTrue(run("unaudit", c1).isSuccess());
		assertEquals("0/C", text(byNumber("bd_supplier", "C001"), "enable", "status"));
		// Disable sets enable 0 on both; unaudit sets status A on the invoice title only, while
		// the supplier stays C.
		assertEquals("0/A", text(byNumber("bdm_invice_title_strate", "C001"), "enable", "status"));
	}

	@Test
	void deleteCascadesToInvoiceTitleSupplierAndPartner() {
		DynamicObject c1 = customer("C001", "ABC", "C"), c2 = customer("C002", "DEF", "C");
		DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
		supplier.set("number", "C001");
		// The supplier's linkman row references an address of c1.
		supplier.getDynamicObjectCollection("entry_linkman").addNew().set("associatedaddress", saved("bd_address", "customer", c1));
		SaveServiceHelper.save(new DynamicObject[] {supplier});
		saved("bdm_invice_title_strate", "number", "C001");
		saved("bdm_invice_title_strate", "number", "C002");
		saved("bd_bizpartner", "number", "C001");
		saved("bd_bizpartner", "number", "C002");
		// Both invoice titles are deleted, including C002's, even though C002 has no supplier; the
		// supplier and both customers go too.
		assertTrue(run("delete", c1, c2).isSuccess());
		// C002 had no twin supplier: its business partner stays
		assertEquals("[]/[]/[]/[C002]", numbers("bd_customer") + "/" + numbers("bdm_invice_title_strate") + "/" + numbers("bd_supplier") + "/"
				+ numbers("bd_bizpartner"));
	}

	@Test
	void resyncOfExistingSupplierKeepsOneRowEachAndMirrorsTheAddresses() {
		saved("bd_suppliergroup", "number", "G01");
		saved("bd_suppliergroupstandard", "number", "JBFLBZ");
		DynamicObject c1 = customer("C001", "ABC", "C"), c2 = customer("C002", "DEF", "C");
		Object a1 = saved("bd_address", "customer", c1).getPkValue();
		// Both customers are audited (C), so this first save already creates the mirrored records.
		assertTrue(run("save", c1, c2).isSuccess());
		DynamicObject supplier = byNumber("bd_supplier", "C001");
		// a new address on the customer, one left only on the supplier
		Object a2 = saved("bd_address", "customer", c1).getPkValue();
		// An address that belongs only to the supplier, with no customer.
		saved("bd_address", "supplier", supplier);
		// saved again: C002 has no address, which must not touch the others
		assertTrue(run("save", c1, c2).isSuccess());
		// The second save leaves one group standard row and one cust row instead of appending
		// another.
		assertEquals(1, byNumber("bd_supplier", "C001").getDynamicObjectCollection("entry_groupstandard").size());
		assertEquals(1, byNumber("bdm_invice_title_strate", "C001").getDynamicObjectCollection("cust").size());
		List<String> addresses = new ArrayList<>();
		for (DynamicObject address : BusinessDataServiceHelper.load("bd_address", "supplier", null)) {
			addresses.add(address.getPkValue() + ":" + address.getString("supplier"));
		}
		// Only a1 and a2 remain, both pointing at the supplier; the supplier-only address is no
		// longer stored.
		assertEquals(List.of(a1 + ":" + supplier.getPkValue(), a2 + ":" + supplier.getPkValue()), addresses);
	}
}

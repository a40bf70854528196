/*
 * Tests the claim bill form: filling empty row departments, setting the nature type from the
 * receiving type, and finding payer and settler from the counterparty text. Setup stores three
 * departments and a user with a part-time post in D2 and the main post in D1. It logs that user in
 * through RequestContext and stores a claim with two rows. Each test opens that claim through View
 * and works on its model, and logout clears the context after each test.
 */
package yem.mjscm.bill.casclaimbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ClaimBillTest {
	private DynamicObject d1;
	private DynamicObject d3;
	private DynamicObject claim;

	/**
	 * Creates an object, sets it from alternating key/value pairs and saves it; an odd-length
	 * array throws ArrayIndexOutOfBoundsException on the last key.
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
	 * Reduces a reference value to its primary key so assertions compare ids, not instances; an
	 * unfilled field stays null.
	 */
	private static Object pk(Object value) {
		return value == null ? null : ((DynamicObject) value).getPkValue();
	}

	/** The user has a part-time post in D2 and the main post in D1; the claim rows are (no dept) and (D3). */
	@BeforeEach
	void data() {
		Store.clear();
		DynamicObject d2 = save("bos_adminorg", "name", "D2");
		d1 = save("bos_adminorg", "name", "D1");
		d3 = save("bos_adminorg", "name", "D3");
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		// D2 is added first as the part-time post, so taking the first post would give D2; the
		// expected D1 shows that the post with ispartjob false is used.
		for (DynamicObject dpt : new DynamicObject[] {d2, d1}) {
			DynamicObject post = user.getDynamicObjectCollection("entryentity").addNew();
			post.set("dpt", dpt);
			post.set("ispartjob", dpt == d2);
		}
		SaveServiceHelper.save(new DynamicObject[] {user});
		// The saved user's pk becomes the current user id of the request context.
		RequestContext.set(new RequestContext((Long) user.getPkValue(), 1L, "t", "a", "user"));
		claim = BusinessDataServiceHelper.newDynamicObject("cas_claimbill");
		// Row 0 has no department, to be filled; row 1 has D3, to be kept.
		claim.getDynamicObjectCollection("entryentity").addNew().set("uav6_department", null);
		claim.getDynamicObjectCollection("entryentity").addNew().set("uav6_department", d3);
		SaveServiceHelper.save(new DynamicObject[] {claim});
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void emptyRowDepartmentsGetTheMainPostDepartment() {
		BillShowParameter viewOnly = new BillShowParameter();
		viewOnly.setFormId("cas_claimbill");
		viewOnly.setPkId(claim.getPkValue());
		viewOnly.setStatus(OperationStatus.VIEW);
		// the harmless mistake: in view status nothing is filled
		assertNull(View.show(viewOnly, null).getModel().getValue("uav6_department", 0));

		// In edit status, row 0 gets D1 from the main post, and row 1's D3 is left as it was.
		Model model = View.edit("cas_claimbill", claim.getPkValue()).getModel();
		assertEquals(d1.getPkValue(), pk(model.getValue("uav6_department", 0)));
		assertEquals(d3.getPkValue(), pk(model.getValue("uav6_department", 1)));
		// createNewEntryRow returns the index of the new row, here 2, and the new row is filled at
		// once.
		int added = model.createNewEntryRow("entryentity");
		assertEquals(d1.getPkValue(), pk(model.getValue("uav6_department", added)));
		// a row inserted in the middle gets the department; the rows below it keep theirs
		model.setValue("uav6_department", d3, added);
		// Inserting at index 1 moves the old rows down: the new row 1 gets D1, and the row set to
		// D3 at index 2 is now at index 3.
		model.insertEntryRow("entryentity", 1);
		assertEquals(d1.getPkValue(), pk(model.getValue("uav6_department", 1)));
		assertEquals(d3.getPkValue(), pk(model.getValue("uav6_department", 3)));
	}

	@Test
	void receivingType100SetsNatureType1001() {
		// Two pay properties share number 1001; only the one with enable "1" is expected, so the
		// lookup filters on the enable flag.
		save("ar_payproperty", "number", "1001", "enable", "0");
		DynamicObject nature = save("ar_payproperty", "number", "1001", "enable", "1");
		DynamicObject type100 = save("cas_receivingtype", "number", "100");
		DynamicObject type200 = save("cas_receivingtype", "number", "200");
		Model model = View.edit("cas_claimbill", claim.getPkValue()).getModel();
		model.createNewEntryRow("entryentity");
		// Row 2 is the row just created; setting its receiving type to the pk of number 100 fills
		// the nature type on that row only.
		model.setValue("e_receivingtype", type100.getPkValue(), 2);
		assertEquals(nature.getPkValue(), pk(model.getValue("yem_naturetype_e", 2)));
		// the harmless mistake: another receiving type leaves the row as it is
		model.setValue("e_receivingtype", type200.getPkValue(), 0);
		assertNull(model.getValue("yem_naturetype_e", 0));
	}

	@Test
	void payerAndSettlerFoundFromTheCustomerText() {
		// Two customers are named ACME, with status A and C, and a third is named ACME2; only the
		// status-C exact-name match is expected for both fields.
		save("bd_customer", "name", "ACME", "status", "A", "enable", "1");
		DynamicObject acme = save("bd_customer", "name", "ACME", "status", "C", "enable", "1");
		save("bd_customer", "name", "ACME2", "status", "C", "enable", "1");
		Model model = View.edit("cas_claimbill", claim.getPkValue()).getModel();
		model.setValue("oppunit", "ACME");
		// the harmless mistake: payment type "other" looks nothing up
		model.setValue("paymenttype", "other");
		assertNull(model.getValue("recbasepayer"));
		// With payment type bd_customer, the lookup uses the oppunit text set before and fills
		// both the payer and the settler.
		model.setValue("paymenttype", "bd_customer");
		assertEquals(acme.getPkValue(), pk(model.getValue("recbasepayer")));
		assertEquals(acme.getPkValue(), pk(model.getValue("yem_settler")));
	}
}

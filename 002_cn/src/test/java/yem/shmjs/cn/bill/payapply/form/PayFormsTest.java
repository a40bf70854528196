/*
 * Tests the pay apply and payment forms through the View host. It covers the department a new pay
 * apply defaults to, how a refund row picks a receipt entry from a child list view, which receipts
 * that list offers, and how the payer account label is formatted. Every test starts from an empty
 * Store and no request context. Data comes from the statically imported TestData helpers. This
 * class declares its own row(View, …), and by Java's scoping rules that hides TestData.row here.
 */
package yem.shmjs.cn.bill.payapply.form;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.cn.TestData.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.BillList;

class PayFormsTest {

	@BeforeEach
	void clear() {
		// Resetting the context keeps a user or org set by one test from reaching the next one's
		// form defaults.
		Store.clear();
		RequestContext.set(null);
	}

	/**
	 * Opens a fresh pay apply and returns the primary key of its default uav6_dept. It throws if
	 * no department is set, so the no-org case at the end of the first test reads the value
	 * directly instead.
	 */
	private static Object newDept() {
		return ((DynamicObject) View.create("ap_payapply").getModel().getValue("uav6_dept")).getPkValue();
	}

	@Test
	void newPayApplyTakesUsersDepartmentInSettlementOrg() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		// All three departments share this header: enabled, status C and org pattern Orgform06.
		// They differ only by their fullname path.
		Object[] head = kv("enable", "1", "status", "C", "orgpattern", obj("bos_org_pattern", "number", "Orgform06"));
		DynamicObject finance = doc("bos_adminorg", head, "structure", kv("fullname", "集团_上海分公司_财务部"));
		DynamicObject sales = doc("bos_adminorg", head, "structure", kv("fullname", "集团_上海分公司_销售部"));
		DynamicObject beijing = doc("bos_adminorg", head, "structure", kv("fullname", "集团_北京分公司_财务部"));
		// The user's rows are, in order: the Beijing post (part-time), then finance and sales,
		// both full-time and both under the Shanghai branch.
		DynamicObject user = doc("bos_user", kv(), "entryentity", kv("dpt", beijing, "ispartjob", true), kv("dpt", finance, "ispartjob", false),
				kv("dpt", sales, "ispartjob", false));
		RequestContext.set(new RequestContext(user.getLong("id"), org.getLong("id"), "t", "a", "张三"));
		// Finance is expected over sales, which also sits under this org but comes later in the
		// user's rows.
		assertEquals(finance.getPkValue(), newDept());
		// a department of a linked org counts too, and a part-time post comes first
		obj("bos_org_orgrelation_dept", "fromorg", org, "toorg", beijing);
		assertEquals(beijing.getPkValue(), newDept());
		// no settlement org (no current org): no department
		RequestContext.set(new RequestContext(user.getLong("id"), 0L, "t", "a", "张三"));
		assertNull(View.create("ap_payapply").getModel().getValue("uav6_dept"));
	}

	/** A new pay apply with its apply org and nature typed in. */
	private static View payApply(DynamicObject org, String nature) {
		View form = View.create("ap_payapply");
		form.getModel().setValue("applyorg", org.getPkValue());
		form.getModel().setValue("yem_naturetype", nature(nature).getPkValue());
		return form;
	}

	/** A new row to a counterparty (picked over its type: the object) with its purchase contract, if any. */
	private static void row(View form, DynamicObject counterparty, DynamicObject contract) {
		int row = form.getModel().createNewEntryRow("entry");
		form.getModel().setValue("e_asstacttype", counterparty.getDynamicObjectType().getName(), row);
		form.getModel().setValue("e_asstact", counterparty, row);
		form.getModel().setValue("yem_purbillno", contract == null ? null : contract.getPkValue(), row);
	}

	/** OK on a list picker: it closes returning its selected rows. */
	private static void confirm(View list) {
		list.close(((BillList) list.getControl("billlistap")).getSelectedRows());
	}

	@Test
	void refundRowPicksItsReceiptFromTheReceiptList() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject other = obj("bd_supplier", "name", "供应商乙");
		DynamicObject k1 = obj("yem_bd_contractinfor", "number", "CG-001");
		DynamicObject margin = nature("BD-0005");
		// SK-001 has two rows for the same contract and margin nature: the first with nothing
		// refundable (0) and the second with 80.
		DynamicObject sk1 = doc("cas_recbill", kv("billno", "SK-001", "org", org, "payer", supplier), "entry",
				kv("yem_canrecamt", 0, "yem_purbillno", k1, "yem_naturetype_e", margin), kv("yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin));
		DynamicObject sk2 = doc("cas_recbill", kv("billno", "SK-002", "org", org, "payer", other), "entry", kv("yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin));
		View form = payApply(org, "BD-0008");
		// Row 0 goes to the other supplier without a contract. Row 1 goes to the supplier with
		// CG-001, and the pick below fills that row.
		row(form, other, null);
		row(form, supplier, k1);

		form.click("uav6_recbillno");
		List<DynamicObject> shown = form.lastChild().getListRows();
		// Only SK-001 is listed. SK-002 has the same contract and nature but a different payer.
		assertEquals(1, shown.size());
		// two receipts picked: nothing is written
		form.lastChild().select(sk1.getPkValue(), sk2.getPkValue());
		confirm(form.lastChild());
		assertNull(form.getModel().getValue("uav6_recbillno", 1));

		form.click("uav6_recbillno");
		// The selection names the receipt header, the entry key and the second entry row, which is
		// the one with 80 refundable.
		ListSelectedRow one = new ListSelectedRow(shown.get(0).getPkValue());
		one.setBillNo(shown.get(0).getString("billno"));
		one.setEntryEntityKey("entry");
		one.setEntryPrimaryKeyValue(shown.get(0).getDynamicObjectCollection("entry").get(1).getPkValue());
		form.lastChild().select(new ListSelectedRowCollection(Arrays.asList(one)));
		confirm(form.lastChild());
		assertEquals("SK-001", form.getModel().getValue("uav6_recbillno", 1));
		assertEquals(sk1.getPkValue(), form.getModel().getValue("uav6_recid", 1));
		// The row stores the receipt's bill number, header id and entry id. The later refund
		// operations read these three fields back.
		assertEquals(sk1.getDynamicObjectCollection("entry").get(1).getPkValue(), form.getModel().getValue("uav6_recentryid", 1));
		assertNull(form.getModel().getValue("uav6_recbillno", 0));
	}

	@Test
	void receiptListFromPayApplyDropsTheSpecialPermissionFilter() {
		// Two orgs are set up: the current org of the request, and a different apply org.
		DynamicObject here = obj("bos_org", "name", "上海分公司");
		DynamicObject applyOrg = obj("bos_org", "name", "北京分公司");
		DynamicObject customer = obj("bd_customer", "name", "客户乙");
		DynamicObject goods = nature("1001");
		doc("cas_recbill", kv("billno", "SK-01", "org", here, "payer", customer), "entry", kv("yem_canrecamt", 100, "yem_naturetype_e", goods));
		doc("cas_recbill", kv("billno", "SK-02", "org", applyOrg, "payer", customer), "entry", kv("yem_canrecamt", 100, "yem_naturetype_e", goods));
		RequestContext.set(new RequestContext(obj("bos_user", "name", "张三").getLong("id"), here.getLong("id"), "t", "a", "张三"));
		// opened on its own: the current org's receipts only
		List<DynamicObject> own = View.list("yem_cas_recident").getListRows();
		assertEquals(1, own.size());
		assertEquals("SK-01", own.get(0).getString("billno"));

		View form = payApply(applyOrg, "BD-0013");
		row(form, customer, null);
		form.click("uav6_recbillno");
		// Opened from a pay apply whose apply org is Beijing, the list follows that org rather
		// than the current org, so it shows SK-02 alone.
		List<DynamicObject> fromPayApply = form.lastChild().getListRows();
		assertEquals(1, fromPayApply.size());
		assertEquals("SK-02", fromPayApply.get(0).getString("billno"));
	}

	@Test
	void payerAccountShownInGroupsOfFour() {
		DynamicObject first = obj("am_accountbank", "bankaccountnumber", "6222020200112233");
		DynamicObject second = obj("am_accountbank", "bankaccountnumber", "62170000123");
		View form = View.create("cas_paybill");
		Label label = form.getControl("payerbanknumv");
		form.getModel().setValue("payeracctbank", first.getPkValue());
		// Sixteen digits split into four full groups. The eleven-digit number below ends with a
		// short group of three.
		assertEquals("6222 0202 0011 2233", label.getText());
		form.getModel().setValue("payeracctbank", second.getPkValue());
		assertEquals("6217 0000 123", label.getText());
		// cleared: the label keeps its text
		form.getModel().setValue("payeracctbank", null);
		assertEquals("6217 0000 123", label.getText());
	}
}

package yem.shmjs.cn.bill.payapply.form;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.cn.TestData.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PayFormsTest {

	@BeforeEach
	void clear() {
		Store.clear();
		RequestContext.set(null);
	}

	private static Object newDept() {
		return ((DynamicObject) View.create("ap_payapply").getModel().getValue("uav6_dept")).getPkValue();
	}

	@Test
	void newPayApplyTakesUsersDepartmentInSettlementOrg() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		Object[] head = kv("enable", "1", "status", "C", "orgpattern", obj("bos_org_pattern", "number", "Orgform06"));
		DynamicObject finance = doc("bos_adminorg", head, "structure", kv("fullname", "集团_上海分公司_财务部"));
		DynamicObject sales = doc("bos_adminorg", head, "structure", kv("fullname", "集团_上海分公司_销售部"));
		DynamicObject beijing = doc("bos_adminorg", head, "structure", kv("fullname", "集团_北京分公司_财务部"));
		DynamicObject user = doc("bos_user", kv(), "entryentity", kv("dpt", beijing, "ispartjob", true), kv("dpt", finance, "ispartjob", false),
				kv("dpt", sales, "ispartjob", false));
		RequestContext.set(new RequestContext(user.getLong("id"), org.getLong("id"), "t", "a", "张三"));
		assertEquals(finance.getPkValue(), newDept());
		// a department of a linked org counts too, and a part-time post comes first
		obj("bos_org_orgrelation_dept", "fromorg", org, "toorg", beijing);
		assertEquals(beijing.getPkValue(), newDept());
		// no settlement org (no current org): no department
		RequestContext.set(new RequestContext(user.getLong("id"), 0L, "t", "a", "张三"));
		assertNull(View.create("ap_payapply").getModel().getValue("uav6_dept"));
	}

	/** The receipt rows a receipt list shows under its filters. */
	private static DynamicObjectCollection shown(View list) {
		return QueryServiceHelper.query("cas_recbill", "id,billno,entry.id entryid", list.getListFilters().toArray(new QFilter[0]));
	}

	@Test
	void refundRowPicksItsReceiptFromTheReceiptList() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject other = obj("bd_supplier", "name", "供应商乙");
		DynamicObject k1 = contract("CG-001");
		DynamicObject margin = nature("BD-0005");
		DynamicObject sk1 = doc("cas_recbill", kv("billno", "SK-001", "org", org, "payer", supplier), "entry",
				kv("yem_canrecamt", 0, "yem_purbillno", k1, "yem_naturetype_e", margin), kv("yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin));
		doc("cas_recbill", kv("billno", "SK-002", "org", org, "payer", other), "entry", kv("yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin));
		DynamicObject pay = doc("ap_payapply", kv("applyorg", org, "yem_naturetype", nature("BD-0008")), "entry", kv("e_asstact", other, "e_applyamount", 10),
				kv("e_asstact", supplier, "yem_purbillno", k1, "e_applyamount", 50));

		View form = View.edit("ap_payapply", pay.getPkValue());
		form.setCurrentRow("entry", 1);
		form.click("uav6_recbillno");
		DynamicObjectCollection shown = shown(form.lastChild());
		assertEquals(1, shown.size());
		ListSelectedRow one = new ListSelectedRow(shown.get(0).get("id"));
		one.setBillNo(shown.get(0).getString("billno"));
		one.setEntryEntityKey("entry");
		one.setEntryPrimaryKeyValue(shown.get(0).get("entryid"));
		// two rows picked: nothing is written
		form.lastChild().close(new ListSelectedRowCollection(Arrays.asList(one, new ListSelectedRow(sk1.getPkValue()))));
		assertNull(form.getModel().getValue("uav6_recbillno", 1));

		form.click("uav6_recbillno");
		form.lastChild().close(new ListSelectedRowCollection(Arrays.asList(one)));
		assertEquals("SK-001", form.getModel().getValue("uav6_recbillno", 1));
		assertEquals(sk1.getPkValue(), form.getModel().getValue("uav6_recid", 1));
		assertEquals(sk1.getDynamicObjectCollection("entry").get(1).getPkValue(), form.getModel().getValue("uav6_recentryid", 1));
		assertNull(form.getModel().getValue("uav6_recbillno", 0));
	}

	@Test
	void receiptListFromPayApplyDropsTheSpecialPermissionFilter() {
		DynamicObject here = obj("bos_org", "name", "上海分公司");
		DynamicObject applyOrg = obj("bos_org", "name", "北京分公司");
		DynamicObject customer = obj("bd_customer", "name", "客户乙");
		DynamicObject goods = nature("1001");
		doc("cas_recbill", kv("billno", "SK-01", "org", here, "payer", customer), "entry", kv("yem_canrecamt", 100, "yem_naturetype_e", goods));
		doc("cas_recbill", kv("billno", "SK-02", "org", applyOrg, "payer", customer), "entry", kv("yem_canrecamt", 100, "yem_naturetype_e", goods));
		RequestContext.set(new RequestContext(1L, here.getLong("id"), "t", "a", "张三"));
		// opened on its own: the current org's receipts only
		DynamicObjectCollection own = shown(View.list("yem_cas_recident"));
		assertEquals(1, own.size());
		assertEquals("SK-01", own.get(0).getString("billno"));

		DynamicObject pay = doc("ap_payapply", kv("applyorg", applyOrg, "yem_naturetype", nature("BD-0013")), "entry", kv("e_asstact", customer, "e_applyamount", 30));
		View form = View.edit("ap_payapply", pay.getPkValue());
		form.click("uav6_recbillno");
		DynamicObjectCollection fromPayApply = shown(form.lastChild());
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
		assertEquals("6222 0202 0011 2233", label.getText());
		form.getModel().setValue("payeracctbank", second.getPkValue());
		assertEquals("6217 0000 123", label.getText());
		// cleared: the label keeps its text
		form.getModel().setValue("payeracctbank", null);
		assertEquals("6217 0000 123", label.getText());
	}
}

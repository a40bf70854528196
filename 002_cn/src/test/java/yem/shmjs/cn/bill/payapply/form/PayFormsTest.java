package yem.shmjs.cn.bill.payapply.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yem.shmjs.cn.TestData.bill;
import static yem.shmjs.cn.TestData.contract;
import static yem.shmjs.cn.TestData.nature;
import static yem.shmjs.cn.TestData.obj;
import static yem.shmjs.cn.TestData.row;
import static yem.shmjs.cn.TestData.save;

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

	private static DynamicObject dept(String fullname, DynamicObject pattern) {
		DynamicObject dept = bill("bos_adminorg", "enable", "1", "status", "C", "orgpattern", pattern);
		row(dept, "structure", "fullname", fullname);
		return save(dept);
	}

	@Test
	void newPayApplyTakesUsersDepartmentInSettlementOrg() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		DynamicObject pattern = obj("bos_org_pattern", "number", "Orgform06");
		DynamicObject finance = dept("集团_上海分公司_财务部", pattern);
		DynamicObject sales = dept("集团_上海分公司_销售部", pattern);
		DynamicObject beijing = dept("集团_北京分公司_财务部", pattern);
		DynamicObject user = bill("bos_user");
		row(user, "entryentity", "dpt", beijing, "ispartjob", true);
		row(user, "entryentity", "dpt", finance, "ispartjob", false);
		row(user, "entryentity", "dpt", sales, "ispartjob", false);
		save(user);
		RequestContext.set(new RequestContext(user.getLong("id"), org.getLong("id"), "t", "a", "张三"));
		assertEquals(finance.getPkValue(), ((DynamicObject) View.create("ap_payapply").getModel().getValue("uav6_dept")).getPkValue());

		// a department of a linked org counts too, and a part-time post comes first
		obj("bos_org_orgrelation_dept", "fromorg", org, "toorg", beijing);
		assertEquals(beijing.getPkValue(), ((DynamicObject) View.create("ap_payapply").getModel().getValue("uav6_dept")).getPkValue());

		// no settlement org (no current org): no department
		RequestContext.set(new RequestContext(user.getLong("id"), 0L, "t", "a", "张三"));
		assertNull(View.create("ap_payapply").getModel().getValue("uav6_dept"));
	}

	@Test
	void refundRowPicksItsReceiptFromTheReceiptList() {
		DynamicObject org = obj("bos_org", "name", "上海分公司");
		DynamicObject supplier = obj("bd_supplier", "name", "供应商甲");
		DynamicObject other = obj("bd_supplier", "name", "供应商乙");
		DynamicObject k1 = contract("CG-001");
		DynamicObject margin = nature("BD-0005");
		DynamicObject goods = nature("1001");
		DynamicObject sk1 = bill("cas_recbill", "billno", "SK-001", "org", org, "payer", supplier);
		row(sk1, "entry", "yem_canrecamt", 0, "yem_purbillno", k1, "yem_naturetype_e", margin);
		DynamicObject picked = row(sk1, "entry", "yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin);
		save(sk1);
		DynamicObject sk2 = bill("cas_recbill", "billno", "SK-002", "org", org, "payer", other);
		row(sk2, "entry", "yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", margin);
		save(sk2);
		DynamicObject sk3 = bill("cas_recbill", "billno", "SK-003", "org", org, "payer", supplier);
		row(sk3, "entry", "yem_canrecamt", 80, "yem_purbillno", k1, "yem_naturetype_e", goods);
		save(sk3);
		DynamicObject pay = bill("ap_payapply", "applyorg", org, "yem_naturetype", nature("BD-0008"));
		row(pay, "entry", "e_asstact", other, "e_applyamount", 10);
		row(pay, "entry", "e_asstact", supplier, "yem_purbillno", k1, "e_applyamount", 50);
		save(pay);

		View form = View.edit("ap_payapply", pay.getPkValue());
		form.setCurrentRow("entry", 1);
		form.click("uav6_recbillno");
		View list = form.lastChild();
		assertEquals("收款处理", list.getFormShowParameter().getCaption());
		DynamicObjectCollection shown = QueryServiceHelper.query("cas_recbill", "id,billno,entry.id entryid", list.getListFilters().toArray(new QFilter[0]));
		assertEquals(1, shown.size());
		ListSelectedRow one = new ListSelectedRow(shown.get(0).get("id"));
		one.setBillNo(shown.get(0).getString("billno"));
		one.setEntryEntityKey("entry");
		one.setEntryPrimaryKeyValue(shown.get(0).get("entryid"));

		// two rows picked: nothing is written
		list.close(new ListSelectedRowCollection(Arrays.asList(one, new ListSelectedRow(sk3.getPkValue()))));
		assertEquals(null, form.getModel().getValue("uav6_recbillno", 1));

		form.click("uav6_recbillno");
		form.lastChild().close(new ListSelectedRowCollection(Arrays.asList(one)));
		assertEquals("SK-001", form.getModel().getValue("uav6_recbillno", 1));
		assertEquals(sk1.getPkValue(), form.getModel().getValue("uav6_recid", 1));
		assertEquals(picked.getPkValue(), form.getModel().getValue("uav6_recentryid", 1));
		assertNull(form.getModel().getValue("uav6_recbillno", 0));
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

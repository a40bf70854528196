package yem.shmjs.cn.bill.record.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yem.shmjs.cn.TestData.bill;
import static yem.shmjs.cn.TestData.nature;
import static yem.shmjs.cn.TestData.obj;
import static yem.shmjs.cn.TestData.row;
import static yem.shmjs.cn.TestData.save;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;

class RecListPluginTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** The receipts a receipt list shows under its filters. */
	private static List<String> shown(View list) {
		List<String> out = new ArrayList<>();
		for (DynamicObject rec : Query.load("cas_recbill", list.getListFilters().toArray(new QFilter[0]), "billno")) {
			out.add(rec.getString("billno"));
		}
		return out;
	}

	@Test
	void receiptListFromPayApplyDropsTheSpecialPermissionFilter() {
		DynamicObject here = obj("bos_org", "name", "上海分公司");
		DynamicObject applyOrg = obj("bos_org", "name", "北京分公司");
		DynamicObject customer = obj("bd_customer", "name", "客户乙");
		DynamicObject goods = nature("1001");
		for (DynamicObject org : new DynamicObject[] {here, applyOrg}) {
			DynamicObject rec = bill("cas_recbill", "billno", "SK-" + org.getString("name"), "org", org, "payer", customer);
			row(rec, "entry", "yem_canrecamt", 100, "yem_naturetype_e", goods);
			save(rec);
		}
		RequestContext.set(new RequestContext(1L, here.getLong("id"), "t", "a", "张三"));
		// opened on its own: only the current org's receipts
		assertEquals(List.of("SK-上海分公司"), shown(View.list("yem_cas_recident")));

		DynamicObject pay = bill("ap_payapply", "applyorg", applyOrg, "yem_naturetype", nature("BD-0013"));
		row(pay, "entry", "e_asstact", customer, "e_applyamount", 30);
		save(pay);
		View form = View.edit("ap_payapply", pay.getPkValue());
		form.click("uav6_recbillno");
		assertEquals(List.of("SK-北京分公司"), shown(form.lastChild()));
	}
}

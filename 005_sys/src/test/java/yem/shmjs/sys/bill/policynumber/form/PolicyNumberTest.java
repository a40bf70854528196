package yem.shmjs.sys.bill.policynumber.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.CheckServer;

class PolicyNumberTest {
	private static final String POLICY = "yem_bd_policynumber";
	private DynamicObject org;
	private DynamicObject pattern;
	private DynamicObject finance;
	private DynamicObject purchase;
	private CheckServer server;

	@BeforeEach
	void setUp() {
		Store.clear();
		org = save("bos_org", "name", "上海公司");
		pattern = save("bos_org_pattern", "number", "Orgform06");
		finance = dept("上海公司_财务部", "1");
		purchase = dept("上海公司_采购部", "1");
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.getDynamicObjectCollection("entryentity").addNew().set("ispartjob", true);
		user.getDynamicObjectCollection("entryentity").get(0).set("dpt", finance);
		user.getDynamicObjectCollection("entryentity").addNew().set("ispartjob", false);
		user.getDynamicObjectCollection("entryentity").get(1).set("dpt", purchase);
		save(user);
		RequestContext.set(new RequestContext(user.getLong("id"), org.getLong("id"), "t1", "a1", "张三"));
	}

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return save(obj);
	}

	private DynamicObject dept(String fullname, String enable) {
		DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
		dept.set("name", fullname.substring(fullname.indexOf('_') + 1));
		dept.set("enable", enable);
		dept.set("status", "C");
		dept.set("orgpattern", pattern);
		dept.getDynamicObjectCollection("structure").addNew().set("fullname", fullname);
		return save(dept);
	}

	private static DynamicObject policy(String number, String name, String price) {
		return save(POLICY, "number", number, "name", name, "uav6_projectprice", new BigDecimal(price));
	}

	@Test
	void newPolicyGetsOrgAndDepartmentAndPickerIsLimited() {
		DynamicObject linked = dept("华东区_物流部", "1");
		DynamicObject beijing = dept("北京公司_财务部", "1");
		dept("上海公司_旧部", "0");
		save("bos_org_orgrelation_dept", "fromorg", org, "toorg", linked);
		save("bos_org_orgrelation_dept", "fromorg", save("bos_org", "name", "北京公司"), "toorg", beijing);

		View form = View.create(POLICY);
		assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("createorg")).getPkValue());
		assertEquals(purchase.getPkValue(), ((DynamicObject) form.getModel().getValue("uav6_dept")).getPkValue());
		List<QFilter> filters = form.f7("uav6_dept").getListFilterParameter().getQFilters();
		assertEquals(1, filters.size());
		assertEquals("in", filters.get(0).getCP());
		assertEquals(Set.of(finance.getPkValue(), purchase.getPkValue(), linked.getPkValue()), new HashSet<>((Collection<?>) filters.get(0).getValue()));

		form.getModel().setValue("createorg", null);
		assertTrue(form.f7("uav6_dept").getListFilterParameter().getQFilters().isEmpty());
	}

	@Test
	void varietiesSummarised() {
		DynamicObject copper = save("yem_bd_variety", "name", "铜");
		DynamicObject aluminium = save("yem_bd_variety", "name", "铝");
		IDataModel model = View.create(POLICY).getModel();
		for (int i = 0; i < 4; i++) {
			model.createNewEntryRow("uav6_te_clbg_flxx");
		}
		model.setValue("uav6_variety", copper, 0);
		model.setValue("uav6_variety", aluminium, 1);
		model.setValue("uav6_variety", copper, 2);
		String summary = model.getValue("uav6_assortment").toString();
		assertTrue(summary.equals("铜,铝") || summary.equals("铝,铜"), summary);

		model.setValue("uav6_variety", null, 1);
		assertEquals("铜", model.getValue("uav6_assortment").toString());
	}

	@Test
	void syncResultShownAndRefreshedAfterSync() throws Exception {
		server = CheckServer.startFor(org.getLong("id"));
		DynamicObject synced = policy("PN001", "策略A", "1234.56");
		synced.set("uav6_rzjsons_tag", "  未同步  ");
		save(synced);
		DynamicObject verbose = policy("PN002", "策略B", "10");
		verbose.set("uav6_rzjsons_tag", "x".repeat(102401));
		verbose.set("uav6_informationdetails_tag", "**旧结果**");
		save(verbose);

		View form = View.edit(POLICY, synced.getPkValue());
		CodeEdit code = form.getControl("uav6_codeeditap");
		Markdown markdown = form.getControl("uav6_markdownap");
		assertEquals("未同步", code.getText());
		assertNull(markdown.getText());
		assertTrue(form.invokeOperation("uav6_clbg_cdgrz").isSuccess());
		assertEquals("{\n\t\"msg\":\"保单PN001同步成功\",\n\t\"code\":200\n}", code.getText());
		assertEquals("保单PN001同步成功", markdown.getText());

		View other = View.edit(POLICY, verbose.getPkValue());
		assertEquals("x".repeat(102400) + "\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...",
				((CodeEdit) other.getControl("uav6_codeeditap")).getText());
		assertEquals("**旧结果**", ((Markdown) other.getControl("uav6_markdownap")).getText());
	}

	@Test
	void policiesSentToCheckServiceAndAnswersStored() throws Exception {
		server = CheckServer.startFor(org.getLong("id"));
		DynamicObject full = policy("PN001", "策略A", "1234.56");
		full.set("uav6_appdate", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
		full.set("uav6_deposit", new BigDecimal("5000.00"));
		for (String type : new String[] {"P1", "P2"}) {
			full.getDynamicObjectCollection("uav6_ploytype").addNew().set("fbasedataid", save("yem_bd_ploytype", "number", type));
		}
		DynamicObject row = full.getDynamicObjectCollection("uav6_te_clbg_flxx").addNew();
		row.set("uav6_variety", save("yem_bd_variety", "name", "铜"));
		row.set("uav6_constract", save("yem_bd_contractor", "name", "CU2405"));
		row.set("uav6_planamt", new BigDecimal("10000"));
		row.set("uav6_qty", new BigDecimal("5"));
		row.set("uav6_isbuy", "A");
		save(full);
		DynamicObject partial = policy("", "策略B", "0.4");
		partial.getDynamicObjectCollection("uav6_te_clbg_flxx").addNew().set("uav6_isbuy", "B");
		save(partial);

		View list = View.list(POLICY);
		list.select(full.getPkValue(), partial.getPkValue());
		assertTrue(list.invokeOperation("uav6_clbg_cdgrz").isSuccess());

		DynamicObject passed = Store.find(POLICY, full.getPkValue());
		assertEquals("保单PN001同步成功", passed.getString("uav6_informationdetails_tag"));
		assertEquals(JSONObject.parseObject("{\"code\":200,\"msg\":\"保单PN001同步成功\"}"), JSONObject.parseObject(passed.getString("uav6_rzjsons_tag")));
		DynamicObject failed = Store.find(POLICY, partial.getPkValue());
		assertEquals("", failed.getString("uav6_informationdetails_tag"));
		assertEquals(JSONObject.parseObject("{\"code\":400,\"msg\":\"校验未通过：fnumber,fkYemProjectprice\"}"), JSONObject.parseObject(failed.getString("uav6_rzjsons_tag")));
	}
}

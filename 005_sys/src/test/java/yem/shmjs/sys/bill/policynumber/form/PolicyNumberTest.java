/*
 * Tests the policy-number form and list through the host View. Each test starts from an emptied
 * Store holding an org, an org pattern, two enabled departments and a user with posts in both,
 * with the RequestContext set to that user and org. save() builds and persists records from
 * field/value pairs, and dept() makes admin orgs of the shared pattern. The tests cover form
 * defaults and the department picker filter, the variety summary, how stored sync answers are
 * shown, and syncing from the list against a CheckServer, which stopServer shuts down after each
 * test.
 */
package yem.shmjs.sys.bill.policynumber.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.entity.operate.result.OperationResult;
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
	/**
	 * Set only by tests that start a CheckServer. The sync test nulls it after stopping it itself,
	 * so stopServer does not stop it twice.
	 */
	private CheckServer server;

	@BeforeEach
	void setUp() {
		Store.clear();
		org = save("bos_org", "name", "上海公司");
		pattern = save("bos_org_pattern", "number", "Orgform06");
		finance = dept("上海公司_财务部", "1");
		purchase = dept("上海公司_采购部", "1");
		// finance is the part-time post (ispartjob true) and purchase the main one. The new-form
		// test expects purchase as the default department.
		DynamicObject user = save("bos_user", "entryentity", new Object[] {"ispartjob", true, "dpt", finance},
				"entryentity", new Object[] {"ispartjob", false, "dpt", purchase});
		RequestContext.set(new RequestContext(user.getLong("id"), org.getLong("id"), "t1", "a1", "张三"));
	}

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** A saved object of field/value pairs; an Object[] value adds a row of pairs to the entry of that key. */
	private static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// values must come in pairs: an odd count throws ArrayIndexOutOfBoundsException at
		// values[i + 1].
		for (int i = 0; i < values.length; i += 2) {
			// An Object[] value becomes a new entry row rather than a field value. Repeating a
			// key, as uav6_ploytype is repeated in one test, therefore adds one row per
			// occurrence.
			if (values[i + 1] instanceof Object[]) {
				Object[] row = (Object[]) values[i + 1];
				DynamicObject added = obj.getDynamicObjectCollection((String) values[i]).addNew();
				for (int j = 0; j < row.length; j += 2) {
					added.set((String) row[j], row[j + 1]);
				}
			} else {
				obj.set((String) values[i], values[i + 1]);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private DynamicObject dept(String fullname, String enable) {
		return save("bos_adminorg", "enable", enable, "status", "C", "orgpattern", pattern, "structure", new Object[] {"fullname", fullname});
	}

	@Test
	void newPolicyGetsOrgAndDepartmentAndPickerIsLimited() {
		DynamicObject linked = dept("华东区_物流部", "1");
		DynamicObject beijing = dept("北京公司_财务部", "1");
		// A disabled department named like the current org must stay out of the picker filter.
		dept("上海公司_旧部", "0");
		save("bos_org_orgrelation_dept", "fromorg", org, "toorg", linked);
		// The Beijing department is linked only to another org, so it must also stay out.
		save("bos_org_orgrelation_dept", "fromorg", save("bos_org", "name", "北京公司"), "toorg", beijing);

		View form = View.create(POLICY);
		assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("createorg")).getPkValue());
		assertEquals(purchase.getPkValue(), ((DynamicObject) form.getModel().getValue("uav6_dept")).getPkValue());
		List<QFilter> filters = form.f7("uav6_dept").getListFilterParameter().getQFilters();
		assertEquals(1, filters.size());
		assertEquals("in", filters.get(0).getCP());
		// The expected set is the user's two posts plus the department linked from the current org
		// through bos_org_orgrelation_dept, all in one "in" filter.
		assertEquals(Set.of(finance.getPkValue(), purchase.getPkValue(), linked.getPkValue()), new HashSet<>((Collection<?>) filters.get(0).getValue()));

		// With no org the picker carries no filter at all, not an empty "in".
		form.getModel().setValue("createorg", null);
		assertTrue(form.f7("uav6_dept").getListFilterParameter().getQFilters().isEmpty());
	}

	@Test
	void varietiesSummarised() {
		Object copper = save("yem_bd_variety", "name", "铜").getPkValue();
		Object aluminium = save("yem_bd_variety", "name", "铝").getPkValue();
		IDataModel model = View.create(POLICY).getModel();
		// Four rows but only three varieties: the empty fourth row must add nothing, and copper
		// appears twice but once in the summary.
		for (int i = 0; i < 4; i++) {
			model.createNewEntryRow("uav6_te_clbg_flxx");
		}
		model.setValue("uav6_variety", copper, 0);
		model.setValue("uav6_variety", aluminium, 1);
		model.setValue("uav6_variety", copper, 2);
		String summary = model.getValue("uav6_assortment").toString();
		// The order of names is not fixed, so either order is accepted.
		assertTrue(summary.equals("铜,铝") || summary.equals("铝,铜"), summary);

		// Clearing row 1 must rebuild the summary, leaving only 铜.
		model.setValue("uav6_variety", null, 1);
		assertEquals("铜", model.getValue("uav6_assortment").toString());
	}

	@Test
	void syncResultShownAndRefreshedAfterSync() throws Exception {
		server = CheckServer.startFor(org.getLong("id"));
		// The log tag is padded with spaces, and the code editor is expected to show it trimmed.
		DynamicObject synced = save(POLICY, "number", "PN001", "name", "策略A", "uav6_projectprice", new BigDecimal("1234.56"), "uav6_rzjsons_tag", "  未同步  ");
		// 102401 characters is one over the 102400 shown. The expected text is the first 102400
		// followed by the truncation notice.
		DynamicObject verbose = save(POLICY, "number", "PN002", "name", "策略B", "uav6_projectprice", BigDecimal.TEN, "uav6_rzjsons_tag", "x".repeat(102401), "uav6_informationdetails_tag", "**旧结果**");

		View form = View.edit(POLICY, synced.getPkValue());
		CodeEdit code = form.getControl("uav6_codeeditap");
		Markdown markdown = form.getControl("uav6_markdownap");
		assertEquals("未同步", code.getText());
		assertNull(markdown.getText());
		// Syncing from the open form refreshes both controls at once. The code editor shows the
		// answer tab-indented with msg before code.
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
		DynamicObject full = save(POLICY, "number", "PN001", "name", "策略A", "uav6_projectprice", new BigDecimal("1234.56"), "uav6_appdate", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"),
				"uav6_deposit", new BigDecimal("5000.00"), "uav6_ploytype", new Object[] {"fbasedataid", save("yem_bd_ploytype", "number", "P1")},
				"uav6_ploytype", new Object[] {"fbasedataid", save("yem_bd_ploytype", "number", "P2")},
				"uav6_te_clbg_flxx", new Object[] {"uav6_variety", save("yem_bd_variety", "name", "铜"), "uav6_constract", save("yem_bd_contractor", "name", "CU2405"),
						"uav6_planamt", new BigDecimal("10000"), "uav6_qty", new BigDecimal("5"), "uav6_isbuy", "A"});
		// This policy has no number, and the stored answer names fnumber and fkYemProjectprice as
		// failing.
		DynamicObject partial = save(POLICY, "name", "策略B", "uav6_projectprice", new BigDecimal("0.4"), "uav6_te_clbg_flxx", new Object[] {"uav6_isbuy", "B"});

		View list = View.list(POLICY);
		list.select(full.getPkValue(), partial.getPkValue());
		assertTrue(list.invokeOperation("uav6_clbg_cdgrz").isSuccess());

		DynamicObject passed = Store.find(POLICY, full.getPkValue());
		assertEquals("保单PN001同步成功", passed.getString("uav6_informationdetails_tag"));
		// Parsed JSON is compared so key order does not matter.
		assertEquals(JSONObject.parseObject("{\"code\":200,\"msg\":\"保单PN001同步成功\"}"), JSONObject.parseObject(passed.getString("uav6_rzjsons_tag")));
		DynamicObject failed = Store.find(POLICY, partial.getPkValue());
		// A rejected policy keeps the 400 answer in its log but an empty string as its result
		// text.
		assertEquals("", failed.getString("uav6_informationdetails_tag"));
		assertEquals(JSONObject.parseObject("{\"code\":400,\"msg\":\"校验未通过：fnumber,fkYemProjectprice\"}"), JSONObject.parseObject(failed.getString("uav6_rzjsons_tag")));

		// the service gone: the request failing in endOperationTransaction fails the sync, shown on the list
		server.stop();
		server = null;
		OperationResult down = list.invokeOperation("uav6_clbg_cdgrz");
		assertFalse(down.isSuccess());
		// The failure message appears exactly once among the list's notifications.
		assertEquals(List.of(down.getMessage()), list.getNotifications());
	}
}

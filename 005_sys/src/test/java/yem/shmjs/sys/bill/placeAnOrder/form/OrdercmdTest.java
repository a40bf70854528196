/*
 * Exercises the order command form: default company and department and the filters its pickers
 * apply, margin account defaulting, the outside check operation, and trade result import. setUp
 * rebuilds the store for each test with company and department org patterns, a company, three
 * departments and a user. The user has a part-time job in D12 and a regular job in D11, and a
 * request context is set for that user and company. Policy numbers, a variety, a contract and two
 * futures accounts with their margin accounts are saved as well. The check test runs a CheckServer
 * for the company and reads back the bill's hang status, message tag and status. The import test
 * feeds parsed rows to BillImport and checks its log and the stored bills.
 */
package yem.shmjs.sys.bill.placeAnOrder.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.BillImport;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.CheckServer;

class OrdercmdTest {
	/**
	 * Filled anew by setUp before every test, so tests never share these records.
	 */
	private DynamicObject company, d11, copper, cu2405, pn1, fa1, fa2;

	private static DynamicObject saved(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Sets number and name to the same text, then the extra key/value pairs; an odd pair count
	 * throws on values[i + 1].
	 */
	private static DynamicObject base(String entity, String number, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("number", number);
		obj.set("name", number);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return saved(obj);
	}

	/**
	 * Saves an enabled department with status C and one structure row holding its full name,
	 * saving again after the row is added.
	 */
	private static DynamicObject dept(String number, String fullname, DynamicObject pattern) {
		DynamicObject dept = base("bos_adminorg", number, "enable", "1", "status", "C", "orgpattern", pattern);
		dept.getDynamicObjectCollection("structure").addNew().set("fullname", fullname);
		return saved(dept);
	}

	/** The numbers the F7 picker of a field lists under the filters the plug-in set. */
	private static String picked(View form, String key) {
		ListShowParameter p = form.f7(key);
		List<String> numbers = new ArrayList<>();
		// Loads the picker's entity under exactly the filters the form set and sorts the numbers,
		// so the result does not depend on storage order.
		for (DynamicObject o : BusinessDataServiceHelper.load(p.getBillFormId(), "number", p.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
			numbers.add(o.getString("number"));
		}
		Collections.sort(numbers);
		return numbers.toString();
	}

	private static String number(View form, String key) {
		// Assumes the field holds a record; an empty field makes the call throw
		// NullPointerException.
		return ((DynamicObject) form.getModel().getValue(key)).getString("number");
	}

	private static DynamicObject stored(String billno) {
		// Returns null when no bill has the number, which the import test relies on for the
		// rejected new bills.
		return BusinessDataServiceHelper.loadSingle("yem_te_ordercmd", new QFilter[] {new QFilter("billno", "=", billno)});
	}

	private static String state(String billno) {
		DynamicObject bill = stored(billno);
		return bill.getString("yem_hangstatus") + "/" + bill.getString("uav6_informationdetails_tag") + "/" + bill.getString("billstatus");
	}

	@BeforeEach
	void setUp() {
		Store.clear();
		DynamicObject companyPattern = base("bos_org_pattern", "Orgform01", "iscompany", true);
		DynamicObject deptPattern = base("bos_org_pattern", "Orgform06", "iscompany", false);
		company = base("bos_org", "O1", "name", "上海公司", "orgpattern", companyPattern);
		base("bos_org", "O2", "orgpattern", deptPattern);
		d11 = dept("D11", "上海公司_交易部", deptPattern);
		DynamicObject d12 = dept("D12", "北京公司_交易部", deptPattern);
		base("bos_org_orgrelation_dept", "R1", "fromorg", company, "toorg", dept("D13", "风控部", deptPattern));
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		// The part-time job in D12 is the first entry row, and the regular job in D11 is the
		// second.
		user.getDynamicObjectCollection("entryentity").addNew().set("ispartjob", true);
		user.getDynamicObjectCollection("entryentity").get(0).set("dpt", d12);
		user.getDynamicObjectCollection("entryentity").addNew().set("dpt", d11);
		saved(user);
		// The context's user and org are the keys of the saved user and company, which the form's
		// defaults and filters are expected to use.
		RequestContext.set(new RequestContext((Long) user.getPkValue(), (Long) company.getPkValue(), "t1", "a1", "trader"));
		pn1 = base("yem_bd_policynumber", "PN1", "uav6_dept", d11);
		base("yem_bd_policynumber", "PN2", "uav6_dept", d12);
		copper = base("yem_bd_variety", "铜");
		cu2405 = base("yem_bd_contractor", "CU2405");
		// Each futures account points at its own margin account through "bank", so FA1 is tied to
		// M1 and FA2 to M2.
		fa1 = base("yem_bd_futuresaccount", "FA1", "bank", base("yem_bd_marginaccount", "M1"));
		fa2 = base("yem_bd_futuresaccount", "FA2", "bank", base("yem_bd_marginaccount", "M2"));
	}

	@Test
	void newOrderDefaultsCompanyAndDepartmentAndLimitsPickers() {
		View form = View.create("yem_te_ordercmd");
		// The default department is D11, the user's regular job, not the part-time D12.
		assertEquals("O1/D11", number(form, "yem_company") + "/" + number(form, "yem_dept"));
		assertEquals("[O1]", picked(form, "yem_company"));
		// D12 is left out of the department picker, while D13, tied to the company only through
		// the org relation, is listed.
		assertEquals("[D11, D13]", picked(form, "yem_dept"));
		assertEquals("[PN1]", picked(form, "uav6_polynum"));
		assertEquals("[FA1, FA2]", picked(form, "uav6_futuresaccount"));
		form.getModel().setValue("uav6_futuresac", fa1.getDynamicObject("bank"));
		// Choosing margin account M1 narrows the futures account picker to FA1, whose bank is M1.
		assertEquals("[FA1]", picked(form, "uav6_futuresaccount"));
		// no department: the policy picker is not limited and the user is told
		form.getModel().setValue("yem_dept", null);
		assertEquals("[PN1, PN2]", picked(form, "uav6_polynum"));
		assertEquals("[部门为空，请先选择部门！！！]", form.getMessages().toString());
	}

	@Test
	void marginAccountTakenFromInjectionAccountWhileEmpty() {
		View form = View.create("yem_te_ordercmd");
		form.getModel().setValue("uav6_futuresaccount", fa1.getPkValue());
		assertEquals("M1", number(form, "uav6_futuresac"));
		// already filled: another injection account leaves it
		form.getModel().setValue("uav6_futuresaccount", fa2.getPkValue());
		// The margin account was filled by FA1, so picking FA2 does not replace M1.
		assertEquals("M1", number(form, "uav6_futuresac"));
	}

	/**
	 * Fills an unsaved buy-open order of 2 hands at 65000 with the shared contract and policy
	 * number. The bill number lets state find the bill once the operation has stored it.
	 */
	private View order(String billno, DynamicObject variety) {
		View form = View.create("yem_te_ordercmd");
		form.getModel().setValue("billno", billno);
		form.getModel().setValue("yem_isbuy", "A");
		form.getModel().setValue("yem_isopen", "A");
		form.getModel().setValue("uav6_transformcount", 2);
		form.getModel().setValue("yem_price", new BigDecimal("65000"));
		form.getModel().setValue("yem_variety", variety);
		form.getModel().setValue("yem_constract", cu2405);
		form.getModel().setValue("uav6_polynum", pn1);
		return form;
	}

	@Test
	void orderCheckedOutsideHangStatusKeptAndSubmittedWhenPassed() throws Exception {
		// The server is stopped in finally, so a failing assertion does not leave it running for
		// later tests.
		CheckServer server = CheckServer.startFor((Long) company.getPkValue());
		try {
			View passing = order("XD001", copper);
			passing.invokeOperation("yem_xdzl_cdgrz");
			// A pass leaves hang status A, stores the tag for the passed order, submits the bill
			// to status B and keeps the reply JSON in uav6_rzjson.
			assertEquals("A/指令XD001校验通过/B", state("XD001"));
			assertTrue(stored("XD001").getString("uav6_rzjson").contains("\"pass\":true"));

			// no variety: the check refuses, the bill is kept unsubmitted with the reason shown
			View refused = order("XD002", null);
			refused.invokeOperation("yem_xdzl_cdgrz");
			assertEquals("B/缺少varietyName/A", state("XD002"));
			assertEquals("[缺少varietyName]", refused.getMessages().toString());
		} finally {
			server.stop();
		}
	}

	/** A trade result row as the import parses it from the file. */
	private static String trade(String countcalc, String side, String date, String count, String contract) {
		return String.format("{'yem_countcalc':'%s','yem_isbuye':'%s','yem_isopens':'A','uav6_constracts':{'name':'%s'},'yem_date':'%s','yem_count':'%s'}",
				countcalc, side, contract, date, count);
	}

	private static ImportBillData imported(int startIndex, String billno, String... rows) {
		// startIndex is the row number the import log puts before each message, as in "3: ".
		return new ImportBillData(JSONObject.parseObject("{'billno':'" + billno + "','yem_xdzl_cjjg':[" + String.join(",", rows) + "]}"), startIndex);
	}

	@Test
	void tradeResultsImportedIntoAuditedOrdersOnly() {
		// XD001 and XD002 are audited and XD003 is a draft; XD004 and XD005 do not exist yet.
		base("yem_te_ordercmd", "XD001", "billno", "XD001", "billstatus", "C");
		base("yem_te_ordercmd", "XD002", "billno", "XD002", "billstatus", "C");
		base("yem_te_ordercmd", "XD003", "billno", "XD003", "billstatus", "A");
		// XD001's count differences 3 and −3 sum to 0, while XD002's 2 and −1 sum to 1, which is
		// rejected. XD003 is not audited. XD004 has a non-numeric count, a slash date, an unknown
		// side and an unknown contract. XD005 has a non-numeric count difference.
		BillImport.Result imported = BillImport.run("yem_te_ordercmd", List.of(
				imported(1, "XD001", trade("3", "A", "2024-01-05 10:00:00", "3", "CU2405"), trade("-3", "B", "2024-01-05 11:00:00", "3", "CU2405")),
				imported(3, "XD002", trade("2", "A", "2024-01-05 10:00:00", "2", "CU2405"), trade("-1", "B", "2024-01-05 11:00:00", "1", "CU2405")),
				imported(5, "XD003", trade("0", "A", "2024-01-05 10:00:00", "1", "CU2405")),
				imported(6, "XD004", trade("0", "C", "2024/01/05", "两手", "CU9999")),
				imported(7, "XD005", trade("三", "A", "2024-01-05 10:00:00", "3", "CU2405"))));

		String d = "导入数据-单据XD004";
		// Errors for one bill are joined into one entry, each line ending in a newline, while a
		// bill with one rule failure gets a single line.
		assertEquals(List.of("3: 单据XD002导入的手数差额合计不等于0，请重新填写！！！", "5: 导入数据-单据XD003状态不为已审核，不允许导入！！！",
				"6: " + d + "请检查数量、金额字段，请调整后再尝试导入！！！\n" + d + "‘时间’格式不正确，请调整后再尝试导入！！！\n"
						+ d + "‘买/卖’值不存在，请调整后再尝试导入！！！\n" + d + "‘合约’未在系统中查询到，请调整后再尝试导入！！！\n",
				"7: 导入数据-单据XD005请检查数量、金额字段，请调整后再尝试导入！！！\n"), imported.log().getLogs());
		// The data count 1 is the single bill that was imported, XD001.
		assertEquals(1, imported.result().getData());
		List<DynamicObject> xd001 = List.of(BusinessDataServiceHelper.load("yem_te_ordercmd", "id", new QFilter[] {new QFilter("billno", "=", "XD001")}));
		// The import updated the existing XD001 instead of adding a bill: one bill has the number,
		// it keeps status C, and it now has the two rows.
		assertEquals(1, xd001.size());
		assertEquals("C", xd001.get(0).getString("billstatus"));
		List<DynamicObject> rows = xd001.get(0).getDynamicObjectCollection("yem_xdzl_cjjg");
		assertEquals(2, rows.size());
		assertTrue(rows.get(1).get("yem_date") instanceof Date);
		// The row's date text became a Date, and the contract given by name resolved to CU2405's
		// key.
		assertEquals(cu2405.getPkValue(), rows.get(1).getDynamicObject("uav6_constracts").getPkValue());
		// Rejected bills keep their status, and rejected new numbers are not saved.
		assertEquals("C/A", stored("XD002").getString("billstatus") + "/" + stored("XD003").getString("billstatus"));
		assertNull(stored("XD004"));
		assertNull(stored("XD005"));
	}
}

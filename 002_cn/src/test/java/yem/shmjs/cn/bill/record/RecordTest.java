/*
 * Runs the re-identification record (yem_cn_record) from start to end through the hosted list and
 * form views. One test opens it from selected receipt rows. One checks the contract and agreement
 * rules on submit. One audits it, which pushes a red and a blue cas_recbill and writes the
 * identified amounts back to the source receipt. The static helpers build and save objects, select
 * bill or entry rows and click the list's identification item. The store is cleared before each
 * test.
 */
package yem.shmjs.cn.bill.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecordTest {

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** A stored object of the entity with the given field/value pairs. */
	static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		set(obj, kv);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * Sets the arguments in key, value order. An odd count makes the last key read past the array
	 * end.
	 */
	static DynamicObject set(DynamicObject obj, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	static BigDecimal dec(long v) {
		return BigDecimal.valueOf(v);
	}

	private static Object pk(DynamicObject obj, String ref) {
		return obj.getDynamicObject(ref).getPkValue();
	}

	/**
	 * compareTo ignores scale, so 60 matches 60.00. The field key is the failure message.
	 */
	private static void amt(long expected, DynamicObject obj, String key) {
		assertEquals(0, dec(expected).compareTo(obj.getBigDecimal(key)), key);
	}

	/**
	 * With no entry row the whole bill is selected. With a row, only that entry row of entry is
	 * selected. The main org is always the bill's org.
	 */
	private static ListSelectedRow selected(DynamicObject bill, DynamicObject entryRow) {
		ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
		row.setMainOrgId(bill.getLong("org.id"));
		if (entryRow != null) {
			row.setEntryEntityKey("entry");
			row.setEntryPrimaryKeyValue(entryRow.getPkValue());
		}
		return row;
	}

	private static void click(View list, ListSelectedRow... rows) {
		list.select(new ListSelectedRowCollection(Arrays.asList(rows)));
		list.itemClick("yem_identification");
	}

	@Test
	void identificationFromListOpensPrefilledRecord() {
		DynamicObject org = save("bos_org", "number", "100");
		DynamicObject cus = save("bd_customer", "name", "客户A");
		DynamicObject cus2 = save("bd_customer", "name", "客户B");
		DynamicObject cny = save("bd_currency", "number", "CNY");
		DynamicObject table = save("bd_exratetable", "number", "T");
		save("bd_accountingsys_base", "baseacctorg", org, "exratetable", table, "basecurrrency", cny);
		DynamicObject nature = save("ar_payproperty", "number", "1001");
		DynamicObject item = save("bd_expenseitem", "number", "X");
		Date day = new Date();
		DynamicObject[] bills = new DynamicObject[3];
		String[] nos = {"SK-01", "SK-02", "SK-03"};
		for (int i = 0; i < 3; i++) {
			DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("ar_receivedbill"), "billno", nos[i], "org", org,
					"asstacttype", "bd_customer", "asstact", i < 2 ? cus : cus2, "currency", cny, "bizdate", day,
					"exchangerate", BigDecimal.ONE, "yem_natureofpt", nature);
			// Per bill i, row 1 is 100 with identified 40·(1−i) and identifiable 60+40·i. SK-01
			// row 1 therefore has 60 left and SK-03 row 1 has 140. Row 2 leaves 0 on SK-01 and 50
			// on the others. SK-03 is the only bill with the second customer.
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			set(entry.addNew(), "e_amount", dec(100), "yem_recamt", dec(40 * (1 - i)), "yem_canrecamt", dec(60 + 40 * i), "e_expenseitem", item);
			set(entry.addNew(), "e_amount", dec(50), "yem_recamt", dec(i == 0 ? 50 : 0), "yem_canrecamt", dec(i == 0 ? 0 : 50));
			SaveServiceHelper.save(new DynamicObject[] {bill});
			bills[i] = bill;
		}
		DynamicObjectCollection rows1 = bills[0].getDynamicObjectCollection("entry");
		View list = View.list("ar_receivedbill");

		// a fully identified row (SK-01 row 2), then two counterparties: tips, no form
		click(list, selected(bills[0], rows1.get(1)), selected(bills[1], null));
		// Fails because SK-02 and SK-03 have different customers. Neither click opens a form.
		click(list, selected(bills[1], null), selected(bills[2], null));
		assertEquals(Arrays.asList("单据编号为: SK-01中， 存在剩余重认定金额小于等于0的数据，请检查。", "请选择客商相同的数据进行重认定。"),
				list.getNotifications());
		assertNull(list.lastChild());

		// SK-01 row 1 and the whole of SK-02
		click(list, selected(bills[0], rows1.get(0)), selected(bills[1], null));
		View form = list.lastChild();
		assertEquals("yem_cn_record", form.getEntityId());
		assertEquals(Arrays.asList(bills[0].getPkValue(), bills[1].getPkValue()), form.getFormShowParameter().getCustomParam("billIds"));
		// Three entry ids: SK-01 row 1 plus both rows of SK-02, which was selected whole.
		assertEquals(3, ((List<?>) form.getFormShowParameter().getCustomParam("entryIds")).size());
		DynamicObject record = form.getModel().getDataEntity();
		assertEquals(org.getPkValue(), pk(record, "org"));
		assertEquals("1", record.getString("yem_datatype"));
		assertTrue(record.getBoolean("yem_isbeginning"));
		// The exchange-rate table and the target currency come from the accounting-system base row
		// saved for this org.
		assertEquals(table.getPkValue(), pk(record, "yem_exratetable"));
		assertEquals(cny.getPkValue(), pk(record, "yem_tocurr"));
		assertEquals("bd_customer", record.getString("yem_accounttype"));
		assertEquals(cus.getPkValue(), pk(record, "yem_cusorsupp"));
		DynamicObjectCollection rows = record.getDynamicObjectCollection("yem_cnb_crdjl_ysfkxx");
		assertEquals(3, rows.size());
		DynamicObject first = rows.get(0);
		assertEquals("ar_receivedbill", first.getString("yem_recpaytype"));
		assertEquals("SK-01", first.getString("yem_recpaybillno"));
		assertEquals(bills[0].getPkValue(), first.get("yem_recpayid"));
		assertEquals(rows1.get(0).getPkValue(), first.get("yem_recpayentryid"));
		assertEquals(item.getPkValue(), pk(first, "yem_payment"));
		assertEquals(nature.getPkValue(), pk(first, "yem_rectype"));
		// 60 is SK-01 row 1's amount still to identify.
		amt(60, first, "yem_canrecamt");
		// Rows follow the selection: SK-01 row 1, then SK-02's two rows, so index 2 is SK-02.
		assertEquals("SK-02", rows.get(2).getString("yem_recpaybillno"));
	}

	/** Types a new row of the new-info entry: field/value pairs, a reference picked by its id. */
	private static void newRow(View form, Object... kv) {
		int row = form.getModel().createNewEntryRow("yem_cnb_crdjl_xsfkxx");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			form.getModel().setValue((String) kv[i], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, row);
		}
	}

	@Test
	void submitNeedsExactlyOneContractOrAgreementPerRow() {
		DynamicObject c1 = save("yem_bd_contractinfor", "number", "XS-001");
		DynamicObject c2 = save("yem_bd_contractinfor", "number", "XY-001");
		View sale = View.create("yem_cn_record");
		sale.getModel().setValue("yem_datatype", "1");
		newRow(sale, "yem_salebillnox", c1);
		// The second row fills both the contract and the agreement, which submit rejects by row
		// number.
		newRow(sale, "yem_salebillnox", c1, "yem_saleagreex", c2);
		assertEquals("yem_bd_contractinfor", sale.f7("yem_salebillnox", 1).getBillFormId());
		assertEquals("yem_bd_contractinfor", sale.f7("yem_saleagreex", 1).getBillFormId());
		OperationResult result = sale.invokeOperation("submit");
		assertFalse(result.isSuccess());
		assertEquals("{新收付款信息}第2行，【销售合同编号】和【销售协议号】必须有一个不为空，请检查。", result.getMessage());
		// Clearing the contract on row index 1 leaves that row with only the agreement, so submit
		// passes.
		sale.getModel().setValue("yem_salebillnox", null, 1);
		assertTrue(sale.invokeOperation("submit").isSuccess());
		// not an opening record: audited, nothing pushed
		assertTrue(sale.invokeOperation("audit").isSuccess());
		assertTrue(Store.all("cas_recbill").isEmpty());

		View pur = View.create("yem_cn_record");
		pur.getModel().setValue("yem_datatype", "2");
		// A purchase record (datatype 2) passes with only an agreement on its row.
		newRow(pur, "yem_puragreex", c2);
		assertTrue(pur.invokeOperation("submit").isSuccess());
	}

	@Test
	void auditCreatesRedAndBlueReceiptsAndWritesBack() {
		// A code rule for cas_recbill gives the pushed receipts numbers starting SKD-, so the
		// first is SKD-0001.
		CodeRuleServiceHelper.register("cas_recbill", "SKD-");
		DynamicObject org = save("bos_org", "number", "100");
		DynamicObject bank = save("bd_bank", "name", "工商银行");
		DynamicObject account = save("am_accountbank", "company", org, "bank", bank, "bankaccountnumber", "6222");
		DynamicObject cus = BusinessDataServiceHelper.newDynamicObject("bd_customer");
		set(cus, "name", "客户A");
		set(cus.getDynamicObjectCollection("entry_bank").addNew(), "isdefault_bank", true, "bankaccount", "999", "bank", bank);
		SaveServiceHelper.save(new DynamicObject[] {cus});
		DynamicObject receipt = save("ar_payproperty", "number", "1001");
		DynamicObject margin = save("ar_payproperty", "number", "BD-0006");
		DynamicObject item = save("bd_expenseitem", "number", "E");
		DynamicObject order = save("yem_cnb_salorder", "billno", "XS-001", "billstatus", "C", "uav6_recpaidtotalmargin", BigDecimal.ZERO);
		DynamicObject contract = save("yem_bd_contractinfor", "number", "XS-001", "yem_billkey", "yem_cnb_salorder",
				"yem_billid", order.getPkValue(), "yem_billno", "XS-001");
		DynamicObject source = BusinessDataServiceHelper.newDynamicObject("ar_receivedbill");
		set(source, "billno", "SK-01", "org", org, "asstacttype", "bd_customer", "asstact", cus, "bizdate", new Date(),
				"yem_natureofpt", receipt, "payeebank", bank, "billstatus", "C");
		DynamicObject row1 = set(source.getDynamicObjectCollection("entry").addNew(), "e_amount", dec(100), "yem_recamt", dec(0), "e_expenseitem", item);
		set(source.getDynamicObjectCollection("entry").addNew(), "e_amount", dec(70), "yem_canrecamt", dec(70));
		SaveServiceHelper.save(new DynamicObject[] {source});
		// the record opened from the receipt list on SK-01 row 1; its new rows typed in
		View list = View.list("ar_receivedbill");
		click(list, selected(source, row1));
		View form = list.lastChild();
		// Two new rows of 30 and 20 re-identify 50 of SK-01 row 1 under the BD-0006 margin nature,
		// against the sales contract.
		for (long amt : new long[] {30, 20}) {
			newRow(form, "yem_recpayentryidx", row1.getPkValue(), "yem_recpayamtx", dec(amt), "yem_curramt", dec(amt), "yem_rectypenew", margin,
					"yem_paymentx", item, "yem_salebillnox", contract);
		}
		assertTrue(form.invokeOperation("submit").isSuccess());
		// the red push refused (its rule gone): the audit fails, nothing made or written back
		String redRule = "rule.2357405348140169216.target";
		Forms.all().remove(redRule);
		try {
			assertFalse(form.invokeOperation("audit").isSuccess());
		} finally {
			Forms.all().setProperty(redRule, "cas_recbill");
		}
		assertTrue(Store.all("cas_recbill").isEmpty());
		// The failed audit leaves no receipt and leaves the source row's identified amount at 0.
		amt(0, Store.find("ar_receivedbill", source.getPkValue()).getDynamicObjectCollection("entry").get(0), "yem_recamt");
		assertTrue(form.invokeOperation("audit").isSuccess());
		List<DynamicObject> made = Store.all("cas_recbill");
		assertEquals(2, made.size());
		DynamicObject red = made.get(0);
		DynamicObject blue = made.get(1);
		// The red receipt is made first and takes the first code, SKD-0001.
		assertEquals("SKD-0001", red.getString("billno"));
		assertEquals("D", red.getString("billstatus"));
		// The red receipt takes back the whole 50 under the source's 1001 nature, in one row.
		amt(-50, red, "actrecamt");
		// The receiving account is the am_accountbank saved for this org and bank.
		assertEquals(account.getPkValue(), pk(red, "accountbank"));
		assertEquals("999", red.getString("payeracctbanknum"));
		DynamicObjectCollection redRows = red.getDynamicObjectCollection("entry");
		assertEquals(1, redRows.size());
		amt(-50, redRows.get(0), "e_receivableamt");
		assertEquals(receipt.getPkValue(), pk(redRows.get(0), "yem_naturetype_e"));

		DynamicObjectCollection blueRows = blue.getDynamicObjectCollection("entry");
		assertEquals(2, blueRows.size());
		amt(30, blueRows.get(0), "e_receivableamt");
		amt(20, blueRows.get(1), "e_actamt");
		// The blue rows carry the sales order behind the contract, through its yem_billid and
		// yem_billno.
		assertEquals(order.getPkValue(), blueRows.get(1).get("e_corebillid"));
		assertEquals("XS-001", blueRows.get(1).getString("e_corebillno"));
		assertEquals(margin.getPkValue(), pk(blueRows.get(0), "yem_naturetype_e"));
		// the blue receipt's own audit plug-in put its margin on the sales order
		amt(50, Store.find("yem_cnb_salorder", order.getPkValue()), "uav6_recpaidtotalmargin");

		DynamicObjectCollection sourceRows = Store.find("ar_receivedbill", source.getPkValue()).getDynamicObjectCollection("entry");
		// Row 1's identifiable amount is written back as 50. Row 2 was not selected and keeps its
		// 70.
		amt(50, sourceRows.get(0), "yem_canrecamt");
		amt(70, sourceRows.get(1), "yem_canrecamt");
	}
}

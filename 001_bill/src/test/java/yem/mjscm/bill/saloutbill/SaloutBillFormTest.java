package yem.mjscm.bill.saloutbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.bill.OperationStatus;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SaloutBillFormTest {
	/** The row fields a stored outbound line carries (0 unless given). */
	private static final String[] ROW = {"qty", "uav6_actualqty", "uav6_billableprice", "uav6_billableuntaxprice", "taxrate", "amount",
			"amountandtax", "price", "priceandtax", "taxamount", "uav6_invoicesdueqty", "uav6_invoiceduntaxamt", "uav6_invoicedtaxamt",
			"uav6_uninvoicedintaxamt", "uav6_uninvoiceduntaxamt", "uav6_uninvoicedtaxamt"};

	@BeforeEach
	void clear() {
		Store.clear();
	}

	private static DynamicObject save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** An outbound bill; each row is (field, value, ...) over the zero defaults. */
	private static DynamicObject outbound(Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		bill.set("billstatus", "A");
		for (Object[] values : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			for (String key : ROW) {
				row.set(key, BigDecimal.ZERO);
			}
			for (int i = 0; i < values.length; i += 2) {
				row.set((String) values[i], values[i + 1] instanceof String ? new BigDecimal((String) values[i + 1]) : values[i + 1]);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return bill;
	}

	private static String text(Model model, int row, String... keys) {
		List<String> out = new ArrayList<>();
		for (String key : keys) {
			out.add(DynamicObject.toBigDecimal(model.getValue(key, row)).stripTrailingZeros().toPlainString());
		}
		return String.join(" ", out);
	}

	@Test
	void rowAmountsAndPricesRecomputedWhenQuantityChanges() {
		DynamicObject bill = outbound(
				new Object[] {"qty", "5", "uav6_billableprice", "11.3", "uav6_billableuntaxprice", "10", "taxrate", "13", "taxamount", "113",
						"uav6_invoicedtaxamt", "50", "uav6_invoiceduntaxamt", "30"},
				new Object[] {"qty", "5", "uav6_actualqty", "8", "uav6_billableprice", "11.3", "uav6_billableuntaxprice", "10"});
		Model model = View.edit("im_saloutbill", bill.getPkValue()).getModel();
		String[] keys = {"uav6_invoicesdueqty", "amount", "amountandtax", "price", "priceandtax", "uav6_uninvoiceduntaxamt", "uav6_uninvoicedtaxamt",
				"uav6_uninvoicedintaxamt"};
		model.setValue("qty", new BigDecimal("10"), 0);
		assertEquals("10 100 113 10 11.3 70 63 0", text(model, 0, keys));
		// an actual quantity wins over qty; a zero tax rate also writes the uninvoiced tax-inclusive amount
		model.setValue("qty", new BigDecimal("10"), 1);
		assertEquals("8 80 90.4 8 9.04 80 0 90.4", text(model, 1, keys));
		// the harmless mistake: a zero qty gives prices of 0 instead of dividing
		model.setValue("qty", BigDecimal.ZERO, 0);
		assertEquals("0 0 0 0 0", text(model, 0, "uav6_invoicesdueqty", "amount", "amountandtax", "price", "priceandtax"));
	}

	@Test
	void exchangeRateReadFromTheRateTable() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		DynamicObject cny = save("bd_currency", "number", "CNY");
		DynamicObject usd = save("bd_currency", "number", "USD");
		DynamicObject table = save("bd_exratetable", "number", "T1");
		DynamicObject other = save("bd_exratetable", "number", "T2");
		Object[][] rates = {{table, "2024-01-01", "7.0"}, {table, "2024-03-01", "7.1"}, {table, "2024-06-01", "7.3"}, {other, "2024-03-10", "6.5"}};
		for (Object[] r : rates) {
			save("bd_exrate", "exratetable", r[0], "orgcur", usd, "cur", cny, "effectdate", day.parse((String) r[1]), "excval", new BigDecimal((String) r[2]));
		}
		DynamicObject bill = outbound(new Object[] {"qty", "1"});
		Model model = View.edit("im_saloutbill", bill.getPkValue()).getModel();
		model.setValue("settlecurrency", cny.getPkValue());
		model.setValue("exratetable", table.getPkValue());
		model.setValue("exratedate", day.parse("2024-03-15"));
		model.setValue("currency", usd.getPkValue());
		assertEquals(new BigDecimal("7.1"), model.getValue("uav6_exchangerate"));
		assertEquals(new BigDecimal("7.1"), model.getValue("exchangerate"));
		model.setValue("currency", cny.getPkValue());
		assertEquals(BigDecimal.ONE, model.getValue("exchangerate"));
	}

	@Test
	void actualQuantitiesEnteredInTheDialogAndWrittenBack() {
		DynamicObject delivery = save("yem_fwb_salesdeliver", "billno", "FH-1");
		DynamicObject[] materials = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			materials[i] = save("bd_material", "number", "M" + (i + 1));
			materials[i].set("masterid", materials[i]);
			SaveServiceHelper.save(new DynamicObject[] {materials[i]});
		}
		DynamicObject pcs = save("bd_measureunits", "number", "PCS");
		DynamicObject kg = save("bd_measureunits", "number", "KG");
		DynamicObject bill = outbound(
				new Object[] {"material", materials[0], "unit", pcs, "qty", "10", "uav6_billableprice", "11.3", "uav6_billableuntaxprice", "10",
						"srcbillid", delivery.getPkValue()},
				new Object[] {"material", materials[1], "unit", kg, "qty", "5", "uav6_billableprice", "2", "uav6_billableuntaxprice", "1.5",
						"srcbillid", delivery.getPkValue()});
		View form = View.edit("im_saloutbill", bill.getPkValue());
		form.invokeOperation("wlmx_htstsl");
		View dialog = form.lastChild();
		assertEquals("uav6_im_qtycallback", dialog.getEntityId());
		assertEquals(OperationStatus.ADDNEW, dialog.getFormShowParameter().getStatus());
		assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
		Model qtys = dialog.getModel();
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : qtys.getEntryEntity("uav6_billentry")) {
			rows.add(row.getString("uav6_materiel") + " " + row.getString("uav6_unit") + " " + row.getBigDecimal("uav6_qty").toPlainString());
		}
		assertEquals(List.of(materials[0].getPkValue() + " " + pcs.getPkValue() + " 10", materials[1].getPkValue() + " " + kg.getPkValue() + " 5"), rows);

		qtys.setValue("uav6_actualqty", new BigDecimal("8"), 0);
		// the harmless mistake: more than the system quantity is reset on its own row, with a tip
		qtys.setValue("uav6_actualqty", new BigDecimal("6"), 1);
		assertEquals(List.of("实提数量不能大于系统数量！"), dialog.getNotifications());
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) qtys.getValue("uav6_actualqty", 1)));
		assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) qtys.getValue("uav6_actualqty", 0)));
		qtys.setValue("uav6_actualqty", new BigDecimal("5"), 1);
		dialog.click("btnok");

		assertTrue(dialog.isClosed());
		assertTrue(form.getUpdated().contains(""));
		DynamicObject stored = Store.find("im_saloutbill", bill.getPkValue());
		Model saved = View.edit("im_saloutbill", stored.getPkValue()).getModel();
		assertEquals("8 8 80 90.4", text(saved, 0, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
		assertEquals("5 5 7.5 10", text(saved, 1, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
	}
}

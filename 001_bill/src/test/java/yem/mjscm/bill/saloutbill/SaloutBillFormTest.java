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
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SaloutBillFormTest {
	/** The amount fields a stored outbound line carries (0 unless given). */
	private static final String[] ROW = {"qty", "uav6_actualqty", "uav6_billableprice", "uav6_billableuntaxprice", "taxrate", "amount",
			"amountandtax", "price", "priceandtax", "taxamount", "uav6_invoicesdueqty", "uav6_invoiceduntaxamt", "uav6_invoicedtaxamt",
			"uav6_uninvoicedintaxamt", "uav6_uninvoiceduntaxamt", "uav6_uninvoicedtaxamt"};

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** Stores an object; numeric texts are amounts. */
	private static DynamicObject save(DynamicObject obj, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1] instanceof String && ((String) keyValues[i + 1]).matches("[\\d.]+") ? new BigDecimal((String) keyValues[i + 1]) : keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private static DynamicObject save(String entity, Object... keyValues) {
		return save(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
	}

	/** An outbound bill, rows of (field, value, ...) over zero amounts. */
	private static DynamicObject outbound(Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		for (Object[] values : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			for (String key : ROW) {
				row.set(key, BigDecimal.ZERO);
			}
			save(row, values);
		}
		return save(bill, "billstatus", "A");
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
		Object[][] rates = {{table, "2024-03-01", "7.1"}, {table, "2024-06-01", "7.3"},
				{save("bd_exratetable", "number", "T2"), "2024-03-10", "6.5"}};
		for (Object[] r : rates) {
			save("bd_exrate", "exratetable", r[0], "orgcur", usd, "cur", cny, "effectdate", day.parse((String) r[1]), "excval", r[2]);
		}
		Model model = View.edit("im_saloutbill", outbound(new Object[] {"qty", "1"}).getPkValue()).getModel();
		model.setValue("settlecurrency", cny.getPkValue());
		model.setValue("exratetable", table.getPkValue());
		model.setValue("exratedate", day.parse("2024-03-15"));
		model.setValue("currency", usd.getPkValue());
		assertEquals("7.1 7.1", model.getValue("uav6_exchangerate") + " " + model.getValue("exchangerate"));
		model.setValue("currency", cny.getPkValue());
		assertEquals(BigDecimal.ONE, model.getValue("exchangerate"));
	}

	@Test
	void actualQuantitiesEnteredInTheDialogAndWrittenBack() {
		Object delivery = save("yem_fwb_salesdeliver", "billstatus", "C").getPkValue();
		DynamicObject m1 = save("bd_material", "number", "M1");
		DynamicObject m2 = save("bd_material", "number", "M2");
		save(m1, "masterid", m1);
		save(m2, "masterid", m2);
		DynamicObject pcs = save("bd_measureunits", "number", "PCS");
		DynamicObject kg = save("bd_measureunits", "number", "KG");
		DynamicObject bill = outbound(
				new Object[] {"material", m1, "unit", pcs, "qty", "10", "uav6_billableprice", "11.3", "uav6_billableuntaxprice", "10", "srcbillid", delivery},
				new Object[] {"material", m2, "unit", kg, "qty", "5", "uav6_billableprice", "2", "uav6_billableuntaxprice", "1.5", "srcbillid", delivery});
		View form = View.edit("im_saloutbill", bill.getPkValue());
		form.invokeOperation("wlmx_htstsl");
		View dialog = form.lastChild();
		assertEquals("uav6_im_qtycallback ADDNEW", dialog.getEntityId() + " " + dialog.getFormShowParameter().getStatus());
		Model qtys = dialog.getModel();
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : qtys.getEntryEntity("uav6_billentry")) {
			rows.add(row.getString("uav6_materiel") + " " + row.getString("uav6_unit") + " " + row.getBigDecimal("uav6_qty"));
		}
		assertEquals(List.of(m1.getPkValue() + " " + pcs.getPkValue() + " 10", m2.getPkValue() + " " + kg.getPkValue() + " 5"), rows);

		qtys.setValue("uav6_actualqty", new BigDecimal("8"), 0);
		// the harmless mistake: more than the system quantity is reset on its own row, with a tip
		qtys.setValue("uav6_actualqty", new BigDecimal("6"), 1);
		assertEquals(List.of("实提数量不能大于系统数量！"), dialog.getNotifications());
		assertEquals("8 0", text(qtys, 0, "uav6_actualqty") + " " + text(qtys, 1, "uav6_actualqty"));
		qtys.setValue("uav6_actualqty", new BigDecimal("5"), 1);
		dialog.click("btnok");

		assertTrue(dialog.isClosed() && form.getUpdated().contains(""));
		Model saved = View.edit("im_saloutbill", bill.getPkValue()).getModel();
		assertEquals("8 8 80 90.4", text(saved, 0, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
		assertEquals("5 5 7.5 10", text(saved, 1, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
	}
}

/*
 * Tests the sales outbound bill form: row amounts recomputed on quantity changes, the exchange
 * rate looked up from a rate table, and the actual-quantity dialog whose confirmed values are
 * saved on the bill. Input is typed through the view model, with numeric strings turned into
 * BigDecimal by value(), so field-change handling runs as it would for a user. text() reads fields
 * back as plain numbers for comparison.
 */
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

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** Numeric texts as amounts. */
	private static Object value(Object v) {
		// Only texts made of digits and dots become amounts, so codes like "CNY", pk objects and
		// signed texts pass through unchanged.
		return v instanceof String && ((String) v).matches("[\\d.]+") ? new BigDecimal((String) v) : v;
	}

	/** Stores an object; numeric texts are amounts. */
	private static DynamicObject save(DynamicObject obj, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], value(keyValues[i + 1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	private static DynamicObject save(String entity, Object... keyValues) {
		return save(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
	}

	/** A new outbound bill with rows typed in order as (field, value, ...): references by pk, numeric texts as amounts. */
	private static View typed(Object[]... rows) {
		View form = View.create("im_saloutbill");
		Model model = form.getModel();
		for (Object[] values : rows) {
			// Each row is created and then filled field by field in the given order; qty comes
			// last in these tests, so the recompute uses the prices already typed.
			int row = model.createNewEntryRow("billentry");
			for (int i = 0; i < values.length; i += 2) {
				model.setValue((String) values[i], value(values[i + 1]), row);
			}
		}
		return form;
	}

	private static String text(Model model, int row, String... keys) {
		List<String> out = new ArrayList<>();
		for (String key : keys) {
			// Numbers print without trailing zeros, so 120.00 reads as 120.
			out.add(DynamicObject.toBigDecimal(model.getValue(key, row)).stripTrailingZeros().toPlainString());
		}
		return String.join(" ", out);
	}

	@Test
	void rowAmountsAndPricesRecomputedWhenQuantityChanges() {
		Model model = typed(
				new Object[] {"uav6_billableprice", "22.6", "uav6_billableuntaxprice", "20", "taxrate", "13", "uav6_invoiceduntaxamt", "40",
						"uav6_invoicedtaxamt", "5", "taxamount", "15.6", "qty", "4"},
				new Object[] {"uav6_billableprice", "11.3", "uav6_billableuntaxprice", "10", "qty", "10"}).getModel();
		String[] keys = {"uav6_invoicesdueqty", "amount", "amountandtax", "price", "priceandtax", "uav6_uninvoiceduntaxamt", "uav6_uninvoicedtaxamt",
				"uav6_uninvoicedintaxamt"};
		model.setValue("qty", new BigDecimal("6"), 0);
		// qty 6: 20 × 6 = 120, 22.6 × 6 = 135.6, uninvoiced untaxed 120 − 40 = 80, uninvoiced tax
		// 15.6 − 5 = 10.6.
		assertEquals("6 120 135.6 20 22.6 80 10.6 0", text(model, 0, keys));
		// an actual quantity wins over qty; a zero tax rate (a new row's) also writes the uninvoiced tax-inclusive amount
		model.setValue("uav6_actualqty", new BigDecimal("8"), 1);
		// Actual 8: 10 × 8 = 80 and 11.3 × 8 = 90.4, while the prices divide by qty 10, giving 8
		// and 9.04.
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
		// T1 has 7.1 from March 1 and 7.3 from June 1; T2 has 6.5 from March 10, so March 15 with
		// T1 must yield 7.1.
		Object[][] rates = {{table, "2024-03-01", "7.1"}, {table, "2024-06-01", "7.3"},
				{save("bd_exratetable", "number", "T2"), "2024-03-10", "6.5"}};
		for (Object[] r : rates) {
			save("bd_exrate", "exratetable", r[0], "orgcur", usd, "cur", cny, "effectdate", day.parse((String) r[1]), "excval", r[2]);
		}
		Model model = View.create("im_saloutbill").getModel();
		model.setValue("settlecurrency", cny.getPkValue());
		model.setValue("exratetable", table.getPkValue());
		model.setValue("exratedate", day.parse("2024-03-15"));
		model.setValue("currency", usd.getPkValue());
		// Both the custom and the standard rate field receive the looked-up value.
		assertEquals("7.1 7.1", model.getValue("uav6_exchangerate") + " " + model.getValue("exchangerate"));
		model.setValue("currency", cny.getPkValue());
		// Currency equal to the settlement currency gives a rate of exactly one.
		assertEquals(BigDecimal.ONE, model.getValue("exchangerate"));
	}

	@Test
	void actualQuantitiesEnteredInTheDialogAndWrittenBack() {
		Object delivery = save("yem_fwb_salesdeliver", "billstatus", "C").getPkValue();
		DynamicObject m1 = save("bd_material", "number", "M1");
		DynamicObject m2 = save("bd_material", "number", "M2");
		// Each material becomes its own master, set after the first save so it can reference its
		// own pk.
		save(m1, "masterid", m1);
		save(m2, "masterid", m2);
		DynamicObject pcs = save("bd_measureunits", "number", "PCS");
		DynamicObject kg = save("bd_measureunits", "number", "KG");
		// rows of the delivery the bill was pushed from
		View form = typed(
				new Object[] {"srcbillid", delivery, "material", m1.getPkValue(), "unit", pcs.getPkValue(), "uav6_billableprice", "11.3",
						"uav6_billableuntaxprice", "10", "qty", "10"},
				new Object[] {"srcbillid", delivery, "material", m2.getPkValue(), "unit", kg.getPkValue(), "uav6_billableprice", "2",
						"uav6_billableuntaxprice", "1.5", "qty", "5"});
		form.invokeOperation("wlmx_htstsl");
		View dialog = form.lastChild();
		// The operation opens the quantity dialog as a new record, listing each row's material,
		// unit and qty.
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
		// Row 1's system quantity is 5, so 6 is reset to 0 with the tip while row 0 keeps 8.
		assertEquals("8 0", text(qtys, 0, "uav6_actualqty") + " " + text(qtys, 1, "uav6_actualqty"));
		qtys.setValue("uav6_actualqty", new BigDecimal("5"), 1);
		dialog.click("btnok");

		assertTrue(dialog.isClosed() && form.getUpdated().contains(""));
		Model saved = View.edit("im_saloutbill", form.getModel().getDataEntity().getPkValue()).getModel();
		// Reloaded values: 8 × 10 = 80 and 8 × 11.3 = 90.4; row 1 gives 5 × 1.5 = 7.5 and 5 × 2 =
		// 10.
		assertEquals("8 8 80 90.4", text(saved, 0, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
		assertEquals("5 5 7.5 10", text(saved, 1, "uav6_actualqty", "uav6_invoicesdueqty", "amount", "amountandtax"));
	}
}

/*
 * Drives entry import on the purchase inbound form through import template records. template
 * stores a yem_de_impentryset record with its column map, open saves a bill and opens it in an
 * edit view with a listener that appends every property change to changes, and rows wraps JSON
 * rows under the billentry key for EntryImport.run. Store.clear before each test empties the
 * stored data, so templates and bills from one test never reach another.
 */
package yem.shmjs.fw.bill.purinbill.form;

import static org.junit.jupiter.api.Assertions.*;
import static yem.shmjs.fw.bill.salesdeliver.op.opplugin.SalesdeliverOpPluginTest.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.host.EntryImport;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TargetImportEntryEditTest {
	/**
	 * Filled by the listener added in open, one text per change event: field name, row index, "=",
	 * new value, e.g. "qty0=10". A test clears it to check a later import on its own.
	 */
	private final List<String> changes = new ArrayList<>();

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** An import template of the purchase inbound's billentry; columns not on the bill are dropped. */
	private static void template(String type, String columns) {
		// Single quotes in columns become double quotes so the map parses as JSON: "'qty','price'"
		// gives {"yem_billcolno":["qty","price"]}. The required bill is a bos_entityobject
		// numbered im_purinbill saved on the spot, and save stores the digit text "1" for enable
		// as a BigDecimal.
		save("yem_de_impentryset", "enable", "1", "yem_requirebill", save("bos_entityobject", "number", "im_purinbill"),
				"yem_selectentity", "billentry", "yem_type", type, "yem_colmap", "{\"yem_billcolno\":[" + columns.replace('\'', '"') + "]}");
	}

	/** Opens the stored inbound bill of a stock type with rows (material, qty, available qty), listening to the field changes the form fires. */
	private View open(String stocktype, String... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("yem_stocktype", stocktype);
		// Rows come in triples of material, qty and available qty: open("B", "M1", "10", "15")
		// gives row 0 with qty 10 and 15 available. A count that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < rows.length; i += 3) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", rows[i]);
			row.set("qty", new BigDecimal(rows[i + 1]));
			row.set("uav6_enableqty", new BigDecimal(rows[i + 2]));
		}
		// Saved before the edit view is opened, so View.edit can load the bill by its primary key.
		SaveServiceHelper.save(new DynamicObject[] {bill});
		View form = View.edit("im_purinbill", bill.getPkValue());
		AbstractFormPlugin listener = new AbstractFormPlugin() {
			@Override
			public void propertyChanged(PropertyChangedArgs e) {
				// Only the first element of the change set is recorded.
				changes.add(e.getProperty().getName() + e.getChangeSet()[0].getRowIndex() + "=" + e.getChangeSet()[0].getNewValue());
			}
		};
		listener.initialize(form);
		// Registered after View.edit returns, so changes fired while the bill loads are not
		// recorded.
		form.getPlugins().add(listener);
		return form;
	}

	private static Map<String, List<ImportEntryData>> rows(String... json) {
		List<ImportEntryData> out = new ArrayList<>();
		for (String j : json) {
			out.add(new ImportEntryData(JSON.parseObject(j)));
		}
		// Map.of gives an immutable map; rows() with no arguments maps billentry to an empty list.
		return Map.of("billentry", out);
	}

	@Test
	void updateTemplateSetsImportedValuesAgainSoFieldLogicRuns() {
		template("A", "'qty','price'");
		// Bill rows 0 and 1 exist before the import; the imported rowNum 2 and 3 become rows 2 and
		// 3.
		View form = open("B", "M1", "10", "15", "M2", "20", "25");
		EntryImport.run(form, rows("{'qty':12,'uav6_enableqty':20,'price':0,'rowNum':2}", "{'qty':30,'uav6_enableqty':18,'price':12.5,'rowNum':3}"));
		// each value is cleared to 0 and set again; a zero price is left as imported; 30 above the 18 available is put back
		assertEquals(List.of("qty0=0", "qty0=10", "qty1=0", "qty1=20", "qty2=0", "qty2=12", "qty3=0", "qty3=0", "qty3=30", "price3=0", "price3=12.5"), changes);
		List<String> qty = new ArrayList<>();
		form.getModel().getEntryEntity("billentry").forEach(r -> qty.add(r.getBigDecimal("qty").stripTrailingZeros().toPlainString()));
		// Final quantities: rows 0 and 1 keep 10 and 20, row 2 holds the imported 12 and row 3
		// ends at 0.
		assertEquals(List.of("10", "20", "12", "0"), qty);
		// One notice, with the available 18 shown with two decimals.
		assertEquals(List.of("超出采购合同可用数量！可用数量：18.00"), form.getNotifications());
		// No billentry key is left in the page cache after the import.
		assertNull(form.getPageCache().get("billentry"));

		changes.clear();
		// An import with an empty row list fires no change at all.
		EntryImport.run(form, rows());
		assertEquals(List.of(), changes);
	}

	@Test
	void appendTemplateCopiesTheReferencedRowsWithImportedValues() {
		// Type B with the importseq column: each imported row names the seq of an existing row to
		// copy.
		template("B", "'qty','uav6_importseq'");
		// a new bill with its rows typed
		View form = View.create("im_purinbill");
		// Two rows typed on a new bill: seq 1 is M1 with 10, seq 2 is M2 with 20.
		for (String[] typed : new String[][] {{"M1", "10"}, {"M2", "20"}}) {
			int i = form.getModel().createNewEntryRow("billentry");
			form.getModel().setValue("material", typed[0], i);
			form.getModel().setValue("qty", new BigDecimal(typed[1]), i);
		}
		// Rows 2 and 3 reference seq 2 and 1; row 4 references seq 5, which does not exist, and
		// row 5 references 0.
		ImportLogger log = EntryImport.run(form, rows("{'uav6_importseq':2,'qty':4,'rowNum':2}", "{'uav6_importseq':1,'qty':3,'rowNum':3}",
				"{'uav6_importseq':5,'qty':9,'rowNum':4}", "{'uav6_importseq':0,'qty':8,'rowNum':5}")).get("billentry");
		// Log lines are keyed by the imported rowNum, 4 and 5.
		assertEquals(List.of("4: 【引入关联行序号】有误，为零或不存在。", "5: 【引入关联行序号】有误，为零或不存在。"), log.getLogs());
		// Failed and total both count 2 here.
		assertEquals(List.of(2, 2), List.of(log.getFailed(), log.getTotal()));

		List<String> entry = new ArrayList<>();
		for (DynamicObject r : form.getModel().getEntryEntity("billentry")) {
			entry.add(r.getInt("seq") + r.getString("material") + ":" + r.getBigDecimal("qty").toPlainString() + ":" + r.getInt("uav6_importseq"));
		}
		// Only the two copies remain: M2 from seq 2 with the imported 4, then M1 from seq 1 with
		// 3. They are renumbered 1 and 2 in import order, with importseq back to 0, and the typed
		// rows with 10 and 20 are no longer in the entry.
		assertEquals(List.of("1M2:4:0", "2M1:3:0"), entry);
	}
}

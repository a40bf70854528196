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
	private final List<String> changes = new ArrayList<>();

	@BeforeEach
	void clear() {
		Store.clear();
	}

	/** An import template of the purchase inbound's billentry; columns not on the bill are dropped. */
	private static void template(String type, String columns) {
		save("yem_de_impentryset", "enable", "1", "yem_requirebill", save("bos_entityobject", "number", "im_purinbill"),
				"yem_selectentity", "billentry", "yem_type", type, "yem_colmap", "{\"yem_billcolno\":[" + columns.replace('\'', '"') + "]}");
	}

	/** Opens the stored inbound bill with rows (material, qty), listening to the field changes the form fires. */
	private View open(String... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		for (int i = 0; i < rows.length; i += 2) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", rows[i]);
			row.set("qty", new BigDecimal(rows[i + 1]));
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		View form = View.edit("im_purinbill", bill.getPkValue());
		AbstractFormPlugin listener = new AbstractFormPlugin() {
			@Override
			public void propertyChanged(PropertyChangedArgs e) {
				changes.add(e.getProperty().getName() + e.getChangeSet()[0].getRowIndex() + "=" + e.getChangeSet()[0].getNewValue());
			}
		};
		listener.initialize(form);
		form.getPlugins().add(listener);
		return form;
	}

	private static Map<String, List<ImportEntryData>> rows(String... json) {
		List<ImportEntryData> out = new ArrayList<>();
		for (String j : json) {
			out.add(new ImportEntryData(JSON.parseObject(j)));
		}
		return Map.of("billentry", out);
	}

	@Test
	void updateTemplateSetsImportedValuesAgainSoFieldLogicRuns() {
		template("A", "'qty','price'");
		View form = open();
		EntryImport.run(form, rows("{'qty':5,'price':0,'rowNum':2}", "{'qty':7,'price':12.5,'rowNum':3}"));
		// a zero price is left as imported
		assertEquals(List.of("qty0=null", "qty0=5", "qty1=null", "qty1=7", "price1=null", "price1=12.5"), changes);
		assertNull(form.getPageCache().get("billentry"));

		changes.clear();
		EntryImport.run(form, rows());
		assertEquals(List.of(), changes);
	}

	@Test
	void appendTemplateCopiesTheReferencedRowsWithImportedValues() {
		template("B", "'qty','uav6_importseq'");
		View form = open("M1", "10", "M2", "20");
		ImportLogger log = EntryImport.run(form, rows("{'uav6_importseq':2,'qty':4,'rowNum':2}", "{'uav6_importseq':1,'qty':3,'rowNum':3}",
				"{'uav6_importseq':5,'qty':9,'rowNum':4}", "{'uav6_importseq':0,'qty':8,'rowNum':5}")).get("billentry");
		assertEquals(List.of("4: 【引入关联行序号】有误，为零或不存在。", "5: 【引入关联行序号】有误，为零或不存在。"), log.getLogs());
		assertEquals(List.of(2, 2), List.of(log.getFailed(), log.getTotal()));

		List<String> entry = new ArrayList<>();
		for (DynamicObject r : form.getModel().getEntryEntity("billentry")) {
			entry.add(r.getInt("seq") + r.getString("material") + ":" + r.getBigDecimal("qty").toPlainString() + ":" + r.getInt("uav6_importseq"));
		}
		assertEquals(List.of("1M2:4:0", "2M1:3:0"), entry);
	}
}

// Stand-in for the host platform: an entry import into an open form: beforeImportEntry, the rows added, the form bound again.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

public final class EntryImport {

	private EntryImport() {
	}

	/**
	 * Imports rows (per entry key) into the view: the plug-ins may reject rows in beforeImportEntry, the rest are
	 * appended as they are (numbers as decimals, {@code rowNum} left out), then afterBindData. Returns each entry's logger.
	 */
	public static Map<String, ImportLogger> run(View view, Map<String, List<ImportEntryData>> rows) {
		Map<String, List<ImportEntryData>> source = new LinkedHashMap<>();
		Map<String, List<Object>> entryDataMap = new LinkedHashMap<>();
		Map<String, ImportLogger> loggers = new LinkedHashMap<>();
		for (Map.Entry<String, List<ImportEntryData>> e : rows.entrySet()) {
			source.put(e.getKey(), new ArrayList<>(e.getValue()));
			loggers.put(e.getKey(), new ImportLogger());
			entryDataMap.put(e.getKey(), new ArrayList<>(List.of(loggers.get(e.getKey()))));
		}
		BeforeImportEntryEventArgs args = new BeforeImportEntryEventArgs(source, entryDataMap);
		view.fire(p -> p.beforeImportEntry(args));
		for (Map.Entry<String, List<ImportEntryData>> e : source.entrySet()) {
			DynamicObjectCollection entry = view.getModel().getEntryEntity(e.getKey());
			for (ImportEntryData data : e.getValue()) {
				DynamicObject row = entry.addNew();
				for (Map.Entry<String, Object> f : data.getData().entrySet()) {
					if (!"rowNum".equals(f.getKey())) {
						row.set(f.getKey(), f.getValue() instanceof Number ? new BigDecimal(f.getValue().toString()) : f.getValue());
					}
				}
				row.set("seq", entry.size());
			}
		}
		EventObject bind = new EventObject(view);
		view.fire(p -> p.afterBindData(bind));
		return loggers;
	}
}

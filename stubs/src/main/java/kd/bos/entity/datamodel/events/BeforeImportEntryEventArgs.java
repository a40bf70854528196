// Stand-in for the host platform: the beforeImportEntry event: per entry, the rows to import (removing one rejects it).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

public class BeforeImportEntryEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient Map<String, List<Object>> entryDataMap;

	public BeforeImportEntryEventArgs(Map<String, List<ImportEntryData>> source, Map<String, List<Object>> entryDataMap) {
		super(source);
		this.entryDataMap = entryDataMap;
	}

	/** Per entry, the import logger (first element). */
	public Map<String, List<Object>> getEntryDataMap() {
		return entryDataMap;
	}
}

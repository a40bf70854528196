// Stand-in for the host platform: a bill import: the bills parsed from the file handed to the import plug-in bound to the entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public final class BillImport {

	private BillImport() {
	}

	/** What an import gives back: the save's result and the import log. */
	public record Result(ApiResult result, ImportLogger log) {
	}

	/**
	 * Imports bills into the entity: the plug-in bound as {@code <entity>.import} (else the base import) is initialized
	 * with the entity and saves the bills, logging the ones it refuses.
	 */
	public static Result run(String entity, List<ImportBillData> bills) {
		List<Object> bound = Forms.plugins(entity + ".import");
		BatchImportPlugin plugin = bound.isEmpty() ? new BatchImportPlugin() : (BatchImportPlugin) bound.get(0);
		plugin.initialize(entity);
		ImportLogger log = new ImportLogger();
		log.setTotal(bills.size());
		return new Result(plugin.importBills(new ArrayList<>(bills), log), log);
	}
}

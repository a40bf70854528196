// Stand-in for the host platform: the base import, saving each imported bill through the save operation.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Operations;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {
	private String entityId;

	/** Called by the host: the entity imported into. */
	public void initialize(String entityId) {
		this.entityId = entityId;
	}

	/** Called by the host: hands the imported bills to the plug-in's save. */
	public ApiResult importBills(List<ImportBillData> rowdatas, ImportLogger logger) {
		return save(rowdatas, logger);
	}

	public String getBillFormId() {
		return entityId;
	}

	/**
	 * Builds one object per imported bill (arrays become entry rows; an object names a reference by
	 * number or name) and saves it; failures are logged against the bill's start row. A bill whose
	 * number is stored is updated: its values and the imported entries replace the stored ones.
	 */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		int saved = 0;
		for (ImportBillData bill : rowdatas) {
			Object billno = bill.getData().get("billno");
			List<DynamicObject> stored = billno == null ? List.of() : Query.load(entityId, new QFilter[] {new QFilter("billno", "=", billno)}, null);
			DynamicObject obj = stored.isEmpty() ? DynamicObject.create(entityId) : stored.get(0);
			fill(obj, bill.getData());
			OperationResult result = Operations.run("save", entityId, new DynamicObject[] {obj}, null);
			if (result.isSuccess()) {
				saved++;
			} else {
				logger.log(bill.getStartIndex(), result.getMessage()).fail();
			}
		}
		return ApiResult.success(saved);
	}

	private void fill(DynamicObject obj, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				rows.clear();
				for (Object row : (JSONArray) v) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else if (v instanceof JSONObject) {
				obj.set(e.getKey(), reference(obj, e.getKey(), (JSONObject) v));
			} else {
				obj.set(e.getKey(), v);
			}
		}
	}

	private DynamicObject reference(DynamicObject obj, String key, JSONObject v) {
		String ref = obj.getDynamicObjectType().refEntity(key, obj);
		if (ref == null) {
			return null;
		}
		for (String field : new String[] {"id", "number", "name"}) {
			if (v.get(field) != null) {
				List<DynamicObject> found = Query.load(ref, new QFilter[] {new QFilter(field, "=", v.get(field))}, null);
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
		}
		return null;
	}
}

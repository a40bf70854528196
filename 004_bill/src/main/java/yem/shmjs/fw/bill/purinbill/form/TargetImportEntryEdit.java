/*
 * Reworks imported entry rows on a bill according to enabled yem_de_impentryset templates whose
 * required bill is the current entity. queryTemplate yields an import type ("A" or "B") and, per
 * entry key, the columns to handle. beforeImportEntry validates the incoming rows and sets a
 * page-cache flag. afterBindData then consumes that flag once: it either re-applies the listed
 * field values in place (type A) or rebuilds the entry from copies of referenced source rows
 * overlaid with imported values (type B). Nothing happens in afterBindData unless
 * beforeImportEntry set the flag first.
 */
package yem.shmjs.fw.bill.purinbill.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class TargetImportEntryEdit extends AbstractBillPlugIn {
	
	/**
	 * Page-cache key of the "true" flag written by beforeImportEntry and read and removed by
	 * invokeRefresh.
	 */
	private static final String importEntryKey = "billentry";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		String entityId = view.getEntityId();
		Map<String, Object> queryTemplate = queryTemplate(entityId);
		String type = (String) queryTemplate.get("type");
		// Type shares the map with the entry keys, so it is removed to leave only entry keys for
		// the loop.
		queryTemplate.remove("type");
		boolean invokeRefresh = invokeRefresh(view);
		for (String entryKey : queryTemplate.keySet()) {
			IDataModel model = this.getModel();
			DynamicObjectCollection entry = model.getEntryEntity(entryKey);
			// 更新类型
			if ("A".equals(type)) {
				if (invokeRefresh) {
					DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
					Object object = queryTemplate.get(entryKey);
					if (object instanceof List) {
						List<String> fields = (List<String>) object;
						if (fields != null && fields.size() > 0) {
							int entryRowCount = model.getEntryRowCount(entryKey);
							for (int i = 0; i < entryRowCount; i++) {
								DynamicObject entryRowEntity = model.getEntryRowEntity(entryKey, i);
								// Values are read from a copy taken before any field of the row is
								// set, so they reflect the row as it stood before this loop.
								DynamicObject rowCopy = new DynamicObject(dynamicObjectType);
								DynamicObjectUtil.copyDynamicObject(entryRowEntity, rowCopy);
								for (String key : fields) {
									Object value = rowCopy.get(key);
									if (value != null) {
										if (value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0) {
											continue;
										}
										if (value instanceof String && ((String)value).isEmpty()) {
											continue;
										}
										// Clearing first makes the second setValue a change from
										// null to the value. Nulls, zero decimals and empty
										// strings are skipped.
										model.setValue(key, null, i);
										model.setValue(key, value, i);
									}
								}
							}
						}
					}
				}
			}
			// 追加类型
			if ("B".equals(type)) {
				if (invokeRefresh) {
					// Rows with a nonzero uav6_importseq are imported rows pointing at the seq of
					// a source row; rows with zero are the source rows.
					List<DynamicObject> impRows = entry.stream().filter(x ->{ return x.getInt("uav6_importseq") != 0; }).collect(Collectors.toList());
					if (impRows.size() > 0) {
						// key-新行ID,value-导入行
						Map<Long,DynamicObject> impMap = new HashMap<>();
						// 1、查找源单行，按行号索引
						Map<Integer, DynamicObject> srcRows = entry.stream()
								.filter(x -> x.getInt("uav6_importseq") == 0)
								.collect(Collectors.toMap(x -> x.getInt("seq"), y -> y));
						
						// Source rows need distinct seq values, as toMap throws on a duplicate
						// key. Only copies remain in the entry. For example, source rows seq 1 and
						// 2 with two imported rows pointing at 2 give two copies of row 2,
						// renumbered 1 and 2, and source row 1 is dropped. Imported rows pointing
						// at a missing seq are skipped.
						List<DynamicObject> finalRows = new ArrayList<>();
						// 2、开始复制
						for (DynamicObject impRow : impRows) {
							int uav6_importseq = impRow.getInt("uav6_importseq");
							DynamicObject srcRow = srcRows.get(uav6_importseq);
							if (srcRow == null) {
								continue;
							}
							// 复制
							DynamicObjectType dynamicObjectType = srcRow.getDynamicObjectType();
							// Each copy gets a fresh id and importseq 0, and impMap keys that id
							// to its imported row so the row can be found again after updateView.
							long genLongId = ORM.create().genLongId(dynamicObjectType);
							DynamicObject newRow = new DynamicObject(dynamicObjectType);
							DynamicObjectUtil.copyDynamicObject(srcRow, newRow);
							newRow.set("uav6_importseq", 0);
							newRow.set("id", genLongId);
							impMap.put(genLongId, impRow);
							finalRows.add(newRow);
						}
						int seq = 1;
						// 3、清空数据
						entry.clear();
						for (DynamicObject row : finalRows) {
							row.set("seq", seq ++);
							entry.add(row);
						}
						view.updateView(entryKey);
						int entryRowCount = model.getEntryRowCount(entryKey);
						// Rows are matched by id to their imported row, and every template column
						// except uav6_importseq takes the imported value through setValue.
						for (int i = 0; i < entryRowCount; i++) {
							DynamicObject entryRowEntity = model.getEntryRowEntity(entryKey, i);
							long fentryId = entryRowEntity.getLong("id");
							DynamicObject impRow = impMap.get(fentryId);
							if (impRow == null) {
								continue;
							}
							Object object = queryTemplate.get(entryKey);
							if (object == null) {
								continue;
							}
							if (object instanceof List) {
								List<String> fields = (List<String>) object;
								for (String key : fields) {
									if ("uav6_importseq".equals(key)) {
										continue;
									}
									model.setValue(key, impRow.get(key), i);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removing the flag means the post-import work runs once per flagged import.
	 */
	private boolean invokeRefresh(IFormView view) {
		IPageCache pageCache = view.getPageCache();
		String yem_imp_refresh = pageCache.get(importEntryKey);
		if (yem_imp_refresh != null && Boolean.valueOf(yem_imp_refresh)) {
			pageCache.remove(importEntryKey);
			return true;
		}
		return false;
	}

	public static boolean isImportEntry(IFormView view) {
		if (view instanceof BillViewForWebApi) {
			return true;
		}
		return false;
	}
	
	@Override
	public void beforeImportEntry(BeforeImportEntryEventArgs e) {
		super.beforeImportEntry(e);
		// Source maps entry key to the incoming rows; rejected rows are removed from these lists
		// in place.
		Map<String, List<ImportEntryData>> source = (Map<String, List<ImportEntryData>>) e.getSource();
		Map<String, List<Object>> entryDataMap = e.getEntryDataMap();
		IFormView view = this.getView();
		String entityId = view.getEntityId();
		IPageCache pageCache = view.getPageCache();
		Map<String, Object> queryTemplate = queryTemplate(entityId);
		String type = (String) queryTemplate.get("type");
		queryTemplate.remove("type");
		// If any template entry present in the import has an empty row list, the method returns
		// before setting the flag, so afterBindData does nothing.
		if ("A".equals(type)) {
			// 不为空，则允许导入
			for (String entryKey : queryTemplate.keySet()) {
				if (source.containsKey(entryKey)) {
					List<ImportEntryData> entries = source.get(entryKey);
					if (entries.isEmpty()) {
						return;
					}
				}
			}
			pageCache.put(importEntryKey, "true");
		}
		if ("B".equals(type)) {
			for (String entryKey : queryTemplate.keySet()) {
				DynamicObjectCollection entry = this.getModel().getEntryEntity(entryKey);
				List<Integer> seqs = entry.stream().map(x -> x.getInt("seq")).collect(Collectors.toList());
				if (source.containsKey(entryKey)) {
					List<ImportEntryData> dels = new ArrayList<>();
					List<ImportEntryData> entries = source.get(entryKey);
					if (entries.isEmpty()) {
						return;
					}
					// The first element of the entry's data list is used as the logger for per-row
					// errors.
					ImportLogger importLogger = (ImportLogger) entryDataMap.get(entryKey).get(0);
					for (ImportEntryData importEntryData : entries) {
						JSONObject data = importEntryData.getData();
						if (data.containsKey("uav6_importseq")) {
							Integer uav6_importseq = data.getInteger("uav6_importseq");
							Integer rowNum = data.getInteger("rowNum");
							// A row passes when its uav6_importseq is nonzero and equals an
							// existing seq. Otherwise its rowNum is logged as failed, the total
							// goes up by one, and the row is removed. With seqs 1, 2 and 3, a
							// value of 2 passes while 0 and 5 fail. Rows without that key are not
							// checked.
							if (!(!seqs.contains(uav6_importseq) || uav6_importseq == 0)) {
								continue;
							}
							importLogger.log(rowNum, "【引入关联行序号】有误，为零或不存在。");
							importLogger.fail();
							importLogger.setTotal(importLogger.getTotal() + 1);
							dels.add(importEntryData);
						}
					}
					entries.removeAll(dels);
				}
			}
			pageCache.put(importEntryKey, "true");
		}
	}

	/**
	 * Maps each template's yem_selectentity to the column keys under "yem_billcolno" in its
	 * yem_colmap JSON, and adds "type" from yem_type. A column is kept only when
	 * MetaPropertyHelper.getEntityLangName returns something other than the key. With several
	 * templates, "type" holds the last one read; with none, it is null. Each call builds a new
	 * map, so callers may remove "type" freely.
	 */
	public static Map<String, Object> queryTemplate(String entityNumber) {
		String KEY_TPL = "yem_de_impentryset";
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("yem_requirebill.number", "=", entityNumber));
		String selectFields = DynamicObjectUtil.getSelectfields(KEY_TPL, false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, KEY_TPL,
				"yem_colsmap", false);
		Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(KEY_TPL,
				qFilter.toArray());
		Map<String, Object> map = new HashMap<>();
		for (DynamicObject template : templates.values()) {
			String yem_selectentity = template.getString("yem_selectentity");
			String yem_colmap = template.getString("yem_colmap");
			String yem_type = template.getString("yem_type");
			if (YEM.isNotEmpty(yem_selectentity)) {
				List<String> list = new ArrayList<>();
				// {"yem_billcolno":[...]}
				JSONObject colsEntry = JSON.parseObject(yem_colmap);
				if (colsEntry != null) {
					JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
					for (Object col : colValues) {
						String key = String.valueOf(col);
						String entityKeyWithLang = MetaPropertyHelper.getEntityLangName(entityNumber, key);
						if (!key.equals(entityKeyWithLang)) {
							list.add(key);
						}
					}
				}
				map.put(yem_selectentity, list);
			}
			map.put("type", yem_type);
		}
		return map;
	}

}

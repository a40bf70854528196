// Stand-in for the host platform: bill conversion by the rules in the forms file.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Expr;
import kd.bos.host.Forms;
import kd.bos.host.Store;

/**
 * A rule {@code rule.<id>.*}: {@code source}, {@code target}, {@code entry=<source entry>:<target entry>},
 * {@code map=<target field>=<expression>;...} over the source bill, {@code entrymap=...} over each source row
 * (a path {@code bill.x} reads the source bill). The targets get ids; they are stored unless auto-save is off.
 */
public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		String rule = "rule." + args.getRuleId() + ".";
		if (Forms.get(rule + "target") == null || !args.getTargetEntityNumber().equals(Forms.get(rule + "target"))) {
			result.setSuccess(false);
			result.setMessage("没有可用的转换规则：" + args.getRuleId());
			return result;
		}
		Map<Object, Set<Object>> rowsByBill = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			Set<Object> rows = rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>());
			Object entryPk = row.getSubEntryPrimaryKeyValue() != null ? row.getSubEntryPrimaryKeyValue() : row.getEntryPrimaryKeyValue();
			if (entryPk != null) {
				rows.add(DynamicObject.toLong(entryPk));
			}
		}
		String[] entries = Forms.get(rule + "entry") == null ? null : Forms.get(rule + "entry").split(":");
		for (Map.Entry<Object, Set<Object>> e : rowsByBill.entrySet()) {
			DynamicObject source = Store.find(args.getSourceEntityNumber(), e.getKey());
			if (source == null) {
				continue;
			}
			DynamicObject target = DynamicObject.create(args.getTargetEntityNumber());
			apply(Forms.get(rule + "map"), source, null, target);
			if (entries != null) {
				DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entries[1]);
				for (DynamicObject row : source.getDynamicObjectCollection(entries[0])) {
					if (e.getValue().isEmpty() || e.getValue().contains(DynamicObject.toLong(row.getPkValue()))) {
						apply(Forms.get(rule + "entrymap"), source, row, targetRows.addNew());
					}
				}
			}
			target.set("id", Store.newId());
			for (DynamicObject row : entries == null ? new ArrayList<DynamicObject>() : target.getDynamicObjectCollection(entries[1])) {
				row.set("id", Store.newId());
			}
			if (args.isAutoSave()) {
				Store.save(target);
			}
			result.getTargets().add(target);
		}
		if (result.getTargets().isEmpty()) {
			result.setSuccess(false);
			result.setMessage("没有可下推的数据");
		}
		return result;
	}

	private static void apply(String map, DynamicObject bill, DynamicObject row, DynamicObject target) {
		if (map == null) {
			return;
		}
		for (String pair : map.split(";")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			Object v = Expr.eval(pair.substring(eq + 1).trim(), path -> {
				if (row != null && !path.startsWith("bill.")) {
					return row.get(path);
				}
				return bill.get(path.startsWith("bill.") ? path.substring(5) : path);
			});
			target.set(pair.substring(0, eq).trim(), v);
		}
	}
}

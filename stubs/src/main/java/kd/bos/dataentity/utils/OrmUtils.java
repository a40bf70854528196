// Stand-in for the host platform: copying data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class OrmUtils {

	/** A deep copy; with {@code clearPk} the copy and its rows get no ids. */
	public static Object clone(Object dataEntity, IDataEntityType type, boolean copyEntries, boolean clearPk) {
		DynamicObject copy = Store.copy((DynamicObject) dataEntity, 0);
		if (clearPk) {
			clearIds(copy);
		}
		return copy;
	}

	private static void clearIds(DynamicObject obj) {
		if (obj.values().containsKey("id")) {
			obj.set("id", 0L);
		}
		for (Object v : obj.values().values()) {
			if (v instanceof java.util.List && !(v instanceof DynamicObject)) {
				for (Object row : (java.util.List<?>) v) {
					clearIds((DynamicObject) row);
				}
			}
		}
	}
}

// Stand-in for the host platform: loading business data from the in-memory store (a select list never hides a field).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return DynamicObject.create(entity);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return load(entity, selectFields, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		List<DynamicObject> found = Query.load(entity, filters, null);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		// This stub has no cache layer: it reads the store directly, the same as loadSingle, while
		// the platform's FromCache methods go through a cache.
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	/** The stored objects of the pks, keyed by pk; missing ones are left out. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.find(entity, pk);
			if (obj != null) {
				out.put(obj.getPkValue(), obj);
			}
		}
		return out;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (DynamicObject obj : Query.load(entity, filters, null)) {
			out.put(obj.getPkValue(), obj);
		}
		return out;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadFromCache(entity, filters);
	}
}

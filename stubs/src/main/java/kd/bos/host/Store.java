// Stand-in for the host platform: the in-memory database, one table of objects per entity key.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
	private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(100000L);

	private Store() {
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	/** Assigns ids to a new object and its rows, numbers the rows and stores a copy. */
	public static synchronized void save(DynamicObject obj) {
		assignIds(obj);
		String entity = obj.getDynamicObjectType().getName();
		TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(DynamicObject.toLong(obj.getPkValue()), copy(obj, 0));
	}

	private static void assignIds(DynamicObject obj) {
		if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
			obj.set("id", newId());
		}
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
					row.set("seq", seq++);
				}
			}
		}
	}

	/** A copy of the stored object, or null. */
	public static synchronized DynamicObject find(String entity, Object pk) {
		Map<Long, DynamicObject> table = TABLES.get(entity);
		if (table == null || pk == null || pk instanceof DynamicObjectCollection) {
			return null;
		}
		long id;
		try {
			id = DynamicObject.toLong(pk);
		} catch (NumberFormatException e) {
			return null;
		}
		DynamicObject stored = table.get(id);
		return stored == null ? null : copy(stored, 2);
	}

	/** Copies of every stored object of the entity, in the order stored. */
	public static synchronized List<DynamicObject> all(String entity) {
		List<DynamicObject> out = new ArrayList<>();
		Map<Long, DynamicObject> table = TABLES.get(entity);
		if (table != null) {
			for (DynamicObject stored : table.values()) {
				out.add(copy(stored, 2));
			}
		}
		return out;
	}

	public static synchronized boolean delete(String entity, Object pk) {
		Map<Long, DynamicObject> table = TABLES.get(entity);
		return table != null && table.remove(DynamicObject.toLong(pk)) != null;
	}

	/** Empties every table. */
	public static synchronized void clear() {
		TABLES.clear();
	}

	/**
	 * A deep copy: entry rows are copied; a reference becomes a copy of the stored object it names, down to
	 * {@code depth} levels, else a copy of what it holds.
	 */
	public static DynamicObject copy(DynamicObject src, int depth) {
		DynamicObject out = src.getPkValue() == null && !src.values().containsKey("id") ? DynamicObject.row(src.getDynamicObjectType()) : new DynamicObject(src.getDynamicObjectType());
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = out.getDynamicObjectCollection(e.getKey());
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(copy(row, depth));
				}
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				Map<Long, DynamicObject> table = TABLES.get(ref.getDynamicObjectType().getName());
				DynamicObject stored = table == null ? null : table.get(DynamicObject.toLong(ref.getPkValue()));
				if (depth > 0 && stored != null) {
					out.values().put(e.getKey(), copy(stored, depth - 1));
				} else {
					out.values().put(e.getKey(), shallow(ref));
				}
			} else {
				out.values().put(e.getKey(), v);
			}
		}
		return out;
	}

	private static DynamicObject shallow(DynamicObject ref) {
		DynamicObject out = new DynamicObject(ref.getDynamicObjectType());
		out.values().putAll(ref.values());
		return out;
	}
}

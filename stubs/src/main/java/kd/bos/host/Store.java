// Stand-in for the host platform: the in-memory database, one table of objects per entity key.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

	/** The fields the stored objects of the entity hold (an entry's rows when {@code entry} is given), each with a value seen. */
	public static synchronized Map<String, Object> fields(String entity, String entry) {
		Map<String, Object> out = new LinkedHashMap<>();
		Map<Long, DynamicObject> table = TABLES.get(entity);
		for (DynamicObject obj : table == null ? List.<DynamicObject>of() : table.values()) {
			Object rows = entry == null ? null : obj.values().get(entry);
			for (Object o : entry == null ? List.of(obj) : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : List.of()) {
				for (Map.Entry<String, Object> e : ((DynamicObject) o).values().entrySet()) {
					if (out.get(e.getKey()) == null) {
						out.put(e.getKey(), e.getValue());
					}
				}
			}
		}
		return out;
	}

	/** What every table holds now; stored objects are never changed in place, so the tables' maps suffice. */
	public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
		Map<String, Map<Long, DynamicObject>> out = new LinkedHashMap<>();
		TABLES.forEach((k, v) -> out.put(k, new LinkedHashMap<>(v)));
		return out;
	}

	/** Puts every table back as a snapshot held it: what a rolled-back transaction does. */
	public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
		TABLES.clear();
		snapshot.forEach((k, v) -> TABLES.put(k, new LinkedHashMap<>(v)));
	}

	/**
	 * Saves what {@code now} changed against {@code start} (the object as stored before) onto the stored object,
	 * leaving what others wrote meanwhile; an object not stored is saved whole.
	 */
	public static synchronized void saveChanges(DynamicObject start, DynamicObject now) {
		assignIds(now);
		DynamicObject stored = find(now.getDynamicObjectType().getName(), now.getPkValue());
		if (stored == null) {
			save(now);
			return;
		}
		merge(stored, start, now);
		save(stored);
	}

	private static void merge(DynamicObject stored, DynamicObject start, DynamicObject now) {
		for (Map.Entry<String, Object> e : now.values().entrySet()) {
			Object was = start == null ? null : start.values().get(e.getKey());
			if (e.getValue() instanceof DynamicObjectCollection) {
				mergeRows(stored.getDynamicObjectCollection(e.getKey()), was instanceof DynamicObjectCollection ? (DynamicObjectCollection) was : new DynamicObjectCollection(), (DynamicObjectCollection) e.getValue());
			} else if (start == null || !start.values().containsKey(e.getKey()) || !same(was, e.getValue())) {
				stored.values().put(e.getKey(), e.getValue());
			}
		}
	}

	private static void mergeRows(DynamicObjectCollection stored, DynamicObjectCollection start, DynamicObjectCollection now) {
		Map<Long, DynamicObject> before = new LinkedHashMap<>();
		start.forEach(r -> before.put(DynamicObject.toLong(r.getPkValue()), r));
		for (DynamicObject row : now) {
			long id = DynamicObject.toLong(row.getPkValue());
			DynamicObject target = null;
			for (DynamicObject s : stored) {
				target = DynamicObject.toLong(s.getPkValue()) == id ? s : target;
			}
			if (target != null) {
				merge(target, before.get(id), row);
			} else if (!before.containsKey(id)) {
				stored.add(copy(row, 0));
			}
			before.remove(id);
		}
		stored.removeIf(r -> before.containsKey(DynamicObject.toLong(r.getPkValue())));
	}

	/** Whether two values are the same: references by id, decimals by value. */
	static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return DynamicObject.toLong(((DynamicObject) a).getPkValue()) == DynamicObject.toLong(((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	/** Empties every table and starts the ids again, as a new database does. */
	public static synchronized void clear() {
		TABLES.clear();
		IDS.set(100000L);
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

// Stand-in for the host platform: loads and flat queries over the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

	private Query() {
	}

	/** The stored objects of the entity passing every filter, sorted by {@code orderBy} when given. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject obj : Store.all(entity)) {
			if (passes(obj, Collections.emptyMap(), filters)) {
				out.add(obj);
			}
		}
		sort(out, orderBy, (o, path) -> first(values(o, path, Collections.emptyMap())));
		return out;
	}

	public static boolean passes(DynamicObject obj, Map<String, DynamicObject> bound, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(path -> values(obj, path, bound))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Flat rows, one per combination of the rows of the entries the select list names. */
	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
		List<String[]> items = Expr.selectItems(select);
		DynamicObjectType rowType = new DynamicObjectType(entity);
		DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
		for (DynamicObject obj : load(entity, null, orderBy)) {
			// Only entries that the select list names are joined here. An entry named only in a
			// filter stays unbound, so the filter passes when any of that entry's rows matches,
			// giving a single flat row, whereas the host's query also joins that entry and gives a
			// row for each matching entry row.
			Set<String> entries = new LinkedHashSet<>();
			for (String[] item : items) {
				for (String id : Expr.identifiers(item[0])) {
					String head = id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
					if (obj.getDynamicObjectType().isEntry(head) || obj.values().get(head) instanceof DynamicObjectCollection) {
						entries.add(head);
					}
				}
			}
			for (Map<String, DynamicObject> bound : bindings(obj, new ArrayList<>(entries))) {
				if (!passes(obj, bound, filters)) {
					continue;
				}
				DynamicObject row = DynamicObject.row(rowType);
				for (String[] item : items) {
					Object v = Expr.isPath(item[0]) ? first(values(obj, item[0], bound)) : Expr.eval(item[0], id -> first(values(obj, id, bound)));
					row.values().put(item[1], v);
				}
				out.add(row);
			}
		}
		sort(out, orderBy, (o, path) -> o.get(path));
		return out;
	}

	public static DataSet queryDataSet(String entity, String select, QFilter[] filters, String orderBy) {
		List<String[]> items = Expr.selectItems(select);
		String[] columns = new String[items.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = items.get(i)[1];
		}
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject row : query(entity, select, filters, orderBy)) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.values().get(columns[i]);
			}
			rows.add(values);
		}
		return DataSet.of(columns, rows);
	}

	private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries) {
		List<Map<String, DynamicObject>> out = new ArrayList<>();
		out.add(new LinkedHashMap<>());
		for (String entry : entries) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
			for (Map<String, DynamicObject> b : out) {
				if (rows.isEmpty()) {
					Map<String, DynamicObject> m = new LinkedHashMap<>(b);
					m.put(entry, null);
					next.add(m);
				}
				for (DynamicObject row : rows) {
					Map<String, DynamicObject> m = new LinkedHashMap<>(b);
					m.put(entry, row);
					next.add(m);
				}
			}
			out = next;
		}
		return out;
	}

	/**
	 * The values a path reads on an object: through references, and through an entry either its bound row or
	 * every row. A reference read without a sub-field gives its id, an entry key alone the row id.
	 */
	public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
		List<Object> current = new ArrayList<>();
		current.add(obj);
		String[] segments = path.split("\\.");
		for (int i = 0; i < segments.length; i++) {
			String seg = segments[i];
			List<Object> next = new ArrayList<>();
			for (Object c : current) {
				if (!(c instanceof DynamicObject)) {
					continue;
				}
				DynamicObject d = (DynamicObject) c;
				if (d.getDynamicObjectType().isEntry(seg) || d.values().get(seg) instanceof DynamicObjectCollection) {
					if (bound.containsKey(seg)) {
						if (bound.get(seg) != null) {
							next.add(bound.get(seg));
						}
					} else {
						next.addAll(d.getDynamicObjectCollection(seg));
					}
				} else if ("id".equals(seg) || d.values().containsKey(seg)) {
					next.add(i < segments.length - 1 ? d.getDynamicObject(seg) : d.get(seg));
				} else {
					next.add(d.get(seg));
				}
			}
			current = next;
		}
		List<Object> out = new ArrayList<>();
		for (Object c : current) {
			out.add(c instanceof DynamicObject ? ((DynamicObject) c).getPkValue() : c);
		}
		return out;
	}

	private static Object first(List<Object> values) {
		return values.isEmpty() ? null : values.get(0);
	}

	private interface Reader {
		Object read(DynamicObject o, String path);
	}

	private static void sort(List<DynamicObject> rows, String orderBy, Reader reader) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> cmp = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			Comparator<DynamicObject> c = (a, b) -> Expr.compare(reader.read(a, words[0]), reader.read(b, words[0]));
			c = desc ? c.reversed() : c;
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		rows.sort(cmp);
	}
}

// Stand-in for the host platform: a data entity, a map of properties typed by its entity (or entry) key.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		values.put("id", 0L);
	}

	/** A flat row (query result): no id of its own. */
	public static DynamicObject row(DynamicObjectType type) {
		DynamicObject row = new DynamicObject(type);
		row.values.clear();
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return values.get("id");
	}

	/** The owning bill of an entry row. */
	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	/** The property values held, by key. */
	public Map<String, Object> values() {
		return values;
	}

	public boolean containsProperty(String key) {
		return values.containsKey(key) || type.getProperty(key) != null;
	}

	public void set(String key, Object value) {
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = getDynamicObjectCollection(key);
			if (rows != value) {
				rows.clear();
				rows.addAll((DynamicObjectCollection) value);
			}
			return;
		}
		values.put(key, value);
	}

	/**
	 * An unknown key gives null here (or, for number, the billno value) where the platform's
	 * DynamicObject throws because its type has no such property.
	 */
	public Object get(String key) {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = reference(key.substring(0, dot));
			String rest = key.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).getThrough(rest);
			}
			if (head instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) head;
				return rows.isEmpty() ? null : rows.get(0).get(rest);
			}
			return null;
		}
		if (type.isEntry(key)) {
			return getDynamicObjectCollection(key);
		}
		// a bill referenced like base data shows its bill number as its number
		return "number".equals(key) ? values.get("billno") : null;
	}

	/** A value read through a reference: what it holds, else the stored object of its id. */
	private Object getThrough(String path) {
		String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
		if (!values.containsKey(head) && !values.containsKey(path) && !type.isEntry(head)) {
			DynamicObject stored = Store.find(type.getName(), getPkValue());
			if (stored != null) {
				return stored.get(path);
			}
		}
		return get(path);
	}

	/** The value of a property, a pk held in a reference field turned into the referenced object. */
	private Object reference(String key) {
		Object v = get(key);
		if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
			String ref = type.refEntity(key, this);
			if (ref != null) {
				DynamicObject stored = Store.find(ref, v);
				if (stored != null) {
					return stored;
				}
			}
		}
		return v;
	}

	public DynamicObject getDynamicObject(String key) {
		Object v = reference(key);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public synchronized DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = values.get(key);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		int dot = key.indexOf('.');
		if (dot > 0 && !values.containsKey(key)) {
			DynamicObject head = getDynamicObject(key.substring(0, dot));
			return head == null ? new DynamicObjectCollection() : head.getDynamicObjectCollection(key.substring(dot + 1));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key), this);
		values.put(key, rows);
		return rows;
	}

	public String getString(String key) {
		Object v = get(key);
		if (v == null) {
			return "";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v.toString();
	}

	public LocaleString getLocaleString(String key) {
		return new LocaleString(getString(key));
	}

	public long getLong(String key) {
		return toLong(get(key));
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public BigDecimal getBigDecimal(String key) {
		return toBigDecimal(get(key));
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String key) {
		Object v = get(key);
		if (v instanceof Date || v == null) {
			return (Date) v;
		}
		String text = v.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + key + "=" + text);
		}
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String text = v.toString().trim();
		return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String text = v.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	/** A new object of an entity key. */
	public static DynamicObject create(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}

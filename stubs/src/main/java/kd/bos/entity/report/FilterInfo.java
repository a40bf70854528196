// Stand-in for the host platform: the values of a report's filter form.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
	private final Map<String, Object> items = new HashMap<>();

	/** Sets a filter field, as the filter form does. */
	public void addFilterItem(String key, Object value) {
		items.put(key, value);
	}

	public Object getValue(String key) {
		return items.get(key);
	}

	public String getString(String key) {
		Object v = items.get(key);
		return v == null ? null : v.toString();
	}

	public long getLong(String key) {
		return DynamicObject.toLong(items.get(key));
	}

	public BigDecimal getBigDecimal(String key) {
		return DynamicObject.toBigDecimal(items.get(key));
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(items.get(key));
	}

	public Date getDate(String key) {
		return (Date) items.get(key);
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) items.get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) items.get(key);
	}
}

// Stand-in for the host platform: the data model of a view; setValue fires propertyChanged outside init mode.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class Model implements IDataModel {
	private final View view;
	private final String entity;
	private DynamicObject data;
	private int init;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public Model(View view, String entity, DynamicObject data) {
		this.view = view;
		this.entity = entity;
		this.data = data;
	}

	void reload(DynamicObject stored) {
		data = stored;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return EntityMetadataCache.getDataEntityType(entity);
	}

	/**
	 * The entry holding a field, or null for a header field: where the forms file declares it, else where this
	 * object's own data holds it.
	 */
	public String entryOf(String key) {
		Set<String> entries = new LinkedHashSet<>(Forms.list(entity + ".entries"));
		for (Map.Entry<String, Object> e : data.values().entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				entries.add(e.getKey());
			}
		}
		entries.remove(key);
		for (String entry : entries) {
			if (Forms.entryFields(entity, entry).contains(key)) {
				return entry;
			}
		}
		if (data.values().containsKey(key) || Forms.list(entity + ".fields").contains(key) || key.contains(".")) {
			return null;
		}
		for (String entry : entries) {
			for (DynamicObject row : data.getDynamicObjectCollection(entry)) {
				if (row.values().containsKey(key)) {
					return entry;
				}
			}
		}
		return null;
	}

	/** Whether the form has the field: the forms file declares it, or its data or the stored data hold it. */
	public boolean hasField(String key) {
		return entryOf(key) != null || data.values().containsKey(key) || getDataEntityType().getProperty(key) != null;
	}

	/** The property of a key, header or entry. */
	public IDataEntityProperty property(String key) {
		String entry = entryOf(key);
		DynamicObject holder = entry == null ? data : getEntryRowEntity(entry, Math.max(0, getEntryCurrentRowIndex(entry)));
		return (entry == null ? getDataEntityType() : getDataEntityType().getEntryType(entry)).property(key, holder == null ? null : holder.get(key));
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		DynamicObject target = getEntryRowEntity(entry, row);
		return target == null ? null : target.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOf(key);
		DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
		if (target == null) {
			return;
		}
		Object v = value;
		String ref = target.getDynamicObjectType().refEntity(key, target);
		if (ref != null && v != null && !(v instanceof DynamicObject)) {
			v = DynamicObject.toLong(v) == 0L ? null : Store.find(ref, v);
		}
		Object old = target.get(key);
		if (v == null && (old instanceof Number || Defaults.number(entity, key) != null)) {
			v = BigDecimal.ZERO;
		}
		target.set(key, v);
		if (init == 0 && !Store.same(old, v)) {
			IDataEntityProperty prop = target.getDynamicObjectType().property(key, v);
			PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(target, entry == null ? 0 : row, old, v)});
			view.fire(p -> p.propertyChanged(args));
		}
	}

	/** A person fills one value into several rows of an entry at once (batch fill, paste): one propertyChanged carries every row changed. */
	public void fill(String key, Object value, int... rows) {
		String entry = entryOf(key);
		List<ChangeData> changes = new ArrayList<>();
		init++;
		for (int row : rows) {
			Object old = getValue(key, row);
			setValue(key, value, row);
			if (!Store.same(old, getValue(key, row))) {
				changes.add(new ChangeData(getEntryRowEntity(entry, row), row, old, getValue(key, row)));
			}
		}
		init--;
		if (!changes.isEmpty()) {
			IDataEntityProperty prop = changes.get(0).getDataEntity().getDynamicObjectType().property(key, changes.get(0).getNewValue());
			PropertyChangedArgs args = new PropertyChangedArgs(prop, changes.toArray(new ChangeData[0]));
			view.fire(p -> p.propertyChanged(args));
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
	}

	void setCurrentRow(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int row = rows.size();
		rows.addNew().set("seq", row + 1);
		currentRows.put(entryKey, row);
		EntryProp prop = (EntryProp) data.getDynamicObjectType().property(entryKey, rows);
		AfterAddRowEventArgs args = new AfterAddRowEventArgs(prop, row);
		view.fire(p -> p.afterAddRow(args));
		return row;
	}

	/** Inserts a new row at the index, the rows from there on moving down; returns the index. */
	@Override
	public int insertEntryRow(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject added = rows.addNew();
		rows.remove(rows.size() - 1);
		rows.add(row, added);
		renumber(rows);
		currentRows.put(entryKey, row);
		EntryProp prop = (EntryProp) data.getDynamicObjectType().property(entryKey, rows);
		AfterAddRowEventArgs args = new AfterAddRowEventArgs(prop, row);
		view.fire(p -> p.afterAddRow(args));
		return row;
	}

	/** Inserts a copy of each row right below it; returns the new rows' indexes. */
	@Override
	public int[] copyEntryRow(String entryKey, int[] rows, boolean copyValues, boolean insertAfter) {
		// copyValues and insertAfter are ignored in this stub, so values are always copied and
		// each copy goes right below its source, whereas the host's IDataModel takes both flags
		// into account.
		DynamicObjectCollection entry = getEntryEntity(entryKey);
		int[] out = new int[rows.length];
		int shift = 0;
		for (int i = 0; i < rows.length; i++) {
			int source = rows[i] + shift;
			DynamicObject copy = Store.copy(entry.get(source), 0);
			copy.set("id", 0L);
			entry.add(source + 1, copy);
			out[i] = source + 1;
			shift++;
		}
		renumber(entry);
		return out;
	}

	/**
	 * No beforeDeleteRow or afterDeleteRow event reaches the view here, whereas the host's model
	 * raises both to form plug-ins when a row is deleted.
	 */
	@Override
	public void deleteEntryRow(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(row);
		renumber(rows);
	}

	/** Numbers the rows' seq from 1 in their order. */
	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
	}

	@Override
	public void beginInit() {
		init++;
	}

	@Override
	public void endInit() {
		init = Math.max(0, init - 1);
	}
}

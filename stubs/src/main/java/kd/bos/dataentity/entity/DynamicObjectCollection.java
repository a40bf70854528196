// Stand-in for the host platform: the live rows of an entry, or a list of query rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private final transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("rows"), null);
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	/** Appends a new row, its number fields at their defaults, and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		kd.bos.host.Defaults.row(row);
		add(row);
		return row;
	}

	public int getRowCount() {
		return size();
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::adopt);
		return super.addAll(rows);
	}

	private void adopt(DynamicObject row) {
		if (parent != null && row != null) {
			row.setParent(parent);
		}
	}
}

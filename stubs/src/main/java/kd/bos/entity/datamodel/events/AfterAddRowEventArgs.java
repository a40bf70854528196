// Stand-in for the host platform: the afterAddRow event.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
	private final EntryProp entryProp;
	private final int rowIndex;

	public AfterAddRowEventArgs(EntryProp entryProp, int rowIndex) {
		this.entryProp = entryProp;
		this.rowIndex = rowIndex;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public int getInsertRow() {
		return rowIndex;
	}
}

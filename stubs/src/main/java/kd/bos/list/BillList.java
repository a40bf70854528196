// Stand-in for the host platform: the list control of a list view.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListSelectedRow currentSelectedRowInfo;

	public MainEntityType getEntityType() {
		return EntityMetadataCache.getDataEntityType(getView().getEntityId());
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	/** The focused row (the one last clicked), checked or not. */
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return currentSelectedRowInfo;
	}

	public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
		this.currentSelectedRowInfo = currentSelectedRowInfo;
	}
}

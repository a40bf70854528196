// Stand-in for the host platform: an F7 picker about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;
	private final int row;
	private final ListShowParameter showParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter showParameter) {
		super(source);
		this.property = property;
		this.row = row;
		this.showParameter = showParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	/**
	 * Writes into the show parameter's list filters; the platform class keeps it among its custom
	 * filters (getCustomQFilters).
	 */
	public void addCustomQFilter(QFilter filter) {
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}

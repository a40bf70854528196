// Stand-in for the host platform: a list setting its filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> qFilters = new ArrayList<>();
	private QFilter specialDataPermQFilter;

	public SetFilterEvent(Object source, QFilter specialDataPermQFilter) {
		super(source);
		this.specialDataPermQFilter = specialDataPermQFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getSpecialDataPermQFilter() {
		return specialDataPermQFilter;
	}

	public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
		this.specialDataPermQFilter = specialDataPermQFilter;
	}
}

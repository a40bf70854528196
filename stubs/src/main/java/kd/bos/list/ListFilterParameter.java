// Stand-in for the host platform: the filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private QFilter filter;
	private List<QFilter> qFilters = new ArrayList<>();

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
	}

	/** Every filter set, for the list to apply. */
	public List<QFilter> all() {
		List<QFilter> out = new ArrayList<>(qFilters);
		if (filter != null) {
			out.add(filter);
		}
		return out;
	}
}

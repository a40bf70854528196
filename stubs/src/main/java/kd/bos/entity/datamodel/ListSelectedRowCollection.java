// Stand-in for the host platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	public ListSelectedRowCollection() {
	}

	public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
		super(rows);
	}

	/** The distinct bill pks of the rows. */
	public Object[] getPrimaryKeyValues() {
		Set<Object> pks = new LinkedHashSet<>();
		for (ListSelectedRow row : this) {
			pks.add(row.getPrimaryKeyValue());
		}
		return pks.toArray();
	}
}

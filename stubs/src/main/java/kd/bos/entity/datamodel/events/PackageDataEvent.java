// Stand-in for the host platform: a report cell being packaged for display.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final DynamicObject rowData;
	private final Object formatValue;
	private final List<String> noMergeKey = new ArrayList<>();

	/** @param source the report column */
	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	/** The columns not merged with the row above. */
	public List<String> getNoMergeKey() {
		return noMergeKey;
	}
}

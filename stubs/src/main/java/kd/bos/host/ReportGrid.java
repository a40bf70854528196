// Stand-in for the host platform: a report grid being filled: merge columns asked once, then packageData per cell, row by row.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportGrid {

	private ReportGrid() {
	}

	/** The columns the report form's plug-ins declare mergeable. */
	public static List<String> mergeColumns(View view) {
		List<String> columns = new ArrayList<>();
		view.fire(p -> {
			if (p instanceof AbstractReportFormPlugin) {
				((AbstractReportFormPlugin) p).setMergeColums(columns);
			}
		});
		return columns;
	}

	/** Packages every cell of the rows in order; per row, the columns the plug-ins keep from merging with the row above. */
	public static List<Set<String>> fill(View view, DataSet rows) {
		String[] names = rows.getRowMeta().getFieldNames();
		DynamicObjectType type = new DynamicObjectType("report");
		List<Set<String>> out = new ArrayList<>();
		for (Row r : rows) {
			DynamicObject rowData = DynamicObject.row(type);
			for (String name : names) {
				rowData.values().put(name, r.get(name));
			}
			Set<String> noMerge = new LinkedHashSet<>();
			for (String name : names) {
				Object v = r.get(name);
				String text = v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
				PackageDataEvent e = new PackageDataEvent(new ReportColumn(name), rowData, text);
				view.fire(p -> {
					if (p instanceof AbstractReportFormPlugin) {
						((AbstractReportFormPlugin) p).packageData(e);
					}
				});
				noMerge.addAll(e.getNoMergeKey());
			}
			out.add(noMerge);
		}
		return out;
	}
}

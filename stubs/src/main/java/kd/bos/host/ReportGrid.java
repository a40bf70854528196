// Stand-in for the host platform: a report grid being filled: merge columns asked once, then packageData per cell, row by row;
// a search fills it with the rows of the report's query plug-in.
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
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportGrid {

	private ReportGrid() {
	}

	/** What a searched report shows: its merge columns, its rows, and per row the columns kept from merging with the row above. */
	public record Shown(List<String> mergeColumns, List<Row> rows, List<Set<String>> noMerge) {
	}

	/**
	 * The search of an opened report view: the values of its filter fields ({@code <report>.fields}) make the query
	 * parameter's filter, the query plug-in bound as {@code <report>.query} gives the rows, and the grid is filled with them.
	 */
	public static Shown search(View view) {
		ReportQueryParam param = new ReportQueryParam();
		for (String field : Forms.list(view.getEntityId() + ".fields")) {
			param.getFilter().addFilterItem(field, view.getModel().getValue(field));
		}
		DataSet rows;
		try {
			rows = ((AbstractReportListDataPlugin) Forms.plugins(view.getEntityId() + ".query").get(0)).query(param, null);
		} catch (Throwable e) {
			throw new IllegalStateException("report query of " + view.getEntityId() + ": " + e, e);
		}
		List<Row> shown = new ArrayList<>();
		rows.forEach(shown::add);
		return new Shown(mergeColumns(view), shown, fill(view, rows));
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

// Stand-in for the host platform: a column of a report grid.
package kd.bos.entity.report;

public class ReportColumn {
	private String fieldKey;

	public ReportColumn() {
	}

	public ReportColumn(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}
}

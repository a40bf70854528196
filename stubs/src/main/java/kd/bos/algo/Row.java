// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Expr;

/** One row of a DataSet; typed getters convert as CAST does and give null for null. */
public class Row {

	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String field) {
		return values[meta.require(field)];
	}

	public Object get(int index) {
		return values[index];
	}

	public String getString(String field) {
		return (String) Expr.cast(get(field), "String");
	}

	public Long getLong(String field) {
		return (Long) Expr.cast(get(field), "Long");
	}

	public Integer getInteger(String field) {
		return (Integer) Expr.cast(get(field), "Integer");
	}

	public BigDecimal getBigDecimal(String field) {
		return (BigDecimal) Expr.cast(get(field), "BigDecimal");
	}

	public Date getDate(String field) {
		return (Date) Expr.cast(get(field), "Date");
	}

	public Boolean getBoolean(String field) {
		return (Boolean) Expr.cast(get(field), "Boolean");
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}

// Stand-in for the host platform: an in-memory DataSet (column names + rows).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.host.Expr;

/** Column names plus rows of Object[]; every operation returns a new DataSet. */
public class DataSet implements Iterable<Row> {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	DataSet(String[] columns, List<Object[]> rows) {
		this.meta = new RowMeta(columns);
		this.rows = rows;
	}

	/** A DataSet over copies of the given rows (short rows are padded with nulls). */
	public static DataSet of(String[] columns, List<Object[]> rows) {
		List<Object[]> copy = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			copy.add(Arrays.copyOf(r, columns.length));
		}
		return new DataSet(columns.clone(), copy);
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	List<Object[]> rows() {
		return rows;
	}

	/** Reads a row's columns by name, for Expr. */
	Function<String, Object> vars(Object[] row) {
		return name -> row[meta.require(name)];
	}

	public DataSet select(String selectList) {
		return project(Expr.selectItems(selectList));
	}

	public DataSet select(String[] items) {
		List<String[]> parts = new ArrayList<>();
		for (String item : items) {
			parts.addAll(Expr.selectItems(item));
		}
		return project(parts);
	}

	private DataSet project(List<String[]> parts) {
		int n = parts.size();
		String[] cols = new String[n];
		int[] direct = new int[n];
		for (int i = 0; i < n; i++) {
			cols[i] = parts.get(i)[1];
			String e = parts.get(i)[0];
			direct[i] = Expr.isPath(e) ? meta.indexOf(e) : -1;
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] o = new Object[n];
			for (int i = 0; i < n; i++) {
				o[i] = direct[i] >= 0 ? r[direct[i]] : Expr.eval(parts.get(i)[0], vars(r));
			}
			out.add(o);
		}
		return new DataSet(cols, out);
	}

	/** Keeps the rows for which the condition is true (null counts as false). */
	public DataSet where(String condition) {
		if (condition == null || condition.isBlank()) {
			return copy();
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rows) {
			if (Boolean.TRUE.equals(Expr.eval(condition, vars(r)))) {
				out.add(r);
			}
		}
		return new DataSet(meta.getFieldNames(), out);
	}

	public DataSet filter(String condition) {
		return where(condition);
	}

	/** Appends a computed column; a trailing alias inside expr is ignored. */
	public DataSet addField(String expr, String alias) {
		String e = Expr.selectItems(expr).get(0)[0];
		String[] cols = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
		cols[cols.length - 1] = alias;
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] o = Arrays.copyOf(r, cols.length);
			o[cols.length - 1] = Expr.eval(e, vars(r));
			out.add(o);
		}
		return new DataSet(cols, out);
	}

	/** Drops repeated rows, keeping the first of each. */
	public DataSet distinct() {
		Set<List<Object>> seen = new LinkedHashSet<>();
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rows) {
			if (seen.add(key(r, null))) {
				out.add(r);
			}
		}
		return new DataSet(meta.getFieldNames(), out);
	}

	/** Rows of this then of other, by position; the column names are this one's. */
	public DataSet union(DataSet other) {
		if (other.meta.getFieldCount() != meta.getFieldCount()) {
			throw new IllegalArgumentException("union: column counts differ: " + meta.getFieldCount() + " and "
					+ other.meta.getFieldCount());
		}
		List<Object[]> out = new ArrayList<>(rows);
		out.addAll(other.rows);
		return new DataSet(meta.getFieldNames(), out);
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(this, keys);
	}

	public JoinDataSet leftJoin(DataSet right) {
		return new JoinDataSet(this, right, true);
	}

	public JoinDataSet join(DataSet right) {
		return new JoinDataSet(this, right, false);
	}

	public DataSet copy() {
		return new DataSet(meta.getFieldNames(), new ArrayList<>(rows));
	}

	public void close() {
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public boolean hasNext() {
		return cursor < rows.size();
	}

	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(meta, rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = rows.iterator();
		return new Iterator<>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Row next() {
				return new Row(meta, it.next());
			}
		};
	}

	/** A hashable key of the given columns (all when idx is null): numbers by value, dates by time. */
	static List<Object> key(Object[] r, int[] idx) {
		int n = idx == null ? r.length : idx.length;
		List<Object> k = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			Object v = r[idx == null ? i : idx[i]];
			if (v instanceof Number) {
				v = ((BigDecimal) Expr.cast(v, "BigDecimal")).stripTrailingZeros();
			} else if (v instanceof Date d) {
				v = d.toInstant();
			}
			k.add(v);
		}
		return k;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join(" | ", meta.getFieldNames()));
		for (Object[] r : rows) {
			sb.append('\n').append(Arrays.toString(r));
		}
		return sb.toString();
	}
}

// Stand-in for the host platform: group-by builder of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Expr;

/** Collects aggregates; finish() gives the keys then the aggregates, groups in order of first appearance. */
public class GroupbyDataSet {

	private final DataSet src;
	private final String[] keys;
	private final List<CustomAggFunction<Object>> funcs = new ArrayList<>();
	private final List<String> fields = new ArrayList<>();
	private final List<String> aliases = new ArrayList<>();

	GroupbyDataSet(DataSet src, String[] keys) {
		this.src = src;
		this.keys = keys.clone();
	}

	@SuppressWarnings("unchecked")
	public GroupbyDataSet agg(CustomAggFunction<?> f, String field, String alias) {
		funcs.add((CustomAggFunction<Object>) f);
		fields.add(field);
		aliases.add(alias);
		return this;
	}

	public GroupbyDataSet sum(String field) {
		return sum(field, field);
	}

	/** Sum as BigDecimal; a group of nulls gives null. */
	public GroupbyDataSet sum(String field, String alias) {
		return agg(new Builtin() {
			public Object addValue(Object agg, Object v) {
				BigDecimal d = (BigDecimal) Expr.cast(v, "BigDecimal");
				return d == null ? agg : agg == null ? d : ((BigDecimal) agg).add(d);
			}
		}, field, alias);
	}

	/** Non-null values as text joined by sep, in row order; none gives null. */
	public GroupbyDataSet groupConcat(String field, String alias, String sep) {
		return agg(new Builtin() {
			public Object addValue(Object agg, Object v) {
				if (v == null) {
					return agg;
				}
				String s = (String) Expr.cast(v, "String");
				return agg == null ? s : agg + sep + s;
			}
		}, field, alias);
	}

	/** Number of rows of the group, as Long. */
	public GroupbyDataSet count(String alias) {
		return agg(new Builtin() {
			public Object newAggValue() {
				return 0L;
			}

			public Object addValue(Object agg, Object v) {
				return (Long) agg + 1;
			}
		}, null, alias);
	}

	public DataSet finish() {
		RowMeta meta = src.getRowMeta();
		int k = keys.length, n = funcs.size();
		int[] kidx = new int[k];
		for (int i = 0; i < k; i++) {
			kidx[i] = meta.require(keys[i]);
		}
		int[] aidx = new int[n];
		for (int i = 0; i < n; i++) {
			aidx[i] = fields.get(i) == null ? -1 : meta.require(fields.get(i));
		}
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] r : src.rows()) {
			Object[] g = groups.computeIfAbsent(DataSet.key(r, kidx), x -> {
				Object[] a = new Object[k + n];
				for (int i = 0; i < k; i++) {
					a[i] = r[kidx[i]];
				}
				for (int i = 0; i < n; i++) {
					a[k + i] = funcs.get(i).newAggValue();
				}
				return a;
			});
			for (int i = 0; i < n; i++) {
				g[k + i] = funcs.get(i).addValue(g[k + i], aidx[i] < 0 ? null : r[aidx[i]]);
			}
		}
		List<Object[]> out = new ArrayList<>(groups.values());
		for (Object[] g : out) {
			for (int i = 0; i < n; i++) {
				g[k + i] = funcs.get(i).getResult(g[k + i]);
			}
		}
		String[] cols = new String[k + n];
		System.arraycopy(keys, 0, cols, 0, k);
		for (int i = 0; i < n; i++) {
			cols[k + i] = aliases.get(i);
		}
		return new DataSet(cols, out);
	}

	/** Base of the built-in aggregates: starts from null, result is the accumulated value. */
	private abstract static class Builtin extends CustomAggFunction<Object> {
		public Object newAggValue() {
			return null;
		}

		public Object combineAggValue(Object a, Object b) {
			throw new UnsupportedOperationException();
		}

		public Object getResult(Object agg) {
			return agg;
		}
	}
}

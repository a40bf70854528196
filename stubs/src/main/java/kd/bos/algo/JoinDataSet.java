// Stand-in for the host platform: join builder of two DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Expr;

/** Inner or left join; all on() key pairs must match (Expr.equal, nulls never match). */
public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final boolean leftOuter;
	private final List<String[]> on = new ArrayList<>();
	private String[] leftCols;
	private String[] rightCols;

	JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
		this.left = left;
		this.right = right;
		this.leftOuter = leftOuter;
	}

	public JoinDataSet on(String leftKey, String rightKey) {
		on.add(new String[] { leftKey, rightKey });
		return this;
	}

	/** The output columns: these of the left, then these of the right. */
	public JoinDataSet select(String[] leftCols, String[] rightCols) {
		this.leftCols = leftCols.clone();
		this.rightCols = rightCols.clone();
		return this;
	}

	public JoinDataSet select(String[] leftCols) {
		return select(leftCols, new String[0]);
	}

	public DataSet finish() {
		RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
		String[] lc = leftCols != null ? leftCols : lm.getFieldNames();
		String[] rc = rightCols != null ? rightCols : rm.getFieldNames();
		int[] li = indexes(lm, lc), ri = indexes(rm, rc);
		int[] lk = new int[on.size()], rk = new int[on.size()];
		for (int i = 0; i < on.size(); i++) {
			lk[i] = lm.require(on.get(i)[0]);
			rk[i] = rm.require(on.get(i)[1]);
		}
		String[] cols = new String[lc.length + rc.length];
		System.arraycopy(lc, 0, cols, 0, lc.length);
		System.arraycopy(rc, 0, cols, lc.length, rc.length);
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : left.rows()) {
			boolean hit = false;
			for (Object[] r : right.rows()) {
				if (matches(l, lk, r, rk)) {
					hit = true;
					out.add(row(cols.length, l, li, r, ri));
				}
			}
			if (!hit && leftOuter) {
				out.add(row(cols.length, l, li, null, ri));
			}
		}
		return new DataSet(cols, out);
	}

	private static boolean matches(Object[] l, int[] lk, Object[] r, int[] rk) {
		for (int i = 0; i < lk.length; i++) {
			Object a = l[lk[i]], b = r[rk[i]];
			if (a == null || b == null || !Expr.equal(a, b)) {
				return false;
			}
		}
		return true;
	}

	private static Object[] row(int size, Object[] l, int[] li, Object[] r, int[] ri) {
		Object[] o = new Object[size];
		for (int i = 0; i < li.length; i++) {
			o[i] = l[li[i]];
		}
		for (int i = 0; r != null && i < ri.length; i++) {
			o[li.length + i] = r[ri[i]];
		}
		return o;
	}

	private static int[] indexes(RowMeta m, String[] names) {
		int[] idx = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			idx[i] = m.require(names[i]);
		}
		return idx;
	}
}

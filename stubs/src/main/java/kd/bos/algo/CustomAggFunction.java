// Stand-in for the host platform: base of custom aggregates used by GroupbyDataSet.agg.
package kd.bos.algo;

/**
 * A custom aggregate: per group newAggValue once, addValue per row in row order, then getResult.
 */
public abstract class CustomAggFunction<T> {

	protected CustomAggFunction() {
	}

	public abstract T newAggValue();

	public abstract T addValue(T agg, Object value);

	public abstract T combineAggValue(T a, T b);

	public abstract Object getResult(T agg);
}

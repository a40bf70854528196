/*
 * Aggregates a group's values into one comma-joined string for report grouping. Partial results
 * from separate parts of the data are merged by combineAggValue.
 */
package yem.base.common.module.report.func;

import java.math.BigDecimal;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组拼接：the group's non-null values as text, in row order, joined by ","; no value gives null.
 */
public class GroupConcatFunction extends CustomAggFunction<StringBuilder> {

    private static final String SEPARATOR = ",";

    @Override
    public StringBuilder newAggValue() {
        // A null start means the first value needs no separator in front of it.
        return null;
    }

    @Override
    public StringBuilder addValue(StringBuilder agg, Object value) {
        if (value == null) {
            return agg;
        }
        // toPlainString keeps BigDecimals out of exponent form: 1E+3 is joined as 1000.
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        return agg == null ? new StringBuilder(text) : agg.append(SEPARATOR).append(text);
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder a, StringBuilder b) {
        // An empty side adds nothing, so no doubled or trailing comma appears. Otherwise b is
        // appended to a.
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.append(SEPARATOR).append(b);
    }

    @Override
    public Object getResult(StringBuilder agg) {
        return agg == null ? null : agg.toString();
    }
}

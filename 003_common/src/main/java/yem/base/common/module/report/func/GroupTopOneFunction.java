package yem.base.common.module.report.func;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组取第一条：the first non-null value of the group in incoming row order, keeping its type.
 */
public class GroupTopOneFunction extends CustomAggFunction<Object> {

    @Override
    public Object newAggValue() {
        return null;
    }

    @Override
    public Object addValue(Object agg, Object value) {
        return agg != null ? agg : value;
    }

    @Override
    public Object combineAggValue(Object a, Object b) {
        return a != null ? a : b;
    }

    @Override
    public Object getResult(Object agg) {
        return agg;
    }
}

package yem.base.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount arithmetic: null counts as zero, results are rounded HALF_UP to the given scale, and a
 * division by zero gives zero.
 */
public class BigDecimalUtils {

    public static final BigDecimal one_handred = new BigDecimal(100);

    public static BigDecimal add(BigDecimal a, BigDecimal b, int scale) {
        return nvl(a).add(nvl(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal sub(BigDecimal a, BigDecimal b, int scale) {
        return nvl(a).subtract(nvl(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
        return nvl(a).multiply(nvl(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal div(BigDecimal a, BigDecimal b, int scale) {
        if (b == null || b.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return nvl(a).divide(b, scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal div(BigDecimal a, int b, int scale) {
        return div(a, BigDecimal.valueOf(b), scale);
    }

    /**
     * A number, BigDecimal or numeric text as BigDecimal; null or blank text gives zero.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

package yem.shmjs.sys.bill.util;

import java.math.BigDecimal;

/**
 * Number helpers.
 */
public class MathUtils {

    /**
     * Null, or zero at any scale.
     */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}

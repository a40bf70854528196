package yem.wm.cr.service.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客商授信额度工具。
 */
public class CreditapplyforUtils {

    public static boolean WhetherMaincrapps(DynamicObject asstact, String type) {
        throw new UnsupportedOperationException();
    }

    public static BigDecimal quireRemainLiness(String type, DynamicObject asstact, DynamicObject currency) {
        throw new UnsupportedOperationException();
    }

    public static void consumes(DynamicObject bill, String type, DynamicObject asstact, DynamicObject currency, BigDecimal amount) {
        throw new UnsupportedOperationException();
    }

    public static void releases(DynamicObject bill, DynamicObject customer, DynamicObject supplier, BigDecimal amount, DynamicObject currency) {
        throw new UnsupportedOperationException();
    }

    public static boolean IsitGenerateds(Long billPk, DynamicObject customer, DynamicObject supplier, String type) {
        throw new UnsupportedOperationException();
    }
}

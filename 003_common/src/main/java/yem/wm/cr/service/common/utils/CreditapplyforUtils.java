/*
 * Keeps a counterparty's credit balance as audited main limits plus a ledger of detail rows
 * written per bill. quireRemainLiness sums the main limit amounts, then walks the detail rows,
 * subtracting type A and adding every other type. consumes and releases each append one saved
 * detail row through addDetail, and IsitGenerateds reports whether a bill already has a row of a
 * type. Counterparties are matched by entity name plus primary key, so a customer and a supplier
 * with equal ids stay apart.
 */
package yem.wm.cr.service.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 客商授信额度：类型 A 为客户额度、B 为供应商额度。
 * 额度（yem_cr_creditlimit）：已审核的主额度，按客商、币别记金额；
 * 额度明细（yem_cr_creditdetail）：单据占用（A）或释放（B）的金额。
 * 可用额度 = 主额度 - 占用 + 释放。
 */
public class CreditapplyforUtils {

    private static final String LIMIT = "yem_cr_creditlimit";
    private static final String DETAIL = "yem_cr_creditdetail";

    /** 客商是否有已审核的主额度 */
    public static boolean WhetherMaincrapps(DynamicObject asstact, String type) {
        if (asstact == null) {
            return false;
        }
        QFilter filter = counterparty(asstact).and("yem_type", "=", type).and("yem_ismain", "=", true).and("billstatus", "=", "C");
        return QueryServiceHelper.exists(LIMIT, filter.toArray());
    }

    /** 客商在币别下的可用额度 */
    public static BigDecimal quireRemainLiness(String type, DynamicObject asstact, DynamicObject currency) {
        // Starts at zero, so a null counterparty, or one with no limits and no details, has 0
        // available.
        BigDecimal remain = BigDecimal.ZERO;
        if (asstact == null) {
            return remain;
        }
        QFilter limitFilter = counterparty(asstact).and("yem_type", "=", type).and("yem_ismain", "=", true).and("billstatus", "=", "C");
        // A null currency drops the currency condition, so limits in every currency are summed.
        for (DynamicObject limit : BusinessDataServiceHelper.load(LIMIT, "yem_amount", inCurrency(limitFilter, currency).toArray())) {
            remain = remain.add(limit.getBigDecimal("yem_amount"));
        }
        // The detail filter carries no yem_type or billstatus condition, so both directions are
        // read; a limit of 1000, an A row of 300 and a B row of 100 give 1000 - 300 + 100 = 800.
        for (DynamicObject detail : BusinessDataServiceHelper.load(DETAIL, "yem_type,yem_amount", inCurrency(counterparty(asstact), currency).toArray())) {
            BigDecimal amount = detail.getBigDecimal("yem_amount");
            remain = "A".equals(detail.getString("yem_type")) ? remain.subtract(amount) : remain.add(amount);
        }
        return remain;
    }

    /** 单据占用客商额度 */
    public static void consumes(DynamicObject bill, String type, DynamicObject asstact, DynamicObject currency, BigDecimal amount) {
        addDetail(bill, "A", asstact, currency, amount);
    }

    /** 单据释放客商额度：客户或供应商其一 */
    public static void releases(DynamicObject bill, DynamicObject customer, DynamicObject supplier, BigDecimal amount, DynamicObject currency) {
        // The customer wins when both are given; the supplier is used only when the customer is
        // null.
        addDetail(bill, "B", customer != null ? customer : supplier, currency, amount);
    }

    /**
     * 单据该客商的占用（A）或释放（B）明细是否尚待生成：尚无该类明细时为 true，已有时为 false
     * （调用方读 false 为“已生成授信”）；无客商时为 false。
     */
    public static boolean IsitGenerateds(Long billPk, DynamicObject customer, DynamicObject supplier, String type) {
        DynamicObject asstact = customer != null ? customer : supplier;
        if (asstact == null) {
            return false;
        }
        QFilter filter = counterparty(asstact).and("yem_type", "=", type).and("yem_billid", "=", billPk);
        return !QueryServiceHelper.exists(DETAIL, filter.toArray());
    }

    private static QFilter counterparty(DynamicObject asstact) {
        // The entity name of the counterparty's type goes into yem_cusorsupn, matching what
        // addDetail writes, so one filter serves customers and suppliers.
        return new QFilter("yem_cusorsupn", "=", asstact.getDynamicObjectType().getName()).and("yem_tradername", "=", asstact.getPkValue());
    }

    private static QFilter inCurrency(QFilter filter, DynamicObject currency) {
        return currency == null ? filter : filter.and("yem_currency", "=", currency.getPkValue());
    }

    private static void addDetail(DynamicObject bill, String type, DynamicObject asstact, DynamicObject currency, BigDecimal amount) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
        detail.set("yem_type", type);
        detail.set("yem_cusorsupn", asstact.getDynamicObjectType().getName());
        detail.set("yem_tradername", asstact);
        detail.set("yem_currency", currency);
        // A null amount is stored as 0, so the row still exists and IsitGenerateds will find it.
        detail.set("yem_amount", amount == null ? BigDecimal.ZERO : amount);
        detail.set("yem_billid", bill.getPkValue());
        detail.set("yem_billkey", bill.getDynamicObjectType().getName());
        detail.set("yem_billno", bill.getString("billno"));
        // Each call saves its row at once, so two calls for the same bill write two rows unless
        // IsitGenerateds is checked first.
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }
}

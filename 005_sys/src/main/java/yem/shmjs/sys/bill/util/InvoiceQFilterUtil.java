/*
 * Builds QFilter conditions for invoice queries: a fixed status set, original-invoice code and
 * number, current code and number, and an issue-time range.
 */
package yem.shmjs.sys.bill.util;

import java.util.Date;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询过滤条件封装
 */
public class InvoiceQFilterUtil {
    /**
     * 全电&增值税的发票状态
     */
    public static QFilter getInvoiceStatusQFilter() {
        return new QFilter("invoicestatus", "in", new String[]{"0", "3", "6"});
    }

    /**
     * 原票查询条件
     */
    public static QFilter getOriginInvoice(String invoiceCode, String invoiceNo) {
        QFilter qFilter = new QFilter("originalinvoicecode", "=", invoiceCode);
        qFilter.and("originalinvoiceno", "=", invoiceNo);
        return qFilter;
    }

    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        // trimToEmpty turns a null code into an empty string and strips surrounding spaces. The
        // invoice number is used untouched.
        QFilter qFilter = new QFilter("invoicecode", "=", StringUtils.trimToEmpty(invoiceCode));
        qFilter.and("invoiceno", "=", invoiceNo);
        return qFilter;
    }

    /**
     * 发票开具时间区间
     */
    public static QFilter getIssueTimeRangeQFilter(Date startDate, Date endDate) {
        // The lower bound is inclusive and the upper bound exclusive. The upper bound comes from
        // endDate moved forward with addDay(endDate, 1) before trunc, so issue times on the end
        // date itself can fall inside the range.
        QFilter qFilter = new QFilter("issuetime", ">=", DateUtils.trunc(startDate));
        qFilter.and("issuetime", "<", DateUtils.trunc(DateUtils.addDay(endDate, 1)));
        return qFilter;
    }
}

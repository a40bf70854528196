/*
 * Releases blue invoices tied to deleted or voided original bills. Each matched invoice gets
 * occupystatus "0". For red-flush bills, the per-item remaining red amount and tax on the matching
 * blue invoice items are also adjusted. queryInvoice loads invoices by an OR of code/number pairs.
 * redBillDelete fills the caller's pair list from the red bills and does its load, adjust and
 * update inside a distributed lock.
 */
package yem.shmjs.sys.bill.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class OriginalBillHelper {

    /**
     * 无效蓝票作废处理。
     */
    public static void invalidBillDelete(List<Pair<String, String>> invalidInvoiceCodeNo) {
        // A null or empty list means nothing is queried or saved.
        if (!CollectionUtils.isEmpty(invalidInvoiceCodeNo)) {
            DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);
            if (invoices.length == 0) {
                return;
            }
            for (DynamicObject invoice : invoices) {
                invoice.set("occupystatus", "0");
            }
            ImcSaveServiceHelper.update(Arrays.asList(invoices));
        }
    }

    /**
     * 查询蓝票
     */
    public static DynamicObject[] queryInvoice(List<Pair<String, String>> invoiceCodeNoList) {
        // Seed condition that the loop ORs each code/number pair onto, so the filter is well
        // formed even when the list is empty.
        QFilter qFilter = new QFilter("invoicecode", "=", "-1").and("invoiceno", "=", "-1");
        for (Pair<String, String> invoiceCodeNo : invoiceCodeNoList) {
            qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNo.getKey(), invoiceCodeNo.getValue()));
        }
        // Loads only the listed fields; callers that modify fields other than these depend on what
        // BusinessDataServiceHelper.load returns for them.
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "occupystatus", "billstatus", "invoicecode", "invoiceno", "itemremainredamount",
                        "itemremainredtax"), qFilter.toArray());
    }

    /**
     * 红冲原始单作废删除相关处理
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        if (!CollectionUtils.isEmpty(redBills)) {
            // The caller's list is cleared and refilled, so it works as an output holding one pair
            // per red bill. Duplicates are kept when several bills share a blue invoice.
            invalidInvoiceCodeNo.clear();
            Map<String, DynamicObjectCollection> redBillItems = new HashMap<>(redBills.size());
            for (DynamicObject redBill : redBills) {
                invalidInvoiceCodeNo.add(
                        Pair.of(redBill.getString("blueinvoicecode"), redBill.getString("blueinvoiceno")));
                // Joins code and number around a literal separator. For code "C1" and number "N1"
                // the key is "C1blueinvoicecodeN1", and the items of every red bill on that
                // invoice are merged under it. The lookup below rebuilds the same key from the
                // invoice's own fields.
                DynamicObjectCollection collection = redBillItems.computeIfAbsent(
                        redBill.getString("blueinvoicecode") + "blueinvoicecode" + redBill.getString("blueinvoiceno"),
                        k -> new DynamicObjectCollection());
                collection.addAll(redBill.getDynamicObjectCollection("sim_original_bill_item"));
            }
            // A single lock name for all calls, so concurrent red-bill deletions run one after
            // another whichever invoices they touch. The finally block releases it on every path,
            // including the early return.
            DLock lock = DLock.create("deleteRed");
            lock.lock();
            try {
                DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);
                if (invoices.length == 0) {
                    return;
                }
                for (DynamicObject invoice : invoices) {
                    invoice.set("occupystatus", "0");
                    DynamicObjectCollection items = redBillItems.get(
                            invoice.getString("invoicecode") + "blueinvoicecode" + invoice.getString("invoiceno"));
                    if (CollectionUtils.isEmpty(items)) {
                        continue;
                    }
                    // Items with blueinvoiceitemid 0 have no blue item to adjust and are dropped.
                    // The rest are grouped by the blue item id they point at.
                    Map<Long, List<DynamicObject>> billItems = items.stream().filter(
                            item -> item.getLong("blueinvoiceitemid") != 0).collect(
                            Collectors.groupingBy(k -> k.getLong("blueinvoiceitemid")));
                    for (DynamicObject invoiceItem : invoice.getDynamicObjectCollection("items")) {
                        List<DynamicObject> billItemList = billItems.get(invoiceItem.getLong("id"));
                        if (CollectionUtils.isEmpty(billItemList)) {
                            continue;
                        }
                        // Sums amount and tax across all red items for one blue item. For example,
                        // red items of -100 and -50 give amount -150, so itemremainredamount goes
                        // from 0 to 150 after the subtraction below.
                        BigDecimal amount = BigDecimal.ZERO;
                        BigDecimal tax = BigDecimal.ZERO;
                        for (DynamicObject billItem : billItemList) {
                            amount = amount.add(billItem.getBigDecimal("amount"));
                            tax = tax.add(billItem.getBigDecimal("tax"));
                        }
                        // A zero or null total amount skips the whole item, including its tax,
                        // even when the tax sum is non-zero.
                        if (MathUtils.isNullOrZero(amount)) {
                            continue;
                        }
                        invoiceItem.set("itemremainredamount",
                                invoiceItem.getBigDecimal("itemremainredamount").subtract(amount));
                        invoiceItem.set("itemremainredtax", invoiceItem.getBigDecimal("itemremainredtax").subtract(tax));
                    }
                }
                // Saves every loaded invoice, including those with no matching red items; they
                // still carry occupystatus "0".
                ImcSaveServiceHelper.update(Arrays.asList(invoices));
            } finally {
                lock.unlock();
            }
        }
    }
}

/*
 * Sums amounts from the rows of a document's "entry" collection and from related payment
 * documents, keyed by ID. getAsstactAmt groups rows by the ID of the referenced "uav6_settlement"
 * object and returns approved amounts, optionally less paid amounts. getPaymenAmt groups rows by
 * "e_corebillid", then adds three amounts per ID: other ap_payapply documents net of their locked
 * amounts, cas_paybill documents, and, if asked, this document's own rows. Both methods are static
 * and keep no state between calls.
 */
package yem.shmjs.cn.bill.payapply.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayUtil {

    /**
     * Rows without a settlement object are dropped, so they add to no key, and an empty entry
     * gives an empty map. With ispay each key holds approved minus paid, floored at zero: approved
     * 100 and paid 130 gives 0, not -30.
     */
    public static Map<Long, BigDecimal> getAsstactAmt(DynamicObject dataEntity, boolean ispay) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        Map<Long, List<DynamicObject>> asstactRows = entry.stream().filter(x ->
                x.getDynamicObject("uav6_settlement") != null).collect(Collectors.groupingBy(x ->
                x.getDynamicObject("uav6_settlement").getLong("id")));
        // Grouped the same way as asstactRows, so every key of asstactRows is also here and the get
        // below never returns null.
        Map<Long, List<DynamicObject>> paidRows = entry.stream().filter(x ->
                x.getDynamicObject("uav6_settlement") != null).collect(Collectors.groupingBy(x ->
                x.getDynamicObject("uav6_settlement").getLong("id")));
        Map<Long, BigDecimal> mapamt = new HashMap<>();
        for (Long asstactId : asstactRows.keySet()) {
            BigDecimal amt = asstactRows.get(asstactId).stream().map(x -> x.getBigDecimal("e_approvedamt")).reduce
                    (BigDecimal.ZERO, BigDecimal::add);
            if (ispay) {
                BigDecimal payamt = paidRows.get(asstactId).stream().map(x -> x.getBigDecimal("e_paidamt")).reduce
                        (BigDecimal.ZERO, BigDecimal::add);
                amt = amt.subtract(payamt);
                amt = amt.compareTo(BigDecimal.ZERO) > 0 ? amt : BigDecimal.ZERO;
            }
            mapamt.put(asstactId, amt);
        }
        return mapamt;
    }

    /**
     * The result holds one key for each core bill ID on this document's rows, and no others, since
     * both queries filter on those IDs. Example: other applications 500 with 100 locked, payment
     * bills 200, own rows 150: with isIncluded this gives 400 + 200 + 150 = 750, and without it
     * 600.
     */
    public static Map<Long, BigDecimal> getPaymenAmt(DynamicObject dataEntity, boolean isIncluded) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        Map<Long, List<DynamicObject>> corebillRows = entry.stream().collect(Collectors.groupingBy(x -> x.getLong
                ("e_corebillid")));
        Map<Long, BigDecimal> mapamt = new HashMap<>();
        List<QFilter> qFilters = new ArrayList<>();
        //其中付款申请单的付款金额，要先减去lockedamt
        qFilters.add(new QFilter("yem_naturetype.number", QCP.in, Arrays.asList("2001", "BD-0008")));
        qFilters.add(new QFilter("billstatus", QCP.in, Arrays.asList("C", "B")));
        qFilters.add(new QFilter("entry.e_corebillid", QCP.in, corebillRows.keySet()));
        // Leaves the document itself out of the query, so its own rows are counted only once, in
        // the last loop, and only under isIncluded.
        qFilters.add(new QFilter("id", QCP.not_equals, dataEntity.getLong("id")));
        DynamicObjectCollection ap_payapply = QueryServiceHelper.query("ap_payapply", "id,entry.e_applyamount " +
                "e_applyamount,entry.e_corebillid e_corebillid,entry.lockedamt lockedamt", qFilters.toArray(new QFilter[0]));
        Map<Long, List<DynamicObject>> oldPayAmt = ap_payapply.stream().collect(Collectors.groupingBy(x -> x
                .getLong("e_corebillid")));
        for (Long billId : oldPayAmt.keySet()) {
            BigDecimal payamt = oldPayAmt.get(billId).stream().map(x -> x.getBigDecimal("e_applyamount")).reduce
                    (BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lockedamt = oldPayAmt.get(billId).stream().map(x -> x.getBigDecimal("lockedamt")).reduce
                    (BigDecimal.ZERO, BigDecimal::add);
            mapamt.put(billId, payamt.subtract(lockedamt));
        }

        // The filter list is reused for the second query; clearing it drops the status and self
        // filters, so payment bills of any status are counted.
        qFilters.clear();
        qFilters.add(new QFilter("yem_naturetype.number", QCP.in, Arrays.asList("2001", "BD-0008")));
        qFilters.add(new QFilter("entry.e_corebillid", QCP.in, corebillRows.keySet()));
        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "id,entry.e_payableamt " +
                "e_payableamt,entry.e_corebillid e_corebillid", qFilters.toArray(new QFilter[0]));
        Map<Long, List<DynamicObject>> paybillAmt = cas_paybill.stream().collect(Collectors.groupingBy(x -> x
                .getLong("e_corebillid")));
        for (Long billId : paybillAmt.keySet()) {
            BigDecimal payamt = paybillAmt.get(billId).stream().map(x -> x.getBigDecimal("e_payableamt")).reduce
                    (BigDecimal.ZERO, BigDecimal::add);
            payamt = mapamt.containsKey(billId) ? mapamt.get(billId).add(payamt) : payamt;
            mapamt.put(billId, payamt);
        }
        for (Long billId : corebillRows.keySet()) {
            BigDecimal payamt = corebillRows.get(billId).stream().map(x -> x.getBigDecimal("e_applyamount")).reduce
                    (BigDecimal.ZERO, BigDecimal::add);
            // With isIncluded false the own rows add zero, but the key is still put, so every core
            // bill of this document appears in the result.
            payamt = isIncluded ? payamt : BigDecimal.ZERO;
            payamt = mapamt.containsKey(billId) ? mapamt.get(billId).add(payamt) : payamt;
            mapamt.put(billId, payamt);
        }

        return mapamt;
    }
}

/*
 * Validates refund-type payment applications on submit, and only when the nature number is
 * BD-0013, BD-0008 or BD-0004; other natures pass unchecked. The entry rows are totalled per
 * receipt entry, per purchase contract or agreement, and per sales contract or agreement. Each
 * total is then compared with what can still be refunded. The nature number selects a receipt
 * nature number, which filters the receipt-side queries. Every shortfall adds an error message to
 * the document.
 */
package yem.shmjs.cn.bill.payapply.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.YEM;

/**
 * @Description 付款退系列单据提交校验
 **/
public class PayReturnSubmitValidator extends AbstractValidator
{
    @Override
    public void validate()
    {
        for (ExtendedDataEntity extendedData : this.getDataEntities())
        {
            // 退款校验
            refundVerification(extendedData);
        }
    }


    /**
     * 退款校验
     *
     * @param extendedData 扩展数据对象
     */
    public void refundVerification(ExtendedDataEntity extendedData)
    {
        DynamicObject dataEntity = extendedData.getDataEntity();
        DynamicObject naturetype = (DynamicObject) dataEntity.get("yem_naturetype");
        // A missing nature becomes an empty string, which matches none of the listed numbers, so
        // the document is skipped.
        String natureTypeNumber = naturetype != null ? naturetype.getString("number") : "";
        if (Arrays.asList("BD-0013", "BD-0008", "BD-0004").contains(natureTypeNumber))
        {
            // 根据性质判断条件，获取收付款单性质（收款单性质）
            String recNatureNumber = "BD-0013".equals(natureTypeNumber) ? "1001"
                    : "BD-0008".equals(natureTypeNumber) ? "BD-0005"
                    : "BD-0004".equals(natureTypeNumber) ? "BD-0006" : "";
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entry");
            // 根据uav6_recentryid分组做合计,判断付款金额是否大于可退款金额 的合计
            Map<Long, List<DynamicObject>> recEntryIdMap = rows.stream().filter(x -> YEM.isNotEmpty(x.getLong("uav6_recentryid"))).collect(
                    Collectors.groupingBy(x -> x.getLong("uav6_recentryid")));
            for (Long entryId : recEntryIdMap.keySet())
            {
                // 查询收款单分录的可退款金额
                DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill",
                        "entry.yem_canrecamt yem_canrecamt",
                        new QFilter[]{new QFilter("entry", "=", entryId),
                                new QFilter("id", "=", recEntryIdMap.get(entryId).get(0).getLong("uav6_recid"))});
                // No matching receipt row leaves the sum at zero, so any positive refund in the
                // group fails the check.
                BigDecimal canRecamt = cas_recbill.stream().map(x -> x.getBigDecimal("yem_canrecamt")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
                BigDecimal amt = recEntryIdMap.get(entryId)
                        .stream().map(x -> x.getBigDecimal("e_applyamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // For example, a refundable amount of 500 against rows of 300 and 250 gives 550 >
                // 500, and the error names the first row's receipt bill number.
                if (amt.compareTo(canRecamt) > 0)
                {
                    this.addErrorMessage(extendedData,
                            String.format("收款处理单号：%s 剩余可退款金额不足，请检查。",
                                    recEntryIdMap.get(entryId).get(0).getString("uav6_recbillno")));
                }
            }

            // 根据 采购合同 分组做合计
            Map<Long, List<DynamicObject>> purBillnoMap = rows.stream().filter(x -> x.getDynamicObject("yem_purbillno") != null)
                    .collect(
                            Collectors.groupingBy(x -> x.getDynamicObject("yem_purbillno").getLong("id")));
            for (Long id : purBillnoMap.keySet())
            {
                purContractAmt(id, extendedData, purBillnoMap.get(id), "entry.yem_purbillno", natureTypeNumber,
                        recNatureNumber);
            }

            // 根据 采购协议 分组做合计
            Map<Long, List<DynamicObject>> purAgreeMap = rows.stream()
                    .filter(x -> x.getDynamicObject("yem_puragree") != null && x.getDynamicObject("yem_purbillno") == null)
                    .collect(
                            Collectors.groupingBy(x -> x.getDynamicObject("yem_puragree").getLong("id")));
            for (Long id : purAgreeMap.keySet())
            {
                purContractAmt(id, extendedData, purAgreeMap.get(id), "entry.yem_puragree", natureTypeNumber, recNatureNumber);
            }

            // 根据 销售合同 分组做合计
            Map<Long, List<DynamicObject>> saleBillnoMap = rows.stream().filter(x -> x.getDynamicObject("yem_salebillno") != null)
                    .collect(
                            Collectors.groupingBy(x -> x.getDynamicObject("yem_salebillno").getLong("id")));
            for (Long id : saleBillnoMap.keySet())
            {
                // The sales check receives the bare field key and adds the "entry." prefix itself,
                // because it also compares the key with "yem_saleagree". The purchase calls pass
                // the prefixed key directly.
                saleContractAmt(id, extendedData, saleBillnoMap.get(id), "yem_salebillno", natureTypeNumber, recNatureNumber);
            }

            // 根据 销售协议 分组做合计
            Map<Long, List<DynamicObject>> saleAgreeMap = rows.stream().filter(x -> x.getDynamicObject("yem_saleagree") != null
                            && x.getDynamicObject("yem_salebillno") == null)
                    .collect(Collectors.groupingBy(x -> x.getDynamicObject("yem_saleagree").getLong("id")));
            for (Long id : saleAgreeMap.keySet())
            {
                saleContractAmt(id, extendedData, saleAgreeMap.get(id), "yem_saleagree", natureTypeNumber, recNatureNumber);
            }


        }
    }


    /**
     * 销售合同退款金额与可退金额比对
     *
     * @param id                     销售合同id或协议id
     * @param extendedData           扩展数据对象
     * @param bills                  分录信息
     * @param fieldKey               销售合同或销售协议字段标识
     * @param natureTypeNumber       性质
     * @param recNatureNumber        收款单性质编码
     */
    private void saleContractAmt(Long id, ExtendedDataEntity extendedData, List<DynamicObject> bills,
                                 String fieldKey, String natureTypeNumber,
                                 String recNatureNumber)
    {
        String paramKey = "entry." + fieldKey;
        List<QFilter> qFilters = new ArrayList<>();
        // Leaves out this document's own saved copy, so its amounts come only from the in-memory
        // rows in bills and are not counted twice.
        qFilters.add(new QFilter("id", "!=", extendedData.getDataEntity().getLong("id")));
        qFilters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        qFilters.add(new QFilter(paramKey, "=", id));
        qFilters.add(new QFilter("yem_naturetype.number", "=", natureTypeNumber));
        DynamicObjectCollection ap_payapply = QueryServiceHelper.query("ap_payapply", "entry.e_applyamount e_applyamount",
                qFilters.toArray(new QFilter[]{}));
        // 除当前单据外其他付款退保证金金额合计
        BigDecimal amt = ap_payapply.stream().map(x -> x.getBigDecimal("e_applyamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 分组订单里的金额合计 + 其他付款退保证金金额合计
        BigDecimal applyAmount = bills.stream().map(x -> x.getBigDecimal("e_applyamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Demand side: this document's grouped amounts plus other submitted or audited
        // applications of the same nature on the same contract.
        amt = applyAmount.add(amt);


        // 性质为BD-0013时，累加已审核销售出库单金额
        if ("BD-0013".equals(natureTypeNumber))
        {
            // The filter list is reused, so it must be cleared before each new query.
            qFilters.clear();
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // An agreement is not referenced by outbound bills directly. The code first finds the
            // audited sales orders sourced from it, then matches outbound entries by those order
            // ids.
            if ("yem_saleagree".equals(fieldKey))
            {

                DynamicObjectCollection cnb_salorder = QueryServiceHelper.query("yem_cnb_salorder", "id",
                        new QFilter[]{new QFilter("yem_sourcebillid", "=", id), new QFilter("billstatus", "=", "C")});
                List<Long> salOrderIds = cnb_salorder.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                qFilters.add(new QFilter("billentry.yem_salescontnum.yem_billid", "in", salOrderIds));
            }
            else
            {
                qFilters.add(new QFilter("billentry.yem_salescontnum", "=", id));
            }

            // 查询已审核的销售出库单
            DynamicObjectCollection im_saloutbill = QueryServiceHelper.query("im_saloutbill",
                    "billentry.amountandtax amountandtax", qFilters.toArray(new QFilter[]{}));
            // For BD-0013 the audited outbound amounts are added to the demand side.
            amt = im_saloutbill.stream().map(x -> x.getBigDecimal("amountandtax"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).add(amt);
        }

        // Supply side, part one: receivables in status C or D whose entry nature equals the mapped
        // receipt nature.
        qFilters.clear();
        qFilters.add(new QFilter(paramKey, "=", id));
        qFilters.add(new QFilter("entry.yem_naturetype_e.number", "=", recNatureNumber));
        qFilters.add(new QFilter("billstatus", "in", Arrays.asList("C", "D")));
        // 获取应收款金额合计
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt e_receivableamt",
                qFilters.toArray(new QFilter[]{}));
        BigDecimal recAmt = cas_recbill.stream().map(x -> x.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);


        // Supply side, part two: received bills in status B or C with the same nature are added to
        // the receivables.
        qFilters.clear();
        qFilters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        qFilters.add(new QFilter("yem_natureofpt.number", "=", recNatureNumber));
        qFilters.add(new QFilter(paramKey, "=", id));

        // 获取收款单金额合计
        DynamicObjectCollection ar_receivedbill = QueryServiceHelper.query("ar_receivedbill", "entry.e_amount e_amount",
                qFilters.toArray(new QFilter[]{}));
        recAmt = ar_receivedbill.stream().map(x -> x.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add).add(recAmt);

        // For example, demand 1200 against receivables plus receipts of 1000 fails. BD-0004
        // reports an insufficient refundable deposit; the other natures report insufficient
        // refundable goods payment.
        if (amt.compareTo(recAmt) > 0)
        {
            if ("BD-0004".equals(natureTypeNumber))
            {
                this.addErrorMessage(extendedData, "当前合同可退保证金不足，不允许提交。");
            }
            else
            {
                this.addErrorMessage(extendedData, "当前合同可退货款不足，不允许提交。");
            }
        }

    }


    /**
     * 采购合同退款金额与其引用单据金额比对
     *
     * @param id               采购合同id或协议id
     * @param extendedData     扩展数据对象
     * @param bills            分录信息
     * @param fieldId          收款单中单据字段
     * @param natureTypeNumber 性质
     * @param recNatureNumber  收款单性质编码
     */
    private void purContractAmt(Long id, ExtendedDataEntity extendedData, List<DynamicObject> bills,
                                String fieldId, String natureTypeNumber,
                                String recNatureNumber)
    {
        // Demand side, as in the sales check: other submitted or audited applications of the same
        // nature on this contract or agreement, excluding this document.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        qFilters.add(new QFilter("yem_naturetype.number", "=", natureTypeNumber));
        qFilters.add(new QFilter("id", "!=", extendedData.getDataEntity().getLong("id")));
        qFilters.add(new QFilter(fieldId, "=", id));
        DynamicObjectCollection payapply = QueryServiceHelper.query("ap_payapply", "entry.e_applyamount e_applyamount",
                qFilters.toArray(new QFilter[]{}));
        // 除当前单据外其他付款退保证金金额合计
        BigDecimal amt = payapply.stream().map(x -> x.getBigDecimal("e_applyamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 分组订单里的金额合计 + 其他付款退保证金金额合计
        amt = bills.stream().map(x -> x.getBigDecimal("e_applyamount")).reduce(BigDecimal.ZERO, BigDecimal::add).add(amt);

        // Purchase refunds are compared only with receivables. Received bills and outbound amounts
        // are not added here.
        qFilters.clear();
        qFilters.add(new QFilter("billstatus", "in", Arrays.asList("C", "D")));
        qFilters.add(new QFilter(fieldId, "=", id));
        qFilters.add(new QFilter("entry.yem_naturetype_e.number", "=", recNatureNumber));
        // 获取应收款金额合计
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt e_receivableamt",
                qFilters.toArray(new QFilter[]{}));
        BigDecimal recAmt = cas_recbill.stream().map(x -> x.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (amt.compareTo(recAmt) > 0)
        {
            // The deposit wording is used whatever the nature number is.
            this.addErrorMessage(extendedData, "当前合同可退保证金不足，不允许提交。");
        }
    }

}

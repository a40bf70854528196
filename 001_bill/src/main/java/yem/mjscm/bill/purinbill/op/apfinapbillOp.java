/*
 * Adjusts a counterparty's credit after an operation's transaction has run. It handles only bills
 * whose bill type name equals a fixed text and whose asstact passes WhetherMaincrapps with "B".
 * For each such bill it loads cal_purwfrecord records that reference the bill number and sums
 * their amounts into amt and sfamt. It then calls CreditapplyforUtils consumes, releases and
 * quireRemainLiness in an order set by the operation key: audit, unaudit or occupyorrelease. A
 * KDBizException is thrown when no records exist or when the remaining credit is below the amount
 * to be consumed.
 */
package yem.mjscm.bill.purinbill.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

public class apfinapbillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the operation load the fields read later, including billtypeid, which
        // the billtypeid.name lookup needs.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("currency");
        fieldKeys.add("bizdate");
        fieldKeys.add("asstact");
        fieldKeys.add("billtypeid");
        fieldKeys.add("detailentry");
        fieldKeys.add("pricetax");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The primary key is used only by the IsitGenerateds checks in occupyorrelease.
            Long pkValue = (Long) dataEntity.getPkValue();
            String billtypeid = dataEntity.getString("billtypeid.name");
            // Bills of any other type are skipped entirely.
            if ("标准采购应付".equals(billtypeid)){
                try {
                    // The thread waits three seconds before any record is read for this bill.
                    Thread.sleep(3000);
                    String billno  = dataEntity.getString("billno");
                    DynamicObject asstact = dataEntity.getDynamicObject("asstact");
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // Credit is adjusted only when WhetherMaincrapps returns true for asstact with
                    // "B". Otherwise the bill is left alone.
                    boolean hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(asstact, "B");
                    if (hasCreditLine) {
                        String billstatus = dataEntity.getString("billstatus");
                        BigDecimal amt= BigDecimal.ZERO;
                        BigDecimal sfamt = BigDecimal.ZERO;
                        // amt sums the header amounts and sfamt the entry amounts across all
                        // loaded records.
                        DynamicObject[] ap_verifyrecord = BusinessDataServiceHelper.load("cal_purwfrecord", "verifytaxamount,entry.e_verifytaxamount", new QFilter[]{new QFilter("entry.e_billno","=",billno)});
                        // For example, take two records with header amounts 100 and 50 and entry
                        // amounts 60, 40 and 50. This gives amt 150 and sfamt 150.
                        if (ap_verifyrecord.length>0){
                            for (DynamicObject dynamicObject : ap_verifyrecord) {
                                amt  = amt.add(dynamicObject.getBigDecimal("verifytaxamount"));
                                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
                                for (DynamicObject entryRow : entry) {
                                    sfamt = sfamt.add(entryRow.getBigDecimal("e_verifytaxamount"));
                                }
                            }
                        }
                        else {
                            throw new KDBizException("采购核销记录未生成，请检查!");
                        }
                        // Any operation key other than the three below changes no credit.
                        switch (operationKey) {
                            // Remaining credit must cover amt; an equal balance will do. On audit
                            // the credit is consumed first and then released.
                            case "audit":
                                //审批通过
                                //消耗本次交易总额 释放金额 实付金额
                                BigDecimal syamt = CreditapplyforUtils.quireRemainLiness("B", asstact, currency);
                                // For example, with a remaining credit of 200 and amt 150, the
                                // code consumes 150 and then releases sfamt. A remaining credit of
                                // 140 makes it throw instead.
                                if (syamt.compareTo(amt)>=0 ){
                                    CreditapplyforUtils.consumes(dataEntity, "B", asstact, currency, amt);
                                    CreditapplyforUtils.releases(dataEntity, null, asstact, sfamt, currency);
                                }else {
                                    throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
                                }
                                break;
                            case "unaudit":
                                //反审批
                                //释放金额 消耗本次交易总额
                                // Unaudit undoes audit: it releases amt and then occupies sfamt again.
                                CreditapplyforUtils.releases(dataEntity, null, asstact, amt, currency);
                                // The remaining credit is queried again after the release, so the
                                // check includes the amount just released.
                                syamt = CreditapplyforUtils.quireRemainLiness("B", asstact, currency);
                                if (syamt.compareTo(sfamt)>=0 ){
                                    CreditapplyforUtils.consumes(dataEntity, "B", asstact, currency, sfamt);
                                }else {
                                    throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
                                }
                                break;
                            case "occupyorrelease":
                                //占用
                                //消耗本次交易总额，释放金额
                                boolean canOccupy = CreditapplyforUtils.IsitGenerateds(pkValue, null, asstact, "A");
                                boolean canRelease = CreditapplyforUtils.IsitGenerateds(pkValue, null, asstact, "B");
                                // Only status C acts here. Consuming also requires that no record
                                // of kind A exists yet. Releasing happens only if no record of
                                // kind B exists yet.
                                if ("C".equals(billstatus)){
                                    syamt = CreditapplyforUtils.quireRemainLiness("B", asstact, currency);
                                    // The same shortage message is thrown when canOccupy is false,
                                    // even if the credit would be enough.
                                    if (syamt.compareTo(amt)>=0 && canOccupy ){
                                        CreditapplyforUtils.consumes(dataEntity, "B", asstact, currency, amt);
                                        if (canRelease){
                                            CreditapplyforUtils.releases(dataEntity, null, asstact, sfamt, currency);
                                        }
                                    }else {
                                        throw new KDBizException("客商为"+asstact.getString("name")+"的授信额度不足，请检查!");
                                    }
                                }
                                break;
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

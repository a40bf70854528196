/*
 * Checks each payment application against counterparty credit and, for purchase contracts, against
 * received goods. First, purchase inbound totals are summed per settlement counterparty. Then the
 * entry rows are grouped by core bill id. For each group that is a purchase contract, the code
 * reads whether a credit line exists and how much credit remains, and checks for a matching
 * third-party collection/payment record. It then adds messages according to the contract's
 * relationship code, "A" or "B". Contracts whose payment exceeds their received amount are
 * gathered across all groups into one warning, which also sets the overpay fields on the document.
 */
package yem.shmjs.cn.bill.payapply.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.shmjs.cn.bill.payapply.util.PayUtil;
import yem.shmjs.cn.util.ContractPayReceUtil;
import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/**
 * @Description 信用管控验证器
 **/
public class PayCreditValidatorOp extends AbstractValidator
{
    @Override
    public void validate()
    {
        for (ExtendedDataEntity extendedData : this.getDataEntities())
        {
            DynamicObject dataEntity = extendedData.getDataEntity();
            DynamicObject yem_naturetype = (DynamicObject) dataEntity.get("yem_naturetype");
            // Payment amount per counterparty, keyed by counterparty id; it is read later with the
            // settlement counterparty's id to give payamt.
            Map<Long, BigDecimal> mapamt = PayUtil.getAsstactAmt(dataEntity, false);
            DynamicObject paycurrency = (DynamicObject) dataEntity.get("paycurrency");
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            // Inbound total per settlement counterparty id, used only by the relationship "B"
            // check. For example, two rows settled to id 10 with inbound totals 100 and 50 end as
            // {10: 150}.
            Map<Long, BigDecimal> purinamts = new HashMap<>();
            for (DynamicObject row : entry)
            {
                DynamicObject yem_purbillno = (DynamicObject) row.get("yem_purbillno");
                DynamicObject settlement = row.getDynamicObject("uav6_settlement");
                BigDecimal purinamt = BigDecimal.ZERO;
                // A row without a purchase order number still adds its settlement key, with zero,
                // so the later lookup by that id finds an entry.
                if (yem_purbillno != null)
                {
                    // 查询已审核的采购入库单
                    DynamicObject[] im_purinbills = BusinessDataServiceHelper.load(
                            "im_purinbill", "billentry.amountandtax",
                            new QFilter[]{new QFilter("billentry.mainbillnumber", "=", yem_purbillno.getString("number")).and(
                                    "billstatus", "=", "C")});
                    for (DynamicObject bill : im_purinbills)
                    {
                        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                        for (DynamicObject billRow : billentry)
                        {
                            purinamt = purinamt.add(billRow.getBigDecimal("amountandtax"));
                        }
                    }

                }
                // Rows sharing a settlement counterparty accumulate into one total instead of
                // overwriting each other.
                if (purinamts.containsKey(settlement.getLong("id")))
                {
                    BigDecimal b = purinamts.get(settlement.getLong("id"));
                    purinamts.put(settlement.getLong("id"), b.add(purinamt));
                }
                else
                {
                    purinamts.put(settlement.getLong("id"), purinamt);
                }
            }
            // Rows with the same core bill id are checked once as a group. The group's first row
            // supplies the settlement counterparty, object counterparty, purchase order and
            // counterparty type.
            Map<Long, List<DynamicObject>> corebillRows = entry.stream().collect(
                    Collectors.groupingBy(x -> x.getLong("e_corebillid")));
            List<String> message = new ArrayList<>();
            for (Long billid : corebillRows.keySet())
            {
                // 往来单位
                DynamicObject asstact = corebillRows.get(billid).get(0).getDynamicObject("uav6_settlement");
                DynamicObject e_asstact = corebillRows.get(billid).get(0).getDynamicObject("e_asstact");
                DynamicObject yem_purbillno = corebillRows.get(billid).get(0).getDynamicObject("yem_purbillno");
                //信控模块是否已维护当前客商
                boolean hasCreditLine = false;
                //合同付款金额
                Map<Long, BigDecimal> paymenAmt = PayUtil.getPaymenAmt(dataEntity, true);
                String e_asstacttype = corebillRows.get(billid).get(0).getString("e_asstacttype");
                //信用余额
                BigDecimal creditamt = BigDecimal.ZERO;
                // Customers are queried with code "A" and suppliers with "B". Any other
                // counterparty type leaves hasCreditLine false and creditamt at zero.
                if ("bd_customer".equals(e_asstacttype))
                {
                    //查询信控模块是否已存在当前客商
                    hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(asstact, "A");
                    creditamt = CreditapplyforUtils.quireRemainLiness("A", asstact, paycurrency);
                }
                if ("bd_supplier".equals(e_asstacttype))
                {
                    //查询信控模块是否已存在当前客商
                    hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(asstact, "B");
                    creditamt = CreditapplyforUtils.quireRemainLiness("B", asstact, paycurrency);
                }
                // Active (status "C") records for this counterparty type and object counterparty;
                // a non-empty result can switch off the credit checks below.
                DynamicObject[] dsfsfkksba = BusinessDataServiceHelper.load("uav6_bd_dsfsfkksba", "id",
                        new QFilter[]{new QFilter("uav6_cusorsupn", "=", e_asstacttype).and("uav6_tradername.id", "=",
                                e_asstact.getPkValue()
                        ).and("status", "=", "C")});
                //结算客商对应的付款主体金额
                BigDecimal payamt = mapamt.get(asstact.getLong("id"));
                // Core bill ids that are not purchase contracts get no check at all, and neither
                // does a relationship code other than "A" or "B".
                if (QueryServiceHelper.exists("yem_cnb_purcontract", billid))
                {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billid, "yem_cnb_purcontract");
                    String relationship = bill.getString("uav6_relationship");
                    // 结算客商与对象客商不同且对象客商设置了代收付时，不走信控管控
                    Boolean dsf = true;

                    switch (relationship)
                    {
                        case "A":
                            // Ids are compared as numbers: the record only matters when the
                            // settlement and object counterparties differ.
                            if (asstact.getLong("id") != e_asstact.getLong("id") && dsfsfkksba.length > 0)
                            {
                                dsf = false;
                            }
                            // With a purchase order and no credit line, the document is told to
                            // apply for credit first. The break then skips the remaining-credit
                            // check for this contract.
                            if (yem_purbillno != null && !hasCreditLine && dsf)
                            {
                                this.addMessage(extendedData,
                                        String.format("该客商未维护客商授信,请先维护客商授信申请！"));
                                break;
                            }
                            if (yem_naturetype != null && dsf)
                            {
                                String naturetype = yem_naturetype.getString("number");
                                // Fires only when a credit line exists, the nature number is one
                                // of the six listed, and remaining credit is below the payment.
                                // For example, creditamt 800 against payamt 1000 gives compareTo <
                                // 0 and a shortage message.
                                if (hasCreditLine && ("2001".equals(naturetype) || "BD-0013".equals(naturetype)
                                        || "BD-0008".equals(naturetype)
                                        || "BD-0004".equals(naturetype) || "BD-0003".equals(
                                        naturetype) || "BD-0002".equals(naturetype)) && creditamt.compareTo(payamt) < 0
                                        && ("bd_customer".equals(
                                        e_asstacttype) || "bd_supplier".equals(e_asstacttype)))
                                {
                                    this.addMessage(extendedData,
                                            String.format("客商为%s的授信额度不足，请检查。", asstact.getString("name"))
                                    );
                                }
                            }
                            break;
                        case "B":
                            // 获取合同下的收货金额
                            BigDecimal inHouseAmt = ContractPayReceUtil.getInHouseAmt("yem_cnb_purcontract", billid);
                            // Payment amount for this contract, from the contract-keyed map.
                            BigDecimal payAmt = paymenAmt.get(billid);
                            // 合同本次付款金额＞合同的收货金额时，记录合同号
                            if (inHouseAmt.compareTo(payAmt) < 0)
                            {
                                message.add(bill.getString("billno"));
                            }

                            if (asstact.getLong("id") != e_asstact.getLong("id") && dsfsfkksba.length > 0)
                            {
                                dsf = false;
                            }

                            // Unlike case "A", a missing credit line is reported only when the
                            // counterparty's inbound total is also below its payment. For example,
                            // inbound 300 against payment 500 with no credit line reports a
                            // shortage.
                            if (yem_purbillno != null && purinamts.get(asstact.getLong("id")).compareTo(payamt) < 0
                                    && !hasCreditLine && dsf)
                            {
                                this.addMessage(extendedData, String.format("该客商授信额度不足！"));
                                break;
                            }
                            if (yem_naturetype != null && dsf)
                            {
                                String naturetype = yem_naturetype.getString("number");
                                if (hasCreditLine && ("2001".equals(naturetype) || "BD-0013".equals(naturetype)
                                        || "BD-0008".equals(naturetype)
                                        || "BD-0004".equals(naturetype) || "BD-0003".equals(
                                        naturetype) || "BD-0002".equals(naturetype)) && creditamt.compareTo(payamt) < 0
                                        && ("bd_customer".equals(
                                        e_asstacttype) || "bd_supplier".equals(e_asstacttype)))
                                {
                                    this.addMessage(extendedData,
                                            String.format("客商为%s的授信额度不足，请检查。", asstact.getString("name"))
                                    );
                                }
                            }
                            break;
                    }
                }
            }
            // After all contracts: one warning listing every contract that exceeds its received
            // amount, and the overpay flag set from it.
            if (message.size() > 0)
            {
                String format = String.format("采购合同号：%s，超出收货金额，请检查。", String.join(",", message));
                this.addWarningMessage(extendedData, format);
                // The same text is stored on the document so the overpay reason stays with it.
                dataEntity.set("uav6_isoverpay", true);
                dataEntity.set("uav6_overpayamt", format);
            }
            else
            {
                // Clears any flag and text left by an earlier validation when no contract is over
                // its received amount.
                dataEntity.set("uav6_isoverpay", false);
                dataEntity.set("uav6_overpayamt", "");
            }
        }
    }


}

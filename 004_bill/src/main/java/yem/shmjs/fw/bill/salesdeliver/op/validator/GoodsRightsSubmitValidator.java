/*
 * Checks a sales delivery bill on submit against contract receipts and customer credit, adding
 * messages that stop the submit. For each bill it reads the contract's relationship, billkey and
 * id, and the amount. When the customer and org are set, it also reads whether a type "A" main
 * credit line exists and, if the currency is also set, the remaining type "A" balance. Bills with
 * a payer are skipped. Relationship "A" compares contract receipts against the total delivered,
 * relationship "B" checks the credit balance, and any other relationship adds no message.
 */
package yem.shmjs.fw.bill.salesdeliver.op.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.shmjs.cn.util.ContractPayReceUtil;
import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/**
 * 销售发货单提交校验：合同收款金额与客商授信额度
 */
public class GoodsRightsSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        /* 校验规则1：源合同收款 + 源合同售卖金额 >= 销售金额
         * 校验规则2：销售金额 <= 客商可用余额
         */
        ContractPayReceUtil contractPayReceUtil = new ContractPayReceUtil();
        // Only the submit key is checked; every other key reaches default and adds nothing.
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 单据
            DynamicObject bill = dataEntity.getDataEntity();
            //代发客商
            DynamicObject payer = bill.getDynamicObject("uav6_payer");
            // 合同
            DynamicObject yemSalescontnum = bill.getDynamicObject("yem_salescontnum");
            // Without a contract the relationship stays empty, so neither the "A" nor the "B"
            // branch runs and no message is added.
            String relationship = "";
            String billkey = "";
            Long billid = 0L;
            if (null != yemSalescontnum) {
                // 合同关系
                relationship = yemSalescontnum.getString("uav6_relationship");
                //获取billkey
                billkey = yemSalescontnum.getString("yem_billkey");
                //获取合同id
                billid = yemSalescontnum.getLong("yem_billid");
            }
            //获取金额
            BigDecimal amt = bill.getBigDecimal("yem_amounttaxbase");
            //获取客商信息
            DynamicObject yemCustomer = bill.getDynamicObject("yem_customer");
            //获取组织信息
            DynamicObject org = bill.getDynamicObject("org");
            //币别
            DynamicObject yemFromcurr = bill.getDynamicObject("yem_fromcurr");
            String customerName = "";
            //全款可用
            boolean hasCreditLine = false;
            // 掉用额度余额接口，获取额度余额
            BigDecimal remainLines = BigDecimal.ZERO;
            // remainLines stays zero when the currency is missing. Example: with a credit line and
            // amount 500, the check then reports a shortfall of 500.00.
            if (null != yemCustomer && null != org) {
                customerName = yemCustomer.getLocaleString("name").getLocaleValue();
                //判断客商在额度查询是否有主额度，如果有，则查询返回全款可用，如果没有，则按照安全额度进行校验
                hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yemCustomer, "A");
                if (null != yemFromcurr) {
                    remainLines = CreditapplyforUtils.quireRemainLiness("A", yemCustomer, yemFromcurr);
                }
            }
            switch (operateKey) {
                case "submit" :
                    // 补充判断，如果存在代发或二级代销客商，则需要同发货业务一致，不再进行校验
                    if (YEM.isNotEmpty(payer)) {
                        break;
                    }
                    //判断合同关系来确认可用额度校验逻辑
                    if ("A".equals(relationship)) {//上游
                        // 校验规则1：源合同收款 + 源合同售卖金额(包括变更后) >= （源合同 + 源合同关联发货单(包括变更后)) == 销售金额
                        // 合同总收款金额（本币）
                        BigDecimal saleReceipt = ContractPayReceUtil.getSaleReceipt(billkey, billid, true);
                        // 合同关联收款单金额（已收款）
                        BigDecimal receipt = getSaleReceipt(yemSalescontnum.getLong("id"));
                        // 合同总收款金额
                        saleReceipt = saleReceipt.add(receipt);

                        // 销售金额
                        BigDecimal totalAmt = BigDecimal.ZERO;
                        // Receipts come from the contract utility plus this class's receipt-bill
                        // sum. Delivered is the sum of yem_amounttaxbase over all delivery bills
                        // on the same core contract whose status is not "A", plus this bill's
                        // amount.
                        String fwbSalesdeliverField = String.join(",", DynamicObjectUtil.addFieldKey("yem_fwb_salesdeliver", true));
                        QFilter qFilter = new QFilter("billstatus", "!=", "A");
                        // 核心源合同key
                        qFilter.and("yem_corebillkey", "=", billkey);
                        // 核心源合同主键Id
                        qFilter.and("yem_corebillid", "=", billid);
                        DynamicObject[] yemFwbSalesdelivers = BusinessDataServiceHelper.load("yem_fwb_salesdeliver", fwbSalesdeliverField, qFilter.toArray());
                        for (DynamicObject yemFwbSalesdeliver : yemFwbSalesdelivers) {
                            totalAmt = totalAmt.add(yemFwbSalesdeliver.getBigDecimal("yem_amounttaxbase"));
                        }

                        // 累加本次
                        totalAmt = totalAmt.add(amt);

                        // 差额（保留两位小数、四舍五入）
                        BigDecimal difference = totalAmt.subtract(saleReceipt).setScale(2, RoundingMode.HALF_UP);

                        // 规则1：合同收款不足时添加校验信息，阻止提交
                        if (hasCreditLine) {
                          // With a credit line both the receipt and the balance checks run and
                          // each can add its own message; without one, only receipts are checked.
                          if (saleReceipt.compareTo(totalAmt) < 0) {
                              this.addMessage(dataEntity, String.format("合同收款金额不足，差%s，请检查后重试！", difference));
                          }
                          if (remainLines.compareTo(amt) < 0) {
                              this.addMessage(dataEntity, String.format("客商可用额度不足，差%s，请检查后重试！", amt.subtract(remainLines).setScale(2, RoundingMode.HALF_UP)));
                          }
                        } else {
                            if (saleReceipt.compareTo(totalAmt) < 0) {
                                this.addMessage(dataEntity, String.format("合同收款金额不足，差%s，请检查后重试！", difference));
                            }
                        }
                    } else if ("B".equals(relationship)) {//下游
                        //剩余可用授信
                        if (hasCreditLine) {
                          // The shortfall is the amount minus the remaining balance, rounded
                          // half-up to two places.
                          if (remainLines.compareTo(amt) < 0) {
                              this.addMessage(dataEntity, String.format("客商" + customerName + "可用授信额度不足，差%s，请检查后重试！", amt.subtract(remainLines).setScale(2, RoundingMode.HALF_UP)));
                          }
                        } else {
                            // For relationship "B", no credit line always blocks the submit,
                            // whatever the amount.
                            this.addMessage(dataEntity, "本次发货存在授信占用情况，请先进行授信申请！");
                        }
                    }
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * 收款单查询
     */
    public static BigDecimal getSaleReceipt(Long salescontnumId)
    {
        // Sums entry e_amount over receipt bills in status C whose entry yem_salebillno equals the
        // contract id and whose yem_natureofpt number is "1001". The query returns one row per
        // entry, so each entry counts once, and no match gives ZERO.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("entry.yem_salebillno", "=", salescontnumId));
        qFilters.add(new QFilter("yem_natureofpt.number", "=", "1001"));
        DynamicObjectCollection ar_receivedbill = QueryServiceHelper.query("ar_receivedbill", "id,entry.e_amount e_amount", qFilters.toArray(new QFilter[0]));
        return ar_receivedbill.stream().map(x -> x.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}

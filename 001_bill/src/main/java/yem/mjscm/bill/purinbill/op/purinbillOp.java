/*
 * Adjusts a supplier's credit before an operation's transaction runs. It does this only when the
 * supplier passes WhetherMaincrapps with "B". The bill total is the sum of amountandtax over the
 * billentry rows. On audit that total is released, and on unaudit it is consumed. On
 * occupyorrelease it is either released or consumed, depending on billstatus and on whether
 * records of kind A or B already exist. For unaudit, a validator first compares the remaining
 * credit with the same total. getAsstactAmt is shared by the operation handler and the validator.
 */
package yem.mjscm.bill.purinbill.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

public class purinbillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("org");
        fieldKeys.add("settlecurrency");
        fieldKeys.add("biztime");
        fieldKeys.add("supplier");
        fieldKeys.add("amountandtax");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The primary key is used only by the IsitGenerateds checks in occupyorrelease.
            Long pkValue = (Long) dataEntity.getPkValue();
            String billstatus = dataEntity.getString("billstatus");
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            DynamicObject paycurrency = dataEntity.getDynamicObject("settlecurrency");
            boolean hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(supplier, "B");
            if (hasCreditLine) {
                // The total is worked out before the switch, even for operation keys that do
                // nothing with it.
                BigDecimal asstactAmt = getAsstactAmt(dataEntity);
                switch (operationKey) {
                    case "audit":
                        //审批通过
                        //释放金额 实付金额
                        CreditapplyforUtils.releases(dataEntity, null, supplier, asstactAmt, paycurrency);
                        break;
                    case "unaudit":
                        //反审批
                        //消耗本次交易总额
                        CreditapplyforUtils.consumes(dataEntity, "B", supplier, paycurrency, asstactAmt);
                        break;
                    case "occupyorrelease":
                        //占用
                        //释放金额 消耗本次交易总额
                        boolean canOccupy = CreditapplyforUtils.IsitGenerateds(pkValue, null, supplier, "A");
                        boolean canRelease = CreditapplyforUtils.IsitGenerateds(pkValue, null, supplier, "B");
                        // amt holds the remaining credit, not a bill amount. It is compared with
                        // asstactAmt only in the branch for statuses other than C.
                        BigDecimal amt = CreditapplyforUtils.quireRemainLiness("B", supplier, paycurrency);
                        // Status C only releases, and only if no record of kind B exists yet. Any
                        // other status only consumes, and only if no record of kind A exists yet. A
                        // remaining credit equal to the bill total is accepted.
                        if ("C".equals(billstatus)) {
                            if (canRelease) {
                                CreditapplyforUtils.releases(dataEntity, null, supplier, asstactAmt, paycurrency);
                            }
                        }
                        if (!("C".equals(billstatus))) {
                            if (canOccupy) {
                                // For example, a remaining credit of 80 against a total of 100
                                // throws. A remaining credit of 100 consumes the 100.
                                if (amt.compareTo(asstactAmt) < 0) {
                                    throw new KDBizException("客商为" + supplier.getString("name") + "的授信额度不足，请检查!");
                                }
                                CreditapplyforUtils.consumes(dataEntity, "B", supplier, paycurrency, asstactAmt);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Adds amountandtax over every billentry row, so rows of 30.5 and 69.5 give 100. A bill with
     * no rows gives zero.
     */
    private BigDecimal getAsstactAmt(DynamicObject dataEntity) {
        BigDecimal amt = BigDecimal.ZERO;
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject dynamicObject : entry) {
            BigDecimal amountandtax = dynamicObject.getBigDecimal("amountandtax");
            amt = amt.add(amountandtax);
        }
        return amt;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added only when the operation key is unaudit. Other operations run
        // without this check.
        String key = ((String) operateMeta.get("key"));
        if ("unaudit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity extendedData : this.getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                        DynamicObject paycurrency = dataEntity.getDynamicObject("settlecurrency");
                        BigDecimal asstactAmt = getAsstactAmt(dataEntity);
                        //检测是否配置主信用申请单
                        boolean hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(supplier, "B");
                        if (hasCreditLine) {
                            BigDecimal amt = CreditapplyforUtils.quireRemainLiness("B", supplier, paycurrency);
                            //反审核判断可授信额度合法性
                            if (amt.compareTo(asstactAmt) < 0) {
                                addMessage(extendedData, String.format("客商为%s的授信额度不足，请检查。", supplier.getString("name")));
                            }
                        }
                    }
                }
            });

        }
    }
}

/*
 * Recomputes a contract's payable and remaining amounts after its operations and saves the
 * contract again. Submit and save count the tax-inclusive amount with its tolerance, while unaudit
 * and unsubmit count it as zero, so the settled amount then sets the payable amount.
 */
package yem.shmjs.cn.bill.purcontract.opplugin.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//提交操作插件
public class ContractSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Other operation keys match no case and change nothing.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "submit":
                case "save":
                    paymenAmount(dataEntity, true);
                    break;
                case "unaudit":
                case "unsubmit":
                    paymenAmount(dataEntity, false);
                    break;
            }
        }
    }

    //计算应付金额和剩余金额

    private void paymenAmount(DynamicObject dataEntity, boolean isIncluded) {
        BigDecimal amount = dataEntity.getBigDecimal("yem_amounttax");
        BigDecimal moreorless = dataEntity.getBigDecimal("yem_moreorless");
        // yem_moreorless is read as a percentage: amounttax 1000 with moreorless 10 gives 1000 ×
        // 1.1 = 1100.
        moreorless = moreorless.divide(new BigDecimal(100));
        moreorless = moreorless.add(BigDecimal.ONE);
        amount = amount.multiply(moreorless);
        amount = isIncluded ? amount : BigDecimal.ZERO;
        BigDecimal settamt = dataEntity.getBigDecimal("uav6_settleamt");
        // Payable is the larger of that amount and the settled amount; payable 1100 with payment
        // 300 leaves 800 remaining.
        BigDecimal amt = amount.compareTo(settamt) > 0 ? amount : settamt;
        dataEntity.set("uav6_payableamt", amt);
        BigDecimal payment = dataEntity.getBigDecimal("uav6_payment");
        dataEntity.set("uav6_remainingamt", amt.subtract(payment));
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }


    /**
     * Adds the fields read and written above, so they are loaded on the data entities the
     * operation receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_amounttax");
        fieldKeys.add("yem_moreorless");
        fieldKeys.add("uav6_payableamt");
        fieldKeys.add("uav6_payment");
        fieldKeys.add("uav6_remainingamt");
        fieldKeys.add("uav6_settleamt");
    }
}

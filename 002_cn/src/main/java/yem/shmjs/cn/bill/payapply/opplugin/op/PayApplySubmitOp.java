/*
 * Keeps purchase contracts' paid and remaining amounts in step with payment applications. On
 * submit, a validator rejects any bill whose amount for a contract, as given by
 * PayUtil.getPaymenAmt, exceeds that contract's uav6_payableamt. Before the transaction, submit
 * writes the amounts computed with isIncluded true to each contract, while unaudit and unsubmit
 * write those computed with false. onPreparePropertys requests e_corebillid and e_applyamount so
 * those entry fields are loaded on the bills the plugin receives.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.shmjs.cn.bill.payapply.util.PayUtil;

public class PayApplySubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Any other operation key leaves the contracts untouched.
            switch (e.getOperationKey()){
                case "submit":
                    contractAmount(dataEntity, true);
                    break;
                case "unaudit":
                case "unsubmit":
                    contractAmount(dataEntity, false);
                    break;
            }
        }
    }

    /**
     * The map's keys are yem_cnb_purcontract ids. Each contract found has uav6_payment replaced,
     * not increased, by the mapped amount, and uav6_remainingamt set to uav6_payableamt minus that
     * amount: payable 1000 with amount 300 gives 700. Ids with no contract are skipped, and all
     * changed contracts are saved in one call, which is skipped when none changed.
     */
    private void contractAmount(DynamicObject dataEntity, boolean isIncluded) {
        Map<Long, BigDecimal> paymenAmt = PayUtil.getPaymenAmt(dataEntity, isIncluded);
        List<DynamicObject> saveList = new ArrayList<>();
        for (Long billId : paymenAmt.keySet()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, "yem_cnb_purcontract");
            if (bill != null) {
                BigDecimal amt = paymenAmt.get(billId);
                bill.set("uav6_payment", amt);
                bill.set("uav6_remainingamt", bill.getBigDecimal("uav6_payableamt").subtract(amt));
                saveList.add(bill);
            }
        }
        if (saveList.size() > 0) SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("e_corebillid");
        fieldKeys.add("e_applyamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is attached only to the submit operation; unsubmit and unaudit run without
        // this check.
        String key = (String) this.operateMeta.get("key");
        if ("submit".equals(key) ) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity extendedData : getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        Map<Long, BigDecimal> paymenAmt = PayUtil.getPaymenAmt(dataEntity, true);
                        for (Long billId : paymenAmt.keySet()) {
                            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, "yem_cnb_purcontract");
                            if (bill != null) {
                                BigDecimal amt = paymenAmt.get(billId);
                                BigDecimal payableamt = bill.getBigDecimal("uav6_payableamt");
                                // Only an amount strictly greater than the payable amount fails:
                                // payable 500 with amount 500 passes, and 500.01 fails. One
                                // message is added per offending contract, attached to the bill
                                // being submitted.
                                if (amt.compareTo(payableamt) > 0) {
                                    this.addMessage(extendedData, String.format("采购合同单据编号为%s，不允许超过【剩余可付款金额】，请检查！", bill.getString("billno")));
                                }
                            }
                        }

                    }
                }
            });
        }
    }
}

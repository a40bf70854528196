/*
 * Loads the nature type, the purchase and sales contract and agreement references, the entry apply
 * amount and the sales order fields. It also attaches PayReturnSubmitValidator to whatever
 * operation this plugin is bound to.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.shmjs.cn.bill.payapply.opplugin.validator.PayReturnSubmitValidator;

public class PayReturnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields left off this list may not be loaded on the bills the validator receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_naturetype");
        //采购合同编号
        fieldKeys.add("yem_purbillno");
        //采购主协议
        fieldKeys.add("yem_puragree");
        //销售拆单
        fieldKeys.add("yem_salebillno");
        //销售协议
        fieldKeys.add("yem_saleagree");
        //付款申请单分录申请金额
        fieldKeys.add("e_applyamount");
        //采购合同分录ID
        fieldKeys.add("uav6_recentryid");
        //销售订单id
        fieldKeys.add("uav6_recid");
        //销售订单单据编号
        fieldKeys.add("uav6_recbillno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // Added without checking the operation key, unlike PayCreditOp, so it runs for every
        // operation this plugin serves.
        args.addValidator(new PayReturnSubmitValidator());
    }
}

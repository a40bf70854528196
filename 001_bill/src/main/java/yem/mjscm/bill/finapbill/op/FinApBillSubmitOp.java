/*
 * Configures the AP bill submit operation by loading the invoice detail entry and registering the
 * validator that requires at least one invoice detail row.
 */
package yem.mjscm.bill.finapbill.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import yem.mjscm.bill.finapbill.validator.FinApBillValidator;

public class FinApBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 加载【发票明细】字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads inventry from the entities, so it must be loaded here.
        fieldKeys.add("inventry");
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        //校验【发票明细】不能为空
    	args.addValidator(new FinApBillValidator());
    }

}

/*
 * Prepares the submit operation of the fee request. It loads the contract-info and outbound-info
 * entry fields, including contract numbers and amounts. It then registers
 * SalesStatemSumitValidator so that submission is checked against them.
 */
package yem.mjscm.bill.salesstatem.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.mjscm.bill.salesstatem.validator.SalesStatemSumitValidator;

public class PursaleFeeRequestSumitOp extends AbstractOperationServicePlugIn {

    public PursaleFeeRequestSumitOp() {
        super();
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry key and its child fields are added, so these values are loaded on the entities
        // the operation receives.
        e.getFieldKeys().add("yem_sm_salesse_htxx");
        e.getFieldKeys().add("yem_sm_salesse_htxx.yem_contractno_dd");
        e.getFieldKeys().add("yem_sm_salesse_htxx.yem_amountorder");
        e.getFieldKeys().add("yem_sm_salesse_ckxx");
        e.getFieldKeys().add("yem_sm_salesse_ckxx.yem_constratnumber");
        e.getFieldKeys().add("yem_sm_salesse_ckxx.yem_amounts");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is attached to this submit operation.
        e.addValidator(new SalesStatemSumitValidator());
    }

    
}

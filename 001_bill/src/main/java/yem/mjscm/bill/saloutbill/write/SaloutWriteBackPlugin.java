/*
 * Hooks the write-back value calculation but only defers to the base class, leaving the calculated
 * values unchanged.
 */
package yem.mjscm.bill.saloutbill.write;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;

public class SaloutWriteBackPlugin extends AbstractWriteBackPlugIn {


    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }
}

/*
 * When the payer bank account changes, shows its bank account number in the payerbanknumv label,
 * formatted by StringUtils.splitString with 4 and a space. Clearing the account leaves the label
 * text as it was.
 */
package yem.shmjs.cn.bill.payapply.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;

import yem.base.common.utils.StringUtils;

public class PayBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("payeracctbank".equals(e.getProperty().getName())) {
            DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            if (payerBank != null) {
                String v_payerbanknum = StringUtils.splitString(payerBank.getString("bankaccountnumber"), 4, " ");
                ((Label) this.getControl("payerbanknumv")).setText(v_payerbanknum);
            }
        }
    }
}

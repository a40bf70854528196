/*
 * Copies the stored uav6_invoicetype into invoicetype on the form model, once when a new bill is
 * created and again after data binding, skipping the copy whenever the stored value is empty.
 */
package yem.shmjs.sys.bill.original.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

import yem.base.common.utils.YEM;

public class InvoiceOriginalFormPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String uav6_invoicetype = (String)this.getModel().getValue("uav6_invoicetype");
        if (YEM.isNotEmpty(uav6_invoicetype)){
            this.getModel().setValue("invoicetype", uav6_invoicetype);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // On bind the copy is done only for bills with status "A"; bills in any other status keep
        // invoicetype as loaded.
        if(((String)getModel().getValue("billstatus")).equals("A")){
            String uav6_invoicetype = (String)this.getModel().getValue("uav6_invoicetype");
            if (YEM.isNotEmpty(uav6_invoicetype)){
                this.getModel().setValue("invoicetype", uav6_invoicetype);
            }
        }
    }


}

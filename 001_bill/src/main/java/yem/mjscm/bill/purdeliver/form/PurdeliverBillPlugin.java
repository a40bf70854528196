/*
 * Reacts to edits on the bill form. When the uav6_materialtype field changes, it passes the
 * current view and model to OtherinBillPlugin.setMaterialType, and it ignores every other field.
 */
package yem.mjscm.bill.purdeliver.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

import yem.mjscm.bill.otherinbill.form.OtherinBillPlugin;

public class PurdeliverBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (e.getProperty().getName()) {
            case "uav6_materialtype":
                OtherinBillPlugin.setMaterialType(view, model);
                break;

        }
    }

}

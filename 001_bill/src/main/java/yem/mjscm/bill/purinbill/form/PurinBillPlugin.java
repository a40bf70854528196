/*
 * Adjusts a bill form after data binding and while it is being edited. afterBindData unlocks two
 * fields. propertyChanged sends each edited field to its own handler. exchangerate and
 * uav6_exchangerate are kept equal, so an edit to either one is copied into the other.
 * Material-type edits go to the shared OtherinBillPlugin helper. Quantity edits are checked
 * against the row's available quantity.
 */
package yem.mjscm.bill.purinbill.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

import yem.mjscm.bill.otherinbill.form.OtherinBillPlugin;

public class PurinBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // exchangerate is made editable only while billstatus is "A". Any other status leaves it
        // in the state the form already gives it.
        String billstatus = (String) model.getValue("billstatus");
        if ("A".equals(billstatus)) {
            view.setEnable(true, "exchangerate");
        }
        // qtyunit2nd is unlocked whatever the bill status is.
        this.getView().setEnable(true, "qtyunit2nd");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String name = e.getProperty().getName();
        switch (name) {
            case "exchangerate":
                // The copy is made between beginInit and endInit, so it does not fire
                // propertyChanged again. Without this, the two cases would keep triggering each
                // other. updateView is then needed because a value set in init mode is not pushed
                // to the control.
                model.beginInit();
                model.setValue("uav6_exchangerate", model.getValue("exchangerate"));
                model.endInit();
                view.updateView("uav6_exchangerate");
                break;
            case "uav6_exchangerate":
                model.beginInit();
                // This mirrors the case above in the other direction and uses the same init-mode
                // guard.
                model.setValue("exchangerate", model.getValue("uav6_exchangerate"));
                model.endInit();
                view.updateView("exchangerate");
                break;
            case "uav6_materialtype":
                OtherinBillPlugin.setMaterialType(view, model);
                break;
            case "qty":
                // Only the first entry of the change set is handled. Its row index and its old and
                // new values drive the check.
                qtyChanged(e.getChangeSet()[0], model);
                break;
            default:
                break;
        }
    }

    /**
     * 库存类型为B时，数量不能超过采购合同可用数量，超出则恢复原值并提示
     */
    private void qtyChanged(ChangeData changeData, IDataModel model) {
        // The check runs only when yem_stocktype is "B". For any other stock type, qty is accepted
        // unchanged.
        String stocktype = (String) model.getValue("yem_stocktype");
        if (!"B".equals(stocktype)) {
            return;
        }
        int index = changeData.getRowIndex();
        BigDecimal enableqty = (BigDecimal) model.getValue("uav6_enableqty", index);
        // An available quantity of zero turns the limit off, so any quantity is accepted.
        if (enableqty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal qty = (BigDecimal) changeData.getNewValue();
        // For example, with uav6_enableqty 10 and a new qty of 12, the row's qty is set back to
        // its old value and the tip shows "10.00". A new qty of exactly 10 is accepted.
        if (qty.compareTo(enableqty) > 0) {
            model.setValue("qty", changeData.getOldValue(), index);
            getView().showTipNotification(String.format("超出采购合同可用数量！可用数量：%s", enableqty.setScale(2, RoundingMode.HALF_UP)));
        }
    }
}

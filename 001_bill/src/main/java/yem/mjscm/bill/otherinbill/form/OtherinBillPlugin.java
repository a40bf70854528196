/*
 * Keeps a text field in step with the combo field uav6_materialtype: on each change of that combo,
 * the display name of the selected item is copied into uav6_materialtypetext.
 */
package yem.mjscm.bill.otherinbill.form;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;

public class OtherinBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (e.getProperty().getName()) {
            case "uav6_materialtype":
                setMaterialType(view,model);
                break;
        }
    }
    public static void setMaterialType(IFormView view,IDataModel model) {
        // Reads the options from the combo control's property, not from the model, so the text
        // copied is the configured display name for the stored value.
        List<ValueMapItem> valueMapItems = ((ComboProp)((ComboEdit)view.getControl("uav6_materialtype")).getProperty()).getComboItems();
        // If no item matches, for example when the combo is cleared to null, the loop ends without
        // writing and the text field keeps its previous value.
        for(ValueMapItem valueMapItem : valueMapItems) {
            //如果名字的值和当前选择的值一样，那么修改计算字段为名字的值。
            if(valueMapItem.getValue().equals(model.getValue("uav6_materialtype"))) {
                model.setValue("uav6_materialtypetext",valueMapItem.getName());
                break;
            }
        }
    }
}

/*
 * Narrows the sales delivery picker on this bill's form to deliveries of the bill's own org and
 * department. registerListener subscribes this plugin to the F7 event of uav6_salesdeliverno, and
 * beforeF7Select routes that event by field name. salesdelivernoF7Select reads org and
 * yem_department from the model and sets them as the list filter.
 */
package yem.mjscm.bill.transap.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TransapBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        RefBillEdit uav6_salesdeliverno = this.getView().getControl("uav6_salesdeliverno");
        // The control may be absent from the layout, so the listener is attached only when it is
        // found.
        if (uav6_salesdeliverno != null) {
            uav6_salesdeliverno.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only uav6_salesdeliverno is handled; picks on other fields keep their default list.
        switch (key) {
            case "uav6_salesdeliverno": {
                salesdelivernoF7Select(e);
            }
            break;
        }
    }

    private void salesdelivernoF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();

        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // 部门
        DynamicObject department = (DynamicObject) model.getValue("yem_department");
        // An empty org or yem_department is taken as id 0, which no delivery has, so the picker
        // offers deliveries only once both are filled.
        QFilter filter = new QFilter("org", "=", org == null ? 0L : org.getPkValue());
        filter.and(new QFilter("yem_department", "=", department == null ? 0L : department.getPkValue()));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Setting the filter on the show parameter limits the list the picker opens with.
        showParameter.getListFilterParameter().setFilter(filter);
    }
}

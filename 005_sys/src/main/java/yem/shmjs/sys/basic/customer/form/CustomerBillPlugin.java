/*
 * Customer bill form logic that changes field behaviour and data in response to UI events.
 * Choosing the "bar_alteration" toolbar item makes every customer field read-only except the level
 * and customer code. Editing the social credit code copies its value into the tax register number.
 * Adding a row to the address entry while the bill status is "C" links all of this customer's
 * stored addresses to the supplier with the same number. All other overrides only delegate to the
 * base class.
 */
package yem.shmjs.sys.basic.customer.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;

public class CustomerBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Entry key compared in afterAddRow; rows added to any other entry never trigger the supplier
     * sync.
     */
    private static final String ADDRESS_ENTRY = "entry_address";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("change");
        this.addClickListeners("change");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_alteration".equals(itemKey)) {
            // Every bd_customer field key from the shared utility is disabled first, so the two
            // fields enabled afterwards are the only editable ones once updateView refreshes the
            // form.
            List<String> fields = DynamicObjectUtil.addFieldKey("bd_customer", true);
            for (String field : fields) {
                this.getView().setEnable(false, new String[]{field});
            }
            this.getView().setEnable(true, new String[]{"uav6_level"});
            this.getView().setEnable(true, new String[]{"uav6_custcode"});
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Keeps tx_register_no in step with the credit code on every change to that field; other
        // properties are ignored.
        if ("societycreditcode".equals(key)) {
            model.setValue("tx_register_no", model.getValue("societycreditcode"));
        }
    }

    /**
     * 已审核客户新增地址行时，将客户地址同步为同编码供应商的地址
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        // True only when the row was added to the address entry and the status value equals "C".
        boolean synchronizedSupAdd = (e.getEntryProp().getName().equals(ADDRESS_ENTRY) && model.getValue("status").equals("C"));

        if (synchronizedSupAdd) {

            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "issupplieradd,supplier,supplierid",
                    new QFilter[]{new QFilter("customer.id", "=", model.getValue("id"))});
            // The supplier is matched by this customer's number; if none is found, the return
            // leaves every address untouched.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier",
                    new QFilter[]{new QFilter("number", "=", model.getValue("number"))});
            if (supplier == null) {
                return;
            }

            // Each address loaded for this customer gets the supplier's id, the supplier reference
            // and the supplier-address flag, and is then saved separately.
            for (DynamicObject address : addresses) {
                address.set("supplierid", supplier.get("id"));
                address.set("issupplieradd", true);
                address.set("supplier", supplier);
                SaveServiceHelper.update(address);
            }

        }
    }
}

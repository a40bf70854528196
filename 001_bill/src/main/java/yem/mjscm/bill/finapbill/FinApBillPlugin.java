/*
 * Links an AP bill to a shared purchase-in bill and mirrors that bill's number into a text field.
 * When the reference picker opens, the selectable bills are limited to those with status C and, if
 * an org is set, to the current bill's org. When the reference changes, the plugin reloads the
 * chosen bill by its id and entity name. It then writes that bill's billno into
 * uav6_sharepurinbilltx on the same row, or clears the text when the reference is removed.
 */
package yem.mjscm.bill.finapbill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinApBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// The picker filter is attached only when the form has this control.
		RefBillEdit uav6_sharepurinbill = (RefBillEdit) this.getControl("uav6_sharepurinbill");
		if(uav6_sharepurinbill!=null) {
			uav6_sharepurinbill.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		switch (name) {
		case "uav6_sharepurinbill":
			DynamicObject org = (DynamicObject) model.getValue("org");
			if(org != null) {
				// If no org is chosen yet, no org restriction is added and only the status filter
				// applies.
				e.addCustomQFilter(new QFilter("org.id", "=", org.getPkValue()));				
			}
			e.addCustomQFilter(new QFilter("billstatus", "=", "C"));
			break;

		default:
			break;
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Only the first entry of the change set is read, and its row index targets the text field
    	// on the same row.
    	Object newValue = e.getChangeSet()[0].getNewValue();
    	int rowIndex = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        switch (name) {
        case "uav6_sharepurinbill":
        	if(newValue == null) {
        		this.getModel().setValue("uav6_sharepurinbilltx", "", rowIndex);
        	}else if(newValue instanceof DynamicObject) {
        		DynamicObject val = (DynamicObject)newValue;
        		// The full record is loaded by the reference's pk and entity type name so its
        		// billno can be read.
        		DynamicObject purinbill = BusinessDataServiceHelper.loadSingle(val.getPkValue(), val.getDynamicObjectType().getName());
        		if(purinbill != null) {
        			// If no record is found, the text field keeps its previous value.
        			this.getModel().setValue("uav6_sharepurinbilltx", purinbill.getString("billno"), rowIndex);
        		}
        	}
        	break;

		default:
			break;
		}
    }
    
}

/*
 * Strips spaces from the brand and specification fields whenever either one changes, writing the
 * result back to the same row.
 */
package yem.shmjs.cn.bill.wmtpl.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import yem.base.common.utils.YEM;

public class WmTplBillPlugin extends AbstractBillPlugIn {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
			case "uav6_brand":
				removeSpaces(name, rowIndex);
				break;
			case "uav6_specification":
				removeSpaces(name, rowIndex);
				break;
			default:
				break;
		}
	}

	private void removeSpaces(String name, int rowIndex) {
		String stringValue = (String) this.getModel().getValue(name, rowIndex);
		if (YEM.isNotEmpty(stringValue)) {
			// Only the plain space character is removed, so "A B" becomes "AB" while tabs and
			// full-width spaces stay. Empty or null values are left untouched.
			stringValue = stringValue.replace(" ", "");
			this.getModel().setValue(name, stringValue, rowIndex);
		}
	}
}

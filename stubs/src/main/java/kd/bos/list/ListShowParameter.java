// Stand-in for the host platform: what a list (or an F7 picker) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private String billFormId;
	private boolean lookUp;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}
}

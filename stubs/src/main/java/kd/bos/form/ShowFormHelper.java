// Stand-in for the host platform: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/** A list of the entity's bills, as a picker when {@code lookUp}. */
	public static ListShowParameter createShowListForm(String formId, boolean lookUp) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_list");
		p.setBillFormId(formId);
		p.setLookUp(lookUp);
		return p;
	}
}

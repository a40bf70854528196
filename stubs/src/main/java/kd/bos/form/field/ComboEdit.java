// Stand-in for the host platform: the editor of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {

	public IDataEntityProperty getProperty() {
		return ((kd.bos.host.Model) getView().getModel()).property(getKey());
	}
}

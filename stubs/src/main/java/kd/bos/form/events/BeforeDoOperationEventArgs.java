// Stand-in for the host platform: before a view runs an operation.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRowCollection listSelectedData;
	private boolean cancel;

	public BeforeDoOperationEventArgs(FormOperate source, ListSelectedRowCollection listSelectedData) {
		super(source);
		this.listSelectedData = listSelectedData;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}

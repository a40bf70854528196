// Stand-in for the host platform: the base of list plug-ins.
package kd.bos.list.plugin;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class AbstractListPlugin extends AbstractFormPlugin {

	/** The rows selected in the list. */
	public ListSelectedRowCollection getSelectedRows() {
		BillList list = getView().getControl("billlistap");
		return list == null ? new ListSelectedRowCollection(new ArrayList<>()) : list.getSelectedRows();
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}
}

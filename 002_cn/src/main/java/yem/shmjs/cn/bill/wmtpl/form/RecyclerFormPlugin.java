/*
 * Dialog plugin that defaults the recycler to the current user and the recycling date to now. On
 * OK it copies both values to the parent bill, saves and refreshes that bill, then closes itself.
 */
package yem.shmjs.cn.bill.wmtpl.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class RecyclerFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IFormView view = this.getView();
		if ("btnok".equals(key)) {
			IDataModel model = this.getModel();
			IFormView parentView = view.getParentView();
			// Without a parent view the OK click does nothing and the dialog stays open.
			if (parentView != null) {
				IDataModel parmodel = parentView.getModel();
				// Values are set before save so that the save persists them; the refresh then
				// reloads the parent.
				parmodel.setValue("uav6_recycler", model.getValue("uav6_recycler"));
				parmodel.setValue("uav6_recyclingdate", model.getValue("uav6_recyclingdate"));
				parentView.invokeOperation("save");
				parentView.invokeOperation("refresh");
				// Pushes the parent view's pending changes to the client before the dialog closes.
				view.sendFormAction(parentView);
				view.invokeOperation("close");
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue("uav6_recycler", YEM.getCurrentUserId());
		this.getModel().setValue("uav6_recyclingdate", new Date());
	}
}

/*
 * Backs a popup whose confirm button sends a row count back to the form that opened it. On "btnok"
 * it takes the caller's "param" custom parameter, or a new map when there is none, adds "rowcount"
 * from field uav6_rowcount, returns the map to the parent view and closes.
 */
package yem.shmjs.fw.bill.entryrowopparam.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntryRowOpPopParamPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	public void click(EventObject e) {
		Control c = (Control)e.getSource();
		String key = c.getKey();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		if ("btnok".equals(key)) {
			IFormView view = getView();
			IDataModel model = view.getModel();
			Map<String,Object> param = (Map<String, Object>) view.getFormShowParameter().getCustomParams().get("param");
			if (Objects.isNull(param)) {
				param = new HashMap<String,Object>();
			}
			Object rowCount = model.getValue("uav6_rowcount");
			param.put("rowcount", rowCount);
			view.returnDataToParent(param);
			view.close();
		}
	}
}

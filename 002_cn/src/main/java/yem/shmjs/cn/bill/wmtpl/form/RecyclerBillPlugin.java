/*
 * After the recycler operation finishes on a bill, opens the uav6_wmtpl_contconf form as a modal
 * dialog over this view; other operation keys do nothing.
 */
package yem.shmjs.cn.bill.wmtpl.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 回收合同按钮插件
 */
public class RecyclerBillPlugin extends AbstractBillPlugIn {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		if ("recycler".equals(operateKey)) {
			IFormView view = this.getView();
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("uav6_wmtpl_contconf");
			// Modal keeps the user on the dialog until it closes.
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(formShowParameter);
		}
	}
}

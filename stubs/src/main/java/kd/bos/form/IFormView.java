// Stand-in for the host platform: a view (form or list) as plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
	IDataModel getModel();

	String getEntityId();

	<T> T getControl(String key);

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	IPageCache getPageCache();

	void setEnable(Boolean enable, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateView();

	void updateView(String key);

	void showTipNotification(String message);

	void showMessage(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object data);

	void close();

	void sendFormAction(IFormView view);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);
}

// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success = true;
	private String message;
	private boolean showMessage;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final InteractionContext interactionContext = new InteractionContext();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** Every validation message, warnings included. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public InteractionContext getInteractionContext() {
		return interactionContext;
	}
}

// Stand-in for the host platform: the base of operation validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private String entityKey;
	private String operateKey;
	private OperateOption option;
	private final List<Object[]> messages = new ArrayList<>();

	public AbstractValidator() {
	}

	/** Called by the host before {@link #validate()}. */
	public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
		this.dataEntities = dataEntities;
	}

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void addMessage(ExtendedDataEntity entity, String message) {
		messages.add(new Object[] {entity, new OperateErrorInfo(entity.getBillPkId(), "Error", message)});
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		messages.add(new Object[] {entity, new OperateErrorInfo(entity.getBillPkId(), "Error", message)});
	}

	public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
		messages.add(new Object[] {entity, new OperateErrorInfo(entity.getBillPkId(), "FatalError", message)});
	}

	public void addWarningMessage(ExtendedDataEntity entity, String message) {
		messages.add(new Object[] {entity, new OperateErrorInfo(entity.getBillPkId(), "Warning", message)});
	}

	/** The messages added: pairs of the data entity and its message. */
	public List<Object[]> getMessages() {
		return messages;
	}
}

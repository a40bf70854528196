// Stand-in for the host platform: the base of operation plug-ins.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	protected MainEntityType billEntityType;
	protected Map<String, Object> operateMeta = new HashMap<>();
	private OperateOption option;
	private OperationResult operationResult;

	/** Called by the host before the events. */
	public void initialize(MainEntityType billEntityType, String operateKey, OperateOption option, OperationResult result) {
		this.billEntityType = billEntityType;
		this.operateMeta.put("key", operateKey);
		this.option = option;
		this.operationResult = result;
	}

	public OperateOption getOption() {
		return option;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}

/*
 * Sets a contract's completion state after the completed or notcompleted operation commits. Each
 * bill is reloaded, its completed flag and date are set, and it is saved again.
 */
package yem.shmjs.cn.bill.wmtpl.opplugin.op;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同完结
 */
public class ContractCompletedOp extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// The bill is reloaded by id and entity type name, and the save below runs after the
			// operation's own transaction.
			dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), dataEntity.getDynamicObjectType().getName());
			switch (e.getOperationKey()) {
				case "completed" -> this.updateStatus(dataEntity, true);
				case "notcompleted" -> this.updateStatus(dataEntity, false);
				default -> {
				}
			}
		}
	}

	private void updateStatus(DynamicObject dataEntity, boolean completed) {
		dataEntity.set("uav6_contcompleted", completed);
		// Marking a bill not completed clears the completion date.
		dataEntity.set("uav6_completeddate", completed ? new Date() : null);
		SaveServiceHelper.save(new DynamicObject[]{dataEntity});
	}
}

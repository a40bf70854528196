/*
 * On submit, fills an empty yem_contractno with the bill number before the transaction runs, so
 * the copied value is saved with the submit. A contract number that is already present is kept.
 */
package yem.shmjs.cn.bill.wmtpl.opplugin.op;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import yem.base.common.utils.YEM;

public class WmTplSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();

		for (DynamicObject dataEntity : e.getDataEntities()) {
				if("submit".equals(operationKey)&& YEM.isEmpty(dataEntity.getString("yem_contractno"))){
					dataEntity.set("yem_contractno",dataEntity.getString("billno"));
				}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Both fields must be listed here to be loaded into the operation's entities.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("yem_contractno");
	}
}

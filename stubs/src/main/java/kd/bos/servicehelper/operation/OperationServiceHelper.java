// Stand-in for the host platform: runs an operation with the entity's op plug-ins.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
		return Operations.run(opKey, entity, objs, option);
	}

	/** Loads the pks and runs the operation; a pk not stored fails the operation. */
	public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
		List<DynamicObject> objs = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.find(entity, pk);
			if (obj == null) {
				OperationResult result = new OperationResult();
				result.setSuccess(false);
				result.setMessage("数据不存在：" + pk);
				return result;
			}
			objs.add(obj);
		}
		return Operations.run(opKey, entity, objs.toArray(new DynamicObject[0]), option);
	}
}

// Stand-in for the host platform: saving objects straight to the store, or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.save(obj);
		}
		return objs;
	}

	public static Object[] save(DynamicObject[] objs, OperateOption option) {
		return save(objs);
	}

	/** Writes over the stored object; one deleted since it was loaded stays deleted. */
	public static void update(DynamicObject obj) {
		if (DynamicObject.toLong(obj.getPkValue()) == 0L || Store.find(obj.getDynamicObjectType().getName(), obj.getPkValue()) != null) {
			Store.save(obj);
		}
	}

	public static void update(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			update(obj);
		}
	}

	public static void update(DynamicObject[] objs, OperateOption option) {
		update(objs);
	}

	public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
		return Operations.run("save", entity, objs, option);
	}

	public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
		return Operations.run(opKey, entity, objs, option);
	}
}

// Stand-in for the host platform: deleting stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	/** Deletes the objects passing every filter; returns how many. */
	public static int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (DynamicObject obj : Query.load(entity, filters, null)) {
			count += Store.delete(entity, obj.getPkValue()) ? 1 : 0;
		}
		return count;
	}

	public static void delete(String entity, Object[] pks) {
		for (Object pk : pks) {
			Store.delete(entity, pk);
		}
	}
}

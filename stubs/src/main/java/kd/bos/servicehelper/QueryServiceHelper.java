// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return Query.query(entity, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.query(entity, selectFields, filters, orderBy);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.load(entity, filters, null).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return Store.find(entity, pk) != null;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		// The algoKey argument is ignored here, whereas the platform uses it to name the query's
		// DataSet.
		return Query.queryDataSet(entity, selectFields, filters, orderBy);
	}
}

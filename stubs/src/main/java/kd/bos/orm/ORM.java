// Stand-in for the host platform: the ORM entry points the reports use.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
		return Query.queryDataSet(entity, selectFields, filters, null);
	}

	public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.queryDataSet(entity, selectFields, filters, orderBy);
	}

	public long genLongId(DynamicObjectType type) {
		return Store.newId();
	}

	public long genLongId(String entity) {
		return Store.newId();
	}

	/** The rows of a data set as plain objects keyed by column name. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		DynamicObjectType type = new DynamicObjectType("dataset");
		DynamicObjectCollection out = new DynamicObjectCollection(type, null);
		String[] names = ds.getRowMeta().getFieldNames();
		for (Row r : ds) {
			DynamicObject row = DynamicObject.row(type);
			for (String name : names) {
				row.values().put(name, r.get(name));
			}
			out.add(row);
		}
		return out;
	}
}

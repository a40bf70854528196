package yem.mjscm.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data stored the way the project stores it: new objects, entry rows, save, reload. */
public final class Records {

	private Records() {
	}

	public static DynamicObject set(DynamicObject o, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			o.set((String) keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	/** A new object of the entity with the values, saved. */
	public static DynamicObject obj(String entity, Object... keyValues) {
		return save(set(BusinessDataServiceHelper.newDynamicObject(entity), keyValues));
	}

	/** A new, unsaved object of the entity with the values. */
	public static DynamicObject bill(String entity, Object... keyValues) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
	}

	public static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), keyValues);
	}

	public static DynamicObject save(DynamicObject o) {
		SaveServiceHelper.save(new DynamicObject[] {o});
		return o;
	}

	public static DynamicObject reload(DynamicObject o) {
		return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDynamicObjectType().getName());
	}

	public static Object rowId(DynamicObject bill, String entry, int row) {
		return bill.getDynamicObjectCollection(entry).get(row).getPkValue();
	}
}

// Stand-in for the host platform: fills references of loaded objects (already full here).
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

	public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
		// references are held whole: nothing to load
	}
}

/*
 * Thin wrappers over SaveServiceHelper that turn lists into arrays. The single-object save wraps
 * its argument in a one-element list and returns the first element of the result array.
 */
package yem.shmjs.sys.bill.util;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {

    public static Object save(DynamicObject dynamicObject) {
        Object[] objects = save(Collections.singletonList(dynamicObject));
        return objects[0];
    }

    public static Object[] save(List<DynamicObject> dynamicObjectList) {
        return SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    public static void update(List<DynamicObject> dynamicObjectList) {
        SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
    }
}

/*
 * Builds field-key lists and comma-separated select strings from an entity's cached metadata, and
 * copies values between dynamic objects. The select builders chain together: header fields first,
 * then each listed entry's fields, qualified by the entry key. Every builder reads from
 * EntityMetadataCache, which is keyed by entity name.
 */
package yem.base.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具：实体的字段标识、查询字段、对象复制。
 */
public class DynamicObjectUtil {

    /** 实体的表头字段标识；withEntries 时再加分录标识及分录字段标识 */
    public static List<String> addFieldKey(String entityName, boolean withEntries) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> keys = new ArrayList<>(type.getFields().keySet());
        // Each entry key is added, then its row fields. A row field whose name is already listed,
        // whether from the header or an earlier entry, is added only once.
        if (withEntries) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    keys.add(p.getName());
                    for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                        if (!keys.contains(f.getName())) {
                            keys.add(f.getName());
                        }
                    }
                }
            }
        }
        return keys;
    }

    /** 表头查询字段 */
    public static String getSelectfields(String entityName) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entityName).getFields().keySet());
    }

    /**
     * The flag is ignored, so the result is the header fields only.
     */
    public static String getSelectfields(String entityName, boolean withEntries) {
        return getSelectfields(entityName);
    }

    /** 在查询字段后加上分录字段（分录.字段） */
    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey) {
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey);
        StringBuilder fields = new StringBuilder(selectFields);
        // A key that is not an entry leaves the fields unchanged.
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty f : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                // A comma is added only when something precedes the field, so an empty start gives
                // no leading comma.
                fields.append(fields.length() > 0 ? "," : "").append(entryKey).append('.').append(f.getName());
            }
        }
        return fields.toString();
    }

    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey, boolean withEntries) {
        return getEntrySelectfields(selectFields, entityName, entryKey);
    }

    /** 表头字段加上所列分录的字段 */
    public static String getSelectfieldsFast(String entityName, String[] entryKeys) {
        // Each entry's fields are appended to the running string, in the order of entryKeys.
        String fields = getSelectfields(entityName);
        for (String entryKey : entryKeys) {
            fields = getEntrySelectfields(fields, entityName, entryKey);
        }
        return fields;
    }

    /** 把源对象的属性值复制到目标对象 */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        // Each value is set on the target under the same key, so the target needs a property of
        // every name the source holds.
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            target.set(e.getKey(), e.getValue());
        }
    }

    /** 对象的主键或数值的长整型值；空为0 */
    public static long getDynamicObjectLongValue(Object value) {
        return DynamicObject.toLong(value);
    }
}

/*
 * Looks up a field's display name, in the current locale, in the entity's cached metadata.
 */
package yem.base.common.de.meta.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据属性工具。
 */
public class MetaPropertyHelper {

    /** 字段（表头或分录）的显示名称；实体中没有该字段时为字段标识本身 */
    public static String getEntityLangName(String entityNumber, String fieldKey) {
        // getAllFields reaches entry fields as well as header fields.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().get(fieldKey);
        return property == null ? fieldKey : property.getDisplayName().getLocaleValue();
    }
}

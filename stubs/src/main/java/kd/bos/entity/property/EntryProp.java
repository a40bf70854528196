// Stand-in for the host platform: an entry (collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType parent, DynamicObjectType itemType) {
		super(name, parent);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}

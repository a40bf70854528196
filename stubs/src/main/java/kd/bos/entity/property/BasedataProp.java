// Stand-in for the host platform: a reference (base data) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	private final DynamicObjectType complexType;

	public BasedataProp(String name, DynamicObjectType parent, DynamicObjectType complexType) {
		super(name, parent);
		this.complexType = complexType;
	}

	public DynamicObjectType getComplexType() {
		return complexType;
	}
}

// Stand-in for the host platform: a property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Forms;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final DynamicObjectType parent;

	public DynamicProperty(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	/** The caption from {@code <entity>.caption.<field>}, else the key. */
	@Override
	public LocaleString getDisplayName() {
		String caption = parent == null ? null : Forms.get(parent.getRoot().getName() + ".caption." + name);
		return new LocaleString(caption == null ? name : caption);
	}

	@Override
	public String toString() {
		return name;
	}
}

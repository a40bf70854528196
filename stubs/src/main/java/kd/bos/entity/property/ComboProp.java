// Stand-in for the host platform: a combo property with its items from the forms file.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
	private final List<ValueMapItem> items = new ArrayList<>();

	/** @param spec {@code value:name,value:name} */
	public ComboProp(String name, DynamicObjectType parent, String spec) {
		super(name, parent);
		for (String item : spec.split(",")) {
			int colon = item.indexOf(':');
			if (colon > 0) {
				items.add(new ValueMapItem(item.substring(0, colon).trim(), item.substring(colon + 1).trim()));
			}
		}
	}

	public List<ValueMapItem> getComboItems() {
		return items;
	}
}

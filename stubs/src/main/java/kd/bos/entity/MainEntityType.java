// Stand-in for the host platform: the type of a main entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Forms;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}

	/** The header fields (entries left out). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof EntryProp)) {
				out.put(p.getName(), p);
			}
		}
		return out;
	}

	/** The header fields and the fields of every entry. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> out = getFields();
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof EntryProp) {
				for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
					out.putIfAbsent(f.getName(), f);
				}
			}
		}
		return out;
	}

	public String getAppId() {
		return Forms.get(getName() + ".app");
	}
}

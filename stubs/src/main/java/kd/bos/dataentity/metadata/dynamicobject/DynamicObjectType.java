// Stand-in for the host platform: an entity or entry type; its properties come from the forms file and the values set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Forms;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DynamicObjectType parent;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();
	private boolean declared;

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The owning type of an entry type, else null. */
	public DynamicObjectType getParentType() {
		return parent;
	}

	public DynamicObjectType getRoot() {
		return parent == null ? this : parent.getRoot();
	}

	@Override
	public LocaleString getDisplayName() {
		String caption = Forms.get(name + ".name");
		return new LocaleString(caption == null ? name : caption);
	}

	@Override
	public synchronized DataEntityPropertyCollection getProperties() {
		if (!declared) {
			declared = true;
			property("id", null);
			for (String f : parent == null ? Forms.list(name + ".fields") : Forms.entryFields(getRoot().getName(), name)) {
				property(f, null);
			}
			for (String e : Forms.list(name + ".entries")) {
				property(e, null);
			}
		}
		return properties;
	}

	public IDataEntityProperty getProperty(String key) {
		return getProperties().get(key);
	}

	public boolean isEntry(String key) {
		return getProperty(key) instanceof EntryProp || Forms.list(name + ".entries").contains(key);
	}

	/** The entity a reference field points at: from the forms file, else null. */
	public String refEntity(String key) {
		return Forms.get(getRoot().getName() + ".ref." + key);
	}

	public synchronized DynamicObjectType getEntryType(String key) {
		return entryTypes.computeIfAbsent(key, k -> new DynamicObjectType(k, this));
	}

	/** Finds the property, registering it from the forms file or the value seen. */
	public synchronized IDataEntityProperty property(String key, Object sample) {
		IDataEntityProperty p = getProperties().get(key);
		if (p != null) {
			return p;
		}
		String root = getRoot().getName();
		if (sample instanceof DynamicObjectCollection || Forms.list(name + ".entries").contains(key)) {
			p = new EntryProp(key, this, getEntryType(key));
		} else if (refEntity(key) != null) {
			p = new BasedataProp(key, this, EntityMetadataCache.getDataEntityType(refEntity(key)));
		} else if (sample instanceof DynamicObject) {
			p = new BasedataProp(key, this, ((DynamicObject) sample).getDynamicObjectType());
		} else if (Forms.get(root + ".combo." + key) != null) {
			p = new ComboProp(key, this, Forms.get(root + ".combo." + key));
		} else {
			p = new DynamicProperty(key, this);
		}
		properties.add(p);
		return p;
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for the host platform: an entity or entry type; its properties come from the forms file and the stored data.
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
import kd.bos.host.Store;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DynamicObjectType parent;
	private DataEntityPropertyCollection declared;
	private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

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

	/** The properties the forms file declares: id, the fields, the entries. */
	private synchronized DataEntityPropertyCollection declared() {
		if (declared == null) {
			declared = new DataEntityPropertyCollection();
			declared.add(create("id", null));
			for (String f : parent == null ? Forms.list(name + ".fields") : Forms.entryFields(getRoot().getName(), name)) {
				declared.add(create(f, null));
			}
			for (String e : Forms.list(name + ".entries")) {
				declared.add(create(e, null));
			}
		}
		return declared;
	}

	/** The declared properties, then those the stored objects of the entity hold now. */
	@Override
	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection out = new DataEntityPropertyCollection();
		out.addAll(declared());
		for (Map.Entry<String, Object> e : Store.fields(getRoot().getName(), parent == null ? null : name).entrySet()) {
			if (out.get(e.getKey()) == null) {
				out.add(create(e.getKey(), e.getValue()));
			}
		}
		return out;
	}

	public IDataEntityProperty getProperty(String key) {
		return getProperties().get(key);
	}

	/** Whether the forms file declares the key an entry of this type. */
	public boolean isEntry(String key) {
		return Forms.list(name + ".entries").contains(key);
	}

	/** The entity a reference field points at: from the forms file ({@code @<field>} when a field names it), else null. */
	public String refEntity(String key) {
		return Forms.get(getRoot().getName() + ".ref." + key);
	}

	/** The entity a reference field of the holder points at; {@code @<field>}: the entity that field of the holder holds. */
	public String refEntity(String key, DynamicObject holder) {
		String ref = refEntity(key);
		if (ref == null || !ref.startsWith("@")) {
			return ref;
		}
		String named = holder == null ? "" : holder.getString(ref.substring(1));
		return named.isEmpty() ? null : named;
	}

	public synchronized DynamicObjectType getEntryType(String key) {
		return entryTypes.computeIfAbsent(key, k -> new DynamicObjectType(k, this));
	}

	/** The declared property of the key, else one made from the forms file and the value at hand. */
	public IDataEntityProperty property(String key, Object sample) {
		IDataEntityProperty p = declared().get(key);
		return p != null ? p : create(key, sample);
	}

	private IDataEntityProperty create(String key, Object sample) {
		String root = getRoot().getName();
		if (sample instanceof DynamicObjectCollection || isEntry(key)) {
			return new EntryProp(key, this, getEntryType(key));
		}
		String ref = refEntity(key);
		if (ref != null && !ref.startsWith("@")) {
			return new BasedataProp(key, this, EntityMetadataCache.getDataEntityType(ref));
		}
		if (sample instanceof DynamicObject) {
			return new BasedataProp(key, this, ((DynamicObject) sample).getDynamicObjectType());
		}
		if (Forms.get(root + ".combo." + key) != null) {
			return new ComboProp(key, this, Forms.get(root + ".combo." + key));
		}
		return new DynamicProperty(key, this);
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for the host platform: the default values the form metadata gives the fields of a new form and a new row.
package kd.bos.host;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keys {@code <entity>.default.<field>=<value>}: a literal value, or {@code @org} for the current org (a pk set on a
 * reference field becomes the stored object). A number default (not of a combo or reference field) makes the field a
 * number field: it holds a decimal, never null. Header fields are set before afterCreateNewData, without
 * propertyChanged; the fields of an entry on each new row.
 */
public final class Defaults {

	private Defaults() {
	}

	public static void apply(Model model, String entity) {
		String prefix = entity + ".default.";
		model.beginInit();
		for (String key : Forms.all().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				String field = key.substring(prefix.length());
				String value = Forms.get(key);
				Object number = number(entity, field);
				model.setValue(field, number != null ? number : "@org".equals(value) ? (Object) RequestContext.get().getOrgId() : value);
			}
		}
		model.endInit();
	}

	/** Sets the number defaults of the entry's fields on a new row. */
	public static void row(DynamicObject row) {
		DynamicObjectType type = row.getDynamicObjectType();
		if (type.getParentType() == null) {
			return;
		}
		String entity = type.getRoot().getName();
		for (String field : Forms.entryFields(entity, type.getName())) {
			BigDecimal number = number(entity, field);
			if (number != null && row.values().get(field) == null) {
				row.set(field, number);
			}
		}
	}

	/** The default of a number field, else null. */
	public static BigDecimal number(String entity, String field) {
		String value = Forms.get(entity + ".default." + field);
		if (value == null || Forms.get(entity + ".combo." + field) != null || Forms.get(entity + ".ref." + field) != null) {
			return null;
		}
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

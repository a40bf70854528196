// Stand-in for the host platform: the default values the form metadata gives the fields of a new form.
package kd.bos.host;

import kd.bos.context.RequestContext;

/**
 * Keys {@code <entity>.default.<field>=<value>}: a literal value, or {@code @org} for the current org (a pk set on a
 * reference field becomes the stored object). Set before afterCreateNewData, without propertyChanged.
 */
public final class Defaults {

	private Defaults() {
	}

	public static void apply(Model model, String entity) {
		String prefix = entity + ".default.";
		model.beginInit();
		for (String key : Forms.all().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				String value = Forms.get(key);
				model.setValue(key.substring(prefix.length()), "@org".equals(value) ? (Object) RequestContext.get().getOrgId() : value);
			}
		}
		model.endInit();
	}
}

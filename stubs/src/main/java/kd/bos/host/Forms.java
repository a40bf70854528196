// Stand-in for the host platform: the form metadata, read from every forms.properties on the class path.
package kd.bos.host;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Keys: {@code <entity>.form}, {@code .list}, {@code .op.<opKey>} (plug-in classes), {@code .ref.<field>} (referenced
 * entity), {@code .combo.<field>} (value:name,...), {@code .name} (display name), {@code .entries} (entry keys),
 * {@code .fields} (declared fields; an entry's as {@code <entity>.<entry>.fields}; a report's filter fields), {@code .app},
 * {@code .query} (a report's query plug-in), {@code .import} (a bill import plug-in); conversion rules
 * {@code rule.<id>.*}. The lists of plug-ins, fields, entries and locked keys that several files give are joined.
 */
public final class Forms {
	private static Properties props;

	private Forms() {
	}

	public static synchronized Properties all() {
		if (props == null) {
			Properties p = new Properties();
			try {
				Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("forms.properties");
				while (urls.hasMoreElements()) {
					Properties file = new Properties();
					try (InputStreamReader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
						file.load(r);
					}
					for (String key : file.stringPropertyNames()) {
						String old = p.getProperty(key);
						boolean joined = old != null && key.matches(".*\\.(form|list|fields|entries|locked)|.*\\.op\\..*");
						p.setProperty(key, joined && !(',' + old + ',').contains(',' + file.getProperty(key) + ',') ? old + ',' + file.getProperty(key) : file.getProperty(key));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("forms.properties: " + e.getMessage(), e);
			}
			props = p;
		}
		return props;
	}

	public static String get(String key) {
		String v = all().getProperty(key);
		return v == null ? null : v.trim();
	}

	/** A comma list, empty when the key is missing. */
	public static List<String> list(String key) {
		String v = get(key);
		if (v == null || v.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> out = new ArrayList<>();
		for (String s : v.split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** The status field of the entity: the one named by {@code <entity>.status}, else {@code billstatus}. */
	public static String statusField(String entity) {
		String status = get(entity + ".status");
		return status == null ? "billstatus" : status;
	}

	/** The declared fields of an entry of the entity. */
	public static List<String> entryFields(String entity, String entry) {
		List<String> out = new ArrayList<>(list(entity + "." + entry + ".fields"));
		out.addAll(list(entry + ".fields"));
		return out;
	}

	/** Creates the plug-ins named under a key, in order. */
	public static List<Object> plugins(String key) {
		List<Object> out = new ArrayList<>();
		for (String cls : list(key)) {
			try {
				out.add(Class.forName(cls, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("plug-in " + cls + " of " + key + ": " + e, e);
			}
		}
		return out;
	}
}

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
 * {@code .fields} (declared fields), {@code .app}; conversion rules {@code rule.<id>.*}.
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
					try (InputStreamReader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
						p.load(r);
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

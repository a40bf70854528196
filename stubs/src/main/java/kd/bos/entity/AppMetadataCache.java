// Stand-in for the host platform: application metadata by app number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An app's id is its number unless {@link #register(String, String)} says otherwise. */
public class AppMetadataCache {
	private static final Map<String, String> IDS = new ConcurrentHashMap<>();

	private AppMetadataCache() {
	}

	public static void register(String number, String id) {
		IDS.put(number, id);
	}

	public static AppInfo getAppInfo(String number) {
		return new AppInfo(IDS.getOrDefault(number, number), number);
	}
}

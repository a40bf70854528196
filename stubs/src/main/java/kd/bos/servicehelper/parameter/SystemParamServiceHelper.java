// Stand-in for the host platform: application parameters, held in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

/**
 * Parameters per app and org, set by the host's part as an administrator would. A key an org
 * has no value for falls back to org 0.
 */
public class SystemParamServiceHelper {
	private static final Map<String, Map<Long, Map<String, Object>>> APP_PARAMS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> CUSTOM_PARAMS = new ConcurrentHashMap<>();

	private SystemParamServiceHelper() {
	}

	public static void setAppParameter(String appId, long orgId, String key, Object value) {
		APP_PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(orgId, k -> new ConcurrentHashMap<>())
				.compute(key, (k, old) -> value);
	}

	public static void setAppCustomParameter(String appId, String key, String value) {
		CUSTOM_PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).compute(key, (k, old) -> value);
	}

	/** Drops every parameter. */
	public static void clear() {
		APP_PARAMS.clear();
		CUSTOM_PARAMS.clear();
	}

	/** A copy of the app's parameters for the org (org 0 values where the org has none). */
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		Map<String, Object> out = new HashMap<>();
		Map<Long, Map<String, Object>> byOrg = APP_PARAMS.get(param.getAppId());
		if (byOrg == null) {
			return out;
		}
		long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
		out.putAll(byOrg.getOrDefault(0L, Map.of()));
		out.putAll(byOrg.getOrDefault(orgId, Map.of()));
		return out;
	}

	/** Only the searched keys that have a value. */
	public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
		Map<String, String> out = new HashMap<>();
		Map<String, String> all = CUSTOM_PARAMS.getOrDefault(param.getAppId(), Map.of());
		for (String key : param.getSearchKeySet()) {
			if (all.containsKey(key)) {
				out.put(key, all.get(key));
			}
		}
		return out;
	}
}

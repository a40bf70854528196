// Stand-in for the host platform: a look-up of an application's custom parameters by key.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class AppCustomParam {
	private final String appId;
	private final Set<String> searchKeySet = new LinkedHashSet<>();

	public AppCustomParam(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	/** The keys to load; callers add to it. */
	public Set<String> getSearchKeySet() {
		return searchKeySet;
	}
}

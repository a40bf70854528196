// Stand-in for the host platform: one imported entry row.
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

public class ImportEntryData {
	private final JSONObject data;

	public ImportEntryData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}
}

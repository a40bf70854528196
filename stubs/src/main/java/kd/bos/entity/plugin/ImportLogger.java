// Stand-in for the host platform: the log of an import: row messages and counts.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
	private final List<String> logs = new ArrayList<>();
	private int failed;
	private int total;

	public ImportLogger log(Integer row, String message) {
		logs.add(row + ": " + message);
		return this;
	}

	public ImportLogger fail() {
		failed++;
		return this;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFailed() {
		return failed;
	}

	public List<String> getLogs() {
		return logs;
	}
}

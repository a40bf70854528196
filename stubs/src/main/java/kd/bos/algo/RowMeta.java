// Stand-in for the host platform: the column names of a DataSet.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/** Column names of a DataSet; a repeated name resolves to its first column. */
public class RowMeta {

	private final String[] names;
	private final Map<String, Integer> index = new HashMap<>();

	RowMeta(String[] names) {
		this.names = names.clone();
		for (int i = 0; i < names.length; i++) {
			index.putIfAbsent(names[i], i);
		}
	}

	public String[] getFieldNames() {
		return names.clone();
	}

	public int getFieldCount() {
		return names.length;
	}

	/** Column index, or -1. */
	int indexOf(String name) {
		Integer i = index.get(name);
		return i == null ? -1 : i;
	}

	/** Column index; an unknown name throws. */
	int require(String name) {
		int i = indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Unknown field '" + name + "', fields: " + String.join(",", names));
		}
		return i;
	}
}

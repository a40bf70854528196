// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];
	private final List<Control> items = new ArrayList<>();

	public int[] getSelectRows() {
		return selectRows;
	}

	/** Selects rows, as a person would. */
	public void selectRows(int... rows) {
		this.selectRows = rows;
	}

	/** The column controls. */
	public List<Control> getItems() {
		return items;
	}
}

// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.host.Forms;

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

	/** The columns are the entry's fields declared in the forms file. */
	@Override
	public void initialize(String key, IFormView view) {
		super.initialize(key, view);
		if (items.isEmpty()) {
			for (String field : Forms.entryFields(view.getEntityId(), key)) {
				Control column = new Control();
				column.initialize(field, view);
				items.add(column);
			}
		}
	}

	/** The column controls. */
	public List<Control> getItems() {
		return items;
	}
}

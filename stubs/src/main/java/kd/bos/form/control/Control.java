// Stand-in for the host platform: a control of a view, found by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
	private String key;
	private IFormView view;

	public Control() {
	}

	/** Called by the host when the view creates the control. */
	public void initialize(String key, IFormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public IFormView getView() {
		return view;
	}
}

// Stand-in for the host platform: a markdown control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}

// Stand-in for the host platform: a CodeEdit control.
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}

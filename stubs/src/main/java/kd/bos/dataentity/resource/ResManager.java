// Stand-in for the host platform: localised texts; the given (default) text is the only language.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
	private ResManager() {
	}

	/** The text itself, with {0}-style arguments filled in when any are given. */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}
}

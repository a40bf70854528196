// Stand-in for the host platform: text helpers of early warning.
package kd.bos.entity.earlywarn.kit;

import java.util.regex.Pattern;

public class StringUtil {
	private StringUtil() {
	}

	/** Splits on the separator taken literally; null gives an empty array. */
	public static String[] split(String s, String separator) {
		if (s == null) {
			return new String[0];
		}
		return s.split(Pattern.quote(separator));
	}
}

// Stand-in for the host platform: text helpers.
package kd.bos.util;

public class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

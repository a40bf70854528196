// Stand-in for the host platform: text helpers of the data-entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

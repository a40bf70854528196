package yem.base.common.utils;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * Not null and not empty.
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * The text in groups of the given width joined by the separator, e.g. ("6222020200112233", 4, " ")
     * gives "6222 0202 0011 2233"; null, or a width below 1, is returned as it is.
     */
    public static String splitString(String str, int width, String separator) {
        if (str == null || width <= 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i += width) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(str, i, Math.min(i + width, str.length()));
        }
        return sb.toString();
    }
}

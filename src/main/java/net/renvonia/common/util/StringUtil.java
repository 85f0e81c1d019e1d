package net.renvonia.common.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Joins the parts with the separator: {"a","b"} and "," give "a,b"; null gives "".
     */
    public static String joinStringArray(String[] parts, String separator) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append(separator);
                }
                builder.append(parts[i]);
            }
        }
        return builder.toString();
    }
}

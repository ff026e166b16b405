// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(sb.length() == 0 ? "" : separator).append(item);
        }
        return sb.toString();
    }
}

// Stand-in of the host platform's string utilities.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

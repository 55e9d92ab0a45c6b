// Stand-in for the host platform: string tests.
package kd.bos.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when the text holds more than white space. */
	public static boolean isNotNull(String s) {
		return !isBlank(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}

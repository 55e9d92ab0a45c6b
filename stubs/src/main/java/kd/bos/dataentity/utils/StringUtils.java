// Stand-in for the host platform: string tests.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

// Stand-in for the host platform: array tests.
package kd.bos.dataentity.utils;

public class ArrayUtils {

	public static boolean isNotEmpty(Object[] a) {
		return a != null && a.length > 0;
	}
}

// Stand-in for the host platform: the stack trace of an exception as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	public static String getExceptionStackTraceMessage(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}

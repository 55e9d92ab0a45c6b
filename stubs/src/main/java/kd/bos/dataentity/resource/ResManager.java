// Stand-in for the host platform: localized texts; the default text is the text, with its arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	/** The text; with arguments, "{0}"-style places are filled by MessageFormat, "%s"-style ones by String.format. */
	public static String loadKDString(String text, String key, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		if (text.matches("(?s).*\\{\\d+[^}]*}.*")) {
			return MessageFormat.format(text, args);
		}
		if (text.matches("(?s).*%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%].*")) {
			return String.format(text, args);
		}
		return text;
	}
}

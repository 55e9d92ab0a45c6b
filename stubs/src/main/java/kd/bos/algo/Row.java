// Stand-in for the host platform: one data set row, columns looked up by name (case-insensitive).
package kd.bos.algo;

import java.util.Date;

public interface Row {
	String getString(String col);

	Long getLong(String col);

	Boolean getBoolean(String col);

	Date getDate(String col);
}

// Stand-in for the host platform: the column list of a data set builder.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
	private final String[] names;

	public RowMeta(Field[] fields) {
		this.names = Arrays.stream(fields).map(f -> f.name).toArray(String[]::new);
	}

	public RowMeta(String[] names, DataType[] types) {
		this.names = names.clone();
	}

	String[] names() {
		return names;
	}
}

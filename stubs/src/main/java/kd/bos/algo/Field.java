// Stand-in for the host platform: a named column of a RowMeta.
package kd.bos.algo;

public class Field {
	final String name;

	public Field(String name, DataType type) {
		this.name = name;
	}
}

// Stand-in for the host platform: column types of a RowMeta.
package kd.bos.algo;

public enum DataType {
	StringType
}

// Stand-in for the host platform: factory for in-memory data set builders (the key is only a label).
package kd.bos.algo;

public abstract class Algo {
	public static Algo create(String algoKey) {
		return new Algo() {
		};
	}

	public DataSetBuilder createDataSetBuilder(RowMeta meta) {
		return new MemDataSet.Builder(meta.names());
	}
}

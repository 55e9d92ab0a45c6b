// Stand-in for the host platform: builds an in-memory data set row by row.
package kd.bos.algo;

public interface DataSetBuilder {
	DataSetBuilder append(Object[] row);

	DataSet build();
}

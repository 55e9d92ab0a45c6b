// Stand-in for the host platform: a join under construction (keys, output columns), ended by finish().
package kd.bos.algo;

public interface JoinDataSet {
	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] fields);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}

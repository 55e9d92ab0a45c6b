// Stand-in for the host platform: a semi-join keeping the left rows whose key is in a HashTable.
package kd.bos.algo;

public interface HashJoinDataSet {
	HashJoinDataSet selectLeftFields(String[] fields);

	DataSet finish();
}

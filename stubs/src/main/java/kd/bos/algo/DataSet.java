// Stand-in for the host platform: a set of rows with a read cursor and relational operations.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends AutoCloseable {
	boolean hasNext();

	Row next();

	Iterator<Row> iterator();

	@Override
	void close();

	DataSet copy();

	DataSet filter(String expr);

	DataSet union(DataSet other);

	DataSet distinct();

	JoinDataSet join(DataSet right);

	JoinDataSet join(DataSet right, JoinType type);

	HashTable toHashTable(String keyField);

	HashJoinDataSet hashJoin(HashTable table, String leftKeyField);
}

// Stand-in for the host platform: the key values of a data set, the right side of a hash join.
package kd.bos.algo;

public interface HashTable {
}

// Stand-in for the host platform: kinds of data set join.
package kd.bos.algo;

public enum JoinType {
	LEFT, INNER
}

// Stand-in for the host platform: the "empty" value of a filter (a blank, null or 0 column).
package kd.bos.orm.query;

public class QEmptyValue {

	public static final QEmptyValue value = new QEmptyValue();

	private QEmptyValue() {
	}
}

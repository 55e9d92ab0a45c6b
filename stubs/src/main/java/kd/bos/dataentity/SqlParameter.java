// Stand-in for the host platform: a statement parameter with its java.sql.Types; binds by position.
package kd.bos.dataentity;

public class SqlParameter {
	private final int sqlType;
	private final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.sqlType = sqlType;
		this.value = value;
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}
}

// Stand-in for the host platform: database routes (all of them lead to the one H2 database).
package kd.bos.db;

public final class DBRoute {
	public static final DBRoute base = new DBRoute("base");
	public static final DBRoute basedata = new DBRoute("basedata");
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute permission = new DBRoute("permission");
	public static final DBRoute main = new DBRoute("main");

	private final String name;

	private DBRoute(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

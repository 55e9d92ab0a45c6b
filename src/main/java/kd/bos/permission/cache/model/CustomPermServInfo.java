/*
 * Holds one registered custom permission service as four strings read from a t_perm_custpermserv
 * row: app number, service factory, service name and method name. The constructor is private, so
 * the static lookup is the only way to build an instance, and the fields cannot change afterwards.
 */
package kd.bos.permission.cache.model;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 注册的自定义权限服务（实施配置中心黑名单），保存在 t_perm_custpermserv 中
 */
public class CustomPermServInfo {

	private final String servAppNum;

	private final String serviceFactory;

	private final String serviceName;

	private final String methodName;

	private CustomPermServInfo(String servAppNum, String serviceFactory, String serviceName, String methodName) {
		this.servAppNum = servAppNum;
		this.serviceFactory = serviceFactory;
		this.serviceName = serviceName;
		this.methodName = methodName;
	}

	/**
	 * @param id 注册id
	 * @return 注册的服务；该id下没有注册时返回 null
	 */
	public static CustomPermServInfo getCustPermServInfo(long id) {
		String sql = "select fservappnum, fservicefactory, fservicename, fmethodname from t_perm_custpermserv where fid = ?";
		// Only the first row for the id is read, and this query goes to the permission route
		// rather than the base route.
		return DB.query(DBRoute.permission, sql, new Object[] {id}, rs -> rs.next()
				? new CustomPermServInfo(rs.getString("fservappnum"), rs.getString("fservicefactory"),
						rs.getString("fservicename"), rs.getString("fmethodname"))
				: null);
	}

	public String getServAppNum() {
		return servAppNum;
	}

	public String getServiceFactory() {
		return serviceFactory;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethodName() {
		return methodName;
	}
}

// Stand-in for the host platform: admin and super-user checks, handed on to this project's own caches.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.model.AdminType;

public class PermissionServiceHelper {

	public static boolean isAdminUser(long userId) {
		return AdminUserCache.isAdminUser(String.valueOf(userId));
	}

	public static boolean isAdminUser(long userId, String adminRootType) {
		return AdminUserCache.isAdminUser(String.valueOf(userId), adminRootType);
	}

	public static boolean isAdminUser(long userId, AdminType type) {
		return AdminUserCache.isAdminUser(String.valueOf(userId), type);
	}

	public static boolean isSuperUser(long userId) {
		return SuperUserCache.isSuperUser(userId);
	}

	public static AdminType getAdminType(long userId) {
		return AdminUserCache.getAdminType(String.valueOf(userId));
	}

	/** The orgs the user has permission on (DIM_ORG objects); all orgs when the result says so. */
	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		HasPermDimObjResult result = UserHasPermDimObjCache.getUserHasPermDimObjs(userId, "DIM_ORG");
		return new HasPermOrgResultImpl(result.hasAllDimObjPerm(), result.getHasPermDimObjs());
	}

	public static void clearAllCache() {
		CacheMrg.clearAllCache();
	}
}

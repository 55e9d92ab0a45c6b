package kd.bos.permission.api;

import java.util.List;

/**
 * 用户有权限的组织范围
 */
public interface HasPermOrgResult {

	/** true：全部组织，此时 {@link #getHasPermOrgs()} 为空 */
	boolean hasAllOrgPerm();

	/** 有权限的组织id，不为 null */
	List<Long> getHasPermOrgs();
}

package kd.bos.permission.api;

import java.util.List;

/**
 * 用户有权限的组织范围
 */
public interface HasPermOrgResult {

	/** true: all orgs, and {@link #getHasPermOrgs()} is then empty. */
	boolean hasAllOrgPerm();

	/** The permitted org ids, never null. */
	List<Long> getHasPermOrgs();
}

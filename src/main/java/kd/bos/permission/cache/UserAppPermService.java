/*
 * Turns the user's remaining permission time into a cache lifetime in seconds.
 */
package kd.bos.permission.cache;

import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 用户应用权限缓存的有效期
 */
public class UserAppPermService {

	/**
	 * 用户角色、业务角色有效期中离现在最近的起止时间点的剩余秒数，不超过 CacheMrg.getExpireTime()；
	 * 没有这样的时间点时返回 0（调用方改用缺省有效期）。
	 */
	public static int getAppCacheExp(Long userId) {
		int remain = PermCommonUtil.getUserPermInfo(userId).getRemainExpireTime();
		if (remain <= 0) {
			return 0;
		}
		// For example, 900 seconds left gives 900, and 7200 seconds left is capped at 3600.
		return Math.min(remain, CacheMrg.getExpireTime());
	}
}

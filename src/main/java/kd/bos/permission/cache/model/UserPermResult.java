/*
 * A serializable carrier for a user's permissions, nested as app id, then entity number, then
 * permission item ids, with the remaining lifetime in seconds.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 用户权限信息：appId → 实体编码 → 权限项id集合，以及权限剩余有效期（秒，0 表示按默认缓存时间）
 */
public class UserPermResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the setter stores the caller's map itself, not a copy.
	 */
	private Map<String, Map<String, Set<String>>> userPermInfoMap;

	private int remainExpireTime;

	public Map<String, Map<String, Set<String>>> getUserPermInfoMap() {
		return userPermInfoMap;
	}

	public void setUserPermInfoMap(Map<String, Map<String, Set<String>>> userPermInfoMap) {
		this.userPermInfoMap = userPermInfoMap;
	}

	public int getRemainExpireTime() {
		return remainExpireTime;
	}

	public void setRemainExpireTime(int remainExpireTime) {
		this.remainExpireTime = remainExpireTime;
	}
}

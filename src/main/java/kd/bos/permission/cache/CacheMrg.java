/*
 * Keeps permission results in a static two-level map: region name, then key, then a value paired
 * with its expiry instant in milliseconds. Expiry is checked lazily. Apart from explicit clears,
 * only reads remove expired entries, so an entry that is never read again stays in memory until it
 * is overwritten or cleared. A region is created on first write through computeIfAbsent and is
 * never removed; clearing only empties it. The getType4… accessors expose the region names that
 * callers pass back as type.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限缓存：按区域（type）存放字符串键值，每个值带有以秒计的有效期。进程内存储，线程安全。
 */
public final class CacheMrg {

	private static final int DEFAULT_EXPIRE_SECONDS = 3600;

	private static final String TYPE_ADMIN_GROUP_USER = "perm_admingroupuser";
	private static final String TYPE_ADMIN_USER_OLD = "perm_adminuserold";
	private static final String TYPE_ADMIN_CHARGE_ORGS = "perm_adminchargeorgs";
	private static final String TYPE_HAS_ENABLE_OLD_ADMIN = "perm_hasenableoldadmin";
	private static final String TYPE_USER_MAY_CHANGE_LOGIN_ORG = "perm_usermaychangeloginorg";
	private static final String TYPE_USER_MENU = "perm_usermenu";
	private static final String TYPE_HAS_PERM_DIM_OBJS = "perm_haspermdimobjs";

	/** 区域 → 键 → 值及其到期时刻（毫秒） */
	private static final Map<String, Map<String, Entry>> REGIONS = new ConcurrentHashMap<>();

	/**
	 * A value with an absolute expiry. It is immutable, so threads can share it without locking.
	 */
	private static final class Entry {
		private final String value;
		private final long expireAt;

		Entry(String value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean isLive(long now) {
			// The comparison is strict: an entry whose expiry equals the current millisecond
			// counts as expired.
			return expireAt > now;
		}
	}

	private CacheMrg() {
	}

	public static String getType4AdminGroupUser() {
		return TYPE_ADMIN_GROUP_USER;
	}

	public static String getType4AdminUserOld() {
		return TYPE_ADMIN_USER_OLD;
	}

	public static String getType4AdminChargeOrgs() {
		return TYPE_ADMIN_CHARGE_ORGS;
	}

	public static String getType4HasEnableOldAdmin() {
		return TYPE_HAS_ENABLE_OLD_ADMIN;
	}

	public static String getType4UserMayChangeLoginOrg() {
		return TYPE_USER_MAY_CHANGE_LOGIN_ORG;
	}

	public static String getType4UserMenu() {
		return TYPE_USER_MENU;
	}

	public static String getHasPermDimObjs() {
		return TYPE_HAS_PERM_DIM_OBJS;
	}

	/** 缺省有效期（秒） */
	public static int getExpireTime() {
		return DEFAULT_EXPIRE_SECONDS;
	}

	/** 取值；未命中或已过期返回 null */
	public static String getCache(String type, String key) {
		Map<String, Entry> region = REGIONS.get(type);
		if (region == null) {
			return null;
		}
		Entry entry = region.get(key);
		if (entry == null) {
			return null;
		}
		if (!entry.isLive(System.currentTimeMillis())) {
			// The two-argument remove deletes only this exact entry, so a fresh value another
			// thread writes between the get and here is kept.
			region.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	/** 区域内所有未过期的键值（可修改的副本，从不为 null） */
	public static Map<String, String> getCache(String type) {
		Map<String, String> result = new HashMap<>(16);
		Map<String, Entry> region = REGIONS.get(type);
		if (region == null) {
			return result;
		}
		long now = System.currentTimeMillis();
		// Removing from a ConcurrentHashMap while iterating it is allowed and never throws
		// ConcurrentModificationException. Entries added during the loop may or may not appear.
		for (Map.Entry<String, Entry> e : region.entrySet()) {
			if (e.getValue().isLive(now)) {
				result.put(e.getKey(), e.getValue().value);
			} else {
				region.remove(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	public static void putCache(String type, String key, String value) {
		putCache(type, key, value, null);
	}

	/** expireSeconds 为 null 或不大于 0 时使用缺省有效期 */
	public static void putCache(String type, String key, String value, Integer expireSeconds) {
		// For example, an expireSeconds of null, 0 or -5 becomes 3600, while 120 stores now +
		// 120000 ms.
		int seconds = expireSeconds == null || expireSeconds <= 0 ? getExpireTime() : expireSeconds;
		// Multiplying by 1000L keeps the product in long arithmetic.
		region(type).put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
	}

	public static void putCache(String type, Map<String, String> entries) {
		for (Map.Entry<String, String> e : entries.entrySet()) {
			// Every entry gets the default lifetime; there is no per-map expiry.
			putCache(type, e.getKey(), e.getValue(), null);
		}
	}

	public static void clearCache(String type) {
		Map<String, Entry> region = REGIONS.get(type);
		if (region != null) {
			region.clear();
		}
	}

	public static void clearCache(String type, String key) {
		Map<String, Entry> region = REGIONS.get(type);
		if (region != null) {
			region.remove(key);
		}
	}

	public static void clearCache(String type, String[] keys) {
		for (String key : keys) {
			clearCache(type, key);
		}
	}

	/** 清除以 prefix 开头（含等于 prefix）的所有键 */
	public static void clearCacheByPrekey(String type, String prefix) {
		Map<String, Entry> region = REGIONS.get(type);
		if (region != null) {
			// An empty prefix matches every key and empties the region.
			region.keySet().removeIf(key -> key.startsWith(prefix));
		}
	}

	/** 清除权限结果类缓存（登录组织调整标记不是缓存结果，保留） */
	public static void clearAllCache() {
		// The old-admin-enabled region is also left alone here; clearHasEnableOldAdmin clears it
		// separately.
		clearCache(TYPE_ADMIN_GROUP_USER);
		clearCache(TYPE_ADMIN_USER_OLD);
		clearCache(TYPE_ADMIN_CHARGE_ORGS);
		clearCache(TYPE_USER_MENU);
		clearCache(TYPE_HAS_PERM_DIM_OBJS);
	}

	public static void clearHasEnableOldAdmin() {
		clearCache(TYPE_HAS_ENABLE_OLD_ADMIN);
	}

	private static Map<String, Entry> region(String type) {
		return REGIONS.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
	}
}

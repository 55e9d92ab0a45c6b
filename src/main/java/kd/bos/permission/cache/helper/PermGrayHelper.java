/*
 * Thin layer over the platform's GrayStrategy for gray upgrades. It reports whether an upgrade is
 * running, lists the form configs of a group, collects the app info of every app in the current
 * user's groups, and finds one app by number in such a list.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.framework.gray.GrayStrategy;

/**
 * 灰度升级：灰度应用分组中的应用与表单
 */
public class PermGrayHelper {

	/**
	 * @return 是否处于灰度升级中
	 */
	public static boolean isGrayUpgrade() {
		return GrayStrategy.isGrayUpgrade();
	}

	/**
	 * @return 灰度分组中部署的实体的表单配置及其应用编码（取自平台的灰度状态）
	 */
	public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
		return GrayStrategy.getGroupFormConfigs(appGroup);
	}

	/**
	 * @return 当前用户所在灰度分组中所有应用的应用信息
	 */
	public static List<AppInfo> loadGrayAppInfoList() {
		List<AppInfo> result = new ArrayList<>();
		RequestContext ctx = RequestContext.get();
		// The current user and account come from the request context, so this needs a thread that
		// carries one.
		Map<String, String> appGroups = GrayStrategy.getUserAppGroup(String.valueOf(ctx.getCurrUserId()), ctx.getAccountId());
		Set<String> appNumbers = new LinkedHashSet<>();
		// Each group is visited once even when several apps map to it; the LinkedHashSet keeps
		// first-seen order and drops repeated app numbers.
		for (String group : new LinkedHashSet<>(appGroups.values())) {
			appNumbers.addAll(GrayStrategy.getGroupAppNumbers(group));
		}
		for (String appNumber : appNumbers) {
			result.add(AppMetadataCache.getAppInfo(appNumber));
		}
		return result;
	}

	/**
	 * @return apps 中编码为 appNum 的应用，没有时返回 null
	 */
	public static AppInfo findGrayAppInfoByNum(String appNum, List<AppInfo> apps) {
		for (AppInfo app : apps) {
			// The match is exact and case-sensitive, and appNum must be non-null because equals is
			// called on it.
			if (appNum.equals(app.getNumber())) {
				return app;
			}
		}
		return null;
	}
}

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
	 * @return whether a gray upgrade is active
	 */
	public static boolean isGrayUpgrade() {
		return GrayStrategy.isGrayUpgrade();
	}

	/**
	 * @return the form configs of the entities deployed in the gray group, with their app numbers (from the platform's gray state)
	 */
	public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
		return GrayStrategy.getGroupFormConfigs(appGroup);
	}

	/**
	 * @return the app infos of every app of the current user's gray groups; unknown apps are left out
	 */
	public static List<AppInfo> loadGrayAppInfoList() {
		List<AppInfo> result = new ArrayList<>();
		RequestContext ctx = RequestContext.get();
		Map<String, String> appGroups = GrayStrategy.getUserAppGroup(String.valueOf(ctx.getCurrUserId()), ctx.getAccountId());
		if (appGroups == null) {
			return result;
		}
		Set<String> appNumbers = new LinkedHashSet<>();
		for (String group : new LinkedHashSet<>(appGroups.values())) {
			List<String> groupAppNumbers = GrayStrategy.getGroupAppNumbers(group);
			if (groupAppNumbers != null) {
				appNumbers.addAll(groupAppNumbers);
			}
		}
		for (String appNumber : appNumbers) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (appInfo != null) {
				result.add(appInfo);
			}
		}
		return result;
	}

	/**
	 * @return the app of apps whose number is appNum, or null
	 */
	public static AppInfo findGrayAppInfoByNum(String appNum, List<AppInfo> apps) {
		if (appNum == null || apps == null) {
			return null;
		}
		for (AppInfo app : apps) {
			if (app != null && appNum.equals(app.getNumber())) {
				return app;
			}
		}
		return null;
	}
}

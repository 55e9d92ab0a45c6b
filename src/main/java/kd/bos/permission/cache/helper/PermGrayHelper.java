package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 灰度升级：灰度应用分组中的应用与表单
 */
public class PermGrayHelper {

	private static final Log logger = LogFactory.getLog(PermGrayHelper.class);

	/**
	 * @return whether a gray upgrade is active
	 */
	public static boolean isGrayUpgrade() {
		return GrayStrategy.isGrayUpgrade();
	}

	/**
	 * @return the form configs of the entities (t_meta_entitydesign) of the apps in the gray group;
	 *         entities without a form config are left out
	 */
	public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
		List<FormConfig> result = new ArrayList<>();
		List<String> appNumbers = GrayStrategy.getGroupAppNumbers(appGroup);
		if (appNumbers == null || appNumbers.isEmpty()) {
			return result;
		}
		String sql = "select distinct e.fnumber from t_meta_entitydesign e inner join t_meta_bizapp a on a.fid = e.fbizappid"
				+ " where a.fnumber in (" + String.join(",", Collections.nCopies(appNumbers.size(), "?")) + ")";
		List<String> entityNums = DB.query(DBRoute.meta, sql, appNumbers.toArray(), rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString("fnumber"));
			}
			return list;
		});
		for (String entityNum : entityNums) {
			try {
				FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
				if (formConfig != null) {
					result.add(formConfig);
				}
			} catch (RuntimeException e) {
				logger.info("gray app group " + appGroup + ": no form config for " + entityNum);
			}
		}
		return result;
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

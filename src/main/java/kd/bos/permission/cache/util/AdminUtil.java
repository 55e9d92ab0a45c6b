package kd.bos.permission.cache.util;

/**
 * 管理员相关开关
 */
public class AdminUtil {

	/** 系统参数“允许管理员操作业务数据”的键 */
	private static final String SYSPARAM_ALLOW_ADMIN_BIZ_OPERATE = "isallowadminbizoperate";

	/**
	 * 是否允许管理员操作业务
	 *
	 * @return 系统参数为 "true" 时为 true；未设置为 false
	 */
	public static boolean isAllowAdminBizOperate() {
		return PermCommonUtil.isEnableSysParam(SYSPARAM_ALLOW_ADMIN_BIZ_OPERATE);
	}
}

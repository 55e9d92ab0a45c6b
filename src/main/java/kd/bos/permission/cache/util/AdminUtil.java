package kd.bos.permission.cache.util;

/**
 * 管理员相关开关
 */
public class AdminUtil {

	/** System parameter key of the switch "allow administrators to operate business data". */
	private static final String SYSPARAM_ALLOW_ADMIN_BIZ_OPERATE = "isallowadminbizoperate";

	/**
	 * 是否允许管理员操作业务
	 *
	 * @return true when the system parameter is "true"; unset means false
	 */
	public static boolean isAllowAdminBizOperate() {
		return PermCommonUtil.isEnableSysParam(SYSPARAM_ALLOW_ADMIN_BIZ_OPERATE);
	}
}

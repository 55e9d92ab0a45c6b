package kd.bos.permission.model;

/**
 * 管理员类型。每个类型有一个数字编码，即 fadmintype 列（t_perm_admingroup、t_perm_admin、
 * t_perm_adminschemeentry）中保存的值，t_perm_useradmintag.fadmintag 以文本形式保存同一编码。
 * 预置策略：超级管理员策略只含 Administrator；三员管理策略含 Administrator、SecurityAdmin、AuditAdmin。
 */
public enum AdminType {

	/** 非管理员 */
	NotAdmin("0"),
	/** 系统管理员 */
	Administrator("1"),
	/** 安全管理员（三员之一） */
	SecurityAdmin("2"),
	/** 审计管理员（三员之一） */
	AuditAdmin("3");

	private final String code;

	AdminType(String code) {
		this.code = code;
	}

	/**
	 * @return 数字编码，如 "1"，可解析为 long
	 */
	@Override
	public String toString() {
		return code;
	}

	/**
	 * @param code 保存的 fadmintype 编码
	 * @return 该编码的类型；编码为 null、空白或未知时返回 null
	 */
	public static AdminType getAdminType(String code) {
		if (code == null) {
			return null;
		}
		String c = code.trim();
		for (AdminType type : values()) {
			if (type.code.equals(c)) {
				return type;
			}
		}
		return null;
	}
}

package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言描述：按资源id加载描述的本地化文本
 */
public class MultiLangEnumBridge {

	private final String description;

	private final String resourceId;

	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceId, String systemType) {
		this.description = description;
		this.resourceId = resourceId;
		this.systemType = systemType;
	}

	/**
	 * Runs in enum initialisers, possibly without a request context, so a failed or empty lookup
	 * gives the description itself.
	 */
	public String loadKDString() {
		try {
			String text = ResManager.loadKDString(description, resourceId, systemType);
			return text == null || text.isEmpty() ? description : text;
		} catch (RuntimeException e) {
			return description;
		}
	}
}

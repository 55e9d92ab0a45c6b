/*
 * Keeps a default description with its resource id and system type, and loadKDString asks
 * ResManager for the localized text on every call.
 */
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

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceId, systemType);
	}
}

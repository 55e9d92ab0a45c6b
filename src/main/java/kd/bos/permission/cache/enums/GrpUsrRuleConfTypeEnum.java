/*
 * Lists the two ways a user group's dynamic rule can be built, each pairing a stored type code,
 * "1" or "2", with a localized label that is looked up once when the enum is first loaded.
 */
package kd.bos.permission.cache.enums;

import kd.bos.permission.enums.MultiLangEnumBridge;

/**
 * 用户组动态属性构建类型
 */
public enum GrpUsrRuleConfTypeEnum {
    USER("1", new MultiLangEnumBridge("按人员属性配置", "GrpUsrRuleConfTypeEnum_USER", "bos-permission-formplugin").loadKDString()),
    CUSTOM("2", new MultiLangEnumBridge("自定义配置", "GrpUsrRuleConfTypeEnum_CUSTOM", "bos-permission-formplugin").loadKDString());
    private String type;
    private String desc;

    private GrpUsrRuleConfTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return this.type;
    }

    public String getDesc() {
        return this.desc;
    }
}

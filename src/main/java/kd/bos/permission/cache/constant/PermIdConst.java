/*
 * Fixed identifier strings for apps, service clouds and menus, plus a plugin name and page names.
 * The values are opaque keys matched as exact strings, so case and symbols such as "=" and "+"
 * matter.
 */
package kd.bos.permission.cache.constant;

/**
 * 权限应用使用的特殊ID常量
 */
public interface PermIdConst {
    public static final String APPID_BASE = "83bfebc8000037ac";
    
    public static final String APPID_MSGCENTER = "L+YYPU4WNDE";
    
    public static final String APPID_SECMANAGE = "0XWTKVOQW+ML";

    /**
     * 基础服务云ID
     */
    public static final String CLOUDID_BASESERV = "0QLCSO6KKZC9";
    
    /**
     * 系统服务云ID
     */
    public static final String CLOUDID_SYSSERV = "83bfebc800000bac";
    
    /**
     * HR服务云ID
     */
    public static final String CLOUDID_HRSERV = "0PEIU203SX4Y";

    /**
     * 虚拟管理员类型菜单ID
     */
    public static final String MENUID_VIRTUAL_ADMINTYPE = "0Z=YK8U6WG1=";

    /**
     * 管理员权限策略菜单ID
     */
    public static final String MENUID_ADMIN_PERM_STRATEGY = "0Z=YKU9=29GP";

    /**
     * 管理员管理菜单ID
     */
    public static final String MENUID_ADMIN_MANAGE = "0Z=XT1146SQH";

    /**
     * The remaining constants are readable names rather than generated ids.
     */
    public static final String BOS_PERM_FORMPLUGIN = "bos-permission-formplugin";

    /**
     * 应用-devportal
     */
    public static final String APP_DEVPORTAL = "devportal";

    public static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
}

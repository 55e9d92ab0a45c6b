/*
 * Shared constants for permission helpers: boxed Integer sizes, string delimiters, dataset aliases
 * and field aliases used when joining or reading datasets, fixed ids, and entity property names.
 * Interface fields are implicitly public, static and final, so the repeated modifiers change
 * nothing.
 */
package kd.bos.permission.cache.constant;

public interface PermHelperConst {

	/**
	 * These are boxed Integer values. Only 100 and 200 fall in the range that Integer.valueOf
	 * caches by default, so comparing the larger ones with == against other Integer objects
	 * compares references; use equals or unbox.
	 */
	public static final Integer CONST_100 = 100;

	public static final Integer CONST_200 = 200;
	
	/**
	 * Two insert batch sizes exist side by side, 1000 and 5000; each caller picks one by name.
	 */
	public static final Integer SQL_INSERT_BATCH_NUM = 1000;

	public static final Integer SQL_INSERT_BATCH_NUM_5000 = 5000;

	public static final Integer SQL_IN_QUERY_NUM = 200;
	
	/**
	 * When splitting on "|", note that String.split takes a regular expression, in which "|" is
	 * alternation, so it must be quoted.
	 */
	public static final String delimiter = "@@";
	
	public static final String delimiter2 = "|";
	
	/**
	 * Of the three delimiters, only this one uses the upper-case naming style.
	 */
	public static final String DELIMITER_UNDERLINE = "_";
	
	/**业务对象功能性业务单元权限校验相关数据集**/
	public static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";

	/**业务对象所属应用服务云数据集**/
	public static final String BIZ_OBJ_APP_DS = "bizObjAppDS";

	/**全部实体应用云数据集**/
	public static final String ALLUSERAPP_ENT_DS = "allUserAppEntDS";
	
	/**实体设计数据集**/
	public static final String ENTITY_DESIGN_DS = "entityDesignDS";

	/**功能权限数据集**/
	public static final String FUNC_PERM_DS = "funcPermDS";

	/**实体数据集**/
	public static final String ENT_DS = "entDS";

	/**启用的应用服务云数据集**/
	public static final String CLOUD_APP_DS = "cloudAppDS";

	/**启用的服务云数据集**/
	public static final String CLOUD_DS = "cloudDS";

	/**启用的应用数据集**/
	public static final String APP_DS = "appDS";

	/**应用实体关系表-实体编码**/
	public static final String FIELD_ENTAPP_ENTNUM= "entapp_entnum";

	/**实体集合字段-实体编码**/
	public static final String FIELD_ENT_NUM= "ent_num";

	/**应用实体关系表-所属应用id**/
	public static final String FIELD_ENTAPP_APPID= "entapp_appid";

	/**实体集合字段-实体id**/
	public static final String FIELD_ENT_ID= "ent_id";

	/**功能权限-所属实体**/
	public static final String FIELD_FUNCPERM_ENTID = "funcperm_entid";

	/**业务单元与表单关系表-表单编码**/
	public static final String FIELD_BURF_FORMID= "burf_formid";

	/**业务单元与表单关系表-所属应用**/
	public static final String FIELD_BURF_APPID= "burf_appid";

	/**实体设计表-实体id**/
	public static final String FIELD_ENTD_ID= "entd_id";

	/**实体设计表-实体编码**/
	public static final String FIELD_ENTD_NUM= "entd_num";

	/**实体设计表-实体类型**/
	public static final String FIELD_ENTD_MODELTYPE= "entd_modeltype";

	/**元数据表-元数据名称**/
	public static final String FIELD_FNAME= "fname";

	/**应用表-应用编码**/
	public static final String FIELD_APP_ID = "app_id";

	/**应用表-所属服务云**/
	public static final String FIELD_APP_FBIZCLOUDID = "fbizcloudid";

	/**服务云集合字段-服务云名称**/
	public static final String FIELD_CLOUD_NAME = "cloud_name";

	/**服务云集合字段-服务云编码**/
	public static final String FIELD_CLOUD_NUM = "cloud_num";

	/**服务云集合字段-序号**/
	public static final String FIELD_CLOUD_SEQ = "cloud_seq";

	/**服务云集合字段-服务云id**/
	public static final String FIELD_CLOUD_ID = "cloud_id";

	/**应用集合字段-应用编码**/
	public static final String FIELD_APP_NUM = "app_num";

	/**实体权限项集合字段-名称**/
	public static final String FIELD_PERMITEML_NAME = "permiteml_name";

	/**实体权限项集合字段-权限项编号**/
	public static final String FIELD_PERMITEM_NUM = "permitem_num";
	
	/**功能权限表-功能权限id**/
	public static final String FIELD_FUNCPERM_ID = "funcperm_id";
	
	/**功能权限表-实体编码**/
	public static final String FIELD_FUNCPERM_ENTNUM = "funcperm_entnum";
	
	/**实体权限表-实体权限项id**/
	public static final String FIELD_PERMITEML_ID= "permiteml_id";
	
	/**实体权限项集合字段-序号**/
	public static final String FIELD_PERMITEM_SEQ = "permitem_seq";
	
	
	
	/**----------------------------------权限域值定义-------------------------------------*/
	
	public static final Long NORMAL_USERGROUPTYPE_ID = 1153540503615065088L;

	/**
	 * The Long here and the String below spell the same digits and must be changed together.
	 */
	public static final Long NOTCLASSIFY_STDID = 1404221671421785088L;
	
	/**
	 * This is kept as a String for code that compares ids as text.
	 */
	public static final String NOTCLASSIFY_STDID_STR = "1404221671421785088";
	
	/**
	 * 超级管理员权限策略ID
	 */
	public static final Long SUPERADMIN_STRATEGY_ID= 586817719983145984L;

	/**
	 * 三员管理员权限策略ID
	 */
	public static final Long THREE_STRATEGY_ID= 586840171824022528L;
	
	/**
	 * 三员管理-用户列表菜单ID
	 */
	public static final String THREE_MEMBER_MANAGE_LIST_MENUID= "1376969428704443392";

	/**
	 * 三员管理-用户分配表单菜单ID
	 */
	public static final String THREE_MEMBER_MANAGE_FORM_MENUID= "1376833233034946560";
	
	/**
	 * 用户角色生效方式表
	 */
	public static final String PERM_USERROLE_MULTYPE= "perm_userrole_multype";
	
	/**
	 * The PROP_ values are property names, compared as exact lower-case strings.
	 */
	public static final String PROP_INCLUDESUBORG= "includesuborg";

	public static final String PROP_STARTTIME= "starttime";
	
	public static final String PROP_ENDTIME= "endtime";
	
	public static final String PROP_SOURCE= "source";
	
	public static final String PROP_BIZROLEID= "bizroleid";
	
	public static final String PROP_ROLE= "role";

	public static final String PROP_USER= "user";
	
	public static final String PROP_ITEMCLASS= "itemclass";
	
	public static final String PROP_ITEMCLASSTYPEFIELD= "itemclasstypefield";
}

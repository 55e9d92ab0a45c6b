/*
 * Names for the permission log feature: entity and dataset names, dataset field aliases, sort
 * clauses, tree node keys, record keys and log table names. As interface fields they are
 * implicitly public, static and final.
 */
package kd.bos.permission.cache.constant;

public interface PermLogConst {
    /**
     * The value "success" matches EncryptionSchemeConst.PARAM_IS_SUCCESS, so the two are
     * interchangeable only by coincidence of value.
     */
    String SUCCESS = "success";

    String ENTITY_PERM_LOG = "perm_log";
    String ENTITY_PERM_LOG_ARCHIVE = "perm_log_archive";
    String ENTITY_PERM_LOG_SETTING = "perm_log_setting";
    /**
     * Same value as PermHelperConst.CLOUD_APP_DS; several field aliases below, such as app_id,
     * entd_num and permitem_num, also repeat PermHelperConst values, so renaming one side alone
     * splits them.
     */
    String CLOUD_APP_DS = "cloudAppDS";
    String ENTITY_DS = "entityDS";
    String PERM_ITEM_DS = "permItemDS";

    /**
     * 启用的应用数据集字段-应用id
     */
    String FIELD_APP_ID = "app_id";

    /**
     * 启用实体权限项数据集-实体编码
     */
    String FIELD_ROLEPD_ENTNUM = "rolepd_entnum";

    /**
     * 启用实体权限项数据集-实体权限项编码
     */
    String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";

    String FIELD_CLOUDL_ID = "cloudl_id";

    String FIELD_CLOUDL_NAME = "cloudl_name";

    String FIELD_APP_NUM = "app_num";

    String FIELD_APP_INDUSTRY = "app_industry";

    String FIELD_ENTD_NUM = "entd_num";

    String FIELD_ENTD_ID = "entd_id";

    String FIELD_PERMITEML_ID = "permiteml_id";

    String FIELD_PERMITEM_NUM = "permitem_num";

    String FIELD_PERMITEML_NAME = "permiteml_name";

    /**
     * 排序规则-服务云id升序
     */
    String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";

    /**
     * 排序规则-实体编码升序
     */
    String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";

    /**
     * 排序规则-应用id升序
     */
    String ORDER_BY_APP_ID_ASC = "app_id asc";

    /**
     * 排序规则-实体权限项id升序
     */
    String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";

    /**
     * The root key and the node suffixes below all use "#" as separator, so ids appended to a
     * suffix should not themselves contain "#".
     */
    String ID_ROOTNODE = "root#FIRST";

    String NODESUFFIX_CLOUD = "#cloud";

    String NODESUFFIX_APP = "#app";

    String NODESUFFIX_ENTITY = "#entity";

    String NODESUFFIX_PERMITEM = "#permItem";

    /**
     * These keys name entries of a log record; operTime and op_desc mix two naming styles and must
     * be used exactly as written.
     */
    String EVENT_ID = "eventId";

    String NUMBER = "number";

    String TYPE = "type";

    String TYPE_NUM = "typeNum";

    String ITEM_ID = "itemId";

    String ITEM_NUMBER = "itemNumber";

    String ITEM_NAME = "itemName";

    String OPERATION_TIME = "operTime";

    String OPERATION_DESC = "op_desc";

    String FDIFF_CONTENT = "diff_content";

    String LANG_STR = "langStr";

    /**
     * Table names are lower case with the t_perm_log prefix; the diff tables add a short subject
     * suffix after t_perm_log_diff_.
     */
    String T_PERM_LOG = "t_perm_log";

    String T_PERM_LOG_ARCHIVE = "t_perm_log_archive";

    String T_PERM_LOG_USER = "t_perm_log_user";

    String T_PERM_LOG_DIFF_FUNCPERM = "t_perm_log_diff_funcperm";

    String T_PERM_LOG_DIFF_FIELDPERM = "t_perm_log_diff_fieldperm";

    String T_PERM_LOG_DIFF_NEWDR = "t_perm_log_diff_newdr";

    String T_PERM_LOG_DIFF_NEWDRPROP = "t_perm_log_diff_newdrprop";

    String T_PERM_LOG_DIFF_DIMUSER = "t_perm_log_diff_dimuser";

    String T_PERM_LOG_DIFF_COMMROLE = "t_perm_log_diff_commrole";

    String T_PERM_LOG_DIFF_BUSIROLE = "t_perm_log_diff_busirole";

    String T_PERM_LOG_DIFF_BCPERM = "t_perm_log_diff_bcperm";

    String T_PERM_LOG_DIFF_DISPERM = "t_perm_log_diff_disperm";

    String T_PERM_LOG_DIFF_DIMRANGE = "t_perm_log_diff_dimrange";

    String T_PERM_LOG_DIFF_USER = "t_perm_log_diff_user";

    String T_PERM_LOG_DIFF_UGBIZROLE = "t_perm_log_diff_ugbizrole";

    String T_PERM_LOG_DIFF_DIMROLE = "t_perm_log_diff_dimrole";

    String T_PERM_LOG_DIFF_DIMFUNC = "t_perm_log_diff_dimfunc";

    String T_PERM_LOG_DIFF_DIMFIELD = "t_perm_log_diff_dimfield";

    String T_PERM_LOG_DIFF_DIMNEWDR = "t_perm_log_diff_dimnewdr";

    String T_PERM_LOG_DIFF_DIMNEWDRP = "t_perm_log_diff_dimnewdrp";

    String T_PERM_LOG_DIFF_DIMDIS = "t_perm_log_diff_dimdis";

    String T_PERM_LOG_COPYTARUSER = "t_perm_log_copytaruser";

    String T_PERM_LOG_DIFF_BUSIUNIT = "t_perm_log_diff_busiunit";

    String T_PERM_LOG_DIFF_ADMORG = "t_perm_log_diff_admorg";

    String T_PERM_LOG_DIFF_ADMORGUSR = "t_perm_log_diff_admorgusr";

    String T_PERM_LOG_DIFF_APP = "t_perm_log_diff_app";

    String T_PERM_LOG_DIFF_OPRINFO = "t_perm_log_diff_oprinfo";

    String T_PERM_LOG_DIFF_OPRDIRECT = "t_perm_log_diff_oprdirect";

    String T_PERM_LOG_DIFF_OPREXUSR = "t_perm_log_diff_oprexusr";

    String T_PERM_LOG_DIFF_OPREXUSGR = "t_perm_log_diff_oprexusgr";

    String T_PERM_LOG_DIFF_OPREXROLE = "t_perm_log_diff_oprexrole";

    String T_PERM_LOG_DIFF_DRINFO = "t_perm_log_diff_drinfo";

    String T_PERM_LOG_DIFF_USRGRPU = "t_perm_log_diff_usrgrpu";

    String T_PERM_LOG_DIFF_UGROLEDIM = "t_perm_log_diff_ugroledim";
}

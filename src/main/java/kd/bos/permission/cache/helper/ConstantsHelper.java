/*
 * Supplies localized display texts for the permission cache module through static getters that
 * look them up in one resource group. Each getter passes the Chinese default text and a resource
 * key to ResManager.loadKDString. Two getters fill a dimension name into a localized template.
 * getControlModelDesc turns a control-mode code into the matching forbid-view or forbid-edit text.
 * The class holds no state beyond one constant, so the getters can be called in any order.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The class has only static methods. The lookup runs inside each call rather than being cached in
 * fields, so the returned text follows whatever language is active at the moment of the call.
 */
public class ConstantsHelper {

    /**
     * Every lookup in this class passes this value as its resource group. Changing it moves every
     * key below to another group, and keys missing from that group would then fall back to their
     * default texts.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Each getter follows one pattern: the first argument is the default Chinese text, the second
     * is the resource key, and the third is the shared group.
     */
    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "SURE", SYSTEM_TYPE);
    }

    public static String getHasRightDesc() {
        return ResManager.loadKDString("有权", "HAS_RIGHT_DESC", SYSTEM_TYPE);
    }

    public static String getNoRightDesc() {
        return ResManager.loadKDString("无权", "NO_RIGHT_DESC", SYSTEM_TYPE);
    }

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ADD", SYSTEM_TYPE);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "DEL", SYSTEM_TYPE);
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "UPDATE", SYSTEM_TYPE);
    }

    public static String getEnable() {
        return ResManager.loadKDString("启用", "ENABLE", SYSTEM_TYPE);
    }

    public static String getDisable() {
        return ResManager.loadKDString("禁用", "DISABLE", SYSTEM_TYPE);
    }

    public static String getInclude() {
        return ResManager.loadKDString("包含", "INCLUDE", SYSTEM_TYPE);
    }

    public static String getNotInclude() {
        return ResManager.loadKDString("不包含", "NOT_INCLUDE", SYSTEM_TYPE);
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "FUNC_PERM", SYSTEM_TYPE);
    }

    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "FIELD_PERM", SYSTEM_TYPE);
    }

    public static String getDataRule() {
        return ResManager.loadKDString("方案", "DATA_RULE", SYSTEM_TYPE);
    }

    public static String getCommonRole() {
        return ResManager.loadKDString("通用角色", "COMMON_ROLE", SYSTEM_TYPE);
    }

    public static String getBusiRole() {
        return ResManager.loadKDString("业务角色", "BUSI_ROLE", SYSTEM_TYPE);
    }

    public static String getBcPerm() {
        return ResManager.loadKDString("补充权限", "BC_PERM", SYSTEM_TYPE);
    }

    public static String getForbidPerm() {
        return ResManager.loadKDString("禁用权限", "FORBID_PERM", SYSTEM_TYPE);
    }

    public static String getOrgRange() {
        return ResManager.loadKDString("组织范围", "ORG_RANGE", SYSTEM_TYPE);
    }

    /**
     * The template is localized first and filled in afterwards, so a translation can place the
     * dimension name anywhere. For example, "组织" gives "组织用户". A null argument prints as "null"
     * under String.format. If a translated template has no %s, the name is silently dropped.
     */
    public static String getOrgUser(String dimTypeName) {
        return String.format(ResManager.loadKDString("%s用户", "ORG_USER", SYSTEM_TYPE), dimTypeName);
    }

    /**
     * Uses the same format-after-lookup approach as getOrgUser. For example, "组织" yields "组织用户组".
     */
    public static String getDimUsrGrp(String dimTypeName) {
        return String.format(ResManager.loadKDString("%s用户组", "DIM_USRGRP", SYSTEM_TYPE), dimTypeName);
    }

    public static String getUser() {
        return ResManager.loadKDString("用户", "USER", SYSTEM_TYPE);
    }

    public static String getOrg() {
        return ResManager.loadKDString("组织", "ORG", SYSTEM_TYPE);
    }

    public static String getCopyCommonRole() {
        return ResManager.loadKDString("复制已分配通用角色", "COPY_COMMON_ROLE", SYSTEM_TYPE);
    }

    public static String getCopyBusiRole() {
        return ResManager.loadKDString("复制已分配业务角色", "COPY_BUSI_ROLE", SYSTEM_TYPE);
    }

    public static String getCopyForbidPerm() {
        return ResManager.loadKDString("复制禁用权限", "COPY_FORBID_PERM", SYSTEM_TYPE);
    }

    public static String getCopyDirectPerm() {
        return ResManager.loadKDString("复制直接授权权限", "COPY_DIRECT_PERM", SYSTEM_TYPE);
    }

    public static String getBusiUnitRange() {
        return ResManager.loadKDString("业务单元管辖范围", "BUSI_UNIT_RANGE", SYSTEM_TYPE);
    }

    public static String getGoverOrgRange() {
        return ResManager.loadKDString("行政组织管辖范围", "GOVER_ORG_RANGE", SYSTEM_TYPE);
    }

    public static String getGoverOrgRangeAddUser() {
        return ResManager.loadKDString("行政组织管辖范围外用户", "GOVER_ORG_RANGE_ADDUSER", SYSTEM_TYPE);
    }

    public static String getAppRange() {
        return ResManager.loadKDString("应用管辖范围", "APP_RANGE", SYSTEM_TYPE);
    }

    /**
     * getControlModelDesc reuses this text and the one below, so changing either also changes the
     * control-mode descriptions.
     */
    public static String getForbidView() {
        return ResManager.loadKDString("禁止查看", "FORBIG_VIEW", SYSTEM_TYPE);
    }

    public static String getForbidEdit() {
        return ResManager.loadKDString("禁止编辑", "FORBIG_EDIT", SYSTEM_TYPE);
    }

    public static String getDirector(){
        return ResManager.loadKDString("指定主管", "DIRECTOR", SYSTEM_TYPE);
    }

    public static String getExUsr(){
        return ResManager.loadKDString("例外用户", "EXUSR", SYSTEM_TYPE);
    }

    public static String getExUsrGrp(){
        return ResManager.loadKDString("例外用户组", "EXUSRGRP", SYSTEM_TYPE);
    }

    public static String getExRole(){
        return ResManager.loadKDString("例外通用角色", "EXROLE", SYSTEM_TYPE);
    }

    /**
     * These one-line getters use the same lookup pattern as the others, only written on a single
     * line.
     */
    public static String getSave(){ return ResManager.loadKDString("保存", "SAVE", SYSTEM_TYPE); }

    public static String getSaveAndAdd(){ return ResManager.loadKDString("保存并新增", "SAVEANDADD", SYSTEM_TYPE); }

    public static String getClearPerm(){ return ResManager.loadKDString("清除权限", "CLEARPERM", SYSTEM_TYPE); }

    public static String getFz() {
        return ResManager.loadKDString("分组", "FZ", SYSTEM_TYPE);
    }

    /**
     * Unlike the short labels, this returns a full sentence. It says the operation partly failed
     * and that the user can run it again or contact an administrator.
     */
    public static String getPartOk() {
        return ResManager.loadKDString("本次操作部分失败，为了确保操作期望结果，可再次执行本操作或联系管理员。", "PART_OK", SYSTEM_TYPE);
    }

    public static String getSyncByGroup() {
        return ResManager.loadKDString("手动同步", "SYNCBYGROUP", SYSTEM_TYPE);
    }

    public static String getUserGroupUserRelate() {
        return ResManager.loadKDString("用户组-用户关系", "USERGROUP_USER_RELATE", SYSTEM_TYPE);
    }

    public static String getUserGroupBusiRoleRelate() {
        return ResManager.loadKDString("用户组-业务角色关系", "USERGROUP_BUSIROLE_RELATE", SYSTEM_TYPE);
    }

    /**
     * The text includes its own full-width parentheses, so callers can show it directly in place
     * of a missing name.
     */
    public static String getNameIsEmpty() {
        return ResManager.loadKDString("（名称为空）", "NAME_IS_EMPTY", SYSTEM_TYPE);
    }


    /**
     * Maps a control-mode code to its localized description, with an empty string for both empty
     * and unrecognized input.
     */
    public static String getControlModelDesc(String controlMode){
        // Empty input returns early, before the switch compares any case labels.
        if(StringUtils.isEmpty(controlMode)) {
            return "";
        }
        // Matching is on the exact string, so "10" returns the forbid-view text while " 10" or
        // "30" fall to default. Callers therefore cannot tell an unknown code apart from an empty
        // one.
        switch(controlMode){
            // 禁止查看
            case "10" :
                return getForbidView();
            // 禁止编辑
            case "20" :
                return getForbidEdit();
            default :
                return "";
        }
    }
}

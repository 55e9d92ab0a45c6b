package kd.bos.permission.api;

import java.util.List;

/**
 * 用户有权限的主数据（维度对象）范围
 */
public interface HasPermDimObjResult {

	/** true：全部数据，此时 {@link #getHasPermDimObjs()} 为空 */
	boolean hasAllDimObjPerm();

	/** 有权限的维度对象id，不为 null */
	List<Long> getHasPermDimObjs();
}

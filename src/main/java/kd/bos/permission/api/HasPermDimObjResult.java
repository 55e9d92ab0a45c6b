package kd.bos.permission.api;

import java.util.List;

/**
 * 用户有权限的主数据（维度对象）范围
 */
public interface HasPermDimObjResult {

	/** true: all data, and {@link #getHasPermDimObjs()} is then empty. */
	boolean hasAllDimObjPerm();

	/** The permitted dimension object ids, never null. */
	List<Long> getHasPermDimObjs();
}

/*
 * Serializable pair of one rule's filter JSON and the dimension objects it applies to, stored as
 * the setters receive them, with no copying or checks.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Map;

/**
 * 单条数据规则结果：规则的过滤条件JSON，以及其适用的主数据id与是否包含下级
 */
public class DataRuleSingleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String filterJson;

	/**
	 * Key is a dimension-object id; the value tells whether its subordinates are included. Null
	 * until set.
	 */
	private Map<Long, Boolean> dimObjIncludeSubInfo;

	public String getFilterJson() {
		return filterJson;
	}

	public void setFilterJson(String filterJson) {
		this.filterJson = filterJson;
	}

	public Map<Long, Boolean> getDimObjIncludeSubInfo() {
		return dimObjIncludeSubInfo;
	}

	public void setDimObjIncludeSubInfo(Map<Long, Boolean> dimObjIncludeSubInfo) {
		this.dimObjIncludeSubInfo = dimObjIncludeSubInfo;
	}
}

/*
 * Serializable value object for a data-rule outcome; it only stores what its setters receive and
 * applies no defaults, so an unset filter or list stays null and an unset flag stays false.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 数据规则结果：不为空的 noResultFilter 即整个过滤条件；否则由各条规则结果组成
 */
public class DataRuleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private QFilter noResultFilter;

	private boolean needDimCtrl;

	/**
	 * Null until set. Readers should check noResultFilter first, because by the class contract
	 * this list matters only when that filter is null.
	 */
	private List<DataRuleSingleResult> singleResultList;

	public QFilter getNoResultFilter() {
		return noResultFilter;
	}

	public void setNoResultFilter(QFilter noResultFilter) {
		this.noResultFilter = noResultFilter;
	}

	public boolean isNeedDimCtrl() {
		return needDimCtrl;
	}

	public void setNeedDimCtrl(boolean needDimCtrl) {
		this.needDimCtrl = needDimCtrl;
	}

	public List<DataRuleSingleResult> getSingleResultList() {
		return singleResultList;
	}

	public void setSingleResultList(List<DataRuleSingleResult> singleResultList) {
		this.singleResultList = singleResultList;
	}
}

// Stand-in for the host platform: the filter-grid condition of a data rule, read from JSON.
// JSON format: {"filterRows":[row, ...]}, each row
//   {"logic":"and"|"or", "leftBracket":"(", "fieldName":"org.id", "compareType":"in", "values":[100,101], "rightBracket":")"}
// fieldName: a field key of the entity ("billno"), an entry field ("entryentity.qty") or a reference's field ("org.id").
// compareType: = != <> > >= < <= like not like (one value), in / not in (one or more values), is null / is not null (no values).
// logic: how the row joins the row before it (default "and", ignored on the first row); and binds tighter than or.
// leftBracket / rightBracket: "", "(", "((", ... / "", ")", "))", ...
// Example: {"filterRows":[{"fieldName":"billstatus","compareType":"=","values":["C"]},
//   {"logic":"or","leftBracket":"(","fieldName":"org.id","compareType":"in","values":[100,101]},
//   {"logic":"and","fieldName":"remark","compareType":"is null","rightBracket":")"}]}
// means billstatus = 'C' or (org.id in (100, 101) and remark is null).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

	private List<FilterRow> filterRows = new ArrayList<>();

	public List<FilterRow> getFilterRows() {
		return filterRows;
	}

	public void setFilterRows(List<FilterRow> filterRows) {
		this.filterRows = filterRows == null ? new ArrayList<>() : filterRows;
	}

	public static class FilterRow {

		private String logic;
		private String leftBracket;
		private String fieldName;
		private String compareType;
		private List<Object> values = new ArrayList<>();
		private String rightBracket;

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}

		public String getLeftBracket() {
			return leftBracket;
		}

		public void setLeftBracket(String leftBracket) {
			this.leftBracket = leftBracket;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public List<Object> getValues() {
			return values;
		}

		public void setValues(List<Object> values) {
			this.values = values == null ? new ArrayList<>() : values;
		}

		public String getRightBracket() {
			return rightBracket;
		}

		public void setRightBracket(String rightBracket) {
			this.rightBracket = rightBracket;
		}
	}
}

// Stand-in for the host platform: turns a filter-grid condition (see FilterCondition) into a QFilter and a script.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition.FilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

	private static final List<String> ONE_VALUE = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like");
	private static final List<String> LIST_VALUE = Arrays.asList("in", "not in");
	private static final List<String> NO_VALUE = Arrays.asList("is null", "is not null");

	private final FilterCondition condition;
	private QFilter qFilter;
	private String script;

	// parser state: tokens are "(", ")", "and", "or" or a row's QFilter and script
	private List<Object[]> tokens;
	private int pos;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void setTimeService(TimeService timeService) {
	}

	public void setUserService(UserService userService) {
	}

	/** Builds the QFilter and the script of the rows; a condition without rows gives a null QFilter and an empty script. */
	public void buildFilter() {
		tokens = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		List<FilterRow> rows = condition.getFilterRows();
		for (int i = 0; i < rows.size(); i++) {
			FilterRow row = rows.get(i);
			if (i > 0) {
				String logic = row.getLogic() == null || row.getLogic().trim().isEmpty() ? "and" : row.getLogic().trim().toLowerCase(Locale.ROOT);
				if (!"and".equals(logic) && !"or".equals(logic)) {
					throw new IllegalArgumentException("Unknown filter logic: " + row.getLogic());
				}
				tokens.add(new Object[] { logic });
				sb.append(' ').append(logic).append(' ');
			}
			String left = brackets(row.getLeftBracket(), '(');
			String right = brackets(row.getRightBracket(), ')');
			left.chars().forEach(c -> tokens.add(new Object[] { "(" }));
			Object[] cond = condition(row);
			tokens.add(cond);
			right.chars().forEach(c -> tokens.add(new Object[] { ")" }));
			sb.append(left).append(cond[1]).append(right);
		}
		pos = 0;
		qFilter = tokens.isEmpty() ? null : parseOr();
		if (pos != tokens.size()) {
			throw new IllegalArgumentException("Unbalanced brackets in filter condition");
		}
		script = sb.toString();
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/** [0] is a boolean script expression of the rows, e.g. "billstatus = 'C' or (org.id in (100, 101))". */
	public String[] buildFilterScript() {
		return new String[] { script };
	}

	private QFilter parseOr() {
		QFilter f = parseAnd();
		while (pos < tokens.size() && "or".equals(tokens.get(pos)[0])) {
			pos++;
			f = f.or(parseAnd());
		}
		return f;
	}

	private QFilter parseAnd() {
		QFilter f = parseTerm();
		while (pos < tokens.size() && "and".equals(tokens.get(pos)[0])) {
			pos++;
			f = f.and(parseTerm());
		}
		return f;
	}

	private QFilter parseTerm() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Unbalanced brackets in filter condition");
		}
		Object[] t = tokens.get(pos++);
		if ("(".equals(t[0])) {
			QFilter f = parseOr();
			if (pos >= tokens.size() || !")".equals(tokens.get(pos)[0])) {
				throw new IllegalArgumentException("Unbalanced brackets in filter condition");
			}
			pos++;
			return f;
		}
		if (t[0] instanceof QFilter) {
			return (QFilter) t[0];
		}
		throw new IllegalArgumentException("Unbalanced brackets in filter condition");
	}

	private static String brackets(String s, char bracket) {
		String b = s == null ? "" : s.trim();
		for (char c : b.toCharArray()) {
			if (c != bracket) {
				throw new IllegalArgumentException("Bad bracket text in filter row: " + s);
			}
		}
		return b;
	}

	/** The row as { QFilter, script }. */
	private Object[] condition(FilterRow row) {
		String field = row.getFieldName();
		String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		List<Object> values = row.getValues();
		if (ONE_VALUE.contains(cp)) {
			if (values.size() != 1) {
				throw new IllegalArgumentException("Compare type " + cp + " needs one value: " + field);
			}
			return new Object[] { new QFilter(field, cp, values.get(0)), field + " " + cp + " " + literal(values.get(0)) };
		}
		if (LIST_VALUE.contains(cp)) {
			if (values.isEmpty()) {
				throw new IllegalArgumentException("Compare type " + cp + " needs values: " + field);
			}
			List<String> items = new ArrayList<>();
			values.forEach(v -> items.add(literal(v)));
			return new Object[] { new QFilter(field, cp, new ArrayList<>(values)), field + " " + cp + " (" + String.join(", ", items) + ")" };
		}
		if (NO_VALUE.contains(cp)) {
			return new Object[] { new QFilter(field, cp, null), field + " " + cp };
		}
		throw new IllegalArgumentException("Unknown compare type: " + row.getCompareType());
	}

	private static String literal(Object v) {
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		return "'" + String.valueOf(v).replace("'", "''") + "'";
	}
}

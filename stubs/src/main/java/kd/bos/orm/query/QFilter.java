// Stand-in for the host platform: a filter tree; each node is one condition followed by AND/OR nested filters, read left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

	/** A filter joined to the condition before it (stand-in internal, read by the ORM). */
	public record Nest(String op, QFilter filter) {
	}

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Nest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter f) {
		nests.add(new Nest("AND", f));
		return this;
	}

	public QFilter or(QFilter f) {
		nests.add(new Nest("OR", f));
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The filters joined to this condition, in order (stand-in internal). */
	public List<Nest> getNests() {
		return nests;
	}

	/** A new tree in which every condition is replaced by what the function returns for it. */
	public QFilter trans(Function<QFilter, QFilter> fn) {
		QFilter out = copy(fn.apply(new QFilter(property, cp, value)));
		for (Nest n : nests) {
			out.nests.add(new Nest(n.op(), n.filter().trans(fn)));
		}
		return out;
	}

	private static QFilter copy(QFilter f) {
		QFilter c = new QFilter(f.property, f.cp, f.value);
		for (Nest n : f.nests) {
			c.nests.add(new Nest(n.op(), copy(n.filter())));
		}
		return c;
	}

	/** Text that is equal for equal trees; list values are written in sorted order. */
	public String toSerializedString() {
		String s = property + " " + cp + " " + text(value);
		for (Nest n : nests) {
			s = "(" + s + " " + n.op() + " " + n.filter().toSerializedString() + ")";
		}
		return s;
	}

	private static String text(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof QEmptyValue) {
			return "<empty>";
		}
		if (v instanceof String) {
			return "'" + ((String) v).replace("'", "''") + "'";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Collection || v.getClass().isArray()) {
			List<String> items = new ArrayList<>();
			if (v instanceof Collection) {
				((Collection<?>) v).forEach(o -> items.add(text(o)));
			} else {
				for (int i = 0; i < Array.getLength(v); i++) {
					items.add(text(Array.get(v, i)));
				}
			}
			items.sort(null);
			return items.toString();
		}
		return v.getClass().getSimpleName() + ":" + v;
	}

	@Override
	public String toString() {
		return toSerializedString();
	}
}

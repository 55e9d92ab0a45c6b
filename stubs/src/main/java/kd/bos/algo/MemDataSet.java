// Stand-in for the host platform: the in-memory data set (all rows held; the cursor only serves reading; each data set feeds one operation).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MemDataSet implements DataSet {
	private static final Pattern FILTER = Pattern.compile(
			"\\s*(\\w+)\\s+(not\\s+)?in\\s*\\(\\s*('[^']*'(?:\\s*,\\s*'[^']*')*)?\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

	private final String[] cols;
	private final List<Object[]> rows;
	private int cursor;
	private boolean used;

	MemDataSet(String[] cols, List<Object[]> rows) {
		this.cols = cols;
		this.rows = rows;
	}

	/** The rows for one operation: like the platform's, a data set feeds only one (copy() gives another). */
	private List<Object[]> take() {
		if (used) {
			throw new IllegalStateException("Data set already used by another operation");
		}
		used = true;
		return rows;
	}

	private int index(String col) {
		for (int i = 0; i < cols.length; i++) {
			if (cols[i].equalsIgnoreCase(col)) {
				return i;
			}
		}
		return -1;
	}

	private int require(String col) {
		int i = index(col);
		if (i < 0) {
			throw new IllegalArgumentException("No column " + col + " in " + Arrays.toString(cols));
		}
		return i;
	}

	/** Values compare by their text, so a Long id matches the same id held as a String. */
	private static String text(Object v) {
		return v == null ? null : v.toString();
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return MemDataSet.this.hasNext();
			}

			@Override
			public Row next() {
				return MemDataSet.this.next();
			}
		};
	}

	@Override
	public void close() {
		// nothing is held outside memory; closing twice or after a join is fine
	}

	@Override
	public DataSet copy() {
		return new MemDataSet(cols, new ArrayList<>(rows));
	}

	@Override
	public DataSet filter(String expr) {
		// Only "column in ('a', ...)" and "column not in (...)" with quoted values are understood
		// in this stub, and any other expression throws, whereas the platform's filter accepts
		// general expressions.
		Matcher m = FILTER.matcher(expr);
		if (!m.matches()) {
			throw new IllegalArgumentException("Unsupported filter: " + expr);
		}
		int col = require(m.group(1));
		boolean not = m.group(2) != null;
		Set<String> values = new HashSet<>();
		Matcher q = QUOTED.matcher(m.group(3) == null ? "" : m.group(3));
		while (q.find()) {
			values.add(q.group(1));
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : take()) {
			String v = text(row[col]);
			if (v != null ? values.contains(v) != not : not && values.isEmpty()) {
				out.add(row);
			}
		}
		return new MemDataSet(cols, out);
	}

	@Override
	public DataSet union(DataSet other) {
		MemDataSet o = (MemDataSet) other;
		if (o.cols.length != cols.length) {
			throw new IllegalArgumentException("Union of " + Arrays.toString(cols) + " and " + Arrays.toString(o.cols));
		}
		List<Object[]> out = new ArrayList<>(take());
		out.addAll(o.take());
		return new MemDataSet(cols, out);
	}

	@Override
	public DataSet distinct() {
		Map<List<String>, Object[]> seen = new LinkedHashMap<>();
		for (Object[] row : take()) {
			seen.putIfAbsent(Arrays.stream(row).map(MemDataSet::text).toList(), row);
		}
		return new MemDataSet(cols, new ArrayList<>(seen.values()));
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new Join(this, (MemDataSet) right, type);
	}

	@Override
	public HashTable toHashTable(String keyField) {
		int k = require(keyField);
		Set<String> keys = new HashSet<>();
		for (Object[] row : rows) {
			keys.add(text(row[k]));
		}
		return new KeyTable(keys);
	}

	@Override
	public HashJoinDataSet hashJoin(HashTable table, String leftKeyField) {
		int k = require(leftKeyField);
		Set<String> keys = ((KeyTable) table).keys;
		return new HashJoinDataSet() {
			private String[] fields = cols;

			@Override
			public HashJoinDataSet selectLeftFields(String[] fields) {
				this.fields = fields;
				return this;
			}

			@Override
			public DataSet finish() {
				int[] idx = Arrays.stream(fields).mapToInt(MemDataSet.this::require).toArray();
				List<Object[]> out = new ArrayList<>();
				for (Object[] row : rows) {
					String v = text(row[k]);
					if (v != null && keys.contains(v)) {
						Object[] r = new Object[idx.length];
						for (int i = 0; i < idx.length; i++) {
							r[i] = row[idx[i]];
						}
						out.add(r);
					}
				}
				return new MemDataSet(fields.clone(), out);
			}
		};
	}

	private record KeyTable(Set<String> keys) implements HashTable {
	}

	/** Output columns of a join: side (true = left), index on that side, output name. */
	private record Out(boolean left, int index, String name) {
	}

	private static final class Join implements JoinDataSet {
		private final MemDataSet left;
		private final MemDataSet right;
		private final JoinType type;
		private final List<int[]> keys = new ArrayList<>();
		private List<Out> outs;

		Join(MemDataSet left, MemDataSet right, JoinType type) {
			this.left = left;
			this.right = right;
			this.type = type;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			keys.add(new int[] {left.require(leftField), right.require(rightField)});
			return this;
		}

		@Override
		public JoinDataSet select(String[] fields) {
			outs = new ArrayList<>();
			for (String f : fields) {
				int i = left.index(f);
				outs.add(i >= 0 ? new Out(true, i, f) : new Out(false, right.require(f), f));
			}
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			outs = new ArrayList<>();
			for (String f : leftFields) {
				outs.add(new Out(true, left.require(f), f));
			}
			for (String f : rightFields) {
				outs.add(new Out(false, right.require(f), f));
			}
			return this;
		}

		@Override
		public DataSet finish() {
			if (keys.isEmpty()) {
				throw new IllegalStateException("Join without on(...)");
			}
			if (outs == null) {
				select(left.cols, right.cols);
			}
			Map<List<String>, List<Object[]>> byKey = new HashMap<>();
			for (Object[] r : right.take()) {
				List<String> key = key(r, 1);
				if (key != null) {
					byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
				}
			}
			List<Object[]> out = new ArrayList<>();
			for (Object[] l : left.take()) {
				List<String> key = key(l, 0);
				List<Object[]> matches = key == null ? Collections.emptyList() : byKey.getOrDefault(key, Collections.emptyList());
				if (matches.isEmpty() && type == JoinType.LEFT) {
					out.add(row(l, null));
				}
				for (Object[] r : matches) {
					out.add(row(l, r));
				}
			}
			return new MemDataSet(outs.stream().map(Out::name).toArray(String[]::new), out);
		}

		/** The key texts of a row on one side (0 = left, 1 = right); null when a key value is null. */
		private List<String> key(Object[] row, int side) {
			List<String> key = new ArrayList<>(keys.size());
			for (int[] k : keys) {
				String v = text(row[k[side]]);
				if (v == null) {
					return null;
				}
				key.add(v);
			}
			return key;
		}

		private Object[] row(Object[] l, Object[] r) {
			Object[] row = new Object[outs.size()];
			for (int i = 0; i < row.length; i++) {
				Out o = outs.get(i);
				row[i] = o.left() ? l[o.index()] : r == null ? null : r[o.index()];
			}
			return row;
		}
	}

	static final class Builder implements DataSetBuilder {
		private final String[] cols;
		private final List<Object[]> rows = new ArrayList<>();

		Builder(String[] cols) {
			this.cols = cols;
		}

		@Override
		public DataSetBuilder append(Object[] row) {
			rows.add(Arrays.copyOf(row, cols.length));
			return this;
		}

		@Override
		public DataSet build() {
			return new MemDataSet(cols, new ArrayList<>(rows));
		}
	}

	private final class MemRow implements Row {
		private final Object[] values;

		MemRow(Object[] values) {
			this.values = values;
		}

		private Object value(String col) {
			return values[require(col)];
		}

		@Override
		public String getString(String col) {
			return text(value(col));
		}

		@Override
		public Long getLong(String col) {
			Object v = value(col);
			return v == null ? null : v instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(v.toString().trim());
		}

		@Override
		public Boolean getBoolean(String col) {
			Object v = value(col);
			if (v == null || v instanceof Boolean) {
				return (Boolean) v;
			}
			String s = v.toString().trim();
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}

		@Override
		public Date getDate(String col) {
			return (Date) value(col);
		}
	}
}

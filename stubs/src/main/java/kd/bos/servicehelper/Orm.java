// Stand-in for the host platform: the ORM behind the data service helpers; an entity's metadata names its tables and columns.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public final class Orm {

	private static final DBRoute ROUTE = DBRoute.base;
	private static final String DEFAULT_LANG = "zh_CN";

	/** One statement being built: aliases handed out and parameters in text order. */
	private static final class Sql {
		int next;
		final List<Object> params = new ArrayList<>();

		String alias() {
			return "t" + next++;
		}
	}

	/** The joins of one FROM clause, one per reference path. */
	private static final class Scope {
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> refs = new HashMap<>();
	}

	private record Col(String sql, DynamicProperty prop) {
	}

	private Orm() {
	}

	/**
	 * Records of the entity matching all filters (null entries skipped), in pk order. Fields are
	 * comma separated paths ("id, parent.id, entry.field"); null or blank means all top-level
	 * fields. The pk is always loaded; a whole reference loads the referenced record's plain fields.
	 */
	public static List<DynamicObject> load(String entity, String fields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		Set<String> paths = new LinkedHashSet<>();
		Map<String, Set<String>> entries = new LinkedHashMap<>();
		paths.add("id");
		for (String f : wanted(type, fields)) {
			int dot = f.indexOf('.');
			DynamicProperty p = property(type, dot < 0 ? f : f.substring(0, dot));
			if (p instanceof EntryProp) {
				entries.computeIfAbsent(p.getName(), k -> new LinkedHashSet<>()).add(dot < 0 ? "" : f.substring(dot + 1));
			} else {
				expand(type, "", f, paths);
			}
		}
		Sql sql = new Sql();
		Scope scope = new Scope();
		String a = sql.alias();
		List<Col> cols = new ArrayList<>();
		for (String path : paths) {
			cols.add(col(type, a, path, scope, sql));
		}
		StringBuilder where = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					where.append(where.length() == 0 ? " WHERE " : " AND ").append(cond(type, a, f, scope, sql));
				}
			}
		}
		String text = "SELECT " + select(cols) + " FROM " + type.getAlias() + " " + a + scope.joins + where
				+ " ORDER BY " + a + "." + type.getPrimaryKey().getAlias();
		List<DynamicObject> result = read(text, sql.params, cols, paths, type, 0, null);
		for (Map.Entry<String, Set<String>> e : entries.entrySet()) {
			loadEntry(result, (EntryProp) type.getProperty(e.getKey()), e.getValue(), type);
		}
		return result;
	}

	private static List<String> wanted(EntityType type, String fields) {
		List<String> wanted = new ArrayList<>();
		if (fields == null || fields.trim().isEmpty()) {
			for (IDataEntityProperty p : type.getProperties()) {
				wanted.add(p.getName());
			}
		} else {
			for (String f : fields.split(",")) {
				if (!f.trim().isEmpty()) {
					wanted.add(f.trim());
				}
			}
		}
		return wanted;
	}

	/** Loads the rows of one entry for all headers; each header gets a collection, empty when it has no rows. */
	private static void loadEntry(List<DynamicObject> headers, EntryProp ep, Set<String> fields, MainEntityType main) {
		EntryType et = ep.getItemType();
		Map<String, DynamicObjectCollection> byParent = new HashMap<>();
		List<Object> ids = new ArrayList<>();
		for (DynamicObject h : headers) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			h.set(ep.getName(), rows);
			byParent.put(String.valueOf(h.get("id")), rows);
			ids.add(h.get("id"));
		}
		if (ids.isEmpty()) {
			return;
		}
		Set<String> paths = new LinkedHashSet<>();
		paths.add("id");
		for (String f : fields) {
			for (String w : f.isEmpty() ? wanted(et, null) : List.of(f)) {
				if (!(property(et, w.split("\\.")[0]) instanceof EntryProp)) {
					expand(et, "", w, paths);
				}
			}
		}
		Sql sql = new Sql();
		Scope scope = new Scope();
		String a = sql.alias();
		List<Col> cols = new ArrayList<>();
		for (String path : paths) {
			cols.add(col(et, a, path, scope, sql));
		}
		sql.params.addAll(ids);
		String text = "SELECT " + a + "." + et.getParentKeyAlias() + ", " + select(cols) + " FROM " + et.getAlias() + " " + a
				+ scope.joins + " WHERE " + a + "." + et.getParentKeyAlias() + " IN (" + marks(ids.size()) + ") ORDER BY "
				+ a + "." + et.getPrimaryKey().getAlias();
		read(text, sql.params, cols, paths, et, 1, byParent);
	}

	/** Runs the SELECT; with byParent set, column 1 is the parent key and each row goes to its parent's collection. */
	private static List<DynamicObject> read(String text, List<Object> params, List<Col> cols, Set<String> paths,
			EntityType type, int skip, Map<String, DynamicObjectCollection> byParent) {
		return DB.query(ROUTE, text, params.toArray(), rs -> {
			List<DynamicObject> list = new ArrayList<>();
			while (rs.next()) {
				DynamicObject o = new DynamicObject(type instanceof MainEntityType ? (MainEntityType) type : null);
				int i = skip;
				for (String path : paths) {
					Object v = rs.getObject(++i);
					if (v != null && cols.get(i - skip - 1).prop() instanceof MuliLangTextProp) {
						v = new LocaleString(v.toString());
					}
					put(o, type, path, v);
				}
				list.add(o);
				if (byParent != null) {
					byParent.get(String.valueOf(rs.getObject(1))).add(o);
				}
			}
			return list;
		});
	}

	/** Adds the select paths for a requested path: the ".id" of each reference on the way first. */
	private static void expand(EntityType type, String prefix, String path, Set<String> out) {
		int dot = path.indexOf('.');
		DynamicProperty p = property(type, dot < 0 ? path : path.substring(0, dot));
		String full = prefix + p.getName();
		MainEntityType ref = refType(p);
		if (ref == null) {
			if (dot >= 0) {
				throw new IllegalArgumentException("Not a reference: " + full + " of " + type.getName());
			}
			out.add(full);
			return;
		}
		out.add(full + ".id");
		if (dot >= 0) {
			expand(ref, full + ".", path.substring(dot + 1), out);
			return;
		}
		for (IDataEntityProperty q : ref.getProperties()) {
			if (!(q instanceof EntryProp) && refType(q) == null && q != ref.getPrimaryKey()) {
				out.add(full + "." + q.getName());
			}
		}
	}

	/** Sets a read value on the record; a reference with an empty id becomes null, and its other fields are dropped. */
	private static void put(DynamicObject o, EntityType type, String path, Object v) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			o.set(path, v);
			return;
		}
		String name = path.substring(0, dot);
		String rest = path.substring(dot + 1);
		MainEntityType ref = refType(property(type, name));
		if ("id".equals(rest)) {
			DynamicObject r = null;
			if (!empty(v)) {
				r = new DynamicObject(ref);
				r.set("id", v);
			}
			o.set(name, r);
		} else if (o.get(name) != null) {
			put((DynamicObject) o.get(name), ref, rest, v);
		}
	}

	/** The SQL expression of a non-entry path, joining the tables of the references on the way. */
	private static Col col(EntityType type, String alias, String path, Scope scope, Sql sql) {
		int dot = path.indexOf('.');
		DynamicProperty p = property(type, dot < 0 ? path : path.substring(0, dot));
		String rest = dot < 0 ? null : path.substring(dot + 1);
		MainEntityType ref = refType(p);
		if (p instanceof EntryProp) {
			throw new IllegalArgumentException("Entry path not allowed here: " + path);
		}
		if (rest == null || ref != null && "id".equals(rest)) {
			if (p instanceof MuliLangTextProp) {
				String one = "(SELECT MAX(l." + p.getAlias() + ") FROM " + type.getAlias() + "_l l WHERE l.fid = " + alias + "."
						+ type.getPrimaryKey().getAlias() + " AND l.flocaleid = ?)";
				sql.params.add(RequestContext.get().getLang().name());
				sql.params.add(DEFAULT_LANG);
				return new Col("COALESCE(" + one + ", " + one + ")", p);
			}
			return new Col(alias + "." + p.getAlias(), p);
		}
		if (ref == null) {
			throw new IllegalArgumentException("Not a reference: " + p.getName() + " of " + type.getName());
		}
		String key = alias + "." + p.getName();
		String ra = scope.refs.get(key);
		if (ra == null) {
			ra = sql.alias();
			scope.refs.put(key, ra);
			scope.joins.append(" LEFT JOIN ").append(ref.getAlias()).append(' ').append(ra).append(" ON ").append(ra).append('.')
					.append(ref.getPrimaryKey().getAlias()).append(" = ").append(alias).append('.').append(p.getAlias());
		}
		return col(ref, ra, rest, scope, sql);
	}

	/** WHERE text of a filter tree: each nested filter is joined to what comes before it, left to right. */
	private static String cond(EntityType type, String alias, QFilter f, Scope scope, Sql sql) {
		String s = leaf(type, alias, f.getProperty(), f.getCP(), f.getValue(), scope, sql);
		for (QFilter.Nest n : f.getNests()) {
			s = "(" + s + " " + n.op() + " " + cond(type, alias, n.filter(), scope, sql) + ")";
		}
		return s;
	}

	private static String leaf(EntityType type, String alias, String path, String cp, Object value, Scope scope, Sql sql) {
		int dot = path.indexOf('.');
		DynamicProperty p = property(type, dot < 0 ? path : path.substring(0, dot));
		if (p instanceof EntryProp && dot > 0) {
			EntryType et = ((EntryProp) p).getItemType();
			String ea = sql.alias();
			Scope sub = new Scope();
			String c = leaf(et, ea, path.substring(dot + 1), cp, value, sub, sql);
			return "EXISTS (SELECT 1 FROM " + et.getAlias() + " " + ea + sub.joins + " WHERE " + ea + "." + et.getParentKeyAlias()
					+ " = " + alias + "." + type.getPrimaryKey().getAlias() + " AND " + c + ")";
		}
		String c = col(type, alias, path, scope, sql).sql();
		String op = cp == null ? "=" : cp.trim().toLowerCase();
		if (value instanceof QEmptyValue) {
			String e = "COALESCE(TRIM(CAST(" + c + " AS VARCHAR)), '') IN ('', '0')";
			return "=".equals(op) || "is null".equals(op) ? e : "NOT " + e;
		}
		switch (op) {
		case "is null":
			return c + " IS NULL";
		case "is not null":
			return c + " IS NOT NULL";
		case "in":
		case "not in":
			List<Object> items = items(value);
			if (items.isEmpty()) {
				return "in".equals(op) ? "1 = 0" : "1 = 1";
			}
			items.forEach(v -> sql.params.add(param(v)));
			return c + " " + op.toUpperCase() + " (" + marks(items.size()) + ")";
		case "=":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
		case "like":
		case "not like":
			if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
				return c + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
			}
			sql.params.add(param(value));
			return c + " " + op.toUpperCase() + " ?";
		default:
			throw new IllegalArgumentException("Unsupported filter operator: " + cp);
		}
	}

	private static List<Object> items(Object value) {
		List<Object> items = new ArrayList<>();
		if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(Array.get(value, i));
			}
		} else if (value != null) {
			items.add(value);
		}
		return items;
	}

	/** Saves each record: its plain header columns, and the rows of each loaded entry (insert, update, delete). */
	public static void save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			MainEntityType type = o.getDataEntityType();
			Object id = o.get("id");
			// Each header is only updated, never inserted, so a record whose id has no row in the
			// header table changes nothing there, while its entry rows are still written. The
			// platform's save, by contrast, inserts new records.
			update(type, o, id);
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp && o.get(p.getName()) instanceof DynamicObjectCollection) {
					saveEntry(((EntryProp) p).getItemType(), id, o.getDynamicObjectCollection(p.getName()));
				}
			}
		}
	}

	private static void saveEntry(EntryType et, Object parentId, DynamicObjectCollection rows) {
		String table = et.getAlias();
		String pk = et.getPrimaryKey().getAlias();
		Map<String, Object> old = DB.query(ROUTE, "SELECT " + pk + " FROM " + table + " WHERE " + et.getParentKeyAlias() + " = ?",
				new Object[] { parentId }, rs -> {
					Map<String, Object> m = new LinkedHashMap<>();
					while (rs.next()) {
						m.put(rs.getString(1), rs.getObject(1));
					}
					return m;
				});
		for (DynamicObject row : rows) {
			Object id = row.get("id");
			if (!empty(id) && old.remove(String.valueOf(id)) != null) {
				update(et, row, id);
				continue;
			}
			if (empty(id)) {
				id = et.getPrimaryKey().getDbType() == Types.BIGINT ? (Object) DB.genLongId(table) : DB.genStringIds(table, 1)[0];
				row.set("id", id);
			}
			Map<String, Object> cols = new LinkedHashMap<>();
			cols.put(et.getParentKeyAlias(), parentId);
			cols.put(pk, id);
			cols.putAll(columns(et, row));
			DB.execute(ROUTE, "INSERT INTO " + table + " (" + String.join(", ", cols.keySet()) + ") VALUES (" + marks(cols.size()) + ")",
					cols.values().toArray());
		}
		for (Object id : old.values()) {
			DB.execute(ROUTE, "DELETE FROM " + table + " WHERE " + pk + " = ?", new Object[] { id });
		}
	}

	private static void update(EntityType type, DynamicObject o, Object id) {
		Map<String, Object> cols = columns(type, o);
		if (cols.isEmpty()) {
			return;
		}
		List<Object> params = new ArrayList<>(cols.values());
		params.add(id);
		DB.execute(ROUTE, "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", cols.keySet()) + " = ? WHERE "
				+ type.getPrimaryKey().getAlias() + " = ?", params.toArray());
	}

	/** Column → value of the record's non-null plain and reference fields (a reference writes its id). */
	private static Map<String, Object> columns(EntityType type, DynamicObject o) {
		Map<String, Object> cols = new LinkedHashMap<>();
		for (IDataEntityProperty p : type.getProperties()) {
			// Multilingual text fields are skipped here, and no step of this save writes the
			// entity's _l table, so a changed LocaleString is not stored. The platform's ORM, by
			// contrast, keeps such fields in that _l table.
			if (p == type.getPrimaryKey() || p instanceof EntryProp || p instanceof MuliLangTextProp) {
				continue;
			}
			Object v = o.get(p.getName());
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).get("id");
			}
			if (v != null) {
				cols.put(p.getAlias(), param(v));
			}
		}
		return cols;
	}

	private static DynamicProperty property(EntityType type, String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
		}
		return p;
	}

	private static MainEntityType refType(Object p) {
		String id = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
				: p instanceof RefBillProp ? ((RefBillProp) p).getBillEntityId() : null;
		return id == null ? null : EntityMetadataCache.getDataEntityType(id);
	}

	private static Object param(Object v) {
		return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
	}

	private static boolean empty(Object v) {
		return v == null || (v instanceof Number ? ((Number) v).longValue() == 0 : v.toString().trim().isEmpty());
	}

	private static String marks(int n) {
		return String.join(", ", Collections.nCopies(n, "?"));
	}

	private static String select(List<Col> cols) {
		List<String> s = new ArrayList<>();
		cols.forEach(c -> s.add(c.sql()));
		return String.join(", ", s);
	}
}

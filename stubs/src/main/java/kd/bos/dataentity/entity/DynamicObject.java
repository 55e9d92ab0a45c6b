// Stand-in for the host platform: a record over a map; getters follow "a.b" paths through referenced records.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

	private final MainEntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject() {
		this(null);
	}

	public DynamicObject(MainEntityType type) {
		this.type = type;
	}

	/** The entity type this record was loaded as; null for entry rows and free records. */
	public MainEntityType getDataEntityType() {
		return type;
	}

	public void set(String prop, Object value) {
		values.put(prop, value);
	}

	/** The value under the key, or else followed through the nested records of an "a.b" path. */
	public Object get(String prop) {
		if (values.containsKey(prop)) {
			return values.get(prop);
		}
		int dot = prop.indexOf('.');
		if (dot < 0) {
			return null;
		}
		Object head = values.get(prop.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
	}

	/** The value as text; a blank value stored as one space reads back as "". */
	public String getString(String prop) {
		Object v = get(prop);
		if (v == null) {
			return null;
		}
		String s = v.toString();
		return " ".equals(s) ? "" : s;
	}

	public long getLong(String prop) {
		Object v = get(prop);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v == null ? "" : v.toString().trim();
		return s.isEmpty() ? 0L : Long.parseLong(s);
	}

	public boolean getBoolean(String prop) {
		Object v = get(prop);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v == null ? "" : v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public DynamicObject getDynamicObject(String prop) {
		return (DynamicObject) get(prop);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String prop) {
		return (DynamicObjectCollection) get(prop);
	}

	public LocaleString getLocaleString(String prop) {
		Object v = get(prop);
		return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
	}
}

// Stand-in for the host platform: loads records through the ORM; the "cache" variants read the DB each time.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : Orm.load(entity, fields, filters)) {
			map.put(o.get("id"), o);
		}
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return loadSingle(pk, entity, fields);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity, null);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> list = Orm.load(entity, fields, filters);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, entity, null);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingleFromCache(entity, fields, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return Orm.load(entity, fields, filters).toArray(new DynamicObject[0]);
	}
}

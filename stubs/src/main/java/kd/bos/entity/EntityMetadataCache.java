// Stand-in for the host platform: registry of entity types, plus permission items and control types read from the DB.
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	static {
		PlatformEntityTypes.registerAll();
	}

	/** Registers an entity type under its name (the entity number); a later registration replaces it. */
	public static void register(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}

	public static MainEntityType getDataEntityType(String entityNum) {
		MainEntityType type = entityNum == null ? null : TYPES.get(entityNum);
		if (type == null) {
			throw new IllegalArgumentException("Entity type not found: " + entityNum);
		}
		return type;
	}

	/** Ids of the permission items bound to the entity in t_perm_functionperm. */
	public static Set<String> getPermissionItems(String entityNum) {
		return DB.query(DBRoute.permission, "select fpermitemid from t_perm_functionperm where fentitytypeid = ?",
				new Object[] { entityNum }, rs -> {
					Set<String> items = new LinkedHashSet<>();
					while (rs.next()) {
						items.add(rs.getString(1));
					}
					return items;
				});
	}

	/** The entity's 'CtrlType' row of T_META_ENTITY parsed from JSON; a blank control type (no control) when the entity has none. */
	public static PermissionControlType getPermissionControlType(String entityNum) {
		String json = DB.query(DBRoute.meta,
				"select FDATA from T_META_ENTITY where FNUMBER = ? and FKEY = 'CtrlType' and FTYPE = ?",
				new Object[] { entityNum, RuntimeMetaType.PermissionControlType.getValue() }, rs -> rs.next() ? rs.getString(1) : null);
		if (json == null || json.trim().isEmpty()) {
			return new PermissionControlType();
		}
		return SerializationUtils.fromJsonString(json, PermissionControlType.class);
	}
}

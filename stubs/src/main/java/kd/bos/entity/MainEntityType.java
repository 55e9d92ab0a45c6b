// Stand-in for the host platform: a business entity type with its header, entry and sub-entry fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	private String mainOrg;

	/** Field key to property, over the header, the entries and their sub-entries (the header wins on a clash). */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collect(this, fields);
		return fields;
	}

	private static void collect(EntityType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty p : type.getProperties()) {
			fields.putIfAbsent(p.getName(), p);
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
				collect(((EntryProp) p).getItemType(), fields);
			}
		}
	}

	public IDataEntityProperty findProperty(String key) {
		return getAllFields().get(key);
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public PermissionControlType getPermissionControlType() {
		return EntityMetadataCache.getPermissionControlType(getName());
	}
}

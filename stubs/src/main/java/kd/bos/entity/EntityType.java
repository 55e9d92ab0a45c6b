// Stand-in for the host platform: common base of entity types (name, table alias, top-level properties, primary key).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements IDataEntityType {

	private String name;
	private String alias;
	private ISimpleProperty primaryKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		for (IDataEntityProperty p : properties) {
			if (p.getName() != null && p.getName().equals(name)) {
				return (DynamicProperty) p;
			}
		}
		return null;
	}

	public void addProperty(DynamicProperty p) {
		p.setParent(this);
		properties.add(p);
	}

	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(ISimpleProperty primaryKey) {
		this.primaryKey = primaryKey;
		if (primaryKey instanceof DynamicProperty && !properties.contains(primaryKey)) {
			addProperty((DynamicProperty) primaryKey);
		}
	}
}

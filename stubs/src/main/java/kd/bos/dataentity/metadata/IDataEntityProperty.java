// Stand-in for the host platform: a property (field) of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	String getAlias();

	IDataEntityType getParent();
}

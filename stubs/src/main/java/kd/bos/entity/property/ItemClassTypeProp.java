// Stand-in for the host platform: a field naming the entity type that an item-class field points to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {
}

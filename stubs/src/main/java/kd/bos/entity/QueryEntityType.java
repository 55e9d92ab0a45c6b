// Stand-in for the host platform: a query entity joining other entity types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class QueryEntityType extends MainEntityType {

	private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

	public List<MainEntityType> getAllJoinEntityType() {
		return joinEntityTypes;
	}
}

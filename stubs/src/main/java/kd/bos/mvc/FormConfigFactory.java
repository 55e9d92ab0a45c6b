// Stand-in for the host platform: invalidates users' cached form rights; records in memory which caches were invalidated.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormConfigFactory {

	private static final Set<Long> FORM_RIGHTS = new LinkedHashSet<>();
	private static final Map<Long, List<Map<String, String>>> FORM_DATA_RIGHTS = new LinkedHashMap<>();

	public static synchronized void cancelShowFormRights(List<Long> userIds) {
		FORM_RIGHTS.addAll(userIds);
	}

	/** Invalidates the users' data rights of every entity (recorded as an empty entity list). */
	public static synchronized void cancelShowFormDataRights(List<Long> userIds) {
		for (Long userId : userIds) {
			FORM_DATA_RIGHTS.put(userId, new ArrayList<>());
		}
	}

	public static synchronized void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> entityIds) {
		for (Long userId : userIds) {
			List<Map<String, String>> entities = FORM_DATA_RIGHTS.get(userId);
			if (entities == null) {
				FORM_DATA_RIGHTS.put(userId, new ArrayList<>(entityIds));
			} else if (!entities.isEmpty()) {
				entities.addAll(entityIds);
			}
		}
	}

	/** Users whose form rights were invalidated. */
	public static synchronized Set<Long> getCancelledFormRights() {
		return new LinkedHashSet<>(FORM_RIGHTS);
	}

	/** User to the entities whose data rights were invalidated; an empty list means all entities. */
	public static synchronized Map<Long, List<Map<String, String>>> getCancelledFormDataRights() {
		Map<Long, List<Map<String, String>>> copy = new LinkedHashMap<>();
		FORM_DATA_RIGHTS.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
		return copy;
	}

	public static synchronized void clear() {
		FORM_RIGHTS.clear();
		FORM_DATA_RIGHTS.clear();
	}
}

// Stand-in for the host platform: gray-upgrade app groups, held in memory and set by whoever plays the host.
package kd.bos.framework.gray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormConfig;

public class GrayStrategy {
	/** "userId@accountId" → app number → group */
	private static final Map<String, Map<String, String>> USER_APP_GROUPS = new LinkedHashMap<>();
	/** group → app numbers */
	private static final Map<String, Set<String>> GROUP_APPS = new LinkedHashMap<>();
	/** group → entity number → app number, the forms deployed in the group */
	private static final Map<String, Map<String, String>> GROUP_FORMS = new LinkedHashMap<>();

	/** True when any gray group is set. */
	public static synchronized boolean isGrayUpgrade() {
		return !GROUP_APPS.isEmpty();
	}

	/** App number → gray group of the user (empty when the user has none). */
	public static synchronized Map<String, String> getUserAppGroup(String userId, String accountId) {
		return new LinkedHashMap<>(USER_APP_GROUPS.getOrDefault(userId + "@" + accountId, Map.of()));
	}

	/** The app numbers in the group (empty for an unknown group). */
	public static synchronized List<String> getGroupAppNumbers(String group) {
		return new ArrayList<>(GROUP_APPS.getOrDefault(group, Set.of()));
	}

	/** The form configs (entity and app number) deployed in the group (empty for an unknown group). */
	public static synchronized List<FormConfig> getGroupFormConfigs(String group) {
		List<FormConfig> configs = new ArrayList<>();
		GROUP_FORMS.getOrDefault(group, Map.of()).forEach((entityNum, appNumber) -> configs.add(new FormConfig(entityNum, new LocaleString(entityNum), appNumber)));
		return configs;
	}

	/** Host side: deploys an entity's form of an app in a gray group. */
	public static synchronized void addGroupForm(String group, String entityNum, String appNumber) {
		GROUP_FORMS.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(entityNum, appNumber);
	}

	/** Host side: puts the user's app into a gray group. */
	public static synchronized void setUserAppGroup(String userId, String accountId, String appNumber, String group) {
		USER_APP_GROUPS.computeIfAbsent(userId + "@" + accountId, k -> new LinkedHashMap<>()).put(appNumber, group);
		GROUP_APPS.computeIfAbsent(group, k -> new LinkedHashSet<>()).add(appNumber);
	}

	/** Host side: ends the gray upgrade (no groups). */
	public static synchronized void clear() {
		USER_APP_GROUPS.clear();
		GROUP_APPS.clear();
		GROUP_FORMS.clear();
	}
}

// Stand-in for the host platform: runtime information of a business app (t_meta_bizapp + t_meta_appruntime).
package kd.bos.entity;

public class AppInfo {

	private final String id;
	private final String number;
	private final String cloudId;
	private final boolean allUserApp;

	public AppInfo(String id, String number, String cloudId, boolean allUserApp) {
		this.id = id;
		this.number = number;
		this.cloudId = cloudId;
		this.allUserApp = allUserApp;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getCloudId() {
		return cloudId;
	}

	public boolean isAllUserApp() {
		return allUserApp;
	}
}

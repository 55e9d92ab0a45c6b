// Stand-in for the host platform: the key of a system parameter lookup.
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private Long orgId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setViewType(String viewType) {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setActBookId(Long actBookId) {
	}
}

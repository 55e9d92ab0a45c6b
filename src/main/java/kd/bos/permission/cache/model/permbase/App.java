/*
 * Names an app and the cloud it belongs to, each by id, number and name, as plain serializable
 * fields that stay null until set. PermItem extends it, so one object carries a permission item
 * together with its app and cloud, and MetaJobsTest reads these back through getCloudNumber,
 * getAppId and getAppName.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

/**
 * 应用及其所属服务云
 */
public class App implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cloudId;

	private String cloudNumber;

	private String cloudName;

	private String appId;

	private String appNumber;

	private String appName;

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudNumber() {
		return cloudNumber;
	}

	public void setCloudNumber(String cloudNumber) {
		this.cloudNumber = cloudNumber;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}

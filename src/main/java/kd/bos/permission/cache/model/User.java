/*
 * A serializable holder for one user's phone and email; both stay null until set.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 用户联系方式（t_sec_user 的 fphone、femail）
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fphone;

	private String femail;

	public String getFphone() {
		return fphone;
	}

	public void setFphone(String fphone) {
		this.fphone = fphone;
	}

	public String getFemail() {
		return femail;
	}

	public void setFemail(String femail) {
		this.femail = femail;
	}
}

// Stand-in for the host platform: the current thread's request context (user, org, account, language, session), set by whoever plays the host.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private long currUserId;
	private long orgId;
	private String accountId = "default";
	private Lang lang = Lang.zh_CN;
	private String globalSessionId = "default";
	private String client = "web";
	private String loginIP = "127.0.0.1";
	private String tenantId = "default";

	/** The thread's context; a default one is created and installed when the thread has none. */
	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		if (ctx == null) {
			ctx = new RequestContext();
			CURRENT.set(ctx);
		}
		return ctx;
	}

	/** Installs ctx as the thread's context (null removes it). */
	public static void set(RequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}

	public RequestContext copy() {
		RequestContext c = new RequestContext();
		c.currUserId = currUserId;
		c.orgId = orgId;
		c.accountId = accountId;
		c.lang = lang;
		c.globalSessionId = globalSessionId;
		c.client = client;
		c.loginIP = loginIP;
		c.tenantId = tenantId;
		return c;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getTenantId() {
		return tenantId;
	}
}

// Stand-in for the host platform: the request context (user, org, tenant, account).
package kd.bos.context;

/**
 * One context shared by all threads (a static field), so pool tasks see the caller's context.
 * The host's part builds one and calls {@link #set(RequestContext)}.
 */
public class RequestContext {
	private static volatile RequestContext current = new RequestContext();

	private long userId;
	private long orgId;
	private String tenantId = "";
	private String accountId = "";
	private String userName = "";

	public RequestContext() {
	}

	public RequestContext(long userId, long orgId, String tenantId, String accountId, String userName) {
		this.userId = userId;
		this.orgId = orgId;
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userName = userName;
	}

	/** The current context; a blank one (user 0, org 0) until the host's part sets one. */
	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext ctx) {
		current = ctx == null ? new RequestContext() : ctx;
	}

	/** Makes a copy of the given context the current one and returns the copy. */
	public static RequestContext copyAndSet(RequestContext ctx) {
		RequestContext copy = ctx == null ? new RequestContext()
				: new RequestContext(ctx.userId, ctx.orgId, ctx.tenantId, ctx.accountId, ctx.userName);
		current = copy;
		return copy;
	}

	public long getCurrUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}

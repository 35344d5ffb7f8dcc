/*
 * Single shared holder for the plan type, with three allowed type names. Nothing shown sets type,
 * so getType() returns null.
 */
package com.welrarel.config;

/**
 * The user's calling plan. No plan is set yet, so isEnabled() is false and the auth answer's
 * limit is used.
 */
public final class PlanInfo {
	public static final String TYPE_HIGH = "high";
	public static final String TYPE_MEDIUM = "medium";
	public static final String TYPE_LOW = "low";

	private static PlanInfo instance = null;

	private String type = null;

	private PlanInfo() {
	}

	/**
	 * Synchronized so that threads calling it at the same time all get the same single instance.
	 */
	public static synchronized PlanInfo getInstance() {
		if (instance == null) {
			instance = new PlanInfo();
		}
		return instance;
	}

	public final boolean isEnabled() {
		return type != null;
	}

	public final String getType() {
		return type;
	}
}

/*
 * Returns constant build metadata for the XscriptParser artifact; each static getter yields a
 * literal, and every value matches the Usage and SupportabilityFacade holders except the artifact
 * name.
 */
package com.sap.smp.client.version.xscriptparser;

/**
 * Representation of this component's version.
 */
public final class ComponentVersion {
	public static final String getGroup() { return "com.sap.smp.sdk.android"; }
	public static final String getArtifact() { return "XscriptParser"; }
	public static final String getVersion() { return "3.16.25"; }
	public static final String getGitCommit() { return "e6b072b5aca24881ce3879024e6edc18945fc0ac"; }
	public static final String getGitBranch() { return "n/a"; }
	public static final String getBuildTime() { return "2021:01:26:16:51"; }
	/**
	 * Kept as one literal; its artifact field reads XscriptParser, matching getArtifact, and the
	 * other fields mirror their getters.
	 */
	public static final String getAllInfo() { return "[group: com.sap.smp.sdk.android] [artifact: XscriptParser] [version: 3.16.25] [buildTime: 2021:01:26:16:51] [gitCommit: e6b072b5aca24881ce3879024e6edc18945fc0ac] [gitBranch: n/a]"; }
}

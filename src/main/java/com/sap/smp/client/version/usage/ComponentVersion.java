/*
 * Same fixed-literal build identity as the other component version holders, here for the Usage
 * artifact; only the artifact name differs from them.
 */
package com.sap.smp.client.version.usage;

/**
 * Representation of this component's version.
 */
public final class ComponentVersion {
	public static final String getGroup() { return "com.sap.smp.sdk.android"; }
	public static final String getArtifact() { return "Usage"; }
	public static final String getVersion() { return "3.16.25"; }
	public static final String getGitCommit() { return "e6b072b5aca24881ce3879024e6edc18945fc0ac"; }
	public static final String getGitBranch() { return "n/a"; }
	public static final String getBuildTime() { return "2021:01:26:16:51"; }
	/**
	 * A hand-written summary string rather than a join of the getters, so a changed value must be
	 * edited in both places to stay consistent.
	 */
	public static final String getAllInfo() { return "[group: com.sap.smp.sdk.android] [artifact: Usage] [version: 3.16.25] [buildTime: 2021:01:26:16:51] [gitCommit: e6b072b5aca24881ce3879024e6edc18945fc0ac] [gitBranch: n/a]"; }
}

package com.sap.smp.client.version.connectivity;

/**
 * This class contains the version information of the {@code Connectivity} component. It allows
 * retrieving the individual component's information, like group, artifact, version, build time,
 * and Git branch, at runtime.
 */
public final class ComponentVersion {

    /** Returns the value of the {@code group} attribute. */
    public static final String getGroup() { return "com.sap.smp.sdk.android"; }

    /** Returns the value of the {@code artifact} attribute. */
    public static final String getArtifact() { return "Connectivity"; }

    /** Returns the value of the {@code version} attribute. */
    public static final String getVersion() { return "3.16.9"; }

    /** Returns the value of the {@code buildTime} attribute. */
    public static final String getBuildTime() { return "2018:03:26:16:01"; }

    /** Returns the value of the {@code gitCommit} attribute. */
    public static final String getGitCommit() { return "e2dabf15bea28a1523488f2caac96c52f1dc8d9f"; }

    /** Returns the value of the {@code gitBranch} attribute. */
    public static final String getGitBranch() { return "n/a"; }

    /** Returns all the information about this component as a single string. */
    public static final String getAllInfo() { return "[group: com.sap.smp.sdk.android] [artifact: Connectivity] [version: 3.16.9] [buildTime: 2018:03:26:16:01] [gitCommit: e2dabf15bea28a1523488f2caac96c52f1dc8d9f] [gitBranch: n/a]"; }

}

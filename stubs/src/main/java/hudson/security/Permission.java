// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.security;

/** A named right that the host checks. */
public final class Permission {}

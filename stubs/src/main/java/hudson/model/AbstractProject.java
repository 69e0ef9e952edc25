// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

/** A freestyle job. */
public abstract class AbstractProject {}

// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.tasks;

/** A build step of a freestyle job. */
public abstract class Builder {}

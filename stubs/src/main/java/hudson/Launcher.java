// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson;

/** Starts processes on a build agent; the plug-in starts none. */
public abstract class Launcher {}

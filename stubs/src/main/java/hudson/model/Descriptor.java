// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

/** Describes a configurable type: its name on the forms, and its doFill/doCheck handlers. */
public abstract class Descriptor<T> {
    /**
     * Abstract here, where Jenkins falls back to the simple class name.
     */
    public abstract String getDisplayName();
}

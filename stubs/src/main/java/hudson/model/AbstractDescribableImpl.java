// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

/** Something that a form describes through its Descriptor. */
public abstract class AbstractDescribableImpl<T> {}

// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package jenkins.model;

/**
 * A section of the System page, bound to its subclass's @DataBoundSetter properties. The host
 * keeps it in an XML file; this stand-in keeps it in memory only, so load and save do nothing.
 */
public abstract class GlobalConfiguration {
    public synchronized void load() {}

    public synchronized void save() {}
}

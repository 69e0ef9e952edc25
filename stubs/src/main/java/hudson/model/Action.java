// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

/** A link and page added to a build; a null icon hides the link. */
public interface Action {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}

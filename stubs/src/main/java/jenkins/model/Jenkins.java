// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package jenkins.model;

import hudson.model.ItemGroup;
import hudson.security.Permission;

/** The host. This stand-in has no users, so every permission is granted. */
public final class Jenkins implements ItemGroup {
    public static final Permission READ = new Permission();
    public static final Permission ADMINISTER = new Permission();
    private static final Jenkins INSTANCE = new Jenkins();

    private Jenkins() {}

    public static Jenkins get() {
        return INSTANCE;
    }

    public boolean hasPermission(Permission permission) {
        return true;
    }

    /**
     * Never throws, where Jenkins throws AccessDeniedException3 for a missing permission.
     */
    public void checkPermission(Permission permission) {}
}

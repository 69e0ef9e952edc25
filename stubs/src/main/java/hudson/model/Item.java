// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

import hudson.security.Permission;

/** A job or folder. */
public interface Item {
    Permission CONFIGURE = new Permission();

    boolean hasPermission(Permission permission);
}

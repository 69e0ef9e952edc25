// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials.common;

/** A stored credential with an id and a description. */
public interface StandardCredentials {
    String getId();

    String getDescription();
}

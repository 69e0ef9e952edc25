// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

/** Picks credentials out of a list. */
public interface CredentialsMatcher {
    /**
     * Takes StandardCredentials here; the plug-in's matcher takes any Credentials.
     */
    boolean matches(StandardCredentials credentials);
}

// Stand-in for the Jenkins plain-credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** A "Secret text" credential. */
public final class StringCredentialsImpl implements StringCredentials {
    private final String id;
    private final String description;
    private final Secret secret;

    /**
     * Unlike the real class, takes no CredentialsScope as its first argument.
     */
    public StringCredentialsImpl(String id, String description, Secret secret) {
        this.id = id;
        this.description = description;
        this.secret = secret;
    }

    @Override public String getId() { return id; }
    @Override public String getDescription() { return description; }
    @Override public Secret getSecret() { return secret; }
}

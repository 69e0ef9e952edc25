// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials.impl;

import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.util.Secret;

/** A "Username with password" credential. */
public final class UsernamePasswordCredentialsImpl implements StandardUsernamePasswordCredentials {
    private final String id;
    private final String description;
    private final String username;
    private final Secret password;

    /**
     * Unlike the real class, takes no CredentialsScope as its first argument.
     */
    public UsernamePasswordCredentialsImpl(
            String id, String description, String username, String password) {
        this.id = id;
        this.description = description;
        this.username = username;
        this.password = Secret.fromString(password);
    }

    @Override public String getId() { return id; }
    @Override public String getDescription() { return description; }
    @Override public String getUsername() { return username; }
    @Override public Secret getPassword() { return password; }
}

// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's global credentials store, kept in memory. */
public final class SystemCredentialsProvider {
    private static final SystemCredentialsProvider INSTANCE = new SystemCredentialsProvider();
    /**
     * Held only in memory, while the plug-in's store is saved to disk.
     */
    private final List<StandardCredentials> credentials = new CopyOnWriteArrayList<>();

    public static SystemCredentialsProvider getInstance() {
        return INSTANCE;
    }

    public List<StandardCredentials> getCredentials() {
        return credentials;
    }
}

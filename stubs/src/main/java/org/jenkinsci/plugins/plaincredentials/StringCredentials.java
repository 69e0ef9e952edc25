// Stand-in for the Jenkins plain-credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.util.Secret;

/** A "Secret text" credential. */
public interface StringCredentials extends StandardCredentials {
    Secret getSecret();
}

// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials;

import java.util.Arrays;

/** Matchers by type, and their union. */
public final class CredentialsMatchers {
    private CredentialsMatchers() {}

    public static CredentialsMatcher instanceOf(Class<?> type) {
        return type::isInstance;
    }

    public static CredentialsMatcher anyOf(CredentialsMatcher... matchers) {
        return credentials -> Arrays.stream(matchers).anyMatch(matcher -> matcher.matches(credentials));
    }
}

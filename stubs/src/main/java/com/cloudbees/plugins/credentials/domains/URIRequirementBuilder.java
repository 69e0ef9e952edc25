// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials.domains;

import java.util.List;

/** The domain requirements of a URL; the stand-in store has one domain, so there are none. */
public final class URIRequirementBuilder {
    private URIRequirementBuilder() {}

    /**
     * The uri is ignored here; the real builder derives scheme and host requirements from it.
     */
    public static URIRequirementBuilder fromUri(String uri) {
        return new URIRequirementBuilder();
    }

    public List<DomainRequirement> build() {
        return List.of();
    }
}

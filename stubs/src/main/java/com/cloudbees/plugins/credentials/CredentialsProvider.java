// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.ItemGroup;
import hudson.model.Run;
import hudson.security.Permission;

import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Looks credentials up in the one store of this stand-in, SystemCredentialsProvider, which has a
 * single global domain: domain requirements and identities select nothing here.
 */
public final class CredentialsProvider {
    public static final Permission USE_ITEM = new Permission();

    private CredentialsProvider() {}

    public static <C extends StandardCredentials> List<C> lookupCredentialsInItemGroup(
            Class<C> type, ItemGroup group, Authentication authentication, List<DomainRequirement> requirements) {
        // Group, authentication and requirements are ignored: every stored credential of the type
        // comes back, whereas the plug-in filters by context, permission and domain.
        return SystemCredentialsProvider.getInstance().getCredentials().stream()
                .filter(type::isInstance).map(type::cast).toList();
    }

    /** The credential with this id that a build may use. */
    public static <C extends StandardCredentials> C findCredentialById(
            String id, Class<C> type, Run<?, ?> run, List<DomainRequirement> requirements) {
        return lookupCredentialsInItemGroup(type, null, null, requirements).stream()
                .filter(credentials -> credentials.getId().equals(id))
                .findFirst().orElse(null);
    }
}

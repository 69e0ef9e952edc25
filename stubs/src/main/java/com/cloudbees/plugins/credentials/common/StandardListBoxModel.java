// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.util.ListBoxModel;

import java.util.List;

import org.springframework.security.core.Authentication;

/** A credentials select: "- none -", the matching credentials, and the saved id. */
public final class StandardListBoxModel extends ListBoxModel {
    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Keeps a saved id on the list even when it no longer matches. */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (value != null && !value.isEmpty() && stream().noneMatch(option -> option.value.equals(value))) {
            add(value, value);
        }
        return this;
    }

    public StandardListBoxModel includeMatchingAs(Authentication authentication, Item item,
            Class<? extends StandardCredentials> type, List<DomainRequirement> requirements,
            CredentialsMatcher matcher) {
        // The item is dropped, unlike in the plug-in, which looks credentials up in the item's
        // context.
        return includeMatchingAs(authentication, (ItemGroup) null, type, requirements, matcher);
    }

    public StandardListBoxModel includeMatchingAs(Authentication authentication, ItemGroup group,
            Class<? extends StandardCredentials> type, List<DomainRequirement> requirements,
            CredentialsMatcher matcher) {
        for (StandardCredentials credentials
                : CredentialsProvider.lookupCredentialsInItemGroup(type, group, authentication, requirements)) {
            if (matcher.matches(credentials)) {
                String description = credentials.getDescription();
                // Labels use the description or else the id, whereas the plug-in names credentials
                // through its name providers.
                add(description == null || description.isBlank() ? credentials.getId() : description,
                        credentials.getId());
            }
        }
        return this;
    }
}

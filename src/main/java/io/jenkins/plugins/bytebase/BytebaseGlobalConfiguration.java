/*
 * Keeps the Bytebase connections for the whole Jenkins instance, persisted through
 * GlobalConfiguration's load and save. Steps reach it through the singleton returned by get().
 */
package io.jenkins.plugins.bytebase;

import hudson.Extension;
import hudson.ExtensionList;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.GlobalConfiguration;

import org.kohsuke.stapler.DataBoundSetter;

/** The Bytebase connections on the System page, found by name when a step runs. */
@Extension
public final class BytebaseGlobalConfiguration extends GlobalConfiguration {
    private List<BytebaseServer> servers = new ArrayList<>();

    public BytebaseGlobalConfiguration() {
        // Restores the saved connections when Jenkins creates the extension; if nothing was saved,
        // the empty list stays.
        load();
    }

    public static BytebaseGlobalConfiguration get() {
        return ExtensionList.lookupSingleton(BytebaseGlobalConfiguration.class);
    }

    public List<BytebaseServer> getServers() {
        return servers;
    }

    @DataBoundSetter
    public void setServers(List<BytebaseServer> servers) {
        // Copies the list, so later changes to the caller's list don't reach the stored one. Null
        // clears the list, and every call saves.
        this.servers = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
        save();
    }

    /** Names are compared exactly; an unknown one throws IllegalArgumentException naming it. */
    BytebaseServer findServer(String name) {
        // When two connections share a name, the first in list order wins.
        return servers.stream()
                .filter(server -> server.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown Bytebase server: " + name));
    }
}

/*
 * Holds one named Bytebase connection: a display name, a base URL with trailing slashes removed,
 * and a credential id. `validate` checks the shape of the URL. The descriptor serves the
 * configuration form: it fills the credential list and runs a connection test that logs in and
 * reads the server version. Both form actions are limited to Jenkins administrators.
 */
package io.jenkins.plugins.bytebase;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.security.ACL;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/** Reusable Bytebase connection and service-account credential. */
public final class BytebaseServer extends AbstractDescribableImpl<BytebaseServer> {
    private final String name;
    private final String url;
    private final String credentialsId;

    @DataBoundConstructor
    public BytebaseServer(String name, String url, String credentialsId) {
        this.name = name == null ? "" : name.trim();
        // Trailing slashes are removed, so a URL ending in "//" loses both and resource links can
        // be built as url + "/" + name.
        this.url = url == null ? "" : url.trim().replaceAll("/+$", "");
        this.credentialsId = credentialsId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    /**
     * Requires a name and an http or https URL with a host and no user info, query or fragment; a
     * path is allowed. A malformed URL makes `URI.create` throw the same IllegalArgumentException,
     * so callers handle both cases alike.
     */
    void validate() {
        URI uri = URI.create(url);
        if (name.isBlank()
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
            throw new IllegalArgumentException(
                    "Server needs a name and an HTTP(S) URL without user info, query or fragment");
        }
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<BytebaseServer> {
        @Override
        public String getDisplayName() {
            return "Bytebase connection";
        }

        @POST
        public ListBoxModel doFillCredentialsIdItems(@QueryParameter String url) {
            // Non-administrators get an empty list rather than an error.
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return new ListBoxModel();
            }
            StandardListBoxModel items = new StandardListBoxModel();
            items.includeEmptyValue();
            // Looks up credentials as SYSTEM2 with a requirement built from the URL, so
            // credentials restricted to that domain are offered; only secret-text and
            // username/password credentials are kept.
            List<StandardCredentials> credentials =
                    CredentialsProvider.lookupCredentialsInItemGroup(
                            StandardCredentials.class,
                            Jenkins.get(),
                            ACL.SYSTEM2,
                            URIRequirementBuilder.fromUri(url).build());
            for (StandardCredentials credential : credentials) {
                if (!(credential instanceof StringCredentials)
                        && !(credential instanceof StandardUsernamePasswordCredentials)) {
                    continue;
                }
                // The id is shown alone when the description is blank or equal to the id;
                // otherwise the entry reads "description (id)". The credential kind is added in
                // brackets.
                String label =
                        credential.getDescription().isBlank()
                                        || credential.getDescription().equals(credential.getId())
                                ? credential.getId()
                                : credential.getDescription() + " (" + credential.getId() + ")";
                String kind =
                        credential instanceof StringCredentials
                                ? "Secret text"
                                : "Username with password";
                items.add(label + " [" + kind + "]", credential.getId());
            }
            return items;
        }

        @POST
        public FormValidation doTestConnection(
                @QueryParameter String name,
                @QueryParameter String url,
                @QueryParameter String credentialsId)
                throws InterruptedException {
            // Unlike the list filler, this throws for non-administrators.
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            if (credentialsId == null || credentialsId.isBlank()) {
                return FormValidation.error(
                        "Select the service account credential before testing. Use Jenkins Username with password:"
                                + " Username = Bytebase service account email, Password = Service Key.");
            }
            try {
                BytebaseServer server = new BytebaseServer(name, url, credentialsId);
                server.validate();
                // Built with no build, a blank credential id and a 15-second timeout.
                BytebaseClient client = BytebaseClient.forServer(server, null, "", 15);
                client.login();
                // The current-user call checks that the logged-in credential works; only the
                // version from the second call is shown, with "unknown" if the server omits it.
                client.call(
                        "UserService", "GetCurrentUser", new JSONObject());
                String version =
                        client.call("ActuatorService", "GetActuatorInfo", new JSONObject())
                                .optString("version", "unknown");
                return FormValidation.ok("Connected. Bytebase " + version);
            } catch (IOException e) {
                // Server and network errors show their own message; a bad name or URL from the
                // constructor or `validate` gets a fixed hint instead.
                return FormValidation.error(e.getMessage());
            } catch (IllegalArgumentException e) {
                return FormValidation.error("Enter a connection name and a valid Bytebase base URL.");
            }
        }
    }
}

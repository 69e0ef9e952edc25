/*
 * Sends Bytebase API v1 calls as JSON POSTs over one shared HttpClient and returns each answer as
 * a JSONObject. forServer picks the credential (the step's own id, otherwise the connection's) and
 * builds a client. login then sets the bearer token, which every later call sends, so it must come
 * before calls that need authorisation; the login request itself goes through call with no token
 * yet. Transport errors, timeouts and non-200 answers become IOException naming the
 * service/method, while a missing or wrong-kind credential becomes AbortException.
 */
package io.jenkins.plugins.bytebase;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.AbortException;
import hudson.model.Run;
import hudson.security.ACL;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jenkins.model.Jenkins;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Calls the Bytebase API v1 as JSON over HTTP with a service account (username/password) or an
 * access token (secret text).
 */
final class BytebaseClient {
    /**
     * Every client instance shares this one HttpClient. The URL, credential and timeout are kept
     * per instance and applied per request.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private final String url;
    private final StandardCredentials credential;
    private final int timeoutSeconds;
    /**
     * Null until login() runs; while it is null, call sends no Authorization header.
     */
    private String token;

    private BytebaseClient(String url, StandardCredentials credential, int timeoutSeconds) {
        this.url = url;
        this.credential = credential;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * A blank credentialsId means the connection's own. A run looks the credential up as that
     * build may use it; without a run it is looked up among the global credentials as the system.
     */
    static BytebaseClient forServer(
            BytebaseServer server, Run<?, ?> run, String credentialsId, int timeoutSeconds)
            throws IOException {
        // A null id falls back to the connection's credential just as "" does. For example, a step
        // id of "" with connection credential "sa" gives "sa".
        String id =
                credentialsId == null || credentialsId.isBlank()
                        ? server.getCredentialsId()
                        : credentialsId;
        // Narrows the lookup to credentials whose domain fits the connection's URL.
        List<DomainRequirement> requirements =
                URIRequirementBuilder.fromUri(server.getUrl()).build();
        StandardCredentials credential =
                run != null
                        ? CredentialsProvider.findCredentialById(
                                id, StandardCredentials.class, run, requirements)
                        : CredentialsProvider.lookupCredentialsInItemGroup(
                                        StandardCredentials.class,
                                        Jenkins.get(),
                                        ACL.SYSTEM2,
                                        requirements)
                                .stream()
                                .filter(candidate -> candidate.getId().equals(id))
                                .findFirst()
                                .orElse(null);
        // A credential that was not found (null) and one of another kind both fail here, with the
        // same message.
        if (!(credential instanceof StandardUsernamePasswordCredentials)
                && !(credential instanceof StringCredentials)) {
            throw new AbortException(
                    "Bytebase credential '" + id + "' not found; use Username with password"
                            + " (service account email and service key) or Secret text (access token)");
        }
        return new BytebaseClient(server.getUrl(), credential, timeoutSeconds);
    }

    /** A secret-text credential is the access token itself; a service account logs in for one. */
    void login() throws IOException, InterruptedException {
        // Secret text is used as the token directly, with no request to the server.
        if (credential instanceof StringCredentials secret) {
            token = secret.getSecret().getPlainText();
            return;
        }
        StandardUsernamePasswordCredentials account =
                (StandardUsernamePasswordCredentials) credential;
        String value =
                call(
                                "AuthService",
                                "Login",
                                object(
                                        "email",
                                        account.getUsername(),
                                        "password",
                                        account.getPassword().getPlainText()))
                        .optString("token");
        // An answer with status 200 but no token field still fails, because optString gives ""
        // there.
        if (value.isEmpty()) {
            throw new IOException("Bytebase login returned no token");
        }
        token = value;
    }

    /**
     * The timeout covers the whole exchange, from connecting to reading the last byte of the
     * answer.
     */
    JSONObject call(String service, String method, JSONObject request)
            throws IOException, InterruptedException {
        String name = service + "/" + method;
        // For example, service "AuthService" and method "Login" post to the connection URL
        // followed by "/bytebase.v1.AuthService/Login".
        HttpRequest.Builder builder =
                HttpRequest.newBuilder(URI.create(url + "/bytebase.v1." + name))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8));
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        CompletableFuture<HttpResponse<String>> pending =
                HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        HttpResponse<String> response;
        try {
            // A transport error such as ConnectException arrives wrapped in ExecutionException.
            // The cause's text is put in the message, which is how the connection test sees
            // "ConnectException".
            response = pending.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IOException("Bytebase " + name + " failed: " + e.getCause(), e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("Bytebase " + name + " timed out after " + timeoutSeconds + " seconds");
        } finally {
            // After a successful get this cancel has no effect. After a timeout it completes the
            // future as cancelled, so nothing is left waiting on it.
            pending.cancel(true);
        }
        // Any status other than 200 is an error, including other 2xx codes.
        if (response.statusCode() != 200) {
            String message;
            try {
                // Prefers the JSON "message" field; a body that cannot be parsed is used as raw
                // text instead. For example, a 401 with message "invalid email or service key"
                // gives "Bytebase AuthService/Login failed with HTTP 401: invalid email or service
                // key".
                message = JSONObject.fromObject(response.body()).optString("message");
            } catch (JSONException e) {
                message = response.body();
            }
            throw new IOException(
                    "Bytebase " + name + " failed with HTTP " + response.statusCode() + ": " + message);
        }
        // A 200 body that is not a JSON object throws JSONException from here.
        return JSONObject.fromObject(response.body());
    }

    /** Builds an object from key, value pairs in order; lists become arrays. */
    static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        // Arguments at even indexes are keys (cast to String) and those at odd indexes are their
        // values. An odd number of arguments throws ArrayIndexOutOfBoundsException at the last
        // key. For example, object("name", db) gives {"name": db}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}

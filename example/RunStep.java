// Does Jenkins' part for one Bytebase build step, and no more: adds the job file's credentials
// and connections as the System page does, binds the step from it as Jenkins' data binding does
// (constructor, then setters), and runs it on a workspace folder with the log on stdout.
// Usage: java -cp "target/classes:$(cat target/classpath.txt)" example/RunStep.java JOB.json WORKSPACE

import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;

import hudson.AbortException;
import hudson.FilePath;
import hudson.model.Run;
import hudson.util.Secret;

import io.jenkins.plugins.bytebase.BytebaseBuilder;
import io.jenkins.plugins.bytebase.BytebaseGlobalConfiguration;
import io.jenkins.plugins.bytebase.BytebaseServer;

import java.beans.Introspector;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundSetter;

public final class RunStep {
    public static void main(String[] args) throws Exception {
        // args[0] is the job file and args[1] the workspace folder. The file must hold a
        // "credentials" array, a "servers" array and a "step" object, because getJSONArray and
        // getJSONObject throw when one of them is missing.
        JSONObject job = JSONObject.fromObject(Files.readString(Path.of(args[0])));
        for (Object item : job.getJSONArray("credentials")) {
            JSONObject credential = (JSONObject) item;
            String id = credential.getString("id");
            // An entry with "secret" becomes a Secret text credential. Any other entry must have
            // "username" and "password". Both kinds go into the global store, which is where
            // BytebaseClient looks when there is no build context.
            SystemCredentialsProvider.getInstance().getCredentials().add(credential.has("secret")
                    ? new StringCredentialsImpl(id, "", Secret.fromString(credential.getString("secret")))
                    : new UsernamePasswordCredentialsImpl(
                            id, "", credential.getString("username"), credential.getString("password")));
        }
        List<BytebaseServer> servers = new ArrayList<>();
        for (Object item : job.getJSONArray("servers")) {
            JSONObject server = (JSONObject) item;
            // optString gives "" when credentialsId is absent, so the connection then has no
            // credential of its own.
            servers.add(new BytebaseServer(
                    server.getString("name"), server.getString("url"), server.optString("credentialsId")));
        }
        // Replaces every saved connection at once, so the step can find its server by name.
        BytebaseGlobalConfiguration.get().setServers(servers);

        JSONObject step = job.getJSONObject("step");
        // Constructor keys that are absent become "", and the step's own validation deals with
        // them.
        BytebaseBuilder builder = new BytebaseBuilder(
                step.optString("serverName"), step.optString("command"), step.optString("project"));
        for (Method setter : BytebaseBuilder.class.getMethods()) {
            // Every public method name is cut after its first three letters, but only
            // @DataBoundSetter methods whose key is present get invoked. For example,
            // setPollIntervalSeconds gives the key "pollIntervalSeconds".
            String key = Introspector.decapitalize(setter.getName().substring(3));
            if (setter.isAnnotationPresent(DataBoundSetter.class) && step.has(key)) {
                Class<?> type = setter.getParameterTypes()[0];
                // An int or boolean parameter reads the key as that type; every other setter
                // receives the value as a string.
                setter.invoke(builder, type == int.class ? step.getInt(key)
                        : type == boolean.class ? step.getBoolean(key) : step.getString(key));
            }
        }
        try {
            // No launcher is passed, and the listener's logger is stdout, so the step's log lines
            // print as they are written.
            builder.perform(new Run<>(), new FilePath(new File(args[1])), null, () -> System.out);
        } catch (AbortException e) {
            // An AbortException is how the step fails a build, so this ends the way a console log
            // does, with exit status 1. Any other exception is not caught and leaves main.
            System.out.println("ERROR: " + e.getMessage());
            System.out.println("Finished: FAILURE");
            System.exit(1);
        }
        // Reached only when perform returned normally.
        System.out.println("Finished: SUCCESS");
    }
}

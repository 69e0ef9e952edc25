/*
 * Defines a Jenkins build step that holds a Bytebase job's settings, checks them and hands a
 * checked configuration to BytebaseRunner. Stapler fills the three constructor fields and the
 * optional setters, and each String setter turns null into an empty string. readResolve does the
 * same for fields that come back null when stored data is loaded. perform runs validate, looks up
 * the named server in BytebaseGlobalConfiguration, compares its URL with expectedUrl and then runs
 * the runner. The descriptor's form endpoints reuse the same static error helpers as validate, so
 * a field flagged in the form fails the build the same way.
 */
package io.jenkins.plugins.bytebase;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.queue.Tasks;
import hudson.security.ACL;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

public final class BytebaseBuilder extends Builder implements SimpleBuildStep {

    /**
     * Accepts an optional projects/{p}/ prefix followed by instances/{i}/databases/{d}, where each
     * segment is non-empty and has no slash or whitespace; "instances/prod/databases/app" matches,
     * "instances/prod" does not.
     */
    private static final Pattern DATABASE_TARGET = Pattern.compile("(?:projects/[^/\\s]+/)?instances/[^/\\s]+/databases/[^/\\s]+");
    /**
     * Also supplies the dropdown order in doFillInspectionModeItems; validate checks
     * inspectionMode against this list case-sensitively.
     */
    private static final List<String> INSPECTION_MODES = List.of("preflight", "ready", "done");
    private final String serverName;
    private final String command;
    private final String project;
    /**
     * Optional settings start with defaults; their String setters map null to "", so later code
     * can call isBlank or equals without a null check.
     */
    private String credentialsId = "";
    private String targets = "";
    private String filePattern = "";
    private boolean declarative;
    private String inspectionMode = "preflight";
    private String expectedUrl = "";
    private String expectedHost = "";
    private String expectedPort = "";
    private String expectedService = "";
    private String checkRelease = "SKIP";
    private String customRules = "";
    private String plan = "";
    private String targetStage = "";
    private String releaseIdTemplate = "release_{date}-RC{iteration}";
    /**
     * Must be a zone ID that ZoneId.of accepts, or validate aborts the build.
     */
    private String releaseIdTimezone = "UTC";
    private String output = "bytebase-result.json";
    /**
     * validate allows 1..600 here, 1..300 for the poll interval and any value of at least 1 for
     * the wait timeout.
     */
    private int httpTimeoutSeconds = 120;
    private int waitTimeoutSeconds = 3600;
    private int pollIntervalSeconds = 5;
    private String vcsType = "";
    private String vcsUrl = "";

    @DataBoundConstructor
    public BytebaseBuilder(String serverName, String command, String project) {
        this.serverName = serverName;
        this.command = command;
        this.project = project;
    }

    /**
     * XStream skips field initializers when it loads stored data, so fields absent from that data
     * arrive as null; this restores the preflight default and empties the four expected* fields
     * before validate and perform call isBlank on them.
     */
    private Object readResolve() {
        inspectionMode = inspectionMode == null ? "preflight" : inspectionMode;
        expectedUrl = text(expectedUrl);
        expectedHost = text(expectedHost);
        expectedPort = text(expectedPort);
        expectedService = text(expectedService);
        return this;
    }

    public String getServerName() { return serverName; }
    public String getCommand() { return command; }
    public String getProject() { return project; }
    public String getCredentialsId() { return credentialsId; }
    /**
     * Each String setter below goes through text, so a null form or pipeline value is stored as
     * "".
     */
    @DataBoundSetter public void setCredentialsId(String value) { credentialsId = text(value); }
    public String getTargets() { return targets; }
    @DataBoundSetter public void setTargets(String value) { targets = text(value); }
    public String getFilePattern() { return filePattern; }
    @DataBoundSetter public void setFilePattern(String value) { filePattern = text(value); }
    public String getInspectionMode() { return inspectionMode; }
    @DataBoundSetter public void setInspectionMode(String value) { inspectionMode = text(value); }
    public String getExpectedUrl() { return expectedUrl; }
    @DataBoundSetter public void setExpectedUrl(String value) { expectedUrl = text(value); }
    public String getExpectedHost() { return expectedHost; }
    @DataBoundSetter public void setExpectedHost(String value) { expectedHost = text(value); }
    public String getExpectedPort() { return expectedPort; }
    @DataBoundSetter public void setExpectedPort(String value) { expectedPort = text(value); }
    public String getExpectedService() { return expectedService; }
    @DataBoundSetter public void setExpectedService(String value) { expectedService = text(value); }
    public boolean isDeclarative() { return declarative; }
    @DataBoundSetter public void setDeclarative(boolean value) { declarative = value; }
    public String getCheckRelease() { return checkRelease; }
    @DataBoundSetter public void setCheckRelease(String value) { checkRelease = text(value); }
    public String getCustomRules() { return customRules; }
    @DataBoundSetter public void setCustomRules(String value) { customRules = text(value); }
    public String getPlan() { return plan; }
    @DataBoundSetter public void setPlan(String value) { plan = text(value); }
    public String getTargetStage() { return targetStage; }
    @DataBoundSetter public void setTargetStage(String value) { targetStage = text(value); }
    public String getReleaseIdTemplate() { return releaseIdTemplate; }
    @DataBoundSetter public void setReleaseIdTemplate(String value) { releaseIdTemplate = text(value); }
    public String getReleaseIdTimezone() { return releaseIdTimezone; }
    @DataBoundSetter public void setReleaseIdTimezone(String value) { releaseIdTimezone = text(value); }
    public String getOutput() { return output; }
    @DataBoundSetter public void setOutput(String value) { output = text(value); }
    public int getHttpTimeoutSeconds() { return httpTimeoutSeconds; }
    @DataBoundSetter public void setHttpTimeoutSeconds(int value) { httpTimeoutSeconds = value; }
    public int getWaitTimeoutSeconds() { return waitTimeoutSeconds; }
    @DataBoundSetter public void setWaitTimeoutSeconds(int value) { waitTimeoutSeconds = value; }
    public int getPollIntervalSeconds() { return pollIntervalSeconds; }
    @DataBoundSetter public void setPollIntervalSeconds(int value) { pollIntervalSeconds = value; }
    public String getVcsType() { return vcsType; }
    @DataBoundSetter public void setVcsType(String value) { vcsType = text(value); }
    public String getVcsUrl() { return vcsUrl; }
    @DataBoundSetter public void setVcsUrl(String value) { vcsUrl = text(value); }

    private static String text(String value) { return value == null ? "" : value; }

    /**
     * Splits the stored targets on commas and whitespace; see parseTargets.
     */
    List<String> targetList() { return parseTargets(targets); }

    private static List<String> parseTargets(String value) {
        // Delimiter runs count as one, and blanks are filtered because a leading delimiter yields
        // an empty first item: " a, b\nc" gives ["", "a", "b", "c"] and then [a, b, c]; null or ""
        // gives an empty list.
        return Arrays.stream(text(value).split("[,\\s]+")).filter(item -> !item.isBlank()).toList();
    }

    private static boolean usesSqlFiles(String command, String plan) {
        // check always reads SQL files; rollout reads them only when no plan is given; inspect
        // never does, so its targets and file pattern follow other rules.
        return "check".equals(command) || ("rollout".equals(command) && text(plan).isBlank());
    }

    private static String projectError(String project) {
        // Returns null when valid: "projects/app" passes, while "projects/a/b" and "app" fail.
        return text(project).matches("projects/[^/\\s]+") ? null : "project must be projects/{project}";
    }

    private static String targetStageError(String command, String targetStage) {
        String value = text(targetStage);
        // A blank stage is optional for check and rollout, but inspect must name one in the form
        // environments/{environment}.
        if (value.isEmpty() && !"inspect".equals(command)) return null;
        return value.matches("environments/[^/\\s]+")
                ? null : "targetStage must be environments/{environment}";
    }

    private static String targetsError(String command, String project, String plan, String targets) {
        // Inspection accepts exactly one plain database target; database groups and lists are
        // refused.
        if ("inspect".equals(command)) {
            List<String> values = parseTargets(targets);
            return values.size() == 1 && DATABASE_TARGET.matcher(values.get(0)).matches()
                    ? null : "Inspection requires exactly one database target";
        }
        // A rollout that names a plan needs no targets, so they are not checked.
        if (!usesSqlFiles(command, plan)) return null;
        List<String> values = parseTargets(targets);
        if (values.isEmpty()) return "At least one target is required";
        // The project is quoted so regex characters in it are matched literally; a group is valid
        // only under the same project, e.g. project "projects/app" accepts
        // "projects/app/databaseGroups/g1".
        Pattern group = Pattern.compile(Pattern.quote(text(project)) + "/databaseGroups/[^/\\s]+");
        for (String target : values) {
            if (group.matcher(target).matches()) {
                // A group must stand alone: one group with a database, or two groups, gives this
                // error, while databases may be listed together.
                if (values.size() != 1) return "Use database targets or exactly one database group";
            } else if (!DATABASE_TARGET.matcher(target).matches()) {
                return "Invalid Bytebase target resource name";
            }
        }
        return null;
    }

    /**
     * Converts a helper's null-or-message result into a build abort.
     */
    private static void requireValid(String error) throws AbortException {
        if (error != null) throw new AbortException(error);
    }

    /**
     * Checks run in a fixed order and the first failure throws, so the build shows only that
     * message; AbortException fails a Jenkins build without a stack trace.
     */
    void validate() throws AbortException {
        // command is set only by the constructor and may be null, hence text; the later
        // command.equals calls are safe because this check has passed.
        if (!Set.of("check", "rollout", "inspect").contains(text(command))) {
            throw new AbortException("command must be check, rollout or inspect");
        }
        requireValid(projectError(project));
        // Matching is case-sensitive, so "skip" is rejected.
        if (!Set.of("SKIP", "FAIL_ON_WARNING", "FAIL_ON_ERROR").contains(checkRelease)) {
            throw new AbortException("Invalid checkRelease; use SKIP, FAIL_ON_WARNING or FAIL_ON_ERROR");
        }
        if (httpTimeoutSeconds < 1 || httpTimeoutSeconds > 600
                || waitTimeoutSeconds < 1 || pollIntervalSeconds < 1 || pollIntervalSeconds > 300) {
            throw new AbortException("HTTP timeout must be 1..600 seconds, poll interval 1..300 and wait timeout positive");
        }
        requireValid(targetStageError(command, targetStage));
        // The file pattern is checked only when SQL files are read; validateRelative signals a bad
        // path by throwing AbortException.
        if (usesSqlFiles(command, plan)) WorkspaceFiles.validateRelative(filePattern);
        requireValid(targetsError(command, project, plan, targets));
        // preflight needs the three expected Oracle connection values; ready and done need a plan
        // under this project, such as "projects/app/plans/42" for project "projects/app".
        if (command.equals("inspect")) {
            if (!INSPECTION_MODES.contains(inspectionMode)) {
                throw new AbortException("inspectionMode must be preflight, ready or done");
            }
            if (inspectionMode.equals("preflight")) {
                if (expectedHost.isBlank() || expectedPort.isBlank() || expectedService.isBlank()) {
                    throw new AbortException("Oracle preflight requires expectedHost, expectedPort and expectedService");
                }
            } else if (!plan.matches(Pattern.quote(project) + "/plans/[^/\\s]+")) {
                throw new AbortException("Inspection plan must belong to the specified project");
            }
        } else if (command.equals("rollout") && !plan.isBlank()
                && !plan.matches(Pattern.quote(project) + "/plans/[^/\\s]+")) {
            throw new AbortException("plan must belong to the specified project");
        }
        // A blank output skips the path check.
        if (!output.isBlank()) WorkspaceFiles.validateRelative(output);
        try {
            // ZoneId.of throws DateTimeException for an unknown or malformed ID, which becomes the
            // abort below.
            ZoneId.of(releaseIdTimezone);
        } catch (DateTimeException e) {
            throw new AbortException("Invalid releaseIdTimezone");
        }
        if ((vcsType.isBlank() && vcsUrl.isBlank())
                || (Set.of("GITHUB", "GITLAB", "BITBUCKET", "AZURE_DEVOPS").contains(vcsType)
                        && vcsUrl.matches("https?://[^\\s]+"))) return;
        throw new AbortException("vcsType and HTTP(S) vcsUrl must both be specified");
    }

    @Override
    public void perform(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // Validation runs first, so a bad configuration aborts before any server lookup.
        validate();
        BytebaseServer server;
        try {
            // The catch shows findServer reports an unknown name with IllegalArgumentException; it
            // is turned into an AbortException so the build fails with that message.
            server = BytebaseGlobalConfiguration.get().findServer(serverName);
        } catch (IllegalArgumentException e) {
            throw new AbortException(e.getMessage());
        }
        // Only expectedUrl loses its trailing slashes before an exact string comparison; the
        // server URL is compared as stored.
        if (!expectedUrl.isBlank() && !server.getUrl().equals(expectedUrl.replaceAll("/+$", ""))) {
            throw new AbortException("Selected Bytebase connection URL does not match expectedUrl");
        }
        // The runner receives this builder and reads the checked settings through it.
        new BytebaseRunner(this, server, run, workspace, listener).execute();
    }

    /**
     * The symbol gives the step the name bytebase in pipeline scripts.
     */
    @Symbol("bytebase")
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> type) {
            // Offered for every project type.
            return true;
        }

        @Override
        public String getDisplayName() {
            return "Bytebase: check SQL, rollout or inspect";
        }

        /**
         * Option values must match the command set that validate accepts.
         */
        public ListBoxModel doFillCommandItems() {
            ListBoxModel items = new ListBoxModel();
            items.add("Check SQL", "check");
            items.add("Rollout", "rollout");
            items.add("Inspect database or rollout (read only)", "inspect");
            return items;
        }

        public ListBoxModel doFillCheckReleaseItems() {
            ListBoxModel items = new ListBoxModel();
            items.add("SKIP");
            items.add("FAIL_ON_WARNING");
            items.add("FAIL_ON_ERROR");
            return items;
        }

        /**
         * POST plus the READ check keep the list from callers without read permission, who get an
         * empty model.
         */
        @POST
        public ListBoxModel doFillInspectionModeItems() {
            ListBoxModel items = new ListBoxModel();
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return items;
            INSPECTION_MODES.forEach(items::add);
            return items;
        }

        @POST
        public ListBoxModel doFillReleaseIdTimezoneItems(@QueryParameter String releaseIdTimezone) {
            ListBoxModel items = new ListBoxModel();
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return items;
            items.add("UTC");
            ZoneId.getAvailableZoneIds().stream()
                    .filter(zone -> !zone.equals("UTC"))
                    .sorted()
                    .forEach(items::add);
            // A stored zone missing from the list is added only if ZoneId.of accepts it, so the
            // form keeps a valid saved value.
            if (!text(releaseIdTimezone).isEmpty()
                    && items.stream().noneMatch(option -> option.value.equals(releaseIdTimezone))) {
                try {
                    ZoneId.of(releaseIdTimezone);
                    items.add(releaseIdTimezone);
                } catch (DateTimeException ignored) {
                    // Invalid zones are not offered; validate() rejects them.
                }
            }
            return items;
        }

        @POST
        public FormValidation doCheckProject(@QueryParameter String value) {
            // Callers without READ get ok instead of a validation message.
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return FormValidation.ok();
            return fieldValidation(projectError(value));
        }

        @POST
        public FormValidation doCheckTargets(
                @QueryParameter String value,
                @QueryParameter String command,
                @QueryParameter String project,
                @QueryParameter String plan) {
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return FormValidation.ok();
            // The dependent command, project and plan values are passed along so the form gives
            // the same message as validate.
            return fieldValidation(targetsError(command, project, plan, value));
        }

        @POST
        public FormValidation doCheckTargetStage(
                @QueryParameter String value,
                @QueryParameter String command) {
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return FormValidation.ok();
            return fieldValidation(targetStageError(command, value));
        }

        @POST
        public FormValidation doCheckFilePattern(
                @QueryParameter String value,
                @QueryParameter String command,
                @QueryParameter String plan) {
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return FormValidation.ok();
            // Only check and plan-less rollout need a pattern; here a blank one is flagged, while
            // validate calls validateRelative directly.
            if (usesSqlFiles(command, plan)) {
                if (text(value).isBlank()) return FormValidation.error("SQL file pattern is required");
                try {
                    WorkspaceFiles.validateRelative(value);
                } catch (AbortException e) {
                    return FormValidation.error(e.getMessage());
                }
            }
            return FormValidation.ok();
        }

        /**
         * Maps a helper's null result to ok and any message to an error.
         */
        private static FormValidation fieldValidation(String error) {
            return error == null ? FormValidation.ok() : FormValidation.error(error);
        }

        @POST
        public ListBoxModel doFillCredentialsIdItems(
                @AncestorInPath Item item,
                @QueryParameter String serverName,
                @QueryParameter String credentialsId) {
            // Without ADMINISTER for global use, or without CONFIGURE and USE_ITEM on the job,
            // only the current id is returned, so the form keeps its value without listing
            // credentials.
            StandardListBoxModel items = new StandardListBoxModel();
            if (item == null) {
                if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                    return items.includeCurrentValue(credentialsId);
                }
            } else if (!item.hasPermission(Item.CONFIGURE) || !item.hasPermission(CredentialsProvider.USE_ITEM)) {
                return items.includeCurrentValue(credentialsId);
            }
            BytebaseServer server;
            try {
                server = BytebaseGlobalConfiguration.get().findServer(serverName);
            } catch (IllegalArgumentException e) {
                // An unknown server yields just the empty choice and the current value.
                return items.includeEmptyValue().includeCurrentValue(credentialsId);
            }
            // For a job that is a queue task, credentials are listed as its run-as authentication
            // would see them; otherwise SYSTEM is used.
            var authentication = item instanceof Queue.Task task ? Tasks.getAuthenticationOf2(task) : ACL.SYSTEM2;
            // Requirements from the server URL limit matches to credentials whose domains fit that
            // URL.
            var requirements = URIRequirementBuilder.fromUri(server.getUrl()).build();
            // Both username/password and secret text credentials are offered.
            var matcher = CredentialsMatchers.anyOf(
                    CredentialsMatchers.instanceOf(StandardUsernamePasswordCredentials.class),
                    CredentialsMatchers.instanceOf(StringCredentials.class));
            items.includeEmptyValue();
            // With no item the Jenkins root is the lookup context; otherwise the job is.
            if (item == null) {
                items.includeMatchingAs(authentication, Jenkins.get(), StandardCredentials.class,
                        requirements, matcher);
            } else {
                items.includeMatchingAs(authentication, item, StandardCredentials.class,
                        requirements, matcher);
            }
            // The stored id stays selectable even if it no longer matches.
            return items.includeCurrentValue(credentialsId);
        }

        @POST
        public ListBoxModel doFillServerNameItems() {
            ListBoxModel items = new ListBoxModel();
            if (!Jenkins.get().hasPermission(Jenkins.READ)) return items;
            // Each server name serves as both label and value, which is what findServer receives.
            BytebaseGlobalConfiguration.get().getServers().forEach(
                    server -> items.add(server.getName()));
            return items;
        }
    }
}

/*
 * Runs one Bytebase step for a build: it logs in, then runs one of three commands. "check" sends a
 * SQL review of the workspace files, "inspect" is passed on to the inspection code, and any other
 * command creates a release, plan and rollout and can wait for the stages up to a target
 * environment. Every step writes into the shared `result` object. `execute` attaches that object
 * to the build as a report and can also write it to a workspace file, even when the step fails.
 * The `client` field is set by `execute` before `check`, `rollout` or `waitForRollout` run, so
 * those methods rely on that order. If the build is interrupted or the wait times out, a separate
 * short-lived client cancels this rollout's running task runs.
 */
package io.jenkins.plugins.bytebase;

import hudson.AbortException;
import hudson.FilePath;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

final class BytebaseRunner {
    private final BytebaseBuilder options;
    private final BytebaseServer server;
    private final Run<?, ?> run;
    private final FilePath workspace;
    private final TaskListener listener;
    /**
     * Collects what this run learned: the check response or the names of the release, plan and
     * rollout, recorded as each is created; the object is also passed to the inspection. The saved
     * report is built from it, and `cancel` reads the "rollout" key from it.
     */
    private final JSONObject result = new JSONObject();
    /**
     * Null until `execute` logs in; every instance method that calls the server depends on it
     * being set first.
     */
    private BytebaseClient client;

    BytebaseRunner(
            BytebaseBuilder options,
            BytebaseServer server,
            Run<?, ?> run,
            FilePath workspace,
            TaskListener listener) {
        this.options = options;
        this.server = server;
        this.run = run;
        this.workspace = workspace;
        this.listener = listener;
    }

    void execute() throws IOException, InterruptedException {
        // The output path is resolved before logging in, so an invalid or escaping path aborts
        // before any server call; a blank setting means no file is written.
        FilePath output =
                options.getOutput().isBlank()
                        ? null
                        : WorkspaceFiles.child(workspace, options.getOutput());
        Throwable failure = null;
        try {
            client =
                    BytebaseClient.forServer(
                            server,
                            run,
                            options.getCredentialsId(),
                            options.getHttpTimeoutSeconds());
            client.login();
            // Any command other than "check" or "inspect" is treated as a rollout.
            if (options.getCommand().equals("check")) {
                check();
            } else if (options.getCommand().equals("inspect")) {
                BytebaseInspection.execute(client, options, result);
                listener.getLogger()
                        .println("Bytebase inspection passed: " + options.getInspectionMode());
            } else {
                rollout();
            }
        } catch (InterruptedException | WaitTimeoutException e) {
            failure = e;
            // Clears the interrupt flag so the cancellation calls are not cut short by the pending
            // interrupt, then restores it so callers still see the interruption.
            boolean interrupted = Thread.interrupted();
            try {
                cancel();
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            throw e;
        } catch (IOException | RuntimeException e) {
            failure = e;
            throw e;
        } finally {
            // The flag is cleared for the same reason here: the build must still be saved and the
            // output file written after an interrupt.
            boolean interrupted = Thread.interrupted();
            try {
                // Runners on the same build lock the run, so one of them cannot look up the action
                // while another adds or saves it; this keeps a single result action per build.
                synchronized (run) {
                    BytebaseResultAction action = run.getAction(BytebaseResultAction.class);
                    if (action == null) {
                        action = new BytebaseResultAction();
                        run.addAction(action);
                    }
                    // Reports are keyed by command and saved even when partial: after a failed
                    // rollout they still hold the release and plan names recorded before the
                    // failure.
                    action.addReport(options.getCommand(), result.toString(2));
                    run.save();
                }
                if (output != null) {
                    // The path is checked again at write time rather than reusing the earlier
                    // check, because the workspace may have changed while the step ran.
                    output = WorkspaceFiles.child(workspace, options.getOutput());
                    FilePath parent = output.getParent();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    output.write(result.toString(2), "UTF-8");
                }
            } catch (IOException | InterruptedException e) {
                // An earlier build failure wins; saving errors are attached to it
                if (failure == null) {
                    throw e;
                }
                // The saving error is attached to the build failure, so the original cause is
                // still the exception that is thrown.
                failure.addSuppressed(e);
                listener.getLogger()
                        .println(
                                "Bytebase: could not save all output; inspect build results and workspace availability");
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Builds the release payload: VERSIONED or DECLARATIVE type, the files collected from the
     * workspace, and a `vcsSource` only when a VCS URL is set.
     */
    private JSONObject release() throws IOException, InterruptedException {
        JSONObject release =
                BytebaseClient.object(
                        "type",
                        options.isDeclarative() ? "DECLARATIVE" : "VERSIONED",
                        "files",
                        WorkspaceFiles.collect(workspace, options, listener));
        if (!options.getVcsUrl().isBlank()) {
            release.put(
                    "vcsSource",
                    BytebaseClient.object(
                            "vcsType", options.getVcsType(), "url", options.getVcsUrl()));
        }
        return release;
    }

    /**
     * Counts ERROR and WARNING advices across all results, then applies the gate. SKIP never
     * fails. Otherwise any error fails, and warnings fail only under FAIL_ON_WARNING, because `&&`
     * binds tighter than `||`. For example, 0 errors and 2 warnings pass under every other
     * setting.
     */
    private void check() throws IOException, InterruptedException {
        JSONObject response =
                client.call(
                        "ReleaseService",
                        "CheckRelease",
                        BytebaseClient.object(
                                "parent",
                                options.getProject(),
                                "release",
                                release(),
                                "targets",
                                options.targetList(),
                                "customRules",
                                options.getCustomRules()));
        // The raw response is stored before the gate runs, so it is saved even when the gate
        // aborts.
        result.put("checkResults", response);
        int errors = 0;
        int warnings = 0;
        // A missing "results" or "advices" key counts as empty, so an empty response reports 0
        // errors and passes.
        for (Object item : array(response, "results")) {
            for (Object entry : array((JSONObject) item, "advices")) {
                String status = ((JSONObject) entry).optString("status");
                if (status.equals("ERROR")) {
                    errors++;
                }
                if (status.equals("WARNING")) {
                    warnings++;
                }
            }
        }
        listener.getLogger()
                .printf("Bytebase SQL review: %d error(s), %d warning(s).%n", errors, warnings);
        if (!options.getCheckRelease().equals("SKIP")
                && (errors > 0
                        || warnings > 0 && options.getCheckRelease().equals("FAIL_ON_WARNING"))) {
            throw new AbortException("Bytebase SQL quality gate failed; see Bytebase results on this build");
        }
    }

    /**
     * There are two ways to get a plan: fetch a named existing plan, or create a release and then
     * a plan with one spec for it. Either way, the name must be directly under this project's
     * plans. A rollout is then created and its name must be the plan name followed by "/rollout".
     */
    private void rollout() throws IOException, InterruptedException {
        String plan;
        if (!options.getPlan().isBlank()) {
            JSONObject existing =
                    client.call(
                            "PlanService",
                            "GetPlan",
                            BytebaseClient.object("name", options.getPlan()));
            // If the project is "P", "P/plans/12" passes, while "Q/plans/12" or "P/plans/12/x"
            // aborts.
            plan = resource(existing, options.getProject() + "/plans/");
        } else {
            JSONObject created =
                    client.call(
                            "ReleaseService",
                            "CreateRelease",
                            BytebaseClient.object(
                                    "parent",
                                    options.getProject(),
                                    "release",
                                    release(),
                                    "releaseIdTemplate",
                                    options.getReleaseIdTemplate(),
                                    "releaseIdTimezone",
                                    options.getReleaseIdTimezone()));
            String releaseName = resource(created, options.getProject() + "/releases/");
            // The release is recorded at once, so it appears in the saved report even if creating
            // the plan fails.
            record("release", releaseName);
            JSONObject spec =
                    BytebaseClient.object(
                            "id",
                            UUID.randomUUID().toString(),
                            "changeDatabaseConfig",
                            BytebaseClient.object(
                                    "targets", options.targetList(), "release", releaseName));
            JSONObject createdPlan =
                    client.call(
                            "PlanService",
                            "CreatePlan",
                            BytebaseClient.object(
                                    "parent",
                                    options.getProject(),
                                    "plan",
                                    BytebaseClient.object(
                                            "title",
                                            releaseName.substring(
                                                    releaseName.lastIndexOf('/') + 1),
                                            "specs",
                                            List.of(spec))));
            plan = resource(createdPlan, options.getProject() + "/plans/");
        }
        record("plan", plan);
        JSONObject rollout =
                client.call(
                        "RolloutService",
                        "CreateRollout",
                        BytebaseClient.object("parent", plan));
        String rolloutName = rollout.optString("name");
        if (!rolloutName.equals(plan + "/rollout")) {
            throw new AbortException("Unexpected Bytebase rollout resource name");
        }
        record("rollout", rolloutName);
        // With no target stage the step returns after creation without waiting, and `cancel` will
        // not touch this rollout.
        if (options.getTargetStage().isBlank()) {
            listener.getLogger()
                    .println(
                            "Bytebase: rollout created. Server auto-rollout policies may execute tasks independently.");
            return;
        }
        waitForRollout(rolloutName);
    }

    /**
     * Stores the resource name and logs it joined to the server URL; the constructor strips
     * trailing slashes from that URL, so the link has a single "/".
     */
    private void record(String key, String resource) {
        result.put(key, resource);
        listener.getLogger().println("Bytebase " + key + ": " + server.getUrl() + "/" + resource);
    }

    /**
     * The first fetch lists stages in order up to and including the one whose environment matches
     * the target. For stages dev, test and prod with target test, it waits on dev and then on
     * test, and prod is never run. Each poll re-fetches the rollout and starts NOT_STARTED tasks.
     * One deadline covers all the stages together.
     */
    private void waitForRollout(String name) throws IOException, InterruptedException {
        // `nanoTime` is monotonic, so clock changes do not move the deadline; it is taken before
        // the first fetch, so that call counts toward the timeout.
        long deadline =
                System.nanoTime() + TimeUnit.SECONDS.toNanos(options.getWaitTimeoutSeconds());
        JSONObject rollout = getRollout(name);
        List<String> stages = new ArrayList<>();
        boolean found = false;
        for (Object item : array(rollout, "stages")) {
            JSONObject stage = (JSONObject) item;
            stages.add(stage.getString("name"));
            if (stage.optString("environment").equals(options.getTargetStage())) {
                found = true;
                break;
            }
        }
        // A missing target aborts before any task is run.
        if (!found) {
            throw new AbortException(
                    "Target environment does not exist in this rollout; no tasks were started by Jenkins");
        }
        for (String stageName : stages) {
            while (true) {
                // Interruption is checked on every poll and raised as InterruptedException, which
                // makes `execute` cancel the task runs.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Bytebase rollout interrupted");
                }
                if (System.nanoTime() >= deadline) {
                    throw new WaitTimeoutException();
                }
                JSONObject current = getRollout(name);
                JSONObject stage = null;
                for (Object item : array(current, "stages")) {
                    JSONObject candidate = (JSONObject) item;
                    if (candidate.optString("name").equals(stageName)) {
                        stage = candidate;
                        break;
                    }
                }
                // Stages are matched by name on every poll; if the stage has disappeared, the wait
                // aborts.
                if (stage == null) {
                    throw new AbortException(
                            "Rollout stages changed while Jenkins was waiting");
                }
                List<String> pending = new ArrayList<>();
                // A stage with no tasks counts as complete on the first poll.
                boolean done = true;
                for (Object item : array(stage, "tasks")) {
                    JSONObject task = (JSONObject) item;
                    // DONE and SKIPPED are finished, FAILED or CANCELED aborts, and NOT_STARTED
                    // tasks are queued to run. Any other status, including a missing one (read as
                    // ""), keeps the loop waiting.
                    switch (task.optString("status")) {
                        case "DONE", "SKIPPED" -> {}
                        case "FAILED", "CANCELED" -> throw new AbortException(
                                "Bytebase rollout has failed or canceled tasks");
                        case "NOT_STARTED" -> {
                            pending.add(task.getString("name"));
                            done = false;
                        }
                        default -> done = false;
                    }
                }
                if (done) {
                    listener.getLogger()
                            .println("Bytebase stage complete: " + stage.optString("environment"));
                    break;
                }
                // Only NOT_STARTED tasks are sent, so running tasks are not started again; a task
                // still listed as NOT_STARTED is sent again on the next poll.
                if (!pending.isEmpty()) {
                    client.call(
                            "RolloutService",
                            "BatchRunTasks",
                            BytebaseClient.object("parent", stageName, "tasks", pending));
                }
                Thread.sleep(options.getPollIntervalSeconds() * 1000L);
            }
        }
    }

    private JSONObject getRollout(String name) throws IOException, InterruptedException {
        return client.call("RolloutService", "GetRollout", BytebaseClient.object("name", name));
    }

    /**
     * Acts only when a rollout was recorded and a target stage was set, which is when this step
     * itself ran tasks. It logs in with a new client using a fixed 15-second timeout. Its failures
     * are only logged, so the exception that started the cancellation still propagates.
     */
    private void cancel() {
        if (!result.containsKey("rollout") || options.getTargetStage().isBlank()) {
            return;
        }
        listener.getLogger()
                .println(
                        "Bytebase: build interrupted or timed out; canceling pending/running task runs.");
        try {
            BytebaseClient cleanup =
                    BytebaseClient.forServer(server, run, options.getCredentialsId(), 15);
            cleanup.login();
            cancelTaskRuns(cleanup, result.getString("rollout"));
        } catch (IOException | InterruptedException e) {
            listener.getLogger()
                    .println("Bytebase: task run cancellation failed; check rollout status in Bytebase.");
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Pages through the rollout's task runs using the "-" wildcard for all stages and tasks, and
     * keeps RUNNING and PENDING runs grouped by stage. It then sends one batch cancel per stage.
     */
    static void cancelTaskRuns(BytebaseClient client, String rollout)
            throws IOException, InterruptedException {
        String page = "";
        HashSet<String> seen = new HashSet<>();
        Map<String, List<String>> byStage = new LinkedHashMap<>();
        do {
            // The first token is ""; a token seen before would repeat the same page forever, so it
            // aborts.
            if (!seen.add(page)) {
                throw new AbortException("Repeated Bytebase task run page token");
            }
            JSONObject response =
                    client.call(
                            "RolloutService",
                            "ListTaskRuns",
                            BytebaseClient.object(
                                    "parent",
                                    rollout + "/stages/-/tasks/-",
                                    "pageSize",
                                    1000,
                                    "pageToken",
                                    page));
            for (Object item : array(response, "taskRuns")) {
                JSONObject taskRun = (JSONObject) item;
                if (!List.of("RUNNING", "PENDING")
                        .contains(taskRun.optString("status"))) {
                    continue;
                }
                String name = taskRun.getString("name");
                // Each run must lie under this rollout's stages, so a name from another rollout is
                // never cancelled.
                if (!name.startsWith(rollout + "/stages/") || !name.contains("/tasks/")) {
                    throw new AbortException("Unexpected Bytebase task run resource name");
                }
                // For "R/stages/s1/tasks/t1/taskRuns/9" the stage is "R/stages/s1"; the
                // LinkedHashMap keeps stages in the order they were first seen.
                String stage = name.substring(0, name.indexOf("/tasks/"));
                byStage.computeIfAbsent(stage, ignored -> new ArrayList<>()).add(name);
            }
            page = response.optString("nextPageToken");
        } while (!page.isEmpty());

        // Every stage is tried even if an earlier cancel fails. The first IOException is thrown
        // with the later ones suppressed, while an InterruptedException stops the loop at once.
        IOException failure = null;
        for (Map.Entry<String, List<String>> entry : byStage.entrySet()) {
            try {
                client.call(
                        "RolloutService",
                        "BatchCancelTaskRuns",
                        BytebaseClient.object(
                                "parent", entry.getKey() + "/tasks/-", "taskRuns", entry.getValue()));
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Accepts only a name made of the prefix plus exactly one non-empty segment with no slash or
     * whitespace.
     */
    private static String resource(JSONObject response, String prefix) throws AbortException {
        String name = response.optString("name");
        if (!name.startsWith(prefix) || !name.substring(prefix.length()).matches("[^/\\s]+")) {
            throw new AbortException("Unexpected Bytebase resource name");
        }
        return name;
    }

    /**
     * A missing or non-array value becomes an empty array, so loops over absent response fields
     * simply do nothing.
     */
    static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * A separate type lets `execute` handle the timeout together with interruption and cancel the
     * task runs. It is still an AbortException, so callers receive an IOException.
     */
    private static final class WaitTimeoutException extends AbortException {
        WaitTimeoutException() {
            super("Timed out waiting for Bytebase rollout");
        }
    }
}

/*
 * Runs BytebaseBuilder end to end as a build would, against the server started once from the seed
 * file. Every test starts from one connection "local" and one service-account credential "sa".
 * Helpers build a step with shared defaults, write SQL into the per-test workspace, perform the
 * step with a captured log, and read the last report the step attached to its Run. Job tests
 * assert on log lines, result JSON and AbortException messages. The last tests call validate,
 * WorkspaceFiles and BytebaseRunner.cancelTaskRuns directly.
 */
package io.jenkins.plugins.bytebase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bytebase.standin.StandInServer;

import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl;
import com.sun.net.httpserver.HttpServer;

import hudson.AbortException;
import hudson.FilePath;
import hudson.model.Run;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * One test per job and its error paths, through the plug-in's classes as Jenkins joins them, on the
 * stand-in server; then the rules that the jobs rest on.
 */
class BytebaseJobsTest {
    /**
     * A database target without the project prefix; tests add "projects/shop/" where they need the
     * prefixed form.
     */
    static final String PG = "instances/pg-test/databases/shop";
    static StandInServer server;
    /**
     * JUnit gives each test a fresh directory, so SQL files written by one test never reach
     * another test's patterns.
     */
    @TempDir Path workspace;

    @BeforeAll
    static void start() throws IOException {
        server = StandInServer.start(0, Path.of("stubs/bytebase-seed.json"));
    }

    /** One connection "local" and its credential "sa", as the System page sets them. */
    @BeforeEach
    void configure() {
        List<StandardCredentials> store = SystemCredentialsProvider.getInstance().getCredentials();
        // Clearing first drops credentials that earlier tests added, such as "wrong" or "token",
        // so lists and lookups see only "sa".
        store.clear();
        store.add(new UsernamePasswordCredentialsImpl(
                "sa", "Service account", "jenkins@service.example.com", "bbs_standin_key"));
        // The connection uses the server's URL, which is known only after the server started, and
        // names "sa" as its credential.
        BytebaseGlobalConfiguration.get().setServers(List.of(new BytebaseServer("local", server.url(), "sa")));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static BytebaseBuilder step(String command, String targets) {
        BytebaseBuilder step = new BytebaseBuilder("local", command, "projects/shop");
        step.setTargets(targets);
        step.setFilePattern("sql/*.sql");
        step.setPollIntervalSeconds(1);
        step.setTargetStage(command.equals("inspect") ? "environments/test" : "");
        return step;
    }

    static void sql(Path workspace, String name, String text) throws IOException {
        Files.createDirectories(workspace.resolve("sql"));
        Files.writeString(workspace.resolve("sql/" + name), text);
    }

    /** Runs the step in the build as Jenkins does and returns its log. */
    static String perform(BytebaseBuilder step, Run<?, ?> run, Path workspace) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true, UTF_8);
        // The launcher is null and the listener's logger writes into the buffer. An exception from
        // perform reaches the caller, which is how failure catches it.
        step.perform(run, new FilePath(workspace.toFile()), null, () -> out);
        return log.toString(UTF_8);
    }

    static String failure(BytebaseBuilder step, Run<?, ?> run, Path workspace) {
        // Passes only when perform throws AbortException; no exception, or an exception of another
        // type, fails the test.
        return assertThrows(AbortException.class, () -> perform(step, run, workspace)).getMessage();
    }

    /** The result JSON of the build's last Bytebase step. */
    static JSONObject result(Run<?, ?> run) {
        // Throws if no step reported on this run, so a test expecting no report checks getAction
        // itself.
        List<BytebaseResultAction.Report> reports = run.getAction(BytebaseResultAction.class).getReports();
        return JSONObject.fromObject(reports.get(reports.size() - 1).getJson());
    }

    static List<String> values(ListBoxModel items) {
        return items.stream().map(option -> option.value).toList();
    }

    /** A rollout of PG with no target stage; returns its plan. */
    String newPlan() throws Exception {
        sql(workspace, "V1__orders.sql", "CREATE TABLE orders (id INT);");
        Run<?, ?> run = new Run<>();
        perform(step("rollout", PG), run, workspace);
        // The rollout had no target stage, so its plan exists but no task has run yet;
        // readyThenDoneOnAPlansRollout relies on this.
        return result(run).getString("plan");
    }

    @Test
    void connectionsAreListedAndFoundByName() {
        // Only "local" is configured, so it is the only choice. The plan lets a rollout without
        // targets pass validation, so the failure comes from the server lookup, whose message the
        // step raises as an AbortException.
        assertEquals(List.of("local"), values(new BytebaseBuilder.DescriptorImpl().doFillServerNameItems()));
        BytebaseBuilder step = new BytebaseBuilder("elsewhere", "rollout", "projects/shop");
        step.setPlan("projects/shop/plans/1");
        assertEquals("Unknown Bytebase server: elsewhere", failure(step, new Run<>(), workspace));
    }

    @Test
    void testConnectionAnswersEachCase() throws Exception {
        BytebaseServer.DescriptorImpl descriptor = new BytebaseServer.DescriptorImpl();
        // One call per answer. A working credential connects, and a wrong key's HTTP 401 message
        // comes through BytebaseClient.call. Then come a blank id, an unknown id, a URL that isn't
        // HTTP, and a loopback port with nothing listening, whose ConnectException appears in the
        // message.
        assertEquals("Connected. Bytebase 3.5.0", descriptor.doTestConnection("local", server.url(), "sa").getMessage());
        SystemCredentialsProvider.getInstance().getCredentials().add(new UsernamePasswordCredentialsImpl(
                "wrong", "", "jenkins@service.example.com", "not-the-key"));
        assertEquals("Bytebase AuthService/Login failed with HTTP 401: invalid email or service key",
                descriptor.doTestConnection("local", server.url(), "wrong").getMessage());
        assertTrue(descriptor.doTestConnection("local", server.url(), "").getMessage().startsWith("Select the"));
        assertTrue(descriptor.doTestConnection("local", server.url(), "gone").getMessage().contains("'gone' not found"));
        assertTrue(descriptor.doTestConnection("local", "ftp://x", "sa").getMessage().startsWith("Enter a"));
        assertTrue(descriptor.doTestConnection("local", "http://127.0.0.1:1", "sa").getMessage()
                .contains("ConnectException"));
    }

    @Test
    void credentialListsOfferOnlyUsableKinds() {
        List<StandardCredentials> store = SystemCredentialsProvider.getInstance().getCredentials();
        store.add(new StringCredentialsImpl("token", "", hudson.util.Secret.fromString("t")));
        // A credential that is neither username/password nor secret text. Both lists leave it out,
        // just as forServer would refuse it.
        store.add(new StandardCredentials() {
            public String getId() { return "certificate"; }
            public String getDescription() { return ""; }
        });
        assertEquals(List.of("- none -", "Service account (sa) [Username with password]", "token [Secret text]"),
                new BytebaseServer.DescriptorImpl().doFillCredentialsIdItems(server.url()).stream()
                        .map(option -> option.name).toList());
        // The step's list starts with the empty choice. It keeps the current value "saved" last
        // even though no such credential exists, so an existing selection stays shown.
        assertEquals(List.of("", "sa", "token", "saved"),
                values(new BytebaseBuilder.DescriptorImpl().doFillCredentialsIdItems(null, "local", "saved")));
    }

    @Test
    void formHasEveryOptionAndItsChecksAnswer() throws Exception {
        Set<String> fields = new TreeSet<>();
        // Collects every field name the step's form binds.
        Matcher field = Pattern.compile("field=\"(\\w+)\"").matcher(Files.readString(
                Path.of("src/main/resources/io/jenkins/plugins/bytebase/BytebaseBuilder/config.jelly")));
        while (field.find()) {
            fields.add(field.group(1));
        }
        // The three constructor parameters count as bound options, since the form binds them too.
        Set<String> setters = new TreeSet<>(List.of("serverName", "command", "project"));
        Set<String> getters = new TreeSet<>();
        for (Method method : BytebaseBuilder.class.getDeclaredMethods()) {
            // Drops a set, get or is prefix that is followed by a capital letter, so
            // setTargetStage and getTargetStage both give "targetStage". A method such as
            // targetList has no prefix and is not counted as a getter.
            String name = method.getName().replaceFirst("^(set|get|is)([A-Z])", "$2");
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            if (method.isAnnotationPresent(DataBoundSetter.class)) {
                setters.add(name);
            } else if (method.getName().matches("(get|is)[A-Z].*")) {
                getters.add(name);
            }
        }
        // Every bound option must have both a form field and a getter, and there must be nothing
        // extra. A new setter missing either one, or a stray field, fails here.
        assertEquals(setters, fields);
        assertEquals(setters, getters);
        BytebaseBuilder.DescriptorImpl descriptor = new BytebaseBuilder.DescriptorImpl();
        assertEquals(List.of("check", "rollout", "inspect"), values(descriptor.doFillCommandItems()));
        // A null message means the check found nothing wrong.
        assertNull(descriptor.doCheckProject("projects/shop").getMessage());
        assertEquals("project must be projects/{project}", descriptor.doCheckProject("shop").getMessage());
        assertEquals("SQL file pattern is required", descriptor.doCheckFilePattern("", "check", "").getMessage());
    }

    @Test
    void checkCountsAdvicesAndGatesTheBuild() throws Exception {
        sql(workspace, "V1__orders.sql", "CREATE TABLE orders (id INT);");
        sql(workspace, "V2__reset.sql", "UPDATE orders SET id = 0;");
        Run<?, ?> run = new Run<>();
        BytebaseBuilder step = step("check", "projects/shop/databaseGroups/all");
        // Two versioned files. FAIL_ON_ERROR passes because the review finds only warnings.
        step.setCheckRelease("FAIL_ON_ERROR");
        String log = perform(step, run, workspace);
        assertTrue(log.contains("Bytebase SQL review: 0 error(s), 2 warning(s)."), log);
        assertEquals(4, result(run).getJSONObject("checkResults").getJSONArray("results").size());
        // With a third file the same step now fails the gate, and SKIP then lets those same files
        // through.
        sql(workspace, "V3__drop.sql", "DROP TABLE orders;");
        assertTrue(failure(step, new Run<>(), workspace).startsWith("Bytebase SQL quality gate failed"));
        step.setCheckRelease("SKIP");
        perform(step, new Run<>(), workspace);
    }

    @Test
    void rolloutWithoutStageCreatesAndStops() throws Exception {
        sql(workspace, "V1__orders.sql", "CREATE TABLE orders (id INT);");
        // With no target stage, the step creates a release and its rollout, logs both, and returns
        // without waiting.
        String log = perform(step("rollout", PG), new Run<>(), workspace);
        assertTrue(log.contains("Bytebase release: " + server.url() + "/projects/shop/releases/release_"), log);
        // (?s) lets .* cross lines. The rollout line must be followed on the next line by a line
        // saying the rollout was created.
        assertTrue(log.matches("(?s).*Bytebase rollout: \\S+/plans/\\d+/rollout\n[^\n]*rollout created.*"), log);
    }

    @Test
    void rolloutWaitsThroughStagesToTheTarget() throws Exception {
        sql(workspace, "V1__orders.sql", "CREATE TABLE orders (id INT);");
        BytebaseBuilder step = step("rollout", "projects/shop/databaseGroups/all");
        step.setTargetStage("environments/prod");
        // The step logs each stage as it completes, test before prod, and stops at the target.
        assertTrue(perform(step, new Run<>(), workspace).endsWith(
                "stage complete: environments/test\nBytebase stage complete: environments/prod\n"));
    }

    @Test
    void rolloutWaitFailsOnFailedTasksMissingStagesAndTimeout() throws Exception {
        sql(workspace, "V1__drop.sql", "DROP TABLE orders;");
        BytebaseBuilder step = step("rollout", PG);
        step.setTargetStage("environments/test");
        // With this file, the run to test ends in failed tasks. Targeting prod instead gives a
        // missing-environment failure for this target.
        assertEquals("Bytebase rollout has failed or canceled tasks", failure(step, new Run<>(), workspace));
        step.setTargetStage("environments/prod");
        assertTrue(failure(step, new Run<>(), workspace).startsWith("Target environment does not exist"));
        // The task runs for 2 seconds, so the wait of 1 second times out and cancels it.
        step.setTargetStage("environments/test");
        step.setWaitTimeoutSeconds(1);
        Run<?, ?> run = new Run<>();
        assertEquals("Timed out waiting for Bytebase rollout", failure(step, run, workspace));
        // A client built outside any build: with no run it does a system lookup, and the blank id
        // falls back to the connection's "sa".
        BytebaseClient client = BytebaseClient.forServer(BytebaseGlobalConfiguration.get().findServer("local"), null, "", 5);
        client.login();
        JSONObject runs = client.call("RolloutService", "ListTaskRuns",
                BytebaseClient.object("parent", result(run).getString("rollout") + "/stages/-/tasks/-"));
        // The timed-out rollout's first task run must read CANCELED, which shows the timeout
        // cancelled the work instead of leaving it running.
        assertEquals("CANCELED", runs.getJSONArray("taskRuns").getJSONObject(0).getString("status"));
    }

    @Test
    void rolloutOfAnExistingPlan() throws Exception {
        String plan = newPlan();
        // An existing plan needs no targets and no new release, so the log has no release line and
        // the rollout URL is built from the plan.
        BytebaseBuilder step = step("rollout", "");
        step.setPlan(plan);
        String log = perform(step, new Run<>(), workspace);
        assertFalse(log.contains("Bytebase release:"), log);
        assertTrue(log.contains("Bytebase rollout: " + server.url() + "/" + plan + "/rollout"), log);
    }

    @Test
    void preflightPassesOrSaysWhatDiffers() throws Exception {
        BytebaseBuilder step = step("inspect", "projects/shop/instances/oracle-prod/databases/SHOP");
        step.setTargetStage("environments/prod");
        step.setExpectedHost("oracle.internal");
        step.setExpectedPort("1521");
        step.setExpectedService("ORCLPDB1");
        // Preflight passes when host, port and service match one of the instance's data sources.
        assertTrue(perform(step, new Run<>(), workspace).contains("Bytebase inspection passed: preflight"));
        // One wrong port makes the failure list the expected value and every data source seen. The
        // result still holds the engine because the inspection is stored even when it fails.
        step.setExpectedPort("1522");
        Run<?, ?> run = new Run<>();
        assertTrue(failure(step, run, workspace).endsWith(
                "no data source oracle.internal:1522/ORCLPDB1; it has oracle.internal:1521/ORCLPDB1"));
        assertEquals("ORACLE", result(run).getJSONObject("inspection").getString("engine"));
        // A PostgreSQL database in test fails first on environment, since preflight checks that
        // before the engine; once the stage matches, the engine check fails instead.
        step.setTargets(PG);
        assertTrue(failure(step, new Run<>(), workspace).endsWith("is in environments/test, not environments/prod"));
        step.setTargetStage("environments/test");
        assertTrue(failure(step, new Run<>(), workspace).endsWith("is POSTGRES, not ORACLE"));
    }

    @Test
    void readyThenDoneOnAPlansRollout() throws Exception {
        String plan = newPlan();
        // This target carries the project prefix, which the task check strips before matching task
        // targets.
        BytebaseBuilder inspect = step("inspect", "projects/shop/" + PG);
        inspect.setPlan(plan);
        inspect.setInspectionMode("ready");
        // Before any rollout, ready passes and done fails on NOT_STARTED. After rolling out to
        // test, the two outcomes swap.
        perform(inspect, new Run<>(), workspace);
        inspect.setInspectionMode("done");
        assertTrue(failure(inspect, new Run<>(), workspace).endsWith("is NOT_STARTED"));
        BytebaseBuilder rollout = step("rollout", "");
        rollout.setPlan(plan);
        rollout.setTargetStage("environments/test");
        perform(rollout, new Run<>(), workspace);
        assertTrue(perform(inspect, new Run<>(), workspace).contains("Bytebase inspection passed: done"));
        inspect.setInspectionMode("ready");
        assertTrue(failure(inspect, new Run<>(), workspace).endsWith("is DONE"));
    }

    @Test
    void everyStepReportsOnItsBuildAndOutputFile() throws Exception {
        // A DELETE without WHERE draws a warning, so FAIL_ON_WARNING fails the check.
        sql(workspace, "V1__orders.sql", "DELETE FROM orders;");
        Run<?, ?> run = new Run<>();
        perform(step("rollout", PG), run, workspace);
        BytebaseBuilder check = step("check", PG);
        check.setCheckRelease("FAIL_ON_WARNING");
        check.setOutput("reports/check.json");
        // The failing check still reports. Both steps share run, so the reports come in run order,
        // and the output file holds exactly the check's JSON.
        failure(check, run, workspace);
        List<BytebaseResultAction.Report> reports = run.getAction(BytebaseResultAction.class).getReports();
        assertEquals(List.of("rollout", "check"), reports.stream().map(BytebaseResultAction.Report::getCommand).toList());
        assertEquals(reports.get(1).getJson(), Files.readString(workspace.resolve("reports/check.json")));
        assertTrue(reports.get(1).getJson().contains("statement.where.require"));
    }

    @Test
    void aStepBreakingARuleFailsBeforeAnyCall() {
        BytebaseBuilder step = step("check", PG);
        // An unknown time zone is refused before any server call, so no report is attached to the
        // run.
        step.setReleaseIdTimezone("Mars/Olympus");
        Run<?, ?> run = new Run<>();
        assertEquals("Invalid releaseIdTimezone", failure(step, run, workspace));
        assertNull(run.getAction(BytebaseResultAction.class));
    }

    static String refusal(BytebaseBuilder step) {
        // Calls validate alone, without performing the step.
        return assertThrows(AbortException.class, step::validate).getMessage();
    }

    @Test
    void validateRefusesEachBrokenRule() throws Exception {
        // Each entry breaks one rule, and its message is matched by prefix.
        Map<Consumer<BytebaseBuilder>, String> rules = Map.of(
                step -> step.setCheckRelease("skip"), "Invalid checkRelease",
                step -> step.setPollIntervalSeconds(301), "HTTP timeout must be 1..600 seconds",
                step -> step.setTargetStage("prod"), "targetStage must be environments/",
                step -> step.setOutput("out/../../x.json"), "SQL patterns and output paths must be relative",
                step -> step.setTargets(" , "), "At least one target is required",
                step -> step.setTargets(PG + ",projects/shop/databaseGroups/all"), "Use database targets or exactly",
                step -> step.setTargets("projects/other/databaseGroups/all"), "Invalid Bytebase target",
                step -> step.setVcsType("GITHUB"), "vcsType and HTTP(S) vcsUrl must both be specified");
        for (Map.Entry<Consumer<BytebaseBuilder>, String> rule : rules.entrySet()) {
            BytebaseBuilder step = step("check", PG);
            // Each rule starts from a step that passes validation, so the refusal comes from that
            // one change.
            step.validate();
            rule.getKey().accept(step);
            assertTrue(refusal(step).startsWith(rule.getValue()), rule.getValue());
        }
        assertEquals("command must be check, rollout or inspect", refusal(step("deploy", PG)));
        assertEquals("project must be projects/{project}", refusal(new BytebaseBuilder("local", "check", "shop")));
        BytebaseBuilder rollout = step("rollout", "");
        rollout.setPlan("projects/other/plans/1");
        assertEquals("plan must belong to the specified project", refusal(rollout));
        BytebaseBuilder inspect = step("inspect", PG);
        // Inspect defaults to preflight, which needs the expected host, port and service. Ready
        // mode needs a plan of the project, and both modes need exactly one target.
        assertTrue(refusal(inspect).startsWith("Oracle preflight requires"));
        inspect.setInspectionMode("ready");
        assertEquals("Inspection plan must belong to the specified project", refusal(inspect));
        inspect.setTargets(PG + " instances/a/databases/c");
        assertEquals("Inspection requires exactly one database target", refusal(inspect));
    }

    @Test
    void workspaceFilesTakeVersionsAndStayInBounds(@TempDir Path outside) throws Exception {
        sql(workspace, "V1.2__orders.sql", "CREATE TABLE orders (id INT);");
        sql(workspace, "v10_items.sql", "CREATE TABLE items (id INT);");
        sql(workspace, "notes.sql", "-- no version");
        FilePath root = new FilePath(workspace.toFile());
        BytebaseBuilder check = step("check", PG);
        // Versions come from file names: V1.2__orders.sql gives 1.2 and v10_items.sql gives 10.
        // notes.sql has no version and is left out of a versioned check.
        assertEquals(List.of("sql/V1.2__orders.sql 1.2", "sql/v10_items.sql 10"),
                WorkspaceFiles.collect(root, check, () -> System.out).stream()
                        .map(file -> ((JSONObject) file).getString("path") + " " + ((JSONObject) file).getString("version"))
                        .toList());
        check.setDeclarative(true);
        // A declarative check keeps all three files, while a declarative rollout sends a single
        // entry whose path is the pattern itself.
        assertEquals(3, WorkspaceFiles.collect(root, check, () -> System.out).size());
        BytebaseBuilder rollout = step("rollout", PG);
        rollout.setDeclarative(true);
        JSONArray merged = WorkspaceFiles.collect(root, rollout, () -> System.out);
        assertEquals(List.of("sql/*.sql"), merged.stream().map(file -> ((JSONObject) file).getString("path")).toList());

        check.setDeclarative(false);
        check.setFilePattern("sql/notes.sql");
        // A pattern that matches only an unversioned file leaves nothing to send and is refused.
        assertThrows(AbortException.class, () -> WorkspaceFiles.collect(root, check, () -> System.out));
        for (int i = 0; i < 1001; i++) {
            sql(workspace, "V" + i + ".sql", "");
        }
        for (String pattern : List.of("none/*.sql", "sql/V*.sql")) {
            check.setFilePattern(pattern);
            assertEquals("SQL pattern must match between 1 and 1000 files", assertThrows(AbortException.class,
                    () -> WorkspaceFiles.collect(root, check, () -> System.out)).getMessage());
        }
        Files.createSymbolicLink(workspace.resolve("escape"), outside);
        // A symlink pointing out of the workspace is refused even though the path itself is
        // relative.
        assertThrows(AbortException.class, () -> WorkspaceFiles.child(root, "escape/out.json"));
    }

    @Test
    void cancelTaskRunsFollowsPagesAndStopsOnARepeatedToken() throws Exception {
        String rollout = "projects/shop/plans/9/rollout";
        List<String> canceled = new ArrayList<>();
        // An array, so the handler lambda sees a change made after the lambda was created.
        boolean[] looping = {false};
        // Page "" holds a RUNNING run of stage test, page "next" a PENDING run of stage prod.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            JSONObject request = JSONObject.fromObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            JSONObject answer = new JSONObject();
            // Only the first page, or every page once looping is set, points to a next page. Any
            // other request is a cancel and is recorded with its parent and run names.
            if (exchange.getRequestURI().getPath().endsWith("ListTaskRuns")) {
                boolean first = request.getString("pageToken").isEmpty();
                String stage = rollout + (first ? "/stages/test" : "/stages/prod");
                answer = BytebaseClient.object("taskRuns", List.of(
                        BytebaseClient.object("name", stage + "/tasks/1/taskRuns/1", "status", first ? "RUNNING" : "PENDING"),
                        BytebaseClient.object("name", stage + "/tasks/2/taskRuns/2", "status", "DONE")),
                        "nextPageToken", first || looping[0] ? "next" : "");
            } else {
                canceled.add(request.getString("parent") + " " + request.getJSONArray("taskRuns"));
            }
            byte[] bytes = answer.toString().getBytes(UTF_8);
            // Every answer has status 200, so only the bodies drive cancelTaskRuns.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        try {
            // No login happens, so calls go without a token; this handler never checks one.
            BytebaseClient client = BytebaseClient.forServer(
                    new BytebaseServer("fake", "http://127.0.0.1:" + fake.getAddress().getPort(), "sa"), null, "", 5);
            BytebaseRunner.cancelTaskRuns(client, rollout);
            // One cancel per stage, with parent "{stage}/tasks/-" and only the unfinished run; the
            // DONE runs are never sent.
            assertEquals(List.of(
                    rollout + "/stages/test/tasks/- [\"" + rollout + "/stages/test/tasks/1/taskRuns/1\"]",
                    rollout + "/stages/prod/tasks/- [\"" + rollout + "/stages/prod/tasks/1/taskRuns/1\"]"), canceled);
            looping[0] = true;
            // With every page pointing to "next", the repeated token makes cancelTaskRuns abort
            // instead of paging forever.
            assertThrows(AbortException.class, () -> BytebaseRunner.cancelTaskRuns(client, rollout));
        } finally {
            fake.stop(0);
        }
    }
}

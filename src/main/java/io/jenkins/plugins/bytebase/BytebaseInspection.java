/*
 * Checks one database target against Bytebase without changing anything, and fails the step with
 * an AbortException that names what differs. execute records the mode and the database, then runs
 * preflight, or runs the task check for every other mode. preflight compares the database's
 * project, environment, engine and data sources with the step's options. The task check looks up
 * the plan's rollout and judges the status of the database's task in the target stage. Each check
 * writes what it read into the shared inspection object before testing it.
 */
package io.jenkins.plugins.bytebase;

import hudson.AbortException;

import java.io.IOException;

import net.sf.json.JSONObject;

/**
 * The read-only "inspect" command. validate() has already checked that there is exactly one
 * database target and a target stage, plus the expected connection (preflight) or a plan of the
 * project (ready, done).
 */
final class BytebaseInspection {
    private BytebaseInspection() {}

    /** What was read goes under "inspection" in the result, also when the inspection fails. */
    static void execute(BytebaseClient client, BytebaseBuilder options, JSONObject result)
            throws IOException, InterruptedException {
        // validate has ensured there is exactly one database target, so the first entry is the
        // only one.
        String database = options.targetList().get(0);
        JSONObject inspection =
                BytebaseClient.object("mode", options.getInspectionMode(), "database", database);
        try {
            if (options.getInspectionMode().equals("preflight")) {
                preflight(client, options, database, inspection);
            } else {
                task(client, options, database, inspection);
            }
        } finally {
            // Done in finally because both checks throw after filling in what they read, so after
            // a port mismatch the result still carries the engine and the data sources.
            result.put("inspection", inspection);
        }
    }

    /**
     * The database must belong to the project and lie in the target environment, and its Oracle
     * instance must have a data source with the expected host, port and service.
     */
    private static void preflight(
            BytebaseClient client, BytebaseBuilder options, String database, JSONObject inspection)
            throws IOException, InterruptedException {
        JSONObject found =
                client.call("DatabaseService", "GetDatabase", BytebaseClient.object("name", database));
        String project = found.optString("project");
        String environment = found.optString("effectiveEnvironment");
        // Recorded before the checks, so a failure still shows the actual project and environment.
        inspection.put("project", project);
        inspection.put("environment", environment);
        // An exact comparison with the step's project, in the form "projects/{project}".
        if (!project.equals(options.getProject())) {
            throw new AbortException(
                    "Database " + database + " belongs to " + project + ", not " + options.getProject());
        }
        // The target stage must equal the database's effective environment exactly, for example
        // "environments/test" on both sides.
        if (!environment.equals(options.getTargetStage())) {
            throw new AbortException(
                    "Database " + database + " is in " + environment + ", not " + options.getTargetStage());
        }
        // "projects/p/instances/i/databases/d" and "instances/i/databases/d" both give "instances/i".
        String instanceName =
                database.substring(database.indexOf("instances/"), database.indexOf("/databases/"));
        JSONObject instance =
                client.call("InstanceService", "GetInstance", BytebaseClient.object("name", instanceName));
        String engine = instance.optString("engine");
        inspection.put("engine", engine);
        // Data sources are recorded before the engine check, so a non-Oracle instance still shows
        // them in the result.
        inspection.put("dataSources", BytebaseRunner.array(instance, "dataSources"));
        if (!engine.equals("ORACLE")) {
            throw new AbortException("Oracle preflight: " + instanceName + " is " + engine + ", not ORACLE");
        }
        // Built the same way as each data source below. For example, host "h", port "1521" and
        // service "SVC" give "h:1521/SVC".
        String expected =
                options.getExpectedHost() + ":" + options.getExpectedPort() + "/" + options.getExpectedService();
        inspection.put("expected", expected);
        StringBuilder seen = new StringBuilder();
        for (Object item : BytebaseRunner.array(instance, "dataSources")) {
            JSONObject source = (JSONObject) item;
            String actual =
                    source.optString("host") + ":" + source.optString("port") + "/" + source.optString("serviceName");
            // The first data source that matches passes the preflight.
            if (actual.equals(expected)) {
                return;
            }
            // Mismatches are joined with ", ". An instance with no data sources ends the message
            // with "it has " and nothing after it.
            seen.append(seen.length() == 0 ? "" : ", ").append(actual);
        }
        throw new AbortException(
                "Oracle preflight: " + instanceName + " has no data source " + expected + "; it has " + seen);
    }

    /**
     * Finds the database's task in the target stage of the plan's rollout. "ready" needs it not
     * started yet; "done" needs it finished as the rollout wait counts it, DONE or SKIPPED.
     */
    private static void task(
            BytebaseClient client, BytebaseBuilder options, String database, JSONObject inspection)
            throws IOException, InterruptedException {
        // The rollout is named after the plan: "projects/shop/plans/1" gives
        // "projects/shop/plans/1/rollout".
        String name = options.getPlan() + "/rollout";
        JSONObject rollout =
                client.call("RolloutService", "GetRollout", BytebaseClient.object("name", name));
        inspection.put("rollout", name);
        JSONObject stage = null;
        for (Object item : BytebaseRunner.array(rollout, "stages")) {
            JSONObject candidate = (JSONObject) item;
            // Takes the first stage whose environment exactly equals the target stage.
            if (candidate.optString("environment").equals(options.getTargetStage())) {
                stage = candidate;
                break;
            }
        }
        if (stage == null) {
            throw new AbortException("Rollout " + name + " has no stage for " + options.getTargetStage());
        }
        // Tasks name their database without the project prefix that a target may carry.
        String target = database.replaceFirst("^projects/[^/]+/", "");
        for (Object item : BytebaseRunner.array(stage, "tasks")) {
            JSONObject task = (JSONObject) item;
            if (!task.optString("target").equals(target)) {
                continue;
            }
            // Only the first task with this target is judged.
            String status = task.optString("status");
            inspection.put("task", task.optString("name"));
            inspection.put("status", status);
            // Any mode other than "ready" is judged as "done" here, because execute sends every
            // mode except preflight to this method.
            boolean passed =
                    options.getInspectionMode().equals("ready")
                            ? status.equals("NOT_STARTED")
                            : status.equals("DONE") || status.equals("SKIPPED");
            if (!passed) {
                throw new AbortException(
                        "Bytebase inspection " + options.getInspectionMode() + " failed: the task of "
                                + target + " in " + options.getTargetStage() + " is " + status);
            }
            return;
        }
        // Reached when the stage exists but none of its tasks targets the database.
        throw new AbortException(
                "Stage " + stage.optString("name") + " has no task for " + target);
    }
}

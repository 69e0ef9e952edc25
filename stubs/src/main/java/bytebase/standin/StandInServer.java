// A small stand-in for a Bytebase server, which cannot run here, used by the README's commands and
// the tests. It answers only the API methods the plug-in calls and keeps its state in memory.
package bytebase.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public final class StandInServer {
    private static final Pattern DROP = Pattern.compile("(?i)DROP\\s+(TABLE|DATABASE)\\b");
    private static final Pattern WRITE = Pattern.compile("(?i)(UPDATE|DELETE)\\b");
    private static final Pattern WHERE = Pattern.compile("(?i)\\bWHERE\\b");

    private final JSONObject seed;
    private final HttpServer http;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> releases = new HashMap<>();
    private final Map<String, JSONObject> plans = new HashMap<>();
    private final Map<String, JSONObject> rollouts = new HashMap<>();
    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final Map<String, Boolean> taskFails = new HashMap<>();
    // In creation order, which ListTaskRuns pages through.
    private final Map<String, TaskRun> runs = new LinkedHashMap<>();

    private record TaskRun(JSONObject json, JSONObject task, long started, boolean fails) {
        void end(String status) {
            json.put("status", status);
            task.put("status", status);
        }
    }

    private StandInServer(JSONObject seed, HttpServer http) {
        this.seed = seed;
        this.http = http;
    }

    public static StandInServer start(int port, Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer server =
                new StandInServer(JSONObject.fromObject(Files.readString(seed)), http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Bytebase stand-in serving " + server.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            advance();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request = JSONObject.fromObject(new String(body, UTF_8));
            String method = exchange.getRequestURI().getPath().replace("/bytebase.v1.", "");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String email = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (email == null && !method.equals("AuthService/Login")) {
                throw new SecurityException("missing or unknown token");
            }
            answer = call(method, request, email);
        } catch (RuntimeException e) {
            // SecurityException is 401 and NoSuchElementException 404; anything else means the
            // request is malformed.
            boolean unknown = e instanceof NoSuchElementException;
            status = e instanceof SecurityException ? 401 : unknown ? 404 : 400;
            String code =
                    status == 401 ? "unauthenticated" : unknown ? "not_found" : "invalid_argument";
            answer = object("code", code, "message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject call(String method, JSONObject request, String email) {
        String name = text(request, "name");
        return switch (method) {
            case "AuthService/Login" -> login(request);
            case "UserService/GetCurrentUser" -> object("name", "users/" + email, "email", email);
            case "ActuatorService/GetActuatorInfo" -> object("version", seed.get("version"));
            case "ReleaseService/CheckRelease" -> checkRelease(request);
            case "ReleaseService/CreateRelease" -> createRelease(request);
            case "PlanService/CreatePlan" -> createPlan(request);
            case "PlanService/GetPlan" -> found(plans.get(name), name);
            case "RolloutService/CreateRollout" -> createRollout(text(request, "parent"));
            case "RolloutService/GetRollout" -> found(rollouts.get(name), name);
            case "RolloutService/BatchRunTasks" -> runTasks(request);
            case "RolloutService/ListTaskRuns" -> listTaskRuns(request);
            case "RolloutService/BatchCancelTaskRuns" -> cancelTaskRuns(request);
            case "DatabaseService/GetDatabase" -> {
                JSONObject database = found(seeded("databases", databaseName(name)), name);
                yield object(
                        "name", database.get("name"),
                        "project", database.get("project"),
                        "effectiveEnvironment", database.get("environment"));
            }
            case "InstanceService/GetInstance" -> found(seeded("instances", name), name);
            default -> throw notFound(method);
        };
    }

    private JSONObject login(JSONObject request) {
        for (Object item : seed.getJSONArray("serviceAccounts")) {
            JSONObject account = (JSONObject) item;
            if (account.get("email").equals(text(request, "email"))
                    && account.get("key").equals(text(request, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account.getString("email"));
                return object("token", token);
            }
        }
        throw new SecurityException("invalid email or service key");
    }

    /**
     * Every target database gets the same advices for a file, because the checks look only at the
     * SQL text and never at a target's schema or engine, unlike Bytebase's checks, which run
     * against each target.
     */
    private JSONObject checkRelease(JSONObject request) {
        project(request);
        Set<String> targets = new LinkedHashSet<>();
        for (Object target : request.getJSONArray("targets")) {
            targets.addAll(databases((String) target));
        }
        JSONArray results = new JSONArray();
        for (Object item : request.getJSONObject("release").getJSONArray("files")) {
            JSONObject file = (JSONObject) item;
            JSONArray advices = advise(file);
            for (String target : targets) {
                results.add(
                        object("file", text(file, "path"), "target", target, "advices", advices));
            }
        }
        return object("results", results);
    }

    private JSONObject createRelease(JSONObject request) {
        String parent = project(request);
        String date = LocalDate.now(ZoneId.of(text(request, "releaseIdTimezone"))).toString();
        String template = text(request, "releaseIdTemplate");
        String id = parent + "/releases/" + template.replace("{date}", date.replace("-", ""));
        // The first unused iteration is taken; an id without {iteration} gets one try.
        String name = id.replace("{iteration}", "1");
        for (int n = 2; releases.containsKey(name) && id.contains("{iteration}"); n++) {
            name = id.replace("{iteration}", "" + n);
        }
        if (releases.containsKey(name)) {
            throw new IllegalArgumentException(name + " already exists");
        }
        JSONObject release = request.getJSONObject("release");
        release.put("name", name);
        releases.put(name, release);
        return release;
    }

    private JSONObject createPlan(JSONObject request) {
        String parent = project(request);
        JSONObject plan = request.getJSONObject("plan");
        for (Object spec : plan.getJSONArray("specs")) {
            JSONObject config = ((JSONObject) spec).getJSONObject("changeDatabaseConfig");
            found(releases.get(text(config, "release")), text(config, "release"));
            for (Object target : config.getJSONArray("targets")) {
                databases((String) target);
            }
        }
        String name = parent + "/plans/" + (plans.size() + 1);
        plan.put("name", name);
        plans.put(name, plan);
        return plan;
    }

    private JSONObject createRollout(String plan) {
        String name = plan + "/rollout";
        if (rollouts.containsKey(name)) {
            return rollouts.get(name);
        }
        // A database named by several specs gets one task, failing if any of their releases does.
        Map<String, Boolean> fails = new LinkedHashMap<>();
        for (Object spec : found(plans.get(plan), plan).getJSONArray("specs")) {
            JSONObject config = ((JSONObject) spec).getJSONObject("changeDatabaseConfig");
            // A spec fails when any file in its release draws an ERROR advice, standing in for a
            // failed execution on a real Bytebase server.
            boolean failing = false;
            for (Object file : releases.get(config.getString("release")).getJSONArray("files")) {
                for (Object advice : advise((JSONObject) file)) {
                    failing |= ((JSONObject) advice).get("status").equals("ERROR");
                }
            }
            for (Object target : config.getJSONArray("targets")) {
                for (String database : databases((String) target)) {
                    fails.merge(database, failing, Boolean::logicalOr);
                }
            }
        }
        JSONArray stages = new JSONArray();
        for (Object environment : seed.getJSONArray("environments")) {
            String stage = name + "/stages/" + ((String) environment).substring(13);
            JSONArray stageTasks = new JSONArray();
            for (String database : fails.keySet()) {
                if (seeded("databases", database).get("environment").equals(environment)) {
                    String task = stage + "/tasks/" + (stageTasks.size() + 1);
                    stageTasks.add(
                            object("name", task, "target", database, "status", "NOT_STARTED"));
                }
            }
            if (!stageTasks.isEmpty()) {
                stages.add(object("name", stage, "environment", environment, "tasks", stageTasks));
            }
        }
        JSONObject rollout = object("name", name, "plan", plan, "stages", stages);
        rollouts.put(name, rollout);
        // json-lib copies values it is given, so the tasks are indexed from the stored rollout.
        for (Object stage : rollout.getJSONArray("stages")) {
            for (Object item : ((JSONObject) stage).getJSONArray("tasks")) {
                String task = ((JSONObject) item).getString("name");
                tasks.put(task, (JSONObject) item);
                taskFails.put(task, fails.get(((JSONObject) item).getString("target")));
            }
        }
        return rollout;
    }

    private JSONObject runTasks(JSONObject request) {
        String stage = text(request, "parent");
        for (Object item : request.getJSONArray("tasks")) {
            String name = (String) item;
            JSONObject task = name.startsWith(stage + "/tasks/") ? tasks.get(name) : null;
            if (found(task, name).get("status").equals("NOT_STARTED")) {
                task.put("status", "RUNNING");
                String run = name + "/taskRuns/" + (runs.size() + 1);
                Instant now = Instant.now();
                JSONObject json = object("name", run, "status", "RUNNING", "startTime", "" + now);
                runs.put(run, new TaskRun(json, task, now.toEpochMilli(), taskFails.get(name)));
            }
        }
        return new JSONObject();
    }

    private JSONObject listTaskRuns(JSONObject request) {
        String rollout = text(request, "parent").replace("/stages/-/tasks/-", "");
        found(rollouts.get(rollout), rollout);
        List<JSONObject> all = new ArrayList<>();
        for (TaskRun run : runs.values()) {
            if (run.json.getString("name").startsWith(rollout + "/")) {
                all.add(run.json);
            }
        }
        String token = text(request, "pageToken");
        int from = token.isEmpty() ? 0 : Integer.parseInt(token);
        int size = request.optInt("pageSize");
        int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
        JSONArray page = new JSONArray();
        page.addAll(all.subList(Math.min(from, to), to));
        return object("taskRuns", page, "nextPageToken", to < all.size() ? "" + to : "");
    }

    private JSONObject cancelTaskRuns(JSONObject request) {
        String stage = text(request, "parent").replaceFirst("/tasks/-$", "");
        for (Object item : request.getJSONArray("taskRuns")) {
            String name = (String) item;
            TaskRun run = found(name.startsWith(stage + "/tasks/") ? runs.get(name) : null, name);
            if (List.of("RUNNING", "PENDING").contains(run.json.get("status"))) {
                run.end("CANCELED");
            }
        }
        return new JSONObject();
    }

    // Runs end only here, before each call, once they have run for the seed's run time.
    private void advance() {
        long due = System.currentTimeMillis() - seed.getLong("runSeconds") * 1000;
        for (TaskRun run : runs.values()) {
            if (run.json.get("status").equals("RUNNING") && run.started <= due) {
                run.end(run.fails ? "FAILED" : "DONE");
            }
        }
    }

    // Statements are split on ";" and "--" comments dropped before the rules are matched.
    private static JSONArray advise(JSONObject file) {
        byte[] sql = Base64.getDecoder().decode(text(file, "statement"));
        JSONArray advices = new JSONArray();
        for (String part : new String(sql, UTF_8).replaceAll("--[^\n]*", "").split(";")) {
            String s = part.trim().replaceAll("\\s+", " ");
            String content = "Statement \"" + s + "\" breaks the rule";
            if (DROP.matcher(s).lookingAt()) {
                advices.add(object("status", "ERROR", "code", "statement.drop",
                        "title", "Dropping a table or database", "content", content));
            } else if (WRITE.matcher(s).lookingAt() && !WHERE.matcher(s).find()) {
                advices.add(object("status", "WARNING", "code", "statement.where.require",
                        "title", "WHERE clause is required", "content", content));
            }
        }
        return advices;
    }

    private String project(JSONObject request) {
        String parent = text(request, "parent");
        return found(seed.getJSONArray("projects").contains(parent) ? parent : null, parent);
    }

    private List<String> databases(String target) {
        // A database group here is a fixed list of database names in the seed, whereas Bytebase
        // picks a group's databases by matching its expression.
        JSONObject group = seeded("databaseGroups", target);
        List<?> names =
                group == null ? List.of(databaseName(target)) : group.getJSONArray("databases");
        List<String> databases = new ArrayList<>();
        for (Object name : names) {
            databases.add(found(seeded("databases", (String) name), target).getString("name"));
        }
        return databases;
    }

    private static String databaseName(String name) {
        return name.replaceFirst("^projects/[^/]+/(?=instances/)", "");
    }

    private JSONObject seeded(String kind, String name) {
        for (Object item : seed.getJSONArray(kind)) {
            if (((JSONObject) item).get("name").equals(name)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static <T> T found(T value, String name) {
        if (value == null) {
            throw notFound(name);
        }
        return value;
    }

    private static RuntimeException notFound(String name) {
        return new NoSuchElementException(name + " not found");
    }

    private static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    // Missing keys and JSON nulls both read as "".
    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        return value == null || value instanceof JSONNull ? "" : value.toString();
    }
}

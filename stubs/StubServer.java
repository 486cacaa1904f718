/*
 * Stand-in for the cloud control panel server, written for this app's tests and manual runs. It
 * serves every route of the app's OnAppService on 127.0.0.1 from the in-memory StubState, checks
 * HTTP Basic credentials on each request and answers errors as {"errors":["..."]}.
 *
 * Alone: java -cp <classes>:gson-2.2.4.jar stubs.StubServer PORT USER PASSWORD
 */
package stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String credentials;
    private final StubState state = new StubState();
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();

    /** port 0 picks a free port. */
    public StubServer(int port, String user, String password) throws IOException {
        credentials = user + ":" + password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: StubServer PORT USER PASSWORD");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Stand-in control panel listening on http://"
                + stub.server.getAddress().getHostString() + ":" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public StubState getState() {
        return state;
    }

    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ") || !credentials.equals(decode(auth.substring(6)))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                throw new StubState.Failure(401, "Access denied");
            }
            synchronized (state) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body);
            }
        } catch (StubState.Failure f) {
            reply = new Reply(f.status, Collections.singletonMap("errors",
                    Collections.singletonList(f.getMessage())));
        } catch (JsonParseException | IllegalStateException | ClassCastException
                | UnsupportedOperationException | NumberFormatException e) {
            reply = new Reply(422, Collections.singletonMap("errors",
                    Collections.singletonList("Malformed request: " + e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, Collections.singletonMap("errors",
                    Collections.singletonList(String.valueOf(e))));
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Paths end in ".json"; the id segment is replaced by "*" to pick the route. */
    private Reply route(String method, String path, String query, String body) {
        String[] parts = path.replaceAll("^/+|\\.json$", "").split("/");
        int idAt = parts[0].equals("settings") ? 2 : 1;
        String id = parts.length > idAt ? parts[idAt] : null;
        if (id != null) {
            parts[idAt] = "*";
        }
        switch (method + " " + String.join("/", parts)) {
            case "GET virtual_machines":
                List<Object> machines = new ArrayList<>();
                for (StubState.Machine m : state.getMachines()) {
                    machines.add(wrap("virtual_machine", m));
                }
                return ok(machines);
            case "POST virtual_machines": {
                JsonObject vm = object(body, "virtual_machine");
                return new Reply(201, wrap("virtual_machine", state.create(string(vm, "label"),
                        string(vm, "hostname"), number(vm, "template_id", 0),
                        number(vm, "memory", 0), number(vm, "cpus", 0), number(vm, "cpu_shares", 0),
                        number(vm, "primary_disk_size", 0), number(vm, "swap_disk_size", null),
                        number(vm, "required_ip_address_assignment", 0) == 1,
                        number(vm, "required_virtual_machine_build", 0) == 1,
                        number(vm, "required_virtual_machine_startup", 0) == 1)));
            }
            case "PUT virtual_machines/*": {
                JsonObject vm = object(body, "virtual_machine");
                return ok(wrap("virtual_machine", state.edit(id, string(vm, "label"),
                        number(vm, "memory", null), number(vm, "cpus", null),
                        number(vm, "cpu_shares", null))));
            }
            case "POST virtual_machines/*/build": {
                JsonObject vm = object(body, "virtual_machine");
                return new Reply(201, wrap("virtual_machine", state.rebuild(id,
                        number(vm, "template_id", 0), number(vm, "required_startup", 0) == 1)));
            }
            case "POST virtual_machines/*/startup":
            case "POST virtual_machines/*/reboot":
            case "POST virtual_machines/*/shutdown":
                return ok(wrap("virtual_machine", state.power(state.machine(id), parts[2])));
            case "POST load_balancers/*/startup":
            case "POST load_balancers/*/reboot":
            case "POST load_balancers/*/shutdown": {
                StubState.LoadBalancer lb = state.findLoadBalancer(id);
                if (lb == null) {
                    throw new StubState.Failure(404, "Load balancer not found");
                }
                state.power(lb.loadBalancer, parts[2]);
                return ok(wrap("load_balancing_cluster", lb));
            }
            case "GET virtual_machines/*/console":
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("port", state.console(id));
                session.put("virtual_machine_id", state.machine(id).id);
                return ok(wrap("remote_access_session", session));
            case "GET virtual_machines/*/disks":
                return ok(wrapAll("disk", state.getDisks(id)));
            case "GET virtual_machines/*/backups":
                return ok(wrapAll("backup", state.getBackups(id)));
            case "GET virtual_machines/*/cpu_usage":
                return ok(wrapAll("cpu_hourly_stat", state.cpuUsage(id)));
            case "GET virtual_machines/*/transactions":
                return ok(wrapAll("transaction", state.getTransactions(id, perPage(query))));
            case "GET transactions":
                return ok(wrapAll("transaction", state.getTransactions(null, perPage(query))));
            case "GET load_balancing_clusters":
                return ok(wrapAll("load_balancing_cluster", state.getLoadBalancers()));
            case "GET templates":
                return ok(wrapAll("image_template", state.getTemplates()));
            case "GET profile":
                JsonObject user = gson.toJsonTree(state.getUser()).getAsJsonObject();
                List<Object> permissions = new ArrayList<>();
                for (String permission : state.getUser().permissions) {
                    permissions.add(wrap("permission", wrap("identifier", permission)));
                }
                user.add("permissions", gson.toJsonTree(permissions));
                return ok(wrap("user", user));
            case "GET users/*/limits":
                if (!id.equals(String.valueOf(state.getUser().id))) {
                    throw new StubState.Failure(404, "User not found");
                }
                return ok(wrap("limits", state.getLimits()));
            case "GET dashboard_statistics":
                return ok(state.dashboard());
            case "POST settings/disks/*/backups": {
                JsonElement parsed = body.trim().isEmpty() ? null : new JsonParser().parse(body);
                JsonObject backup = parsed != null && parsed.isJsonObject()
                        ? parsed.getAsJsonObject().getAsJsonObject("backup") : null;
                return new Reply(201, wrap("backup", state.backupDisk(intId(id),
                        backup == null ? null : string(backup, "note"))));
            }
            case "POST backups/*/restore":
                return ok(wrap("backup", state.restore(intId(id))));
            case "POST backups/*/convert": {
                JsonObject backup = object(body, "backup");
                return new Reply(201, wrap("image_template", state.convert(intId(id),
                        string(backup, "label"), number(backup, "min_disk_size", 0),
                        number(backup, "min_memory_size", 0))));
            }
            case "DELETE backups/*":
                state.deleteBackup(intId(id));
                return ok(new LinkedHashMap<String, Object>());
            default:
                throw new StubState.Failure(404, "No route for " + method + " " + path);
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Map<String, Object> wrap(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private static List<Object> wrapAll(String key, List<?> values) {
        List<Object> wrapped = new ArrayList<>();
        for (Object value : values) {
            wrapped.add(wrap(key, value));
        }
        return wrapped;
    }

    /** The object under key in the request body; 422 when it is missing. */
    private static JsonObject object(String body, String key) {
        JsonElement parsed = new JsonParser().parse(body);
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has(key)) {
            throw new StubState.Failure(422, "Request needs a \"" + key + "\" object");
        }
        return parsed.getAsJsonObject().getAsJsonObject(key);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer number(JsonObject o, String key, Integer missing) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? missing : Integer.valueOf(e.getAsInt());
    }

    private static int intId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new StubState.Failure(404, "Not found: " + id);
        }
    }

    private static int perPage(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("per_page=")) {
                    return Integer.parseInt(pair.substring(9));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
